/*
 * Self-rescheduling TimerTask that drives the ad scroll: each run turns scrolling back on, plays
 * the whole slide on the timer thread, then schedules a new task after scrollDelay.
 */
import java.util.TimerTask;

final class ScrollTask extends TimerTask
{
    private final VideoCanvas canvas;
    
    private ScrollTask(VideoCanvas canvas)
    {
        this.canvas = canvas;
    }

//////////////////////////////////////////////////////////////////////////
    public final void run()
    {
        VideoCanvas.resetScrolling(this.canvas, true);
        VideoCanvas.scrollAd(this.canvas);
        VideoCanvas.getTimer(this.canvas).schedule(new ScrollTask(this.canvas), VideoCanvas.getScrollDelay(this.canvas));        
    }

    /**
     * The task argument is ignored.
     */
    ScrollTask(VideoCanvas canvas, DownloadTask task)
    {
        this(canvas);
    }

}
