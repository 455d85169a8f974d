/*
 * Shows the device's phonebook as a list for inviting contacts or adding them to chat, with a live
 * name search and a tappable alphabet strip for jumping between sections. onCreate polls a config
 * flag once a second until suggested contacts are ready, then prepareContactData builds the rows
 * on a worker thread and hands the finished list and a new adapter to the UI thread. The row
 * counters it fills (suggested, special, numerical, total) are shared state: the alphabet strip
 * uses them to turn a letter into a list position, and search uses them to cut the searchable part
 * out of the full list. The single item-touch listener is detached while the list or the strip is
 * being dragged and reattached afterwards, so drags don't count as taps. A tap invites
 * unregistered contacts by SMS and makes a per-contact folder on external storage.
 */
package com.syretro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.ContactRow;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.SortContactsForFreq;
import com.syretro.helpers.ToastHelper;
import com.syretro.manager.ContactManager;
import com.syretro.ui.adapters.ContactAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Receives search text through the OnQueryTextListener methods, which swap the adapter between the
 * full row list and the filtered one.
 */
public class InviteContactsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private LinearLayout mIndexerLayout;
    private AlphabetIndexer mIndexer;
    private RelativeLayout mSectionToastLayout;
    private RelativeLayout relativeLayout;
    private TextView mSectionToastText;
    private ProgressBar progressBar;
    LinearLayoutManager layoutManager;
    private List<ContactRow> contactList = new ArrayList<>();
    private List<ContactRow> filteredContactList = new ArrayList<>();
    /**
     * Strip labels in order: '+' jumps to the special-character contacts, '#' to the digit-led
     * contacts, and each letter to the position the alphabet indexer gives, shifted past those two
     * groups. The string has 28 characters.
     */
    private String alphabet = "+#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private int alphabetLength, indexerLayoutHeight;
    private ContactAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Filled by prepareContactData. After a build, noOfSuggestedContacts is the number of rows
     * before the first special contact, and noOfContacts is the number of rows excluding the
     * loading placeholder.
     */
    private int noOfSuggestedContacts = 0, noOfContacts = 0, noOfSpecialContacts = 0, noOfNumericalContacts = 0;
    private boolean isQueryResult = false;
    public static boolean ANALYTICS_ON = true;

    /**
     * Static, so every instance shares these lists; prepareContactData clears them before each
     * rebuild so repeated builds do not pile up entries.
     */
    public static ArrayList<ContactRow> suggestedContactsArray = new ArrayList<>(), specialContactsArray = new ArrayList<>(), numericalContactsArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);

        mIndexerLayout = (LinearLayout) findViewById(R.id.indexer_layout);
        mSectionToastLayout = (RelativeLayout) findViewById(R.id.section_toast_layout);
        relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        mSectionToastText = (TextView) findViewById(R.id.section_toast_text);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

        alphabetLength = alphabet.length();
        initializeToolbar();

        indexerLayoutHeight = getScreenHeight(); //manually calculate for getting correct touch correct on indexer
        // onCreate already runs on the UI thread, so runOnUiThread runs this at once rather than
        // queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InviteContactsActivity.this.findViewById(R.id.contacts_count).setVisibility(View.VISIBLE);
                ((TextView)InviteContactsActivity.this.findViewById(R.id.contacts_count)).setText("loading...");
            }
        });
        //starting a timer that checks every one second if the suggested contacts are loaded
        if(!OKConfig.getBooleanParam("SUGGESTED_CONTACTS_LOADED_IN_CONTACT_MANAGER",false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Stops the once-a-second poll when the screen is closing; otherwise
                            // it keeps rescheduling itself until the flag turns true.
                            if(isFinishing()) return;
                            if(OKConfig.getBooleanParam("SUGGESTED_CONTACTS_LOADED_IN_CONTACT_MANAGER",false)){
                                prepareContactData();
                            }else
                                h.postDelayed(this, 1000);
                        }
                    }, 1000);
                }
            });
        }else{
            prepareContactData();
        }
        // The worker thread posts the adapter to the UI thread, and that post runs only after
        // onCreate returns, so the layout manager and listeners set here are in place before the
        // list gets its adapter.
        initializeRecyclerView();
        initializeIndexerLayout();

        if(ANALYTICS_ON)
            GoogleAnalyticsHelper.sendScreenView(this,"Add Friends Screen");
    }

    private void initializeToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //get rid of default title
        getSupportActionBar().setDisplayUseLogoEnabled(false); //get rid of default logo
        //set custom side nav icon
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.search_actionbar);
    }

    private void initializeRecyclerView(){
        recyclerView.addOnScrollListener(mOnScrollListener);

        recyclerView.setHasFixedSize(true);
        // A vertical linear layout; layoutManager keeps a typed reference so the alphabet strip
        // can call scrollToPositionWithOffset.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnItemTouchListener(recyclerTouchListener);
    }

    private void initializeIndexerLayout(){
        for(int i=0; i<alphabetLength; i++){
            TextView letterTextView = new TextView(this);
            letterTextView.setText("" + alphabet.charAt(i));
            letterTextView.setTextSize(10);
            letterTextView.setTextColor(getResources().getColor(R.color.OKAlphaBlack));
            letterTextView.setGravity(Gravity.CENTER);
            // Each label is one of alphabetLength+1 equal slices of the screen-derived height; the
            // touch handler divides by the same slice size, so a touch's y maps back onto the
            // label under the finger. With 28 labels there are 29 slices, one of them left empty.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(26, indexerLayoutHeight/(alphabetLength+1));
            letterTextView.setLayoutParams(params);
            letterTextView.setPadding(2, 0, 2, 0);
            mIndexerLayout.addView(letterTextView);
        }
        mIndexerLayout.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Uses the full display height minus the theme's action bar size, instead of the strip's
     * measured height, which is not known yet while onCreate runs.
     */
    public int getScreenHeight(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels;

        int[] textSizeAttr = new int[]{android.R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray styledAttributes = this.getBaseContext().getTheme().obtainStyledAttributes(textSizeAttr);
        int mActionBarSize = (int) styledAttributes.getDimension(indexOfAttrTextSize, 0);
        styledAttributes.recycle();

        // For example, a 1920-pixel display with a 168-pixel action bar gives 1752.
        return screenHeight-mActionBarSize;
    }

    /**
     * Has two outcomes. If the phonebook is loaded, it classifies every number into groups and
     * builds the full list. If not, it builds a list with only headers, suggestions and a loading
     * row, and schedules itself to run again once loading finishes.
     */
    private void prepareContactData(){
        // The rows go into a new list, which takes the shown list's place on the UI thread once
        // it is complete, so a rebuild never changes the list that is on screen.
        final List<ContactRow> rows = new ArrayList<>();
        noOfContacts = 0;
        suggestedContactsArray.clear();
        noOfSuggestedContacts = 0;
        specialContactsArray.clear();
        noOfSpecialContacts = 0;
        numericalContactsArray.clear();
        noOfNumericalContacts = 0;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, so any change to views below is posted through
                // runOnUiThread.
                boolean allContactsLoaded = ContactManager.getInstance().isLoaded();
                if(allContactsLoaded) { //this will execute once all contacts in phonebook are loaded
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().show();
                            mIndexerLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    ArrayList<String> phoneNumbers = ContactManager.getInstance().getAllPhoneNumbers();
                    int noOfPhoneNumbers = phoneNumbers.size();
                    for (int i = 0; i < noOfPhoneNumbers; i++) {
                        String phone = phoneNumbers.get(i);
                        ContactRow contact = ContactManager.getInstance().getContactForPhoneNumber(phone);
                        // A contact counts as registered when ContactManager returns a non-empty
                        // id for its number.
                        if (ContactManager.getInstance().getOKId(InviteContactsActivity.this, phone).isEmpty()) {
                            contact.setIsRegisteredOnOK(false);
                        } else {
                            contact.setIsRegisteredOnOK(true);
                        }
                        String contactName = contact.getName();
                        // The first character of the name picks the group: a digit goes to the
                        // numerical list, a letter stays in the main rows, and anything else goes
                        // to the special list. Only letter-led contacts are appended here; the
                        // other groups are put in front later.
                        if (Character.isDigit(contactName.charAt(0))) {
                            numericalContactsArray.add(contact);
                            noOfNumericalContacts++;
                        } else if (Character.isLetter(contactName.charAt(0))) {
                            rows.add(contact);
                            filteredContactList.add(contact);
                            noOfContacts++;
                        } else {
                            specialContactsArray.add(contact);
                            noOfSpecialContacts++;
                        }
                    }
                    // Suggestions are collected in both branches, so the suggested block appears
                    // even while the full phonebook is still loading.
                    setActiveSuggestedContacts();
                }else{ // this will execute once but the main contacts are still not loaded
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().hide();
                            mIndexerLayout.setVisibility(View.GONE);

                            //check and refresh every 1 second if the main contacts have been loaded
                            final Handler h = new Handler();
                            h.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {	if(isFinishing()) return;
                                    if(ContactManager.getInstance().isLoaded()) {
                                    prepareContactData();
                                }else
                                    h.postDelayed(this, 1000);
                                }
                            }, 1000);
                        }
                    });
                    //main contacts havent loaded, insert a dummy loading row for now
                    ContactRow contactLoadingRow = new ContactRow();
                    // Row type 4 marks the loading placeholder; the click handler ignores it.
                    contactLoadingRow.setRowType(4);
                    rows.add(0, contactLoadingRow);
                    setActiveSuggestedContacts();
                }

                //All the numerical contacts are added together
                for(int i=noOfNumericalContacts-1; i>=0; i--){
                    // Walking each group backwards while inserting at index 0 keeps its original
                    // order. Because special contacts are inserted after the numerical ones, the
                    // final order is special, then numerical, then letter contacts.
                    rows.add(0, numericalContactsArray.get(i));
                    filteredContactList.add(0, numericalContactsArray.get(i));
                }
                noOfContacts += noOfNumericalContacts;

                //All the special contacts are added together
                for(int i=noOfSpecialContacts-1; i>=0; i--){
                    rows.add(0, specialContactsArray.get(i));
                    filteredContactList.add(0, specialContactsArray.get(i));
                }
                noOfContacts += noOfSpecialContacts;

                //inserting the contacts header
                ContactRow contactHeaderRow = new ContactRow();
                contactHeaderRow.setName(getResources().getString(R.string.all_contacts));
                contactHeaderRow.setPhoneNo("3333333333333333333333");
                rows.add(0, contactHeaderRow);

                //inserting active suggested contacts
                noOfSuggestedContacts = (suggestedContactsArray.size() < 11) ? suggestedContactsArray.size() : 10;
                for(int i=noOfSuggestedContacts-1; i>=0; i--){
                    rows.add(0, suggestedContactsArray.get(i));
                }

                //insert a suggested contacts divider
                if(noOfSuggestedContacts>0){
                    ContactRow contactHeaderRow1 = new ContactRow();
                    contactHeaderRow1.setName(getResources().getString(R.string.suggested_contacts));
                    contactHeaderRow1.setPhoneNo("666666666666666");
                    rows.add(0, contactHeaderRow1);
                    noOfSuggestedContacts += 2;//add one for header and one for divider
                }else
                    noOfSuggestedContacts += 1;//add one for the contacts header

                // noOfContacts now equals the total number of rows in the list, excluding the
                // loading placeholder.
                noOfContacts +=noOfSuggestedContacts;

                //list prepared set it up
                mAdapter = new ContactAdapter(rows,InviteContactsActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactList = rows;
                        recyclerView.setAdapter(mAdapter);

                        final Handler h = new Handler();
                        h.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // While the phonebook is still loading, this redraws the row at
                                // index noOfSuggestedContacts once a second, which is the loading
                                // row. For example, with no suggestions the rows are the header at
                                // 0 and the loading row at 1, and the index is 1.
                                if(!isFinishing() && !ContactManager.getInstance().isLoaded()) {
                                    mAdapter.notifyItemChanged(noOfSuggestedContacts);
                                    h.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    }
                });

                // Set after the rows are built; the strip's touch handler reads it for letter
                // sections, and it stays unset until the first build reaches this line.
                mIndexer = ContactManager.getInstance().getAlphabetIndexer();
                removeLoadingScreen();
            }
        });
        t.start();
    }

    /**
     * Fills the shared suggested list with the same registered check used for the main contacts,
     * then orders it with SortContactsForFreq. prepareContactData takes at most ten of them and
     * turns the count into a row offset.
     */
    private void setActiveSuggestedContacts(){
        noOfSuggestedContacts = 0;
        ArrayList<String> suggestedPhoneNumbers = ContactManager.getInstance().getAllSuggestedPhoneNumbers();
        for(String suggestedPhone : suggestedPhoneNumbers){
            ContactRow suggestedContact = ContactManager.getInstance().getContactForPhoneNumber(suggestedPhone);
            if (ContactManager.getInstance().getOKId(this, suggestedPhone).isEmpty()) {
                suggestedContact.setIsRegisteredOnOK(false);
            } else {
                suggestedContact.setIsRegisteredOnOK(true);
            }
            suggestedContactsArray.add(suggestedContact);
        }
        Collections.sort(suggestedContactsArray, new SortContactsForFreq());
    }

    private void removeLoadingScreen(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InviteContactsActivity.this.findViewById(R.id.refresh_msg_layout).setVisibility(View.GONE);
                InviteContactsActivity.this.findViewById(R.id.contacts_count).setVisibility(View.INVISIBLE);
                InviteContactsActivity.this.findViewById(R.id.action_bar_widget).setVisibility(View.VISIBLE);
            }
        });
    }

    private Uri getRandomPhoto(String ph){
        Uri uri = ContactManager.getInstance().getRandomPhoto(ph);
        return uri;
    }

    /**
     * Opens the SMS app addressed to the number in its phonebook form, with the greeting and the
     * contact's name already filled in as the message body.
     */
    public void sendInvite(ContactRow c){
        String message = "Hello " + c.getName() + ", Keeping in touch just got as simple as tap & talk. Download OK Talk. I just did.  https://invite.example/download";

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", c.getPhoneNoAsInPhonebook(), null));
        sendIntent.putExtra("sms_body", message);
        startActivityForResult(sendIntent, 6);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem item = (MenuItem) menu.findItem(R.id.action_search);
        // The search box is shown expanded and can take the full toolbar width; the magnifier icon
        // is collapsed to zero size so it takes no space.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);

        ImageView searchIcon = (ImageView)searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search contacts & numbers");

        // The colours are applied to every TextView found anywhere inside the SearchView, since
        // the inner views are not exposed directly.
        for (TextView textView : findChildrenByClass(searchView, TextView.class))
        {
            textView.setTextColor(getResources().getColor(R.color.OKBlack));
            textView.setHintTextColor(getResources().getColor(R.color.OKAlphaSearch));
        }
        // Every ImageView in the SearchView, the close button included, is given the delete
        // drawable.
        for (ImageView imageView : findChildrenByClass(searchView, ImageView.class))
            imageView.setImageResource(R.drawable.delete_actionbar);

        return true;
    }

    /**
     * Depth-first search of the whole subtree. It collects views of the class or any subclass,
     * excluding the group passed in, in layout order.
     */
    public static <V extends View> Collection<V> findChildrenByClass(ViewGroup viewGroup, Class<V> clazz) {
        return gatherChildrenByClass(viewGroup, clazz, new ArrayList<>());
    }
    private static <V extends View> Collection<V> gatherChildrenByClass(ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

        for (int i = 0; i < viewGroup.getChildCount(); i ++) {
            final View child = viewGroup.getChildAt(i);
            if (clazz.isAssignableFrom(child.getClass())) {
                childrenFound.add((V)child);
            }
            if (child instanceof ViewGroup) {
                // Recursion continues into nested groups, and a matching group is both collected
                // and searched.
                gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
            }
        }

        return childrenFound;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Any non-empty text switches to search mode: the strip is hidden, the background turns
        // white, and taps index into filteredContactList instead of contactList.
        if(!query.isEmpty()) {
            isQueryResult = true;
            mIndexerLayout.setVisibility(View.GONE);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.White));
            // The sublist from noOfSuggestedContacts to noOfContacts skips the suggested block and
            // both headers, so only phonebook contacts are searched.
            filter(contactList.subList(noOfSuggestedContacts, noOfContacts), query);
            mAdapter.animateTo(filteredContactList);
            recyclerView.scrollToPosition(0);
        }else{
            isQueryResult = false;
            mIndexerLayout.setVisibility(View.VISIBLE);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.Grey));
            mAdapter.animateTo(contactList);
            recyclerView.scrollToPosition(0);
        }
        // Returning false lets the SearchView go on with its default handling as well.
        return false;
    }

    /**
     * Rebuilds filteredContactList in place, keeping the input order. Matching ignores case and
     * checks each word of the name: "ann" matches "Mary Annabel" but not "Joanne".
     */
    private void filter(List<ContactRow> contacts, String query) {
        query = query.toLowerCase();

        filteredContactList.clear();
        for (ContactRow contact : contacts) {
            // The name is split on runs of whitespace, and one matching word is enough, so the
            // break stops a contact from being added twice.
            final String[] wordList = contact.getName().toLowerCase().split("\\s+");

            for(String word : wordList)
                if (word.startsWith(query)) {
                    filteredContactList.add(contact);
                    break;
                }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView; filtering already happens on every
        // text change.
        return false;
    }

    @Override
    public void onBackPressed() {
        if(ANALYTICS_ON){
            GAEvent gaEvent = new GAEvent();
            gaEvent.setScreenName("Add Friends Screen");
            gaEvent.setCategory("Back");
            GoogleAnalyticsHelper.sendEvent(this, gaEvent);
        }
        super.onBackPressed();
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // y is relative to the strip, since this listener is attached to mIndexerLayout.
            float y = event.getY();
            String sectionLetter;
            int sectionPosition;
            /* for scrolling to the first element of a given section*/
            int position = 0;

            // Divides y by a slice of height/(alphabetLength+1), matching the label heights.
            // Example: height 1160 and 28 labels give 40-pixel slices, so y=100 gives slice 2, the
            // letter 'A'. Touches above or below the strip are clamped to the first or last label.
            sectionPosition = (int)((y/indexerLayoutHeight)/(1f/(alphabetLength+1)));
            if(sectionPosition < 0)
                sectionPosition = 0;
            else if(sectionPosition > alphabetLength-1)
                sectionPosition = alphabetLength-1;

            // setting section title to user on touch
            sectionLetter = String.valueOf(alphabet.charAt(sectionPosition));

            // '+' goes to the start of the special contacts and '#' skips past them to the
            // digit-led contacts.
            if(sectionPosition == 0)
                position = 0;
            else if(sectionPosition == 1)
                position = noOfSpecialContacts;
            else {
                //fit the positioning to display special contacts & numerical contacts
                position = mIndexer.getPositionForSection(sectionPosition);
                position = position + noOfSpecialContacts + noOfNumericalContacts;
            }

            // Every target is shifted past the suggested block and its headers to land inside the
            // phonebook rows.
            position = position + noOfSuggestedContacts;

            switch (event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    // While a finger is on the strip, row taps are switched off so the gesture
                    // cannot open a contact.
                    recyclerView.removeOnItemTouchListener(recyclerTouchListener);
                    mSectionToastLayout.setVisibility(View.VISIBLE);
                    mSectionToastText.setText(sectionLetter);
                    // Targets past the last row fall back to scrolling to the last row instead of
                    // aligning a section to the top.
                    if(position<noOfContacts)
                        layoutManager.scrollToPositionWithOffset(position, 0);
                    else
                        layoutManager.scrollToPosition(noOfContacts-1);
                    break;
                default:
                    mSectionToastLayout.setVisibility(View.GONE);
                    // Removed first, so the listener is never attached twice.
                    recyclerView.removeOnItemTouchListener(recyclerTouchListener);
                    recyclerView.addOnItemTouchListener(recyclerTouchListener);
                    break;
            }
            return true;
        }
    };

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // item clicks are ignored while the list is being dragged
            switch (newState){
                // Taps are turned off only while a finger drags the list.
                case RecyclerView.SCROLL_STATE_IDLE: //scrolling off
                    // Removing before adding keeps a single copy of the listener attached, however
                    // many idle events arrive.
                    recyclerView.removeOnItemTouchListener(recyclerTouchListener);
                    recyclerView.addOnItemTouchListener(recyclerTouchListener);
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING: //scroll in progress
                    recyclerView.removeOnItemTouchListener(recyclerTouchListener);
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING: //flinging
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            if(isQueryResult);
        }
    };

    public static interface ClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }

    /**
     * Sends a tap to a ClickListener with the adapter position of the row under the finger. It
     * never consumes the event, so scrolling is unaffected.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Needs a row under the touch, a listener, and a finished tap, which rules out taps on
            // empty space below the list.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Always returning false leaves the touch stream to the RecyclerView and its child
            // views.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    }

    private RecyclerTouchListener recyclerTouchListener = new RecyclerTouchListener(getBaseContext(), recyclerView, new ClickListener() {
        @Override
        public void onClick(View view, final int position) {
            // Positions before noOfSuggestedContacts in the full list are labelled "Suggested".
            // This includes the header rows, but those are filtered out below by row type. Search
            // results hold no suggested rows.
            String GAaction = (!isQueryResult && position < noOfSuggestedContacts) ? "Suggested" : "Other Contact";
            ContactRow c;
            // The same position means different rows in the two modes: it indexes contactList
            // normally and filteredContactList during a search.
            if(!isQueryResult)
                c = contactList.get(position);
            else
                c = filteredContactList.get(position);
            // Row types 0 and 4 get no action; the loading placeholder is type 4.
            if(c.getRowType() != 0 && c.getRowType() != 4) {
                // An unregistered contact is sent an SMS invite and then goes through the same
                // folder steps as a registered one.
                if (!c.isRegisteredOnOK()) {
                    sendInvite(c);
                }

                // The folder is named after the digits of the number, below an "ok" folder on
                // external storage; creating it is what adds the contact to chat.
                String receiver = PhoneNumberHelper.getOnlyNumber(c.getPhoneNo());
                File receiverFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + receiver +"/");
                if(receiverFolder.exists()) {
                    // A plain file at the folder's path is replaced by a directory and counted as
                    // a new add.
                    if (!receiverFolder.isDirectory()) {
                        receiverFolder.delete(); //delete file
                        receiverFolder.mkdir(); //make folder
                        ToastHelper.showLongMessage(InviteContactsActivity.this, "Added " + c.getName() + " to Chat");
                        mAdapter.notifyDataSetChanged();
                        if(ANALYTICS_ON){
                            GAEvent gaEvent = new GAEvent();
                            gaEvent.setScreenName("Add Friends Screen");
                            gaEvent.setCategory("Friend Added");
                            gaEvent.setAction(GAaction);
                            gaEvent.setLabel("Friend Added");
                            GoogleAnalyticsHelper.sendEvent(InviteContactsActivity.this, gaEvent);
                        }
                    } else { //it is a directory
                        // A folder that already exists is logged as "Friend Exists" either way,
                        // but only registered contacts get the toast.
                        if (c.isRegisteredOnOK()) {
                            if(ANALYTICS_ON){
                                GAEvent gaEvent = new GAEvent();
                                gaEvent.setScreenName("Add Friends Screen");
                                gaEvent.setCategory("Friend Added");
                                gaEvent.setAction(GAaction);
                                gaEvent.setLabel("Friend Exists");
                                GoogleAnalyticsHelper.sendEvent(InviteContactsActivity.this, gaEvent);
                            }
                            ToastHelper.showLongMessage(InviteContactsActivity.this, c.getName() + " already added to Chat");
                        }
                        else if (ANALYTICS_ON) {
                            GAEvent gaEvent = new GAEvent();
                            gaEvent.setScreenName("Add Friends Screen");
                            gaEvent.setCategory("Friend Added");
                            gaEvent.setAction(GAaction);
                            gaEvent.setLabel("Friend Exists");
                            GoogleAnalyticsHelper.sendEvent(InviteContactsActivity.this, gaEvent);
                        }
                    }
                }else{
                    // A missing folder is created and counted as a new add; notifyDataSetChanged
                    // redraws every row.
                    receiverFolder.mkdir(); //make folder
                    ToastHelper.showLongMessage(InviteContactsActivity.this, "Added " + c.getName() + " to Chat");

                    mAdapter.notifyDataSetChanged();
                    if(ANALYTICS_ON){
                        GAEvent gaEvent = new GAEvent();
                        gaEvent.setScreenName("Add Friends Screen");
                        gaEvent.setCategory("Friend Added");
                        gaEvent.setAction(GAaction);
                        gaEvent.setLabel("Friend Added");
                        GoogleAnalyticsHelper.sendEvent(InviteContactsActivity.this, gaEvent);
                    }
                }
            }
        }
        @Override
        public void onLongClick(View view, int position) { }
    });
}
