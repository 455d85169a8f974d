/*
 * Shows one tick icon for an outgoing message, either small in the top-right corner or larger and
 * centred. Each setMessage method swaps the drawable and alpha and records a numeric state.
 * centralize and topRight change the icon's size and placement. For the sent state (4) they also
 * switch between the half-transparent sent icon and the full-opacity just-sent icon, so the sent
 * look follows the placement.
 */
package com.syretro.ui.tile;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syretro.R;
import com.syretro.statics.MessageState;

public class SentMessageStateTicksView extends RelativeLayout implements MessageState {
    ImageView stateIconImageView;
    /**
     * Codes written here are 3 sending, 4 sent, 7 delivered, 9 listened and 444 failed. The value
     * is 0 until one of them is set.
     */
    int state;
    boolean isCentralized = false;
    public SentMessageStateTicksView(Context context) {
        super(context);
        int ticksPadding = (MessageTileView.screenWidth * 15/720);
        stateIconImageView = new ImageView(getContext());
        stateIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(stateIconImageView);
        // A new view starts in the top-right placement.
        topRight();
    }

    public void setMessageStateCancelled() {
        // Resource id 0 clears the image, and state keeps its previous value.
        stateIconImageView.setImageResource(0);
    }

    public void setMessageStateSending() {
        state = 3;
        stateIconImageView.setImageResource(R.drawable.state_sending_v2);
        stateIconImageView.setAlpha(1.0f);
    }

    public void setMessageStateFailed() {
        stateIconImageView.setImageResource(R.drawable.icon_error_msg);
        stateIconImageView.setAlpha(1.0f);
        state = 444;
    }

    public void setMessageSent() {
        // The placement chosen earlier picks the sent icon, and centralize or topRight redo this
        // choice if the placement changes afterwards.
        if(isCentralized)
            stateIconImageView.setImageResource(R.drawable.state_just_sent_v2);
        else {
            stateIconImageView.setImageResource(R.drawable.state_sent_v2_84x45);
            stateIconImageView.setAlpha(0.5f);
        }
        state = 4;
    }

    public void setMessageDelivered() {

        stateIconImageView.setImageResource(R.drawable.state_sent_v2_84x45);
        stateIconImageView.setAlpha(1.0f);
        state = 7;
    }

    public void setMessageListened() {
        stateIconImageView.setImageResource(R.drawable.state_delivered_v2);
        stateIconImageView.setAlpha(1.0f);
        state = 9;
    }

    public void centralize(){
        isCentralized = true;
        // At screenWidth 1080 this is 67 px square.
        LayoutParams stateIconImageViewLP = new LayoutParams(MessageTileView.screenWidth * 45/720, MessageTileView.screenWidth * 45/720);
        stateIconImageViewLP.addRule(CENTER_IN_PARENT);
        stateIconImageView.setLayoutParams(stateIconImageViewLP);
        // A sent message shows the full-opacity "just sent" icon when centred
        if(state == 4){
            stateIconImageView.setImageResource(R.drawable.state_just_sent_v2);
            stateIconImageView.setAlpha(1.0f);
        }
    }

    public void topRight(){
        isCentralized = false;
        // At screenWidth 1080 this is 33 x 22 px.
        LayoutParams stateIconImageViewLP = new LayoutParams(MessageTileView.screenWidth * 22/720, MessageTileView.screenWidth * 15/720);
        stateIconImageViewLP.addRule(ALIGN_PARENT_RIGHT);
        stateIconImageViewLP.addRule(ALIGN_PARENT_TOP);
        stateIconImageView.setLayoutParams(stateIconImageViewLP);
        // Mirrors centralize: a sent message returns to the half-transparent corner icon.
        if(state == 4){
            stateIconImageView.setImageResource(R.drawable.state_sent_v2_84x45);
            stateIconImageView.setAlpha(0.5f);
        }
    }
}
