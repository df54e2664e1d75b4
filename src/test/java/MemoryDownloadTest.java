/*
 * Starts without the file-system option and expects the WARNING form to report no JSR-75 and a
 * free-memory size in KB; after Continue, the sample still plays.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Without JSR-75 the clip is kept in memory. */
public class MemoryDownloadTest
{
  @Test
  public void withoutFileAccessTheClipIsDownloadedToMemoryAndPlays() throws Exception
  {
    Phone.serve(new File("stubs/videos"));
    Phone.start();
    Phone.waitFor("WARNING", 8000);
    assertTrue(Phone.text().matches("(?s).*Sorry, looks like your phone does not support JSR75\\(file access\\)! Your free memory is: \\d+KB .*"));
    Phone.command("Continue");
    Phone.waitForDrawn(5000, "sample", "3 sec");
  }
}
