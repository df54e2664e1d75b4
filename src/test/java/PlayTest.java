import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** The downloaded clip plays on the video screen, and its keys. */
public class PlayTest
{
  @BeforeClass
  public static void serve() throws Exception
  {
    Phone.serve(new File("stubs/videos"));
  }

  private static void playSample() throws Exception
  {
    Phone.emptyClipFolder();
    Phone.startAndContinue();
    Phone.waitForDrawn(5000, "sample", "3 sec");
    Thread.sleep(300); // the duration is drawn before the player starts
  }

  @Test
  public void playsTheClipForItsDurationThenFireKeyPlaysAgain() throws Exception
  {
    playSample();
    // 6 s leaves room for the 3 s clip to end and its end screen to be drawn.
    Phone.waitForDrawn(6000, "Fire Key Play Again", "End L/R Key Exit", "Other Key AdLink", "Come Here Tomorrow!");

    // -5 is the key code this test uses as the fire key.
    Phone.key(-5);
    Phone.waitForDrawn(1000, "sample", "3 sec");
    assertFalse(Phone.drawn().contains("Come Here Tomorrow!"));

    // The pound key opens INFO.
    Phone.key(Canvas.KEY_POUND);
    Phone.waitFor("INFO", 1000);
    assertTrue(Phone.text().contains("videoDuration: 3 sec\n"));
  }

  @Test
  public void fireKeyWhilePlayingClosesThePlayerAndPlaysTheClipWhole() throws Exception
  {
    playSample();
    Object canvas = Phone.display().getCurrent();
    Player first = (Player) field(canvas, "player");
    // The first play would end 3 s after it starts. The fire key comes at 1 s and the check at 3.5
    // s, so only a new play, ending near 4 s, can still be STARTED.
    Thread.sleep(1000);
    Phone.key(-5);
    Thread.sleep(2500); // past the end of the first play
    assertEquals(Player.CLOSED, first.getState());
    assertEquals(Player.STARTED, ((Player) field(canvas, "player")).getState());
    assertFalse(Phone.drawn().contains("Come Here Tomorrow!"));
  }

  @Test
  public void otherKeyClearsTheTrialCountOpensTheAdLinkAndEnds() throws Exception
  {
    playSample();
    Phone.key(Canvas.KEY_NUM1);
    Thread.sleep(500);
    assertFalse(Phone.running());
    // The backreference requires the URL that is handled to be the logged clickURL.
    assertTrue(Phone.log.toString().matches("(?s).*\nclickURL=(\\S+)\n.*the device handle the following URL: \\1\n.*"));
    assertTrue(Phone.trialRecord().endsWith(":########-0"));
  }

  @Test
  public void volumeKeysMoveTheLevelWithinHundredAndLeftKeyEnds() throws Exception
  {
    playSample();
    // From 50, one step of 10 up and back down. Then five KEY_NUM2 steps reach 100, and a sixth
    // must stay at 100.
    assertEquals(60, volumeAfter(-1));
    assertEquals(50, volumeAfter(Canvas.KEY_NUM8));
    for (int i = 0; i < 5; i++)
    {
      volumeAfter(Canvas.KEY_NUM2);
    }
    assertEquals(100, volumeAfter(Canvas.KEY_NUM2));

    // -3 is the left key, which ends the MIDlet.
    Phone.key(-3);
    Thread.sleep(500);
    assertFalse(Phone.running());
  }

  @Test
  public void volumeKeyWhileDownloadingSetsTheLevelThatThePlayStartsWith() throws Exception
  {
    Phone.emptyClipFolder();
    Phone.startAndContinue();
    // Pressed before the download ends, while no player exists yet.
    press(Phone.waitFor("VideoCanvas", 1000), -1); // before the download ends: no player yet
    Phone.waitForDrawn(5000, "sample", "3 sec");
    Thread.sleep(300);
    assertEquals(60, ((VolumeControl) field(Phone.display().getCurrent(), "volumeControl")).getLevel());
  }

  /** Presses the key on the video screen and returns the player's volume level. */
  private static int volumeAfter(int keyCode) throws Exception
  {
    Object canvas = Phone.display().getCurrent();
    press(canvas, keyCode);
    return ((VolumeControl) field(canvas, "volumeControl")).getLevel();
  }

  /**
   * Presses the key on the video screen in this thread. MicroEmulator 2.0.4 refuses every Gauge as
   * an Alert's indicator (IllegalArgumentException), so the "Volume: N" alert can't be shown there,
   * and on its event thread the exception would end that thread.
   */
  private static void press(Object canvas, int keyCode) throws Exception
  {
    // keyPressed must be declared by the canvas's own class; an inherited one is not found.
    Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
    keyPressed.setAccessible(true);
    try
    {
      keyPressed.invoke(canvas, keyCode);
    }
    catch (InvocationTargetException ex)
    {
      // Only the alert's IllegalArgumentException is let through; any other failure ends the test.
      assertTrue(ex.getCause() instanceof IllegalArgumentException);
    }
  }

  private static Object field(Object canvas, String name) throws Exception
  {
    // The field must be declared by the canvas's own class, not a superclass.
    Field field = canvas.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas);
  }
}
