/*
 * Stand-in for the phone's video device, made by Manager for video/3gpp. It shows no picture (a
 * renderer is not rebuilt): it reads the clip's duration and picture size from its header boxes,
 * keeps the volume level, and once started sends STARTED and, when the clip's duration has passed,
 * END_OF_MEDIA to its listeners.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

final class VideoPlayer implements Player, VideoControl, VolumeControl
{
  private final Vector listeners = new Vector();
  private final long duration;
  private final int sourceWidth;
  private final int sourceHeight;
  private int state = UNREALIZED;
  private long mediaTime = 0;
  private long startedAt;
  private Timer timer;
  private int level = 100;
  private boolean muted = false;
  private int displayWidth;
  private int displayHeight;

  VideoPlayer(InputStream stream) throws IOException, MediaException
  {
    ByteArrayOutputStream clip = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n = stream.read(buffer); n > 0; n = stream.read(buffer))
    {
      clip.write(buffer, 0, n);
    }
    stream.close();

    try (IsoFile iso = new IsoFile(Channels.newChannel(new ByteArrayInputStream(clip.toByteArray()))))
    {
      MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
      TrackHeaderBox picture = null;
      for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class))
      {
        if (track.getTrackHeaderBox().getWidth() > 0)
        {
          picture = track.getTrackHeaderBox();
        }
      }
      if (picture == null)
      {
        throw new MediaException("No video track in the clip");
      }
      duration = header.getDuration() * 1000000L / header.getTimescale();
      sourceWidth = displayWidth = (int) picture.getWidth();
      sourceHeight = displayHeight = (int) picture.getHeight();
    }
    catch (RuntimeException ex)
    {
      throw new MediaException("Can't read the clip: " + ex);
    }
  }

  public synchronized void realize() throws MediaException
  {
    if (state == CLOSED)
    {
      throw new IllegalStateException("Player is closed");
    }
    if (state < REALIZED)
    {
      state = REALIZED;
    }
  }

  public synchronized void prefetch() throws MediaException
  {
    realize();
    if (state < PREFETCHED)
    {
      state = PREFETCHED;
    }
  }

  public void start() throws MediaException
  {
    synchronized (this)
    {
      prefetch();
      if (state == STARTED)
      {
        return;
      }
      state = STARTED;
      startedAt = System.currentTimeMillis();
      timer = new Timer(true);
      timer.schedule(new TimerTask()
      {
        public void run()
        {
          endOfMedia();
        }
      }, (duration - mediaTime) / 1000);
    }
    notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
  }

  private void endOfMedia()
  {
    synchronized (this)
    {
      if (state != STARTED)
      {
        return;
      }
      timer.cancel();
      state = PREFETCHED;
      mediaTime = 0;
    }
    notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
  }

  /**
   * No STOPPED event goes to listeners in this stub, unlike JSR-135 players, which post one when
   * they stop.
   */
  public synchronized void stop()
  {
    if (state == STARTED)
    {
      mediaTime = getMediaTime();
      timer.cancel();
      state = PREFETCHED;
    }
  }

  public synchronized void deallocate()
  {
    stop();
    if (state == PREFETCHED)
    {
      state = REALIZED;
    }
  }

  /**
   * Listeners get no CLOSED event in this stub, unlike JSR-135 players.
   */
  public synchronized void close()
  {
    if (timer != null)
    {
      timer.cancel();
    }
    state = CLOSED;
  }

  public synchronized long setMediaTime(long now) throws MediaException
  {
    mediaTime = Math.max(0, Math.min(now, duration));
    startedAt = System.currentTimeMillis();
    return mediaTime;
  }

  public synchronized long getMediaTime()
  {
    if (state != STARTED)
    {
      return mediaTime;
    }
    return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
  }

  public synchronized int getState()
  {
    return state;
  }

  public long getDuration()
  {
    return duration;
  }

  public String getContentType()
  {
    return "video/3gpp";
  }

  /**
   * The count is ignored here and every start plays once, unlike JSR-135, where the count sets how
   * many times the media plays.
   */
  public void setLoopCount(int count)
  {
  }

  public void addPlayerListener(PlayerListener listener)
  {
    listeners.addElement(listener);
  }

  public void removePlayerListener(PlayerListener listener)
  {
    listeners.removeElement(listener);
  }

  private void notifyListeners(String event, Object data)
  {
    Object[] all = listeners.toArray();
    for (int i = 0; i < all.length; i++)
    {
      ((PlayerListener) all[i]).playerUpdate(this, event, data);
    }
  }

  public Control[] getControls()
  {
    return new Control[] { this };
  }

  public Control getControl(String type)
  {
    if (type.endsWith("VideoControl") || type.endsWith("VolumeControl"))
    {
      return this;
    }
    return null;
  }

  /**
   * Returns null for every mode, which JSR-135 does only for USE_DIRECT_VIDEO; no picture is
   * drawn.
   */
  public Object initDisplayMode(int mode, Object arg)
  {
    return null;
  }

  public void setDisplayLocation(int x, int y)
  {
  }

  public synchronized void setDisplaySize(int width, int height) throws MediaException
  {
    displayWidth = width;
    displayHeight = height;
  }

  public int getSourceWidth()
  {
    return sourceWidth;
  }

  public int getSourceHeight()
  {
    return sourceHeight;
  }

  public synchronized int getDisplayWidth()
  {
    return displayWidth;
  }

  public synchronized int getDisplayHeight()
  {
    return displayHeight;
  }

  public void setVisible(boolean visible)
  {
  }

  public void setMute(boolean mute)
  {
    muted = mute;
  }

  public boolean isMuted()
  {
    return muted;
  }

  /**
   * No VOLUME_CHANGED event is posted here, unlike JSR-135, which posts one when the level
   * changes.
   */
  public synchronized int setLevel(int newLevel)
  {
    level = Math.max(0, Math.min(100, newLevel));
    return level;
  }

  public synchronized int getLevel()
  {
    return level;
  }
}
