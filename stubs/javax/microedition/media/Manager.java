/*
 * Stand-in for the phone's media Manager, put before MicroEmulator's jar, whose Manager knows only
 * audio from a stream. Audio still goes to MicroEmulator's own players, as its Manager does;
 * video/3gpp goes to VideoPlayer, the stand-in for the phone's video device.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;

public final class Manager
{
  private static final String[] CONTENT_TYPES = { "video/3gpp", "audio/midi", "audio/x-wav", "audio/basic", "audio/mpeg" };
  private static final String[] PROTOCOLS = { "http", "file" };

  /**
   * The protocol is ignored; JSR-135's Manager lists only that protocol's types, or all types for
   * null.
   */
  public static String[] getSupportedContentTypes(String protocol)
  {
    return CONTENT_TYPES;
  }

  public static String[] getSupportedProtocols(String contentType)
  {
    return PROTOCOLS;
  }

  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    String type = locator.toLowerCase().endsWith(".mid") ? "audio/midi" : "video/3gpp";
    return createPlayer(Connector.openInputStream(locator), type);
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
  {
    Player player;
    if (type.equals("video/3gpp"))
    {
      player = new VideoPlayer(stream);
    }
    else if (type.equals("audio/midi"))
    {
      MidiAudioPlayer midiPlayer = new MidiAudioPlayer();
      midiPlayer.open(stream, type);
      player = midiPlayer;
    }
    else if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
    {
      SampledAudioPlayer audioPlayer = new SampledAudioPlayer();
      audioPlayer.open(stream, type);
      player = audioPlayer;
    }
    else
    {
      throw new MediaException("Unsupported type " + type);
    }
    MIDletBridge.addMediaPlayer(player);
    return player;
  }
}
