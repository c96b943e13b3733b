/*
 * Drives the shell and the game activity through launch, GL surface frames, touches, dialogs and
 * pause/resume. It checks the results in the files directory, in the started activities, and in
 * the engine log lines read through output(). Phone.surface and Phone.frames supply the frames,
 * and the engine's init, queued work and step lines are expected in that order.
 */
package com.briderex.orderup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.briderex.sys.XSysAudioStreamer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;

/** Jobs 1 and 3: the launch, the game's screen and its view, and the game's lifecycle. */
public class LaunchTest extends AppTestSupport {

    @Test
    public void launchCopiesTheDataFilesAndStartsTheGame() throws Exception {
        // Under the default qualifiers, launch copies three data files and a cached properties
        // file into the files directory, starts the game and finishes the shell.
        OrderUpShellActivity shell = launch(OrderUpShellActivity.class);

        File files = shell.getFilesDir();
        assertEquals("chefmisc placeholder game data\n", read(new File(files, "chefmisc.wad")));
        assertEquals("chefdata placeholder game data\n", read(new File(files, "chefdata.wad")));
        assertEquals("chefextra placeholder game data\n", read(new File(files, "chefextra.wad")));
        assertTrue(read(new File(files, "chefmisc_cached.properties")).contains("version=1"));
        assertEquals(OrderUpActivity.class.getName(),
                shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shell.isFinishing());
    }

    /**
     * Reads a whole file as UTF-8 so it can be compared with the expected text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void framesStartTheEngineOnceThenRunQueuedWorkBeforeEachStep() throws Exception {
        OrderUpActivity game = launch(OrderUpActivity.class);
        // Work added from another thread must wait in processingQueue until a GL frame runs it.
        // Joining the thread makes sure the item is queued before any surface exists.
        Thread billingThread = new Thread(() -> OrderUpActivity.processingQueue.add(
                () -> OrderUpJNILib.playTrack("com.svs.orderup.disable_ads0")));
        billingThread.start();
        billingThread.join();

        Phone.surface(game.mView, 800, 480);
        Phone.frames(game.mView, 1);
        String log = output();
        // The init line carries the density, surface size, build flags, locale, device id and
        // expansion versions passed to the engine on the first frame.
        assertTrue(log, log.contains("init(density 1.00, 800x480, joymoa 0, language en, country US"));
        assertTrue(log, log.contains("android id 5a1d2c3b4e5f6a7b, main expansion 1, patch expansion 1)"));
        int played = log.indexOf("playTrack(com.svs.orderup.disable_ads0)");
        // The queued playTrack must come after init and before that frame's step. Queued work then
        // runs on a started engine, and its effect is in place for the step.
        assertTrue(log, played > log.indexOf("init(") && log.indexOf("step()", played) > played);
        assertTrue(OrderUpJNILib.getDisabledAds());
        // The frame drains the queue, so nothing is left to run twice.
        assertTrue(OrderUpActivity.processingQueue.isEmpty());

        // Later size changes resize; a new surface (a new GL context) reinitialises.
        game.mView.onSurfaceChanged(null, 480, 800);
        Phone.surface(game.mView, 800, 480);
        assertTrue(output().contains("resize(480x800)"));
        assertTrue(output().contains("reinit(800x480)"));
        // split gives one more piece than there are matches when text follows the last match, so
        // this counts full init lines. There is exactly one, because reinit is logged under its
        // own name.
        assertEquals(1, output().split("init\\(density").length - 1);
    }

    @Test
    public void touchesReachTheEngineOnTheGlThread() throws Exception {
        OrderUpActivity game = launchGame();
        long now = android.os.SystemClock.uptimeMillis();
        // The ACTION_DOWN at (120, 80) is dispatched on the main thread, but the engine's touch
        // line is written later from the GL thread, so the test polls for it.
        game.mView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now,
                android.view.MotionEvent.ACTION_DOWN, 120f, 80f, 0));
        assertTrue(Phone.waitFor(() -> output().contains("touch(phase 0, pointer 0, 120.0, 80.0, notInPlay 0)")));
    }

    @Test
    public void displayDialogFromAWorkerThreadShowsThePurchaseFailure() throws Exception {
        OrderUpActivity game = launchGame();
        // displayDialog is called off the main thread, and the dialog only appears once the main
        // looper is idled.
        Thread worker = new Thread(() -> game.displayDialog(OrderUpActivity.DIALOG_PURCHASE_FAILED));
        worker.start();
        worker.join();
        Phone.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(R.string.purchase_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pushCoinsAreCreditedOnce() throws Exception {
        // 25 coins are left waiting in the default preferences before the game launches.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putInt("PUSH_COINS", 25).commit();
        ActivityController<OrderUpActivity> controller = launch(OrderUpActivity.class,
                new android.content.Intent(Phone.app(), OrderUpActivity.class));
        Phone.surface(controller.get().mView, 800, 480);
        int before = gold();
        // The first frame credits the waiting coins.
        frame();
        assertEquals(before + 25, gold());

        // A pause and resume followed by another frame must not credit them again, and the key is
        // removed once they are credited.
        controller.pause().resume();
        frame();
        assertEquals(before + 25, gold());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains("PUSH_COINS"));
    }

    @Test
    public void pauseStopsTheMixingThreadAndPlayersAndResumeRestartsThem() throws Exception {
        ActivityController<OrderUpActivity> controller = launch(OrderUpActivity.class,
                new android.content.Intent(Phone.app(), OrderUpActivity.class));
        XSysAudioStreamer streamer = XSysAudioStreamer.getStreamer();
        MediaPlayer music = streamer.getMediaPlayer("music|Theme", 7);
        // A start with -1 loops, so the player is still playing when the pause arrives.
        streamer.start(music, -1);
        assertTrue(mixing());

        // Pausing must stop the OrderUpAudio mixing thread as well as the players, and tell the
        // engine.
        controller.pause();
        assertFalse(mixing());
        assertFalse(music.isPlaying());
        assertTrue(output().contains("libOrderUp: pause()"));

        controller.resume();
        assertTrue(mixing());
        assertTrue(music.isPlaying());
        assertTrue(output().contains("libOrderUp: resume()"));
    }

    /**
     * True while any live thread is an OrderUpAudio, which is the mixing thread the game starts.
     */
    private static boolean mixing() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof OrderUpAudio && t.isAlive());
    }
}
