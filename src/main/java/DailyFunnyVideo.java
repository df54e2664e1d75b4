/*
 * Runs the MIDlet. The constructor starts the bundled loading tune. startApp then shows either an
 * activation form with an optional clickable ad image or a SplashCanvas. The static display,
 * midlet, player, logBuffer and ad are shared with the other classes, so startApp must set display
 * before any screen change. Activation compares the typed eight-digit code with
 * AdLoader.decodeAdCode(pid), and on a match saves a trial record and moves to the splash screen.
 * appendLog builds a text log that showInfo shows on a form, and checkVideoSupport throws unless
 * the device lists 3GPP video.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class DailyFunnyVideo extends MIDlet implements CommandListener, ItemCommandListener
{
  /**
   * Set in startApp and cleared to null by destroyApp and VideoCanvas.exit; showInfo and the
   * canvases switch screens through it.
   */
  public static Display display;
  /**
   * Lets VideoCanvas call platformRequest and notifyDestroyed without holding a reference to this
   * instance.
   */
  public static MIDlet midlet;
  /**
   * Plays the loading tune and is stopped on Exit; it stays null if creating it throws.
   */
  public static Player player = null;
  
  private SplashCanvas screen;
  private static Form infoForm;
  /**
   * Shared text log: both appendLog methods add to it and showInfo displays all of it.
   */
  public static StringBuffer logBuffer = new StringBuffer();
  
  private Command activateCommand = new Command("Activate", Command.ITEM, 2);
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);
  private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);

  private Form activationForm;
  private TextField codeField;
  /**
   * Result of AdLoader.checkTrial, kept so the Activate handler can derive the expected code from
   * it.
   */
  private static String pid;
  /**
   * Ad fetched for pid; DownloadTask fetches one if this is still null, and VideoCanvas draws its
   * image and opens its clickURL.
   */
  public static CodeImage ad = null;
  
//////////////////////////////////////////////////////////////////////////
  public DailyFunnyVideo()
  {
    midlet = this;
  
    infoForm = new Form("INFO");
    infoForm.addCommand(exitCommand);
    infoForm.setCommandListener(this);
    
    try
    {
      // realize and prefetch load the MIDI resource before start begins playback.
      player = Manager.createPlayer(this.getClass().getResourceAsStream("/loading.mid"), "audio/midi");
      player.realize();
      player.prefetch();
      player.start();
    }
    catch (Exception ex)
    {
      // On failure the device's content types and protocols are logged first, so the info screen
      // can show what the device supports.
      logDeviceCapabilities();
      appendLog("In DailyFunnyVideo(): loadPlayer " + ex.toString());
    }
  }

//////////////////////////////////////////////////////////////////////////
  public void startApp()
  {
    // Set on every startApp call; every screen change in the app goes through this static.
    display = Display.getDisplay(this);
    
    //////////////////////////////////////////////////////////////////////////
    pid = AdLoader.checkTrial(true);
    // Only the "OK" and "TRIAL" literals skip activation; any other result is treated as a product
    // id and shown on the form.
    if (pid != "OK" && pid != "TRIAL")
    {
      // May return null, in which case the form shows no ad image.
      ad = AdLoader.fetchAd(pid, 1);
      
      activationForm = new Form("Activation");
      if (ad != null)
      {
        // The HYPERLINK appearance with adLinkCommand as default command makes selecting the image
        // call commandAction(Command, Item).
        ImageItem image = new ImageItem(null, ad.image, Item.LAYOUT_CENTER, null, ImageItem.HYPERLINK);
        image.setItemCommandListener(this);
        image.setDefaultCommand(adLinkCommand);
        
        activationForm.append(image);
      }
      
      // Numeric field of at most 8 characters; the Activate handler rejects any shorter entry.
      codeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
      activationForm.append(codeField);
      activationForm.append(new StringItem(null, new StringBuffer().append("PID: ").append(pid).append("\n").toString()));
      activationForm.append("Like this product? Buy the activation code $1.99 from http://www.videoshop.example or delete and download again have more free try!");
      
      activationForm.addCommand(activateCommand);
      activationForm.addCommand(exitCommand);
      activationForm.setCommandListener(this);
      
      display.setCurrent(activationForm);
      
      // Returning here keeps the splash canvas from being created until a correct code is entered
      // in commandAction.
      return;
    }
    
    //////////////////////////////////////////////////////////////////////////
    screen = new SplashCanvas(display);
    display.setCurrent(screen);
  }
  
//////////////////////////////////////////////////////////////////////////
  public void pauseApp()
  {
  }
  
//////////////////////////////////////////////////////////////////////////
  public void destroyApp(boolean unconditional)
  {
    // Drops the shared Display reference; System.gc is only a hint to the VM.
    display = null;
    System.gc();
  }

//////////////////////////////////////////////////////////////////////////
  public void commandAction(Command command, Item item)
  {
    if (command == adLinkCommand)
    {
      try
      {
        // Clears the trial record and opens the ad's link; any exception from either call is
        // ignored and the app exits anyway.
        AdLoader.clearTrialRecord();
        platformRequest(ad.clickURL);
      }
      catch (Exception ex)
      {
      }

      // notifyDestroyed does not call destroyApp itself, so it is called first.
      destroyApp(true);
      notifyDestroyed();
      return;
    }
  }
  
//////////////////////////////////////////////////////////////////////////
  public void commandAction(Command command, Displayable s)
  {
    if (command == activateCommand)
    {
      Alert alert;
      
      // size() counts the characters entered, so a 7-digit entry such as 1234567 gets the 3-second
      // error alert and the form stays.
      if (codeField.size() != 8)
      {
        alert = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
        alert.setTimeout(3000);
        display.setCurrent(alert);
        return;
      }
      
      String inputCode = codeField.getString();
      // Expected code derived from pid by AdLoader; only an exact string match is accepted.
      String defaultCode = AdLoader.decodeAdCode(pid);
      boolean isOK = inputCode.equals(defaultCode);
      
      if (isOK)
      {
        // Saved only on a match; the 5 is passed on to AdLoader as is.
        AdLoader.saveTrialRecord(pid, defaultCode, 5);
      }
      
      // A correct code goes straight to the splash canvas; a wrong one shows a 2-second alert,
      // after which the activation form returns.
      if (isOK) // #ok
      {
        screen = new SplashCanvas(display);
        display.setCurrent(screen);
        return;
      }
      else
      {
        alert = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
        alert.setTimeout(2000);
        display.setCurrent(alert);
        return;
      }
    }
    
    if (command == exitCommand)
    {
      try
      {
        // player is null if the tune failed to load; the empty catch covers that case.
        player.stop();
      }
      catch (Exception ex)
      {
      }
    
      destroyApp(false);
      notifyDestroyed();
      return;
    }
  }
  
//////////////////////////////////////////////////////////////////////////
  public static void appendLog(String log)
  {
    // Also echoes to standard output, which VideoCanvas.appendLog does not do.
    logBuffer.append(log + "\n");
    System.out.println(log);
  }
  
//////////////////////////////////////////////////////////////////////////
  public static void showInfo(String info)
  {
    // The form is rebuilt on each call: the whole log, a blank line, then info.
    infoForm.deleteAll();
    infoForm.append(logBuffer.toString() + "\n" + info);
    display.setCurrent(infoForm);
  }

//////////////////////////////////////////////////////////////////////////
  private static void logDeviceCapabilities()
  {
    // A null argument asks for all content types and all protocols.
    String supportedTypes[] = Manager.getSupportedContentTypes(null);
    String supportedProtocols[] = Manager.getSupportedProtocols(null);
    
    appendLog("\nSupportedContentTypes:");
    for (int i = 0; i < supportedTypes.length; i++)
    {
      appendLog(supportedTypes[i]);
    }
    
    appendLog("\nSupportedProtocols:");
    for (int i = 0; i < supportedProtocols.length; i++)
    {
      appendLog(supportedProtocols[i]);
    }
    
    appendLog("\nStreamableContent:");
    // getProperty gives null when the property is undefined, and appendLog then logs the text
    // "null".
    appendLog(System.getProperty("streamable.contents"));
  }

  public static void checkVideoSupport() throws Exception
  {
    String mimeType = "video/3gpp";
    boolean isSupported = false;
    String[] contentTypes = Manager.getSupportedContentTypes(null);
    
    for (int i = 0; i < contentTypes.length; i++)
    {
      // Substring match, so an entry such as "video/3gpp2" also counts as support.
      if (contentTypes[i].indexOf(mimeType) != -1)
      {
        isSupported = true;
      }
    }
    
    if (!isSupported)
    {
      // Caught by VideoCanvas.startPlayback, which shows the message on its info form.
      throw new Exception("Can't support type " + mimeType);
    }
  }
}
