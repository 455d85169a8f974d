/*
 * Builds a list of suggested contacts from the device's call log or phone contacts through the
 * platform LoaderManager. getSuggestedContacts stores the activity, uses it as the callback
 * listener and starts the call-log loader. onCreateLoader turns a loader id into a CursorLoader
 * query. onLoadFinished reads the cursor and groups rows by contact name, counting repeats. It
 * appends new rows to the suggested list held by the ContactsController singleton, sorts that list
 * with SortContactsForFreq and hands it to the listener. This class adds to the shared list but
 * never clears it, so rows already in it before a load stay and are sorted with the new ones.
 */
package com.syretro.helpers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.syretro.beans.ContactRow;
import com.syretro.manager.ContactsController;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class SuggestedContactsHelper implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "SuggestedContactsHelper";
    /**
     * These ids are passed to initLoader, choose the query in onCreateLoader, and are the only ids
     * onLoadFinished reacts to.
     */
    private static final int SUGGESTED_CONTACTS_FROM_CALLLOGS_LOADER = 0;
    private static final int SUGGESTED_CONTACTS_FROM_CONTACTS_LOADER = 1;

    /**
     * Converted in onCreateLoader to 14 × 86,400,000 = 1,209,600,000 ms. The field is a long, so
     * the multiplication does not overflow int.
     */
    private final long noOfLoggedDaysToBeAnalysed = 14;
    private Activity activity;
    /**
     * This is the activity itself, cast in getSuggestedContacts. An activity that does not
     * implement the interface fails there with a ClassCastException.
     */
    private ISuggestedContactsFetched suggestedContactsInterface;
    //1: incoming calls, 2: outgoing calls, 3: missed calls
    private int callLogType = CallLog.Calls.OUTGOING_TYPE;

    public interface ISuggestedContactsFetched{
        void suggestedContactsFetched(ArrayList<ContactRow> suggestedContacts);
    }

    /**
     * The activity must be stored before initLoader runs, because onCreateLoader passes it to the
     * CursorLoader.
     */
    public void getSuggestedContacts(Activity activity){
        this.activity = activity;
        suggestedContactsInterface = (ISuggestedContactsFetched) activity;
        // initLoader reuses a loader that already exists with this id instead of calling
        // onCreateLoader again. A later change to callLogType therefore does not reach a query
        // that has already been created.
        activity.getLoaderManager().initLoader(SUGGESTED_CONTACTS_FROM_CALLLOGS_LOADER , null , this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id){
            case SUGGESTED_CONTACTS_FROM_CALLLOGS_LOADER:
                Uri call_logs_uri = CallLog.Calls.CONTENT_URI;
                String[] projection1 = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
                long todaysDate = System.currentTimeMillis();
                long noOfLoggedDaysToBeAnalysedInMillis = noOfLoggedDaysToBeAnalysed * 1000 * 60 * 60 * 24;
                // The two ? placeholders are filled in order from selectionArgs1: the call type,
                // then the cutoff time. Only entries that carry a cached name are returned.
                String selection1 = CallLog.Calls.TYPE+" =? AND "+CallLog.Calls.DATE +" >=? AND "+CallLog.Calls.CACHED_NAME+" IS NOT NULL";
                String[] selectionArgs1 = new String[]{String.valueOf(callLogType), String.valueOf(todaysDate - noOfLoggedDaysToBeAnalysedInMillis)};
                // Newest first. The LinkedHashMap in onLoadFinished keeps the order in which names
                // first appear, which here means the most recent call. Collections.sort is stable,
                // so among contacts with equal counts the more recently called one stays ahead.
                String sortOrder1 = CallLog.Calls.DATE+" DESC";
                cursorLoader = new CursorLoader(activity , call_logs_uri, projection1, selection1 , selectionArgs1, sortOrder1);
                break;
            case SUGGESTED_CONTACTS_FROM_CONTACTS_LOADER:
                Uri contacts_uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // Column order matters: onLoadFinished reads number at index 0 and name at index 1
                // in both queries. Photo URI (index 2) and contact id (index 3) exist only in this
                // four-column query.
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
                String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL";
                String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" ASC";
                cursorLoader = new CursorLoader(activity , contacts_uri, projection , selection , null, sortOrder);
                break;
            // Any other id leaves cursorLoader null, and null is returned.
            default:break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == SUGGESTED_CONTACTS_FROM_CALLLOGS_LOADER || loader.getId() == SUGGESTED_CONTACTS_FROM_CONTACTS_LOADER  ) {
            LinkedHashMap<String, ContactRow> contactHashMap = new LinkedHashMap<>();
            // The branch is taken when the cursor already sits past its last row. For example, a
            // 3-row cursor that was read to the end is at position 3, which equals its count of 3.
            // A fresh empty cursor is at position -1 with a count of 0, so it goes to the else
            // branch instead. There the loop reads nothing and the shared list is sorted and
            // delivered.
            if(data.getCount() == data.getPosition()){
                //it may happen that onLoadFinished is called when there is no data to be read in the cursor.
                //in this case, return. We need to handle this so that it doesn't throw an exception
                Log.d(TAG, "No more data remaining to be read in the cursor");
                Mint.leaveBreadcrumb(TAG+ ": onLoadFinished called but cursor has no data to be read");
                // The listener gets a new empty list here, not the shared ContactsController list.
                suggestedContactsInterface.suggestedContactsFetched(new ArrayList<ContactRow>());
                return;
            } else {
                while (data.moveToNext()) {
                    String contactName = data.getString(1);
                    String phoneNo = data.getString(0);
                    // Skips rows whose name equals the number, ignoring case. The number is first
                    // stripped of U+202A and U+202C (bidirectional embedding marks) and trimmed.
                    // Both queries select only non-null names, so trim() is called on a non-null
                    // name.
                    if(!contactName.trim().equalsIgnoreCase(phoneNo.replace("\u202A", "").replace("\u202C", "").trim())) {
                        ContactRow contactRow = new ContactRow();
                        contactRow.setRowType(3);
                        contactRow.setPhoneNo(phoneNo);

                        // Only the four-column contacts query has more than two columns. Call-log
                        // rows therefore get no photo and no id.
                        if(data.getColumnCount()>2) {
                            if(data.getString(2)!=null) {
                                contactRow.setProfilePicUri(Uri.parse(data.getString(2)));
                            }
                            if(data.getString(3)!=null) {
                                contactRow.setId(data.getString(3));
                            }
                        }
                        contactRow.setName(contactName);
                        // Rows are grouped by display name, not by number. The first time a name
                        // appears it starts at count 1.
                        if (!contactHashMap.containsKey(contactName)) {
                            contactRow.setNoOfTimesContacted(1);
                            contactHashMap.put(contactName, contactRow);
                            //add this row if it is not already added to the ArrayList held in the ContactsController class
                            ContactsController.getInstance().getSuggestedContactsList().add(contactRow);
                            Log.d(TAG, "Adding suggested contact no."+String.valueOf(contactHashMap.size())+" : " + data.getString(0) + " , " + data.getString(1));
                        } else {
                            ContactRow existingContactRow = contactHashMap.get(contactName);
                            // The map holds the same object that was added to the shared list.
                            // Incrementing its count changes the row already in the list, and set
                            // writes that same object back at the index found. A name read three
                            // times ends with a count of 3.
                            int indexOfRow = ContactsController.getInstance().getSuggestedContactsList().indexOf(existingContactRow);
                            ContactRow updatedContactRow = contactHashMap.get(contactName);
                            int count = updatedContactRow.getNoOfTimesContacted();
                            updatedContactRow.setNoOfTimesContacted(count + 1);
                            contactHashMap.put(contactName, updatedContactRow);
                            //after getting the updated Contactrow object, replace the older Contactrow object with this new one.
                            ContactsController.getInstance().getSuggestedContactsList().set(indexOfRow, updatedContactRow);
                            Log.d(TAG, "Suggested contact already added:  : " + data.getString(0) + " , " + data.getString(1)+" ,count = "+String.valueOf(count + 1));
                        }
                    }
                }
                //now sort the ContactRows based on the number of times it has been contacted.
                Log.d(TAG, "About to sort suggestedcontactlist of size = "+String.valueOf(ContactsController.getInstance().getSuggestedContactsList().size()));
                Mint.leaveBreadcrumb(TAG+ ": onLoadFinished about to sort "+ String.valueOf(ContactsController.getInstance().getSuggestedContactsList().size())+ " contacts based on frequency");
                // This sorts the whole shared list by descending count, including any rows left
                // from earlier loads.
                Collections.sort(ContactsController.getInstance().getSuggestedContactsList(), new SortContactsForFreq());
                // Both branches pass the same shared list to the listener. The size check changes
                // only the log and breadcrumb output.
                if (ContactsController.getInstance().getSuggestedContactsList().size() > 0) {
                    //signal the listener that suggested contacts are ready to be displayed.
                    suggestedContactsInterface.suggestedContactsFetched(ContactsController.getInstance().getSuggestedContactsList());
                    Mint.leaveBreadcrumb(TAG+ ": some suggested contacts fetched from the call logs");
                } else {
                    Log.d(TAG,"No call logs");
                    suggestedContactsInterface.suggestedContactsFetched(ContactsController.getInstance().getSuggestedContactsList());
                }
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public int getCallLogType() {
        return callLogType;
    }

    /**
     * The value is read only when onCreateLoader builds the call-log query. To take effect, it
     * must be set before that loader is first created.
     */
    public void setCallLogType(int callLogType) {
        this.callLogType = callLogType;
    }
}
