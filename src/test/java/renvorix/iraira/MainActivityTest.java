/*
 * Drives MainActivity under Robolectric by calling its surface callbacks, feeding NV21 preview
 * frames through the shadow camera and tapping its buttons, then checks state, views, players,
 * sounds and vibration. Each test gets a freshly set-up activity. Camera tests call startCamera
 * first, because the camera that receives frames is read from the activity only after its surface
 * callbacks run. Across the tests, a tap in state 1 gives state 2, red at the centre in state 2
 * gives state 4, and a second tap gives state 3. From state 3 or 4, a fixed run of frames returns
 * the game to state 1.
 */
package renvorix.iraira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

// Instrumented, so that the game's clock is Robolectric's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "renvorix.iraira")
public class MainActivityTest {
    /**
     * Neutral chroma adds no red, so tests use these frames to let frame counts run out without a
     * miss.
     */
    private static final byte[] GREY = frame(128, 128, 128);
    // Y 81, V 240, U 90 converts to (254, 0, 0).
    private static final byte[] RED = frame(81, 240, 90);
    // Converts to (149, 120, 130): redder than green and blue, but by less than 48.
    private static final byte[] FAINT_RED = frame(128, 140, 128);

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Null until startCamera runs, so only tests that start the camera may call frames().
     */
    private Camera camera;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms duration and no preparation delay, so the
        // activity's players can be set up under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** An NV21 frame of 640x480 in one colour: all Y bytes, then V, U pairs. */
    private static byte[] frame(int y, int v, int u) {
        // 640*480*3/2 = 460800 bytes: 307200 luma bytes, then 153600 chroma bytes, one pair per
        // 2x2 pixel block.
        byte[] data = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            // The chroma area starts at the even index 307200, so even indices take V and odd ones
            // take U.
            data[i] = (byte) (i < 640 * 480 ? y : (i % 2 == 0 ? v : u));
        }
        return data;
    }

    /** A grey frame whose 2x2 chroma block at chroma row and pair column is red. */
    private static byte[] redBlock(int row, int column) {
        byte[] data = frame(81, 128, 128);
        // Each chroma row is 640 bytes, or 320 pairs. For block 120, 160 the V byte sits at 307200
        // + 76800 + 320 = 384320.
        data[640 * 480 + row * 640 + column * 2] = (byte) 240;
        data[640 * 480 + row * 640 + column * 2 + 1] = (byte) 90;
        return data;
    }

    /** The SurfaceHolder callback that the activity registered, as the system calls it. */
    private SurfaceHolder.Callback surface() {
        // Calling the first registered callback directly plays the system's part in creating,
        // resizing and destroying the surface.
        return shadowOf(activity.cameraView).getFakeSurfaceHolder().getCallbacks().iterator().next();
    }

    private void startCamera() {
        surface().surfaceCreated(activity.surfaceHolder);
        surface().surfaceChanged(activity.surfaceHolder, PixelFormat.OPAQUE, 320, 426);
        camera = activity.camera;
    }

    private void frames(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            // Each call hands the whole buffer to the activity's preview callback, so one call
            // counts as one frame.
            shadowOf(camera).invokePreviewCallback(data);
        }
    }

    private void tapMain() {
        // performClick fires even while the button is invisible, which lets the goal test check
        // that taps in state 3 are ignored.
        activity.findViewById(R.id.buttonMain).performClick();
    }

    private AlertDialog openMenuItem(int item) {
        activity.findViewById(R.id.buttonHelp).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertGuide(int text, int color) {
        TextView guide = activity.findViewById(R.id.textGuide);
        assertEquals(activity.getString(text), guide.getText().toString());
        assertEquals(color, guide.getCurrentTextColor());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensGameScreen() {
        TextView time = activity.findViewById(R.id.textTime);
        assertEquals(activity.getString(R.string.mes_time), time.getText().toString());
        assertEquals(activity.colorDefault, time.getCurrentTextColor());
        assertGuide(R.string.mes_now1, activity.colorDefault);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        ViewGroup.LayoutParams params = activity.cameraView.getLayoutParams();
        assertEquals(screen.x, params.width);
        // The view keeps the turned preview's ratio: a screen 480 wide gives a view 640 tall.
        assertEquals(screen.x * 640 / 480, params.height);
    }

    @Test
    public void cameraPreviewRunsWhileTheSurfaceLives() {
        startCamera();
        ShadowCamera shadow = shadowOf(camera);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(90, shadow.getDisplayOrientation());
        assertSame(activity.surfaceHolder, shadow.getPreviewDisplay());
        assertTrue(shadow.isPreviewing());
        tapMain();
        frames(GREY, 1);
        assertGuide(R.string.mes_now2, activity.colorDefault);

        surface().surfaceDestroyed(activity.surfaceHolder);
        // Destroying the surface releases the camera and clears the field, so no released camera
        // is left behind.
        assertTrue(shadow.isReleased());
        assertNull(activity.camera);
    }

    @Test
    public void startsPlayTheTracksInTurn() {
        startCamera();
        // Each start plays the next of three tracks and wraps back to track 0 on the fourth start.
        for (int track : new int[] {0, 1, 2, 0}) {
            tapMain();
            assertEquals(2, activity.state);
            assertTrue(activity.bgmPlayers[track].isPlaying());
            tapMain();
            frames(GREY, 50);
        }
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.s0));
    }

    @Test
    public void runShowsTheTimeWhileTheCentreStaysClear() {
        startCamera();
        tapMain();
        // The clock moves 12345 ms between the start and the first frame, and the time text shows
        // this as 12.3.
        ShadowSystemClock.advanceBy(Duration.ofMillis(12345));
        frames(GREY, 1);
        assertEquals(2, activity.state);
        assertEquals("TIME : 12.3", ((TextView) activity.findViewById(R.id.textTime)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.imageMaker3));
        assertEquals(View.INVISIBLE, visibility(R.id.imageArrow));
        // After 13 grey frames in all, imageMaker3 has gone from visible to hidden.
        frames(GREY, 12);
        assertEquals(View.INVISIBLE, visibility(R.id.imageMaker3));
    }

    @Test
    public void redAtTheCentreIsAMiss() {
        startCamera();
        tapMain();
        frames(RED, 1);
        assertEquals(4, activity.state);
        assertFalse(activity.bgmPlayers[0].isPlaying());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.s2));
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertGuide(R.string.mes_ng, activity.colorNg);
        assertEquals(View.INVISIBLE, visibility(R.id.imageMaker2));
        assertEquals(View.VISIBLE, visibility(R.id.imageHit1));
        // Counting from the miss frame, 48 more frames keep state 4, and the 49th returns to state
        // 1.
        frames(RED, 48);
        assertEquals(4, activity.state);
        frames(RED, 1);
        assertEquals(1, activity.state);
        assertGuide(R.string.mes_now1, activity.colorDefault);
    }

    @Test
    public void eitherCentrePointCatchesRed() {
        startCamera();
        // The centre pixel (row 240, column 320) takes chroma block 120, 160; the one above and to
        // its left takes block 119, 159.
        for (byte[] data : new byte[][] {redBlock(120, 160), redBlock(119, 159)}) {
            tapMain();
            // Block 121, 161 covers pixels below and to the right of the centre, which neither
            // checked point uses, so the run goes on.
            frames(redBlock(121, 161), 1);
            assertEquals(2, activity.state);
            frames(data, 1);
            assertEquals(4, activity.state);
            frames(GREY, 49);
        }
    }

    @Test
    public void goalTapClearsAndTapsWaitForTheNextRun() {
        startCamera();
        tapMain();
        tapMain();
        // A second tap during a run is a goal: state 3, the track stops and s1 plays.
        assertEquals(3, activity.state);
        assertFalse(activity.bgmPlayers[0].isPlaying());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.s1));
        frames(GREY, 1);
        assertGuide(R.string.mes_ok, activity.colorOk);
        assertEquals(View.INVISIBLE, visibility(R.id.buttonMain));
        tapMain();
        assertEquals(3, activity.state);
        // Together with the frame before, 50 frames after the goal bring back state 1.
        frames(GREY, 49);
        assertEquals(1, activity.state);
        assertGuide(R.string.mes_now1, activity.colorDefault);

        tapMain();
        frames(RED, 1);
        // A tap in state 4 does not turn a miss into a goal.
        tapMain();
        assertEquals(4, activity.state);
    }

    @Test
    public void helpButtonListsHelpAndSettings() {
        activity.findViewById(R.id.buttonHelp).performClick();
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.s3));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"Help", "Settings"}, menu.getItems());
        menu.clickOnItem(0);
        assertEquals(activity.getString(R.string.app_help),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsLevelDecidesWhatCountsAsRed() {
        startCamera();
        tapMain();
        // At the default level this faint red still counts as clear.
        frames(FAINT_RED, 1);
        assertEquals(2, activity.state);
        tapMain();
        frames(GREY, 50);

        AlertDialog settings = openMenuItem(1);
        assertEquals(activity.getString(R.string.setting_title), shadowOf(settings).getTitle().toString());
        assertEquals(1, settings.getListView().getCheckedItemPosition());
        // Choosing an item sets the level and closes the dialog. At level 0 the same frame counts
        // as a miss.
        shadowOf(settings).clickOnItem(0);
        assertEquals(0, activity.level);
        assertFalse(settings.isShowing());
        tapMain();
        frames(FAINT_RED, 1);
        assertEquals(4, activity.state);
    }

    @Test
    public void startAfterLeavingAndComingBackPlaysATrack() {
        // As on a phone, a released player throws when it is started.
        shadowOf(activity.bgmPlayers[0]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pausing then resuming goes through leaving and returning. The next start must still play
        // track 0 and s0.
        controller.pause().resume();
        tapMain();
        assertTrue(activity.bgmPlayers[0].isPlaying());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.s0));
    }

    @Test
    public void convertYuvToRgbGivesArgbPixels() {
        // 2x4: rows 0-1 share the grey chroma pair, rows 2-3 the red one.
        byte[] yuv = {(byte) 235, 16, 0, 81, 81, 81, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90};
        int[] rgb = new int[8];
        MainActivity.convertYuvToRgb(rgb, yuv, 2, 4);
        // Each pixel is packed as ARGB with alpha 0xFF.
        assertArrayEquals(new int[] {0xFFFEFEFE, 0xFF000000, 0xFF000000, 0xFF4B4B4B,
                0xFFFE0000, 0xFFFE0000, 0xFFFE0000, 0xFFFE0000}, rgb);
    }
}
