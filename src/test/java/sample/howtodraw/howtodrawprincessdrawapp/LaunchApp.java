package sample.howtodraw.howtodrawprincessdrawapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lessonserver.LessonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric from the launcher activity of its manifest, with the lesson server
 * stand-in running, and prints what the first screen shows (README: the start command). The tests
 * join the screens through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Relative to the working directory. Each subfolder is named by a lesson ident and holds that
     * lesson's files.
     */
    static final File LESSONS = new File("stubs/lessons");

    @Test
    public void start() throws Exception {
        HttpServer server = startLessonServer(LESSONS);
        try {
            for (String row : rows(launch())) {
                System.out.println(row);
            }
        } finally {
            server.stop(0);
        }
    }

    // The lesson server stand-in on a free port of this machine; the JVM's proxy points at it.
    static HttpServer startLessonServer(File root) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer server = LessonServer.start(root, 0);
        // These are JVM-wide system properties. They stay set after the server stops.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    static LessonsList launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric resolves this from the manifest. Without a launcher activity the intent is
        // null and the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume. The cast fails if the
        // launcher activity is not a LessonsList.
        return (LessonsList) Robolectric.buildActivity(start, intent).setup().get();
    }

    // A lesson's files as a download leaves them in storage.
    static void copyLesson(int ident) throws IOException {
        // listFiles gives null for an unknown ident, which throws here. Files.copy throws if a
        // file of that name is already in storage.
        for (File file : new File(LESSONS, Integer.toString(ident)).listFiles()) {
            Files.copy(file.toPath(), new File(Utils.getStoragePath(RuntimeEnvironment.getApplication()), file.getName()).toPath());
        }
    }

    // A header's name, or a lesson's name and state as its button shows it.
    static String describe(LessonsList list, int position) {
        // A null convertView makes the adapter inflate a fresh row rather than reuse one.
        View row = list.adapter.getView(position, null, list.getListView());
        String name = ((TextView) row.findViewById(R.id.firstLine)).getText().toString();
        View button = row.findViewById(R.id.button);
        // Only header rows lack a button.
        if (button == null) {
            return "== " + name + " ==";
        }
        // The button background's resource id tells the state. Any other picture reads as "(no
        // state)".
        int picture = shadowOf(button.getBackground()).getCreatedFromResId();
        return name + (picture == R.mipmap.accept ? " (bundled)" : picture == R.mipmap.trash ? " (downloaded)"
                : picture == R.mipmap.down ? " (downloadable)" : " (no state)");
    }

    static List<String> rows(LessonsList list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            rows.add(describe(list, i));
        }
        return rows;
    }

    static void tap(LessonsList list, int position) {
        ListView listView = list.getListView();
        // Child index equals adapter position only while the list is laid out and not scrolled.
        listView.performItemClick(listView.getChildAt(position), position, position);
    }

    // Runs what background tasks and timers post to the main looper until done, for at most ten seconds.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms. On timeout the method returns without failing, so callers
        // assert the condition afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets background threads, such as an AsyncTask's, make progress between
            // idles.
            Thread.sleep(10);
        }
    }
}
