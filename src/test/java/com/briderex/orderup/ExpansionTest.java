/*
 * Checks how the shell activity handles expansion files under the build qualifiers. When the files
 * have the expected names and exact sizes, it starts the game. When a file is missing or the wrong
 * size, it shows a download screen whose views follow the progress and state calls a downloader
 * service would make. Tests that expect the game write the files with deliver before launching,
 * because the shell checks them during launch. Each test then reads the next started activity and
 * the screen's views.
 */
package com.briderex.orderup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.Phone;

/** Job 2: the expansion files of Google Play builds (the build flags of the qualifiers in src/test/res). */
public class ExpansionTest extends AppTestSupport {

    /**
     * Creates the named file in the folder the downloader library reports for saved expansion
     * files, making the folder first. It sets the file's length without writing any content, and
     * the tests below rely on the shell checking only name and length.
     */
    private static File deliver(String name, long size) throws Exception {
        File obb = new File(Helpers.getSaveFilePath(Phone.app()));
        obb.mkdirs();
        File file = new File(obb, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }

    /**
     * Returns the class name of the next activity the shell started, or null if it started none.
     * getNextStartedActivity removes the entry it returns, so two calls in a row see different
     * starts.
     */
    private static String startedActivity(OrderUpShellActivity shell) {
        Intent next = shadowOf(shell).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String text(OrderUpShellActivity shell, int id) {
        return ((TextView) shell.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void deliveredFilesStartTheGame() throws Exception {
        // Both files have the sizes this qualifier expects. The game starts, and the download
        // layout is never inflated, so its state text view cannot be found.
        deliver("main.13.com.briderex.orderup.obb", 86803648);
        deliver("patch.13.com.briderex.orderup.obb", 79173735);
        OrderUpShellActivity shell = launch(OrderUpShellActivity.class);

        assertEquals(OrderUpActivity.class.getName(), startedActivity(shell));
        assertEquals(null, shell.findViewById(R.id.ou_state_text));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void missingFilesShowTheDownloadScreenAsTheServiceDrivesIt() throws Exception {
        // Nothing is delivered, so the shell shows the download screen, and its first state text
        // is the downloader library's unlicensed-failure string.
        OrderUpShellActivity shell = launch(OrderUpShellActivity.class);
        assertEquals(shell.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(shell, R.id.ou_state_text));
        assertEquals(null, startedActivity(shell));
        // The download notification comes back here, where the data is copied before the game.
        assertNotNull(PendingIntent.getActivity(shell, 0, new Intent(shell, OrderUpShellActivity.class),
                PendingIntent.FLAG_NO_CREATE));

        // 40,000,000 of 80,000,000 bytes gives a progress of 50, and 125,000 ms is 125 seconds,
        // which shows as two minutes and five seconds.
        shell.onDownloadProgress(new DownloadProgressInfo(80000000L, 40000000L, 125000L));
        assertEquals(50, ((ProgressBar) shell.findViewById(R.id.ou_progress_bar)).getProgress());
        assertEquals("50%", text(shell, R.id.ou_progress_text));
        assertEquals("2 minutes, 5 seconds remaining", text(shell, R.id.ou_time_remaining));

        // A pause for cellular permission shows the continue button, and the time-remaining view
        // holds the question instead of a time.
        shell.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        View continueButton = shell.findViewById(R.id.ou_download_continue);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        assertEquals(shell.getString(R.string.ask_cellular_download), text(shell, R.id.ou_time_remaining));
        continueButton.performClick();
        // The click posts its work, so the looper is idled before the stored downloader flags are
        // read.
        Phone.idle();
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, shell.getSharedPreferences(
                "com.google.android.vending.expansion.downloader", 0).getInt("flags", 0));
        assertEquals(View.INVISIBLE, continueButton.getVisibility());
        // The last "refused" in the output lies after the first, so at least two such lines were
        // printed.
        assertTrue(output().lastIndexOf("refused") > output().indexOf("refused"));

        // A completed state fills the bar to 100% and only then starts the game.
        shell.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals("100%", text(shell, R.id.ou_progress_text));
        assertEquals(OrderUpActivity.class.getName(), startedActivity(shell));

        // An alarm restarts the download service.
        new OrderUpAlarmReceiver().onReceive(shell, new Intent());
        // The start is read from the application's shadow, which records the service started
        // through the receiver's context.
        assertEquals(OrderUpDownloaderService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void aFileOfAnotherSizeCountsAsMissingAndIsDeleted() throws Exception {
        // This is one byte shorter than the 86803648 bytes the first test delivers, so the size
        // check fails. The shell deletes the file and shows the download screen instead of
        // starting the game.
        File main = deliver("main.13.com.briderex.orderup.obb", 86803647);
        deliver("patch.13.com.briderex.orderup.obb", 79173735);
        OrderUpShellActivity shell = launch(OrderUpShellActivity.class);

        assertFalse(main.exists());
        assertTrue(shell.findViewById(R.id.ou_state_text) != null);
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void koreaTakesItsOwnSizesEvenWithTheJapanFlag() throws Exception {
        // Under mcc002 a main file of 86798464 bytes is accepted, while the patch size is the same
        // as under mcc001.
        deliver("main.13.com.briderex.orderup.obb", 86798464);
        deliver("patch.13.com.briderex.orderup.obb", 79173735);
        OrderUpShellActivity shell = launch(OrderUpShellActivity.class);

        assertEquals(OrderUpActivity.class.getName(), startedActivity(shell));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void japanTakesItsOwnVersionsAndSizes() throws Exception {
        // Under mcc003 the file names carry version 15, and the sizes differ from the other
        // qualifiers.
        deliver("main.15.com.briderex.orderup.obb", 86815104);
        deliver("patch.15.com.briderex.orderup.obb", 35574576);
        OrderUpShellActivity shell = launch(OrderUpShellActivity.class);

        assertEquals(OrderUpActivity.class.getName(), startedActivity(shell));
        // After launch, the static getters report the versions picked for this qualifier.
        assertEquals(15, OrderUpShellActivity.getExpansionVersion());
        assertEquals(15, OrderUpShellActivity.getPatchVersion());
    }
}
