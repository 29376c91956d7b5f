/*
 * Runs a background worker thread that drains a queue of request tasks, sends each as an HTTP GET
 * to a server, and turns the reply headers into handler state and screen updates. Callers queue
 * work through addHttpTask; run keeps calling connect, which queues a login request, waits on the
 * taskQueue monitor and hands the head task to ProcessTask. Depending on midlet.UseHttp(), a
 * request goes through DefaultHttpClient (httpRequest) or through a reused plain or TLS socket
 * with a hand-built request and a hand-parsed reply (socketRequest and getResponse). Replies of
 * 200 go to processAllHttpData and 302 replies to process302; both read custom headers and post
 * Messages to midlet.mHandler. Timer threads call CancelStreams to tear down a stalled or idle
 * connection, which also ends a blocked read.
 */
package com.belrabex.boopsie.ramapo.view;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Extends Thread so the request loop runs off the caller's thread; results reach the UI only
 * through Messages posted to midlet.mHandler or through calls on midlet.
 */
public class BPSocket extends Thread {
	
	
	/**
	 * Milliseconds the HttpClient path waits before its ConnectionTimer closes the request; 50000
	 * is 50 seconds.
	 */
	private static final int CI_HTTP_TIMEOUT = 50000;
	/**
	 * Milliseconds the socket path waits for a full reply after writing the request; 30000 is 30
	 * seconds.
	 */
	private static final int CI_SOCKET_TIMEOUT = 30000;
	
	/**
	 * Pieces of the hand-written request used by socketRequest; each header line ends with CRLF,
	 * and one more bare CRLF ends the header block.
	 */
	private static String C_GET_SPACE = "GET ";
	private static String C_HTTP_11 = " HTTP/1.1\r\n";
	private static String C_GUID_COLON = "GUID: ";
	/**
	 * Header names without the colon, used with HttpGet.addHeader, which adds the separator
	 * itself.
	 */
	private static String C_GUID = "GUID";
	private static String C_UAOS_COLON = "UA-OS: ";
	private static String C_UA_DASH_OS = "UA-OS";
	private static String C_UAPIXELS_COLON = "UA-pixels: ";
	private static String C_UA_DASH_PIXELS = "UA-pixels";
	private static String C_GEO_DOT_POSITION_COLON = "geo.position: ";
	private static String C_GEO_DOT_POSITION = "geo.position";
	private static String C_CRLF = "\r\n";
	private static String C_CONTENT_LENGTH_0 = "Content-Length: 0\r\n";
	private static String C_SLASH_MLOGIN = "/mlogin";
    private static String C_EMPTY_STRING = "";
    
    /**
     * Response header names read by processAllHttpData.
     */
    private static String C_CONTENT_DASH_TYPE = "Content-Type";
    private static String C_B_LIST_MODE = "B-List-Mode";
    private static String C_B_MOFIID = "B-MOFIID";
    private static String C_B_SEARCH_CENTER = "B-Search-Center";
    private static String C_B_ACTION = "B-Action";
    private static String C_B_DECOR_ITEM = "B-Decor-Item";
    private static String C_B_DECOR_SCREEN = "B-Decor-Screen";
    private static String C_B_DECOR_TITLE = "B-Decor-Title";
    
    
    /**
     * Tokens inside the B-Action, B-Font and B-Title values; they are matched with startsWith, so
     * text after a token is ignored except the numbers after rate= and refresh=.
     */
    private static String C_SKIP_EMPTY_LINKS = "skip-empty-links";
    private static String C_SKIP_HISTORY = "skip-history";
    private static String C_SUBMIT = "submit";
    private static String C_B_FONT = "B-Font";
    private static String C_FIXED = "fixed";
    private static String C_RATE_EQUAL = "rate=";
    private static String C_SEC = "sec";
    private static String C_REFRESH_EQUAL = "refresh=";
    private static String C_MI = "mi";
    private static String C_KM = "km";
    private static String C_LIST = "List";
    private static String C_ON = "On";
    /**
     * Compared against lower-cased header keys, so menu entry keys match in any letter case.
     */
    private static String C_B_MENU_ENTRY = "b-menu-entry-";
    /**
     * Button label that marks the menu entry used as the default click action.
     */
    private static String C_CLICK = "Click";
    private static String C_LOCATION = "Location";
    private static String C_BXLOCATION = "B-XLocation";
    private static String C_ROW_HINTS = "B-Row-Hints";
    private static String C_B_COOKIE = "B-Cookie";
    private static String C_B_TITLE = "B-Title";
    private static String C_FIND = "find";
    private static String C_B_MISCELLANEOUS = "B-Miscellaneous";
    private static String C_B_DECOR_SEPARATOR = "B-Decor-Separator";
    private static String C_TOOLBAR = "B-Toolbar";
    
    
    /**
     * Set by setCancelStreams, possibly from another thread; ProcessTask checks it before each
     * client request and CancelStreams clears it, so the next request starts on fresh connections.
     */
    private boolean _bCancelStreams;

    
    /**
     * Sent as the GUID header on every request, on both the socket and the HttpClient path.
     */
    private String GUID = "";
	/**
	 * Pending tasks with the head at index 0. The vector is also the monitor: addHttpTask notifies
	 * it and connect waits on it for up to one second.
	 */
	private Vector<BPTask> taskQueue = new Vector<BPTask>();
    /**
     * Cleared by cleanup and stopThread; it ends the loops in run, connect, socketRequest and
     * httpRequest at their next check.
     */
    protected boolean bRunning = true;
    /**
     * Set only by cleanup; it ends connect's outer loop.
     */
    private boolean mCancel = false;
    protected MofiHandler midlet;
    /**
     * Streams of whichever socket is open, client for http: or clientSSL for https:; they are
     * reused across requests until CancelStreams closes them and sets them to null.
     */
    protected InputStream is = null;
    protected OutputStream os = null;
    protected SSLSocket clientSSL = null;
    protected SSLSocketFactory sslFactory = null;
    protected Socket client  = null;
    /**
     * Idle-close timer armed after each socket attempt; if no new request cancels it first, it
     * closes the socket 30 seconds later.
     */
    private Timer _discoTimer = null;
    /**
     * Server and protocol of the previous socket request; a change of either forces CancelStreams
     * so the next socket opens to the new server.
     */
    private String mLastSocketUrl = null;
    private String mLastProtocol = null;
    /**
     * The running httpRequest keeps its client and request here so CancelStreams, also called from
     * a timer thread, can abort them.
     */
    private DefaultHttpClient mHttpClient = null;
    private HttpGet mHttpMethod = null;
	private InputStream mInputStream = null;
	/**
	 * Base URL of the previous HttpClient request, compared on the next one to detect a server
	 * change.
	 */
	private String mLastHttpUrl = null;
	/**
	 * Reply buffer reused by getResponse, which resets it before each read; socketRequest reads
	 * the code, header and body from it afterwards.
	 */
	private BPResponse _bpResp;
	/**
	 * Read buffer for getResponse; starts at 4096 bytes and grows when available() reports more,
	 * but never shrinks.
	 */
	private byte[] mbtRead = new byte[4096];


    /**
     * Only stores its arguments; the thread does nothing until start is called, which runs run.
     */
    public BPSocket(MofiHandler mid, String sGuid) {
        GUID = sGuid;
        midlet = mid;
        _bpResp = new BPResponse();
    }

    private String getUserGuid() {
		return GUID;
	}

    /**
     * Queues a client task for /mlogin with empty content; connect calls this at the start of each
     * outer pass, so after an error has emptied the queue the login is the first request sent.
     */
    public void logIn(String sGuid) {
    	addHttpTask(BPHttpTask.HTTP_TASK_CLIENT, C_SLASH_MLOGIN, C_EMPTY_STRING);
    }
    
    /**
     * Empty bodies are ignored, so a 200 reply with no content changes no state.
     */
    public void processHttpData(HttpResponse resp, String sContent) {
    	if (sContent.length() > 0) {
    		HttpHeader mHttp = new HttpHeader(resp);
    		processAllHttpData(mHttp, sContent);
    		
        }
    }
    
    /**
     * Socket counterpart of processHttpData: the header object is built from the raw header text
     * collected by getResponse.
     */
    public void processHttpSocketData(String sHeader, String sContent) {
    	if (sContent.length() > 0) {
    		HttpHeader mHttp = new HttpHeader(sHeader);
    		processAllHttpData(mHttp, sContent);
    		
        }
    }
         
    /**
     * Wraps the HttpClient response headers and hands them to process302.
     */
    public void process302Http(HttpResponse resp, String sContent) {
     	HttpHeader mHttp = new HttpHeader(resp);
    	process302(mHttp);
    }
    
    public void process302Socket(String sHeader, String sContent) {
     	HttpHeader mHttp = new HttpHeader(sHeader);
     	process302(mHttp);
    }
    
    /**
     * Steps back one history entry before redirecting, so the page that answered with 302 does not
     * stay in the title history. MSG_PROCESS_ACTION with "HostedBrowser" tells the handler to open
     * Url in the hosted browser.
     */
    public void process302(HttpHeader mHttp) {
    	midlet._cHistory.getBackHistory();
    	// Without a Location header only the history step happens and no message is posted.
    	String sVal = mHttp.getHeaderField(C_LOCATION);
   		if (sVal != null && sVal.length() > 0) {
   			Message msg = midlet.mHandler.obtainMessage(MofiHandler.MSG_PROCESS_ACTION); 
   			Bundle bd = new Bundle();
   			bd.putBoolean("HostedBrowser", true);
   			bd.putString("Url", sVal);
   			msg.setData(bd);
   			midlet.mHandler.sendMessage(msg); 
   		}
    }
    
	/**
	 * Returns Integer.MAX_VALUE instead of throwing when s is not a decimal int; "12a" gives
	 * 2147483647, and so does null, since Integer.parseInt reports null as a
	 * NumberFormatException.
	 */
	public static int parseInt(String s)
	{
		int iVal = Integer.MAX_VALUE;
		try {
		iVal = Integer.parseInt(s);
		}
		catch (NumberFormatException ex) {
			
		}
		return iVal;
	}
	
	/**
	 * Returns Double.MAX_VALUE when s cannot be parsed; only NumberFormatException is caught, so a
	 * null s still throws the NullPointerException that Double.parseDouble raises.
	 */
	public static double parseDouble(String s)
	{
		double iVal = Double.MAX_VALUE;
		try {
			iVal = Double.parseDouble(s);
		}
		catch (NumberFormatException ex) {
			
		}
		return iVal;
	}
    
    /**
     * The List header chooses one of two modes. A value starting with "On" is a full screen reply:
     * its headers set list mode, id, search center, cookie, refresh, GPS, font, history and menus
     * before incrementalSearch draws the body. Any other reply shows the body as status text and
     * may trigger a refresh. Any exception is shown through ShowErrorMessage instead of reaching
     * the caller.
     */
    public void processAllHttpData(HttpHeader mHttp, String sContent) {
    	  
    	try {
    	
    	if (sContent != null && sContent.length() > 0) {
    		
    		boolean bCommand = false;
    		String sVal = mHttp.getHeaderField(C_LIST);
    		if (sVal != null && sVal.length() > 0 && sVal.startsWith(C_ON)) {
                	bCommand = true;
            }
    		String sVal1;
    		
    		if (bCommand) {
    			
    			// Each value is reset before its header is read, so a header missing from this
    			// reply clears what the previous reply set.
    			midlet._ListMode = MofiHandler.ListModeNone;
    			sVal = mHttp.getHeaderField(C_B_LIST_MODE);
            	if (sVal != null && sVal.length() > 0) {
            		 // "refreshs" is tested first because "refresh" is its prefix; "refreshs..."
            		 // gives ListModeRefreshS, any other "refresh..." gives ListModeRefreshR, and
            		 // anything else leaves ListModeNone.
            		 if (sVal.startsWith("refreshs")) {
            			 midlet._ListMode = MofiHandler.ListModeRefreshS;
            		 }
            		 else if (sVal.startsWith("refresh")) {
            			 midlet._ListMode = MofiHandler.ListModeRefreshR;
            		 }
            		 
            	}
                midlet._BSID = "";
                sVal = mHttp.getHeaderField(C_B_MOFIID);
            	if (sVal != null && sVal.length() > 0) {
                	midlet._BSID = sVal;
            	}
            	midlet._searchCenter = "";
            	midlet._searchCenterLabel = "";
            	sVal = mHttp.getHeaderField(C_B_SEARCH_CENTER);
            	if (sVal != null && sVal.length() > 0) {
				// Only the first two ';' fields are used: "40.7,-74.0;Home" sets center
				// "40.7,-74.0" and label "Home", and further fields are ignored.
				String[] sSplits = split(sVal, ';'); 
				for (int i = 0; i < sSplits.length; i++) {
					if (i == 0) {
						midlet._searchCenter = sSplits[i].trim();
					}
					else if (i == 1) {
						midlet._searchCenterLabel = sSplits[i].trim();
					}
				}
                             
                }
            	// The cookie takes whatever the header holds, null when it is absent; a null
            	// cookie makes both request builders leave out the B-Cookie header.
            	sVal1 = mHttp.getHeaderField(C_B_COOKIE);
            	midlet._cookie = sVal1;
            	midlet._bSkipEmptyLinks = false;
            	midlet._bFixedFont = false;
            	// Any running refresh timer is stopped here, before a B-Action refresh token may
            	// start a new one.
            	midlet.CancelRefresh();
            	boolean bUseGPS = false;
            	// dval ends up as the refresh distance in miles, or seconds for a timed refresh;
            	// igpsUpdate holds the rate= value or -1. Both feed StartRefreshGPSL after all
            	// tokens are read.
            	double dval = 0;
            	int igpsUpdate = -1;
            	 midlet._cHistory._skip_history = false;
                 midlet._bSubmit = false;
            	sVal1 = mHttp.getHeaderField(C_B_ACTION);
            	// B-Action is a ';' list of tokens, each trimmed and matched in this order;
            	// skip-empty-links, skip-history and submit only set flags.
            	if (sVal1 != null && sVal1.length() > 0) {
    				String[] sSplits = split(sVal1, ';'); 
    				for (int i = 0; i < sSplits.length; i++) {
    					
						sVal1 = sSplits[i].trim();
						if (sVal1.startsWith(C_SKIP_EMPTY_LINKS)) {
							midlet._bSkipEmptyLinks = true;
						}
						else if (sVal1.startsWith(C_RATE_EQUAL)) {
							// indexOf finds the first "sec", so the number is the text between
							// "rate=" and that position.
							int ix = sVal1.indexOf(C_SEC);
							if (ix != -1) {
								try {
								// For example, "rate=30sec" gives igpsUpdate 30. If parsing fails,
								// the value stays at -1.
								igpsUpdate = Integer.parseInt(sVal1.substring(C_RATE_EQUAL.length(), ix));
								}
								catch (NumberFormatException ex) {
									
								}
								
							}
						}
						else if (sVal1.startsWith(C_SKIP_HISTORY)) {
                            midlet._cHistory._skip_history = true;
                        }
                        else if (sVal1.startsWith(C_SUBMIT)) {
                            midlet._bSubmit = true;
                        }
						else if (sVal1.startsWith(C_REFRESH_EQUAL)) {
                            // refresh= takes a unit, tried in the order sec, mi, km:
                            // "refresh=2.5sec" starts the refresh timer at (int)(1000 * 2.5) =
                            // 2500 ms, "refresh=0.5mi" asks for a GPS refresh every 0.5 miles, and
                            // "refresh=2km" becomes 2 * 0.621371192 = 1.242742384 miles. A number
                            // that fails to parse leaves that token without effect.
                            boolean bOK = false;
                            int ix = sVal1.indexOf(C_SEC);
                            if (ix != -1) {
                            	
                            	
                            	try {
                            		dval = Double.parseDouble(sVal1.substring(C_REFRESH_EQUAL.length(), ix));
                            		
                            		bOK = true;
                            	}
                            	catch (NumberFormatException ex) {
                            		
                            	}
                                if (bOK) {
                                	// The int cast drops any fraction of a millisecond.
                                	midlet.StartRefreshTimerL((int)(1000 * dval));
                                	
                                }
                            } else {
                                // Reached only when there is no "sec", so the unit now picks a
                                // distance-based GPS refresh.
                                ix = sVal1.indexOf(C_MI);
                                if (ix != -1) {
                                	
                                	try {
                                		dval = Double.parseDouble(sVal1.substring(C_REFRESH_EQUAL.length(), ix));
                                		bOK = true;
                                	}
                                	catch (NumberFormatException ex) {
                                		
                                	}
                                  
                                    if (bOK) {
                                    	bUseGPS = true;
                                    }

                                } else {
                                    ix = sVal1.indexOf(C_KM);
                                    if (ix != -1) {
                                    	
                                  		try {
                                		dval =  Double.parseDouble(sVal1.substring(C_REFRESH_EQUAL.length(), ix));
                                		bOK = true;
                                		}
                                		catch (NumberFormatException ex) {
                                			
                                		}
                                        if (bOK) {
                                        	bUseGPS = true;
                                        	// Converts kilometres to miles so the distance passed
                                        	// on is in miles, as for the mi case.
                                        	dval *= .621371192;
                                        }
                                    }
                                }
                            }
                        }
                    }
            	}
            	
            	
                // Only the first field counts: "fixed;12" sets the fixed-font flag and later
                // fields are ignored.
                sVal1 = mHttp.getHeaderField(C_B_FONT);
                if (sVal1 != null && sVal1.length() > 0) {
                    String[] sSplits = split(sVal1, ';');
                    for (int i = 0; i < sSplits.length; i++) {
                        sVal1 = sSplits[i].trim();
                        if (i == 0 && sVal1.startsWith(C_FIXED)) {
                        	midlet._bFixedFont = true;
                            
                        } 


                    }

                }
                
                // B-Title forms: "title" adds the title alone, "title;value" adds both, and
                // "title;value;find..." adds them marked as a find entry. Three fields with a
                // different third value, or four or more fields, add nothing here.
                boolean bHistoryAdded = false;
                
            	sVal1 = mHttp.getHeaderField(C_B_TITLE);
            	if (sVal1 != null && sVal1.length() > 0 && midlet._cHistory!=null) {
    				String[] sSplits = split(sVal1, ';'); 
    				if (sSplits.length == 1) {
    					sVal1 = sSplits[0].trim();
    					midlet._cHistory.addTitleHistory(sVal1, null, false);
    					bHistoryAdded = true;
    				}
    				else if (sSplits.length == 2) {
    					midlet._cHistory.addTitleHistory(sSplits[0].trim(), sSplits[1], false);
    					bHistoryAdded = true;
    				}
    				else if (sSplits.length == 3) {
    					sVal1 = sSplits[2].trim().toLowerCase();
    					if (sVal1.startsWith(C_FIND)) {
    						midlet._cHistory.addTitleHistory(sSplits[0].trim(), sSplits[1], true);
    						bHistoryAdded = true;
    					}
    					
    				}
            	}
            	// When no title was added, a null entry is still pushed, so each screen reply
            	// calls addTitleHistory once; lastTitle is then read back after that call.
            	CTitleHistory lastTitle = null;
            	if (midlet._cHistory != null) {
            		if (!bHistoryAdded) {
            			midlet._cHistory.addTitleHistory(null, null, false);
            		}
            		lastTitle = midlet._cHistory.getLastTitle();
            	}
            	
            	// GPS refresh starts only when a refresh= token gave a mi or km value; otherwise
            	// the client is told not to use GPS.
            	if (bUseGPS) {
            		midlet.StartRefreshGPSL(dval, igpsUpdate);
            	}
            	else {
            		midlet.NotifyClientDoNotUseGPS();
            	}
            	
            	// Header keys are walked by index until getHeaderFieldKey returns null, in two
            	// passes: the first counts b-menu-entry- keys so the array can be sized, the
            	// second fills it.
            	int ixCount = 0;
            	boolean bDone = false;
            	int i = 0;
            	String sKey;
            	while (!bDone) {
            		sKey = mHttp.getHeaderFieldKey(i);
            		if (sKey == null) {
            			break;
            		}
            		if (sKey.toLowerCase().startsWith(C_B_MENU_ENTRY)) {
            			ixCount++;
            		}
            		i++;
            	}
            	
            	String[] arBMenu = new String[ixCount];
            	if (ixCount != 0) {
            		bDone = false;
            		ixCount = 0;
            	
            		i = 0;
            		while (!bDone) {
            			sKey = mHttp.getHeaderFieldKey(i);
            			if (sKey == null) {
            				break;
            			}
            			if (sKey.toLowerCase().startsWith(C_B_MENU_ENTRY)) {
            				// Key and value are joined with ':' so the sort orders entries by key;
            				// since HTTP header names cannot contain ':', the value is recovered
            				// after the first ':'.
            				arBMenu[ixCount] = sKey  + ":" + mHttp.getHeaderField(i);
            				ixCount++;
            			}
            			i++;
            		}
            		// Menu order follows MyStringCompare over the joined strings, not the order
            		// the headers arrived in.
            		Arrays.sort(arBMenu, new MyStringCompare());
            	}
            	// With no menu entries, ixCount is 0 and an empty array is passed on. ixClick
            	// stays -1 unless an entry's button is "Click"; if several are, the last one in
            	// sorted order wins.
            	DynMenuList[] dml = new DynMenuList[ixCount];
            	int ixClick = -1;
            	if (ixCount > 0) {
            		for (i = 0; i < ixCount; i++) {
            			int ixc = arBMenu[i].indexOf(':');
            			dml[i] = new DynMenuList(arBMenu[i].substring(ixc + 1));
            			if (dml[i].getButton().equals(C_CLICK)) {
            				ixClick = i;
            			}
            				
            		}
            	}
            	// B-Row-Hints and the decor, miscellaneous, separator and toolbar headers are
            	// passed through raw, and each may be null.
            	String rowHintsText = mHttp.getHeaderField(C_ROW_HINTS);
            	
            	midlet.incrementalSearch(ixClick, dml, sContent, rowHintsText, lastTitle,
            			mHttp.getHeaderField(C_B_DECOR_ITEM), 
            			mHttp.getHeaderField(C_B_DECOR_SCREEN),
            			mHttp.getHeaderField(C_B_DECOR_TITLE),
            			mHttp.getHeaderField(C_B_MISCELLANEOUS),
            			mHttp.getHeaderField(C_B_DECOR_SEPARATOR),
            			mHttp.getHeaderField(C_TOOLBAR));
            	
            	
            	// The Location and B-XLocation redirects are sent only after the screen has been
            	// handed to incrementalSearch. MSG_PROCESS_ACTION opens the hosted browser and
            	// MSG_EXTERNAL_BROWSER carries only Url.
            	sVal1 = mHttp.getHeaderField(C_LOCATION);
            	if (sVal1 != null && sVal1.length() > 0) {
            		
            		 Message msg = midlet.mHandler.obtainMessage(MofiHandler.MSG_PROCESS_ACTION);
        	         Bundle bd = new Bundle();
        	         bd.putBoolean("HostedBrowser", true);
        	         bd.putString("Url",sVal1);
        	         msg.setData(bd);
        	         midlet.mHandler.sendMessage(msg);
            	}
            	sVal1 = mHttp.getHeaderField(C_BXLOCATION);
            	if (sVal1 != null && sVal1.length() > 0) {
            		  Message msg = midlet.mHandler.obtainMessage(MofiHandler.MSG_EXTERNAL_BROWSER);
	                 Bundle bd = new Bundle();
	                 bd.putString("Url",sVal1);
	                 msg.setData(bd);
	                 midlet.mHandler.sendMessage(msg);
            	}
            	
            	// Ends here so a screen reply does not also run the status-text branch.
            	return;
            
    		}
    		else {
    			// Non-list reply: the body text is shown with setStatus.
    			boolean bPlainText = true;
    			sVal1 = mHttp.getHeaderField(C_CONTENT_DASH_TYPE);
            	if (sVal1 != null && sVal1.length() > 0 && sVal1.startsWith("application/x-mofi")) {
            		bPlainText = true;
            	}
            
            	if (bPlainText) {
            		midlet.setStatus(sContent);
            	}
            	
            	// Here B-Action tokens trigger an immediate refresh instead of setting a mode;
            	// "refreshs" is checked first since "refresh" is its prefix.
            	sVal1 = mHttp.getHeaderField(C_B_ACTION);
            	if (sVal1 != null && sVal1.length() > 0) {
    				String[] sSplits = split(sVal1, ';'); 
    				for (int i = 0; i < sSplits.length; i++) {
						sVal1 = sSplits[i].trim();
						if (sVal1.startsWith("refreshs")) {
							midlet.RefreshS();
						}
						else if (sVal1.startsWith("refresh")) {
							midlet.RefreshR();
						}
    				}
            	}
    		}
    		
    		
    	}
    	}
        catch (Exception ioe) {
        	// A failure part way through leaves the values already set in place; only the message
        	// is shown.
        	midlet.ShowErrorMessage("Exception: " + ioe.toString());
        }
    }
        
	    
	  
	    
	 
	/**
	 * Only raises a flag; the close happens on the worker thread in ProcessTask, before the next
	 * client request.
	 */
	public void setCancelStreams() {
        _bCancelStreams = true;
    }
	
	/**
	 * Closes whichever transport UseHttp reports now: the HttpClient stream and request, or the
	 * socket streams and sockets. Each close has its own try so one failure does not stop the
	 * rest, and each field is set to null so the next request opens fresh. ConnectionTimer also
	 * calls this on a timer thread, which is how a read blocked in getResponse or execute gets
	 * ended.
	 */
	public   void CancelStreams() {
		
		   // Clearing the flag first means any close, timer-driven or not, satisfies a pending
		   // setCancelStreams.
		   _bCancelStreams = false;
   	    if (midlet.UseHttp()) {
   	        	
        	try {
        		if (mInputStream != null) {
        			mInputStream.close();
        			mInputStream = null;
        		}
        	}
    	    catch (IOException ex) {
    		
    	   }
        	try {
        		if (mHttpMethod != null) {
        			// abort makes an execute or body read in progress on the worker thread fail,
        			// so httpRequest counts it as a failed try.
        			mHttpMethod.abort();
        			mHttpMethod = null;
        		}
        		mHttpClient = null;
        	}
    	    catch (Exception ex) {
    		
    	   }
        }
        else {
        	try {
             if (is != null) {
            	 is.close();
            	 is = null;
             }
         }
         catch (IOException ioe) {
            
         }
         try {
             if (os != null) {
            os.close();
            os = null;
             }
         }
         catch (IOException ioe) {
                   
         }
     
         // Both socket kinds are checked because either one may be open, depending on the protocol
         // of the last request.
         try {
             if (client != null) {
                 client.close();
                 client = null;
             }
             if (clientSSL != null) {
            	 clientSSL.close();
            	 clientSSL = null;
             }
         }
         catch (IOException ioe) {
           
         }
        }
     }
    
	  /**
	   * Reads one HTTP response from is into _bpResp, byte by byte: header lines up to an empty
	   * line, then a body of either Content-Length bytes or chunked transfer encoding. Returns 1
	   * for a complete response, -1 if the stream ended first, and 0 for a malformed chunk or any
	   * exception, including a socket closed by a timer.
	   */
	  public  int getResponse() {
	        int iRet = 0;
	        boolean bStop = false;
	        boolean bChunked = false;
	        boolean bCheckingChunkLength = false;

	        try {
	        	
	            boolean bScanningLength = false;
	            boolean bScanTrailingLines = false;
	            int iChunkLength = 0;
	            byte[] hex_len = new byte[8];
	            int off = 0;
	            BPResponse dummyResp = null;
	            _bpResp.Reset();
	            
	            while (!bStop) {
	            	// available() only sizes the buffer and flags multi-byte reading; when nothing
	            	// is waiting, the read below still blocks for at least one byte.
	            	int iAvailable = is.available();
	            	if (iAvailable == 0) {
	            		iAvailable = 1;
	            	}
	            	else {
	            		midlet.setMultiByteRead(true);
	            	}
	            	if (iAvailable > mbtRead.length) {
	            		mbtRead = new byte[iAvailable];
	            	}
	                int iRead = is.read(mbtRead, 0, mbtRead.length);
	                // -1 means the peer closed the stream before a full response; socketRequest
	                // then closes the streams and tries again.
	                if (iRead == -1) {
	                	return -1;
	                }
	                for (int i = 0; !bStop && i < iRead; i++) {
	                    int c = mbtRead[i];
	                    // After the zero-length chunk, trailer lines go into a throwaway
	                    // BPResponse, and the first empty line ends the response with 1.
	                    if (bScanTrailingLines) {
	                        if (dummyResp.bCheckingForHeader) {
	                        	dummyResp.AddToHeader((byte)c);
	                            // '\r' is skipped without counting, so iCharCount is the length of
	                            // the line seen at '\n', and 0 means an empty line.
	                            if (c == '\r') {
	                            } else if (c == '\n') {
	                                if (dummyResp.iCharCount == 0) {
	                                    bStop = true;
	                                    iRet = 1;
	                                }
	                                dummyResp.iCharCount = 0;
	                            } else {
	                            	dummyResp.iCharCount++;
	                            }
	                        }
	                    } else {
	                    	
	                    if (_bpResp.bCheckingForHeader) {
	                    	_bpResp.AddToHeader((byte)c);
		                    if (c == '\r') {
		                    } else if (c == '\n') {
		                        // An empty line ends the header. Chunked encoding switches to
		                        // reading a hex length line, and a Content-Length of 0 finishes at
		                        // once. Otherwise the counter is reset below and reused to count
		                        // body bytes.
		                        if (_bpResp.iCharCount == 0) {
		                        	_bpResp.FinalizeHeader();
		                        	_bpResp.iContentLength = _bpResp.GetContentLength();
		                        	_bpResp.bCheckingForHeader = false;
		                            bChunked = _bpResp.TransferEncodingChunked();
		                            if (bChunked) {
		                                bCheckingChunkLength = true;
		                                bScanningLength = true;
		                                off = 0;
		                                continue;
		                            }
		                            if (_bpResp.iContentLength == 0) {
		                            	_bpResp.FinalizeContent();
		                                bStop = true;
		                                iRet = 1;
		                                continue;
		                            }
		                        }
		                        _bpResp.iCharCount = 0;
		                       
		                    } else {
		                    	_bpResp.iCharCount++;
		                    }
		        	} else if (bChunked) {
	                        // Inside a chunk, iChunkLength bytes are copied; after them '\r' is
	                        // skipped and '\n' starts the next length line, while any other byte
	                        // means a bad chunk and ends with 0.
	                        if (!bCheckingChunkLength) {
	                            if (iChunkLength > 0) {
	                                iChunkLength--;
	                                _bpResp.AddToContent((byte)c);
	                                _bpResp.iCharCount++;
	                                continue;
	                            }
	                            if (c == '\n') {
	                                bCheckingChunkLength = true;
	                                bScanningLength = true;
	                                off = 0;
	                                continue;
	                            }
	                            if (c == '\r') {
	                                continue;
	                            }
	                            bStop = true;
	                            iRet = 0;
	                            continue;
	                        }
	                        // Length line: hex digits are collected until ';' (start of a chunk
	                        // extension) or '\r', at most 8 of them, and parsed at '\n'. "1a\r\n"
	                        // gives 26 data bytes; a length of 0 finishes the body and moves on to
	                        // the trailer lines.
	                        if (c == '\n') {
	                            bCheckingChunkLength = false;
	                            // This String constructor maps each byte to one char with a zero
	                            // high byte; text that is not hex throws, and getResponse returns
	                            // 0.
	                            iChunkLength = Integer.parseInt(new String(hex_len, 0, 0, off).trim(), 16);
	                            if (iChunkLength == 0) {
	                            	_bpResp.FinalizeContent();
	                                bScanTrailingLines = true;
	                                dummyResp = new BPResponse();
	                            } else {
	                                continue;
	                            }
	                        } else if (c == '\r') {
	                            bScanningLength = false;
	                        } else if (c == ';') {
	                            bScanningLength = false;
	                        } else if (bScanningLength && off < hex_len.length) {
	                            hex_len[off++] = (byte) c;
	                        }
	                    } else {
	                        // Content-Length body: stops with 1 once iCharCount reaches the
	                        // length, so "Content-Length: 120" stops after 120 body bytes.
	                        _bpResp.AddToContent((byte)c);
	                        _bpResp.iCharCount++;
	                        if (_bpResp.iCharCount == _bpResp.iContentLength) {
	                        	_bpResp.FinalizeContent();
	                            bStop = true;
	                            iRet = 1;
	                        }
	                    }
	                    }
	                }
	            }
	            
	        } catch (Exception e) {
	            
	            // Any exception, such as a socket closed by a timer, is reported as an incomplete
	            // response.
	            iRet = 0;
	        }
	        return iRet;
	    }
    
    
    /**
     * Stops the idle-close timer so it cannot close the socket while a new request is using it.
     */
    private void cancelDiscoTimer() {
        if (_discoTimer != null) {
          	_discoTimer.cancel();
        _discoTimer = null;
    }
    }
    
    /**
     * Sends sReq as the path of a GET over a reused socket and handles the reply, with up to 3
     * tries. A getResponse result of -1 or 0 closes the streams and tries again, and 1 ends the
     * loop. An IOException also retries, and the third one reports socketException; any other
     * exception stops at once. NetworkUnavailable is called if the tries run out while still
     * running.
     */
    public void socketRequest(String sReq) {
    
    	int itries = 0;
    	boolean bDone = false;
    	while (bRunning && !bDone && itries < 3) {
    		cancelDiscoTimer();
    		midlet.StartClientProgress();
    		
    		
    		// tmr closes the streams if no full reply arrives within CI_SOCKET_TIMEOUT of sending
    		// the request, which makes getResponse return.
    		Timer tmr = new Timer();
    		try  {
    			
    			String sSocket = midlet.getSocketServerUrl();
    			String sProtocol = midlet.getProtocol();
    			// A change of server or protocol closes the old socket, so the null checks below
    			// open a new one.
    			if (mLastSocketUrl != null && mLastProtocol != null) {
    				if (!mLastSocketUrl.equals(sSocket) || !mLastProtocol.equals(sProtocol)) {
    					CancelStreams();
    				}
    			}
    			
         		// The TLS factory is built once and kept for all later connections.
         		if (sslFactory == null) { 
         			SSLContext sslContext = SSLContext.getInstance("TLS");
         			// default trust managers validate the server certificate chain
         			sslContext.init(null, null, null); 
         			
         			sslFactory = sslContext.getSocketFactory();
         		}
        	
    		
    			mLastSocketUrl = sSocket;
    			mLastProtocol = sProtocol;
    			// A socket is opened only when none is open, so requests in a row share one
    			// connection; http: uses port 80 and https: port 443, and the server value is used
    			// as a host name.
    			if (sProtocol.equals("http:")) {
    			
    				if (client == null) {
    					
    					client = new Socket(sSocket, 80);
    					os = client.getOutputStream();
    					is = client.getInputStream();
        		
    				}
    		 
    			}
    			else if (sProtocol.equals("https:")) {
    					if (clientSSL == null) {
    						
    						clientSSL = (SSLSocket) sslFactory.createSocket(sSocket, 443);
						// The certificate must name the server that was asked for.
						if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(sSocket, clientSSL.getSession())) {
							throw new SSLPeerUnverifiedException(sSocket);
						}
    						os = clientSSL.getOutputStream();
    						is =  clientSSL.getInputStream();
    					}
    			}
    			
    			
    			// Builds the raw request: GET line, GUID, UA-OS, UA-pixels, geo.position, an
    			// optional B-Cookie, then the call-log, AppendBPIN and AppendHostHeader lines,
    			// Content-Length 0 and the bare CRLF that ends the header.
    			StringBuffer sb = new StringBuffer(384);
    			sb.append(C_GET_SPACE);
    			sb.append(sReq);
    			sb.append(C_HTTP_11);
    			sb.append(C_GUID_COLON);
    			sb.append(getUserGuid());
    			sb.append(C_CRLF);
    			sb.append(C_UAOS_COLON);
    			sb.append(midlet.getProperty("UAOS"));
    			sb.append(C_CRLF);
    			sb.append(C_UAPIXELS_COLON);
    			sb.append(midlet.getProperty("UAPIXELS"));
    			sb.append(C_CRLF);
    			sb.append(C_GEO_DOT_POSITION_COLON);
    			sb.append(midlet.getProperty("LATLON"));
    			sb.append(C_CRLF);
    			if (midlet._cookie != null) {
    				sb.append(C_B_COOKIE);
    				sb.append(": ");
    				sb.append(midlet._cookie);
    				sb.append(C_CRLF);
    				
    			}
    			CCallLog.AppendCallLog(midlet, sb);
    			midlet.AppendBPIN(sb);
    			midlet.AppendHostHeader(sb);
    			sb.append(C_CONTENT_LENGTH_0);
    			sb.append(C_CRLF);
    			String sout = sb.toString();
    			// tStart marks the send time; the milliseconds up to a full reply are passed to
    			// addDiff.
    			long tStart = new Date().getTime();
        		os.write(sout.getBytes());
        	
        		os.flush();
        		
        		// The timer is armed only after the request is written, so it limits the wait for
        		// the reply, not the connect.
        		tmr.schedule(new ConnectionTimer(), CI_SOCKET_TIMEOUT);
        		
        		int istat = getResponse();
        		// Incomplete reply: closing the streams makes the next try open a new socket.
        		if (istat == -1 || istat == 0) {
        			tmr.cancel();
        			tmr = null;
        			CancelStreams();
        		}
        		else if (istat == 1) {
        			bDone = true;
        			tmr.cancel();
        			tmr = null;
        			Date now = new Date();
    				midlet.addDiff(now.getTime() - tStart);
        			// Only 200 and 302 are handled, and each deletes the call log file first; any
        			// other code ends the loop with nothing shown.
        			int rc = _bpResp.getResponseCode();
        			if (rc == HttpURLConnection.HTTP_OK) {
        				CCallLog.DeleteLogFile(midlet);
        				
        				processHttpSocketData(_bpResp.Header, _bpResp.Content);
        			}
        			else if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
        				CCallLog.DeleteLogFile(midlet);
        				process302Socket(_bpResp.Header, _bpResp.Content);
        			}
        		}
      		else {
    			bDone = true;
    			Date now = new Date();
				midlet.addDiff(now.getTime() - tStart);
    			tmr.cancel();
    		}
    	
    		
    		}
    		catch (IOException ioe) {
    			if (tmr != null) {
    				try {
    					tmr.cancel();
    				}
    				catch (Exception e) {
    					
    				}
    				
    			}
    			CancelStreams();
    			// itries counts from 0, so the third failed try (itries 2) reports the error;
    			// socketException is not called once the thread is stopping.
    			if (itries == 2) {
    				bDone = true;
            
    				if (bRunning) {
    					midlet.socketException(ioe);
            			
    				}
    			}
    		}
    		catch (Exception e) {
    			// A failure that is not an IOException, such as an SSLContext error, is not
    			// retried.
    			if (tmr != null) {
    				try {
    					tmr.cancel();
    				}
    				catch (Exception e1) {
    					
    				}
    				
    			}
    			CancelStreams();
        		bDone = true;
    		}
    		
    		// After each attempt the idle timer is armed to close the socket in 30000 ms; the next
    		// request cancels it first.
    		if (_discoTimer == null) {
    			_discoTimer = new Timer();
    			_discoTimer.schedule(new ConnectionTimer(), 30000L);
        	}
    		itries++;
    		midlet.StopClientProgress();
    		
    	}
    	// bDone is still false here only when the tries ran out through incomplete replies, since
    	// an IOException on the last try sets bDone itself.
    	if (!bDone && bRunning) {
            midlet.NetworkUnavailable();
    	}
    	
    		
    }
    
    /**
     * HttpClient counterpart of socketRequest: up to 3 tries, a new DefaultHttpClient and HttpGet
     * for each try, headers added by name, and the whole body read as a string. A 302 goes to
     * process302Http and any other status to processHttpData. After each reply CancelStreams drops
     * the client and request, so none carries over to the next call.
     */
    public void httpRequest(String sReq) {
    	int itries = 0;
    	boolean bDone = false;
    	while (bRunning && !bDone && itries < 3) {
    		cancelDiscoTimer();
    		// Cleared first so a timer firing between tries finds nothing left from the previous
    		// try.
    		mHttpClient = null;
    		mHttpMethod = null;
    		midlet.StartClientProgress();
    		Timer tmr = null;
    		try  {
    			
    			String sUrl = midlet.getHttpServerUrl();
    			if (mLastHttpUrl != null) {
    				if (!mLastHttpUrl.equals(sUrl)) {
    					CancelStreams();
    				}
    			}
    			mLastHttpUrl = sUrl;
    			sUrl += sReq;
	   
    			
    			mHttpClient = new DefaultHttpClient();
    			
    			mHttpMethod = new HttpGet(sUrl);
    			// isRedirectRequested returns false, so a 302 is returned as is and process302Http
    			// handles it instead of the client following it.
    			mHttpClient.setRedirectHandler(new RedirectHandler() {

					@Override
					public URI getLocationURI(HttpResponse response,
							HttpContext context) throws ProtocolException {
						return null;
					}

					@Override
					public boolean isRedirectRequested(HttpResponse response,
							HttpContext context) {
						return false;
					}
    				
    			});
    			
    			mHttpMethod.addHeader(C_GUID, getUserGuid());
    			mHttpMethod.addHeader(C_UA_DASH_OS, midlet.getProperty("UAOS"));
    			mHttpMethod.addHeader(C_UA_DASH_PIXELS, midlet.getProperty("UAPIXELS"));
    			mHttpMethod.addHeader(C_GEO_DOT_POSITION, midlet.getProperty("LATLON"));
    			
    			if (midlet._cookie != null) {
    				mHttpMethod.addHeader(C_B_COOKIE, midlet._cookie);
    				
    			}
    			CCallLog.AppendCallLog(midlet, mHttpMethod);
    			midlet.AppendBPIN(mHttpMethod);
    			midlet.AppendHostHeader(mHttpMethod);
    			// After 50 seconds CancelStreams aborts mHttpMethod, which makes execute or the
    			// body read throw, and that counts as a failed try.
    			tmr = new Timer();
    			tmr.schedule(new ConnectionTimer(), CI_HTTP_TIMEOUT);
    			Date now = new Date();
    			long tStart = now.getTime();
    			HttpResponse resp = mHttpClient.execute(mHttpMethod);
    			
   				int rc = resp.getStatusLine().getStatusCode();
   				// Only 200 and 302 delete the call log file and are timed with addDiff, but every
   				// status still has its body read and passed on.
   				if (rc == HttpStatus.SC_OK || rc == HttpStatus.SC_MOVED_TEMPORARILY) {
    				CCallLog.DeleteLogFile(midlet);
   				}
    			
    			// "UTF8" is a charset name Java accepts for UTF-8; a response with no entity makes
    			// toString throw an IllegalArgumentException, which ends the loop without retry.
    			String sRet = EntityUtils.toString(resp.getEntity(), "UTF8");
    			tmr.cancel();
    			
    			
    			if (rc == HttpStatus.SC_OK || rc == HttpStatus.SC_MOVED_TEMPORARILY) {
    				Date now1 = new Date();
    				midlet.addDiff(now1.getTime() - tStart);
    			}
    			if (rc == HttpStatus.SC_MOVED_TEMPORARILY) {
    				process302Http(resp, sRet);
    			}
    			else {
    				processHttpData(resp, sRet);
    			}
    			
    			

    			
        		bDone = true;
        		CancelStreams();
        		
        		Thread.sleep(10);
    		
    		}
    		catch (IOException ioe) {
    			if (tmr != null) {
    				tmr.cancel();
    			}
    			CancelStreams();
    			// Same retry rule as the socket path: the third IOException (itries 2) reports
    			// socketException unless the thread is stopping.
    			if (itries == 2) {
    				bDone = true;
            
    				if (bRunning) {
    					midlet.socketException(ioe);
            			
    				}
    			}
    		}
    		catch (Exception e) {
    			if (tmr != null) {
    				tmr.cancel();
    			}
    			CancelStreams();
        		bDone = true;
    		}
    		
    		itries++;
    		midlet.StopClientProgress();
    		
    	}
    	
    }
    /**
     * Runs one queued task that is still at the head of the queue, then removes it. It returns
     * false when the queue is already empty afterwards, and connect treats that as an error and
     * clears the queue. A send-file task returns true without removing anything.
     */
    public boolean ProcessTask (BPTask bpTask) {
    	boolean bRet = false;
    	int ix2,ix;
		BPHttpTask bpHttpTask1;
		
		try	 {
		switch (bpTask.iTaskType) {
			case BPTask.TASK_SENDFILE :
				return true;
			case BPTask.TASK_HTTPTASK :
				// http task
				BPHttpTask bpHttpTask = (BPHttpTask)bpTask.oData;
				String sHeader = bpHttpTask.Header;
				
				if (bpHttpTask.iHttpType == BPHttpTask.HTTP_TASK_CLIENT) {
					
					// A pending setCancelStreams is carried out before the request, so the request
					// opens new connections.
					if (_bCancelStreams) {
    	                CancelStreams();
    	            }
					if (midlet.UseHttp()) {
						httpRequest(sHeader);
					}
					else {
						socketRequest(sHeader);
					}
					
					
					// bRet is true even if the request failed, because httpRequest and
					// socketRequest report their own failures.
					bRet = true;
					synchronized(taskQueue) {
						if (taskQueue.size() > 0) {
							midlet.StopClientProgress();
							// Index 0 holds the task just run, because connect only reads the head
							// and addHttpTask only appends.
							taskQueue.removeElementAt(0);
							
							// count the queued "/wwu" requests and keep only the last one
							ix2 = 0;
							// First pass: counts the queued client tasks whose path starts with
							// "/wwu".
							for(ix = 0; ix < taskQueue.size(); ix++) {
								BPTask bpt = taskQueue.elementAt(ix);
								if (bpt.iTaskType == BPTask.TASK_HTTPTASK) {
									bpHttpTask = (BPHttpTask)bpt.oData;
									if (bpHttpTask.iHttpType == BPHttpTask.HTTP_TASK_CLIENT) {
										if (bpHttpTask.Header.startsWith("/wwu")) {
											ix2++;
										}
									}
								}
							}
							// Second pass removes from the front while more than one remains, so
							// with three queued "/wwu" requests the first two go and the last
							// stays; other tasks keep their order.
							ix = 0;
							while (ix2 > 1 && ix < taskQueue.size()) {
								BPTask bpt = taskQueue.elementAt(ix);
								if (bpt.iTaskType == BPTask.TASK_HTTPTASK) {
									bpHttpTask1 = (BPHttpTask)bpt.oData;
									if (bpHttpTask1.iHttpType == BPHttpTask.HTTP_TASK_CLIENT) {
										if (bpHttpTask1.Header.startsWith("/wwu")) {
											taskQueue.removeElementAt(ix);
											ix2--;
											// No ix++ here, because the removal shifts the next
											// element into position ix.
											continue;
										}
									}
								}
								ix++;
								
							}
							
						}
						else {
							bRet = false;
						}
					}
					
					return bRet;
				}
				else {
					
					
					// Other HTTP task types are not sent; they are only taken off the queue.
					synchronized(taskQueue) {
						if (taskQueue.size() > 0) {
							midlet.StopClientProgress();
							taskQueue.removeElementAt(0);
							bRet = true;
						}
						else {
							bRet = false;
						}
					}
					return bRet;
				}
				
			
			
					
				
		
 
			// An unknown task type returns false, and so does any exception, which makes connect
			// clear the whole queue.
			default :
				// unknown task
				break;	
		}
		
		}
		catch (Exception ex) {
			bRet = false;
		    
		}
		return bRet;
		
    }
	    
    /**
     * Calls connect again each time it returns, which happens after an error has cleared the
     * queue, so each new pass starts with a fresh login; the loop ends once bRunning is false.
     */
    public synchronized void run() {
    	
    	while (bRunning) {
    		connect();
    	}
    }
    
	    
	/**
	 * Only sets the flags; the worker stops at its next check, and no connection is closed here,
	 * unlike stopThread.
	 */
	public void cleanup() {
		bRunning = false;
		mCancel = true;
	
	}
	    
	/**
	 * Also cancels the idle timer and closes the streams, so a request blocked in a read ends at
	 * once.
	 */
	public void stopThread() {
		bRunning = false;
		cancelDiscoTimer();
	 	CancelStreams();
	}
  
	    /**
	     * Each outer pass queues a login, posts the first-search message once, then serves the
	     * queue until ProcessTask returns false. A failed task empties the queue and ends the
	     * pass, so the next pass starts from a fresh login.
	     */
	    public void connect()
	    {
	        boolean bException = false;
	        while (bRunning && !bException && !mCancel) {
	 
	  	        BPTask bpTask;
	  	        boolean bError = false;
	  	        logIn(getUserGuid());
	  	        // g_bFirstSearchLaunched makes MSG_FIRST_SEARCH go out only on the first pass,
	  	        // after the login task is queued.
	  	        if (!midlet.g_bFirstSearchLaunched) {
	  	            midlet.mHandler.sendMessage(midlet.mHandler.obtainMessage(MofiHandler.MSG_FIRST_SEARCH));
	  	            midlet.g_bFirstSearchLaunched = true;
	  	        }
			    while (bRunning && !bError) {
			      	 bpTask = null;
			      	 synchronized(taskQueue) {
			      		 // The head task is read but left in the queue, and ProcessTask removes it
			      		 // after running it. The wait is capped at 1000 ms so the loop notices a
			      		 // cleared bRunning even without a notify.
			      		 if (taskQueue.size() > 0) {
			      			 bpTask = taskQueue.elementAt(0);
			      		 }
			      		 else {
			      			 try {
			      			  	 taskQueue.wait(1000);
			      			  	
			      			  }
			      			  catch (InterruptedException ex) {
			      				  
			      			  }
			      		 }
			      	 }
			      	 if (bpTask != null) {
			      		 if (!ProcessTask(bpTask)) {
			      			 synchronized (taskQueue) {
			      				 if (bRunning)  {
			      					midlet.StopClientProgress();
			      				 }
			      				 taskQueue.removeAllElements();
			      				 bError = true;
			      			 }
			      		}
			      	}
			      }
			   }
	   }
	    
	  
	    
	    /**
	     * Appends under the queue lock and calls notifyAll to wake connect's wait, so it can be
	     * called from any thread; it always returns true.
	     */
	    public boolean addHttpTask(int iType, String sHeader, String sContent) {
	    	
	    	BPHttpTask bpHttpTask = new BPHttpTask(iType, sHeader, sContent);
	    	BPTask bpTask = new BPTask(BPTask.TASK_HTTPTASK, bpHttpTask);
	    	synchronized(taskQueue) {
	    		taskQueue.addElement(bpTask);
	    		taskQueue.notifyAll();
	    	}
	    	return true;
	    }
		
	
	    /**
	     * Splits on every occurrence of separator and keeps empty fields, except that with a " "
	     * separator a run of spaces counts as one split. "a,,b" with "," gives ["a","","b"] and "a
	     * b" with " " gives ["a","b"]. The last field is always kept, so "" gives [""] and "a,"
	     * gives ["a",""].
	     */
	    public static String[] split(String original, String separator) {
	    	Vector<String> nodes = new Vector<String>();
	    	int index = original.indexOf(separator);
	    	while (index >= 0) {
	    		nodes.addElement(original.substring(0, index));
	    		original = original.substring(separator.length() + index);
	    		index = original.indexOf(separator);
	    		while (index == 0 && separator.equals(" ")) {
	    			original = original.substring(separator.length()+ index);
	    		    index = original.indexOf(separator);
	    		}
	    	}
	    	nodes.addElement(original);

	    	String[] result = new String[ nodes.size() ];
	    	if( nodes.size() > 0 ) {
	    		for(int loop = 0; loop < nodes.size(); loop++ ) 
	    			result[loop] = nodes.elementAt( loop );
	    	}
	    	return result;
	    }
	    
	    /**
	     * Same as splitCheckEnd with bCheckEnd false, so a trailing empty field is kept: "a;b;"
	     * gives ["a","b",""].
	     */
	    public static String[] split(String original, char separator) {
	    	return splitCheckEnd(original, separator, false);
	    	
	    }
	    
	    /**
	     * Single-char version of split; with bCheckEnd true a trailing empty field is dropped, so
	     * "a;b;" gives ["a","b"] and "" gives an empty array.
	     */
	    public static String[] splitCheckEnd(String original, char separator, boolean bCheckEnd) {
	    	Vector<String> nodes = new Vector<String>();
	    	int index = original.indexOf(separator);
	    	while (index >= 0) {
	    		nodes.addElement(original.substring(0, index));
	    		original = original.substring(index + 1);
	    		index = original.indexOf(separator);
	    		while (index == 0 && separator == ' ') {
	    			original = original.substring(index + 1);
	    		    index = original.indexOf(separator);
	    		}
	    	}
	    	nodes.addElement(original);
	    	String[] result;
	    	int isize = nodes.size();
	    	if (bCheckEnd) {
	    		if (isize > 0) {
	    			String sEnd = nodes.elementAt(isize - 1);
	    			if (sEnd.length() == 0) {
	    				isize--;
	    			}
	    		}
	    	}
	    	result = new String[ isize ];
	    	if( isize > 0 ) {
	    		for(int loop = 0; loop < isize; loop++ ) 
	    			result[loop] = nodes.elementAt( loop );
	    	}
	    	return result;
	    }
	    
	    /**
	     * Each "%XX" becomes one char (0 to FF) and '+' becomes a space, so "a%20b+c" gives "a b c".
	     * The replace runs before decoding, so "%2B" stays a '+'. A '%' with fewer than two
	     * characters after it throws.
	     */
	    public static String URLdecode(String s) {
	        if (s != null) {
	            s = s.replace('+', ' ');
	            final StringBuffer tmp = new StringBuffer(s.length());
	            for (;;) {
	                final int i = s.indexOf('%');
	                if (i == -1) break;
	     
	                final String a = s.substring(0, i);
	                // The two chars after '%' are parsed as hex; text that is not hex throws
	                // NumberFormatException.
	                final String b = s.substring(i + 1, i + 3);
	                s = s.substring(i + 3, s.length());
	     
	                tmp.append(a).append((char) Integer.parseInt(b, 16));
	            }
	            tmp.append(s);
	            return tmp.toString();
	        }
	        // A null input returns null instead of throwing.
	        return null;
	    } 
	    

	    /**
	     * Runs on its Timer's own thread and only closes the current streams; the same class
	     * serves as the reply timeout and as the idle-close timer.
	     */
	    private class ConnectionTimer extends TimerTask {

			@Override
			public void run() {
				CancelStreams();
				
			}
	    	
	    }
}
