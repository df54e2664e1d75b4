/*
 * Checks the first screens: the splash, the WARNING form when the clip file can or can't be
 * written, Debug's INFO form, and the trial count that leads to the Activation form and its code
 * checks. Restarts keep the same RMS, so the trial count carries over from one start to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, trial, splash and WARNING with JSR-75, and the INFO and Exit commands. */
public class StartTest
{
  @BeforeClass
  public static void serve() throws Exception
  {
    Phone.serve(new File("stubs/videos"));
  }

  @Test
  public void splashThenWarningWithFileAccessAndExit() throws Exception
  {
    File folder = Phone.emptyClipFolder();
    Phone.start("--impl", Phone.FILE_SYSTEM);
    Phone.waitFor("SplashCanvas", 2000);
    assertTrue(Phone.drawn().containsAll(Arrays.asList("DailyFunnyVideo V1.2", "www.vendor.example")));

    Phone.waitFor("WARNING", 8000);
    assertTrue(Phone.text().contains("Great, looks like your phone support JSR75(file access)!\n"));
    // The folder was emptied first, so the MIDlet itself created h.3gp before showing WARNING.
    assertTrue(new File(folder, "h.3gp").isFile());
    assertEquals(Arrays.asList("Exit", "Debug", "Continue"), Phone.commands());

    Phone.command("Exit");
    assertFalse(Phone.running());
  }

  @Test
  public void debugShowsTheLogAndItsExitEnds() throws Exception
  {
    Phone.start("--impl", Phone.FILE_SYSTEM);
    Phone.waitFor("WARNING", 8000);
    Phone.command("Debug");
    Phone.waitFor("INFO", 1000);
    assertTrue(Phone.text().contains("selectedPath=file:///e/dfv/\nffName=file:///e/dfv/h.3gp\n"));

    Phone.command("Exit");
    assertFalse(Phone.running());
  }

  @Test
  public void fileThatCannotBeWrittenOffersNoContinue() throws Exception
  {
    File clip = new File(Phone.emptyClipFolder(), "h.3gp");
    clip.getParentFile().mkdirs();
    clip.createNewFile();
    clip.setWritable(false);
    // root writes to read-only files: then the file is made immutable for the test.
    boolean immutable = clip.canWrite() && new ProcessBuilder("chattr", "+i", clip.getPath()).start().waitFor() == 0;
    try
    {
      Phone.start("--impl", Phone.FILE_SYSTEM);
      Phone.waitFor("WARNING", 8000);
      assertTrue(Phone.text().contains("But you need enable 'add and edit data' permission for this app!"));
      assertEquals(Arrays.asList("Exit", "Debug"), Phone.commands());
    }
    finally
    {
      // An immutable file can't be deleted, so the flag is cleared first.
      if (immutable)
      {
        new ProcessBuilder("chattr", "-i", clip.getPath()).start().waitFor();
      }
      clip.delete();
    }
  }

  @Test
  public void trialCountsFiveStartsThenAsksForTheActivationCode() throws Exception
  {
    Phone.start("--impl", Phone.FILE_SYSTEM);
    Phone.waitFor("SplashCanvas", 2000);
    // Four restarts after the first start make five starts, all still within the trial.
    for (int i = 0; i < 4; i++)
    {
      Phone.restart();
      Phone.waitFor("SplashCanvas", 2000);
    }
    // After the last OK line, the log must hold exactly four TRIAL lines, one per restart.
    assertTrue(Phone.log.toString().matches("(?s).*\nOK\n(.*\nTRIAL\n){4}(?!.*\nTRIAL\n).*"));

    Phone.restart();
    Form activation = (Form) Phone.waitFor("Activation", 5000);
    assertTrue(Phone.text().matches("(?s).*PID: DF[A-Z]{8}\n.*Buy the activation code.*"));
    assertTrue(Phone.commands().containsAll(Arrays.asList("Activate", "Exit")));

    TextField code = null;
    for (int i = 0; i < activation.size(); i++)
    {
      // Keeps the last TextField on the form.
      code = activation.get(i) instanceof TextField ? (TextField) activation.get(i) : code;
    }
    // Seven digits are refused for their length.
    code.setString("1234567");
    Phone.command("Activate");
    assertEquals("Activation Code should be 8 digits", ((Alert) Phone.waitFor("Activation Code", 1000)).getString());

    // After the alert the form is shown again, so the same TextField is reused.
    Phone.waitFor("Activation", 5000);
    // Eight digits pass the length check but not the code check.
    code.setString("00000000");
    Phone.command("Activate");
    assertEquals("Invalid activation code", ((Alert) Phone.waitFor("Activation Code", 1000)).getString());

    Phone.waitFor("Activation", 5000);
    Phone.command("Exit");
    assertFalse(Phone.running());
  }
}
