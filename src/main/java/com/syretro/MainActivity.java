/*
 * Runs onboarding as a loop: nextStep checks stored settings in a fixed order and opens the first
 * screen still lacking an answer, and onActivityResult saves that answer and calls nextStep again,
 * until all answers are present and home is shown. A Timer thread then polls the conversation list
 * every second, while refreshTiles rebuilds the grid on the UI thread. The two threads share the
 * tiles list, guarded by locking on it, and shownPhoneNumbers, which records what the grid was
 * last built from.
 */
package com.syretro;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridLayout;

import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.MessageTileViewData;
import com.syretro.beans.ServiceStatus;
import com.syretro.config.OKConfig;
import com.syretro.gcm.GCMRegistrationService;
import com.syretro.helpers.FileHelper;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.manager.ContactManager;
import com.syretro.manager.ContactsController;
import com.syretro.manager.MessageController;
import com.syretro.net.IncomingChatChecker;
import com.syretro.services.InfiniteService;
import com.syretro.ui.OTPActivity;
import com.syretro.ui.PermissionActivity;
import com.syretro.ui.PhoneNumberActivity;
import com.syretro.ui.SuggestedContactsActivity;
import com.syretro.ui.UserNameActivity;
import com.syretro.ui.design.LogoBannerDesign;
import com.syretro.ui.tile.InviteTileView;
import com.syretro.ui.tile.MessageTileView;
import com.syretro.ui.tile.TileView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The launcher. A first run leads through the phone number, OTP, name, permission and suggested
 * contacts screens; then, and on later runs, it shows a tile for each conversation folder and the
 * invite tile, refreshed every second.
 */
public class MainActivity extends AppCompatActivity {
    public static boolean LOG_ON = true;

    /**
     * Request codes for startActivityForResult; onActivityResult has no case for
     * REQUEST_PERMISSIONS or REQUEST_SUGGESTED_CONTACTS, so those results fall through to
     * nextStep.
     */
    static final int REQUEST_PHONE_NUMBER = 1;
    static final int REQUEST_OTP = 2;
    static final int REQUEST_NAME = 3;
    static final int REQUEST_INVITE = 4;
    static final int REQUEST_PERMISSIONS = 5;
    static final int REQUEST_SUGGESTED_CONTACTS = 7;

    private GridLayout tileGrid;
    /**
     * Written on the UI thread by refreshTiles and copied by the timer thread, so every access
     * locks on this list.
     */
    private final ArrayList<MessageTileView> tiles = new ArrayList<>();
    /**
     * Kept in conversation order; secondsWork compares against it with List.equals, so a change of
     * order also counts as a change.
     */
    private ArrayList<String> shownPhoneNumbers = new ArrayList<>();
    /**
     * Limits the permission screen to one showing per instance; if READ_CONTACTS is still denied
     * afterwards, nextStep goes on to work and home instead of reopening it.
     */
    private boolean permissionsAsked = false;
    /**
     * nextStep runs after every returning screen, so this keeps startWork to one run per instance.
     */
    private boolean workStarted = false;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tileGrid = (GridLayout) findViewById(R.id.tile_grid);
        TileView.screenWidth = getResources().getDisplayMetrics().widthPixels;
        if (!LogoBannerDesign.isInitialized())
            LogoBannerDesign.initiliaze(this);
        ContactsController.setContactsActivity(this);
        FileHelper.checkSystemStorageSanity();
        startService(new Intent(this, GCMRegistrationService.class));
        nextStep();
    }

    /**
     * Starts the first onboarding screen whose answer is still missing, or goes home.
     */
    private void nextStep() {
        if (OKConfig.getParam(OKConfig.MY_PHONE_NUMBER).isEmpty()) {
            startActivityForResult(new Intent(this, PhoneNumberActivity.class), REQUEST_PHONE_NUMBER);
        } else if (OKConfig.getParam(OKConfig.OTP).isEmpty()) {
            startActivityForResult(new Intent(this, OTPActivity.class), REQUEST_OTP);
        } else if (OKConfig.getParam(OKConfig.MY_NAME).isEmpty()) {
            startActivityForResult(new Intent(this, UserNameActivity.class), REQUEST_NAME);
        } else if (!permissionsAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionsAsked = true;
            startActivityForResult(new Intent(this, PermissionActivity.class), REQUEST_PERMISSIONS);
        } else {
            if (!workStarted) startWork();
            // Defaults to true when never stored, so a first login shows the suggestions screen
            // before home.
            if (OKConfig.getBooleanParam(OKConfig.FIRST_TIME_LOGGED_IN, true)) {
                startActivityForResult(new Intent(this, SuggestedContactsActivity.class), REQUEST_SUGGESTED_CONTACTS);
            } else {
                showHome();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen can flag a back press in its extras even when it returns RESULT_OK, so this
        // flag is checked alongside the result code.
        boolean backPressed = data != null && data.getBooleanExtra("BACK_PRESSED", false);
        switch (requestCode) {
            case REQUEST_PHONE_NUMBER:
                // Leaving the phone number screen without a number closes this activity, because
                // every later step depends on that number.
                if (resultCode != RESULT_OK || data == null || backPressed) {
                    finish();
                    return;
                }
                String phoneNumber = data.getStringExtra("INTENT_PARAM_PHONE_NUMBER");
                String countryCode = data.getStringExtra("INTENT_PARAM_COUNTRY_CODE");
                OKConfig.setParam(OKConfig.MY_PHONE_NUMBER, phoneNumber);
                OKConfig.setParam(OKConfig.MY_COUNTRY_CODE, countryCode);
                // The local part is derived here from the full number and the country code, then
                // stored alongside both.
                OKConfig.setParam(OKConfig.MY_PHONE_NUMBER_WITHOUT_CODE, PhoneNumberHelper.getPhoneWithoutCountryCode(phoneNumber, countryCode));
                break;
            case REQUEST_OTP:
            case REQUEST_NAME:
                if (resultCode != RESULT_OK || backPressed) {
                    finish();
                    return;
                }
                break;
            // Returning from invite only redraws the grid and skips nextStep, so no onboarding
            // screen reopens.
            case REQUEST_INVITE:
                refreshTiles();
                return;
        }
        nextStep();
    }

    /**
     * Loads the contacts and call log, and starts the message service and the pending message
     * checker, once a start; all of them need the onboarding done.
     */
    private void startWork() {
        workStarted = true;
        ContactManager.getInstance().setupContactList();
        ContactManager.getInstance().setupSuggestedContactsData();
        String uid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(OKConfig.MY_UID, "");
        // The service starts only once a user id is stored, and not again while it is already
        // running.
        if (!uid.isEmpty() && !new ServiceStatus(this).isMyServiceRunning(InfiniteService.class)) {
            startService(new Intent(getApplicationContext(), InfiniteService.class));
        }
        new IncomingChatChecker(this, OKConfig.getParam(OKConfig.MY_PHONE_NUMBER)).startCheckingForIncomingChats();
    }

    private void showHome() {
        GoogleAnalyticsHelper.sendScreenView(this, "Chat Screen");
        refreshTiles();
        // Created once, so later calls only refresh the grid; it first fires after one second and
        // then every second.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    secondsWork();
                }
            }, 1000, 1000);
        }
    }

    /**
     * Runs on the timer's thread: a new conversation folder rebuilds the tiles while none is
     * active, and every tile reads its folder again.
     */
    private void secondsWork() {
        // Runs on the Timer thread, so only the comparison happens here and the rebuild is posted
        // to the UI thread. It waits while activeId is zero or more, because refreshTiles removes
        // every view, the active tile included.
        if (MessageTileView.activeId < 0 && !phoneNumbersOf(MessageController.getInstance().getAllMessageContacts(this)).equals(shownPhoneNumbers)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTiles();
                }
            });
        }
        ArrayList<MessageTileView> currentTiles;
        // Copying under the lock lets the secondswork calls run without holding it while
        // refreshTiles swaps the list.
        synchronized (tiles) {
            currentTiles = new ArrayList<>(tiles);
        }
        for (MessageTileView tile : currentTiles) {
            tile.secondswork();
        }
    }

    private void refreshTiles() {
        ArrayList<MessageTileViewData> messageTileViewDatas = MessageController.getInstance().getAllMessageContacts(this);
        // Square tiles half the screen width, so two fit across; for example, 1080 px gives 540 px
        // tiles.
        int size = TileView.screenWidth / 2;
        // The views and the list are cleared together to keep them in step; the invite tile is
        // added last and never enters tiles.
        tileGrid.removeAllViews();
        synchronized (tiles) {
            tiles.clear();
            for (MessageTileViewData messageTileViewData : messageTileViewDatas) {
                MessageTileView tile = new MessageTileView(this, messageTileViewData);
                tileGrid.addView(tile, new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
                tiles.add(tile);
            }
        }
        tileGrid.addView(new InviteTileView(this), new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
        // Recorded after the rebuild, so secondsWork sees no change until the conversation list
        // differs again.
        shownPhoneNumbers = phoneNumbersOf(messageTileViewDatas);
    }

    private static ArrayList<String> phoneNumbersOf(ArrayList<MessageTileViewData> messageTileViewDatas) {
        ArrayList<String> phoneNumbers = new ArrayList<>();
        for (MessageTileViewData messageTileViewData : messageTileViewDatas) {
            phoneNumbers.add(messageTileViewData.getPhoneNumber());
        }
        return phoneNumbers;
    }

    /**
     * Tells of a message that came in, whatever thread it came on.
     */
    public void sendNotification(MessageFile messageFile) {
        String name = ContactManager.getInstance().getContactName(this, messageFile.getSender());
        if (name == null || name.isEmpty()) {
            name = messageFile.getSender();
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("INTENT_PARAM_PHONE_NUMBER", messageFile.getSender());
        // The current time cast to int is used as the request code, so each notification gets its
        // own PendingIntent with its own sender extra.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
        // Every notification uses id 0, so a new message replaces the previous notification
        // instead of stacking.
        Notification notification = new Notification.Builder(this)
                .setContentTitle("OK")
                .setContentText("You have a new message from " + name)
                .setSmallIcon(R.drawable.ok_logo_mono_light)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread, which would otherwise keep polling and touching this activity's
        // views.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
