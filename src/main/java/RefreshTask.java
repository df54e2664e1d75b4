/*
 * TimerTask that calls SplashCanvas.checkFileAccess on its stored screen each time it runs; the
 * package constructor ignores its loader argument.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
    private final SplashCanvas screen;
    
    private RefreshTask(SplashCanvas screen)
    {
        this.screen = screen;
    }

//////////////////////////////////////////////////////////////////////////
    public final void run()
    {
        SplashCanvas.checkFileAccess(this.screen);
    }

    RefreshTask(SplashCanvas screen, SplashLoader loader)
    {
        this(screen);
    }

}
