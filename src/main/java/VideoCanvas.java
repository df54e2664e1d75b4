/*
 * Full-screen canvas that downloads and plays one 3GPP video and overlays a scrolling ad image.
 * The constructor starts a DownloadTask thread, which fills buffer or the file at fileUrl through
 * the static package accessors and then calls playDownloadedVideo. startPlayback then builds a
 * Player from whichever source fromFile selects. state drives paint: 0 shows a wait message, 1
 * shows title and duration during playback, and 2 shows the replay and exit menu after
 * END_OF_MEDIA. Key presses replay, change volume, exit, show the log or open the ad link, and
 * every key press hides the ad until the next ScrollTask run turns it back on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoCanvas extends Canvas implements CommandListener, PlayerListener
{
  /**
   * Shared with ScrollTask, which schedules itself on this timer again and again.
   */
  private Timer timer = new Timer();
  /**
   * Cleared by any key press and set again by resetScrolling; paint draws the ad only while this
   * is true.
   */
  private boolean scrolling = true;
  /**
   * Milliseconds before each ScrollTask run.
   */
  private int scrollDelay = 5000;
  /**
   * Vertical position of the ad's top edge, stepped by scrollAd from -scrollRange up to -1.
   */
  private int scrollOffset = 0;
  /**
   * Set to the ad image height by DownloadTask.
   */
  private int scrollRange = 0;
  
  /**
   * Filled from a header field containing ".3gp"; paint drops its last four characters.
   */
  private String videoName = "";
  /**
   * True: the video is written to fileUrl and played from there; false: it is held in buffer in
   * memory.
   */
  private boolean fromFile;
  private Form infoForm;
  private String downloadUrl = "http://www.videoserver.example/dfv.php";
  
  /**
   * 0 while downloading, 1 while playing, 2 after the end of the video; paint chooses its text
   * from this.
   */
  private byte state = 0; //#init
  /**
   * In memory mode startPlayback wraps this in a ByteArrayInputStream, so it must still hold the
   * whole video on replay; in file mode it ends up holding the leftover chunk.
   */
  private byte buffer[];
  private Player player;
  private VideoControl videoControl;
  private VolumeControl volumeControl = null;
  /**
   * Volume from 0 to 100, kept across replays and changed in steps of 10.
   */
  private int volume = 50;
  
  private String contentType = "video/3gpp";
  private DataInputStream input = null;
  private DataOutputStream output = null;
  /**
   * Bytes per read in file mode: 49152 = 48 × 1024.
   */
  private static int chunkSize = 49152;
  
  /**
   * Built from Player.getDuration, whose microseconds are divided by 1,000,000.
   */
  private String durationText = "";
  public static String fileUrl = "file:///E:/dfv/h.3gp";
  /**
   * Shared static connection that DownloadTask empties and writes the video into in file mode.
   */
  public static FileConnection fileConnection;
  
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private Command exitCommand = new Command("Exit", Command.OK, 1);

//////////////////////////////////////////////////////////////////////////
  public VideoCanvas(boolean fromFile)
  {
    setFullScreenMode(true);

    this.fromFile = fromFile;
    infoForm = new Form("INFO");
    infoForm.addCommand(exitCommand);
    infoForm.setCommandListener(this);

    (new Thread(new DownloadTask(this))).start();
  }

//////////////////////////////////////////////////////////////////////////
  private void startPlayback()
  {
    // state is set before the player exists, so any repaint during setup already draws the playing
    // layout.
    state = 1; //#video
    // Releases any earlier player, as on a replay with FIRE; when player is null, stopPlayer
    // swallows the exception.
    stopPlayer();
    
    System.gc();
    Runtime.getRuntime().gc();
    
    try
    {
      // Throws when 3GPP is not listed; the outer catch then shows the info form.
      DailyFunnyVideo.checkVideoSupport();
      
      if (fromFile)
      {
        player = Manager.createPlayer(fileUrl);
      }
      else
      {
        player = Manager.createPlayer(new ByteArrayInputStream(buffer), contentType);
      }
      
      player.addPlayerListener(this);
      player.realize();
      player.prefetch();
    
      // getDuration gives microseconds, or -1 when unknown, which integer division turns into "0
      // sec".
      int videoDuration = (int) (player.getDuration() / 1000000);
      durationText = videoDuration + " sec";
      appendLog("videoDuration: " + durationText);
    
      try
      {
        player.start();
        videoControl = (VideoControl) player.getControl("VideoControl");
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        if (volumeControl != null)
        {
          volumeControl.setLevel(volume);
        }
        
        if (videoControl != null)
        {
          videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
          // Scales to the full screen width while keeping the aspect ratio: a 176x144 source on a
          // 240-wide screen gives 240 x 196, since 240*144/176 = 196.36.
          videoControl.setDisplaySize(getWidth(), (getWidth() * videoControl.getSourceHeight() / videoControl.getSourceWidth()));
          // Centers the video: on a 320-high screen, (320 - 196) / 2 = 62.
          videoControl.setDisplayLocation((getWidth() - videoControl.getDisplayWidth()) / 2, (getHeight() - videoControl.getDisplayHeight()) / 2);
          videoControl.setVisible(true);
        }
        
        repaint();
        // Brings this canvas back in front of any alert or form that is showing.
        DailyFunnyVideo.display.setCurrent(this);
      }
      catch (Exception ex)
      {
        Alert alert = new Alert("Error", ex.getMessage(), null, AlertType.ERROR);
        // Shows the alert, then returns to this canvas.
        DailyFunnyVideo.display.setCurrent(alert, this);
        ex.printStackTrace();
      }
    }
    catch (Exception ex)
    {
      appendLog("callbackCreatePalyer: " + ex.toString());
      infoForm.append("Error: " + ex.toString());
      DailyFunnyVideo.display.setCurrent(infoForm);
    }
    catch (OutOfMemoryError ex)
    {
      appendLog("callbackCreatePalyer: " + ex.toString());
      infoForm.append("Error: " + ex.toString());
      DailyFunnyVideo.display.setCurrent(infoForm);
    }
    
    repaint();
  }

//////////////////////////////////////////////////////////////////////////
  public static void appendLog(String log)
  {
    DailyFunnyVideo.logBuffer.append(log + "\n");
  }

//////////////////////////////////////////////////////////////////////////
  protected final void paint(Graphics g)
  {
    // Each paint redraws everything: a dark blue background first, then red text.
    g.setColor(0, 0, 128);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setFont(font);
    
    //////////////////////////////////////////////////////////////////////////
    g.setColor(255, 0, 0);
    if (state == 1) // #video
    {
      // strip the ".3gp" extension when a name is known
      String title = videoName.length() >= 4 ? videoName.substring(0, videoName.length() - 4) : videoName;
      g.drawString(title, getWidth(), 0, Graphics.TOP|Graphics.RIGHT);
      g.drawString(durationText, getWidth(), 15, Graphics.TOP|Graphics.RIGHT);
    }
    else if (state == 0) // #init
    {
      g.drawString("Download Funny Video", getWidth() / 2, getHeight() / 2 - 20, Graphics.TOP|Graphics.HCENTER);
      g.drawString("Please Wait...", getWidth() / 2, getHeight() / 2, Graphics.TOP|Graphics.HCENTER);
    }
    else if (state == 2) // #reset
    {
      g.drawString("Fire Key Play Again", getWidth() / 2, getHeight() / 2 - 40, Graphics.TOP|Graphics.HCENTER);
      g.drawString("End L/R Key Exit", getWidth() / 2, getHeight() / 2 - 20, Graphics.TOP|Graphics.HCENTER);
      g.drawString("Other Key AdLink", getWidth() / 2, getHeight() / 2, Graphics.TOP|Graphics.HCENTER);
      g.drawString("Come Here Tomorrow!", getWidth() / 2, getHeight() / 2 + 20, Graphics.TOP|Graphics.HCENTER);
    }
    
    //////////////////////////////////////////////////////////////////////////
    if (DailyFunnyVideo.ad != null && scrolling)
    {
      // Drawn after the text so the ad covers it; with a 60-high image, offset -60 hides it fully
      // and -1 shows its bottom 59 rows.
      g.drawImage(DailyFunnyVideo.ad.image, getWidth() / 2, scrollOffset, Graphics.TOP|Graphics.HCENTER);
    }
  }

//////////////////////////////////////////////////////////////////////////
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // At end of media the player is released and the state 2 menu is drawn; all other events are
    // ignored.
    if (event == PlayerListener.END_OF_MEDIA)
    {
      state = 2; //#again
      stopPlayer();
      repaint();
    }
  }

//////////////////////////////////////////////////////////////////////////
  private void stopPlayer()
  {
    // Steps run in order until one throws; with a null player the first call throws and the rest
    // is skipped silently.
    try
    {
      player.stop();
      player.deallocate();
      player.close();
      player = null;
      System.gc();
      Runtime.getRuntime().gc();
    }
    catch (Exception ex)
    {
    }
  }
  
//////////////////////////////////////////////////////////////////////////
  private static void openAdLink()
  {
    // Without an ad, the key does nothing and the app keeps running.
    if (DailyFunnyVideo.ad == null)
    {
        return;
    }

    try
    {
      // Matches the AdLink handling in DailyFunnyVideo, except that destroyApp is not called.
      AdLoader.clearTrialRecord();
      DailyFunnyVideo.midlet.platformRequest(DailyFunnyVideo.ad.clickURL);
    }
    catch (Exception ex)
    {
    }

    // Exits even when platformRequest or clearing the record failed.
    DailyFunnyVideo.midlet.notifyDestroyed();
  }

//////////////////////////////////////////////////////////////////////////
  protected final void keyPressed(int keycode)
  {
    // Game action, key name and digit keys are each checked, since devices report keys in
    // different ways.
    int action = getGameAction(keycode);
    String keyName = getKeyName(keycode);
    // Any key hides the ad; the next ScrollTask run turns it on again.
    scrolling = false;
  
    //////////////////////////////////////////////////////////////////////////
    // ok key
    if (action == Canvas.FIRE || keyName.equals("FIRE") || keyName.equals("SELECT") || keycode == '5')
    {
      // Builds a new player from buffer or the file, so FIRE both starts and replays the video.
      startPlayback();
    }
    // up key
    else if (action == Canvas.UP || keyName.equals("UP") || keycode == '2')
    {
      // From 50, presses give 60, 70, 80, 90, 100, and after that the value stays at 100.
      volume += 10;
      
      if (volume > 100)
      {
        volume = 100;
      }
      
      if (volumeControl != null)
      {
        volumeControl.setLevel(volume);
      }
      // The alert replaces the canvas for 2 seconds, then the canvas comes back.
      Alert alert = new Alert("Info", "Volume: " + volume, null, AlertType.INFO);
      alert.setTimeout(2000);
      alert.setIndicator(new Gauge(null, false, 100, volume));
      DailyFunnyVideo.display.setCurrent(alert);
    }
    // down key
    else if (action == Canvas.DOWN || keyName.equals("DOWN") || keycode == '8')
    {
      // Clamped at 0 in the same way as the up key is clamped at 100.
      volume -= 10;
      
      if (volume < 0)
      {
        volume = 0;
      }
      
      if (volumeControl != null)
      {
        volumeControl.setLevel(volume);
      }
      Alert alert = new Alert("Info", "Volume: " + volume, null, AlertType.INFO);
      alert.setTimeout(2000);
      alert.setIndicator(new Gauge(null, false, 100, volume));
      DailyFunnyVideo.display.setCurrent(alert);
    }
    // left key
    else if (action == Canvas.LEFT || keyName.equals("LEFT"))
    {
      exit();
      repaint();
    }
    // right key
    else if (action == Canvas.RIGHT || keyName.equals("RIGHT"))
    {
      exit();
      repaint();
    }
    // exit key
    else if (keyName.equals("END"))
    {
      exit();
    }
    // info key
    else if (keyName.equals("#") || keycode == '#')
    {
      // Shows the shared log followed by empty extra text.
      DailyFunnyVideo.showInfo("");
    }
    // ad key
    else
    {
      // Any key not matched above, such as '1' or '3', opens the ad link and ends the app.
      openAdLink();
    }
  }
  
//////////////////////////////////////////////////////////////////////////
  private void exit()
  {
    // Releases the player and clears the shared display; destroyApp is not called on this path.
    stopPlayer();
    DailyFunnyVideo.display = null;
    DailyFunnyVideo.midlet.notifyDestroyed();
  }

//////////////////////////////////////////////////////////////////////////
  public final void commandAction(Command command, Displayable s)
  {
    // exitCommand is attached only to infoForm, so this handles Exit from the error and info
    // screen.
    if (command == exitCommand)
    {
      exit();
    }
  }

//////////////////////////////////////////////////////////////////////////
  static int setScrollRange(VideoCanvas canvas, int range)
  {
    // These package statics give DownloadTask and ScrollTask access to private fields; each setter
    // returns the value it stores.
    canvas.scrollRange = range;
    return range;
  }

  static int getScrollDelay(VideoCanvas canvas)
  {
    return canvas.scrollDelay;
  }

  static Timer getTimer(VideoCanvas canvas)
  {
    return canvas.timer;
  }

  static String getDownloadUrl(VideoCanvas canvas)
  {
    return canvas.downloadUrl;
  }

  static String setVideoName(VideoCanvas canvas, String name)
  {
    canvas.videoName = name;
    return name;
  }

  static String getVideoName(VideoCanvas canvas)
  {
    return canvas.videoName;
  }

  static DataInputStream setInput(VideoCanvas canvas, DataInputStream in)
  {
    canvas.input = in;
    return in;
  }

  static boolean isFromFile(VideoCanvas canvas)
  {
    return canvas.fromFile;
  }

  static DataOutputStream setOutput(VideoCanvas canvas, DataOutputStream out)
  {
    canvas.output = out;
    return out;
  }

  /**
   * One static size shared by every canvas.
   */
  static int getChunkSize()
  {
    return chunkSize;
  }

  static byte[] setBuffer(VideoCanvas canvas, byte[] data)
  {
    canvas.buffer = data;
    return data;
  }

  static byte[] getBuffer(VideoCanvas canvas)
  {
    return canvas.buffer;
  }

  static DataInputStream getInput(VideoCanvas canvas)
  {
    return canvas.input;
  }

  static DataOutputStream getOutput(VideoCanvas canvas)
  {
    return canvas.output;
  }

  static void playDownloadedVideo(VideoCanvas canvas)
  {
    // Called from the download thread once the video is in buffer or in the file.
    canvas.startPlayback();
  }

//////////////////////////////////////////////////////////////////////////
  static void showError(VideoCanvas canvas, Exception ex)
  {
    // Replaces any earlier content of the info form with this message and also logs it.
    String message = ex.toString();
    canvas.infoForm.deleteAll();
    canvas.infoForm.append(message);
    appendLog(message);
    DailyFunnyVideo.display.setCurrent(canvas.infoForm);
  }

  // always turns scrolling back on, whatever is passed
  static boolean resetScrolling(VideoCanvas canvas, boolean enabled)
  {
    canvas.scrolling = true;
    return true;
  }

//////////////////////////////////////////////////////////////////////////
  static void scrollAd(VideoCanvas canvas)
  {
    // ScrollTask sets scrolling just before calling this, so the check only matters if a key is
    // pressed in between.
    if (canvas.scrolling)
    {
      boolean firstStep = true;
      // Blocks the timer thread for the whole slide: a range of 60 runs 60 steps, taking 5000 +
      // 59×100 ms = 10.9 s; a key press mid-loop hides the image, but the loop goes on.
      for (int offset = -canvas.scrollRange; offset < 0; offset++)
      {
        canvas.scrollOffset = offset;
        canvas.repaint();
        
        try
        {
          // the first position is held longer before the image slides in
          if (firstStep)
          {
            Thread.sleep(5000);
          }
          else
          {
            Thread.sleep(100);
          }
        }
        catch (Exception ex)
        {
        }
        
        firstStep = false;
      }
    }
  }

}
