/*
 * Tests XSysAudioStreamer, which turns a "kind|Name" track and an engine stream id into a prepared
 * MediaPlayer. It starts, pauses and stops that player, and reports its end to the engine as
 * doneHandler with the stream id. Pause and resume of the game must touch only the players that
 * are actually playing. On Google Play builds the streamer reads tracks from the patch expansion
 * zip rather than the assets.
 */
package com.briderex.orderup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.briderex.sys.XSysAudioStreamer;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Phone;

/** Job 4: streamed sound from the assets or, on Google Play builds, from the patch expansion zip. */
public class SoundTest extends AppTestSupport {

    @Test
    public void aStreamFromTheAssetsPlaysAndItsEndReachesTheEngine() {
        launchGame();
        XSysAudioStreamer streamer = XSysAudioStreamer.getStreamer();
        // A known track comes back prepared, and an unknown name gives null.
        MediaPlayer theme = streamer.getMediaPlayer("music|Theme", 7);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(theme).getState());
        assertNull(streamer.getMediaPlayer("music|NoSuchTrack", 8));

        // A loop count of -1 sets looping.
        streamer.start(theme, -1);
        assertTrue(theme.isLooping() && streamer.isPlaying(theme));
        streamer.setVolume(theme, 0.5f);
        streamer.pause(theme);
        assertTrue(!streamer.isPlaying(theme));
        // A count of 0 plays once, so completion reaches the engine as doneHandler with stream id
        // 7.
        streamer.start(theme, 0);
        shadowOf(theme).invokeCompletionListener();
        assertTrue(output().contains("libOrderUp: doneHandler(stream 7)"));

        streamer.stop(theme);
        streamer.reset(theme);
        // The output is cleared so the next check sees only what playTest logs, which is its end
        // on stream 0.
        clearOutput();
        streamer.pauseAll();
        streamer.playTest();
        assertTrue(output().contains("libOrderUp: doneHandler(stream 0)"));
    }

    @Test
    public void goingAwayPausesOnlyThePlayingSoundAndComingBackResumesOnlyThat() {
        ActivityController<OrderUpActivity> game = launch(OrderUpActivity.class, new Intent(Phone.app(), OrderUpActivity.class));
        XSysAudioStreamer streamer = XSysAudioStreamer.getStreamer();
        // Four players on one track are left in four states: prepared, completed, stopped and
        // playing.
        MediaPlayer prepared = streamer.getMediaPlayer("music|Theme", 1);
        MediaPlayer finished = streamer.getMediaPlayer("music|Theme", 2);
        MediaPlayer stopped = streamer.getMediaPlayer("music|Theme", 3);
        MediaPlayer playing = streamer.getMediaPlayer("music|Theme", 4);
        streamer.start(finished, 0);
        // Advancing the main looper two seconds lets this player reach PLAYBACK_COMPLETED, which
        // is asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        streamer.start(stopped, 0);
        streamer.stop(stopped);
        streamer.start(playing, 0);
        for (MediaPlayer player : new MediaPlayer[] {prepared, finished, stopped, playing}) {
            // As on a phone, a call in the wrong state throws.
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        }

        // Any pause, start or stop sent to a player in the wrong state would now fail the test, so
        // only the playing one may be paused and later restarted.
        game.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(playing).getState());
        game.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing).getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(prepared).getState());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(finished).getState());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(stopped).getState());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void aGooglePlayBuildPlaysFromThePatchExpansionZip() throws Exception {
        launchGame();
        // The zip is written after launch and is still found, so the streamer looks for it when a
        // player is requested.
        File obb = new File(Helpers.getSaveFilePath(Phone.app()));
        obb.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(obb, "patch.13.com.briderex.orderup.obb")))) {
            byte[] theme;
            try (InputStream in = Phone.app().getAssets().open("theme.ogg")) {
                theme = in.readAllBytes();
            }
            ZipEntry entry = new ZipEntry("theme.ogg");
            // The entry is stored rather than deflated, and ZipOutputStream requires the size and
            // CRC of a stored entry before putNextEntry.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(theme.length);
            CRC32 crc = new CRC32();
            crc.update(theme);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(theme);
        }

        XSysAudioStreamer streamer = XSysAudioStreamer.getStreamer();
        // The track is found in the zip, and a track found only among the assets gives null.
        assertNotNull(streamer.getMediaPlayer("music|Theme", 3));
        // World04.ogg is among the assets but not in the zip.
        assertNull(streamer.getMediaPlayer("music|World04", 4));
    }
}
