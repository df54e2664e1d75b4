import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The day's clip is downloaded to the memory card, or an error is shown. */
public class DownloadTest
{
  @Rule
  public TemporaryFolder clips = new TemporaryFolder();

  @Test
  public void clipIsWrittenToTheMemoryCardInChunksByteForByteThenPlays() throws Exception
  {
    // The sample clip followed by a 'free' box of 100 KB: two 48 KB chunks and the rest.
    ByteArrayOutputStream clip = new ByteArrayOutputStream();
    clip.write(Files.readAllBytes(new File("stubs/videos/sample.3gp").toPath()));
    // A box header is a 4-byte big-endian size that counts the header itself, followed by a 4-byte
    // type, so 100000 - 8 body bytes follow.
    new DataOutputStream(clip).writeInt(100000);
    clip.write("free".getBytes("US-ASCII"));
    clip.write(new byte[100000 - 8]);
    Files.write(new File(clips.getRoot(), "big_prank.3gp").toPath(), clip.toByteArray());
    Phone.serve(clips.getRoot());
    File phoneClip = new File(Phone.emptyClipFolder(), "h.3gp");

    Phone.startAndContinue();
    Phone.waitForDrawn(2000, "Download Funny Video", "Please Wait...");
    Phone.waitForDrawn(5000, "big_prank", "3 sec");
    assertArrayEquals(clip.toByteArray(), Files.readAllBytes(phoneClip.toPath()));
  }

  @Test
  public void answerOtherThan200IsShownOnInfo() throws Exception
  {
    Phone.serve(clips.getRoot());
    Phone.startAndContinue();
    Phone.waitFor("INFO", 5000);
    assertTrue(Phone.text().contains("java.lang.Exception: HTTP Response Code = 404 when loading http://www.videoserver.example/dfv.php"));
  }

  @Test
  public void clipThatCannotBeReadIsShownOnInfo() throws Exception
  {
    // The video player can't read these bytes, so playing fails with a MediaException.
    Files.write(new File(clips.getRoot(), "broken.3gp").toPath(), "not a clip".getBytes("US-ASCII"));
    Phone.serve(clips.getRoot());
    Phone.startAndContinue();
    Phone.waitFor("INFO", 5000);
    assertTrue(Phone.text().contains("Error: javax.microedition.media.MediaException"));
  }
}
