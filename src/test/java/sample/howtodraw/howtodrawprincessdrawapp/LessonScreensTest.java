/*
 * Robolectric tests of the lesson screen (LessonStep) and the step-by-step drawing screen (Step),
 * starting from the list that LaunchApp launches. Each screen is built from the intent its
 * predecessor recorded: openLesson taps a list row, and begin clicks the begin button. The tests
 * check shown text, drawables identified by resource id, image matrices after synthetic touch
 * gestures, the rating dialog and looping music. Work that the screens post for later is run by
 * idling the main looper, with LaunchApp.idleUntil polling for up to ten seconds.
 */
package sample.howtodraw.howtodrawprincessdrawapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LessonScreensTest {

    // A tap on row `position` of the list, and the lesson screen that it starts.
    private LessonStep openLesson(int position) throws Exception {
        LessonsList list = LaunchApp.launch();
        LaunchApp.tap(list, position);
        // Robolectric only records the started intent and does not launch it, so the test builds
        // LessonStep from that intent itself.
        return Robolectric.buildActivity(LessonStep.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private ActivityController<Step> begin(LessonStep lesson) {
        lesson.findViewById(R.id.begin).performClick();
        return Robolectric.buildActivity(Step.class, shadowOf(lesson).getNextStartedActivity()).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownResource(ImageView view) {
        // Returns 0 when nothing is shown, so a wait that compares against a resource id just
        // keeps polling.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapOnABundledRowOpensTheLesson() throws Exception {
        LessonStep lesson = openLesson(1);

        assertEquals("Little Princess\nA princess in a long dress", text(lesson, R.id.description));
        assertEquals(R.drawable.i_1_image, shownResource((ImageView) lesson.findViewById(R.id.img)));
    }

    @Test
    public void drawsABundledLessonStepByStep() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("speed", "10").commit();
        Step step = begin(openLesson(1)).get();
        final ImageView picture = step.findViewById(R.id.img);

        assertEquals("Little Princess", text(step, R.id.title));
        // The bundled lesson at row 1 has two steps.
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertEquals("Draw an oval for the head and a long bell for the dress.", text(step, R.id.description));
        // The step picture changes only through posted work, so the test waits for the last image
        // of step 1 before asserting it.
        LaunchApp.idleUntil(() -> shownResource(picture) == R.drawable.i_1_1_2);
        assertEquals(R.drawable.i_1_1_2, shownResource(picture));

        click(step, R.id.next);
        assertEquals("2 of 2", text(step, R.id.steps_counter));
        // On the second step the description container is hidden but still takes its space.
        assertEquals(View.INVISIBLE, step.findViewById(R.id.descriptionContainer).getVisibility());
        LaunchApp.idleUntil(() -> shownResource(picture) == R.drawable.i_1_2_2);
        assertEquals(R.drawable.i_1_2_2, shownResource(picture));

        // Preview goes back one step. On the first step it finishes the activity instead, as
        // checked at 323 and 324.
        click(step, R.id.preview);
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        assertEquals(View.VISIBLE, step.findViewById(R.id.descriptionContainer).getVisibility());
        assertFalse(step.isFinishing());
        click(step, R.id.preview);
        assertTrue(step.isFinishing());
    }

    @Test
    public void drawsADownloadedLessonFromItsFilesInStorage() throws Exception {
        // Lesson 31's files are placed in storage as a download would leave them, so row 2 opens a
        // lesson read from storage rather than from resources.
        LaunchApp.copyLesson(31);
        Step step = begin(openLesson(2)).get();
        final ImageView picture = step.findViewById(R.id.img);

        assertEquals("Sleeping Princess", text(step, R.id.title));
        assertEquals("1 of 2", text(step, R.id.steps_counter));
        // The tech image is set directly when the screen opens, while the main picture is waited
        // for.
        assertNotNull(((ImageView) step.findViewById(R.id.tech_img)).getDrawable());
        LaunchApp.idleUntil(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());
    }

    /**
     * Builds one pointer per x,y pair with ids 0, 1 and so on. For example, touch(ACTION_MOVE, 0,
     * 10, 40, 10) holds two pointers, at (0,10) and (40,10). The remaining arguments are zero
     * meta, button and device state with a precision of 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] matrixOf(Activity activity, int id) {
        float[] values = new float[9];
        ((ImageView) activity.findViewById(id)).getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void dragMovesAndPinchScalesThePicturesTogether() throws Exception {
        Step step = begin(openLesson(1)).get();
        final ImageView picture = step.findViewById(R.id.img);
        LaunchApp.idleUntil(() -> picture.getDrawable() != null);
        // This is the baseline matrix of the main picture, before any gesture.
        float[] shown = matrixOf(step, R.id.img);

        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
        // The drag from (10,10) to (30,40) moves by 20 and 30. The asserts read the other two
        // images, so they check that they follow the main picture.
        assertEquals(shown[Matrix.MTRANS_X] + 20, matrixOf(step, R.id.tech_img)[Matrix.MTRANS_X], 0.01f);
        assertEquals(shown[Matrix.MTRANS_Y] + 30, matrixOf(step, R.id.item_extra_tech_img)[Matrix.MTRANS_Y], 0.01f);
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));

        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The second pointer goes down with pointer index 1 encoded in the action, 20 pixels from
        // the first.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 30, 10));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 10, 40, 10));
        // The pointers spread from 20 to 40 pixels apart, so the scale doubles. The earlier drag
        // left the scale at its baseline.
        assertEquals(2 * shown[Matrix.MSCALE_X], matrixOf(step, R.id.tech_img)[Matrix.MSCALE_X], 0.01f);
        assertEquals(2 * shown[Matrix.MSCALE_Y], matrixOf(step, R.id.item_extra_tech_img)[Matrix.MSCALE_Y], 0.01f);
    }

    @Test
    public void lastStepAsksForARatingOnceForThisVersion() throws Exception {
        Step step = begin(openLesson(1)).get();
        click(step, R.id.next);
        // A second next on a two-step lesson goes past the last step, which brings up the rating
        // dialog.
        click(step, R.id.next);

        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(step.getString(R.string.rate_dialog_title), shadowOf(rate).getTitle());
        // The positive button opens the rating URL with an ACTION_VIEW intent.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(step).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(step.getString(R.string.rate_url)), store.getData());

        click(step, R.id.next);
        click(step, R.id.next);
        // Another pass past the last step creates no new dialog: the latest one is still the
        // first, and it is closed.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(rate.isShowing());
    }

    @Test
    public void musicPlaysWhileTheStepsShowAndStopsOnPause() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("sound", true).commit();
        // Registers the raw music resource's URI with the shadow player: 1000 ms long, with no
        // preparation delay, so it can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/" + R.raw.music), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer that the step screen creates.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        ActivityController<Step> step = begin(openLesson(1));
        LaunchApp.idleUntil(() -> player[0] != null && player[0].isPlaying());
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isLooping());

        step.pause();
        // Pausing the screen takes the player to the END state, that is, released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }
}
