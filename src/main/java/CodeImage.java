/*
 * Pairs an ad image with the link that opening it should follow.
 */
import javax.microedition.lcdui.Image;

public final class CodeImage
{
  public String clickURL;
  public Image image;

  public CodeImage(String clickURL, Image image)
  {
    this.clickURL = clickURL;
    this.image = image;
  }

}
