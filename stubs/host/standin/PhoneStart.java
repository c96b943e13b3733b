/*
 * The README's start command: the phone's stand-in starts the app as a phone's home screen would.
 * It starts the stand-in servers, answers the store's billing bind with the billing stand-in,
 * launches the manifest's launcher activity, follows the activities it starts, runs the services
 * they start, plays the GL thread's part for the game's view, and prints each screen. The system
 * property phone.actions lists what the user does next, phone.obb a folder of expansion files
 * that the store delivered earlier, and phone.prices what the stores sell (see README).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.briderex.sys.XSysAudioStreamer;
import com.google.android.vending.expansion.downloader.Helpers;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    private final Deque<ActivityController<? extends Activity>> mTask = new ArrayDeque<>();
    private final java.util.Set<android.app.Notification> mNotified = new java.util.HashSet<>();
    /** The engine's streamed sounds, by stream pointer (a new one for each sound). */
    private final Map<Long, MediaPlayer> mSounds = new LinkedHashMap<>();
    private long mLastStream = 0;

    @Test
    public void start() throws Exception {
        Phone.setUp();
        deliverExpansionFiles(System.getProperty("phone.obb"));
        GameServer.start();
        AdServer.start();
        sell(new PlayBilling().answerBinds(Phone.app()), System.getProperty("phone.prices", ""));

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Phone.app().getPackageName());
        ResolveInfo launcher = Phone.app().getPackageManager().resolveActivity(home, 0);
        home.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        System.out.println("\n== Home screen: launching " + launcher.activityInfo.name);
        open(home);
        for (String action : System.getProperty("phone.actions", "").split(";")) {
            if (!action.isBlank()) {
                System.out.println("\n== User: " + action.trim());
                act(action.trim());
                follow();
            }
        }
        System.out.println("\n== Leaving the app");
        while (!mTask.isEmpty()) {
            close(mTask.pop());
        }
    }

    /** The store delivered these expansion files earlier: each file in the folder is linked into the app's expansion folder. */
    private static void deliverExpansionFiles(String folder) throws Exception {
        if (folder == null) {
            return;
        }
        Path obb = Files.createDirectories(Paths.get(Helpers.getSaveFilePath(Phone.app())));
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(folder))) {
            for (Path file : files) {
                if (Files.isRegularFile(file)) {
                    Files.createSymbolicLink(obb.resolve(file.getFileName()), file.toAbsolutePath());
                    System.out.println("(phone: expansion file " + file.getFileName() + ", " + Files.size(file) + " bytes)");
                }
            }
        }
    }

    /** The build's store sells these products ("SKU=PRICE,..."): Google Play's, or Amazon's on Amazon builds. */
    private static void sell(PlayBilling play, String prices) {
        for (String product : prices.split(",")) {
            String[] skuPrice = product.split("=", 2);
            if (skuPrice.length == 2) {
                String sku = skuPrice[0].trim(), price = skuPrice[1].trim();
                play.prices.put(sku, price);
                PurchasingManager.store.items.put(sku, new Item(sku, price, sku, ""));
            }
        }
    }

    /** Tells whether each of the engine's sounds plays. */
    private void tellSounds() {
        for (Map.Entry<Long, MediaPlayer> sound : mSounds.entrySet()) {
            ShadowMediaPlayer.State state = shadowOf(sound.getValue()).getState();
            System.out.println("(sound: stream " + sound.getKey() + (state == ShadowMediaPlayer.State.STARTED ? " plays)"
                    : state == ShadowMediaPlayer.State.PAUSED ? " is paused)" : " has stopped)"));
        }
    }

    private Activity front() {
        return mTask.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!mTask.isEmpty()) {
            mTask.peek().pause();
        }
        mTask.push(Phone.launch(cls, intent));
        if (findGlView() != null) {
            DisplayMetrics screen = front().getResources().getDisplayMetrics();
            System.out.println("(GL thread: surface " + screen.widthPixels + "x" + screen.heightPixels + ", 3 frames)");
            Phone.surface(findGlView(), screen.widthPixels, screen.heightPixels);
            Phone.frames(findGlView(), 3);
        }
        follow();
    }

    /** Shows the screen, then follows the activities and services that it started. */
    private void follow() throws Exception {
        Phone.settle();
        if (findGlView() != null) {
            Phone.frames(findGlView(), 1);
        }
        System.out.print(Phone.describe(front(), topDialog()));
        for (android.app.Notification shown : shadowOf(Phone.app().getSystemService(android.app.NotificationManager.class))
                .getAllNotifications()) {
            if (mNotified.add(shown)) {
                System.out.println("  notification: " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + ": " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        Intent next;
        while ((next = shadowOf(Phone.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(Phone.app().getPackageName())) {
                if (front().isFinishing()) {
                    close(mTask.pop());
                }
                System.out.println("\n== Starting " + next.getComponent().getClassName());
                open(next);
                return;
            }
            System.out.println("(opens in another app: " + next.getAction() + " " + next.getData() + ")");
        }
        if (front().isFinishing() && mTask.size() > 1) {
            close(mTask.pop());
            mTask.peek().resume().topActivityResumed(true);
            System.out.println("\n== Back to " + front().getClass().getSimpleName());
            follow();
        }
    }

    /** The front activity's dialog on top of the screen, or null. */
    private Dialog topDialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            android.content.Context owner = dialog.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == front()) {
                return dialog;
            }
        }
        return null;
    }

    private void close(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
    }

    private GLSurfaceView findGlView() {
        return Phone.find(front().getWindow().getDecorView(), GLSurfaceView.class);
    }

    /** One thing the user (or the phone) does. */
    private void act(String action) throws Exception {
        String[] part = action.split(":", 2);
        String arg = part.length > 1 ? part[1] : "";
        switch (part[0]) {
            case "frames":
                Phone.frames(findGlView(), Integer.parseInt(arg));
                break;
            case "touch": {
                String[] xy = arg.split(",");
                float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                long now = SystemClock.uptimeMillis();
                findGlView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                findGlView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                Thread.sleep(200);
                break;
            }
            case "dialog":
                // What the engine does when the player taps its store or a failed purchase returns.
                front().getClass().getMethod("displayDialog", int.class).invoke(front(), Integer.parseInt(arg));
                break;
            case "click": {
                Dialog dialog = topDialog();
                View root = dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
                View button = Phone.find(root, view -> view.isShown() && (arg.equals(Phone.idName(view))
                        || view instanceof TextView && arg.contentEquals(((TextView) view).getText())));
                if (button == null) {
                    System.out.println("(nothing named " + arg + " on the screen)");
                } else {
                    button.performClick();
                }
                break;
            }
            case "sound": {
                // What the engine does to play a streamed sound: a player for the name, then start.
                long stream = ++mLastStream;
                MediaPlayer player = XSysAudioStreamer.getStreamer().getMediaPlayer(arg, stream);
                System.out.println("(engine: stream " + stream + ", " + arg + ": "
                        + (player != null ? "player opened)" : "no player opened)"));
                if (player != null) {
                    mSounds.put(stream, player);
                    XSysAudioStreamer.getStreamer().start(player, 0);
                }
                break;
            }
            case "push": {
                // The push server delivers a message: "push:<text>" or "push:<text>:<coins>".
                String[] message = arg.split(":");
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .addCategory(Phone.app().getPackageName()).setPackage(Phone.app().getPackageName())
                        .putExtra("msg", message[0]);
                if (message.length > 1) {
                    push.putExtra("coins", message[1]);
                }
                Phone.app().sendBroadcast(push);
                Phone.settle();
                break;
            }
            case "link": {
                // The page in the front WebView follows a link; its WebViewClient decides what happens.
                WebView web = Phone.find(front().getWindow().getDecorView(), WebView.class);
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg)) {
                    web.loadUrl(arg);
                }
                break;
            }
            case "video-end": {
                VideoView video = Phone.find(front().getWindow().getDecorView(), VideoView.class);
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                Phone.settle();
                break;
            }
            case "back":
                front().onBackPressed();
                break;
            case "home":
                mTask.peek().pause().stop();
                tellSounds();
                break;
            case "return":
                mTask.peek().restart().start().resume().topActivityResumed(true);
                tellSounds();
                break;
            case "wait":
                // Two seconds pass: background work finishes, and so does a sound (one second each).
                Phone.settle();
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                Phone.settle();
                break;
            default:
                System.out.println("(unknown action " + action + ")");
        }
        Phone.idle();
    }
}
