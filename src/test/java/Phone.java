import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import standin.StandInServer;

/** Drives the MIDlet in MicroEmulator's headless mode, as a user at the phone's keys would. */
final class Phone
{
  static final String FILE_SYSTEM = "org.microemu.cldc.file.FileSystem";

  /** What MicroEmulator logged, the MIDlet's own output included. */
  static final StringBuffer log = new StringBuffer();

  static
  {
    // Each message becomes one line. The buffer is never cleared, so a match can find lines from
    // earlier starts in the same JVM.
    Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
  }

  /** Starts the MIDlet from target/classes, with in-memory RMS, after the given options. */
  static void start(String... options)
  {
    // The MIDlet's class name must come last, after the options.
    String[] args = new String[options.length + 1];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = "DailyFunnyVideo";
    Headless.main(args);
  }

  /** Starts the MIDlet with JSR-75 and presses Continue on its WARNING form. */
  static void startAndContinue() throws Exception
  {
    start("--impl", FILE_SYSTEM);
    waitFor("WARNING", 8000);
    command("Continue");
  }

  /** The trial record of record store "DailyFunnyVideo". */
  static String trialRecord() throws Exception
  {
    // With false, a store that does not exist yet is not created, and the call fails.
    return new String(RecordStore.openRecordStore("DailyFunnyVideo", false).getRecord(1));
  }

  /** Ends the running MIDlet and starts it again on the same phone, with the same RMS. */
  static void restart()
  {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
  }

  /** Starts the HTTP stand-in on a free port and points the JVM's HTTP proxy at it. */
  static StandInServer serve(File clipFolder) throws IOException
  {
    StandInServer server = new StandInServer(clipFolder);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    return server;
  }

  /** The phone's folder file:///e/dfv/, emptied. */
  static File emptyClipFolder()
  {
    File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/dfv");
    File[] files = folder.listFiles();
    // A missing folder lists as null; then nothing is deleted, and the folder is returned without
    // being created.
    for (int i = 0; files != null && i < files.length; i++)
    {
      files[i].delete();
    }
    return folder;
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static boolean running()
  {
    // False once the current MIDlet is of any other class, as after the MIDlet has ended.
    return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DailyFunnyVideo");
  }

  /** Waits for a screen of that title (a Form) or class name (a Canvas) and returns it. */
  static Displayable waitFor(String name, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      Displayable current = running() ? display().getCurrent() : null;
      // Forms are matched by title, Canvases by class name.
      if (current != null && (name.equals(current.getTitle()) || name.equals(current.getClass().getName())))
      {
        return current;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No screen " + name + "; now " + (running() ? display().getCurrent() : "ended") + "\n" + log);
  }

  static List<String> commands() throws Exception
  {
    List<String> labels = new ArrayList<String>();
    for (Object command : commandObjects())
    {
      labels.add(((Command) command).getLabel());
    }
    return labels;
  }

  static void command(String label) throws Exception
  {
    for (Object command : commandObjects())
    {
      if (((Command) command).getLabel().equals(label))
      {
        display().commandAction((Command) command, display().getCurrent());
        return;
      }
    }
    throw new AssertionError("No command " + label + " in " + commands());
  }

  private static Vector commandObjects() throws Exception
  {
    // getCommands is not public in Displayable, so it is reached by reflection; labels come in the
    // order it returns.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    return (Vector) getCommands.invoke(display().getCurrent());
  }

  /**
   * Fires the item's default command through its listener, as the phone does for the focused
   * item; MicroEmulator 2.0.4 gives no ImageItem the focus.
   */
  static void itemCommand(Item item) throws Exception
  {
    // Both members are private to Item, so reflection reaches them.
    Field defaultCommand = Item.class.getDeclaredField("defaultCommand");
    Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
    defaultCommand.setAccessible(true);
    listener.setAccessible(true);
    ((ItemCommandListener) listener.invoke(item)).commandAction((Command) defaultCommand.get(item), item);
  }

  /** The text of the current form's items. */
  static String text()
  {
    Form form = (Form) display().getCurrent();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < form.size(); i++)
    {
      Item item = form.get(i);
      // A null label counts as empty; only a StringItem adds its text.
      text.append(item.getLabel() == null ? "" : item.getLabel());
      text.append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
    }
    return text.toString();
  }

  /** Presses the key of that key code. */
  static void key(int keyCode)
  {
    display().keyPressed(keyCode);
  }

  /** Waits until the current screen draws all those strings. */
  static void waitForDrawn(long millis, String... strings) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    // A screen already drawing the strings returns at once; the timeout is checked only before
    // each 20 ms sleep.
    while (!(running() && drawn().containsAll(Arrays.asList(strings))))
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("Not drawn: " + Arrays.asList(strings) + "; drawn: " + (running() ? drawn() : "ended") + "\n" + log);
      }
      Thread.sleep(20);
    }
  }

  /** The strings that the current screen draws. */
  static List<String> drawn()
  {
    return paint().strings;
  }

  /** Paints the current screen, when it is a Canvas, and records what it draws. */
  static Drawing paint()
  {
    Drawing drawing = new Drawing();
    // Any other screen gives an empty drawing.
    if (display().getCurrent() instanceof Canvas)
    {
      display().paint(drawing);
    }
    return drawing;
  }

  /**
   * Records only the text of drawString and the y of drawImage; colour, font and fillRect calls do
   * nothing.
   */
  static final class Drawing extends Graphics
  {
    final List<String> strings = new ArrayList<String>();
    final List<Integer> imageTops = new ArrayList<Integer>();

    public void drawString(String str, int x, int y, int anchor)
    {
      strings.add(str);
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
      // y is recorded whatever the anchor, so it is the image's top only for a TOP anchor.
      imageTops.add(y);
    }

    public void setColor(int rgb)
    {
    }

    public void setFont(Font font)
    {
    }

    public void fillRect(int x, int y, int width, int height)
    {
    }
  }
}
