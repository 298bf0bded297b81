/*
 * Plays one movie at a time in a SurfaceView added to the parent layout, driven by the state held
 * in mState. play() releases any earlier movie and creates the view and player. The surface
 * callback then sets the data source and prepares asynchronously, and onPrepared starts playback
 * and a Timer watchdog. Completion, errors and a stalled position all go through reset(), which
 * releases the player, replaces the cancelled Timer and removes the view on the UI thread. Video
 * size reports resize the view to fit the display while keeping the aspect ratio.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public class MoviePlayerController implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {
    private static final String TAG = MoviePlayerController.class.getSimpleName();

    /**
     * Null whenever no movie is loaded; created in play() and released and cleared in reset().
     */
    private MediaPlayer mPlayer        = null;

    private Context     mContext       = null;
    private ViewGroup   mParent        = null;

    private SurfaceView mView          = null;
    private String      mMoviePath     = null;

    /**
     * Watchdog timer; once cancelled it is replaced, never reused.
     */
    private Timer       mTimer         = null;
    /**
     * Playback position in ms seen at the previous watchdog check; reset() sets it back to 0 when
     * it releases a player.
     */
    private int         mLastPosition  = 0;

    /**
     * Requested waits for the surface, Preparing waits for onPrepared, and Resuming marks a movie
     * that changeStateToPlaying asked resume() to restart.
     */
    enum State {
        Stopped,
        Requested,
        Preparing,
        Started,
        Paused,
        Resuming
    };

    private State       mState;

    /**
     * Nothing is shown until play(); mContext must be an Activity, since reset() and the resize
     * code cast it.
     */
    public MoviePlayerController(Context context, ViewGroup parent)
    {
        mContext        = context;
        mParent         = parent;
        mView           = null;
        mState          = State.Stopped;
        mTimer          = new Timer();
    }

    /**
     * The view starts at wrap-content size and is resized once the video size is known;
     * setZOrderOnTop places its surface above the window's content.
     */
    private void createSurfaceView() {
        mView = new SurfaceView(mContext);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mView.setLayoutParams(layoutParams);

        // Before Honeycomb a surface used for video output must be of the push-buffer type.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
            mView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Registering this callback lets surfaceCreated load the movie once the surface exists.
        mView.getHolder().addCallback(this);

        mView.setZOrderOnTop(true);

        mParent.addView(mView);
        Log.d(TAG, "createSurfaceView");
    }

    private void createMoviePlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        Log.d(TAG, "createMoviePlayer");
    }

    /**
     * The state must be Requested before the surface is created, because surfaceCreated only loads
     * the path in that state.
     */
    public void play(String path) {
        Log.d(TAG, "play");
        reset();
        mMoviePath = path;
        mState = State.Requested; // Requested playing movie
        createSurfaceView();
        createMoviePlayer();
    }

    public void stop() {
        reset();
    }
    /**
     * Acts only while Started, so a movie that is still loading is not paused.
     */
    public void pause() {
        if( mState == State.Started ) {
            mPlayer.pause();
            mState = State.Paused;
            if( mTimer != null ) {
                mTimer.cancel();
                mTimer.purge();
            }
            // A cancelled Timer can't schedule again, so resume needs a fresh one
            mTimer = new Timer();
        }
    }
    /**
     * Accepts Paused or the Resuming state set by changeStateToPlaying, and restarts the watchdog
     * that pause() cancelled.
     */
    public void resume() {
        if( mPlayer != null && (mState == State.Paused || mState == State.Resuming )) {
            mPlayer.start();
            setTimerTask();
            mState = State.Started;
        }
    }
    /**
     * True in Requested, Preparing, Started and Resuming, so a movie that is still loading counts
     * as playing.
     */
    public boolean isPlaying() {
        return mState != State.Stopped && mState != State.Paused;
    }

    /**
     * With the state forced to Preparing, a pending onPrepared will start playback.
     */
    public void changeStateToPreparing() {
        mState = State.Preparing;
    }

    public void changeStateToPlaying() {
        if( mPlayer != null ) {
            mState = State.Resuming;
        }
    }

    /**
     * Synchronized so the watchdog, which takes the same lock, cannot read the player while it is
     * being released; listeners are cleared first so no further player callback reaches this
     * controller.
     */
    private synchronized void reset() {
        Log.d(TAG, "reset");

        if( mPlayer != null ) {
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnCompletionListener(null);
            mPlayer.setOnVideoSizeChangedListener(null);
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            if(mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
            }
            // A cancelled Timer can't schedule again, so the next movie needs a fresh one
            mTimer = new Timer();
            mLastPosition = 0;
        }
        // View changes must run on the UI thread, so removal is posted and may run after reset()
        // returns; keep-screen-on is turned off in the same step.
        if( mView != null ) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mParent.removeView(mView);
                    mView = null;
                    Cocos2dxActivity.setKeepScreenOn(false);
                }
            });
        }

        mMoviePath = null;
        mState = State.Stopped;
    }

    /**
     * If the display cannot be attached, the movie is ended through onCompletion.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        try {
            mPlayer.setDisplay(holder);
        } catch( Exception e ) {
            Log.d(TAG, e.toString());
            onCompletion(mPlayer);
            return;
        }

        // Paused here means surfaceDestroyed paused a playing movie, so a recreated surface
        // resumes it.
        if( mState == State.Paused ) {
            mPlayer.start();
            setTimerTask();
            mState = State.Started;
            return;
        }

        if( mState == State.Requested ) {
            try {
                // The 7-character "assets/" prefix is stripped, e.g. "assets/intro.mp4" opens
                // "intro.mp4" from the app assets; any other path is passed to the player
                // unchanged.
                if( mMoviePath.startsWith("assets/") ) {
                    String assetPath = mMoviePath.substring(7);
                    // The player keeps its own copy of the descriptor, so the asset's is closed.
                    try (AssetFileDescriptor assetFile = mContext.getAssets().openFd(assetPath)) {
                        mPlayer.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                    }
                } else {
                    mPlayer.setDataSource(mMoviePath);
                }
                // Preparation finishes in onPrepared; any exception while opening or setting the
                // source resets everything through onCompletion.
                mPlayer.prepareAsync();
                mState = State.Preparing;
            } catch( Exception e ) {
                Log.d(TAG, e.toString());
                onCompletion(mPlayer);
                return;
            }
            return;
        }
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    /**
     * Only a playing movie is paused; surfaceCreated restarts it when a new surface arrives.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if( mState == State.Started ) {
            if( mPlayer != null ) {
                mPlayer.pause();
                mState = State.Paused;
                // The watchdog stops with the playback, as in pause()
                mTimer.cancel();
                mTimer = new Timer();
            }
        }
    }
    /**
     * The normal end and every error path share this, leaving the state Stopped and the view
     * removed.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        reset();
    }
    /**
     * The guard ignores a prepare that completes after the state has moved on, e.g. after
     * changeStateToPlaying set Resuming.
     */
    @Override public void onPrepared(final MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared");
        if( mState != State.Preparing ) {
            return;
        }

        try {
            mediaplayer.start();
            setTimerTask();
            mState = State.Started;
        } catch( Exception e ) {
            onCompletion(mediaplayer);
            return;
        }
    }

    // MediaPlayer.OnVideoSizeChangedListener
    @Override public void onVideoSizeChanged(MediaPlayer mediaplayer, int videoWidth, int videoHeight) {
        setFitToFillAspectRatio(mediaplayer, videoWidth, videoHeight);
    }
    /**
     * Fits the view inside the display at the video's aspect ratio and centres it with margins.
     */
    private void setFitToFillAspectRatio(MediaPlayer mediaplayer, int videoWidth, int videoHeight) {
        // Media without a video track reports 0x0 and leaves the view as it is.
        if( mediaplayer != null && videoWidth > 0 && videoHeight > 0 ) {
            Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            // Before Honeycomb MR2 the size of the GL surface frame stands in for the display
            // size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(point);
            } else {
                Rect surfaceFrame = Cocos2dxGLSurfaceView.getInstance().getHolder().getSurfaceFrame();
                point.x = surfaceFrame.width();
                point.y = surfaceFrame.height();
            }
            int displayWidth = point.x;
            int displayHeight = point.y;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mView.getLayoutParams();

            // Landscape video fits the width first; e.g. a 640x480 video on a 1920x1080 display
            // gives height 1440, which is too tall, so the ratio 0.75 yields 1440x1080 with
            // leftMargin 240 and topMargin 0.
            if( videoWidth > videoHeight ) {
                layoutParams.height = displayWidth*videoHeight/videoWidth;
                if( layoutParams.height > displayHeight ) {
                    float resizeRatio = (float)displayHeight/(float)layoutParams.height;
                    layoutParams.height = displayHeight;
                    layoutParams.width = (int)((float)displayWidth*resizeRatio);
                    layoutParams.leftMargin = (displayWidth-layoutParams.width)/2;
                } else {
                    layoutParams.width = displayWidth;
                }
                layoutParams.topMargin = (displayHeight-layoutParams.height)/2;
            } else {
                layoutParams.width = displayHeight*videoWidth/videoHeight;
                if( layoutParams.width > displayWidth ) {
                    double resizeRatio = (double)displayWidth/(double)layoutParams.width;
                    layoutParams.width = displayWidth;
                    layoutParams.height = (int)((double)displayHeight*resizeRatio);
                    layoutParams.topMargin = (displayHeight-layoutParams.height)/2;
                } else {
                    layoutParams.height = displayHeight;
                }
                layoutParams.leftMargin = (displayWidth-layoutParams.width)/2;
            }
            mView.setLayoutParams(layoutParams);
        }
    }

    /**
     * After 1 s and then every 1 s, on the Timer thread, stops the movie when the position has not
     * moved since the last check. A check runs under the same lock as reset() and does nothing once
     * its player has been released.
     */
    private void setTimerTask() {

        if( mTimer != null ) {
            // Captured so that a task left over from an earlier player returns without acting on
            // the current one.
            final MediaPlayer player = mPlayer;
            mTimer.schedule(new TimerTask(){
                public void run(){
                    synchronized (MoviePlayerController.this) {
                        if (player != mPlayer)
                            return;

                        // check movie position
                        int currentPosition = mPlayer.getCurrentPosition();

                        // Position not changing -> stop movie
                        if (currentPosition == mLastPosition)
                            stop();

                        // Kept for the next check one second later; e.g. readings of 3000 and then
                        // 3000 ms stop the movie, while 3000 and then 4000 let it continue.
                        mLastPosition = currentPosition;
                    }
                }
            }, 1000, 1000);
        }
    }
}
