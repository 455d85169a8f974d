/*
 * Asks for READ_CONTACTS and then pulls batches of suggested contacts from
 * SuggestedContactsHelper. Each batch's numbers go to a server check, and the activity keeps up to
 * five contacts whose numbers are not reported as registered and parse for the user's country
 * code. When five are kept, or an empty batch arrives after at least one was kept, a timed loading
 * sequence runs and the kept contacts are drawn as rows, reusing row views cached in
 * ContactsController by phone digits. Tapping a row sends an invitation SMS in the background. The
 * row's index travels in pending intents to an inner receiver, registered only while resumed,
 * which switches the row's icon to sent or retry. The proceed button, or an empty first batch,
 * clears the first-login flag and finishes with RESULT_OK.
 */
package com.syretro.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syretro.R;
import com.syretro.beans.ContactRow;
import com.syretro.config.OKConfig;
import com.syretro.helpers.OnboardGuideHelper;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.SuggestedContactsHelper;
import com.syretro.helpers.ToastHelper;
import com.syretro.manager.ContactsController;
import com.syretro.net.CheckRegisteredUserInterface;
import com.syretro.net.RegisteredUser;
import com.syretro.ui.design.ContactsDesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Serves as the callback target for three sources: fetched contact batches, the server's
 * registered-number answer, and the onboarding guide's got-it click, which is ignored here.
 */
public class SuggestedContactsActivity extends AppCompatActivity
        implements SuggestedContactsHelper.ISuggestedContactsFetched, CheckRegisteredUserInterface, OnboardGuideHelper.IGotItClickListenerInterface {
    private static final String TAG = "SuggestedContactsActiv";
    /**
     * getRandomPhoto indexes this array with the last digit of a number, so digit i picks entry i;
     * a number ending in 7 picks "owl".
     */
    static String[] randomProfilePics = {"bear", "bus", "car", "cat", "chair", "cow", "dog", "owl", "paw", "plane", "rocket", "tree"};
    /**
     * These three values are the only tags changeInviteIcon acts on; any other tag is just logged.
     */
    static final String SEND_SMS_ERROR = "ERROR";
    static final String SMS_SENDING = "SENDING";
    /**
     * Despite its name, this tag is applied when the sent broadcast reports success, not when a
     * delivery report arrives.
     */
    static final String SMS_SENT = "DELIVERED";
    /**
     * Extra keys for the pending intents: the row's child index in lv and, on the sent intent
     * only, the recipient's name for the toast.
     */
    static final String CONTACT_SELECTED = "CONTACT_SELECTED";
    static final String INVITE_RECEPIENT_NAME = "INVITE_RECEPIENT_NAME";
    /**
     * Gates the per-row debug logs in updateContact; onCreate sets it to false on every creation.
     */
    public static boolean LOG_ON = true;
    /**
     * This list is static, so it lives for the whole process. addArray only appends, and
     * setupMainArray clears it before each fill.
     */
    public static ArrayList<ContactRow> mainArray = new ArrayList<>();
    LayoutInflater _inflater;
    ImageView allDoneImage;
    Handler handler;
    SuggestedContactsHelper helper;
    LinearLayout loadingLayout;
    TextView loadingMsgTxtView;
    LinearLayout lv;
    RelativeLayout mainContainer;
    Button proceedButton;
    ProgressBar progressBar;
    Runnable allDoneRunnable;
    Runnable showListRunnable;
    SendBackgroundSmsReceiver sendBackgroundSmsReceiver;
    LinearLayout splashLayout;
    /**
     * Self-reference that displayContactsInView uses to post its work to the UI thread.
     */
    SuggestedContactsActivity suggestedContactsActivity;
    /**
     * Holds the current batch; each fetch replaces it, and handleCheckRegisteredResponse removes
     * registered or unparseable entries from it in place.
     */
    private ArrayList<ContactRow> suggestedContactsList = new ArrayList<>();
    /**
     * Holds the contacts kept across all batches, in the order they were accepted, capped at
     * noOfSuggestedContacts; the delayed runnable later hands this list to the view.
     */
    private ArrayList<ContactRow> finalContactsList = new ArrayList<>();
    /**
     * Keyed by contact name, so a later contact with a name already kept is skipped even if its
     * number differs.
     */
    private LinkedHashMap<String, ContactRow> finalContactsHashMap = new LinkedHashMap<>();
    /**
     * Cleared and refilled by checkRegistered for each batch, keyed by the digits-only phone
     * number.
     */
    private HashMap<String, ContactRow> okContactsMap = new HashMap<>();
    ArrayList<ContactRow> contactsArray = new ArrayList<>();
    /**
     * Target number of kept contacts; further batches are requested until this is reached or the
     * helper returns an empty batch.
     */
    final int noOfSuggestedContacts = 5;
    /**
     * Set once the first contact is kept and never cleared here; it decides whether an empty batch
     * shows the list or leaves the screen.
     */
    private boolean atleastOneSuggestedContactFetched = false;
    /**
     * Both delays are in seconds and are multiplied by 1000 when posted to the handler.
     */
    int allDoneDelayInSec = 2;
    int showListDelayInSec = 2;
    /**
     * Starts at 0 and is incremented before use, so the first invite uses request code 1.
     */
    int requestCode = 0;

    public boolean isAtleastOneSuggestedContactFetched() {
        return atleastOneSuggestedContactFetched;
    }

    public void setAtleastOneSuggestedContactFetched(boolean atleastOneSuggestedContactFetched) {
        this.atleastOneSuggestedContactFetched = atleastOneSuggestedContactFetched;
    }

    /**
     * Views, handler, inflater and receiver are set up before the permission check, because the
     * check can start fetching at once and the callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG_ON = false;
        setContentView(R.layout.activity_suggested_contacts);
        this.mainContainer = (RelativeLayout) findViewById(R.id.sugcontacts_main_container);
        this.loadingLayout = (LinearLayout) findViewById(R.id.refresh_msg_layout);
        this.splashLayout = (LinearLayout) findViewById(R.id.splash_layout);
        this.loadingMsgTxtView = (TextView) findViewById(R.id.refresh_msg);
        this.proceedButton = (Button) findViewById(R.id.proceed_button);
        this.allDoneImage = (ImageView) findViewById(R.id.all_done_image);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        this.lv = (LinearLayout) findViewById(R.id.chat_list_linearview);
        this.suggestedContactsActivity = this;
        this.sendBackgroundSmsReceiver = new SendBackgroundSmsReceiver();
        this.handler = new Handler();
        this._inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ContactsDesign is initialised only when it reports that it has not been initialised yet.
        if (!ContactsDesign.isInitialized()) {
            ContactsDesign.initiliaze(this);
        }
        checkPermissionFor6P();
    }

    @Override
    public void suggestedContactsFetched(ArrayList<ContactRow> contactsList) {
        // There are three outcomes: a new batch is checked against the server; an empty batch
        // after some contacts were kept shows those contacts; an empty first batch leaves the
        // screen with RESULT_OK.
        if (contactsList.size() > 0) {
            Log.d(TAG, "Suggested contacts obtained = " + String.valueOf(contactsList.size()));
            this.suggestedContactsList = contactsList;
            checkRegistered();
        } else if (this.atleastOneSuggestedContactFetched) {
            displayContactsInView();
        } else {
            Log.d(TAG, "No suggested contacts possible. Launching home screen");
            OKConfig.setBooleanParam("FIRST_TIME_LOGGED_IN", false);
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    private void initialize() {
        prepareContactsArray();
    }

    /**
     * A new helper is created for each start, and handleCheckRegisteredResponse reuses this same
     * helper to request the next batch, so it must be set before any server response arrives.
     */
    private void prepareContactsArray() {
        this.helper = new SuggestedContactsHelper();
        this.helper.getSuggestedContacts(this);
    }

    // Picks a placeholder picture based on the last digit of the number
    private Uri getRandomPhoto(String ph) {
        String onlyNumber = PhoneNumberHelper.getOnlyNumber(ph);
        // The final character of the digits-only number is parsed as a 0–9 index; a number ending
        // in 3 yields the resource path ending in random_profile_pic_cat.
        int i = Integer.parseInt(onlyNumber.substring(onlyNumber.length() - 1));
        Uri url = Uri.parse("android.resource://" + getPackageName() + "/drawable/random_profile_pic_" + randomProfilePics[i]);
        return url;
    }

    /**
     * mainArray is static, so it is cleared first to drop rows left by an earlier instance, then
     * refilled from contactsArray before the row views are rebuilt on the UI thread.
     */
    private void setupMainArray() {
        mainArray.clear();
        addArray(this.contactsArray);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SuggestedContactsActivity.this.reloadContactListLinearView();
            }
        });
    }

    /**
     * Rows are added in mainArray order, so each row's child index in lv equals its list position;
     * onRowClick and changeInviteIcon rely on that index.
     */
    private void reloadContactListLinearView() {
        if (this.lv == null) {
            this.lv = (LinearLayout) findViewById(R.id.chat_list_linearview);
        }
        // While ContactsController reports busy, nothing is rebuilt and the loading message layout
        // is left as it is.
        if (!ContactsController.getInstance().isBusy()) {
            this.lv.removeAllViewsInLayout();
            for (int i = 0; i < mainArray.size(); i++) {
                updateContact(mainArray.get(i));
            }
            findViewById(R.id.refresh_msg_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Only rows that contain an invite button send an invite. The row is made unclickable until a
     * result comes back, so a second tap cannot send a second SMS.
     */
    public void onRowClick(View view) {
        View addInviteView = view.findViewById(R.id.invite_image_button);
        if (addInviteView != null) {
            String recipientPhone = ((TextView) view.findViewById(R.id.phone_number)).getText().toString();
            String recipientName = ((TextView) view.findViewById(R.id.name)).getText().toString();
            Log.d(TAG, "Recipient details = " + recipientName + " , " + recipientPhone);
            view.setClickable(false);
            view.setLongClickable(false);
            // The row's position in lv is the id carried through both pending intents back to
            // changeInviteIcon.
            int id = this.lv.indexOfChild(view);
            changeInviteIcon(id, SMS_SENDING);
            sendInvitation(recipientPhone, recipientName, id);
        }
    }

    /**
     * API 21 and later use the theme-aware getDrawable overload; older versions use the
     * single-argument form.
     */
    private void setInviteButtonDrawable(ImageView addInviteButton, int drawableID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addInviteButton.setImageDrawable(getResources().getDrawable(drawableID, getTheme()));
        } else {
            addInviteButton.setImageDrawable(getResources().getDrawable(drawableID));
        }
    }

    /**
     * setPackage limits both broadcasts to this app. Only the sent intent carries the name,
     * because only the success toast needs it.
     */
    private void sendInvitation(String recipientPhone, String recipientName, int rowID) {
        Intent sentIntent = new Intent();
        sentIntent.putExtra(CONTACT_SELECTED, rowID);
        sentIntent.putExtra(INVITE_RECEPIENT_NAME, recipientName);
        sentIntent.setAction("sent_background_sms");
        sentIntent.setPackage(getPackageName());
        Intent deliveredIntent = new Intent();
        deliveredIntent.putExtra(CONTACT_SELECTED, rowID);
        deliveredIntent.setAction("delivered_background_sms");
        deliveredIntent.setPackage(getPackageName());
        // Each send gets a new request code. With FLAG_UPDATE_CURRENT, a reused code
        // would overwrite the extras of a pending earlier send, so its result would update the
        // wrong row. The sent and delivered intents share a code but differ by action, so they
        // stay separate.
        this.requestCode++;
        PendingIntent pISent = PendingIntent.getBroadcast(this, this.requestCode, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pIDelivered = PendingIntent.getBroadcast(this, this.requestCode, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String message = "Hey " + recipientName + "! You have to download OK! It's just awesome :). Here's the link: https://link.example/invite";
        SmsManager smsManager = SmsManager.getDefault();
        // No service-center address is given, so the default one is used. The sent and delivered
        // pending intents fire later with a result code that SendBackgroundSmsReceiver reads.
        smsManager.sendTextMessage(recipientPhone, null, message, pISent, pIDelivered);
    }

    /**
     * Builds or reuses one row view for contact c and appends it to lv. It records the view in
     * ContactsController under the contact's digits so a later rebuild can reuse it.
     */
    private void updateContact(ContactRow c) {
        int type = c.getRowType();
        View v = ContactsController.getInstance().getRowViewForPhoneNo(PhoneNumberHelper.getOnlyNumber(c.getPhoneNo()));
        // A cached view may still sit in an earlier parent; a view can have only one parent, so it
        // is detached before addView.
        if (v != null && v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        // The cached view is reused only when its tag matches the contact; otherwise a fresh row
        // is inflated. A null view short-circuits straight to inflating.
        if (v == null || !((ContactRow) v.getTag()).isEqualTo(c)) {
            v = this._inflater.inflate(R.layout.suggested_contact_list_row, null, false);
        }
        // The tag set here is what the isEqualTo check compares against when this number's row is
        // rebuilt.
        v.setTag(c.copy());
        this.lv.addView(v);
        TextView txtName = (TextView) v.findViewById(R.id.name);
        txtName.setText(c.name);
        TextView txtPhoneNo = (TextView) v.findViewById(R.id.phone_number);
        txtPhoneNo.setText(c.getPhoneNo());
        ImageView imgProfilePic = (ImageView) v.findViewById(R.id.profile_pic);
        if (c.getProfilePicUri() != null) {
            imgProfilePic.setImageURI(c.getProfilePicUri());
        }
        // The dummy picture is used when there is no URI, or when setImageURI left the view
        // without a drawable.
        if (c.getProfilePicUri() == null || imgProfilePic.getDrawable() == null) {
            imgProfilePic.setImageResource(R.drawable.dummy);
        }
        // Row type 3 is the mark handleCheckRegisteredResponse gives to registered contacts; those
        // are never logged, and the rest only when LOG_ON is true.
        if (type != 3) {
            if (LOG_ON) {
                Log.d("NEER", "------------------------");
            }
            if (LOG_ON) {
                Log.d("NEER", "name = " + c.getName());
            }
            if (LOG_ON) {
                Log.d("NEER", "no = " + c.getPhoneNo());
            }
            if (LOG_ON) {
                Log.d("NEER", "rowtype = " + type);
            }
            if (LOG_ON) {
                Log.d("NEER", "messages = " + c.getNoOfNewMessages());
            }
        }
        ContactsController.getInstance().setRowViewForPhoneNo(PhoneNumberHelper.getOnlyNumber(c.getPhoneNo()), v);
        // The child count is 1 only right after the first row is added, so the onboarding guide
        // attaches to the first row's invite button alone.
        if (this.lv.getChildCount() == 1) {
            ImageView inviteButton = (ImageView) v.findViewById(R.id.invite_image_button);
            new OnboardGuideHelper().attachGuideToView(this, inviteButton, getResources().getString(R.string.guide_invite_friends), true, ContextCompat.getDrawable(this, R.drawable.invite_button_filled));
        }
    }

    /**
     * Appends in order without checking for duplicates; setupMainArray clears mainArray first so
     * rows are not doubled.
     */
    public void addArray(ArrayList<ContactRow> arr) {
        for (int i = 0; i < arr.size(); i++) {
            mainArray.add(arr.get(i));
        }
    }

    @Override
    public void onGotItClicked() {
    }

    private void checkPermissionFor6P() {
        // Nothing is loaded until READ_CONTACTS is granted. The toast after a denial is the
        // rationale.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is the one onRequestPermissionsResult matches. The method returns
            // here, so loading waits for the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2);
            return;
        }
        initialize();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result, as when the dialog is cancelled, counts as a denial. A denial
                // leaves the screen the way it does when there is nothing to suggest.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.showLongMessage(this, "Please allow the app to read your contacts to use it !");
                    suggestedContactsFetched(new ArrayList<ContactRow>());
                    return;
                }
                // On a grant this takes the same path as an already-granted permission.
                initialize();
                return;
            // Results for any other request code are ignored.
            default:
                return;
        }
    }

    /**
     * Posted with runOnUiThread because it is called from fetch and server callbacks as well as
     * from onResume. It wires the proceed button and starts the timed loading sequence.
     */
    private void displayContactsInView() {
        this.suggestedContactsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SuggestedContactsActivity.this.proceedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving clears the first-login flag and resets ContactsController before
                        // returning RESULT_OK to the caller.
                        OKConfig.setBooleanParam("FIRST_TIME_LOGGED_IN", false);
                        ContactsController.getInstance().reset();
                        Intent returnIntent = new Intent();
                        SuggestedContactsActivity.this.setResult(RESULT_OK, returnIntent);
                        SuggestedContactsActivity.this.finish();
                    }
                });
                final String loadingMsg = "Loading contacts ...";
                // Showing loadingLayout here is what onResume checks to decide whether to restart
                // this sequence.
                SuggestedContactsActivity.this.splashLayout.setVisibility(View.GONE);
                SuggestedContactsActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                SuggestedContactsActivity.this.loadingMsgTxtView.setText(loadingMsg);
                // This is a two-step delay of 2 s each (the two delays × 1000 ms). After the first
                // step "All Done!" is shown; after the second the list is filled. showListRunnable
                // is read only when allDoneRunnable runs, by which time it has been assigned.
                SuggestedContactsActivity.this.allDoneRunnable = new Runnable() {
                    @Override
                    public void run() {
                        SuggestedContactsActivity.this.loadingMsgTxtView.setText("All Done!");
                        SuggestedContactsActivity.this.progressBar.setVisibility(View.GONE);
                        SuggestedContactsActivity.this.allDoneImage.setVisibility(View.VISIBLE);
                        SuggestedContactsActivity.this.handler.postDelayed(SuggestedContactsActivity.this.showListRunnable, SuggestedContactsActivity.this.showListDelayInSec * 1000);
                    }
                };
                SuggestedContactsActivity.this.showListRunnable = new Runnable() {
                    @Override
                    public void run() {
                        SuggestedContactsActivity.this.loadingLayout.setVisibility(View.GONE);
                        // contactsArray now refers to the same list object as finalContactsList,
                        // and setupMainArray copies its items into mainArray.
                        SuggestedContactsActivity.this.contactsArray = SuggestedContactsActivity.this.finalContactsList;
                        SuggestedContactsActivity.this.setupMainArray();
                    }
                };
                // Starts the first 2-second step; showListRunnable is posted from inside
                // allDoneRunnable.
                SuggestedContactsActivity.this.handler.postDelayed(SuggestedContactsActivity.this.allDoneRunnable, SuggestedContactsActivity.this.allDoneDelayInSec * 1000);
            }
        });
    }

    /**
     * Walks the batch against the server reply, dropping registered or unparseable numbers. It
     * keeps new names until five are held, then either asks for another batch or starts the
     * display.
     */
    @Override
    public void handleCheckRegisteredResponse(String registeredNumbers) {
        for (int i = 0; i < this.suggestedContactsList.size(); i++) {
            ContactRow c = this.suggestedContactsList.get(i);
            String ph = PhoneNumberHelper.getOnlyNumber(c.getPhoneNo());
            String isMobileChk = PhoneNumberHelper.parseContact(c.getPhoneNo(), OKConfig.getParam("MY_COUNTRY_CODE"));
            // The reply is searched as a plain string for the same "[digits]" form that
            // checkRegistered sent. A number that does not parse for the user's country code is
            // dropped the same way as a registered one.
            if (registeredNumbers.indexOf("[" + ph + "]") > -1 || isMobileChk == null) {
                Log.d(TAG, "Already registered contacts = " + c.getName());
                c.setRowType(3);
                // After remove(i) the next contact shifts into index i, so i is decremented to
                // check it. For [A, B, C] with A registered, i becomes -1 and the loop's increment
                // returns to 0 for B.
                this.suggestedContactsList.remove(i);
                i--;
            } else if (this.finalContactsHashMap.containsKey(c.getName())) {
                Log.d(TAG, "Non-OK contact already added = " + c.getName());
            } else {
                // The number is reformatted from its digits; if formatting fails, the original
                // number is kept and no placeholder picture is set.
                String formattedPhone = PhoneNumberHelper.parseContact(PhoneNumberHelper.getOnlyNumber(c.getPhoneNo()), OKConfig.getParam("MY_COUNTRY_CODE"));
                if (formattedPhone != null) {
                    c.setPhoneNo(formattedPhone);
                    if (c.getProfilePicUri() == null) {
                        c.setProfilePicUri(getRandomPhoto(formattedPhone));
                    }
                }
                this.finalContactsHashMap.put(c.getName(), c);
                this.finalContactsList.add(c);
                if (!this.atleastOneSuggestedContactFetched) {
                    this.atleastOneSuggestedContactFetched = true;
                }
                Log.d(TAG, "Adding contact no. " + String.valueOf(this.finalContactsList.size() - 1) + " : " + c.getName());
                // Stops at the fifth kept contact, so the rest of the batch is not examined.
                if (this.finalContactsList.size() == noOfSuggestedContacts) {
                    break;
                }
            }
        }
        // With 3 contacts kept, 2 remain and another batch is requested, whose result comes back
        // through suggestedContactsFetched. With 0 remaining, the list is displayed.
        int remainingNoOfContacts = noOfSuggestedContacts - this.finalContactsList.size();
        Log.d(TAG, "Contacts remaining to be fetched = " + String.valueOf(remainingNoOfContacts));
        if (remainingNoOfContacts > 0) {
            this.helper.getSuggestedContacts(this);
        } else {
            displayContactsInView();
        }
    }

    /**
     * Builds a comma-separated list of bracketed digit strings; two numbers with digits 111 and
     * 222 give "[111],[222]". It is only reached with a non-empty batch.
     */
    private void checkRegistered() {
        String phoneNumbers = "";
        this.okContactsMap.clear();
        for (int i = 0; i < this.suggestedContactsList.size(); i++) {
            ContactRow c = this.suggestedContactsList.get(i);
            String ph = c.getPhoneNo();
            if (phoneNumbers.trim().length() == 0) {
                phoneNumbers = "[" + PhoneNumberHelper.getOnlyNumber(ph) + "]";
            } else {
                phoneNumbers = phoneNumbers + ",[" + PhoneNumberHelper.getOnlyNumber(ph) + "]";
            }
            this.okContactsMap.put(PhoneNumberHelper.getOnlyNumber(ph), c);
        }
        Log.d(TAG, "About to check if registered : " + phoneNumbers);
        // The check runs asynchronously, and its answer arrives through
        // handleCheckRegisteredResponse.
        new RegisteredUser(this, phoneNumbers).execute();
    }

    /**
     * Changes a row's invite state by its child index in lv; nothing happens when lv is null.
     */
    private void changeInviteIcon(int rowID, String tag) {
        if (this.lv != null) {
            View rowView = this.lv.getChildAt(rowID);
            // A result for a row that is no longer in the list changes nothing.
            if (rowView == null) {
                return;
            }
            ImageView addInviteButton = (ImageView) rowView.findViewById(R.id.invite_image_button);
            FrameLayout sendingInviteLayout = (FrameLayout) rowView.findViewById(R.id.sending_invite_layout);
            TextView nameTV = (TextView) rowView.findViewById(R.id.name);
            TextView phoneTV = (TextView) rowView.findViewById(R.id.phone_number);
            switch (tag) {
                // On failure the row becomes clickable again and shows the replay icon, so tapping
                // it resends through onRowClick.
                case SEND_SMS_ERROR:
                    rowView.setClickable(true);
                    rowView.setLongClickable(true);
                    sendingInviteLayout.setVisibility(View.GONE);
                    addInviteButton.setVisibility(View.VISIBLE);
                    setInviteButtonDrawable(addInviteButton, R.drawable.replay);
                    return;
                // While sending, the spinner layout replaces the invite button.
                case SMS_SENDING:
                    sendingInviteLayout.setVisibility(View.VISIBLE);
                    addInviteButton.setVisibility(View.GONE);
                    return;
                // On success the text turns gray (Gray on API 23 and later, DarkGray before), the
                // row is disabled and the invited icon is shown; it stays unclickable from
                // onRowClick.
                case SMS_SENT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        nameTV.setTextColor(ContextCompat.getColor(this, R.color.Gray));
                        phoneTV.setTextColor(ContextCompat.getColor(this, R.color.Gray));
                    } else {
                        nameTV.setTextColor(ContextCompat.getColor(this, R.color.DarkGray));
                        phoneTV.setTextColor(ContextCompat.getColor(this, R.color.DarkGray));
                    }
                    rowView.setEnabled(false);
                    sendingInviteLayout.setVisibility(View.GONE);
                    addInviteButton.setVisibility(View.VISIBLE);
                    setInviteButtonDrawable(addInviteButton, R.drawable.invited_button);
                    return;
                default:
                    Log.d(TAG, "SuggestedContactsActivity.changeInviteIcon(String tag) method called with unidentified tag");
                    return;
            }
        }
    }

    /**
     * This is an inner class, so each result updates the rows of the activity instance that
     * registered it.
     */
    private class SendBackgroundSmsReceiver extends BroadcastReceiver {
        public static final String DELIVERED_BKGD_SMS = "delivered_background_sms";
        public static final String SENT_BKGD_SMS = "sent_background_sms";
        private static final String TAG = "SendBkgddSmsReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int resultCode = getResultCode();
            // If the extra is missing, the row index defaults to 0.
            int viewID = intent.getIntExtra(SuggestedContactsActivity.CONTACT_SELECTED, 0);
            switch (action) {
                case SENT_BKGD_SMS:
                    // The SMS sent intent reports RESULT_OK on success. Any other code puts the
                    // retry icon on the row.
                    if (resultCode == RESULT_OK) {
                        SuggestedContactsActivity.this.changeInviteIcon(viewID, SuggestedContactsActivity.SMS_SENT);
                        String recipientName = intent.getStringExtra(SuggestedContactsActivity.INVITE_RECEPIENT_NAME);
                        Toast.makeText(context, recipientName + " has been invited", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SuggestedContactsActivity.this.changeInviteIcon(viewID, SuggestedContactsActivity.SEND_SMS_ERROR);
                    Toast.makeText(context, "Message could not be sent. Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                case DELIVERED_BKGD_SMS:
                    // A successful delivery report changes nothing. A failed one sets the retry
                    // state even on a row already marked as sent.
                    if (resultCode != RESULT_OK) {
                        SuggestedContactsActivity.this.changeInviteIcon(viewID, SuggestedContactsActivity.SEND_SMS_ERROR);
                        Toast.makeText(context, "Message could not be delivered. Please try again later.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    return;
                default:
                    Log.d(TAG, "Unidentified broadcast received");
                    return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // The filter's priority is set to 999.
        filter.setPriority(999);
        filter.addAction("sent_background_sms");
        filter.addAction("delivered_background_sms");
        // The receiver is registered only while the activity is resumed. SMS results that arrive
        // while it is paused are not handled by this activity. Only this app's own SMS results,
        // sent under its signature permission, reach it.
        registerReceiver(this.sendBackgroundSmsReceiver, filter, "com.syretro.permission.SMS_RESULT", null);
        // onPause removes the pending runnables, so if the loading screen is still up, the timed
        // sequence is started again here.
        if (this.loadingLayout.getVisibility() == View.VISIBLE) {
            displayContactsInView();
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so the receiver is registered
     * exactly while the activity is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.sendBackgroundSmsReceiver);
        // onResume starts the timed sequence again while the loading screen is up.
        this.handler.removeCallbacks(this.allDoneRunnable);
        this.handler.removeCallbacks(this.showListRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.handler.removeCallbacks(this.allDoneRunnable);
        this.handler.removeCallbacks(this.showListRunnable);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
