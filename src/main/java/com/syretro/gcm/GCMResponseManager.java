package com.syretro.gcm;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syretro.config.OKConfig;
import com.syretro.manager.ContactManager;

/**
 * Starts fetching contacts when the server reports that the contact-sync job stored locally is
 * done.
 */
public class GCMResponseManager {

    private static final String TAG = "GCMResponseManager";
    private Context context;


    public GCMResponseManager(Context context) {
        this.context = context;
    }

    /**
     * Handles the response from server when contact syncing is done
     * GCM response post sync.
     *
     * @param downStreamMsg The message got from GCM
     */
    public void handleResponseForContactSyncCompletion(@NonNull Bundle downStreamMsg) {

        String msgType = downStreamMsg.getString("message-type");
        String status = downStreamMsg.getString("status");
        String jobID = downStreamMsg.getString("jobid");

        // A job id that differs from the stored one, case aside (e.g. from an earlier sync), is
        // ignored.
        String sharedPrefJobID = OKConfig.getParam("CONTACT_SYNC_JOB_ID");

        // Needs message-type CONTACT_SYNC_JOB_NOTIF, status "done" and a matching job id. Anything
        // else does nothing.
        if(msgType!=null && msgType.equalsIgnoreCase("CONTACT_SYNC_JOB_NOTIF")) {

            if(status!= null && status.equalsIgnoreCase("done")) {

                // match the received job id
                if(sharedPrefJobID.equalsIgnoreCase(jobID)) {

                    // start the contact sync
                    ContactManager contactManager = ContactManager.getInstance();
                    contactManager.getAndSaveOKContacts(context,jobID);
                }

            }
        }

    }

}
