/*
 * Shows a splash screen with a randomly chosen bundled logo, and after five seconds a timer task
 * checks file access and replaces the splash with a warning form. The check stops the shared
 * player and picks a storage root. It then prepares a folder and a video file whose URL and open
 * connection go into VideoCanvas's static fields, or it records that no file access exists. The
 * form's commands come back to this canvas: Continue opens a VideoCanvas, Exit ends the MIDlet and
 * Debug calls DailyFunnyVideo.showInfo.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements CommandListener {
    private Image image = null;
	private Timer timer = new Timer();
	private int w,h;
	/**
	 * Cleared by checkFileAccess when the device reports no FileConnection version; it is passed
	 * to each new VideoCanvas.
	 */
	private boolean fromFile = true;
	/**
	 * Set by any failure to prepare the video file, and it keeps Continue off the form.
	 */
	private boolean permissionDenied = false;

	protected final void keyPressed(int i) {}

	protected final void paint(Graphics g) {//覆盖此方法
		try {
			w = getWidth();//得到屏幕宽度
			h = getHeight();//得到屏幕高度
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, w, h);//填充矩形是用当前颜色 		
			// Picks one of /logo1.jpg to /logo11.jpg on each repaint; a missing resource throws
			// IOException, which is swallowed after the white fill.
			int index = AdLoader.randomInt(1, 11);		
			image = Image.createImage("/logo" + index + ".jpg");
			//绘制图片
			g.drawImage( image, getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);//所画图像的参数1,2坐标,锚点
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0x808080);
			g.drawString("DailyFunnyVideo V1.2", getWidth() / 2, 0, Graphics.TOP|Graphics.HCENTER);
			g.drawString("www.vendor.example", getWidth() / 2, getHeight(), Graphics.BOTTOM|Graphics.HCENTER);
		} catch (IOException ioe) {}
	}

	public SplashCanvas(Display d) {
		this.setFullScreenMode(true);//设置是否采用全屏模式
    	// Schedules RefreshTask to run once, five seconds after construction.
    	timer.schedule(new RefreshTask(), 5000L);
	}

    private class RefreshTask extends TimerTask {
        public void run() {
            checkFileAccess(SplashCanvas.this);
            // Cancelling discards the timer after its single task so its background thread can
            // end.
            timer.cancel();
        }
    }//定时器

    private Command exitCommand = new Command("Exit", Command.BACK, 1);
   	private Command debugCommand = new Command("Debug", Command.ITEM, 1);
   	private Command continueCommand = new Command("Continue", Command.ITEM, 1);
    /**
     * Continue is added only when file access passed, so VideoCanvas is only built after fileUrl
     * and fileConnection were set, or after the check found no file support and set fromFile
     * to false.
     */
    public final void commandAction(Command c, Displayable displayable) {//响应侦听器
		if (c == continueCommand) {
			VideoCanvas play = new VideoCanvas(fromFile);
			DailyFunnyVideo.display.setCurrent(play);
		} else if (c == exitCommand) {
			DailyFunnyVideo.display = null;
			DailyFunnyVideo.midlet.notifyDestroyed();
		 } else if (c == debugCommand) {
			DailyFunnyVideo.showInfo("");
		 }
     }

    /**
     * Runs on the timer thread. Errors while stopping or closing the shared player are ignored so
     * the check always proceeds.
     */
    static void checkFileAccess(SplashCanvas splash) {
    	try {
    		DailyFunnyVideo.player.stop();
    		DailyFunnyVideo.player.close();
    	}catch(Exception e) {}
    	
		String selectedRoot = "";
		String firstRoot = "";
		String fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
		String support_info="Great, looks like your phone support JSR75(file access)!\n";
		String warn_info="Play video from web via airtime is expensive! Please exit if you don't have monthly unlimited data access package!!!\n";
		String key_info="Key instruction: 2 or Up Key: volume increase; 8 or Down Key: volume decrease; Fire or Select Key: paly again; End Key or Left/Right Select Key: exit; Other Key: adLink.\n";
		String permission_info="How to set the permission on the Nokia Phone? Click 'options' on the DailyFunnyVideo; Select 'App. access'; select 'Data access'; Select 'Add and edit data'; Select 'Ask every time' at least.\n";
		
		// No FileConnection version property means no file access, so the video is kept in memory
		// and the free memory is measured before and after a garbage collection to report the size
		// limit.
		if(fileConnectionVersion == null || fileConnectionVersion.equals("")) {
			splash.fromFile = false;
			String fmb_info = Runtime.getRuntime().freeMemory()/1024+"KB";
			DailyFunnyVideo.appendLog("FMB: " + fmb_info);
			System.gc();
			Runtime.getRuntime().gc();//留出System所能支配的最大内存，空能随机释放内存
			fmb_info = Runtime.getRuntime().freeMemory()/1024+"KB";
			DailyFunnyVideo.appendLog("FMA: " + fmb_info);
			support_info = "Sorry, looks like your phone does not support JSR75(file access)! Your free memory is: " + fmb_info + " You can only view funny video with size smaller than that!\n";
		} else {
			Enumeration en = FileSystemRegistry.listRoots();
			String root;
			// Among roots ending in '/', the last one containing an 'E' in any case wins,
			// otherwise the first; roots "C:/" and "E:/" give "E:/".
			while(en.hasMoreElements()){
				root = (String)en.nextElement();
				if(root.charAt(root.length()-1) == '/') {
					if(firstRoot == "") {
						firstRoot = root;
					}
					if(root.toUpperCase().indexOf('E') != -1) {
						selectedRoot = root;
					}
				}
			}
			if(selectedRoot == "") {
				selectedRoot = firstRoot;
			}
			
			String selectedPath = null;
			if(selectedRoot.charAt(selectedRoot.length()-1) == '/') {
				selectedPath = "file:///" + selectedRoot + "dfv/";
			} else {
				selectedPath = "file:///" + selectedRoot + "/dfv/";
			}
			VideoCanvas.fileUrl = selectedPath + "h.3gp";
			FileConnection fcFolder;
			try{
				DailyFunnyVideo.appendLog("selectedPath=" + selectedPath);
				// Opened read-only to test existence, and reopened for writing only when the
				// folder must be created.
				fcFolder = (FileConnection)Connector.open(selectedPath, Connector.READ);
				if(!fcFolder.exists()){
					fcFolder.close();
					fcFolder = (FileConnection)Connector.open(selectedPath, Connector.WRITE);
					fcFolder.mkdir();
				}
				fcFolder.close();
				DailyFunnyVideo.appendLog("ffName=" + VideoCanvas.fileUrl);
				// This connection stays open in VideoCanvas's static field; a missing file is
				// created empty and hidden.
				VideoCanvas.fileConnection = (FileConnection)Connector.open(VideoCanvas.fileUrl, Connector.READ_WRITE);
				if(!VideoCanvas.fileConnection.exists()){					
					VideoCanvas.fileConnection.create();
					VideoCanvas.fileConnection.setHidden(true);
				}
				// A file that exists but cannot be written is treated like the exceptions below
				// and hides Continue.
				if(!VideoCanvas.fileConnection.canWrite()) {
					splash.permissionDenied = true;
					support_info = "Great, looks like your phone support JSR75(file access)! But you need enable 'add and edit data' permission for this app!\n" + permission_info;
					DailyFunnyVideo.appendLog("fchttp.canWrite() is false!");
				}
			}catch (SecurityException se) {
				splash.permissionDenied = true;
				support_info = "Great, looks like your phone support JSR75(file access)! But you need enable 'add and edit data' permission for this app! " + se.toString() + "\n" + permission_info;
				DailyFunnyVideo.appendLog(se.toString());
			} catch (Exception e) {
				splash.permissionDenied = true;
				support_info = "Great, looks like your phone support JSR75(file access)! But you need enable 'add and edit data' permission for this app! " + e.toString() + "\n" + permission_info;
				DailyFunnyVideo.appendLog(e.toString());
			}
		}
		Form f = new Form("WARNING");
		f.append(warn_info);
		f.append(support_info);
		f.append(key_info);
		f.addCommand(splash.exitCommand);
		f.addCommand(splash.debugCommand);
		if(!splash.permissionDenied)
			f.addCommand(splash.continueCommand);
		// The canvas handles the form's commands in commandAction.
		f.setCommandListener(splash);                
		DailyFunnyVideo.display.setCurrent(f);     	
    }
 }
