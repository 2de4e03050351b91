/*
 * Robolectric tests of the lesson list: row text, state and order for bundled, downloadable and
 * downloaded lessons, a download through a local lesson server, a failed download, and removal
 * with the trash button. A lesson counts as downloaded once its folder's files are copied into the
 * app's files directory. Tests that need the server start it themselves, and stopServer shuts it
 * down after each test.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LessonsListTest {

    @Rule
    public TemporaryFolder emptyServer = new TemporaryFolder();

    private HttpServer server;
    /**
     * This is the same directory that DownloadItem writes into, so file checks and counts look
     * here.
     */
    private final File storage = Utils.getStoragePath(RuntimeEnvironment.getApplication());

    @After
    public void stopServer() {
        // Only the download tests start a server; the others leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void listsCategoriesWithBundledAndDownloadableLessons() throws Exception {
        // Headers come first in each category, bundled lessons come before downloadable ones, and
        // the lesson names are shown as the list presents them.
        assertEquals(Arrays.asList("== Princesses ==", "Little Princess (bundled)", "Sleeping Princess (downloadable)",
                "Princess Ball Gown (downloadable)", "== Fairy tales ==", "Snow Princess (bundled)",
                "Princess Castle (downloadable)"), LaunchApp.rows(LaunchApp.launch()));
    }

    @Test
    public void listsADownloadedLessonFirstAmongItsCategorysDownloads() throws Exception {
        // With lesson 3's files in storage, Princess Ball Gown shows as downloaded and moves ahead
        // of Sleeping Princess.
        LaunchApp.copyLesson(3);

        assertEquals(Arrays.asList("== Princesses ==", "Little Princess (bundled)", "Princess Ball Gown (downloaded)",
                "Sleeping Princess (downloadable)"), LaunchApp.rows(LaunchApp.launch()).subList(0, 4));
    }

    @Test
    public void tapOnADownloadableRowDownloadsTheLesson() throws Exception {
        server = LaunchApp.startLessonServer(LaunchApp.LESSONS);
        LessonsList list = LaunchApp.launch();

        // Row 2 is the downloadable Sleeping Princess. Tapping it starts the download, whose
        // progress dialog is then the latest dialog.
        LaunchApp.tap(list, 2);
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is dismissed in onPostExecute whatever the outcome, so its closing marks the
        // end of the task.
        LaunchApp.idleUntil(() -> !progress.isShowing());

        // Lesson 31's archive entries are written flat into storage.
        assertTrue(new File(storage, "31_en.json").exists());
        assertTrue(new File(storage, "i_31_2_2.png").exists());
        assertEquals("Sleeping Princess (downloaded)", LaunchApp.describe(list, 2));
    }

    @Test
    public void failedDownloadShowsAnErrorAndLeavesTheRow() throws Exception {
        // The 404 makes the stream open throw, so the task returns false.
        server = LaunchApp.startLessonServer(emptyServer.getRoot());
        LessonsList list = LaunchApp.launch();

        LaunchApp.tap(list, 2);
        final Dialog progress = ShadowDialog.getLatestDialog();
        LaunchApp.idleUntil(() -> !progress.isShowing());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Error", shadowOf(error).getMessage());
        assertEquals("Sleeping Princess (downloadable)", LaunchApp.describe(list, 2));
        // The failure comes before any entry is read, so nothing is written.
        assertEquals(0, storage.list().length);
    }

    @Test
    public void trashButtonRemovesADownloadedLesson() throws Exception {
        LaunchApp.copyLesson(3);
        LaunchApp.copyLesson(31);
        LessonsList list = LaunchApp.launch();

        // Child 2 is the downloaded Ball Gown row, which sorts first among downloads, and its
        // button is the trash button.
        list.getListView().getChildAt(2).findViewById(R.id.button).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        LaunchApp.idleUntil(() -> !progress.isShowing());

        // Only lesson 31's files remain, so the file count equals its folder's count.
        assertEquals(new File(LaunchApp.LESSONS, "31").list().length, storage.list().length);
        // Once removed, Ball Gown goes back to downloadable and sorts after the downloaded
        // Sleeping Princess.
        assertEquals(Arrays.asList("Princess Ball Gown (downloadable)", "Sleeping Princess (downloaded)"),
                LaunchApp.rows(list).subList(2, 4));
    }
}
