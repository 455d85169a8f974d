/*
 * Holds one process-wide store of per-phone-number state for the contacts screen: the newest
 * received, sent and combined message times, the last send status, and the row view shown for each
 * number. setRecording and setPlaying switch a shared busy flag. Through the registered activity's
 * UI thread they then either dim every row except the selected number with blur, or undo that with
 * removeBlur. Row views must be registered with setRowViewForPhoneNo and carry a ContactRow tag
 * before the blur methods run, since both read that tag. reset clears the maps, the flags and the
 * activity.
 */
package com.syretro.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.syretro.R;
import com.syretro.beans.ContactRow;
import com.syretro.helpers.PhoneNumberHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

public class ContactsController {

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance from
     * any thread.
     */
    private static volatile ContactsController Instance = null;

    /**
     * Drawable name suffixes for placeholder profile pictures; getRandomPhoto picks one by the
     * last digit of a number.
     */
    private static String [] randomProfilePics =
            {"bear",
            "bus",
            "car",
            "cat",
            "chair",
            "cow",
            "dog",
            "owl",
            "paw",
            "plane",
            "rocket",
            "tree"
            };

    private HashMap<String,Date> lastMessageReceivedFromTimestampMap = new HashMap<String, Date>();
    private HashMap<String,Date> lastMessageSentToTimestampMap = new HashMap<String, Date>();
    /**
     * Newest time in either direction per number. Only the two timestamp setters write it, so it
     * holds the later of the received and sent entries.
     */
    private HashMap<String,Date> lastMessageSentToOrReceivedFromTimestampMap = new HashMap<String, Date>();
    private HashMap<String,Integer> lastMessageSentStatusMap = new HashMap<String, Integer>();
    /**
     * Keyed by the phone number string as passed in. Each view's tag must be a ContactRow, because
     * blur and removeBlur cast it.
     */
    private HashMap<String,View> contactRowViewMap = new HashMap<String, View>();
    private ArrayList<ContactRow> suggestedContactsList = new ArrayList<>();
    private HashMap<String,View> contactMap = new HashMap<String, View>();
    private boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * Mirrors the value passed to the latest setRecording or setPlaying call.
     */
    private boolean isBusy = false;
    /**
     * Set when recording or playing starts and left in place when it stops. blur compares it with
     * getOnlyNumber of each row's number, so it matches only if it was given in that same form.
     */
    private String selectedPhoneNo = null;

    /**
     * The unsynchronized read skips the lock once the instance exists. The second read inside the
     * lock stops two threads from each building an instance.
     */
    public static ContactsController getInstance() {
        ContactsController localInstance = Instance;
        if (localInstance == null) {
            synchronized (ContactsController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ContactsController();
                }
            }
        }
        return localInstance;
    }

    public void startTimer(){
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateTime();
            }
        };
    }

    public void updateTime(){

    }

    /**
     * Runs on the UI thread when posted by setRecording or setPlaying. The selected number's row
     * keeps its look with the overlay hidden. Every other row shows the overlay, and rows of type
     * 0 also turn gray.
     */
    public synchronized void blur() {

        String selectedPh = selectedPhoneNo;

        Iterator<Map.Entry<String, View>> entries = contactRowViewMap.entrySet().iterator();
        while (entries.hasNext()) {

            Map.Entry<String, View> thisEntry = entries.next();
            String key = thisEntry.getKey();
            View v = thisEntry.getValue();

            ContactRow c = (ContactRow)v.getTag();


            // equalsIgnoreCase returns false for a null selectedPh, so with no selection every row
            // is dimmed.
            if (PhoneNumberHelper.getOnlyNumber(c.getPhoneNo()).equalsIgnoreCase(selectedPh)){
                v.findViewById(R.id.blur_overlay).setVisibility(View.GONE);
                continue;
            }

            if (c.getRowType() == 0) {
                int startColor = Color.GRAY;
                v.setBackgroundColor(startColor);

            }
            v.findViewById(R.id.blur_overlay).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Undoes blur for every registered row: it hides each overlay and sets type 0 rows back to
     * light gray, leaving selectedPhoneNo as it is.
     */
    public void removeBlur() {
        Iterator<Map.Entry<String, View>> entries = contactRowViewMap.entrySet().iterator();
        while (entries.hasNext()) {

            Map.Entry<String, View> thisEntry = entries.next();
            String key = thisEntry.getKey();
            View v = thisEntry.getValue();
            v.findViewById(R.id.blur_overlay).setVisibility(View.GONE);
            ContactRow c = (ContactRow)v.getTag();
            if (c.getRowType() == 0) {
                int startColor = Color.LTGRAY;
                v.setBackgroundColor(startColor);
            }

        }
    }

    /**
     * Keeps only the newest date, so an equal or older dt is ignored. The combined map likewise
     * keeps the newest date from either direction.
     */
    public void setLastMessageReceivedFromTimestampForPhoneNo(String ph,Date dt){
        if (lastMessageReceivedFromTimestampMap.get(ph) == null || lastMessageReceivedFromTimestampMap.get(ph).before(dt)) {
            lastMessageReceivedFromTimestampMap.put(ph, dt);
            if (lastMessageSentToOrReceivedFromTimestampMap.get(ph) == null || lastMessageSentToOrReceivedFromTimestampMap.get(ph).before(dt))
                lastMessageSentToOrReceivedFromTimestampMap.put(ph, dt);
        }
    }

    public Date getLastMessageReceivedFromTimestampForPhoneNo(String ph){
        return lastMessageReceivedFromTimestampMap.get(ph);
    }

    /**
     * Same rule as the received setter, applied to outgoing messages. Example: a receive at time 5
     * stores 5 in the received and combined maps; a later call here with time 3 stores 3 in the
     * sent map, while the combined map keeps 5.
     */
    public void setLastMessageSentToTimestampForPhoneNo(String ph,Date dt){
        if (lastMessageSentToTimestampMap.get(ph) == null || lastMessageSentToTimestampMap.get(ph).before(dt)) {
            lastMessageSentToTimestampMap.put(ph, dt);
            if (lastMessageSentToOrReceivedFromTimestampMap.get(ph) == null || lastMessageSentToOrReceivedFromTimestampMap.get(ph).before(dt))
                lastMessageSentToOrReceivedFromTimestampMap.put(ph, dt);
        }
    }

    public Date getLastMessageSentToTimestampForPhoneNo(String ph){
        return lastMessageSentToTimestampMap.get(ph);
    }

    public Date getLastMessageSentToOrReceivedFromTimestampForPhoneNo(String ph){
        return lastMessageSentToOrReceivedFromTimestampMap.get(ph);
    }

    public void setRowViewForPhoneNo(String ph,View rowView) {
        contactRowViewMap.put(ph, rowView);
    }

    public View getRowViewForPhoneNo(String ph) {
        return contactRowViewMap.get(ph);
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * The flags change at once on the calling thread, while blur or removeBlur is posted to the UI
     * thread. With no activity registered, only the flags change. Passing false clears isBusy even
     * when playing was last set true.
     */
    public void setRecording(boolean isRecording, final String recordingForPhoneNo) {
        this.isRecording = isRecording;
        isBusy = isRecording;

        if (isBusy) {
            selectedPhoneNo = recordingForPhoneNo;
            if (contactsActivity != null) {
                contactsActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        blur();
                    }
                });

            }
        } else {
            if (contactsActivity != null) {
                contactsActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        removeBlur();
                    }
                });


            }
        }
    }

    public void setLastMessageSentStatusForPhoneNo(String phoneNo, int status) {
        lastMessageSentStatusMap.put(phoneNo, status);
    }

    public void setRecordingForPhoneNo(String recordingForPhoneNo) {

    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Same flow as setRecording, but for playback. It shares isBusy and selectedPhoneNo, so
     * starting playback replaces the selection made by recording.
     */
    public void setPlaying(boolean isPlaying, final String playingFromPhoneNo) {
        this.isPlaying = isPlaying;
        isBusy = isPlaying;

        if (isBusy) {
            selectedPhoneNo = playingFromPhoneNo;
            if (contactsActivity != null) {
                contactsActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        blur();
                    }
                });

            }
        } else {
            if (contactsActivity != null) {
                contactsActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        removeBlur();
                    }
                });


            }
        }
    }

    public boolean isBusy(){
        return isBusy;
    }

    /**
     * Static, so it is not tied to the instance. The UI thread for blur and removeBlur comes from
     * whichever activity was set last.
     */
    private static Activity contactsActivity = null;

    public static void setContactsActivity(Activity contactsActivity) {
        ContactsController.contactsActivity = contactsActivity;
    }

    /**
     * Writes the same field as setContactsActivity, so whichever of the two was called last
     * decides the activity.
     */
    public static void setInviteContactsActivity(Activity inviteContactsActivity) {
        ContactsController.contactsActivity = inviteContactsActivity;
    }

    public ArrayList<ContactRow> getSuggestedContactsList() {
        return suggestedContactsList;
    }

    /**
     * Leaves suggestedContactsList, contactMap and selectedPhoneNo unchanged. Row views must be
     * registered again before blur has anything to act on.
     */
    public void reset(){
        lastMessageReceivedFromTimestampMap.clear();
        lastMessageSentToTimestampMap.clear();
        lastMessageSentToOrReceivedFromTimestampMap.clear();
        lastMessageSentStatusMap.clear();
        contactRowViewMap.clear();
        isRecording = false;
        isPlaying = false;
        isBusy = false;
        contactsActivity = null;
    }

    /**
     * The last character of getOnlyNumber's result is parsed as the array index, so a number
     * ending in 7 gives random_profile_pic_owl. A non-digit last character makes parseInt throw
     * NumberFormatException.
     */
    public static Uri getRandomPhoto(Context context, String ph) {
        String onlyNumber = PhoneNumberHelper.getOnlyNumber(ph);
        int i = Integer.parseInt(onlyNumber.substring(onlyNumber.length()-1));
        return Uri.parse("android.resource://"+context.getPackageName()+"/drawable/random_profile_pic_"+randomProfilePics[i]);
    }
}
