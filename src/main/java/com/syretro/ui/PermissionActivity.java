package com.syretro.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syretro.R;
import com.syretro.beans.OKPermission;
import com.syretro.ui.adapters.PermissionAdapter;

import java.util.ArrayList;

/**
 * Lists the required runtime permissions that are not yet granted and lets the user grant them.
 * The screen closes itself once nothing is pending.
 */
public class PermissionActivity extends AppCompatActivity {

    static final String TAG = "MainActivity";
    public static boolean LOG_ON = true;
    ListView listView;
    ArrayList<OKPermission> requiredPermissionList = new ArrayList<OKPermission>();
    ArrayList<OKPermission> pendingPermissionList = new ArrayList<OKPermission>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // Order matters: checkForPendingPermissions filters requiredPermissionList. If it ran
        // first, the pending list would stay empty and the screen would close at once.
        addRequiredPermissions();
        checkForPendingPermissions();

        if (LOG_ON) Log.d(TAG, "pendingPermissionList.size()=" + pendingPermissionList.size());

        for (int i = 0; i < pendingPermissionList.size(); i++) {
            if (LOG_ON)
                Log.d(TAG, "pendingPermissionList = " + pendingPermissionList.get(i).getPermission());
        }
        // finish() only schedules closing. The rest of onCreate still runs and builds the adapter
        // over the empty list.
        if (pendingPermissionList.size() == 0) this.finish();
        PermissionAdapter permissionAdapter = new PermissionAdapter(this, pendingPermissionList);
        listView = (ListView) findViewById(R.id.pending_permission_list);
        listView.setAdapter(permissionAdapter);
    }

    /**
     * Entries are checked in the order they are added, so this order is also the row order of the
     * pending list and of the batch request.
     */
    private void addRequiredPermissions() {
        OKPermission okPermission_READ_PHONE_STATE = new OKPermission();
        okPermission_READ_PHONE_STATE.setPermission(Manifest.permission.READ_PHONE_STATE);
        okPermission_READ_PHONE_STATE.setPermissionTitle("READ PHONE STATE");
        requiredPermissionList.add(okPermission_READ_PHONE_STATE);

        OKPermission okPermission_READ_CONTACTS = new OKPermission();
        okPermission_READ_CONTACTS.setPermission(Manifest.permission.READ_CONTACTS);
        okPermission_READ_CONTACTS.setPermissionTitle("READ CONTACTS");
        requiredPermissionList.add(okPermission_READ_CONTACTS);

        OKPermission okPermission_WRITE_EXTERNAL_STORAGE = new OKPermission();
        okPermission_WRITE_EXTERNAL_STORAGE.setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        okPermission_WRITE_EXTERNAL_STORAGE.setPermissionTitle("WRITE EXTERNAL STORAGE");
        requiredPermissionList.add(okPermission_WRITE_EXTERNAL_STORAGE);

        OKPermission okPermission_RECORD_AUDIO = new OKPermission();
        okPermission_RECORD_AUDIO.setPermission(Manifest.permission.RECORD_AUDIO);
        okPermission_RECORD_AUDIO.setPermissionTitle("RECORD AUDIO");
        requiredPermissionList.add(okPermission_RECORD_AUDIO);

        OKPermission okPermission_INTERNET = new OKPermission();
        okPermission_INTERNET.setPermission(Manifest.permission.INTERNET);
        okPermission_INTERNET.setPermissionTitle("INTERNET");
        requiredPermissionList.add(okPermission_INTERNET);

        OKPermission okPermission_READ_SMS = new OKPermission();
        okPermission_READ_SMS.setPermission(Manifest.permission.READ_SMS);
        okPermission_READ_SMS.setPermissionTitle("READ SMS");
        requiredPermissionList.add(okPermission_READ_SMS);

        OKPermission okPermission_RECEIVE_SMS = new OKPermission();
        okPermission_RECEIVE_SMS.setPermission(Manifest.permission.RECEIVE_SMS);
        okPermission_RECEIVE_SMS.setPermissionTitle("RECEIVE SMS");
        requiredPermissionList.add(okPermission_RECEIVE_SMS);

        OKPermission okPermission_SEND_SMS = new OKPermission();
        okPermission_SEND_SMS.setPermission(Manifest.permission.SEND_SMS);
        okPermission_SEND_SMS.setPermissionTitle("SEND SMS");
        requiredPermissionList.add(okPermission_SEND_SMS);

        OKPermission okPermission_READ_CALL_LOG = new OKPermission();
        okPermission_READ_CALL_LOG.setPermission(Manifest.permission.READ_CALL_LOG);
        okPermission_READ_CALL_LOG.setPermissionTitle("READ CALL LOG");
        requiredPermissionList.add(okPermission_READ_CALL_LOG);
    }

    private void checkForPendingPermissions() {
        // Cleared first so that calling this again yields no duplicate rows. Only permissions not
        // reported as PERMISSION_GRANTED are kept.
        pendingPermissionList.clear();
        for (int i = 0; i < requiredPermissionList.size(); i++) {
            if (ContextCompat.checkSelfPermission(PermissionActivity.this, requiredPermissionList.get(i).getPermission()) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissionList.add(requiredPermissionList.get(i));
            }
        }
    }

    /**
     * Uses request code 1, the same as onAllowAllClick. The result handler does not look at the
     * code.
     */
    private void requestPermission(String perm) {
        String[] permissions = {perm};
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Every result, whether granted or denied, recreates the activity. onCreate then rebuilds the
     * pending list and closes the screen when it is empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Rebuild the screen so the pending list reflects the new grants
        this.recreate();
    }

    public void onPermissionRowClick(View v) {
    }

    public void onAllowAllClick(View v) {
        // One slot per pending permission, so three pending rows ask for all three in a single
        // system request.
        String[] p = new String[pendingPermissionList.size()];
        for (int i = 0; i < pendingPermissionList.size(); i++) {
            p[i] = pendingPermissionList.get(i).getPermission();
        }

        ActivityCompat.requestPermissions(this, p, 1);
    }


}
