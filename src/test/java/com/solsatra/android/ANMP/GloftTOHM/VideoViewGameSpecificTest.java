/*
 * Exercises the cut-scene activity VideoViewGameSpecific, launched from the running app with a
 * "video_name" path extra and an optional "language" int. Each test opens a fresh screen and
 * checks it through Robolectric shadows: the VideoView's path and state, the pause button's
 * drawable, and finishing on close, completion and error. Other tests cover the orientation
 * listener's registration across the lifecycle, the volume keys, and orientation following the
 * device only while system auto-rotate is on. Some checks touch static members of the activity,
 * lastOrientation and isVideoCompleted, which keep their values from one screen to the next.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

/** The video cut-scene, started by intent with a path and a language. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewGameSpecificTest {
    /**
     * The file need not exist, because ShadowVideoView records the path without opening it.
     */
    private static final String PATH = "/sdcard/cutscenes/intro.mp4";
    private GL2JNIActivity app;

    @Before
    public void start() {
        // The video intents are built from this running activity's context.
        app = TestSupport.startApp().get();
    }

    private VideoViewGameSpecific open() {
        Intent intent = new Intent(app, VideoViewGameSpecific.class)
                .putExtra("video_name", PATH)
                .putExtra("language", 1);
        return Robolectric.buildActivity(VideoViewGameSpecific.class, intent).setup().get();
    }

    private static int imageOf(ImageButton button) {
        // Drawables have no equality, so buttons are compared by the resource id their image was
        // created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheGivenVideo() {
        VideoViewGameSpecific video = open();
        VideoView view = video.findViewById(R.id.surface_view_specific);

        assertEquals(PATH, shadowOf(view).getVideoPath());
        // START shows that playback began during setup without any user action.
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // The "language" extra is copied into the public language field.
        assertEquals(1, video.language);
    }

    @Test
    public void pauseButtonPausesAndResumes() {
        VideoViewGameSpecific video = open();
        VideoView view = video.findViewById(R.id.surface_view_specific);
        ImageButton pause = video.findViewById(R.id.pause);

        // The first click pauses and swaps the icon to play; the second click resumes and swaps it
        // back.
        pause.performClick();
        assertEquals(R.drawable.play, imageOf(pause));
        // This only checks that the state left START, not which state it became.
        assertTrue(shadowOf(view).getCurrentVideoState() != ShadowVideoView.START);

        pause.performClick();
        assertEquals(R.drawable.pause, imageOf(pause));
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // Resuming keeps the path that was set when the screen opened.
        assertEquals(PATH, shadowOf(view).getVideoPath());
    }

    @Test
    public void closeEndAndErrorCloseTheScreen() {
        VideoViewGameSpecific closed = open();
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());

        VideoViewGameSpecific ended = open();
        VideoView view = ended.findViewById(R.id.surface_view_specific);
        // Calls the listener the activity registered, as the player would when the video ends; it
        // does not use the null player argument.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(ended.isFinishing());
        // isVideoCompleted is static, so it stays true after this screen has finished.
        assertTrue(VideoViewGameSpecific.isVideoCompleted());

        VideoViewGameSpecific failed = open();
        view = failed.findViewById(R.id.surface_view_specific);
        // The error listener also finishes the screen. It returns no result that the test checks,
        // and the codes passed are not checked either.
        shadowOf(view).getOnErrorListener().onError(null, 1, 0);
        assertTrue(failed.isFinishing());
    }

    @Test
    public void leavingStopsTheOrientationSensor() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // OrientationEventListener needs an accelerometer to register at all, so without this
        // sensor the count below would be zero.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // No language extra is passed here; the screen only needs to start.
        Intent intent = new Intent(app, VideoViewGameSpecific.class).putExtra("video_name", PATH);
        ActivityController<VideoViewGameSpecific> video = Robolectric.buildActivity(VideoViewGameSpecific.class, intent).setup();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        video.get().onBackPressed();
        // Back is pressed and the rest of the lifecycle runs through destroy; by then the
        // orientation listener must have been unregistered.
        video.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void volumeKeysSetTheMusicVolume() {
        VideoViewGameSpecific video = open();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5 so that one step each way shows as 6 and then 5. Each key changes
        // STREAM_MUSIC by one step and returns true, consuming the key.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(video.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(video.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void turnsWithTheDeviceOnlyWhenRotationIsOn() {
        VideoViewGameSpecific video = open();
        // Resets the static left by earlier screens, so the first angle below counts as a change.
        VideoViewGameSpecific.lastOrientation = -1;
        int before = video.getRequestedOrientation();

        // With auto-rotate off, a turn to 90 degrees leaves the requested orientation as it was.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        video.orientationListener.onOrientationChanged(90);
        assertEquals(before, video.getRequestedOrientation());

        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        video.orientationListener.onOrientationChanged(90);
        // With auto-rotate on, 90 degrees requests 8 and 270 requests 0, and turning never closes
        // the screen.
        assertEquals(8, video.getRequestedOrientation());
        video.orientationListener.onOrientationChanged(270);
        assertEquals(0, video.getRequestedOrientation());
        assertFalse(video.isFinishing());
    }
}
