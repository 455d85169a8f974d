/*
 * Reads the device's phone contacts and recent call log on background threads and normalises each
 * number. For each number it stores the name, the phonebook text, the picture and the registration
 * id as OKConfig parameters, along with comma-separated lists of all numbers that later lookups
 * read from. A full scan also builds an AlphabetIndexer over a filtered copy of the contact
 * cursor. That indexer can be rebuilt later from the row positions saved in FILTER_CSV without
 * rescanning. When the saved number list changes after a scan, the list is uploaded to the server,
 * and a separate call fetches the server's matches and records their ids per number. Readers such
 * as getContactForPhoneNumber and getProfilePic depend on the keys the scans wrote.
 */
package com.syretro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.AlphabetIndexer;

import com.syretro.beans.ContactRow;
import com.syretro.config.OKConfig;
import com.syretro.helpers.AvtarHelper;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.server.api.APIImpl;
import com.syretro.server.api.Result;
import com.syretro.server.api.types.User;
import com.syretro.ui.adapters.ContactsCursorWrapper;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactManager {

    public static String TAG = ContactManager.class.getSimpleName();
    /**
     * Guards every debug log and the stage timing in setupContactList, so when false no nanoTime
     * calls or timing sums run.
     */
    public static boolean LOG_ON = false;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile ContactManager Instance = null;

    private AlphabetIndexer indexer;
    /**
     * AlphabetIndexer makes one section per character in this order, so the + and # sections come
     * before A to Z.
     */
    private String alphabet = "+#ABCDEFGHIJKLMNOPQRSTUVWXYZ";   // + and # are at beginning for numbers

    /**
     * Counts the contacts kept by the scan in progress and is volatile so another thread sees each
     * increment. It is zero before a scan and reset to zero when one finishes, so zero alone does
     * not say whether loading is done; isLoaded does.
     */
    private volatile int loadingCounter = 0;

    private ContactManager(Context ctx) {
        activity = ctx;
    }

    /**
     * The unsynchronised check skips the lock once the instance exists. The second check inside
     * the lock stops two threads that both saw null from each building one. The context comes from
     * OKConfig, so OKConfig must be able to supply it before the first call.
     */
    public static ContactManager getInstance() {
        if (Instance == null) {
            synchronized (ContactManager.class) {
                if (Instance == null) {
                    Instance = new ContactManager(OKConfig.getContext());
                }
            }
        }
        return Instance;
    }

    Context activity;

    ///////////////////////////////////////////////////////////////////////////////////
    /// member variables
    ///////////////////////////////////////////////////////////////////////////////////
    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * The bare column name acts as an SQL condition that keeps rows where HAS_PHONE_NUMBER is
     * nonzero. These fields must match the query in setupContactListSlowWorking, because
     * setupAlphabetIndexer reapplies that scan's saved row positions to a fresh query built from
     * them, and a different selection or sort would shift every position.
     */
    String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
    final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
    /**
     * AlphabetIndexer searches the cursor assuming it is sorted by the indexed column.
     * Case-insensitive sorting keeps "adam" and "Alice" together under A.
     */
    final String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";

    /**
     * Rebuilds the indexer from row positions saved in FILTER_CSV instead of rescanning. If
     * FILTER_CSV is absent the indexer is left as it was, and a token that is not an integer makes
     * parseInt throw. Example: "0,2,5" keeps raw rows 0, 2 and 5 of the new query.
     */
    public void setupAlphabetIndexer() {
        String filterCSV = OKConfig.getParam("FILTER_CSV");
        if (filterCSV != null) {
            ArrayList<Integer> cursorFilter = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(filterCSV, ",");
            while(st.hasMoreTokens()) {
                cursorFilter.add(Integer.parseInt(st.nextToken()));
            }

            Cursor phones = activity.getContentResolver().query(uri,
                    PROJECTION,
                    selection, null, SORT_ORDER);
            phones = ContactsCursorWrapper.createUsingFilter(phones, convertIntegers(cursorFilter));

            if(LOG_ON) Log.d(TAG, "cursor after = " + String.valueOf(phones.getCount()));
            indexer = new AlphabetIndexer(phones,
                    phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME), alphabet);
        }
    }

    /**
     * Returns the count from the scan in progress; it reads zero when no scan is running or one
     * has just finished.
     */
    public int getLoadingCounter() {
        return loadingCounter;
    }

    /**
     * Scans the phonebook on a new thread and returns at once. Each parameter is written through
     * OKConfig.setParam as the loop goes, each pictureless contact gets a URI from getRandomPhoto,
     * and the row positions are saved to FILTER_CSV for setupAlphabetIndexer.
     */
    public void setupContactListSlowWorking() {
        // perform a database operation and cursor on a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long beforeTime = System.currentTimeMillis();
                // Reset so a rerun counts from zero rather than adding to the previous total.
                loadingCounter = 0;
                boolean isThereAnyNewOrUpdatedContact = false;
                ArrayList<Integer> cursorFilter = new ArrayList<>();
                if(LOG_ON) Log.d(TAG, "createContactList");

                long startTime = System.nanoTime();
                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
                final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
                // Same query and sort as the fields above, so the positions collected here line up
                // with what setupAlphabetIndexer rebuilds.
                Cursor phones = activity.getContentResolver().query(uri, PROJECTION, selection, null, SORT_ORDER);

                int rowIndex = 0;
                String phoneNoCSV = null;
                String filterCSV = null;

                // Column positions are looked up once, before the loop, rather than per row.
                int contactIdIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int photoFormIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                while (phones.moveToNext()) {
                    // Get the contact ID
                    String contactID = phones.getString(contactIdIdx);

                    // Get the contact's name
                    String name = phones.getString(nameIndex);

                    // Get the phone number
                    String phoneNumber = phones.getString(numberIndex);

                    // Get the contact's picture
                    String profilePicFromPhBook = phones.getString(photoFormIndex);

                    // Normalise the phone number with the country code
                    String ph = PhoneNumberHelper.parseContact(phoneNumber, OKConfig.getParam("MY_COUNTRY_CODE"));
                    String myNumber = OKConfig.getParam("MY_PHONE_NUMBER");

                    // do not add duplicate contact numbers
                    if (ph != null) {
                        // This digits-only form is the key for every per-number parameter and the
                        // entry used in the duplicate list.
                        String onlyPhoneNoFromParsedNo = PhoneNumberHelper.getOnlyNumber(ph);
                        // Wrapping both the list and the number in commas matches whole entries
                        // only. With list "12345,678", the number "234" gives ",234,", which is
                        // not found in ",12345,678,", while "678" is found. Rows arrive sorted by
                        // name, so a number shared by several contacts keeps the name that sorts
                        // first.
                        if (phoneNoCSV == null || !("," + phoneNoCSV + ",").contains("," + onlyPhoneNoFromParsedNo + ",")) {
                            ContactRow c = new ContactRow();
                            c.setRowType(3);
                            c.setId(contactID);
                            c.setName(name);
                            c.setPhoneNoAsInPhonebook(phoneNumber);
                            c.setPhoneNo(onlyPhoneNoFromParsedNo);
                            // The flag and URI are stored so getProfilePic and
                            // getContactForPhoneNumber can return the phonebook picture later
                            // without querying contacts.
                            if (profilePicFromPhBook != null) {
                                c.setProfilePicUri(Uri.parse(profilePicFromPhBook));

                                // remember the phonebook picture for this number
                                OKConfig.setBooleanParam("CONTACT_HAS_PIC_" + onlyPhoneNoFromParsedNo, true);
                                OKConfig.setParam("CONTACT_PROFILE_PIC_" + onlyPhoneNoFromParsedNo, profilePicFromPhBook);
                            } else {
                                // get a random pic
                                c.setProfilePicUri(getRandomPhoto(onlyPhoneNoFromParsedNo));
                            }

                            // rowIndex counts every raw row, kept or not, so these are positions
                            // in the unfiltered cursor. Example: rows 0 and 2 new and row 1 a
                            // duplicate give the filter [0, 2] and FILTER_CSV "0,2".
                            cursorFilter.add(rowIndex);

                            if (filterCSV == null) {
                                filterCSV = rowIndex + "";
                            } else {
                                filterCSV = filterCSV + "," + rowIndex;
                            }

                            OKConfig.setParam("CONTACT_NAME_" + onlyPhoneNoFromParsedNo, name);
                            OKConfig.setParam("CONTACT_PHONE_AS_IN_PHONE_BOOK_" + onlyPhoneNoFromParsedNo, phoneNumber);

                            if (phoneNoCSV == null) {
                                phoneNoCSV = onlyPhoneNoFromParsedNo;
                            } else {
                                phoneNoCSV = phoneNoCSV + "," + onlyPhoneNoFromParsedNo;
                            }

                            loadingCounter++;
                        }
                    }
                    // Advanced for skipped rows too, keeping positions aligned with the raw
                    // cursor.
                    rowIndex++;
                }

                long endTime = System.nanoTime();
                if(LOG_ON) Log.d(TAG, "Took " + (endTime - startTime) + " ns");

                if(LOG_ON) Log.d(TAG,  "phoneNoCSV = " + phoneNoCSV);
                String oldPhoneNoCSV = OKConfig.getParam("CONTACTS_CSV");
                // The lists are compared as whole strings, so the same numbers in a different
                // order, such as "1,2" against "2,1", count as a change. A missing old list also
                // counts as a change, even when the new list is null.
                if(oldPhoneNoCSV == null || !oldPhoneNoCSV.equalsIgnoreCase(phoneNoCSV)) {
                    isThereAnyNewOrUpdatedContact = true;
                }
                // The new list replaces the saved one whether or not it changed.
                OKConfig.setParam("CONTACTS_CSV", phoneNoCSV);
                OKConfig.setParam("FILTER_CSV", filterCSV);

                if(LOG_ON) Log.d(TAG, "cursor before = " + String.valueOf(phones.getCount()));
                // The kept positions go to the wrapper, and the indexer is built over its result,
                // so sections cover kept contacts only.
                phones = ContactsCursorWrapper.createUsingFilter(phones, convertIntegers(cursorFilter));
                if(LOG_ON) Log.d(TAG, "cursor after = " + String.valueOf(phones.getCount()));
                indexer = new AlphabetIndexer(phones, phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME), alphabet);

                // Set before the upload because sendContactsToServer does nothing until this flag
                // is true.
                OKConfig.setBooleanParam("CONTACTS_LOADED_IN_CONTACT_MANAGER", true);
                loadingCounter = 0;
                long afterTime = System.currentTimeMillis();
                // Integer division: 4500 ms logs as 4.
                if(LOG_ON) Log.d(TAG,  "Total Time in Seconds = " + ( afterTime - beforeTime )/1000);

                // Uploads only when the list differs from the saved one, so an unchanged phonebook
                // makes no network call.
                if(isThereAnyNewOrUpdatedContact) {
                    sendContactsToServer(activity);
                }
            }
        });
        thread.start();
    }

    /**
     * A faster scan on a new thread. Per-contact writes go into one SharedPreferences editor
     * committed once after the loop, and the user's own number is skipped. Pictureless numbers are
     * collected and handed to AvtarHelper in a single call, and only names starting with a letter
     * enter the indexer's filter. FILTER_CSV is not written here, so setupAlphabetIndexer uses
     * whatever setupContactListSlowWorking last saved.
     */
    public void setupContactList() {
        // perform a database operation and cursor on a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long beforeTime = System.nanoTime();
                // One editor serves the whole loop; nothing put into it is stored until the commit
                // after the loop.
                SharedPreferences.Editor sp = OKConfig.getSharedPrefEditor();

                loadingCounter = 0;
                boolean isThereAnyNewOrUpdatedContact = false;
                ArrayList<Integer> cursorFilter = new ArrayList<>();
                if(LOG_ON) Log.d(TAG, "createContactList");

                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
                final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
                Cursor phones = activity.getContentResolver().query(uri, PROJECTION, selection, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");

                int rowIndex = 0;
                String phoneNoCSV = null;
                String filterCSV = null;
                String nonThumbnailContactsCSV = null;

                int contactIdIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int photoFormIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                // Read once before the loop instead of once per row.
                String myCountryCode = OKConfig.getParam("MY_COUNTRY_CODE");
                String myNumber = OKConfig.getParam("MY_PHONE_NUMBER");

                // Timestamps and per-stage sums, filled only when LOG_ON is true; they are summed
                // in nanoseconds and logged in milliseconds.
                long t1 = 0;
                long t2 = 0;
                long t3 = 0;
                long t4 = 0;
                long t5 = 0;
                long t6 = 0;
                long t7 = 0;

                long t8 = 0;
                long t9 = 0;

                long t1t2 = 0;
                long t2t3 = 0;
                long t3t4 = 0;
                long t3t5 = 0;
                long t3t6 = 0;
                long t4t5 = 0;
                long t5t6 = 0;
                long t6t7 = 0;
                long t8t9 = 0;

                int withPhoto = 0;
                int withoutPhoto = 0;

                while (phones.moveToNext()) {

                    if(LOG_ON) t1 = System.nanoTime();

                    // Get the contact ID
                    String contactID = phones.getString(contactIdIdx);

                    // Get the contact's name
                    String name = phones.getString(nameIndex);

                    // Get the phone number
                    String phoneNumber = phones.getString(numberIndex);

                    // Get the contact's picture
                    String profilePicFromPhBook = phones.getString(photoFormIndex);

                    // Normalise the phone number with the country code
                    String ph = PhoneNumberHelper.parseContact(phoneNumber, myCountryCode);

                    if(LOG_ON) t2 = System.nanoTime();
                    if(LOG_ON) t1t2 += (t2-t1);

                    // skip own number and do not add duplicate contact numbers
                    if (ph != null && !myNumber.equals(PhoneNumberHelper.getOnlyNumber(ph))){
                        // Because of the check above, the user's own number, compared in
                        // digits-only form, never enters the lists or per-number keys in this
                        // scan.
                        String onlyPhoneNoFromParsedNo = PhoneNumberHelper.getOnlyNumber(ph);
                        if (phoneNoCSV == null || !("," + phoneNoCSV + ",").contains("," + onlyPhoneNoFromParsedNo + ",")) {
                            if(LOG_ON) t3 = System.nanoTime();
                            if(LOG_ON) t2t3 += (t3-t2);

                            if (profilePicFromPhBook != null) {
                                // remember the phonebook picture for this number
                                sp.putBoolean("CONTACT_HAS_PIC_" + onlyPhoneNoFromParsedNo, true);
                                sp.putString("CONTACT_PROFILE_PIC_" + onlyPhoneNoFromParsedNo, profilePicFromPhBook);

                                if(LOG_ON) t4 = System.nanoTime();
                                if(LOG_ON) t3t4 += (t4-t3);

                                if(LOG_ON) withPhoto++;
                            } else {
                                // Collected here instead of calling getRandomPhoto per row; the
                                // whole list goes to AvtarHelper after the loop.
                                if(nonThumbnailContactsCSV == null) {
                                    nonThumbnailContactsCSV = onlyPhoneNoFromParsedNo;
                                } else {
                                    nonThumbnailContactsCSV = nonThumbnailContactsCSV + "," + onlyPhoneNoFromParsedNo;
                                }

                                if(LOG_ON) t5 = System.nanoTime();
                                if(LOG_ON) t3t5 += (t5-t3);

                                if(LOG_ON) withoutPhoto++;
                            }
                            if(LOG_ON) t6 = System.nanoTime();
                            if(LOG_ON) t3t6 += (t6-t3);

                            // Only names whose first character is a letter get an index row. A
                            // name such as "123 Taxi" or "+Office" is still stored and listed in
                            // CONTACTS_CSV.
                            if(Character.isLetter(name.charAt(0))) {
                                cursorFilter.add(rowIndex);
                                if (filterCSV == null) {
                                    filterCSV = rowIndex + "";
                                } else {
                                    filterCSV = filterCSV + "," + rowIndex;
                                }
                            }

                            sp.putString("CONTACT_NAME_" + onlyPhoneNoFromParsedNo, name);
                            sp.putString("CONTACT_PHONE_AS_IN_PHONE_BOOK_" + onlyPhoneNoFromParsedNo, phoneNumber);

                            if (phoneNoCSV == null) {
                                phoneNoCSV = onlyPhoneNoFromParsedNo;
                            } else {
                                phoneNoCSV = phoneNoCSV + "," + onlyPhoneNoFromParsedNo;
                            }

                            loadingCounter++;
                            if(LOG_ON) t7 = System.nanoTime();
                            if(LOG_ON) t6t7 += (t7-t6);
                        }
                    }
                    rowIndex++;
                }
                // A single synchronous commit writes every name, phonebook text and picture key
                // gathered in the loop.
                sp.commit();

                if(LOG_ON) Log.d(TAG,  "phoneNoCSV = " + phoneNoCSV);
                String oldPhoneNoCSV = OKConfig.getParam("CONTACTS_CSV");
                if(oldPhoneNoCSV == null || !oldPhoneNoCSV.equalsIgnoreCase(phoneNoCSV)) {
                    isThereAnyNewOrUpdatedContact = true;
                }
                OKConfig.setParam("CONTACTS_CSV", phoneNoCSV);
                // Saved as null when every kept contact had a picture.
                OKConfig.setParam("NON_THUMBNAIL_CONTACTS_CSV", nonThumbnailContactsCSV);

                if(LOG_ON) t8 = System.nanoTime();

                // Receives the whole pictureless list at once, before the loaded flag is set.
                AvtarHelper.assignAvtarsToNonThumbnailContacts(nonThumbnailContactsCSV);

                if(LOG_ON) t9 = System.nanoTime();
                if(LOG_ON) t8t9 += (t9-t8);

                if(LOG_ON) Log.d(TAG, "cursor before = " + String.valueOf(phones.getCount()));

                phones = ContactsCursorWrapper.createUsingFilter(phones, convertIntegers(cursorFilter));
                if(LOG_ON) Log.d(TAG, "cursor after = " + String.valueOf(phones.getCount()));
                indexer = new AlphabetIndexer(phones, phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME), alphabet);

                OKConfig.setBooleanParam("CONTACTS_LOADED_IN_CONTACT_MANAGER", true);
                loadingCounter = 0;
                long afterTime = System.nanoTime();
                if(LOG_ON) Log.d(TAG,  "Total Time in Seconds = " + ( afterTime - beforeTime )/1000 * 1000);

                if(LOG_ON) Log.d(TAG, "t1 t2 = " + t1t2/1000000);
                if(LOG_ON) Log.d(TAG, "t2 t3 = " + t2t3/1000000);
                if(LOG_ON) Log.d(TAG, "t3 t4 = " + t3t4/1000000);
                if(LOG_ON) Log.d(TAG, "t4 t5 = " + t4t5/1000000);
                if(LOG_ON) Log.d(TAG, "t5 t6 = " + t5t6/1000000);
                if(LOG_ON) Log.d(TAG, "t6 t7 = " + t6t7/1000000);

                if(LOG_ON) Log.d(TAG, "thumbnails = "+withPhoto);
                if(LOG_ON) Log.d(TAG, "randomPhotos "+withoutPhoto);
                if(LOG_ON) Log.d(TAG, "t3 t4 = " + t3t4/1000000);
                if(LOG_ON) Log.d(TAG, "t3 t5 = " + t3t5/1000000);

                if(LOG_ON) Log.d(TAG, "t3 t4 avg= " + t3t4/(1000000*withPhoto));
                if(LOG_ON) Log.d(TAG, "t3 t5 avg= " + t3t5/(1000000*withoutPhoto));

                if(LOG_ON) Log.d(TAG, "t8 t9 = " + t8t9/1000000);


                if(isThereAnyNewOrUpdatedContact) {
                    sendContactsToServer(activity);
                }
            }
        });
        thread.start();
    }

    /**
     * Reads the flag set at the end of either phonebook scan; nothing in this class sets it back
     * to false.
     */
    public boolean isLoaded() {
        return OKConfig.getBooleanParam("CONTACTS_LOADED_IN_CONTACT_MANAGER", false);
    }

    /**
     * Builds the indexer lazily from FILTER_CSV, and can still return null if no filter has been
     * saved yet.
     */
    public AlphabetIndexer getAlphabetIndexer() {
        if(indexer == null) {
            setupAlphabetIndexer();
        }
        return indexer;
    }

    /**
     * Builds an android.resource URI to a drawable named random_profile_pic_ followed by what
     * AvtarHelper.getAvtar returns for the digits-only number. A number maps to the same drawable
     * each time that getAvtar returns the same value.
     */
    public Uri getRandomPhoto(String ph){
        String onlyPhoneNo = PhoneNumberHelper.getOnlyNumber(ph);

        // get the random image
        final String PACKAGE_NAME = activity.getPackageName();
        final String IMAGE_DIRECTORY_NAME = "/drawable/";
        final String RANDOM_IMAGE_NAME_PREFIX = "random_profile_pic_";

        Uri url = Uri.parse("android.resource://" + PACKAGE_NAME +
                IMAGE_DIRECTORY_NAME +
                RANDOM_IMAGE_NAME_PREFIX + AvtarHelper.getAvtar(activity, PhoneNumberHelper.getOnlyNumber(onlyPhoneNo))
        );
        return url;
    }

    /**
     * Unboxes into a primitive array in list order; an empty list gives an empty array.
     */
    public static int[] convertIntegers(ArrayList<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i).intValue();
        }
        return ret;
    }

    /**
     * Rebuilds SUGGESTED_CONTACTS_CSV on a new thread from the last 30 days of named incoming and
     * outgoing calls, newest first. Repeat calls are tallied per number in NO_OF_TIMES_CONTACTED_
     * keys. The old list is removed before the permission check, so without READ_CALL_LOG the list
     * stays empty and the loaded flag is left as it was.
     */
    public void setupSuggestedContactsData() {
        // perform a database operation and cursor on a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = OKConfig.getContext().getSharedPreferences("OK_PREF", Context.MODE_PRIVATE).edit();

                // clean existing suggested contacts if present
                SharedPreferences sharedPref = OKConfig.getContext().getSharedPreferences("OK_PREF",Context.MODE_PRIVATE);
                // Removing and committing before the scan means readers see no list while the scan
                // runs, rather than a stale one.
                if(sharedPref.contains("SUGGESTED_CONTACTS_CSV")) {
                    editor.remove("SUGGESTED_CONTACTS_CSV");
                    editor.commit();
                }

                String suggestedPhoneNoCSV = null;

                int type1 = CallLog.Calls.OUTGOING_TYPE;
                int type2 = CallLog.Calls.INCOMING_TYPE;
                // The cutoff is computed in long arithmetic because this count is a long. 30 × 24
                // × 60 × 60 × 1000 is 2,592,000,000 ms, which would overflow an int.
                long noOfLoggedDaysToBeAnalysed = 30;

                Uri uri = CallLog.Calls.CONTENT_URI;
                String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
                long todaysDate = System.currentTimeMillis();
                // The call types and cutoff are bound through placeholders. CACHED_NAME IS NOT
                // NULL drops calls from numbers with no cached name.
                String selection = CallLog.Calls.TYPE + " in (?,?)" + " AND " + CallLog.Calls.DATE + " >=?" + " AND "
                                    + CallLog.Calls.CACHED_NAME + " IS NOT NULL";
                String[] selectionArgs={String.valueOf(type1), String.valueOf(type2), String.valueOf(todaysDate - noOfLoggedDaysToBeAnalysed*24*60*60*1000)};
                String order = CallLog.Calls.DATE + " DESC";

                // Without the permission the query is skipped and nothing below runs.
                if(ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    Cursor data = activity.getContentResolver().query(uri, projection, selection, selectionArgs, order);

                    while (data.moveToNext()) {
                        // Indexes follow the projection: 0 is NUMBER, 1 is CACHED_NAME.
                        String contactName = data.getString(1);
                        String phoneNo = data.getString(0);
                        String ph = PhoneNumberHelper.parseContact(phoneNo, OKConfig.getParam("MY_COUNTRY_CODE"));
                        String myNumber = OKConfig.getParam("MY_PHONE_NUMBER");

                        if (ph != null && !myNumber.equals(PhoneNumberHelper.getOnlyNumber(ph))){
                            ContactRow c = getContactForPhoneNumber(ph);

                            // if already present, update the no of times contacted
                            if (suggestedPhoneNoCSV != null && ("," + suggestedPhoneNoCSV + ",").indexOf("," + PhoneNumberHelper.getOnlyNumber(ph) + ",") >= 0) {
                                // This branch runs when the number is already in this pass's list,
                                // found by the whole-entry comma test. The first call in the pass
                                // stores -1, the next repeat finds -1 and stores 1, and each later
                                // repeat adds one, so three calls leave 2.
                                int count = OKConfig.getIntParam("NO_OF_TIMES_CONTACTED_" + PhoneNumberHelper.getOnlyNumber(ph));
                                if(count == -1) {
                                    // not counted yet, set this to 1 as first time
                                    c.setNoOfTimesContacted(1);
                                    OKConfig.setIntParam("NO_OF_TIMES_CONTACTED_" + PhoneNumberHelper.getOnlyNumber(ph), 1);
                                } else {
                                    c.setNoOfTimesContacted(count + 1);
                                    OKConfig.setIntParam("NO_OF_TIMES_CONTACTED_" + PhoneNumberHelper.getOnlyNumber(ph), count + 1);
                                }
                            } else {
                                // A number's first call in this pass starts its count afresh.
                                OKConfig.setIntParam("NO_OF_TIMES_CONTACTED_" + PhoneNumberHelper.getOnlyNumber(ph), -1);
                                c = new ContactRow();
                                c.setRowType(3);
                                c.setName(contactName);
                                c.setPhoneNoAsInPhonebook(phoneNo);
                                c.setPhoneNo(ph);
                                OKConfig.setParam("CONTACT_NAME_" + PhoneNumberHelper.getOnlyNumber(ph), contactName);
                                OKConfig.setParam("CONTACT_PHONE_AS_IN_PHONE_BOOK_" + PhoneNumberHelper.getOnlyNumber(ph), phoneNo);
                                if(data.getColumnCount() > 2) {
                                    // suggested contacts cursor
                                    c.setId(data.getString(3));
                                    if(data.getString(2) != null) {
                                        c.setProfilePicUri(Uri.parse(data.getString(2)));

                                        // remember the picture for this number
                                        OKConfig.setBooleanParam("CONTACT_HAS_PIC_" + PhoneNumberHelper.getOnlyNumber(ph), true);
                                        OKConfig.setParam("CONTACT_PROFILE_PIC_" + PhoneNumberHelper.getOnlyNumber(ph), data.getString(2));
                                    } else {
                                        c.setProfilePicUri(getRandomPhoto(ph));
                                    }
                                } else {
                                    c.setProfilePicUri(getRandomPhoto(ph));
                                }

                                if (suggestedPhoneNoCSV == null) {
                                    suggestedPhoneNoCSV = PhoneNumberHelper.getOnlyNumber(ph);
                                } else {
                                    suggestedPhoneNoCSV = suggestedPhoneNoCSV + "," + PhoneNumberHelper.getOnlyNumber(ph);
                                }
                            }
                        }
                    }
                    // Written once after the loop; it is null when no call qualified.
                    OKConfig.setParam("SUGGESTED_CONTACTS_CSV", suggestedPhoneNoCSV);
                    OKConfig.setBooleanParam("SUGGESTED_CONTACTS_LOADED_IN_CONTACT_MANAGER", true);

                    data.close();
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a row entirely from saved parameters, so it reflects whatever earlier scans stored.
     * Registration follows the OKID_ key. The picture is the saved phonebook URI when its flag is
     * set, otherwise the generated one. The contact count is copied as stored, which can be the -1
     * marker left by setupSuggestedContactsData.
     */
    public ContactRow getContactForPhoneNumber(String ph) {
        ContactRow c = new ContactRow();
        c.setRowType(3);
        String name = OKConfig.getParam("CONTACT_NAME_" + PhoneNumberHelper.getOnlyNumber(ph));
        c.setName(name);
        String phoneNumberAsInPhoneBook = OKConfig.getParam("CONTACT_PHONE_AS_IN_PHONE_BOOK_" + PhoneNumberHelper.getOnlyNumber(ph));
        c.setPhoneNoAsInPhonebook(phoneNumberAsInPhoneBook);
        c.setPhoneNo(PhoneNumberHelper.getOnlyNumber(ph));

        String okid = OKConfig.getParam("OKID_" + PhoneNumberHelper.getOnlyNumber(ph));
        if(okid.isEmpty()) {
            c.setIsRegisteredOnOK(false);
        } else {
            c.setOkID(okid);
            c.setIsRegisteredOnOK(true);
        }
        if (OKConfig.getBooleanParam("CONTACT_HAS_PIC_" + PhoneNumberHelper.getOnlyNumber(ph), false)) {
            String photoUri = OKConfig.getParam("CONTACT_PROFILE_PIC_" + PhoneNumberHelper.getOnlyNumber(ph));
            c.setProfilePicUri(Uri.parse(photoUri));
        } else {
            c.setProfilePicUri(getRandomPhoto(ph));
        }

        int noOfTimesContacted = OKConfig.getIntParam("NO_OF_TIMES_CONTACTED_" + PhoneNumberHelper.getOnlyNumber(ph));
        c.setNoOfTimesContacted(noOfTimesContacted);

        return c;
    }

    /**
     * Splits the saved list in order; StringTokenizer skips empty tokens, and a missing list gives
     * an empty result.
     */
    public ArrayList<String> getAllPhoneNumbers() {
        ArrayList<String> allPhoneNumbers = new ArrayList<>();
        String contactCSV = OKConfig.getParam("CONTACTS_CSV");

        if(contactCSV != null){
            StringTokenizer st = new StringTokenizer(contactCSV, ",");
            while(st.hasMoreTokens()) {
                allPhoneNumbers.add(st.nextToken());
            }
        }
        return allPhoneNumbers;
    }

    /**
     * Same splitting as getAllPhoneNumbers, applied to the call-log list.
     */
    public ArrayList<String> getAllSuggestedPhoneNumbers() {
        ArrayList<String> suggestedPhoneNumbers = new ArrayList<>();
        String contactCSV = OKConfig.getParam("SUGGESTED_CONTACTS_CSV");

        if(contactCSV != null){
            StringTokenizer st = new StringTokenizer(contactCSV, ",");
            while(st.hasMoreTokens()) {
                suggestedPhoneNumbers.add(st.nextToken());
            }
        }
        return suggestedPhoneNumbers;
    }

    /**
     * The phone string becomes part of the key exactly as given, so writers and readers must pass
     * the same form; getAndSaveOKContacts passes country code followed by number.
     */
    public void setOKId(Context context, final String phone, String okid) {
        OKConfig.setParam("OKID_" + phone, okid);
        if(LOG_ON) Log.d(TAG, okid + "Shared pref key = OKID_" + phone);
    }

    public String getOKId(Context context, final String phone) {
        String okID = OKConfig.getParam("OKID_" + phone);
        if(LOG_ON) Log.d(TAG, "getOKID = " + okID + " , Shared pref key = OKID_" + phone);
        return okID;
    }

    /**
     * A missing id and an empty id both count as not registered.
     */
    public boolean isRegisteredOnOK(String phone) {
        String okID = OKConfig.getParam("OKID_" + phone);

        return (okID != null && !okID.isEmpty());
    }

    /**
     * Passes the number through getOnlyNumber before building the key, whereas getOKId and
     * isRegisteredOnOK use the phone string as given.
     */
    public String getContactName(Context context, String phone) {
        return OKConfig.getParam("CONTACT_NAME_" + PhoneNumberHelper.getOnlyNumber(phone));
    }

    /**
     * Uses the stored phonebook picture only when its flag is true; otherwise it generates one
     * with getRandomPhoto.
     */
    public Uri getProfilePic(Context context, String ph) {
        Uri uri;
        if (OKConfig.getBooleanParam("CONTACT_HAS_PIC_" + PhoneNumberHelper.getOnlyNumber(ph), false)) {
            String photoUri = OKConfig.getParam("CONTACT_PROFILE_PIC_" + PhoneNumberHelper.getOnlyNumber(ph));
            uri = Uri.parse(photoUri);
        } else {
            uri = getRandomPhoto(ph);
        }
        return uri;
    }

    /**
     * Uploads every number in CONTACTS_CSV together with its saved name. It runs only when the
     * auth token is non-empty and the loaded flag is set; otherwise nothing is sent. Every user in
     * the upload gets the user's own country code, which defaults to "91" when none is saved.
     */
    public void sendContactsToServer(Context context){
        String authToken = OKConfig.getAuthToken();
        if(!authToken.isEmpty() && OKConfig.getBooleanParam("CONTACTS_LOADED_IN_CONTACT_MANAGER", false)) {
            // prepare the data
            ArrayList<User> userList = new ArrayList<>();
            ArrayList<String> phoneList = getAllPhoneNumbers();

            String myCountryCode = OKConfig.getParam("MY_COUNTRY_CODE");
            if(myCountryCode == null || myCountryCode.isEmpty()) {
                myCountryCode = "91";
            }

            String countryCode = myCountryCode;

            String phoneNo;
            for(int i =0; i< phoneList.size(); i++){
                User user = new User();
                phoneNo = phoneList.get(i);
                user.setName(OKConfig.getParam("CONTACT_NAME_" + phoneNo));
                user.setCountryCode(countryCode);
                user.setPhoneNo(phoneNo);
                userList.add(user);
            }

            String phoneNoWithoutCC = OKConfig.getParam("MY_PHONE_NUMBER_WITHOUT_CODE");
            APIImpl api = new APIImpl(context);
            // send userList to API
            api.syncContacts(phoneNoWithoutCC, countryCode, userList, new Result() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Success only stores the returned job id. A response without "jobid"
                        // throws JSONException, which is caught and logged, leaving the previously
                        // saved id unchanged.
                        OKConfig.setParam("CONTACT_SYNC_JOB_ID", response.getString("jobid"));
                        if(LOG_ON) Log.d(TAG,  "sending contacts to new server successful!jobID = " + response.getString("jobid"));
                    } catch (JSONException e) {
                        if(LOG_ON) Log.d(TAG,  "sendContactsToServer JSONException");
                    }
                }

                @Override
                public void onError(Object error) {
                    if(LOG_ON) Log.d(TAG,  "sending contacts to new server failed");
                }
            });
        }
    }

    /**
     * Requests the results of a sync job and parses a successful response on a new thread. Each
     * entry's id is saved under OKID_ plus the country code and phone joined, so "91" and
     * "9876543210" give the key OKID_919876543210. A JSONException ends the loop, but ids saved
     * before it remain. Failures are only logged.
     */
    public void getAndSaveOKContacts(final Context context, String jobID){
        APIImpl api = new APIImpl(context);
        api.getContactList(jobID, new Result() {
            @Override
            public void onSuccess(JSONObject response) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray okContacts = response.getJSONArray("data");
                            for(int i=0; i < okContacts.length(); i++){
                                JSONObject jsonObject = okContacts.getJSONObject(i);
                                String phoneNo = jsonObject.getString("phone");
                                String countryCode = jsonObject.getString("countrycode");
                                phoneNo = countryCode + phoneNo;
                                String okID = jsonObject.getString("id");
                                setOKId(context, phoneNo, okID);
                                if(LOG_ON) Log.d(TAG, "ok contact fetched = " + okID + " ,name = " + phoneNo);
                            }
                            if(LOG_ON) Log.d(TAG, "OK contacts obtained from server successfully");
                        } catch (JSONException ex) {
                            if(LOG_ON) Log.d(TAG, ex.toString());
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void onError(Object error) {
                if(LOG_ON) Log.d(TAG, "OK contacts obtained from server failed");
            }
        });
    }
}
