package com.syretro.helpers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretro.R;

/**
 * Shows a grey overlay with a tooltip placed next to a view and a "got it" button. The overlay is
 * inflated into the view's root once and reused by later calls.
 */
public class OnboardGuideHelper {

    private LinearLayout overlayLL;
    private ImageView imageView;
    private IGotItClickListenerInterface listenerInterface;
    private boolean globalLayoutListenerCalled = false;

    /**
     * @param context - activity hosting the view; must implement IGotItClickListenerInterface
     * @param view - on which the tooltip should be placed
     * @param guideText - message to showed on the tooltip
     * @param showView - if set, an image of the view is shown on top of the overlaying grey background
     * @param viewImage - the image of the view to be shown on top of the grey background in place of the actual view. For eg: we can take an image of the fab and add that image over the grey background instead of adding the actual fab view over the grey background.
     */
    public void attachGuideToView(Activity context, @NonNull final View view, final String guideText, final boolean showView, final Drawable viewImage) {
        // Reset so that every attach goes through the two layout passes below again, and an image
        // left by an earlier attach is taken off the screen.
        globalLayoutListenerCalled = false;
        if (imageView != null && imageView.getParent() != null)
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        // Throws ClassCastException if the activity does not implement
        // IGotItClickListenerInterface.
        listenerInterface = (IGotItClickListenerInterface)context;
        // Reuse an overlay already present in this window, so repeated calls do not inflate a
        // second copy.
        overlayLL = (LinearLayout) view.getRootView().findViewById(R.id.overlay_layout);
        if(overlayLL==null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With a non-null root, inflate attaches the layout to the root and returns the root,
            // so the overlay is looked up inside it.
            View guideView = inflater.inflate(R.layout.guide_overlay, (ViewGroup) view.getRootView());
            overlayLL = (LinearLayout) guideView.findViewById(R.id.overlay_layout);
        }
        Button gotIt = (Button) overlayLL.findViewById(R.id.dismiss_button);
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLL.setVisibility(View.GONE);
                // imageView is null when showView was false or when the second layout pass never
                // ran.
                if (imageView != null) {
                    ((ViewGroup) view.getRootView()).removeView(imageView);
                }
                listenerInterface.onGotItClicked();
            }
        });
        // The view's position and size are only known after layout, so placement waits for a
        // global layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                overlayLL.setVisibility(View.VISIBLE);
                LinearLayout guideLayout = (LinearLayout) overlayLL.findViewById(R.id.guide_overlay);
                TextView guideTV = (TextView) guideLayout.findViewById(R.id.guide_message);
                guideTV.setText(guideText);

                int width = guideLayout.getWidth();

                int paddingLeft = view.getPaddingLeft();
                int paddingRight = view.getPaddingRight();
                int paddingTop = view.getPaddingTop();
                int paddingBottom = view.getPaddingBottom();
                int height = view.getHeight();

                int[] viewLoc = new int[2];
                view.getLocationOnScreen(viewLoc);
                float xcoord = viewLoc[0] + paddingLeft;
                // The tooltip's top sits at the bottom of the view's content, just above its
                // bottom padding.
                float ycoord = viewLoc[1] + height - paddingBottom;

                // Shift left by the tooltip's width only when it stays on screen. Example: view at
                // x=500, paddingLeft 16, width 300 gives 216. At x=100 it stays at 116.
                if (xcoord - width >= 0) {
                    xcoord = xcoord - width;
                }

                //this is the actual tooltip view on the screen.
                guideLayout.setX(xcoord);
                guideLayout.setY(ycoord);

                //see if we want and should we add a new view with the image of the original view
                if(showView && globalLayoutListenerCalled) {
                    imageView = new ImageView(view.getContext());
                    if (viewImage != null) {
                        imageView.setImageDrawable(viewImage);
                        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                        imageView.setLayoutParams(params);
                        imageView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        ((ViewGroup) view.getRootView()).addView(imageView);
                        //place the newly added view at the right place
                        imageView.setX(viewLoc[0]);
                        imageView.setY(viewLoc[1]);
                        Log.d("testLoc", "added new imageView");
                    }
                }

                // The listener runs twice. The first pass sets the flag and the second pass
                // removes the listener.
                if(globalLayoutListenerCalled) {
                    //now that we have layout set up, we dont need to listen for this event anymore
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                globalLayoutListenerCalled = true;

                Log.d("testLoc", "x = " + String.valueOf(viewLoc[0]) + " , y= " + String.valueOf(viewLoc[1]) + " , height = " + String.valueOf(height) + " , dialog width = " + String.valueOf(guideLayout.getWidth()) + " ,paddingLeft = " + String.valueOf(paddingLeft) + " ,paddingTop = " + String.valueOf(paddingTop) + ". Final placement = " + String.valueOf(xcoord) + "," + String.valueOf(ycoord));
            }
        });
    }

    /**
     * Hides the overlay, which stays attached and is reused by the next attachGuideToView, and
     * takes the view's image off the screen.
     */
    public void removeGuide() {
        if (overlayLL != null)
            overlayLL.setVisibility(View.GONE);
        if (imageView != null && imageView.getParent() != null)
            ((ViewGroup) imageView.getParent()).removeView(imageView);
    }

    public interface IGotItClickListenerInterface {
       void onGotItClicked();
    }
}
