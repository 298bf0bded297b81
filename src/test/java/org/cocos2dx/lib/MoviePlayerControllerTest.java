/*
 * Drives MoviePlayerController as its native caller would, inside a Robolectric activity, and
 * plays the surface callbacks by hand through the fake holder of the SurfaceView the controller
 * adds to the parent. One test walks through a movie's whole life. Play attaches the view, and a
 * created surface starts the player. Pause and resume move it between PAUSED and STARTED, and a
 * destroyed surface pauses it. Stop removes the view once the main looper idles, and a second play
 * that never advances is stopped by the watchdog within about four seconds.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Plays the native caller of the movie player; the framework's surface callbacks are played too. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerControllerTest {
    private final Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);

    /**
     * Calls every callback the controller registered on the first child's holder, then idles the
     * main looper so any work they posted has run before the caller asserts.
     */
    private void surface(MoviePlayerController movie, boolean created) {
        SurfaceView view = (SurfaceView) parent.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(view.getHolder());
            } else {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private mPlayer field by reflection and returns the state its shadow simulates.
     */
    private static ShadowMediaPlayer.State state(MoviePlayerController movie) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(movie, "mPlayer")).getState();
    }

    /** The movie's position does not move (the clock stands still), so the watchdog must stop it. */
    private static void awaitWatchdog(MoviePlayerController movie) throws InterruptedException {
        // At most 40 polls of 100 ms, about 4 s of real time, ending early once the movie stops.
        for (int i = 0; i < 40 && movie.isPlaying(); i++) {
            Thread.sleep(100);
        }
        assertFalse(movie.isPlaying());
    }

    @Test
    public void playPauseResumeStopAndWatchdog() throws Exception {
        activity.setContentView(parent);
        // Media info for this path (a 60000 ms duration, no preparation delay) is what the shadow
        // player uses when the controller sets this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/opening.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MoviePlayerController movie = new MoviePlayerController(activity, parent);

        movie.play("/sdcard/opening.mp4");
        // The view is added at once and the movie counts as playing before any surface exists;
        // STARTED is checked only after the surface is created.
        assertEquals(1, parent.getChildCount());
        assertTrue(movie.isPlaying());
        surface(movie, true);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(movie));
        // a movie without a video track reports 0x0: the view keeps its size
        movie.onVideoSizeChanged((MediaPlayer) ReflectionHelpers.getField(movie, "mPlayer"), 0, 0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, parent.getChildAt(0).getLayoutParams().width);

        movie.pause();
        assertFalse(movie.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(movie));
        movie.changeStateToPlaying();
        assertTrue(movie.isPlaying());
        movie.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(movie));

        // the surface goes away: the movie pauses, and the watchdog leaves it alone until it is back
        surface(movie, false);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(movie));
        // More than a second passes with no surface, and the movie still counts as playing
        // afterwards.
        Thread.sleep(1300);
        surface(movie, true);
        assertTrue(movie.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(movie));

        movie.stop();
        assertFalse(movie.isPlaying());
        // The removal is checked only after the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, parent.getChildCount());

        // a second movie stalls: the watchdog still runs and stops it
        movie.play("/sdcard/opening.mp4");
        surface(movie, true);
        assertTrue(movie.isPlaying());
        awaitWatchdog(movie);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, parent.getChildCount());
    }
}
