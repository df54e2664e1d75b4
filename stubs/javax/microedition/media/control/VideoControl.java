/*
 * Stand-in for JSR-135's VideoControl, which no registry serves and MicroEmulator lacks: only the
 * members that VideoCanvas uses. The phone's video device behind it is VideoPlayer in the parent
 * package.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
  int USE_DIRECT_VIDEO = 1;

  Object initDisplayMode(int mode, Object arg);

  void setDisplayLocation(int x, int y);

  void setDisplaySize(int width, int height) throws MediaException;

  int getSourceWidth();

  int getSourceHeight();

  int getDisplayWidth();

  int getDisplayHeight();

  void setVisible(boolean visible);
}
