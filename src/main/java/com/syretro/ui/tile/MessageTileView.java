/*
 * Builds and drives one square grid tile for a single contact's voice messages. The constructor
 * stacks a halo, a circular picture frame with an overlay, a progress ring and an unheard-count
 * bubble, a name, time and counter texts, sent-state ticks, and replay, cancel and REC indicators,
 * all relative to the tile. The first onLayout pass applies the default look. A root tap then
 * either starts recording (no unheard messages) or plays the oldest unheard message, and the
 * show*UI methods rearrange the views and update uiState. secondswork polls a MessageMonitor and
 * pushes the results into the tile's views and its MessageTileViewData. Every tile shares the
 * static activeId and phoneNumberViewIdMap, which let one active tile blur its GridLayout
 * siblings.
 */
package com.syretro.ui.tile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.GAEvent;
import com.syretro.beans.MessageMonitorData;
import com.syretro.beans.MessageTileViewData;
import com.syretro.config.OKConfig;
import com.syretro.helpers.FileHelper;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.TimeHelper;
import com.syretro.media.VoiceMessagePlayerManager;
import com.syretro.media.VoiceMessageRecordManager;
import com.syretro.net.UploadFileAsync;
import com.syretro.server.api.APIImpl;
import com.syretro.services.MessageMonitor;
import com.syretro.ui.custom.CircleImageView;
import com.syretro.ui.custom.CircularTextView;
import com.syretro.ui.custom.DonutProgress;
import com.syretro.ui.custom.LockableScrollView;
import com.syretro.ui.design.MessageTileDesign;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MessageTileView extends TileView {

	/**
	 * Log tag and two switches shared by every tile: LOG_ON gates debug logging and ANALYTICS_ON
	 * gates the analytics events sent from the click handlers.
	 */
	public static String TAG = "MessageTileView";

	public static boolean LOG_ON = true;

	public static boolean ANALYTICS_ON = true;

	TextView phoneNumberTextView;

	TextView nameTextView;

	TextView lastInteractionTimeTextView;

	TextView timeCounterTextView;

	DonutProgress donutProgress;

	CircleImageView profilePic;

	CircleImageView profilePicWhiteOverlay;

	FrameLayout circularframe;

	ImageView haloImageView;

	RelativeLayout innerRelativeLayout;

	RelativeLayout secondaryTextFrame;

	ImageView replayButton;
	ImageView cancelButton;
	LinearLayout recordingTextLayout;

	RelativeLayout newMessageCountRelativeLayout;
	CircularTextView newMessageCountCircularTextView;

	public SentMessageStateTicksView sentMessageStateTicksView;

	VoiceMessageRecordManager voiceMessageRecordManager;

	VoiceMessagePlayerManager voiceMessagePlayerManager;

	/**
	 * Within this class uiState only ever holds DEFAULT, RECORDING or PLAYING; REPLAYING travels
	 * only as the cancel button's tag, so it can tell analytics that a replay was stopped.
	 */
	public static final int UISTATE_DEFAULT = 0;
	public static final int UISTATE_RECORDING = 1;
	public static final int UISTATE_PLAYING = 2;
	public static final int UISTATE_REPLAYING = 3;

	/**
	 * Written inside runnables posted to the UI thread and read by secondswork on its calling
	 * thread, hence volatile.
	 */
	volatile int uiState = UISTATE_DEFAULT;

	/**
	 * Inset in pixels that keeps the corner widgets off the tile edge; it scales with screen width
	 * (see the constructor).
	 */
	int borderMargin;

	/**
	 * Flipped only by toggleInnerView; true means that method last activated this tile.
	 */
	boolean isActive = false;

	Activity activity;

	APIImpl api;

	/**
	 * Per-contact model read for the picture, name, times and counts, and updated in place by
	 * secondswork.
	 */
	MessageTileViewData messageTileViewData;

	/**
	 * Reset to 0 whenever a recording, playback or activation starts; getFormatedTimeCounter
	 * renders it.
	 */
	int timeCounter = 0;

	float density = 0;

	/**
	 * Static map from a contact's phone number to the view id of its tile. A second tile for the
	 * same number overwrites the entry with the newer id.
	 */
	public static HashMap<String, Integer> phoneNumberViewIdMap = new HashMap<String, Integer>();

	/**
	 * Id of the tile that is currently recording, playing or activated, or -1 when none is;
	 * toggleInnerView acts only when this is -1 or matches its own id.
	 */
	public static int activeId = -1;

	/**
	 * Set once initializeLayout has applied the default UI, so later layout passes skip it.
	 */
	boolean initLayout = false;

	boolean isDrawn = false;

	private static final boolean allowAnimation = false;

	/**
	 * Child views are added in dependency order. The name is placed BELOW the circular frame's id,
	 * the secondary frame BELOW the name, and the counter text reuses the time text's layout
	 * params. Moving an add* call ahead of the view it refers to breaks the layout or throws.
	 */
	public MessageTileView(final Activity context,
			MessageTileViewData messageTileViewData) {
		super(context);

		// Pixels per dp, used to turn the name padding from dp into pixels.
		density = context.getResources().getDisplayMetrics().density;

		// The design sizes used by every add* method come from MessageTileDesign, so it must be
		// initialised before any of them run.
		if (!MessageTileDesign.isInitialized())
			MessageTileDesign.initiliaze(context);

		// The id must exist before it is stored in phoneNumberViewIdMap and before blurOthers
		// compares tiles by id.
		setId(View.generateViewId());

		if (LOG_ON)
			Log.d(TAG, "messageTileViewData.getPhoneNumber() = "
					+ messageTileViewData.getPhoneNumber());
		phoneNumberViewIdMap.put(messageTileViewData.getPhoneNumber(), getId());

		this.activity = context;

		this.api = new APIImpl(context);

		this.messageTileViewData = messageTileViewData;

		// The background colour is derived from the digits of the phone number only, so any
		// formatting around those digits does not change it.
		setBackgroundColor(TileBaseColor.getColor(activity, PhoneNumberHelper
				.getOnlyNumber(messageTileViewData.getPhoneNumber())));

		// Integer arithmetic on the base class's screen width: a 1080 px screen gives 15 * 1080 /
		// 720 = 16200 / 720, truncated to 22 px.
		borderMargin = 15 * screenWidth / 720;

		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LOG_ON)
					Log.d(TAG, "onClick");
				onRootViewClick();
			}
		});

		addHaloImageView();

		addInnerRelativeLayout();

		addCircularFrame();

		addProfilePic();

		addProfilePicWhiteOverlay();

		addDonutProgress();

		addNewMessageCountBubble();

		addNameTextView();

		addSecondaryTextFrame();
		addLastInteractionTimeTextView();
		addTimeCounterTextView();

		addSentMessageStateTicksView();
		addReplayButton();
		addCancelButton();

		addRecordingText();
	}

	/**
	 * The halo is centred in the tile at the square size MessageTileDesign gives. It is visible
	 * only while recording, playing or activated.
	 */
	void addHaloImageView() {

		haloImageView = new ImageView(getContext());
		haloImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		haloImageView.setImageResource(R.drawable.progress);

		this.addView(haloImageView);

		RelativeLayout.LayoutParams haloImageViewLP = new RelativeLayout.LayoutParams(
				MessageTileDesign.getHalo(), MessageTileDesign.getHalo());
		haloImageViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		haloImageView.setLayoutParams(haloImageViewLP);
	}

	/**
	 * Centred wrapper for the frame, name and secondary text. It is WRAP_CONTENT in the default
	 * look and MATCH_PARENT in the recording, playing and activated looks.
	 */
	void addInnerRelativeLayout() {

		innerRelativeLayout = new RelativeLayout(activity);
		MessageTileView.this.addView(innerRelativeLayout);

		RelativeLayout.LayoutParams innerRelativeLayoutLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		innerRelativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		innerRelativeLayout.setLayoutParams(innerRelativeLayoutLP);
	}

	/**
	 * The frame keeps a generated id because the name text is laid out BELOW it. CENTER_HORIZONTAL
	 * stays on the frame for good; the other layouts add or remove CENTER_IN_PARENT on top of it.
	 */
	void addCircularFrame() {

		circularframe = new FrameLayout(innerRelativeLayout.getContext());

		circularframe.setId(View.generateViewId());

		RelativeLayout.LayoutParams circularframeLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		circularframeLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		circularframe.setLayoutParams(circularframeLP);

		innerRelativeLayout.addView(circularframe);
	}

	/**
	 * The picture fills the frame minus the recording margin on every side. showDefaultUI later
	 * sets that margin to 0 so the picture fills the smaller normal frame.
	 */
	void addProfilePic() {

		profilePic = new CircleImageView(circularframe.getContext());

		profilePic.setId(View.generateViewId());

		profilePic.setImageURI(messageTileViewData.getProfilePicUri());

		FrameLayout.LayoutParams profilePicLP = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		int margin = MessageTileDesign.getThumbnailRecordingMargin();
		profilePicLP.setMargins(margin, margin, margin, margin);

		profilePic.setLayoutParams(profilePicLP);

		circularframe.addView(profilePic);
	}

	/**
	 * A white layer at 78% opacity drawn over the picture with the same margins.
	 * showPostRecordingUI shows it and showDefaultUI hides it.
	 */
	void addProfilePicWhiteOverlay() {

		profilePicWhiteOverlay = new CircleImageView(circularframe.getContext());

		profilePicWhiteOverlay.setId(View.generateViewId());

		profilePicWhiteOverlay
				.setImageResource(R.drawable.profile_pic_white_overlay_v2);

		profilePicWhiteOverlay.setAlpha(0.78f);

		FrameLayout.LayoutParams profilePicWhiteOverlayLP = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		int margin = MessageTileDesign.getThumbnailRecordingMargin();
		profilePicWhiteOverlayLP.setMargins(margin, margin, margin, margin);

		profilePicWhiteOverlay.setLayoutParams(profilePicWhiteOverlayLP);

		circularframe.addView(profilePicWhiteOverlay);
	}

	/**
	 * The ring spans the whole frame, and its stroke width equals the margin left around the
	 * picture.
	 */
	void addDonutProgress() {

		donutProgress = new DonutProgress(circularframe.getContext());

		// A maximum of 20 progress steps; toggleInnerView resets the progress to 0.
		donutProgress.setMax(20);

		donutProgress.setProgress(0);

		donutProgress
				.setFinishedStrokeWidth(MessageTileDesign.getThumbnailRecordingMargin());
		donutProgress
				.setUnfinishedStrokeWidth(MessageTileDesign.getThumbnailRecordingMargin());
		donutProgress.setStartingDegree(-90); // angle of 12'o clock

		donutProgress.setFinishedStrokeColor(Color.parseColor("#FFFFFFFF"));
		// ARGB values: fully opaque white for the finished arc, and white at alpha 0x80 (128 of
		// 255, about half) for the rest.
		donutProgress.setUnfinishedStrokeColor(Color.parseColor("#80FFFFFF"));

		circularframe.addView(donutProgress);
		FrameLayout.LayoutParams donutProgressLP = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		donutProgress.setPadding(0, 0, 0, 0);

		donutProgress.setLayoutParams(donutProgressLP);
	}

	/**
	 * Holds the timer from the latest startPB call, which is the one stopPB cancels.
	 */
	Timer timer;

	/**
	 * The bubble sits in a full-frame layer, pinned to that layer's top-right corner and sized by
	 * MessageTileDesign. Its text is the unheard count, later refreshed by secondswork.
	 */
	void addNewMessageCountBubble() {

		newMessageCountRelativeLayout = new RelativeLayout(
				circularframe.getContext());
		circularframe.addView(newMessageCountRelativeLayout);
		FrameLayout.LayoutParams newMessageCountRelativeLayoutLP = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		newMessageCountRelativeLayoutLP.setMargins(0, 0, 0, 0);
		newMessageCountRelativeLayout.setPadding(0, 0, 0, 0);

		newMessageCountRelativeLayout.setLayoutParams(newMessageCountRelativeLayoutLP);

		newMessageCountCircularTextView = new CircularTextView(newMessageCountRelativeLayout.getContext());

		newMessageCountCircularTextView.setText(messageTileViewData
						.getNoOfNewMessages() + "");

		newMessageCountRelativeLayout.addView(newMessageCountCircularTextView);
		RelativeLayout.LayoutParams circularTextViewLP = new RelativeLayout.LayoutParams(
				MessageTileDesign.getCountBubbleSize(),
				MessageTileDesign.getCountBubbleSize());
		circularTextViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		circularTextViewLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		newMessageCountCircularTextView.setLayoutParams(circularTextViewLP);
	}

	/**
	 * The RelativeLayout parent supplies default RelativeLayout.LayoutParams when the view is
	 * added, which is why the name is added before its params are read and cast.
	 */
	void addNameTextView() {
		nameTextView = new TextView(innerRelativeLayout.getContext());
		nameTextView.setId(View.generateViewId());
		nameTextView.setText(messageTileViewData.getName());
		nameTextView.setSingleLine();
		nameTextView.setMaxLines(1);
		nameTextView.setEllipsize(TextUtils.TruncateAt.END);
		innerRelativeLayout.addView(nameTextView);
		RelativeLayout.LayoutParams nameTextViewLP = (RelativeLayout.LayoutParams) nameTextView
				.getLayoutParams();
		nameTextViewLP.addRule(RelativeLayout.BELOW, circularframe.getId());
		nameTextViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nameTextView.setLayoutParams(nameTextViewLP);

		// The dp values become pixels through density; at density 2.0 the padding is 10 px top and
		// 44 px left and right. Long names are cut with an ellipsis inside that width.
		int paddingTopBottom = (int) (5 * density);
		int paddingLeftRight = (int) (22 * density);
		nameTextView.setPadding(paddingLeftRight, paddingTopBottom,
				paddingLeftRight, 0);

		nameTextView.setTextColor(0xffffffff);

		nameTextView
				.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

	}

	/**
	 * Pins the raw phone number to the tile's bottom-left corner, inset by borderMargin.
	 */
	void addPhoneNumberTextView() {
		phoneNumberTextView = new TextView(getContext());
		phoneNumberTextView.setText(messageTileViewData.getPhoneNumber());
		MessageTileView.this.addView(phoneNumberTextView);
		RelativeLayout.LayoutParams phoneNumberTextViewLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		phoneNumberTextViewLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		phoneNumberTextViewLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		phoneNumberTextViewLP.setMargins(borderMargin, 0, 0, borderMargin);
		phoneNumberTextView.setLayoutParams(phoneNumberTextViewLP);
	}

	/**
	 * Holder placed under the name for the time text and the counter text, which are centred on
	 * top of each other.
	 */
	void addSecondaryTextFrame() {
		secondaryTextFrame = new RelativeLayout(innerRelativeLayout.getContext());
		innerRelativeLayout.addView(secondaryTextFrame);
		RelativeLayout.LayoutParams secondaryTextFrameLP = (RelativeLayout.LayoutParams) secondaryTextFrame
				.getLayoutParams();
		secondaryTextFrameLP.addRule(RelativeLayout.BELOW,
				nameTextView.getId());
		secondaryTextFrameLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		secondaryTextFrame.setLayoutParams(secondaryTextFrameLP);
	}

	/**
	 * The text is set only when a last activity time exists. The view starts GONE, and
	 * showDefaultUI or secondswork make it visible.
	 */
	void addLastInteractionTimeTextView() {
		lastInteractionTimeTextView = new TextView(
				secondaryTextFrame.getContext());
		if (messageTileViewData.getLastActivityTime() != null)
			lastInteractionTimeTextView.setText(TimeHelper
					.relativeTimeWithNoOffset(activity,
							messageTileViewData.getLastActivityTime()));
		secondaryTextFrame.addView(lastInteractionTimeTextView);
		RelativeLayout.LayoutParams lastActivityTimeTextViewLP = (RelativeLayout.LayoutParams) lastInteractionTimeTextView
				.getLayoutParams();
		lastActivityTimeTextViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		lastInteractionTimeTextView.setLayoutParams(lastActivityTimeTextViewLP);
		lastInteractionTimeTextView.setTextColor(Color.parseColor("#FFFFFFFF"));

		lastInteractionTimeTextView.setAlpha(0.55f);

		lastInteractionTimeTextView
				.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

		lastInteractionTimeTextView.setVisibility(View.GONE);
	}

	/**
	 * Both the counter and the time text use one shared LayoutParams object, so a rule added for
	 * one applies to the other as well.
	 */
	void addTimeCounterTextView() {
		timeCounterTextView = new TextView(secondaryTextFrame.getContext());
		timeCounterTextView.setText(String.valueOf(timeCounter));
		secondaryTextFrame.addView(timeCounterTextView);
		RelativeLayout.LayoutParams timeCounterTextViewLP = (RelativeLayout.LayoutParams) lastInteractionTimeTextView
				.getLayoutParams();
		timeCounterTextViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		timeCounterTextView.setLayoutParams(timeCounterTextViewLP);
		timeCounterTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
		timeCounterTextView.setVisibility(View.GONE);
		timeCounterTextView.setAlpha(0.55f);
	}

	/**
	 * The box is borderMargin larger than the ticks in each direction, and the top and right
	 * padding of borderMargin uses that extra space, so the ticks sit inset from the top-right
	 * corner.
	 */
	void addSentMessageStateTicksView() {
		sentMessageStateTicksView = new SentMessageStateTicksView(getContext());
		MessageTileView.this.addView(sentMessageStateTicksView);
		RelativeLayout.LayoutParams sentMessageStateTicksViewLP = new RelativeLayout.LayoutParams(
				borderMargin
						+ MessageTileDesign.getSentMessageTickWidth(),
				borderMargin
						+ MessageTileDesign.getSentMessageTickHeight());
		sentMessageStateTicksViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sentMessageStateTicksViewLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sentMessageStateTicksView.setLayoutParams(sentMessageStateTicksViewLP);
		sentMessageStateTicksView.setPadding(0, borderMargin, borderMargin, 0);

		sentMessageStateTicksView.setVisibility(View.GONE);
	}

	/**
	 * The box is 2 * borderMargin plus the icon size, and padding of borderMargin on each side
	 * leaves exactly getReplayButtonSize for the icon. Hidden until secondswork finds at least one
	 * heard message.
	 */
	void addReplayButton() {
		replayButton = new ImageView(getContext());
		replayButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		replayButton.setBackgroundResource(0);
		replayButton.setImageResource(R.drawable.replay_v2);
		MessageTileView.this.addView(replayButton);
		RelativeLayout.LayoutParams replayButtonLP = new RelativeLayout.LayoutParams(
				borderMargin
						* 2
						+ MessageTileDesign.getReplayButtonSize(),
				borderMargin
						* 2
						+ MessageTileDesign.getReplayButtonSize());
		replayButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		replayButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		replayButton.setLayoutParams(replayButtonLP);
		replayButton.setPadding(borderMargin, borderMargin, borderMargin,
				borderMargin);
		replayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LOG_ON)
					Log.d(TAG, "onClick");
				onReplayButtonClick();
			}
		});
		replayButton.setVisibility(View.GONE);
	}

	/**
	 * Same sizing as the replay button, but in the top-right corner. The click sends at most one
	 * stop-playback event per tagged playback, then hands off to onCancelButtonClick.
	 */
	void addCancelButton() {
		cancelButton = new ImageView(getContext());
		cancelButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cancelButton.setBackgroundResource(0);
		cancelButton.setImageResource(R.drawable.cross_white);
		MessageTileView.this.addView(cancelButton);
		RelativeLayout.LayoutParams cancelButtonLP = new RelativeLayout.LayoutParams(
				borderMargin * 2
						+ MessageTileDesign.getCancelButtonSize(),
				borderMargin * 2
						+ MessageTileDesign.getCancelButtonSize());
		cancelButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cancelButton.setLayoutParams(cancelButtonLP);
		cancelButton.setPadding(borderMargin, borderMargin, borderMargin,
				borderMargin);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ANALYTICS_ON) {

					// The tag is null until showPlayingUI(int) or a recording start sets it.
					// Resetting it to -1 after sending means a second tap on the same playback
					// sends no second event.
					if (v.getTag() != null) {
						if ((Integer) v.getTag() == UISTATE_REPLAYING) {

							GAEvent event = new GAEvent();
							event.setScreenName("Chat Screen");
							event.setCategory("Stop Playback");
							event.setAction("Stop Voice Replay");
							GoogleAnalyticsHelper.sendEvent(activity, event);
							v.setTag(-1);
						} else if ((Integer) v.getTag() == UISTATE_PLAYING) {

							GAEvent event = new GAEvent();
							event.setScreenName("Chat Screen");
							event.setCategory("Stop Playback");
							event.setAction("Stop Voice Playback");
							GoogleAnalyticsHelper.sendEvent(activity, event);
							v.setTag(-1);
						}
					}
				}

				if (LOG_ON)
					Log.d(TAG, "onClick");
				// The actual cancel is chosen from uiState, not from the tag.
				onCancelButtonClick();
			}
		});
	}

	/**
	 * Top-left row holding a round dot and the text "REC". It is shown by showRecordingUI and
	 * hidden by the post-recording, playing and default looks.
	 */
	void addRecordingText() {
		recordingTextLayout = new LinearLayout(getContext());
		recordingTextLayout.setOrientation(LinearLayout.HORIZONTAL);

		MessageTileView.this.addView(recordingTextLayout);
		RelativeLayout.LayoutParams recordingTextLayoutLP = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		recordingTextLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		recordingTextLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		recordingTextLayoutLP.setMargins(borderMargin, borderMargin, 0, 0);
		recordingTextLayout.setLayoutParams(recordingTextLayoutLP);

		CircularTextView dot = new CircularTextView(
				recordingTextLayout.getContext());
		// A single space gives the CircularTextView something to draw, so it shows as a plain dot.
		dot.setText(" ");
		recordingTextLayout.addView(dot);
		LinearLayout.LayoutParams dotLP = new LinearLayout.LayoutParams(
				MessageTileDesign.getRecordingDotSize(),
				MessageTileDesign.getRecordingDotSize());
		dotLP.gravity = Gravity.CENTER_VERTICAL;
		dotLP.setMargins(0, 0, MessageTileDesign.getRecordingDotGap(), 0);
		dot.setLayoutParams(dotLP);

		TextView rec = new TextView(recordingTextLayout.getContext());
		rec.setText("REC");
		rec.setTextColor(0xffffffff);
		recordingTextLayout.addView(rec);
	}

	/**
	 * Switches to the playing layout with the REPLAYING tag, then has a new player manager play
	 * the latest heard message.
	 */
	void onReplayButtonClick() {

		if (ANALYTICS_ON) {

			GAEvent event = new GAEvent();
			event.setScreenName("Chat Screen");
			event.setCategory("Listen Voice Msg");
			event.setAction("Replay Voice Msg");
			GoogleAnalyticsHelper.sendEvent(activity, event);
		}

		if (LOG_ON)
			Log.d(TAG, "onReplayButtonClick");

		showPlayingUI(UISTATE_REPLAYING);

		// A fresh manager is created for each playback and replaces the reference that
		// onCancelButtonClick uses.
		voiceMessagePlayerManager = new VoiceMessagePlayerManager(this);
		voiceMessagePlayerManager.playLatestHeardMessage();

	}

	/**
	 * Recording is cancelled through the record manager. Playback and replay both leave uiState at
	 * PLAYING, so either is cancelled through the player manager. In DEFAULT nothing happens.
	 */
	void onCancelButtonClick() {
		if (LOG_ON)
			Log.d(TAG, "onCancelButtonClick");

		if (uiState == UISTATE_RECORDING) {
			voiceMessageRecordManager.cancelRecording();
		} else if (uiState == UISTATE_PLAYING) {
			voiceMessagePlayerManager.cancelPlaying();
		}
	}

	void toggleProfilePicture() {
	}

	/**
	 * While another tile is active this tile is blurred and ignores taps. Otherwise: DEFAULT with
	 * 0 unheard messages starts a recording, DEFAULT with unheard messages plays the oldest one,
	 * RECORDING stops the recording, and PLAYING ignores the tap.
	 */
	void onRootViewClick() {

		if (LOG_ON)
			Log.d(TAG, "onRootViewClick");

		if (!isBlurred()) {

			if (uiState == UISTATE_DEFAULT) {
				// The count comes from the model, which secondswork refreshes, so a poll can
				// switch a tap between recording and playing.
				if (messageTileViewData.getNoOfNewMessages() == 0) {

					// The tap arrives on the UI thread, so this runnable runs at once. uiState is
					// therefore RECORDING before the manager exists and before another tap can be
					// handled.
					// A recording's cancel is no playback stop for the analytics.
					cancelButton.setTag(-1);
					showRecordingUI();
					voiceMessageRecordManager = new VoiceMessageRecordManager(
							this);
					voiceMessageRecordManager.startRecording();

				} else {
					if (ANALYTICS_ON) {
						GAEvent event = new GAEvent();
						event.setScreenName("Chat Screen");
						event.setCategory("Listen Voice Msg");
						event.setAction("Play Voice Msg");
						event.setLabel(String.valueOf(messageTileViewData
								.getNoOfNewMessages()));
						GoogleAnalyticsHelper.sendEvent(activity, event);
					}
					showPlayingUI(UISTATE_PLAYING);

					voiceMessagePlayerManager = new VoiceMessagePlayerManager(
							this);
					voiceMessagePlayerManager.playOldestUnheardMessage();
				}
			} else if (uiState == UISTATE_RECORDING) {
				// This second tap ends the recording that the first tap started.
				voiceMessageRecordManager.stopRecording();
			}
		}
	}

	/**
	 * Replaces the tick view's params with its bare size, centred and unpadded, and tells it to
	 * draw centred. It must run on the UI thread; its callers are already inside UI runnables.
	 */
	private void moveStateIndicatorToCentre() {
		RelativeLayout.LayoutParams sentMessageStateTicksViewLP = new RelativeLayout.LayoutParams(
				MessageTileDesign.getSentMessageTickWidth(),
				MessageTileDesign.getSentMessageTickHeight());
		sentMessageStateTicksViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		sentMessageStateTicksView.setLayoutParams(sentMessageStateTicksViewLP);
		sentMessageStateTicksView.setPadding(0, 0, 0, 0);
		sentMessageStateTicksView.centralize();
	}

	/**
	 * Restores the corner placement used in addSentMessageStateTicksView. The work is posted
	 * through runOnUiThread, so when called on the UI thread it runs at once.
	 */
	public void moveStateIndicatorToTopRight() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams sentMessageStateTicksViewLP = new RelativeLayout.LayoutParams(
						borderMargin
								+ MessageTileDesign.getSentMessageTickWidth(),
						borderMargin
								+ MessageTileDesign.getSentMessageTickHeight());
				sentMessageStateTicksViewLP
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				sentMessageStateTicksViewLP
						.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				sentMessageStateTicksView
						.setLayoutParams(sentMessageStateTicksViewLP);
				sentMessageStateTicksView.setPadding(0, borderMargin,
						borderMargin, 0);
				sentMessageStateTicksView.topRight();
			}
		});

	}

	/**
	 * Toggles this tile between the activated and the default look, but only when no tile is
	 * active or this tile is the active one. Afterwards the ring is reset and sized to the frame.
	 */
	void toggleInnerView() {

		if (LOG_ON)
			Log.d(TAG,
					"innerRelativeLayout.getVisibility() = "
							+ innerRelativeLayout.getVisibility());

		if (activeId < 0 || getId() == activeId) {

			isActive = !isActive;
			if (!isActive) {
				showDefaultUI();
			} else {
				activate();
			}

			donutProgress.setProgress(0);

			// This copies whatever the frame's params hold. That is WRAP_CONTENT until activate or
			// showDefaultUI has set a pixel size.
			donutProgress.getLayoutParams().width = circularframe
					.getLayoutParams().width;

			donutProgress.getLayoutParams().height = circularframe
					.getLayoutParams().height;
		}
	}

	/**
	 * Enlarges and centres the frame, hides the ticks after marking the last message listened,
	 * shows the cancel button and halo, locks scrolling, and claims activeId. It must run on the
	 * UI thread because it touches views directly.
	 */
	public void activate() {

		RelativeLayout.LayoutParams innerRelativeLayoutLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		innerRelativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		innerRelativeLayout.setLayoutParams(innerRelativeLayoutLP);

		circularframe.getLayoutParams().width = MessageTileDesign
				.getThumbnailRecording();
		circularframe.getLayoutParams().height = circularframe
				.getLayoutParams().width;
		RelativeLayout.LayoutParams circularframeLP = (RelativeLayout.LayoutParams) circularframe
				.getLayoutParams();
		circularframeLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		circularframe.setLayoutParams(circularframeLP);

		sentMessageStateTicksView.setVisibility(View.GONE);

		sentMessageStateTicksView.setMessageListened();

		cancelButton.setVisibility(View.VISIBLE);

		haloImageView.setVisibility(View.VISIBLE);
		// Scrolling is locked for as long as a tile is active; only showDefaultUI unlocks it.
		LockableScrollView.setScrollingEnabled(false);

		timeCounter = 0;
		timeCounterTextView.setVisibility(View.VISIBLE);

		lastInteractionTimeTextView.setVisibility(View.GONE);

		newMessageCountRelativeLayout.setVisibility(View.GONE);

		// Claiming activeId before blurOthers means the other tiles' toggleInnerView calls are
		// ignored until showDefaultUI resets it to -1.
		activeId = getId();

		blurOthers();
	}

	/**
	 * Everything runs in one UI runnable, so uiState becomes RECORDING together with the layout
	 * change. The ticks are set to sending but stay hidden until showPostRecordingUI shows them.
	 */
	public void showRecordingUI() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				uiState = UISTATE_RECORDING;

				RelativeLayout.LayoutParams innerRelativeLayoutLP = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				innerRelativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				innerRelativeLayout.setLayoutParams(innerRelativeLayoutLP);

				circularframe.getLayoutParams().width = MessageTileDesign
						.getThumbnailRecording();
				circularframe.getLayoutParams().height = circularframe
						.getLayoutParams().width;
				RelativeLayout.LayoutParams circularframeLP = (RelativeLayout.LayoutParams) circularframe
						.getLayoutParams();
				circularframeLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				circularframe.setLayoutParams(circularframeLP);

				// The same margin as at construction, so the ring stroke surrounds the picture in
				// the larger recording frame.
				FrameLayout.LayoutParams profilePicLP = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				int margin = MessageTileDesign.getThumbnailRecordingMargin();
				profilePicLP.setMargins(margin, margin, margin, margin);
				profilePic.setLayoutParams(profilePicLP);

				sentMessageStateTicksView.setMessageStateSending();
				sentMessageStateTicksView.setVisibility(View.GONE);

				moveStateIndicatorToCentre();

				replayButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);

				haloImageView.setVisibility(View.VISIBLE);
				LockableScrollView.setScrollingEnabled(false);

				recordingTextLayout.setVisibility(View.VISIBLE);
				donutProgress.setVisibility(View.VISIBLE);

				timeCounter = 0;
				timeCounterTextView.setVisibility(View.VISIBLE);

				lastInteractionTimeTextView.setVisibility(View.GONE);

				newMessageCountRelativeLayout.setVisibility(View.GONE);

				activeId = getId();

				blurOthers();
			}
		});
	}

	/**
	 * Hides the recording widgets and shows the centred ticks and the white overlay. uiState is
	 * left unchanged; it stays RECORDING until showDefaultUI.
	 */
	public void showPostRecordingUI() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				donutProgress.setVisibility(View.GONE);

				moveStateIndicatorToCentre();

				sentMessageStateTicksView.setVisibility(View.VISIBLE);

				cancelButton.setVisibility(View.GONE);

				haloImageView.setVisibility(View.GONE);

				timeCounterTextView.setVisibility(View.GONE);

				lastInteractionTimeTextView.setVisibility(View.VISIBLE);

				recordingTextLayout.setVisibility(View.GONE);

				profilePicWhiteOverlay.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Sets uiState to PLAYING for both first playback and replay, and shows the enlarged frame,
	 * ring, halo and counter. The tag from the int overload is what tells playback and replay
	 * apart.
	 */
	public void showPlayingUI() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				uiState = UISTATE_PLAYING;

				RelativeLayout.LayoutParams innerRelativeLayoutLP = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				innerRelativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				innerRelativeLayout.setLayoutParams(innerRelativeLayoutLP);

				circularframe.getLayoutParams().width = MessageTileDesign
						.getThumbnailRecording();
				circularframe.getLayoutParams().height = circularframe
						.getLayoutParams().width;
				RelativeLayout.LayoutParams circularframeLP = (RelativeLayout.LayoutParams) circularframe
						.getLayoutParams();
				circularframeLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				circularframe.setLayoutParams(circularframeLP);

				FrameLayout.LayoutParams profilePicLP = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				int margin = MessageTileDesign.getThumbnailRecordingMargin();
				profilePicLP.setMargins(margin, margin, margin, margin);
				profilePic.setLayoutParams(profilePicLP);

				sentMessageStateTicksView.setVisibility(View.GONE);

				cancelButton.setVisibility(View.VISIBLE);

				haloImageView.setVisibility(View.VISIBLE);
				LockableScrollView.setScrollingEnabled(false);

				donutProgress.setVisibility(View.VISIBLE);

				recordingTextLayout.setVisibility(View.GONE);

				timeCounter = 0;
				timeCounterTextView.setVisibility(View.VISIBLE);

				lastInteractionTimeTextView.setVisibility(View.GONE);

				newMessageCountRelativeLayout.setVisibility(View.GONE);

				replayButton.setVisibility(View.GONE);

				activeId = getId();

				blurOthers();
			}
		});
	}

	/**
	 * The tag is set on the calling thread before the layout change is posted, so it is in place
	 * before any cancel tap can be handled.
	 */
	public void showPlayingUI(final int cancelUIState) {

		// the cancel button reports which kind of playback it stops
		cancelButton.setTag(cancelUIState);

		showPlayingUI();

	}

	/**
	 * Two runnables posted in order. Views are restored first, and uiState returns to DEFAULT only
	 * in the second, so the first runs while the previous state is still set. From the UI thread
	 * both run at once.
	 */
	public void showDefaultUI() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				RelativeLayout.LayoutParams innerRelativeLayoutLP = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				innerRelativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);

				innerRelativeLayout.setLayoutParams(innerRelativeLayoutLP);

				circularframe.getLayoutParams().width = MessageTileDesign
						.getThumbnailNormal();
				circularframe.getLayoutParams().height = circularframe
						.getLayoutParams().width;
				RelativeLayout.LayoutParams circularframeLP = (RelativeLayout.LayoutParams) circularframe
						.getLayoutParams();
				// Taking off CENTER_IN_PARENT leaves the CENTER_HORIZONTAL rule from
				// addCircularFrame, so the normal-size frame returns to the top of the inner
				// layout above the name.
				circularframeLP.removeRule(RelativeLayout.CENTER_IN_PARENT);
				circularframe.setLayoutParams(circularframeLP);

				FrameLayout.LayoutParams profilePicLP = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				profilePicLP.setMargins(0, 0, 0, 0);
				profilePic.setLayoutParams(profilePicLP);

				donutProgress.setVisibility(View.GONE);

				// The ticks are made visible even when secondswork has not yet found a sent
				// message; its next poll hides them again if there is none.
				sentMessageStateTicksView.setVisibility(View.VISIBLE);
				moveStateIndicatorToTopRight();

				cancelButton.setVisibility(View.GONE);

				haloImageView.setVisibility(View.GONE);
				LockableScrollView.setScrollingEnabled(true);

				timeCounterTextView.setVisibility(View.GONE);

				if (messageTileViewData.getLastActivityTime() != null) {
					lastInteractionTimeTextView.setVisibility(View.VISIBLE);
				} else {
					lastInteractionTimeTextView.setVisibility(View.GONE);
				}

				recordingTextLayout.setVisibility(View.GONE);

				if (messageTileViewData.getNoOfNewMessages() > 0)
					newMessageCountRelativeLayout.setVisibility(View.VISIBLE);
				else
					newMessageCountRelativeLayout.setVisibility(View.GONE);

				// Releasing activeId lets any tile toggle again; every tile then drops its blur,
				// this one included.
				activeId = -1;

				profilePicWhiteOverlay.setVisibility(View.GONE);

				removeBlurFromOthers();
			}
		});

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uiState = UISTATE_DEFAULT;
			}
		});

	}

	/**
	 * A java.util.Timer thread adds 1 to the bar's progress every 1000 ms, starting at once. Each
	 * call replaces the timer field.
	 */
	public void startPB(final ProgressBar progressBar) {
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				progressBar.setProgress(progressBar.getProgress() + 1);
			}
		}, 0, 1000);

	}

	/**
	 * Requires a prior startPB, since timer is assigned only there. It cancels that timer and
	 * zeroes the bar.
	 */
	public void stopPB(final ProgressBar progressBar) {
		progressBar.clearAnimation();
		timer.cancel();
		progressBar.setProgress(0);
	}

	private void initializeLayout() {

		showDefaultUI();

		initLayout = true;
	}

	/**
	 * The first layout pass applies the default look. Every pass then sets this tile's params to a
	 * square half the screen wide, e.g. 540 x 540 px on a 1080 px screen.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (!initLayout) {
			initializeLayout();
		}

		getLayoutParams().width = screenWidth / 2;
		getLayoutParams().height = getLayoutParams().width;

	}

	/**
	 * Intended for a thread other than the UI thread. The MessageMonitor query runs on the caller,
	 * and every view and model update is posted to the UI thread. Nothing is queried while
	 * recording or playing.
	 */
	public void secondswork() {

		if (uiState == UISTATE_DEFAULT) {

			final MessageMonitor messageMonitor = new MessageMonitor(activity,
					messageTileViewData.getPhoneNumber());
			final MessageMonitorData messageMonitorData = messageMonitor.work();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A tap may have started recording or playing since the check above.
					if (uiState != UISTATE_DEFAULT) {
						return;
					}

					// With no last interaction the time text is cleared and hidden, not left
					// showing a stale value.
					if (messageMonitorData.lastInteractionMessage != null) {

						messageTileViewData
								.setLastActivityTime(messageMonitorData.lastInteractionMessage
										.getDate());

						// The refreshed time is formatted with relativeTime, while the constructor
						// used relativeTimeWithNoOffset.
						lastInteractionTimeTextView.setText(TimeHelper
								.relativeTime(
										MessageTileView.this.activity,
										messageTileViewData
												.getLastActivityTime()));
						lastInteractionTimeTextView
								.setVisibility(View.VISIBLE);
					}

					else {
						lastInteractionTimeTextView.setText("");
						lastInteractionTimeTextView.setVisibility(View.GONE);
					}

					if (messageMonitorData.lastSentMessage != null) {

						// status codes: 4 sent, 444 failed, 7 delivered, 9 listened
						switch (messageMonitorData.lastSentMessage.getStatus()) {
						case 4:
							sentMessageStateTicksView.setMessageSent();
							break;

						case 444:
							sentMessageStateTicksView.setMessageStateFailed();
							break;

						case 7:
							sentMessageStateTicksView.setMessageDelivered();
							break;

						case 9:
							sentMessageStateTicksView.setMessageListened();
							break;

						}

						// Any other status leaves the ticks as they were but still shows them.
						sentMessageStateTicksView.setVisibility(View.VISIBLE);

					} else {
						sentMessageStateTicksView.setVisibility(View.GONE);
					}

					// Storing the count here is what onRootViewClick and showDefaultUI read to
					// choose between recording and playing and to show the bubble.
					messageTileViewData
							.setNoOfNewMessages(messageMonitorData.noOfUnHeardMessages);

					newMessageCountCircularTextView
							.setText(messageMonitorData.noOfUnHeardMessages
									+ "");
					// The oldest unheard message is kept only while the count is positive, and
					// cleared to null at 0.
					if (messageMonitorData.noOfUnHeardMessages > 0) {
						newMessageCountRelativeLayout.setVisibility(View.VISIBLE);
						messageTileViewData
								.setOldestUnHeardMessage(messageMonitorData.oldestUnHeardMessage);
					} else {
						newMessageCountRelativeLayout.setVisibility(View.GONE);
						messageTileViewData.setOldestUnHeardMessage(null);
					}

					// The latest heard message and the replay button follow the heard count the
					// same way: set and shown above 0, cleared and hidden at 0.
					if (messageMonitorData.noOfHeardMessages > 0) {
						replayButton.setVisibility(View.VISIBLE);
						messageTileViewData
								.setLatestHeardMessage(messageMonitorData.latestHeardMessage);
					} else {
						replayButton.setVisibility(View.GONE);
						messageTileViewData.setLatestHeardMessage(null);
					}
				}
			});
		}
	}

	public void sendFailedMessage(MessageFile ms) {

		File okdir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ok/");

		if (LOG_ON)
			Log.d(TAG,
					"filepath = "
							+ Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/ok/");
		if (LOG_ON)
			Log.d(TAG, "okdir = " + okdir.exists());

		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/ok/"
				+ ms.getReceiver()
				+ "/"
				+ ms.getFileName();
		File receiverdir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ok/" + ms.getReceiver() + "/");

		if (LOG_ON)
			Log.d(TAG,
					"filepath = "
							+ Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/ok/"
							+ ms.getReceiver() + "/");
		if (LOG_ON)
			Log.d(TAG, "receiverdir = " + receiverdir.exists());
		File f = new File(filepath);
		if (LOG_ON)
			Log.d(TAG, "filepath = " + filepath);
		if (LOG_ON)
			Log.d(TAG, "f = " + f.exists());

		String newFilePath = FileHelper.rename(filepath, 3);

		UploadFileAsync uploadFileAsync = new UploadFileAsync(getContext(),
				null, newFilePath, OKConfig.getParam("MY_PHONE_NUMBER"),
				ms.getReceiver(), ms.getDuration(), 0);
		uploadFileAsync.execute("");
	}

	private void checkMessages() {
	}

	/**
	 * Pads the counter as seconds: 7 gives "00:07" and 42 gives "00:42". Any value of three or
	 * more characters, such as 120, gives "....".
	 */
	private String getFormatedTimeCounter() {
		String s = String.valueOf(timeCounter);
		s = s.trim();
		switch (s.length()) {
		case 1:
			s = "00:0" + s;
			break;

		case 2:
			s = "00:" + s;
			break;

		default:
			s = "....";
			break;
		}

		return s;
	}

	/**
	 * Requires the tile to sit directly in a GridLayout whose children are all TileViews.
	 * Otherwise the casts throw, and a detached tile has no parent at all.
	 */
	private void blurOthers() {
		GridLayout gridLayout = (GridLayout) getParent();
		for (int i = 0; i < gridLayout.getChildCount(); i++) {

			TileView v = (TileView) gridLayout.getChildAt(i);

			// Tiles are matched by view id, so this tile is the only one left unblurred.
			if (v.getId() != getId()) {
				v.blur();
			}
		}
	}

	/**
	 * Same parent precondition as blurOthers. Here every child has its blur removed, including
	 * this tile.
	 */
	private void removeBlurFromOthers() {
		GridLayout gridLayout = (GridLayout) getParent();
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
			TileView v = (TileView) gridLayout.getChildAt(i);
			v.removeBlur();
		}
	}

	/**
	 * The activity is used for runOnUiThread, analytics and time formatting, so replacing it
	 * changes where later UI work is posted.
	 */
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Exposes the counter text, the ring and the count bubble to the code that drives them during
	 * recording and playback.
	 */
	public TextView getTimeCounterTextView() {
		return timeCounterTextView;
	}

	public DonutProgress getDonutProgress() {
		return donutProgress;
	}

	/**
	 * @return the messageTileViewData
	 */
	public MessageTileViewData getMessageTileViewData() {
		return messageTileViewData;
	}

	public CircularTextView getNewMessageCountCircularTextView() {
		return newMessageCountCircularTextView;
	}

}
