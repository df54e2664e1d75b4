/*
 * Fetches a banner ad over HTTP and keeps a trial run count in a record store. fetchAd picks one
 * of three ad URLs at random and reads the reply with fetchText. It then hands the reply to the
 * matching parse method, which cuts the click link and image address out of the markup and
 * downloads the image with loadImage. Any exception on that path is replaced by a fixed fallback
 * ad. checkTrial, saveTrialRecord and clearTrialRecord share one record of the form
 * "adCode:uceCode-runTimes", and saveTrialRecord rewrites it by deleting and recreating the whole
 * store.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdLoader {
	/**
	 * Accumulates every message passed to log, one per line, alongside the copy on standard
	 * output.
	 */
	private static StringBuffer sb = new StringBuffer();
	
	private static void log(String msg) {
		sb.append(msg + "\n");
		System.out.println(msg);
	}
	
    /**
     * The click URL runs from just past 'href="' to one character before '><img', so
     * 'href="X"><img' yields X. The image address starts after 'location=' when that marker is
     * present, and otherwise after '<img src="'. In both cases it ends one character before '
     * alt'. A missing marker makes substring throw, and that is rethrown as a plain Exception so
     * fetchAd falls back.
     */
    private static CodeImage parseLinkAd(String content) throws Exception {
		Image myImage = null;
        String clickURL = null, strImg = null;
        try {
        	//Convert "&amp;" to "&"
        	clickURL = content.substring(content.indexOf("href=") + 6, content.indexOf("><img") - 1);
        	String str = clickURL;
        	String strFind = "&amp;";
        	String strReplace = "&";
			// This local buffer shadows the class log buffer, so the decoded URL is built apart
			// from the log.
			StringBuffer sb = new StringBuffer();
			int index, start = 0;
			int strFindLength = strFind.length();
			// Replaces each "&amp;" with "&", so "a&amp;b&amp;c" becomes "a&b&c".
			for (index = str.indexOf(strFind); index != -1; index = str.indexOf(strFind, start)) {
				sb.append(str.substring(start, index)).append(strReplace);
				start = index + strFindLength;
    		}
			// Appends the tail after the last match; with no match, start is still 0 and the URL
			// is copied unchanged.
			sb.append(str.substring(start, str.length()));

        	clickURL = sb.toString();
        	if (content.indexOf("location=") != -1) {
        		strImg = content.substring(content.indexOf("location=") + 9, content.indexOf(" alt") - 1);
            } else {
            	strImg = content.substring(content.indexOf("<img src=") + 10, content.indexOf(" alt") - 1);	
            }
            
            log("clickURL=" + clickURL);
    		log("strImg=" + strImg);
    		myImage = loadImage(strImg);
        } catch(StringIndexOutOfBoundsException e) {
        	throw new Exception("StringIndexOutOfBoundsException");
    	}       
        return new CodeImage(clickURL, myImage);
    }

    /**
     * Cuts the click URL the same way as parseLinkAd but leaves '&amp;' as it is. The image
     * address runs from just past 'src="' up to the next double quote.
     */
    private static CodeImage parseSimpleAd(String content) throws Exception {
		Image myImage = null;
        String clickURL = null, strImg = null;
        try {
	        clickURL = content.substring(content.indexOf("href=") + 6, content.indexOf("><img") - 1);
	        strImg = content.substring(content.indexOf("src=") + 5, content.indexOf("\"", content.indexOf("src=") + 6));
	        
	        log("clickURL=" + clickURL);
			log("strImg=" + strImg);
			myImage = loadImage(strImg);
        } catch(StringIndexOutOfBoundsException e) {
        	throw new Exception("StringIndexOutOfBoundsException");
    	}       
        return new CodeImage(clickURL, myImage);
    }
    
    /**
     * Tries the same cuts as parseSimpleAd, except that the click URL ends two characters before
     * '><img'. If a cut throws and 'href=' was found, the click URL is reread up to the next quote
     * and a fixed image is loaded; without 'href=' the failure is rethrown.
     */
    private static CodeImage parseFallbackAd(String content) throws Exception {
		Image myImage = null;
        String clickURL = null, strImg = null;
        int index_a=-1, index_b=-1, index_c=-1, index_d=-1;
        try {
        	index_a = content.indexOf("href=");
	        index_b = content.indexOf("><img");
	        clickURL = content.substring(index_a + 6, index_b - 2);
	        index_c = content.indexOf("src=");
	        index_d = content.indexOf("\"", index_c + 6);
	        strImg = content.substring(index_c + 5, index_d);
	        
	        log("clickURL=" + clickURL);
			log("strImg=" + strImg);
			myImage = loadImage(strImg);
        } catch(StringIndexOutOfBoundsException e) {
        	log(index_a+" "+index_b+" "+index_c+" "+index_d);
        	if(index_a == -1) throw new Exception("StringIndexOutOfBoundsException");
			// The search starts past the opening quote, so for 'href="X"' it finds the closing
			// quote and the URL becomes X.
			int index_2 = content.indexOf('\"', index_a + 6);
			log("index_2=" + index_2);
			clickURL = content.substring(index_a + 6, index_2);
			log("clickURL=" + clickURL);
			strImg = "http://www.vendor.example/mojiva.gif";
			// A load failure here is not caught locally and reaches fetchAd's catch.
			myImage = loadImage(strImg);
    	}       
        return new CodeImage(clickURL, myImage);
    }
    
    /**
     * Gives the last-resort ad with fixed URLs; if its image cannot be loaded, the error is logged
     * and null is returned, and fetchAd passes that null on.
     */
    private static CodeImage buzzCityAd() {
		Image myImage = null;
		String clickURL = "http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID";
		String strImg = "http://ads.buzzcity.net/show.php?partnerid=YOUR_PARTNER_ID";
		try {
			myImage = loadImage(strImg);
			return new CodeImage(clickURL, myImage);
		}catch (Exception e) {
			log(e.toString());
		}
		return null;
	}
    
    public static CodeImage fetchAd(String pid, int searchCount) {
		String urlName = "";
		String platform = System.getProperty("microedition.platform");
		if(platform == null || platform.equals(""))
			platform = "J2ME";
		// randomInt(1, 3) yields 1, 2 or 3, and each value selects one URL and the matching parser
		// below.
		int adSelect = AdLoader.randomInt(1,3);
		log("adSelect = " + adSelect);
		switch(adSelect) {
			case 1:
				urlName = "http://ad.qwapi.com/adserver/render?ua="+platform+"&pid=YOUR_PUBLISHER_ID&sid=YOUR_SITE_ID&adm=b";
				break;
			case 2:
				urlName = "http://adfonic.net/js/YOUR_AD_SLOT_ID?r.id="+pid;
				break;
			case 3:
				urlName = "http://www.mojiva.com/adstatic.php?site=YOUR_SITE_ID&zone=YOUR_ZONE_ID&adstype=2&ua="+platform;
				break;
			default:
				break;
		}
		CodeImage codeImage = null;
		try {
			/* Load image and HTTP GET */
			log("urlName = " + urlName);
			// fetchText throws on any status other than 200, which sends control to the fallback
			// in the catch.
			String content = fetchText( urlName );
			log( content );
			
			if(adSelect == 1) {
				codeImage = parseLinkAd(content);
			}
			if(adSelect == 2) {
				codeImage = parseSimpleAd(content);
			}
			if(adSelect == 3) {
				codeImage = parseFallbackAd(content);
			}
		}// end try
		catch( Exception e ) {
			log( e.toString());
			log("use BuzzCity");
			codeImage = buzzCityAd();
		}// end catch
		return codeImage;
	}
    
    /**
     * Drops the first two characters, then maps each remaining char c to the last digit of c/10 +
     * c%8. For 'A' (65) that is 6 + 1 = 7, giving digit 7; for 'Z' (90) it is 9 + 2 = 11, giving
     * digit 1. An input shorter than two chars makes substring throw.
     */
    public static String decodeAdCode(String adCodePlain) {
    	adCodePlain = adCodePlain.substring(2);
    	char[] planeText = adCodePlain.toCharArray();
    	int[] cipherText = new int[planeText.length];
    	int indexAdPart = 0;
    	String adPart = "";
    	for(int i=0; i<planeText.length; i++) {
    		cipherText[i] = planeText[i]/10 + planeText[i]%8;
    		// Same as cipherText[i] % 10 for these non-negative values.
    		indexAdPart = cipherText[i]-cipherText[i]/10*10;
    		adPart += String.valueOf(indexAdPart);
    	}
    	return adPart;
    }
    
    /**
     * Returns "TRIAL" and increments the stored count while it is below 5 and saveNew is true. It
     * returns the stored ad code once the count reaches 5, or whenever saveNew is false. It
     * returns "OK" on the first run, for a non-placeholder uceCode, or when any step throws. For
     * example, count 4 with saveNew stores 5 and returns "TRIAL", and the next call returns the ad
     * code.
     */
    public static String checkTrial(boolean saveNew) {
        String trialCode = "OK";
        RecordStore db = null;
        try {
	        	byte[] b = new byte[100];
	        	db = RecordStore.openRecordStore("DailyFunnyVideo", true);
	        	// Any record count other than exactly one, including a newly created empty store,
	        	// starts a fresh trial.
	        	if (db.getNumRecords() != 1) {
	        		char[] r = new char[26];
	        		char[] rs = new char[8];
	        		for(int i=0; i<r.length; i++)
	        			r[i] = (char)(65+i);
	        		for(int i=0; i<rs.length; i++)
	        			rs[i] = r[randomInt(0,25)];
	        		
	        		String adCode = "DF"+new String(rs);
	        		String uceCode = "########";
	        		int runTimes = 1;
	        		// Closed before saveTrialRecord, because that method deletes and reopens this
	        		// same store.
	        		db.closeRecordStore();
	        		saveTrialRecord(adCode, uceCode, runTimes);
	        		
	        		String adCodeEncode = decodeAdCode(adCode);
	        	} else {
	        		// Parses "adCode:uceCode-runTimes", so "DFABCDEFGH:########-3" gives runTimes
	        		// 3. A missing ':' or '-', or a non-numeric count, throws into the catch.
	        		int len = db.getRecord(1, b, 0);
	        		String str = new String(b, 0, len);
	        		int index1 = str.indexOf(":");
	                int index2 = str.indexOf("-");
	                String adCode = str.substring(0, index1);
	                String uceCode = str.substring(index1+1, index2);
	                int runTimes = Integer.parseInt(str.substring(index2+1));
	                db.closeRecordStore();
	        		
	        		if(uceCode.equals("########")) {
	        			if(runTimes >= 5) {
	        				trialCode = adCode;
	        			} else if(saveNew) {
	        				runTimes++;
	        				saveTrialRecord(adCode, uceCode, runTimes);
	        				trialCode = "TRIAL";
	        			} else {
	        				trialCode = adCode;
	        			}
	        		}
	        	}
        } catch(Exception e) {
			log(e.toString());
		}
        log(trialCode);
        return trialCode;
    }
    
    /**
     * Writes a single record by deleting the store, reopening it empty and adding
     * "adCode:uceCode-runTimes", so the new record is the first one that the readers fetch.
     * Failures are only logged.
     */
    public static void saveTrialRecord(String adCode, String uceCode, int runTimes) {
    	try {
    		RecordStore db = null;
    		String recordStore = "DailyFunnyVideo";
    		// listRecordStores returns null when no stores exist, so deletion is attempted only
    		// when some do; a delete error is logged and ignored.
    		if (RecordStore.listRecordStores() != null)
    		{
                 try {
                     RecordStore.deleteRecordStore(recordStore);
                 } catch (Exception e) {
                		 log(e.toString());
                 }
            }
    		db = RecordStore.openRecordStore("DailyFunnyVideo", true);
	    	String recordString = adCode+":"+uceCode+"-"+runTimes;
            byte[] record = recordString.getBytes();
            db.addRecord(record, 0, record.length);
            db.closeRecordStore();
        } catch(Exception e){
        	log(e.toString());
        }
    }
    
    /**
     * Resets the count to 0 while uceCode is still the placeholder and keeps the ad code, so
     * checkTrial again yields five "TRIAL" results.
     */
    public static void clearTrialRecord() {
        RecordStore db = null;
        try {
        	byte[] b = new byte[100];
        	db = RecordStore.openRecordStore("DailyFunnyVideo", true);
        	if (db.getNumRecords() == 1) {
        		int len = db.getRecord(1, b, 0);
        		String str = new String(b, 0, len);
        		int index1 = str.indexOf(":");
                int index2 = str.indexOf("-");
                String adCode = str.substring(0, index1);
                String uceCode = str.substring(index1+1, index2);
                int runTimes = Integer.parseInt(str.substring(index2+1));
                db.closeRecordStore();
        		
        		if(uceCode.equals("########")) {
        			saveTrialRecord(adCode, uceCode, 0);
        		}
        	}
        } catch(Exception e) {
			log(e.toString());
		}
    }
    
    /**
     * Accepts status 200 or 302 and rejects any other. A known length above 40 KB throws;
     * otherwise exactly that many bytes are read. The finally block closes the stream, then the
     * connection, whether decoding succeeds or throws.
     */
    private static Image loadImage(String urlName) throws IOException 
	{
		HttpConnection c		= null;
		DataInputStream is 		= null;
		int status;				/* HTTP Status Code */
      
		/* 1. Connect to host and get image as array of bytes */
		try {
			c = (HttpConnection)Connector.open(urlName);
			//By default, a connection is opened for both reading and writing.
			
			// Expect HTTP Response Code 200 = "OK"
			status = c.getResponseCode();
			if( status != HttpConnection.HTTP_OK && status != HttpConnection.HTTP_MOVED_TEMP)
			{
				throw new IOException("HTTP Response Code = " + status);
			}
	        //Get the image information
	        int len = (int)c.getLength();
	        String type = c.getType();//MIME type with the media-type prefix removed. 
	        log("loadImage status="+status+" type="+type+" len="+len);

	        // Determine file type: PNG or JPEG?
	        boolean bIsPNG = ( type.equals("image/png") );
	        boolean bIsJPEG = ( type.equals("image/jpeg") );
	        
	        is = c.openDataInputStream();
	        
	        //Get image information
	        byte[] data = null;
	        if ( len > 0) {
	        	// If length actually known, use it
	        	if (len > 40*1024) {
	        		throw new IOException("Image length = " + len);
	        	}
				data = new byte[len];
				is.readFully(data);
				return Image.createImage(data, 0, data.length);
	        }
	        else {
				// Read content byte for byte until the end of stream
				byte ch = 0;
				data = new byte[40*1024];
				int count = 0; 
				// With an unknown length, at most 40960 bytes are read, and the first count bytes
				// are handed to createImage.
				while (true) {
					try {
						ch = is.readByte();
					} catch (EOFException e) {
						break;
					}
					// Checked before storing, so exactly 40960 bytes are accepted and a 40961st
					// byte throws.
					if (count >= data.length) {
						throw new IOException("Image length exceeds " + data.length);
					}
					data[count++] = ch;
				} // end while
				
				log("count="+count);
	        	return Image.createImage(data, 0, count);
	        }
		}
		finally {
	        //Close connection
	        if (is != null)
	        	is.close();
	        
	        if(c != null)
	        	c.close();
		}
}/* end loadImage() */
    
    /**
     * Reads the whole response as UTF-8 text one character at a time; unlike loadImage, only
     * status 200 is accepted.
     */
    private static String fetchText( String url ) throws IOException {
		HttpConnection c		= null;
		InputStreamReader is 	= null;
		int status;				/* HTTP Status Code */
      
		try {
			c = (HttpConnection)Connector.open( url );	
			
			// Expect HTTP Response Code 200 = "OK"
			status = c.getResponseCode();
			if( status != HttpConnection.HTTP_OK )
			{
				throw new IOException("HTTP Response Code = " + status);
			}
	        // Determine file type: TEXT
			String type = c.getType ();
			log("type = " + type);
			type.indexOf ("text/html");
			is = new InputStreamReader( c.openInputStream(), "UTF-8");
			
			StringBuffer b = new StringBuffer();//字符串缓冲器 
			int ch;
			while( (ch = is.read()) >= 0 ) {
				b.append( (char)ch );
			}
			String result = b.toString();
			log("strLength=" + result.length());
			return result;
		} // end try
		finally {
			// Close connection
			if (is != null)
				is.close ();
			
			if (c != null)
				c.close ();
		}
	}// end fetchText()
    
    private static Random random = new Random();
    /**
     * Computes min + |r| mod (max - min + 1); e.g. randomInt(1, 3) with r = -7 gives 1 + 7 % 3 =
     * 2. For non-negative r the result lies in min..max inclusive.
     */
    public static int randomInt(int min, int max) {
		int r = random.nextInt();
		if (r < 0) {
			r = -r;
		}
		r = min + (r % (max + 1 - min));
		return r;
	}    
}// end class AdLoader
