/*
 * Stand-in for the servers that the MIDlet reaches over HTTP and that can't be had here: the three
 * ad networks with BuzzCity and the image hosts their markup names (ad services are not rebuilt:
 * each answers in the markup that AdLoader reads, with a blank placeholder image), and the video
 * server, which serves the day's clip from a folder of .3gp files. The JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) points all those host names at this one
 * server on loopback, which answers by the request's host and path.
 *
 * Usage: java standin.StandInServer PORT CLIP_FOLDER
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer implements HttpHandler
{
  /** Hosts that answer 503 instead, as a network that is down; only tests fill it. */
  public final Set<String> failingHosts = new HashSet<String>();
  private final File clipFolder;

  public StandInServer(File clipFolder)
  {
    this.clipFolder = clipFolder;
  }

  /** Listens on loopback at port, or at a free port for 0, and returns the port. */
  public int start(int port) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
    return server.getAddress().getPort();
  }

  public static void main(String[] args) throws IOException
  {
    int port = new StandInServer(new File(args[1])).start(Integer.parseInt(args[0]));
    System.out.println("Stand-in HTTP server on 127.0.0.1:" + port + ", clips from " + args[1]);
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    URI uri = exchange.getRequestURI();
    String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
    String path = uri.getPath();
    String page = host + path;
    System.out.println("stand-in: " + exchange.getRequestMethod() + " " + uri);
    try
    {
      if (failingHosts.contains(host))
      {
        send(exchange, 503, "text/plain", "Service unavailable".getBytes("UTF-8"), true);
      }
      else if (page.equals("ad.qwapi.com/adserver/render"))
      {
        sendMarkup(exchange, "<div><a href=\"http://ad.qwapi.com/adserver/click?ad=7&amp;pid=YOUR_PUBLISHER_ID&amp;sid=YOUR_SITE_ID\">"
            + "<img src=\"http://ad.qwapi.com/images/ad.png\" alt=\"Ad\"/></a></div>");
      }
      else if (page.startsWith("adfonic.net/js/"))
      {
        sendMarkup(exchange, "<a href=\"http://adfonic.net/click/7\"><img src=\"http://adfonic.net/images/ad.png\" width=\"120\" height=\"20\"/></a>");
      }
      else if (page.equals("www.mojiva.com/adstatic.php"))
      {
        sendMarkup(exchange, "<a href=\"http://www.mojiva.com/click.php?ad=7\" ><img src=\"http://www.mojiva.com/images/ad.gif\" border=\"0\"/></a>");
      }
      else if (page.equals("ads.buzzcity.net/show.php"))
      {
        // BuzzCity answers with the image itself, streamed without a Content-Length.
        send(exchange, 200, "image/png", image("png"), false);
      }
      else if (path.endsWith(".png") || path.endsWith(".gif"))
      {
        String format = path.substring(path.length() - 3);
        send(exchange, 200, "image/" + format, image(format), true);
      }
      else if (page.equals("www.videoserver.example/dfv.php"))
      {
        sendClip(exchange);
      }
      else
      {
        send(exchange, 404, "text/plain", ("No page " + page).getBytes("UTF-8"), true);
      }
    }
    finally
    {
      exchange.close();
    }
  }

  /** The day's clip: one of the folder's .3gp files, by name, a new one each day. */
  private void sendClip(HttpExchange exchange) throws IOException
  {
    File[] clips = clipFolder.listFiles((dir, name) -> name.endsWith(".3gp"));
    if (clips == null || clips.length == 0)
    {
      send(exchange, 404, "text/plain", "No clip today".getBytes("UTF-8"), true);
      return;
    }
    Arrays.sort(clips);
    File clip = clips[(int) (System.currentTimeMillis() / 86400000L % clips.length)];
    exchange.getResponseHeaders().set("Content-Location", clip.getName());
    send(exchange, 200, "video/3gpp", Files.readAllBytes(clip.toPath()), true);
  }

  private static void sendMarkup(HttpExchange exchange, String markup) throws IOException
  {
    send(exchange, 200, "text/html", markup.getBytes("UTF-8"), true);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body, boolean withLength) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, withLength ? body.length : 0);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** A blank placeholder ad image, 120 x 20 pixels. */
  private static byte[] image(String format) throws IOException
  {
    BufferedImage blank = new BufferedImage(120, 20, BufferedImage.TYPE_BYTE_INDEXED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(blank, format, out);
    return out.toByteArray();
  }
}
