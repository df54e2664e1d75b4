import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/** The ads of the three networks, the BuzzCity fallback, and their links. */
public class AdTest
{
  /**
   * Kept so a test can add hosts to its failingHosts set.
   */
  private static StandInServer server;

  @BeforeClass
  public static void serve() throws Exception
  {
    server = Phone.serve(new File("stubs/videos"));
  }

  /** Starts the MIDlet as often as the trial allows, and once more. */
  private static void startAfterTrial() throws Exception
  {
    Phone.start("--impl", Phone.FILE_SYSTEM);
    // Five starts reach SplashCanvas; the restart after the fifth makes the sixth start, which
    // opens Activation instead.
    for (int i = 0; i < 5; i++)
    {
      Phone.waitFor("SplashCanvas", 2000);
      Phone.restart();
    }
    Phone.waitFor("Activation", 5000);
  }

  @Test
  public void activationFormShowsTheAdOfANetworkChosenAtRandom() throws Exception
  {
    startAfterTrial();
    // Restarts at most 40 times, stopping once the log, which is shared with earlier tests, has
    // held all three adSelect values.
    for (int i = 0; i < 40 && !(Phone.log.indexOf("adSelect = 1") >= 0 && Phone.log.indexOf("adSelect = 2") >= 0 && Phone.log.indexOf("adSelect = 3") >= 0); i++)
    {
      Phone.restart();
      Phone.waitFor("Activation", 5000);
      assertTrue(((Form) Phone.display().getCurrent()).get(0) instanceof ImageItem);
    }
    String log = Phone.log.toString();
    assertTrue(log.contains("clickURL=http://ad.qwapi.com/adserver/click?ad=7&pid=YOUR_PUBLISHER_ID&sid=YOUR_SITE_ID\nstrImg=http://ad.qwapi.com/images/ad.png\n"));
    assertTrue(log.contains("clickURL=http://adfonic.net/click/7\nstrImg=http://adfonic.net/images/ad.png\n"));
    assertTrue(log.contains("clickURL=http://www.mojiva.com/click.php?ad=7\nstrImg=http://www.mojiva.com/images/ad.gif\n"));
    assertFalse(log.contains("use BuzzCity"));
  }

  @Test
  public void failingNetworksFallBackToBuzzCityWhoseAdLinkClearsTheTrialCount() throws Exception
  {
    server.failingHosts.add("ad.qwapi.com");
    server.failingHosts.add("adfonic.net");
    server.failingHosts.add("www.mojiva.com");
    try
    {
      startAfterTrial();
    }
    finally
    {
      // Cleared even when startAfterTrial throws, so later tests reach working hosts.
      server.failingHosts.clear();
    }
    assertTrue(Phone.log.toString().contains("HTTP Response Code = 503\nuse BuzzCity\n"));
    ImageItem ad = (ImageItem) ((Form) Phone.display().getCurrent()).get(0);
    assertEquals(ImageItem.HYPERLINK, ad.getAppearanceMode());
    assertEquals(120, ad.getImage().getWidth());

    Phone.itemCommand(ad);
    Thread.sleep(500);
    assertFalse(Phone.running());
    assertTrue(Phone.log.toString().contains("handle the following URL: http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID\n"));
    // The ad link sets the trial count at the end of the record to 0.
    assertTrue(Phone.trialRecord().endsWith(":########-0"));
  }

  @Test
  public void duringTheTrialTheAdSlidesDownFromAboveOnTheVideoScreen() throws Exception
  {
    Phone.emptyClipFolder();
    Phone.startAndContinue();
    // A negative top, above the screen, then a larger one means the ad moved down, for example -20
    // and then -10.
    int above = waitForAdTop(top -> top < 0, 12000);
    waitForAdTop(top -> top > above, 8000);
  }

  /**
   * Polls every 50 ms for exactly one drawn image whose top passes the test; a screen that is not
   * a Canvas draws nothing, so polling goes on until the time runs out.
   */
  private static int waitForAdTop(IntPredicate wanted, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end)
    {
      List<Integer> tops = Phone.paint().imageTops;
      if (tops.size() == 1 && wanted.test(tops.get(0)))
      {
        return tops.get(0);
      }
      Thread.sleep(50);
    }
    throw new AssertionError("The ad is not drawn as expected\n" + Phone.log);
  }
}
