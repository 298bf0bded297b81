package com.ralnevan.android.ad;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;

import com.ralnevan.android.ad.util.AdLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AdIconBannerView is a subclass of ImageView that has additional
 * features to automatically load ad images.
 * 
 * <p>This class simply has a FrameId for use with
 * {@link com.ralnevan.android.ad.AdIconBannerLoader}.
 * AdIconBannerView can be used as if it is an ImageView with regards to
 * all other methods.
 * </p>
 * 
 */
public class AdIconBannerView extends ImageView {
    
    /**********************************
     * Static Properties
     **********************************/
    private final static int widthDp = 57;  // 57 dp
    
    /**********************************
     * Private Members
     **********************************/
    private AdUi.FrameId frameId;
    /**
     * Read and written through the synchronized accessors because the timer thread clears it.
     */
    private boolean clickBlocked;
    private Timer blockTimer;    // used to reenable clicking after a wait period

    /**********************************
     * Constructors
     **********************************/
    /**
     * Construct an AdIconBannerView.  Sets the frame id to FrameId.A.
     * 
     * @param activity The activity in which to render the ad
     */
    public AdIconBannerView(Activity activity) {
        this(activity, AdUi.FrameId.A);
    }
    
    public AdIconBannerView(Activity activity, AdUi.FrameId frameId) {
        super(activity);
        this.frameId = frameId;
        this.clickBlocked = false;
    }
    
    /**********************************
     * Public Methods
     **********************************/
    /**
     * Returns identifier for getting appropriately sized
     * ad images for a given view.
     * 
     */
    public AdUi.FrameId getFrameId() {
        return this.frameId;
    }
    
    /**
     * Sets identifier for getting appropriately sized
     * ad images for a given view.
     * 
     * @param frameId
     */
    public void setFrameId(AdUi.FrameId frameId) {
        this.frameId = frameId;
    }
    
    /** 
     * Pass draw request to the ImageView
     * 
     * @see android.widget.ImageView.onDraw()
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }    

    /**
     * This function will return width in pixels for Banner in current device
     * @param activity Activity which calls this function
     * @return Returns Banner Width in pixels by converting predefined DP size.
     */
    public static int getWidthPixels(Activity activity) {
        return getScaledSize(activity);
    }
    
    /**
     * This function will return height in pixels for Banner in current device
     * @param activity Activity which calls this function
     * @return Returns Banner Height in pixels by converting predefined DP size.
     */
    public static int getHeightPixels(Activity activity) {
        return getScaledSize(activity);
    }
    
    /**
     * Width and height both use the same 57 dp, so the view is square. The result is rounded to
     * the nearest pixel: density 1.5 gives 57 * 1.5 + 0.5 = 86, density 2.0 gives 114.5, truncated
     * to 114.
     */
    private static int getScaledSize(Activity activity) {
        // Convert pixel in DP based on the display density.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        
        // Get Device Pixels based on Screen DPI
        final float scale = dm.density;
        final int scaledWidth = (int) ( (AdIconBannerView.widthDp * scale) + 0.5f);

        return scaledWidth; 
    }
    
    /**
     * Prevent clicks for a given period of time.  This is useful
     * if you want to disable a view for a short period of time
     * to deter accidental clicks, e.g.,
     * if a dialog is pushed to the top of the stack before
     * the user clicks on the view.
     * 
     * @param duration Number of milliseconds to prevent clicking
     */
    public void startBlockingClicks(long duration) {
        // A new call replaces the previous block instead of adding to it. The old timer is
        // cancelled before rescheduling; the lock keeps a finishing task from clearing it meanwhile.
        synchronized (this) {
            if (blockTimer != null) {
                blockTimer.cancel();
                blockTimer = null;
            }
        }

        try {
            // Absolute end time. With a zero or negative duration the date is already past, and
            // Timer runs the task at once.
            final Date callEndTime = new Date(System.currentTimeMillis() + duration);
            final Timer timer = new Timer();
            // Blocked before scheduling, so a task that runs at once cannot be undone by this.
            synchronized (this) {
                blockTimer = timer;
                clickBlocked = true;
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread; it ends only its own block, not a newer one.
                    synchronized (AdIconBannerView.this) {
                        if (blockTimer == timer) {
                            clickBlocked = false;
                            blockTimer = null;
                        }
                    }
                    timer.cancel();
                }
            }, callEndTime);
        }
        catch (IllegalStateException e){
            setClickBlocked(false);
            AdLog.error("AdIconBannerView", "Could not block clicks: " + e.getMessage());
        }
        catch (IllegalArgumentException e){
            setClickBlocked(false);
            AdLog.error("AdIconBannerView", "Could not block clicks: " + e.getMessage());
        }
    }
    
    public synchronized boolean getClickBlocked() {
        return this.clickBlocked;
    }
    
    private synchronized void setClickBlocked(boolean clickBlocked) {
        this.clickBlocked = clickBlocked;
    }
}
