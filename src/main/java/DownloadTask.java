/*
 * Runs on its own thread, started by the VideoCanvas constructor, to fetch one video over HTTP and
 * hand it to the canvas for playback. When the app is not fully activated, it first makes sure an
 * ad is loaded and schedules a ScrollTask to animate it. It then sends a GET to the canvas's
 * download URL and takes the video name from the first eight header fields. The body is then
 * either copied in fixed chunks into VideoCanvas.fileConnection or read into memory. All transfer
 * state, including streams and buffer, lives in the canvas behind its static accessors, and any
 * failure ends in VideoCanvas.showError.
 */
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class DownloadTask implements Runnable
{
    private final VideoCanvas canvas;
    
    DownloadTask(VideoCanvas canvas)
    {
        this.canvas = canvas;
    }

//////////////////////////////////////////////////////////////////////////
    public final void run()
    {
        //////////////////////////////////////////////////////////////////////////
        String pid;
        // Any result other than the "OK" literal, including "TRIAL", counts as trial mode here,
        // whereas startApp lets TRIAL skip activation.
        if ((pid = AdLoader.checkTrial(false)) != "OK") // #trial
        {
            // Reuses the ad fetched by startApp and fetches one only if none is held.
            if (DailyFunnyVideo.ad == null)
            {
                DailyFunnyVideo.ad = AdLoader.fetchAd(pid, 1);
            }

            if (DailyFunnyVideo.ad != null)
            {
                // The ad image height becomes the scroll range, so scrollAd moves the image's top
                // from -height up to -1.
                VideoCanvas.setScrollRange(canvas, DailyFunnyVideo.ad.image.getHeight());
                // The first scroll starts after scrollDelay (5000 ms); each ScrollTask then
                // schedules the next.
                VideoCanvas.getTimer(canvas).schedule(new ScrollTask(canvas, null), VideoCanvas.getScrollDelay(canvas));
            }
        }

        //////////////////////////////////////////////////////////////////////////
        HttpConnection conn = null;
        try
        {
            conn = (HttpConnection) Connector.open(VideoCanvas.getDownloadUrl(canvas));
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "video/3gpp");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            
            int responseCode = conn.getResponseCode();
            // The whole copy below is sized from this value.
            int videoSize = (int) conn.getLength();

            // Only header fields 0 to 7 are checked; if several contain ".3gp", the last one
            // becomes the video name.
            for (int i = 0; i < 8; i++)
            {
                VideoCanvas.appendLog("getHeaderField[" + i + "]: " + conn.getHeaderField(i));

                if (conn.getHeaderField(i) != null && conn.getHeaderField(i).indexOf(".3gp") != -1)
                {
                    VideoCanvas.setVideoName(canvas, conn.getHeaderField(i));
                }
            }

            VideoCanvas.appendLog("responseCode=" + responseCode + " videoSize=" + videoSize / 1024 + "KB videoName=" + VideoCanvas.getVideoName(canvas) + " freeSpace=" + Runtime.getRuntime().freeMemory() / 1024 + "KB");

            // Checked after logging, so the log still holds the headers of a failed response.
            if (responseCode != HttpConnection.HTTP_OK)
            {
                throw new Exception("HTTP Response Code = " + responseCode + " when loading " + VideoCanvas.getDownloadUrl(canvas));
            }
            
            VideoCanvas.setInput(canvas, conn.openDataInputStream());
            
            if (VideoCanvas.isFromFile(canvas))
            {
                Date start = new Date();
                // Empties the target file first so no bytes from an earlier, longer download
                // remain after the new data.
                VideoCanvas.fileConnection.truncate(0);
                VideoCanvas.setOutput(canvas, VideoCanvas.fileConnection.openDataOutputStream());
                // Example: 120000 bytes with 49152-byte chunks gives 2 full chunks covering 98304
                // bytes.
                int totalSteps = videoSize / VideoCanvas.getChunkSize();
                VideoCanvas.appendLog("totalSteps: " + totalSteps);
                
                VideoCanvas.setBuffer(canvas, new byte[VideoCanvas.getChunkSize()]);
                for (int i = 0; i < totalSteps; i++)
                {
                    // readFully blocks until the whole chunk has arrived and throws EOFException
                    // if the stream ends early.
                    VideoCanvas.getInput(canvas).readFully(VideoCanvas.getBuffer(canvas), 0, VideoCanvas.getChunkSize());
                    VideoCanvas.getOutput(canvas).write(VideoCanvas.getBuffer(canvas));
                }
                
                // Remainder after the full chunks: with the example above, 120000 - 98304 = 21696
                // bytes.
                int leftoverSize = videoSize - totalSteps * VideoCanvas.getChunkSize();
                VideoCanvas.setBuffer(canvas, new byte[leftoverSize]);
                VideoCanvas.getInput(canvas).readFully(VideoCanvas.getBuffer(canvas), 0, leftoverSize);
                VideoCanvas.getOutput(canvas).write(VideoCanvas.getBuffer(canvas));
                
                Date end = new Date();
                long elapsed = end.getTime() - start.getTime();
                VideoCanvas.appendLog("Elapse Time: " + elapsed);
                
                // Both streams are closed before playback starts from fileUrl, which flushes the
                // written bytes.
                VideoCanvas.getInput(canvas).close();
                VideoCanvas.getOutput(canvas).close();
            }
            else
            {
                // Free heap caps the buffer: if the video is larger, only its first len bytes are
                // read.
                int freeSpace = (int) Runtime.getRuntime().freeMemory();
                int len = videoSize < freeSpace ? videoSize : freeSpace;
                
                VideoCanvas.setBuffer(canvas, new byte[len]);
                VideoCanvas.getInput(canvas).readFully(VideoCanvas.getBuffer(canvas), 0, len);
                VideoCanvas.getInput(canvas).close();
            }
            
            // Playback is started from this download thread.
            VideoCanvas.playDownloadedVideo(canvas);
        }
        catch (Exception ex)
        {
            VideoCanvas.showError(canvas, ex);
        }
        catch (OutOfMemoryError ex)
        {
            VideoCanvas.showError(canvas, new Exception("OutOfMemoryError"));
        }
        finally
        {
            try
            {
                // conn stays null if Connector.open threw; failures while closing are ignored.
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

}
