/*
 * Builds an "invite friends" tile: a centred column holding a blue circle with a plus icon, a blue
 * headline and a grey subline that starts hidden. Every size is a fraction of a shared screen
 * width over 720. The constructor builds the views in a fixed order because each later view sits
 * inside, or is placed below, an earlier one. A tap may send an analytics event and then launches
 * InviteContactsActivity for a result. setSecondaryText and removeSecondaryText show and hide the
 * subline.
 */
package com.syretro.ui.tile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.GAEvent;
import com.syretro.manager.ContactManager;
import com.syretro.ui.InviteContactsActivity;
import com.syretro.ui.custom.CircleImageView;

/**
 * Square tile that opens InviteContactsActivity when tapped. Its sizes are pixels scaled from
 * TileView.screenWidth against a 720 px reference width.
 */
public class InviteTileView extends TileView {
    public static String TAG = "MessageTileView";
    public static boolean LOG_ON = true;
    /**
     * Public and static, so one switch turns the tap's analytics event on or off for every
     * instance.
     */
    public static boolean ANALYTICS_ON = true;
    RelativeLayout circularframe;
    RelativeLayout innerRelativeLayout;
    TextView primaryText, secondaryText;
    CircleImageView plusPic;
    /**
     * Set in the constructor and used only to turn dp padding into pixels in addPrimaryText.
     */
    float density = 0;
    /**
     * Kept as an Activity rather than a plain Context because the tap calls startActivityForResult
     * on it.
     */
    Activity context;


    public InviteTileView(Activity context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.parseColor("#EDF6FF"));
        this.density = context.getResources().getDisplayMetrics().density;
        // The order matters because each add method reads a field that the one before it set, so
        // moving a call earlier would dereference a null view.
        addInnerRelativeLayout();
        addCircularFrame();
        addProfilePic();
        addPrimaryText();
        addSecondaryText();
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent only when ContactManager reports that it is loaded; the
                // activity opens in both cases.
                if (ContactManager.getInstance().isLoaded()) {
                    if (ANALYTICS_ON) {
                        GAEvent gaEvent = new GAEvent();
                        gaEvent.setScreenName("Chat Screen");
                        gaEvent.setCategory("Add Contact");
                        GoogleAnalyticsHelper.sendEvent(context, gaEvent);
                    }
                    startInviteContactsActivity();
                } else {
                    startInviteContactsActivity();
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The tile is a square half the screen wide
        getLayoutParams().width = screenWidth / 2;
        // Height copies the width just set, so at screenWidth 1080 the tile is 540 x 540 px.
        getLayoutParams().height = getLayoutParams().width;
    }

    void addInnerRelativeLayout() {
        innerRelativeLayout = new RelativeLayout(context);
        addView(innerRelativeLayout);
        LayoutParams innerRelativeLayoutLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centres the wrap-content column inside the square tile.
        innerRelativeLayoutLP.addRule(CENTER_IN_PARENT);
        innerRelativeLayout.setLayoutParams(innerRelativeLayoutLP);
    }

    void addCircularFrame() {
        circularframe = new RelativeLayout(innerRelativeLayout.getContext());
        // The generated id lets primaryText be placed BELOW this frame.
        circularframe.setId(View.generateViewId());
        circularframe.setBackgroundResource(R.drawable.plus_blue_bg);
        // Integer division truncates: at screenWidth 1080 this is 150 px, and at 0 the frame has no
        // size.
        LayoutParams circularframeLP = new LayoutParams(MessageTileView.screenWidth * 100 / 720, MessageTileView.screenWidth * 100 / 720);
        circularframeLP.addRule(CENTER_HORIZONTAL);
        circularframe.setLayoutParams(circularframeLP);
        innerRelativeLayout.addView(circularframe);
    }

    void addProfilePic() {
        plusPic = new CircleImageView(circularframe.getContext());
        plusPic.setId(View.generateViewId());
        plusPic.setImageResource(R.drawable.plus_white);
        // At screenWidth 1080, 39960 / 720 truncates to a 55 px icon, centred in the 150 px frame.
        LayoutParams profilePicLP = new LayoutParams(MessageTileView.screenWidth * 37 / 720, MessageTileView.screenWidth * 37 / 720);
        profilePicLP.addRule(CENTER_IN_PARENT);
        plusPic.setLayoutParams(profilePicLP);
        circularframe.addView(plusPic);
    }

    void addPrimaryText() {
        primaryText = new TextView(innerRelativeLayout.getContext());
        primaryText.setId(View.generateViewId());
        primaryText.setText(getResources().getText(R.string.invite_friends));
        primaryText.setTextColor(Color.parseColor("#1E90FF"));
        // Sizes are in raw pixels, so text scales with screen width and not with the user's font
        // setting: 52 px at screenWidth 1080.
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MessageTileView.screenWidth * 35 / 720);
        LayoutParams primaryTextLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        primaryTextLP.addRule(CENTER_HORIZONTAL);
        primaryTextLP.addRule(BELOW, circularframe.getId());
        primaryText.setLayoutParams(primaryTextLP);
        // Padding is given in dp and multiplied by density. At density 2.0 this gives 10 px on
        // top, 30 px on each side and none below.
        int topBottom = (int) (5 * density);
        int leftRight = (int) (15 * density);
        primaryText.setPadding(leftRight, topBottom, leftRight, 0);
        innerRelativeLayout.addView(primaryText);

    }

    void addSecondaryText() {
        secondaryText = new TextView(innerRelativeLayout.getContext());
        secondaryText.setId(View.generateViewId());
        secondaryText.setText(getResources().getText(R.string.via_free_sms));
        secondaryText.setTextColor(Color.GRAY);
        // 24840 / 720 truncates to 34 px at screenWidth 1080.
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MessageTileView.screenWidth * 23 / 720);
        LayoutParams secondaryTextLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secondaryTextLP.addRule(CENTER_HORIZONTAL);
        secondaryTextLP.addRule(BELOW, primaryText.getId());
        secondaryText.setLayoutParams(secondaryTextLP);
        innerRelativeLayout.addView(secondaryText);
        // Stays hidden until setSecondaryText is called.
        secondaryText.setVisibility(View.GONE);
    }


    void startInviteContactsActivity(){
        Intent intent = new Intent(context, InviteContactsActivity.class);
        // The hosting activity tells this result apart in onActivityResult by request code 4.
        context.startActivityForResult(intent, 4);
    }

    /**
     * Replaces the text and shows the line. removeSecondaryText hides it again but leaves the text
     * in place.
     */
    public void setSecondaryText(String txt) {
       secondaryText.setText(txt);
        secondaryText.setVisibility(VISIBLE);
    }

    public void removeSecondaryText() {
        secondaryText.setVisibility(GONE);
    }
}
