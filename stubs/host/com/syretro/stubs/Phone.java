// The phone that runs the app, on the Robolectric host: it plays Android's part and no more. It
// starts the launcher activity of the manifest, pumps the main looper, starts the activities and
// services the app asks for and hands activity results back, and gives the phone's stand-ins:
// the contacts and call-log providers (PhoneBook), the microphone (Microphone), media playback,
// the SMS radio, push delivery and notifications. The user's taps and typing come as steps, one
// a line, from the file named by -Dsteps (see README); after each step it prints the screen's
// visible texts, and writes a PNG for each screenshot step.
package com.syretro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretro.SyreTroApplication;
import com.syretro.config.OKConfig;
import com.syretro.gcm.GCMCustomListenerService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the app's back stack as the deque of Screen records, newest on top, each holding its
 * controller, starting intent and request code. Every pump slice advances the main looper to the
 * wall clock, then starts any queued services, pushes any queued activities, pops finished ones
 * and hands back their results, and prints new toasts, notifications and changes in the MQTT link.
 * perform turns one step line into a click, some typing or a system event on the top screen. After
 * each step, steps pumps again and prints the screen only if its text changed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Microphone.class)
public class Phone {

    static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    private final List<String> shownNotifications = new ArrayList<>();
    private Application app;
    private int toastsShown = 0;
    private int startId = 0;
    private String lastScreen = "";
    private ShadowActivity.IntentForResult permissionRequest;
    private String mqttState = "not connected";
    private long lastPump = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        File steps = new File(System.getProperty("steps")).getAbsoluteFile();
        play(Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8), steps.getParentFile());
    }

    /**
     * Starts the app and carries out the steps; files that the steps name are found in dir.
     */
    public void play(List<String> steps, File dir) throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo((int) playingTime(dataSource), 0));
        String contacts = null;
        String calls = null;
        for (String step : steps) {
            String[] words = step.trim().split("\\s+", 2);
            if (words[0].equals("contacts")) contacts = new File(dir, words[1]).getPath();
            if (words[0].equals("calls")) calls = new File(dir, words[1]).getPath();
        }
        PhoneBook.install(contacts, calls);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launch " + launcher.getComponent().getShortClassName());
        Screen main = new Screen();
        main.intent = launcher;
        main.requestCode = -1;
        main.controller = Robolectric.buildActivity(activityClass(launcher.getComponent()), launcher).setup();
        screens.push(main);
        pump(500);
        printScreen(true);
        steps(steps);
        List<String> screenViews = new ArrayList<>();
        for (Map<String, String> hit : ((SyreTroApplication) app).getDefaultTracker().hits) {
            if ("screenview".equals(hit.get("t"))) screenViews.add(hit.get("cd"));
        }
        say("(analytics screen views: " + screenViews + ")");
        say("end of steps");
    }

    /**
     * Carries out more steps on the running app.
     */
    public void steps(List<String> steps) throws Exception {
        for (String step : steps) {
            step = step.trim();
            if (step.isEmpty() || step.startsWith("#") || step.startsWith("contacts ") || step.startsWith("calls ")) {
                continue;
            }
            say("> " + step);
            if (screens.isEmpty()) {
                say("(the app is closed)");
                continue;
            }
            perform(step);
            pump(300);
            printScreen(false);
        }
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    public String screenText() {
        if (screens.isEmpty()) return "";
        StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]");
        visibleTexts(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private void perform(String step) throws Exception {
        String[] words = step.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        Activity top = top();
        switch (words[0]) {
            case "type": {
                String[] idText = arg.split("\\s+", 2);
                ((EditText) view(idText[0])).setText(idText.length > 1 ? idText[1] : "");
                break;
            }
            case "otp":
                ((EditText) view(arg)).setText(printedOtp());
                break;
            case "click":
                view(arg).performClick();
                break;
            case "tap":
                tap(findText(top.getWindow().getDecorView(), arg));
                break;
            case "tile":
                tile(Integer.parseInt(arg)).performClick();
                break;
            case "press": {
                String[] drawableTile = arg.split("\\s+");
                View button = findImage(drawableTile.length > 1 ? tile(Integer.parseInt(drawableTile[1])) : top.getWindow().getDecorView(), drawableTile[0]);
                if (button == null) throw new IllegalStateException("no visible image " + arg);
                button.performClick();
                break;
            }
            case "index":
                index(arg.charAt(0));
                break;
            case "search":
                searchFor(top.getWindow().getDecorView(), arg);
                break;
            case "back":
                top.onBackPressed();
                break;
            case "home":
                screens.peek().controller.pause().stop();
                break;
            case "open":
                screens.peek().controller.restart().resume();
                break;
            case "allow":
            case "deny":
                answerPermissions(top, words[0].equals("allow"));
                break;
            case "sms":
                smsResult(arg);
                break;
            case "push":
                push(arg);
                break;
            case "broker":
                backend("/_broker/" + arg);
                break;
            case "wait":
                pump((long) (Double.parseDouble(arg) * 1000));
                break;
            case "await":
                long end = System.currentTimeMillis() + 60000;
                while (!screenText().contains(arg)) {
                    if (System.currentTimeMillis() > end) throw new IllegalStateException("no \"" + arg + "\" on the screen within 60 s");
                    pump(200);
                }
                break;
            case "screenshot":
                screenshot(arg);
                break;
            case "files":
                listFiles(new File(Environment.getExternalStorageDirectory(), "ok"), "");
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    // ------------------------------------------------------------ Android's part

    /**
     * Runs the main looper for about this long in step with the clock, and meanwhile starts the
     * services and activities the app asks for and closes the finished ones.
     */
    private void pump(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // the main looper's clock keeps step with the real one, which the app's threads use
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastPump)));
            lastPump = now;
            startServices();
            startActivities();
            closeFinishedActivities();
            printToastsAndNotifications();
            MqttClient client = ((SyreTroApplication) app).getMqttClient();
            String state = client != null && client.isConnected() ? "connected to " + client.getServerURI() + " as " + client.getClientId() : "not connected";
            if (!state.equals(mqttState)) say("(MQTT " + (mqttState = state) + ")");
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                say("(service " + intent.getComponent().getShortClassName() + " starts)");
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) app.getClassLoader().loadClass(name);
                service = Robolectric.buildService(type, intent).create().get();
                // A service stays in this map and in running for the whole run, so a later start
                // reaches the same instance. Nothing here destroys it after stopSelf or
                // stopService, unlike Android, which destroys a stopped service and creates a new
                // one on the next start.
                services.put(name, service);
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = intent.getComponent();
                running.add(info);
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void startActivities() throws Exception {
        ShadowActivity.IntentForResult started;
        while (!screens.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            Intent intent = started.intent;
            ComponentName component = intent.getComponent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = started;
                say("(the system asks: allow " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + "?)");
                continue;
            }
            // No other app is launched, unlike Android, which would start the matching activity
            // elsewhere or tell the app that none exists. The intent is only printed, and a start
            // for a result is answered at once with RESULT_CANCELED and no data.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                say("(opens outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "") + ")");
                if (started.requestCode >= 0) {
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            // Launch modes and intent flags such as clear-top or single-top are ignored here,
            // unlike Android. Every in-app start builds and pushes a new instance, even of an
            // activity already on the stack.
            screens.peek().controller.pause();
            Screen screen = new Screen();
            screen.intent = intent;
            screen.requestCode = started.requestCode;
            screen.controller = Robolectric.buildActivity(activityClass(component), intent).setup();
            screens.peek().controller.stop();
            screens.push(screen);
        }
    }

    private void closeFinishedActivities() {
        // Only the top screen is checked, so an activity that finishes while covered stays alive
        // until everything above it has closed. Android destroys it while it is still covered.
        while (screens.size() > 0 && top().isFinishing()) {
            Screen done = screens.pop();
            Activity finished = done.controller.get();
            done.controller.pause().stop().destroy();
            if (screens.isEmpty()) {
                say("(the app closed)");
                return;
            }
            Screen caller = screens.peek();
            if (done.requestCode >= 0) {
                shadowOf(caller.controller.get()).receiveResult(done.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            if (!caller.controller.get().isFinishing()) {
                caller.controller.restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(ComponentName component) throws ClassNotFoundException {
        return (Class<? extends Activity>) app.getClassLoader().loadClass(component.getClassName());
    }

    /**
     * The system's permission dialog: the user allows or denies all that the screen asked for;
     * the answer comes back as Android sends it, as the result of the request.
     */
    private void answerPermissions(Activity activity, boolean allow) {
        if (permissionRequest == null) throw new IllegalStateException("no permission was asked for");
        String[] permissions = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) shadowOf(app).grantPermissions(permissions);
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(permissionRequest.intent, Activity.RESULT_OK, answer);
        permissionRequest = null;
    }

    /**
     * The SMS radio: the last text sent is reported as sent ("ok") or failed ("fail").
     */
    private void smsResult(String outcome) {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms == null) throw new IllegalStateException("no SMS was sent");
        say("(SMS to " + sms.getDestinationAddress() + ": " + sms.getText() + ")");
        PendingIntent sent = sms.getSentIntent();
        int code = outcome.equals("ok") ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        // Only the sent intent is fired, as an ordered broadcast to the app, with RESULT_OK for ok
        // or RESULT_ERROR_GENERIC_FAILURE otherwise. The delivery intent, which Android fires when
        // a delivery report arrives, is never fired.
        app.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, code, null, null);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * The push service: "sync" delivers the push that the backend has for this device's
     * registration id once a contact sync job is done; "voice <file>" tells of a voice message.
     */
    private void push(String what) throws Exception {
        Bundle data = new Bundle();
        String[] words = what.split("\\s+", 2);
        if (words[0].equals("sync")) {
            String registrationId = app.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE).getString("MY_GCM_REG_ID", "");
            JSONObject push = new JSONObject(backend("/_push/sync?to=" + URLEncoder.encode(registrationId, "UTF-8")));
            if (!push.has("jobid")) return;
            for (java.util.Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putString(key, push.getString(key));
            }
        } else {
            data.putString("type", "voice");
            data.putString("filename", words[1]);
        }
        // Each push builds a fresh listener service that is never destroyed. It always passes this
        // fixed string as the sender, where a real push passes the sender the message came from.
        Robolectric.buildService(GCMCustomListenerService.class).create().get().onMessageReceived("YOUR_GCM_SENDER_ID", data);
    }

    /**
     * Media durations come from this method, not from decoding as Android's MediaPlayer does. For
     * a file, the size minus the 44-byte WAV header is read as 8-bit mono samples at
     * Microphone.RATE, so 8044 bytes give 1000 ms, with at least 100 ms. Any other source, or a
     * path that is not a file, plays for 300 ms.
     */
    private static long playingTime(Object dataSource) {
        try {
            Field field = dataSource.getClass().getDeclaredField("dataSource");
            field.setAccessible(true);
            File file = new File(String.valueOf(field.get(dataSource)));
            if (file.isFile()) {
                try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                    return Math.max(100, (wav.length() - 44) * 1000 / Microphone.RATE);
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            // not a file of the microphone's: a short sound
        }
        return 300;
    }

    // ------------------------------------------------------------ the user's part

    private View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = top().findViewById(id);
        if (view == null) throw new IllegalStateException("no view " + idName + " on this screen");
        return view;
    }

    private ViewGroup tile(int n) {
        ViewGroup grid = (ViewGroup) view("tile_grid");
        return (ViewGroup) grid.getChildAt(n - 1);
    }

    private void tap(View view) {
        if (view == null) throw new IllegalStateException("no such text on the screen");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Touches the alphabet index bar at a letter, shows the screen while it is held, and lets go.
     */
    private void index(char letter) throws Exception {
        View bar = view("indexer_layout");
        String alphabet = "+#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        float slot = (float) ((ViewGroup) bar).getChildAt(0).getHeight();
        float y = (alphabet.indexOf(Character.toUpperCase(letter)) + 0.5f) * slot;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        pump(300);
        say(screenText());
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 5, y, 0));
    }

    private void searchFor(View root, String query) {
        if (root instanceof android.support.v7.widget.SearchView) {
            ((android.support.v7.widget.SearchView) root).setQuery(query, false);
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                searchFor(((ViewGroup) root).getChildAt(i), query);
            }
        }
    }

    private static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findImage(View root, String drawable) {
        if (root instanceof ImageView && root.isShown() && drawable.equals(drawableName((ImageView) root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findImage(((ViewGroup) root).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String drawableName(ImageView image) {
        try {
            Field field = ImageView.class.getDeclaredField("mResource");
            field.setAccessible(true);
            int id = field.getInt(image);
            return id == 0 || image.getDrawable() == null ? null : app.getResources().getResourceEntryName(id);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The OTP that the backend printed for this phone's number, read from its console log.
     */
    private String printedOtp() throws IOException {
        String number = OKConfig.getParam(OKConfig.MY_COUNTRY_CODE).replaceAll("[^0-9]", "") + " " + OKConfig.getParam(OKConfig.MY_PHONE_NUMBER_WITHOUT_CODE);
        Matcher m = Pattern.compile("OTP for \\+" + Pattern.quote(number) + ": (\\d+)").matcher(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.log", "target/backend.log"))), StandardCharsets.UTF_8));
        String otp = null;
        while (m.find()) otp = m.group(1);
        if (otp == null) throw new IllegalStateException("the backend printed no OTP for " + number);
        return otp;
    }

    private static String backend(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + System.getProperty("syretro.host") + path).openConnection();
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        say("(backend: " + reply + ")");
        return reply;
    }

    // ------------------------------------------------------------ what the user sees

    private void printToastsAndNotifications() {
        if (toastsShown < ShadowToast.shownToastCount()) {
            toastsShown = ShadowToast.shownToastCount();
            say("(toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " ") + ")");
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!shownNotifications.contains(text + notification.when)) {
                shownNotifications.add(text + notification.when);
                say("(notification: " + text + ")");
            }
        }
    }

    private void printScreen(boolean always) {
        String text = screenText();
        if (always || !text.equals(lastScreen) && !text.isEmpty()) {
            say(text);
        }
        lastScreen = text;
    }

    private void visibleTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = "(" + ((EditText) view).getHint() + ")";
            if (text != null && text.length() > 0) out.append(" | ").append(text.toString().replace("\n", " "));
        } else if (view instanceof ImageView) {
            String name = drawableName((ImageView) view);
            if (name != null) out.append(" [").append(name).append(((ImageView) view).getAlpha() < 1 ? " faded" : "").append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void screenshot(String name) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("(screenshot " + file.getAbsolutePath() + ")");
    }

    /**
     * Lists the app's message folders on the phone's storage.
     */
    private static void listFiles(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            say(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
            listFiles(file, indent + "  ");
        }
    }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
