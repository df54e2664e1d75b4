import javax.microedition.lcdui.Image;

public final class CodeImage
{
  public String code;
  public Image image;

  public CodeImage(String code, Image image)
  {
    this.code = code;
    this.image = image;
  }

}
