/*
 * Runs the main screen of a server-driven menu app as a ListActivity. It builds service URLs from
 * a flavor (pin) and a protocol, gets a GUID through a register request when none is stored, and
 * then builds the list, search field, toolbar and navigation bar. Navigation is carried in mofi
 * strings, which are ampersand-separated key=value lists using keys such as c=, k=, o=, i= and the
 * pin keys; setMofi and setMofiString hand them to setReturnValueUI on the UI thread. Page
 * requests are queued on BPSocket, and each reply arrives through incrementalSearch, which swaps
 * in the rows and the DynMenuList entries whose $-templates parseDollarArgs expands and
 * checkAction validates. Selections end in processAction or dynSelectBaseWithMenu, and work
 * arriving on worker, socket or timer threads is mostly forwarded to mHandler by MSG_ codes, with
 * sIncrementalBaseUrl, _bPIN, _dynamicMenuList and _cHistory as the state these paths share.
 */
package com.belrabex.boopsie.ramapo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrabex.boopsie.ramapo.Boopsie;
import com.belrabex.boopsie.ramapo.BoopsieApplication;
import com.belrabex.boopsie.ramapo.CameraAPI.PhotoPicker;
import com.belrabex.boopsie.ramapo.ContactAPI.ContactAPI;
import com.belrabex.boopsie.ramapo.Graphics.BGraphics;
import com.belrabex.boopsie.ramapo.Graphics.BImageSpec;
import com.belrabex.boopsie.ramapo.Graphics.DecorBackground;
import com.belrabex.boopsie.ramapo.Graphics.DecorNode;
import com.belrabex.boopsie.ramapo.Graphics.ParenNode;
import com.belrabex.boopsie.ramapo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

/**
 * HttpWorker and HttpPostWorker are given this activity, and the reply-handling methods
 * setProgressState, setReturnValue and networkException all switch on mHttpRequestId. That field
 * must therefore be set before a worker is started, or a reply is routed to the wrong branch.
 */
public class MofiHandler extends ListActivity implements ProgressCallback 
{	
	public static final String TAG = "MofiHandler";
	private static final String DEBUG_TAG = "BoopsieMofiHandler";
	
	/**
	 * Bit that marks a ShowMenu result id as a system entry rather than an index into
	 * _dynamicMenuList. onActivityResult tests the bit and then masks it off, so 0x8001 becomes
	 * MENU_HOME. Return-to-app entries use (flag | MENU_RMENU) + i, so with the flag set, 6
	 * becomes entry 1.
	 */
	static final int SYS_MENU_FLAG = 0x8000;
	static final int MENU_HOME = 1;
	static final int MENU_TEST = 2;
	static final int MENU_SETTINGS = 3;
	static final int MENU_EXIT = 4;
	/**
	 * Return-to-app entries are numbered from this base. Any system id at or above it is treated
	 * as MENU_RMENU plus an index into _returnToAppMenu.
	 */
	static final int MENU_RMENU = 5;
	
	/**
	 * removeMenuItems removes the ids DYNMENU_BASE through DYNMENU_BASE + m_numMenuItems - 1.
	 */
	public static final int DYNMENU_BASE = 200;
	
	/**
	 * Values for _iRefreshUnits. StartRefreshTimerL sets seconds, StartRefreshGPSL and
	 * NotifyClientDoNotUseGPS set miles, and CancelRefresh sets none.
	 */
	public static int RefreshUnitsNone = 0;
	public static int RefreshUnitsSeconds = 1;
	public static int RefreshUnitsMiles = 2;
	
	/**
	 * Debounce delay in milliseconds used by fieldChanged and enterPressed. Text is sent only
	 * after 400 ms pass with no further change.
	 */
	static final int CI_INTERKEY_TIMEOUT = 400;
	/**
	 * Size of the atDiff ring buffer that addDiff fills and getDiffAverage averages.
	 */
	private static final int CI_DIFF_LENGTH = 10;
	
	/**
	 * onResume reads _ListMode to decide whether to re-request the current page (RefreshR) or to
	 * re-request it with the current field text (RefreshS).
	 */
	public static final int ListModeNone = 0;
	public static final int ListModeRefreshR = 1;
	public static final int ListModeRefreshS = 2;
	
	/**
	 * Values stored in mHttpRequestId so that the shared callbacks know which request answered.
	 */
	private static final int HTTP_REQUEST_SIGNUP = 1;
	private static final int HTTP_REQUEST_XMOFI = 2;
	private static final int HTTP_POST_PHOTO = 3;

	/**
	 * Some of these codes go to showDialog and onCreateDialog, while others are request codes for
	 * startActivityForResult that onActivityResult matches. They must stay distinct within each of
	 * those two uses.
	 */
	public static final int MAPPING_DIALOG = 4;
	public static final int DIALOG_PROGRESS = 6;
	public static final int DIALOG_BADSERVERRETURN = 7;
	public static final int DIALOG_SHOW_MENU = 8;
	public static final int DIALOG_WEBVIEW = 9;
	public static final int DIALOG_CHOOSE_CALENDAR = 10;
	public static final int DIALOG_TAKE_PHOTO = 11;	
	public static final int DIALOG_PHOTO_PICKER = 14;
	public static final int DIALOG_PROGRESS_POST = 13;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 15;
	
	public static final int SIGNUP_FAILED_DIALOG = 5;
	private static final int SIGNUP_DIALOG = 2;
	
	/**
	 * Request code used when launching the scanner and matched in onActivityResult to read
	 * SCAN_RESULT and SCAN_RESULT_FORMAT.
	 */
	private static final int SCAN_REQUEST_CODE = 195543262;

	/**
	 * what codes handled by mHandler. Callers on any thread post these so the matching work runs
	 * on the thread that created the Handler.
	 */
	private static final int MSG_REFRESHR = 2;
	private static final int MSG_TEXT_SETFOCUS = 3;
	public static final int MSG_FIRST_SEARCH = 4;
	public static final int MSG_LAYOUT_ALL = 5;
	public static final int MSG_START_PROGRESS = 6;
	public static final int MSG_STOP_PROGRESS = 7;
	public static final int MSG_GOTOHOME = 8;
	public static final int MSG_SETMOFIDATA = 9;
	public static final int MSG_SHOW_STATUS_MSG = 10;
	public static final int MSG_STARTSTOP_GPS = 11;
	public static final int MSG_STARTSMARTPREFIX = 12;
	public static final int MSG_SHOWSIGNUPFAILED = 13;
	public static final int MSG_PROCESS_ACTION = 14;
	public static final int MSG_SETUP_TOOLBAR = 15;
	public static final int MSG_REPAINT_TOOLBAR = 16;
	public static final int MSG_REPAINT_NAVBAR = 17;
	public static final int MSG_THREAD_INVALIDATE_DECOR = 18;
	public static final int MSG_SET_TEXT = 19;
	public static final int MSG_EXTERNAL_BROWSER = 20;

	/**
	 * SharedPreferences file names. One holds the GUID under the key "GUID"; the other holds the
	 * last mofi string that onPause saves and startSmartPrefix reads back.
	 */
	static final String C_BOOPSIE_GUID = "BoopsieGUID";
	static final String C_BOOPSIE_LAST_SEARCH = "BoopsieLast";

	/**
	 * Bundle keys read by mHandler for MSG_PROCESS_ACTION and MSG_EXTERNAL_BROWSER. The boolean
	 * stored under C_HOSTEDBROWSER is passed to processAction as its bExternal argument.
	 */
	public static final String C_HOSTEDBROWSER = "HostedBrowser";
	public static final String C_EXTERNALBROWSER = "ExternalBrowser";
	public static final String C_URL = "Url";
	
	private static final String C_XBROWSER = "XBrowser";
	
	/**
	 * Button names compared with DynMenuList.getButton (or getAlternateButton for toolbar entries)
	 * in dynSelectBaseWithMenu to pick a special handler before the generic action runs.
	 */
	private static final String C_DIRECTIONS = "Directions";
	private static final String C_MAP = "Map";
	private static final String C_PHOTO = "Photo";
	private static final String C_ICAL = "ICal";
	private static final String C_VCARD = "VCard";
	private static final String C_PICVIEWER = "PicViewer";
	private static final String C_IMAGE = "Image";
	
	/**
	 * Scan button names. The chosen one is kept in mScanMode until the scan result returns.
	 */
	private static final String C_SCANGENERIC = "ScanGeneric";
	private static final String C_SCANINPUT = "ScanInput";
	private static final String C_SCANPOST = "ScanPost";	
	private static final String C_SCAN_RESULT = "SCAN_RESULT";
	private static final String C_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
	
	private static final String C_TB = "TB";

	/**
	 * Tokens used when parsing buttons and mofi arguments. rmenu= and rurl= must both be present
	 * and non-empty to add a return-to-app entry.
	 */
	private static final String C_MAP_COLON = "Map:";
	private static final String C_CLICK = "Click";
	private static final String C_RANGE_EQUAL = "range=";
	private static final String C_RMENU_EQUAL = "rmenu=";
	private static final String C_RURL_EQUAL = "rurl=";
	private static final String C_LAST_SRCH = "last_srch";
	private static final String C_lc_HOME = "home";
	private static final String C_AT_SIGN = "@";
	
	private static final String C_BPIN = "B-PIN";
	/**
	 * Query keys appended to the scan post URL, carrying the encoded scan contents and format.
	 */
	private static final String C_BSCANDATA_EQ = "BSCANDATA=";
	private static final String C_BSCANFORMAT_EQ = "BSCANFORMAT=";

	/**
	 * Bundle keys that carry the scan state, the history and the list scroll position across
	 * activity recreation.
	 */
	private static final String C_SAVESTATE_SCANMODE = "ScanMode";
	private static final String C_SAVESTATE_SCANPOSTURL = "ScanPostUrl";
	private static final String C_SAVESTATE_SCANPROCESSINGTYPE = "ScanProcessingType";
	private static final String C_SAVESTATE_SCANNEXTSTEP = "ScanNextStep";
	private static final String C_SAVESTATE_HISTORY = "History";
	private static final String C_SAVESTATE_RESTORESCROLL = "RestoreScroll";
	private static final String C_SAVESTATE_SCROLLINDEXTOP = "ScrollIndexTop";
	private static final String C_SAVESTATE_SCROLLINDEXOFFSET = "ScrollIndexOffset";
	
	/**
	 * Static state for camera capture and photo upload. imageFile is the file postPhoto uploads,
	 * and it is deleted once the post finishes, fails or is cancelled.
	 */
	private static Uri imageUri = null;
	private static File imageFile = null;
	private static String imagePhotoUrl = null;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 12;
	
	// Host, Protocol, syndicator and all that
	private String murl_BaseServer; 	// protocol + "//" + host
	/**
	 * All murl_ fields are rewritten together by setupFlavorSyndicatorUrls whenever the flavor or
	 * protocol changes. Readers always see values derived from the latest flavor.
	 */
	private String murl_Protocol; 		// http:, https:
	private String murl_HostHeader;		// host name
	private String murl_HttpServer;  	// host with port 80 (http) or 443 (https)
	private String murl_SocketServer;	// host name
	private String murl_HomeUrl; 		// base + /i/Home/
	private String murl_Register; 		// base + /service/register/
	
	/**
	 * Current pin value from the last applied mofi string. It is appended to service URLs and
	 * request headers, substituted for $f, and compared with the previous value to decide whether
	 * to go home.
	 */
	private String _bPIN = "";
		
	/**
	 * Lazily built user-agent pieces cached by getProperty. An empty string means the value has
	 * not been computed yet.
	 */
	private String mUAOS = "";
	private String mUAPixels = "";
	
	/**
	 * Reassigned by each progress case of onCreateDialog. setProgressState and setReturnValue act
	 * on whichever dialog was created most recently.
	 */
	private ProgressDialog mProgressDialog;
	
	private DisplayMetrics _displayMetrics;
	
	/**
	 * Loaded from preferences in onCreate, or set by setReturnValue from the register reply. It is
	 * sent as uid= and passed to BPSocket and the photo workers.
	 */
	public String mGuid;
	public String murl_ServiceBatch;
	public String murl_ServiceConvert;
	public String murl_ServiceRemoteImage;
	private String murl_SyndicatorDomain;
	private String murl_SyndicatorService;
	public CMenuAdapter _cMenuAdapter;
	public gvars gVars;
	public ModText _cEditText;
	public GTextView _cTitleView;
	public ListView _cMenu;
	
	private int mErrorForeColor;
	private int mErrorBackColor;

	public ToolbarManager _toolbar;
	public LinearLayout _hfieldmanager;
	public LinearLayout _topframe;
	public LinearLayout _bottomframe;
	public ViewFlipper _flipper;
	/**
	 * Visited pages with their search chars and scroll positions. searchMaybeFocus and
	 * sendIncrementalChars add to it, the back key reads it, and it is saved in the instance
	 * state.
	 */
	public CHistory _cHistory;
	/**
	 * One-shot request to restore the list scroll after recreation. It is set in
	 * onRestoreInstanceState and cleared by checkIfRestoreScroll.
	 */
	private boolean mRestoreScroll;
	private int mRestoreScrollIndexTop, mRestoreScrollIndexOffset;
	
	/**
	 * Text and colors for the next status toast. ShowMessage writes them from any thread and the
	 * handler reads them, so a later message replaces an earlier one that has not been shown yet.
	 */
	private String mErrorMessage; 
	private Toast mMsgToast;
	private TextView mStatusMsg;
	
	/**
	 * Scan state kept from launching the scanner until its result arrives. It is saved in the
	 * instance state so it survives if the activity is recreated in between.
	 */
	private String mScanMode = "";
	private String mScanPostUrl = "";
	/**
	 * Processing type 'I' runs the action internally and 'O' externally. Next step 'R' refreshes,
	 * 'S' refreshes with the field text, and 'F' forwards the selected item.
	 */
	private char mScanProcessingType = (char) 0;
	private char mScanNextStep = (char) 0;
	
	public AsyncFullSizeImageCache _globalImageCache; /* for the entire app */
	/**
	 * Current flavor. setupFlavorSyndicatorUrls keeps it when called with no pin and falls back to
	 * a fixed default when it is empty.
	 */
	private String _fsFlavor;
	/**
	 * Parallel vectors in which label i belongs to URL i. setReturnValueUI appends a pair only
	 * when that exact pair is not already present, and doRMenu opens the URL by index.
	 */
	private Vector<String> _returnToAppMenu;
	private Vector<String> _returnToAppUrl;
	private Vector<TBItem> _tbItems;
	/**
	 * Trimmed text last sent by sendIncrementalChars. If the field still holds the same text, no
	 * request is sent.
	 */
	private String _sLastSent = "";
	/**
	 * URL of the current screen, optionally followed by '@' and encoded search chars, for example
	 * base@cats. It serves as column 0 for menu templates and as the base for relative actions.
	 */
	public String sIncrementalBaseUrl = "";
	public int _ListMode = ListModeNone;
	public String _BSID = "";
	
	public boolean _bSkipEmptyLinks = false;
	public boolean _bFixedFont = false;
	public boolean _bSubmit = false;
	public String _searchCenter = "";
	public String _searchCenterLabel = "";
	public String _cookie = null;
	private boolean mGPSEnabled = false;
	public int _iRefreshUnits = RefreshUnitsNone;
	public int _iRefreshSaved = 0;
	private TimerTask _refreshTask = null;
	private Timer _refreshTimer = null;	
	private DecorBackground _hfieldDecorBackground;
	
	private BPSocket bpSocket;
	/**
	 * True from creation or resume until pause or destroy. Status toasts are shown only while it
	 * is true.
	 */
	private boolean mReady;
	private long mProgressVirtual;
	
	/**
	 * Starts as an empty array so every loop over it does nothing before the first reply arrives.
	 * incrementalSearch replaces it on the UI thread together with the rows.
	 */
	private DynMenuList[] _dynamicMenuList = new DynMenuList[0];
	/**
	 * Index of the click entry sent with the last reply; -1 means there is none.
	 */
	private int _ixClick = -1;
	private BLocation _bLocation;

	/**
	 * Set when the back key starts a history search. checkIfThisWasBack then restores the saved
	 * offsets once and clears the flag.
	 */
	public boolean _bSetListOffsets;
	public boolean g_bFirstSearchLaunched = false;
	/**
	 * Write position and fill count for the atDiff ring buffer. The count stops growing at
	 * CI_DIFF_LENGTH.
	 */
	private int iDiffIx = 0;
	private int iDiffTotal = 0;
	private long atDiff[];
	
	public ProgressBar _netprogress;
	
	/**
	 * Length of _dynamicMenuList recorded by fillContextMenuSections, so removeMenuItems knows how
	 * many ids to remove.
	 */
	private int m_numMenuItems = 0;
	private HttpWorker mHttpWorker;
	private HttpPostWorker mHttpPostWorker;
	private int mHttpRequestId;
	/**
	 * True while a mofi string is being applied. firstSearch then skips loading the home page so
	 * it does not override the requested page.
	 */
	private Boolean _delayFirstSearch = false;
	public RowHints[] rowHints = null; 

	/**
	 * Event data held while the user picks a calendar. storeICal reads it when the picker returns.
	 */
	private String mICalData = null;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The status view and a single Toast are created once and reused by MSG_SHOW_STATUS_MSG,
		// which cancels the old toast before showing the new text.
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStatusMsg = (TextView)inflater.inflate(R.layout.cstatus_msg, null);
		mMsgToast = new Toast(getApplicationContext());
		mMsgToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        // The URLs must exist before the GUID request, because getGuidFromServer reads
        // murl_Register. The first call must pass a non-empty protocol, because murl_Protocol
        // starts null and the other branch reads its length.
        setupFlavorSyndicatorUrls(getString(R.string.protocol_string), getString(R.string.flavorsyn_string));
        gVars = new gvars(this);
        gVars.readSettings();
        
        _displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
        
        mReady = true;
        
		// An empty stored GUID triggers a register request, and startSmartPrefix then runs only
		// after a successful reply through MSG_STARTSMARTPREFIX. With a stored GUID the UI is
		// built at once.
		SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_GUID, Context.MODE_PRIVATE);
		mGuid = prefs.getString("GUID", "");
		if (mGuid.length()==0)
			getGuidFromServer();
		else
			startSmartPrefix();
	}

	@Override
	protected void onResume() 
	{
		super.onResume(); 
		// GPS is re-enabled only if it was on at pause. The current page is then re-requested
		// according to _ListMode before toasts are allowed again and the refresh timer restarts.
		resumeLocationUpdates();
		switch (_ListMode)
		{
		default:
		case ListModeNone:
			break;
		case ListModeRefreshR:
			RefreshR();
			break;
		case ListModeRefreshS:
			RefreshS();
			break;
		}		
		mReady = true;
		ResumeRefresh();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(C_SAVESTATE_SCANMODE, mScanMode);
		outState.putString(C_SAVESTATE_SCANPOSTURL, mScanPostUrl);
		outState.putChar(C_SAVESTATE_SCANPROCESSINGTYPE, mScanProcessingType);
		outState.putChar(C_SAVESTATE_SCANNEXTSTEP, mScanNextStep);
		outState.putSerializable(C_SAVESTATE_HISTORY, _cHistory);
		// The scroll position is stored as the first visible index plus the pixel top of its view.
		// For example, item 5 scrolled 20 px under the edge is saved as 5 and -20, which
		// checkIfRestoreScroll passes to setSelectionFromTop.
		if (_cMenu != null)
		{
			int indexTop = _cMenu.getFirstVisiblePosition();
			View v = _cMenu.getChildAt(0);
			int iOffsetTop = (v == null) ? 0 : v.getTop();
			outState.putBoolean(C_SAVESTATE_RESTORESCROLL, true);
			outState.putInt(C_SAVESTATE_SCROLLINDEXTOP, indexTop);
			outState.putInt(C_SAVESTATE_SCROLLINDEXOFFSET, iOffsetTop);
		}
		else 
			outState.putBoolean(C_SAVESTATE_RESTORESCROLL, false);
			
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	    
		// This replaces the fresh CHistory and the scan state set up earlier. The saved index and
		// offset are read only when a position was actually saved.
		mScanMode = savedState.getString(C_SAVESTATE_SCANMODE);
		mScanPostUrl = savedState.getString(C_SAVESTATE_SCANPOSTURL);
		mScanProcessingType = savedState.getChar(C_SAVESTATE_SCANPROCESSINGTYPE);
		mScanNextStep = savedState.getChar(C_SAVESTATE_SCANNEXTSTEP);
		_cHistory = (CHistory)savedState.getSerializable(C_SAVESTATE_HISTORY);
		mRestoreScroll = savedState.getBoolean(C_SAVESTATE_RESTORESCROLL);
		if (mRestoreScroll)
		{
			mRestoreScrollIndexTop = savedState.getInt(C_SAVESTATE_SCROLLINDEXTOP);
			mRestoreScrollIndexOffset = savedState.getInt(C_SAVESTATE_SCROLLINDEXOFFSET);
		}
	}
	
	@Override
	protected void onPause() 
	{
	  super.onPause();
	  // The GPS state is remembered and GPS is switched off. The timer is stopped but
	  // _iRefreshSaved is kept so ResumeRefresh can restart it. The current screen is then saved
	  // as a mofi string that startSmartPrefix applies on the next launch.
	  pauseLocationUpdates();
	  // Save off current state
	  PauseRefresh();
	  SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_LAST_SEARCH, MODE_PRIVATE);
	  final SharedPreferences.Editor ed = prefs.edit();
	  ed.putString(C_LAST_SRCH, makeMofi());
	  if (!ed.commit()) { /* commit failure is ignored */ }
	  
	  // Toasts requested while paused are dropped by the handler.
	  mReady = false;
	}

	@Override
	protected void onDestroy() 
	{
	  super.onDestroy();
	  // Background threads started by this activity are stopped here. The socket is null if
	  // startSmartPrefix never ran because no GUID was obtained.
	  if (bpSocket != null)
			bpSocket.stopThread();
	  if (_cMenuAdapter != null && _cMenuAdapter.imagePostLoader != null)
		  _cMenuAdapter.imagePostLoader.stopThread();
	  mReady = false;
	}

	@Override public void onNewIntent(Intent intent)
	{
		// The startup-from-icon extra is passed as bReLaunch, so relaunching with the same flavor
		// keeps the current page instead of applying the link.
		Uri uri = intent.getData();
		Boolean bTempFile = intent.getBooleanExtra("temp_file", false);
		setMofi(uri, bTempFile, intent.getBooleanExtra(Boopsie.C_ICON_STARTUP_EXTRA, false));
		intent.setData(null);	// this prevents processing the intent again when this activity gets restarted, we won't re-enter this routine	
	}	

	/**
	 * The system options menu stays empty. The menu key is handled in onKeyDown, which opens
	 * ShowMenu through openOptionsMenuManually.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private void getGuidFromServer() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(murl_Register);

		// The request id is set before the worker starts so its callbacks take the signup branch.
		mHttpRequestId = HTTP_REQUEST_SIGNUP;	
		mHttpWorker = new HttpWorker(this);
		mHttpWorker.start();
		
		// showDialog creates mProgressDialog through onCreateDialog the first time, so it must run
		// before setProgress. The maximum of 3 matches the three stages setProgressState counts.
		showDialog(DIALOG_PROGRESS);
		mProgressDialog.setProgress(0);
		mHttpWorker.go(sb.toString());
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch(id) {
		
	
		case SIGNUP_FAILED_DIALOG:
            // Retry shows the signup prompt again, whose OK button calls getGuidFromServer. Either
            // exit button finishes the activity, because nothing can run without a GUID.
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.signupfailed)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    showDialog(SIGNUP_DIALOG);
                }
            })
            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	finish();
                }
            })
            .create();
			break;

		case SIGNUP_DIALOG:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.uses_network)
            .setMessage(R.string.signup)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	getGuidFromServer();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	finish();
                }
            })
            .create();
			break;

		// A register reply that does not carry a usable GUID ends the activity once the user
		// confirms.
		case DIALOG_BADSERVERRETURN:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.badseverresponse)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	finish();
                }
            })
            .create();
			break;

		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.signup_title);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The three steps are one for sending, one for receiving and one for done.
			mProgressDialog.setMax(3);
			mProgressDialog.setButton(
	    			getText(R.string.cancel), 
	    			new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	// Cancelling signup stops the worker and closes the activity, since no
	                	// GUID exists yet.
	                	mHttpWorker.cancel();
	                	mHttpWorker = null;
	                	mProgressDialog.dismiss();
	                	finish();
	                }
	            });
			dialog = mProgressDialog;
			break;
		
		case DIALOG_PROGRESS_POST:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
				mProgressDialog.setTitle(R.string.post_title);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// setProgressState passes upload progress straight through as a percentage.
				mProgressDialog.setMax(100);
				mProgressDialog.setButton(
		    			getText(R.string.cancel), 
		    			new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {
		                	mHttpPostWorker.cancel();
		                	mHttpPostWorker = null;
		                	mProgressDialog.dismiss();
		                	// Cancelling an upload also removes the local image that was being
		                	// posted.
		                	imageFile.delete();
		                	finish();
		                }
		            });
				dialog = mProgressDialog;
				break;

		case DIALOG_DOWNLOAD_PROGRESS:
			// DownloadFileAsync shows this in onPreExecute and dismisses it in onPostExecute. It
			// cannot be cancelled, so it stays up for the whole download.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;

			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	public void serviceMapResult(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// An error text under the "crap" extra is shown as a toast. Otherwise the map returns
			// the new center in microdegrees.
			if (data.getStringExtra("crap") != null) 
			{
				Toast.makeText(this, data.getStringExtra("crap"), Toast.LENGTH_SHORT).show();
			}
			else
			{
				int latE6 = data.getIntExtra("SearchLat", 0);
				int lonE6 = data.getIntExtra("SearchLon", 0);
				// A zero latitude or longitude counts as no result. For example, 40712800 and
				// -74006000 become 40.7128 and -74.006.
				if (latE6 != 0 && lonE6 != 0) 
				{
					double dLat = latE6 / 1000000.0;
					double dLon = lonE6 / 1000000.0;
					// The service base URL starts with http:, so processAction with bExternal
					// false sends this through the socket as a /curl request. RefreshS then
					// reloads the page with the current field text.
					String sAction = murl_SyndicatorService + "set/?name=MapCenter&latlon=" + Double.toString(dLat) + "," + Double.toString(dLon) + "&response=text";
					processAction(sAction, false);
					RefreshS();
				}
			}
		}	
	}
	
	public void postPhoto() 
	{
		// Upload progress arrives through setProgressState as a percentage, and completion or
		// failure deletes imageFile.
		mHttpRequestId = HTTP_POST_PHOTO;
		mHttpPostWorker = new HttpPostWorker(this);
		mHttpPostWorker.start();
		showDialog(DIALOG_PROGRESS_POST);
		mProgressDialog.setProgress(0);
		mHttpPostWorker.go(imagePhotoUrl, imageFile, mGuid, "my-pin", "my-kind");
	}
	
	private void saveImageAndThumbnails(Bitmap bm) 
	{	
		//send image to the database for processing and generating thumbnails
		String sUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "Boopsie Capture", "Some Tag");
		int imgId = Integer.parseInt(sUri.substring(sUri.lastIndexOf("/") + 1));
		Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND};
		String selection = MediaStore.Images.Thumbnails.KIND + " = "+MediaStore.Images.Thumbnails.MINI_KIND + " AND " + MediaStore.Images.Thumbnails.IMAGE_ID + 
				" = "+ imgId;
		Cursor c = managedQuery(thumbUri , projection, selection, null, null);
		c.moveToFirst();
		
		int thumbId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
		ContentValues values = new ContentValues();
		values.put("picasa_id", thumbId);
		getContentResolver().update(Uri.parse(sUri), values , "", null);
		
		String timestamp = Long.toString(System.currentTimeMillis());
		try //save file locally
		{	       
			File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Boopsie/");
			if(!directory.exists()) { //folder does not exist so make it
				directory.mkdir();
			}
			FileOutputStream fos = new FileOutputStream(directory + "/" + timestamp + ".jpg");
        	File f = Environment.getExternalStorageDirectory();
        	f.mkdir();

        	bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        	imageFile = new File(directory + "/" + timestamp + ".jpg"); // the file to upload
        	
        	postPhoto();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doRMenu(int ix)
	{
		  try
		  {
			  // Opens return-to-app URL ix with a plain VIEW intent. Any failure, including no app
			  // accepting the URL, is silently ignored.
			  Intent intent =  new Intent(Intent.ACTION_VIEW);
			  Uri uri = Uri.parse(_returnToAppUrl.elementAt(ix));
			  intent.setData(uri);
			  startActivity(intent);
		  }
		  catch (Exception ex)
		  {
		  }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			{
			    if (resultCode == RESULT_OK)
			    {
					try 
					{
			    		// The captured file is added to the gallery and then uploaded. If the file
			    		// is missing the upload is skipped.
			    		MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath() , null, null);
			    		postPhoto();
		    		} 
					catch (FileNotFoundException e) { }
			    }
			    break;
			}
			
			case SCAN_REQUEST_CODE:
			{
				// Handle scan intent
				
				if (resultCode == RESULT_OK) 
				{
					String contents = data.getStringExtra(C_SCAN_RESULT);
					String formatName = data.getStringExtra(C_SCAN_RESULT_FORMAT);

					// In input mode the scanned text goes into the field through MSG_SET_TEXT. The
					// handler then sends it immediately as incremental chars.
					if (mScanMode.equals(C_SCANINPUT))
					{
										
						if (null==contents) contents = "";
						Message msg = mHandler.obtainMessage(MSG_SET_TEXT);
				    	Bundle bd = new Bundle();
				    	bd.putString(C_EDITTEXT, contents);
				    	msg.setData(bd);
		 			    mHandler.sendMessage(msg);
										
					}
					else if (mScanMode.equals(C_SCANPOST))
					{
						if (mScanPostUrl.length() > 0)
						{
							StringBuilder sb = new StringBuilder();
							sb.append(mScanPostUrl);
							// The separator depends on whether the post URL already has a query.
							// For example, h/p?x=1 with contents ABC and format QR becomes
							// h/p?x=1&BSCANDATA=ABC&BSCANFORMAT=QR, after UTF-8 and URL encoding.
							int ixQMark = mScanPostUrl.indexOf('?');
							if (ixQMark == -1) 
								sb.append('?');
							else
								sb.append('&');
							if (null==contents) contents = "";
							sb.append(C_BSCANDATA_EQ);
							sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(contents)));
							sb.append('&');
							sb.append(C_BSCANFORMAT_EQ);
							sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(formatName)));
							mScanPostUrl = sb.toString();
							if (mScanProcessingType == 'I') 
								processAction(mScanPostUrl, false);
							else if (mScanProcessingType == 'O') 
								processAction(mScanPostUrl, true); // external												
						}
						// The next step runs even when there was no post URL, so a scan entry can
						// be used purely to trigger a refresh or a forward.
						if (mScanProcessingType == 'I' || mScanProcessingType == 'O')
						{
							if (mScanNextStep == 'R') 
								RefreshR();
							else if (mScanNextStep == 'S') 
								RefreshS();
							if (mScanNextStep == 'F')
								_cMenuAdapter.ForwardItem();
						}
					}
				} 
				// The scan mode and URL are cleared whatever the result, including a cancelled
				// scan, so a later result cannot reuse them.
				mScanMode = "";
				mScanPostUrl = "";
				break;
			}			
			case MAPPING_DIALOG:
			{
				serviceMapResult(resultCode, data);
				break;
			}
			
			case DIALOG_SHOW_MENU:
			{
				if (resultCode == RESULT_OK)
				{
					int menuId = data.getIntExtra("menuid", 0);				
		
					// A flagged id is a system entry. An unflagged id is an index into
					// _dynamicMenuList, applied to whichever widget had focus when the menu
					// opened: the text box uses column 0 = base URL, and the list uses the
					// selected row.
					if ((menuId & SYS_MENU_FLAG) == SYS_MENU_FLAG)
					{
						menuId &= ~SYS_MENU_FLAG;
										
						switch (menuId)
						{
							case MENU_HOME:
								gotoHome();
								break;
								
							case MENU_SETTINGS:
								break;
									
							case MENU_EXIT:
								finish();
								break;
							
							default:
								if (menuId >= MENU_RMENU)
								{
									// Checks that the index is within the current return-to-app
									// list. For example, with two entries, ids 5 and 6 are
									// accepted and 7 is ignored.
									if (_returnToAppMenu != null && menuId < (_returnToAppMenu.size()+MENU_RMENU))
									{
										doRMenu(menuId-MENU_RMENU);
									}
								}
								break;
						}
					} 
					else if (_cEditText.isFocused())
					{
						dynSelect(menuId);
					} 
					else if (_cMenu.isFocused())
					{
						_cMenuAdapter.dynSelect(menuId);
					}
				}
				break;
			}
			
			case DIALOG_WEBVIEW:
			{
				if (resultCode == RESULT_OK)
				{
					int menuId = data.getIntExtra("menuid", 0);				
		
					if ((menuId & SYS_MENU_FLAG) == SYS_MENU_FLAG)
					{
						menuId &= ~SYS_MENU_FLAG;
										
						switch (menuId)
						{
							case MENU_HOME:
								gotoHome();
								break;
								
							case MENU_SETTINGS:
								break;
									
							case MENU_EXIT:
								finish();
								break;
							
							default:
								if (menuId >= MENU_RMENU)
								{
									if (_returnToAppMenu != null && menuId < (_returnToAppMenu.size()+MENU_RMENU))
									{
										doRMenu(menuId-MENU_RMENU);
									}
								}
								break;
						}
					} 
					else 
					{						
						String sExtra = data.getStringExtra("mofi");
						if (null != sExtra)
						{
							setMofiString(sExtra);
						}
						else
						{
							sExtra = data.getStringExtra("photo");
							if (null != sExtra)
							{
								AddPhoto(sExtra);
							}
							else
							{
								sExtra = data.getStringExtra("vcard");
								if (null != sExtra)
								{
									AddVCard(sExtra);
								}
								else
								{
									Intent iresult = (Intent) data.getParcelableExtra("mapresult");
									if (iresult != null) 
									{
										serviceMapResult(resultCode, iresult);										
									}
								}
							}
						}
					}
				}
				break;
			}

			case DIALOG_CHOOSE_CALENDAR:
			{
				if (resultCode == RESULT_OK)
				{
					// The picked calendar id is combined with mICalData, which AddICal stored
					// before the picker opened.
					int iCal = data.getIntExtra("value", 0);
					storeICal(iCal);
				}
				break;
			}

			// Photo Picker
			case DIALOG_PHOTO_PICKER:
			{
				if (RESULT_OK == resultCode)
				{
					String sGoToUrl = data.getStringExtra("gotoUrl");
					if (null != sGoToUrl)
					{
						// A non-empty gotoUrl opens in the hosted web view. An empty one means the
						// post gave no destination and is reported as an error.
						if (sGoToUrl.length() > 0)
						{
							try 
							{
								Intent intent = new Intent(this, HostedWebView.class);
								intent.putExtra("URL", sGoToUrl);
								intent.putExtra("noshort", true);
								startActivityForResult(intent, DIALOG_WEBVIEW);
							}
							catch (Exception ex)
							{
							}
						}
						else
						{
							ShowErrorMessage(getString(R.string.C_ERROR_POST_UNKNOWN));
						}
					}
				}
				else if (RESULT_FIRST_USER == resultCode)
				{
					String msg = data.getStringExtra("exception");
					if (null != msg)
					{
						ShowErrorMessage(msg);
					}
				}
				break;
			}
			
			case DIALOG_ADD_CONTACT:
			{
				// Any result other than OK removes the contact AddVCard inserted, using the URI it
				// kept in mVCardUri.
				if (resultCode != RESULT_OK)
				{
					try
					{
						ContactAPI capi = ContactAPI.getAPI();
						capi.deleteContact(mVCardUri, this);
					}
					catch (Exception ex)
					{
						Log.d(TAG, ex.toString());
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bHandled = false;
		switch (keyCode)
		{
			// The search key always focuses the field and opens the keyboard. It is consumed even
			// when the field is not built yet.
			case KeyEvent.KEYCODE_SEARCH:
				if (_cEditText != null)
				{
					_cEditText.requestFocus();
					_cEditText.showIME();
				}
				bHandled = true;
				break;
			default:
				bHandled = super.onKeyUp(keyCode, event);
				break;
		}
		return bHandled;
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
    	_cMenuAdapter.SelectItem(position);
	}	
	
	    private void resumeLocationUpdates() 
	    {
	    	// mGPSEnabled becomes true only in pauseLocationUpdates, which first checks
	    	// _bLocation, so this branch runs only after a location object exists.
	    	if (mGPSEnabled)
	    	{
	    		_bLocation.setEnabled(mGPSEnabled);
	    	}
	    }

	    private void pauseLocationUpdates() 
	    {
	    	if (_bLocation != null)
	    	{
	    		mGPSEnabled = _bLocation.getEnabled();
	    		_bLocation.setEnabled(false);
	    	}
	    }		
	
	/**
	 * Builds the whole screen once a GUID exists. Applying the mofi string before the views exist
	 * works because setMofiString only fixes the URLs and posts MSG_SETMOFIDATA, which the handler
	 * processes after this method returns on the same thread.
	 */
	private void startSmartPrefix()
	{
		Uri xmofi = getIntent().getData();
		Boolean bTempFile = getIntent().getBooleanExtra("temp_file", false);
		
		((BoopsieApplication)getApplication()).setMofiHandler(this);

		try {			
			// A readable temp mofi file, if present, overrides the intent data and is marked as
			// temporary so setMofi deletes it after reading.
			File myFile = new File(getString(R.string.mofi_tempfile).replace('/', File.separatorChar));
			if(myFile.isFile()){ 
				bTempFile = true;
				xmofi = Uri.fromFile(myFile);
			}			
		} catch (Exception e) { }
		
		// Reset of all home fields
		_bLocation = new BLocation(this);
		atDiff = new long[CI_DIFF_LENGTH];
		_cHistory = new CHistory();

		// With no link to open, the last saved screen is restored. An empty saved value, which
		// makeMofi returns before the UI exists, leaves the home page to firstSearch.
		if (null == xmofi)
		{
			String sLastSrch;
			SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_LAST_SEARCH, MODE_PRIVATE);
			sLastSrch = prefs.getString(C_LAST_SRCH, "");
			if (sLastSrch.length() > 0)
				setMofiString(sLastSrch);
		}
		else
		{
			setMofi(xmofi, bTempFile, false);
		}
		// The data is cleared so a recreated activity does not apply the same link a second time.
		getIntent().setData(null);
		
		_cMenuAdapter = new CMenuAdapter(this, _displayMetrics.density);
		_cMenuAdapter.SetMidlet(this);
		setListAdapter(_cMenuAdapter);
		
		DecorNode.setDensity(_displayMetrics.density, _cMenuAdapter.mTypeface);
		((BoopsieApplication)getApplication()).setCMenuAdapter(_cMenuAdapter);
		
		setContentView(R.layout.prefix);
		
		_cMenu = getListView();
		_cMenu.setDrawSelectorOnTop(true);
		removeOverscroll();
		_netprogress = (ProgressBar) findViewById(R.id.netprog);
		
		_globalImageCache = new AsyncFullSizeImageCache(getApplicationContext());
		((BoopsieApplication)getApplication()).setGlobalImageCache(_globalImageCache);
		// A transparent cache hint lets the list background show while scrolling. The cast that
		// follows requires the layout to give the list a bitmap background.
		_cMenu.setCacheColorHint(0);
		_cMenuAdapter.setDefaultSelector(getApplicationContext().getResources().getDrawable(R.drawable.list_selector_background));
		((BitmapDrawable)_cMenu.getBackground()).setGravity(Gravity.CENTER);
		_cMenu.setDivider(new ColorDrawable(0xFFFFFFFF));
		_cMenu.setDividerHeight(1);
		_topframe = (LinearLayout)findViewById(R.id.topframe);
		Bitmap bmpFrame = null;
		int resId;
		
		try
		{		
			// The frame images are looked up by resource name. A missing name leads to a null
			// bitmap or to the caught NotFoundException, and either way the frame is hidden.
			resId = getApplicationContext().getResources().getIdentifier("browse_frame_top", "drawable", getApplicationContext().getPackageName());
			bmpFrame = BitmapFactory.decodeResource(getApplicationContext().getResources(), resId);
		}
		catch (Resources.NotFoundException nfe)
		{
		}
		// A 1-pixel wide or high image is handled the same as a missing one: the frame is hidden.
		if (bmpFrame == null || bmpFrame.getWidth() == 1 || bmpFrame.getHeight() == 1)
			_topframe.setVisibility(View.GONE);
		else
		{
			ImageView imgView = (ImageView)findViewById(R.id.topframeimage);
			// Frames wider than the screen are scaled down keeping their aspect ratio. For
			// example, 960 px on a 480 px screen gives a 0.5 scale. The frame's background takes
			// the image's top-left pixel color so any remaining space matches.
			if (bmpFrame.getWidth() > _displayMetrics.widthPixels)
			{
				float wscale = (float) _displayMetrics.widthPixels / (float) bmpFrame.getWidth();
				Matrix matrix = new Matrix();
				matrix.postScale(wscale,wscale);
				bmpFrame = Bitmap.createBitmap(bmpFrame, 0, 0, bmpFrame.getWidth(), bmpFrame.getHeight(), matrix, true);
				int iBack = bmpFrame.getPixel(0, 0);
				_topframe.setBackgroundColor(iBack);
			}
			imgView.setImageBitmap(bmpFrame);
		}
		
		_bottomframe = (LinearLayout)findViewById(R.id.bottomframe);
		bmpFrame = null;
		try
		{		
			resId = getApplicationContext().getResources().getIdentifier("browse_frame_bottom", "drawable", getApplicationContext().getPackageName());			
			bmpFrame = BitmapFactory.decodeResource(getApplicationContext().getResources(), resId);
		}
		catch (Resources.NotFoundException nfe)
		{
		}
		
		if (bmpFrame == null || bmpFrame.getWidth() == 1 || bmpFrame.getHeight() == 1)
			_bottomframe.setVisibility(View.GONE);
		else
		{
			ImageView imgView = (ImageView)findViewById(R.id.bottomframeimage);
			if (bmpFrame.getWidth() > _displayMetrics.widthPixels)
			{
				float wscale = (float) _displayMetrics.widthPixels / (float) bmpFrame.getWidth();
				Matrix matrix = new Matrix();
				matrix.postScale(wscale,wscale);
				bmpFrame = Bitmap.createBitmap(bmpFrame, 0, 0, bmpFrame.getWidth(), bmpFrame.getHeight(), matrix, true);
				int iBack = bmpFrame.getPixel(0, 0);
				_bottomframe.setBackgroundColor(iBack);
			}
			imgView.setImageBitmap(bmpFrame);
		}
		
		_toolbar = (ToolbarManager)findViewById(R.id.ToolBar);
		// The toolbar stays hidden until processToolbarUI receives at least one item from a reply.
		_toolbar.setVisibility(View.GONE);	
		((BoopsieApplication)getApplication()).setToolbarManager(_toolbar);		
		_hfieldmanager = (LinearLayout)findViewById(R.id.hfieldmanager);		
		
		// The navigation bar's background drawable is kept in a field so incrementalSearch can
		// give it a new DecorNode for each reply.
		_hfieldDecorBackground = new DecorBackground();
		_hfieldDecorBackground.setContext(getApplicationContext());
		_hfieldDecorBackground.setFG(Color.BLACK);
		_hfieldmanager.setBackgroundDrawable(_hfieldDecorBackground);
		
		_flipper = (ViewFlipper)findViewById(R.id.flipper);
		_cEditText = (ModText)findViewById(R.id.edit);
		_cTitleView = (GTextView)findViewById(R.id.titleview);
		
		_cTitleView.setTypeFaces(_cMenuAdapter.mTypeface, _cMenuAdapter.mTypefaceBold, _cMenuAdapter.mTypefaceItalic, _cMenuAdapter.mTypefaceBoldItalic);
		
		_cEditText.SetMidlet(this);
		ShowMenu.setTypeFaces(_cMenuAdapter.mTypeface, _cMenuAdapter.mTypefaceBold, _cMenuAdapter.mTypefaceItalic, _cMenuAdapter.mTypefaceBoldItalic);
	
		// The socket starts last, after mGuid is known and every view it may update exists.
		startSocket();
	}

	private void removeOverscroll()
	{
		try
		{
			// setOverscrollFooter is only present on newer platform levels, so it is looked up by
			// reflection. Invoking it with null removes the footer, and on older platforms the
			// lookup exception is caught and printed.
			Method m = _cMenu.getClass().getMethod("setOverscrollFooter", Drawable.class);
			if (m != null)
			{
				m.invoke( _cMenu, new Object [] {null});
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
	{
		boolean bHandled = false;
		switch (aKeyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back acts only while the list has focus. If the text field is visible, the first
			// press just moves focus to it. If the field is hidden, back steps through history,
			// and an empty history finishes the activity. With focus in the field, the key is
			// consumed and nothing happens.
			if (_cMenu.isFocused())
			{
				// Not interested in the "text" box, skip first press
				if (_cEditText.getVisibility() == View.GONE || _hfieldmanager.getVisibility() == View.GONE)
				{
					String sNext = getBackHistory();
					if (sNext.length() != 0)
					{
						// Marks this as a back navigation so checkIfThisWasBack restores the saved
						// scroll offset once the page arrives.
						_bSetListOffsets = true;
						search(sNext);
					}
					else
						finish();
				}
				else
				{	
					_cEditText.requestFocus();
				}
			}
			bHandled = true;
			break;
			
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenuManually();
			bHandled = true;
			break;

		}
		if (!bHandled)
			bHandled = super.onKeyDown(aKeyCode, aEvent);
		return bHandled;
	}

	void openOptionsMenuManually()
	{	
		Vector<MenuSection> msl = null;
		String[] ar = new String[1];
		Intent intent = new Intent(this, ShowMenu.class);
		
		// With the field focused, the menu uses entries for the text box, with column 0 = base
		// URL. With the list focused, it uses the adapter's entries for the selected row and falls
		// back to text-box entries when the row has none.
		if (_cEditText.isFocused()) 
		{
			ar[0] = new String(sIncrementalBaseUrl); //column zero is full search (field)
			msl = fillContextMenuSections(ar, false);
		}
		else if (_cMenu.isFocused())
		{
			msl = _cMenuAdapter.makeContextMenuSections(getSelectedItemPosition());
			
			if (msl == null)
			{
				if (_cEditText.getVisibility() != View.GONE && _hfieldmanager.getVisibility() != View.GONE ) 
				{
					_cEditText.requestFocus();
				}
				ar[0] = new String(sIncrementalBaseUrl); //column zero is full search (field)
				msl = fillContextMenuSections(ar, false);	
			}
		}
		
		if (msl != null)
		{
			// Home is inserted at 0, and the return-to-app entries are then inserted at 0..n-1,
			// ahead of it. With two of them the order is R0, R1, Home, dynamic entries, Exit. If
			// neither widget has focus, msl stays null and no menu opens.
			MenuSection ms = new MenuSection(getString(R.string.CMD_GOTO_HOME), SYS_MENU_FLAG | MENU_HOME);
			ms.setIcon(R.drawable.menu_home);
			msl.insertElementAt(ms, 0);
			if (_returnToAppMenu != null)
			{
				int cnt = _returnToAppMenu.size();
				for (int i=0;i<cnt;i++)
				{
					MenuSection ms1 = new MenuSection(_returnToAppMenu.elementAt(i), (SYS_MENU_FLAG | MENU_RMENU)+i);
					msl.insertElementAt(ms1, i);
				}
			}
			MenuSection ms1 = new MenuSection(getString(R.string.CMD_EXIT), SYS_MENU_FLAG | MENU_EXIT);
			ms1.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			msl.add(ms1);

			intent.putExtra("msl", msl);
			startActivityForResult(intent, DIALOG_SHOW_MENU);
		}
	}
	
	public void startSocket()
	{
		bpSocket = new BPSocket(this, mGuid);
		bpSocket.start();
	}

	private void CorrectFlavorSyndicatorUrls(String sMofi)
	{
		String sOIValue = null;
		String sProtocol = "";
		String sBPIN = null;
		boolean bIgnoreBPIN = false;

		String[] sArgs = BPSocket.split(sMofi, '&');

		for (int i=0;i<sArgs.length;i++)
		{
			if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
				// Do this way, so we can ignore the old style BPIN if we have to
				bIgnoreBPIN = true;	
			}
		}
		
		for (int i=0;i<sArgs.length;i++)
		{
			if (!bIgnoreBPIN && (sArgs[i].startsWith(C_bpin_EQUAL) || sArgs[i].startsWith(C_BPIN_EQUAL)))
			{
				// The two spellings of each key have the same length, so one length constant
				// serves both.
				if (sArgs[i].length() > C_bpin_EQUAL.length())
					sBPIN = sArgs[i].substring(C_bpin_EQUAL.length());
				else
					sBPIN = "";
			}
			else if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
				if (sArgs[i].length() > C_pin_EQUAL.length())
					sBPIN = sArgs[i].substring(C_pin_EQUAL.length());
				else
					sBPIN = "";
			}
			else if (sArgs[i].startsWith(C_C_EQUAL) && sArgs[i].length() > C_C_EQUAL.length())
			{
				sOIValue = sArgs[i].substring(C_C_EQUAL.length());
			}
		}
		// Only the c= value selects a protocol. Anything other than http: or https: leaves the
		// protocol empty, and setupFlavorSyndicatorUrls then keeps the current one.
		if (null != sOIValue)
		{
			if (sOIValue.startsWith("http:"))
			{
				sProtocol = "http:";
			}
			else if (sOIValue.startsWith("https:"))
			{
				sProtocol = "https:";
			}
		}
			
		setupFlavorSyndicatorUrls(sProtocol, sBPIN);
	}
	
    // default flavor is live.boopsie
    private void setupFlavorSyndicatorUrls(String sProtocol, String pflavor)
    {
    	String flavor;
    	
    	// An empty pin keeps the current flavor, or the default when there is none. A pin without
    	// a dot gets the fixed suffix, so abc becomes abc plus the suffix. A dotted pin such as
    	// abc.def is used as given.
    	if (null == pflavor || pflavor.length() == 0) 
    	{
    		if (null == _fsFlavor || _fsFlavor.length() == 0)
    			flavor = "live.boopsie";
    		else
    			flavor = _fsFlavor;
    	}
    	else if (pflavor.indexOf('.') == -1)
    	{
    		flavor = pflavor + ".boopsie";
    	}
    	else
    	{
    		flavor = pflavor;
    	}
    	
    	_fsFlavor = flavor;
    	
    	if (sProtocol.length() > 0)
    	{
    		murl_Protocol = sProtocol;
    	}
    	else if (murl_Protocol.length() == 0)
    	{
        	murl_Protocol = getString(R.string.protocol_string);
    	}
    	
    	// A link may carry http:, but when the flavor is the built-in one and the built protocol
    	// is https:, https: is kept.
    	if (murl_Protocol.startsWith("http:"))
    	{
    		if (getString(R.string.flavorsyn_string).equals(_fsFlavor))
    		{
    			if (getString(R.string.protocol_string).equals("https:"))
    				murl_Protocol = "https:";
    		}
    	}
    	
    	murl_SocketServer = flavor+".relay.example";
    	murl_HostHeader = murl_SocketServer;
    	
    	if (murl_Protocol.equals("https:"))
    	{
    		// The host:port form uses 443 for https: and 80 otherwise. The base and service URLs
    		// below are all derived from the same flavor, while the service, convert, batch and
    		// image URLs always use http:.
    		murl_HttpServer = murl_Protocol + "//" + murl_SocketServer+":443";
    	}
    	else
    	{
    		murl_HttpServer = murl_Protocol + "//" + murl_SocketServer+":80";		// server for socket
    	}
    	
    	murl_BaseServer = murl_Protocol + "//" + murl_SocketServer;
    	
        murl_HomeUrl = murl_Protocol + "//" + flavor+".relay.example/i/Home/";
    	murl_Register = murl_Protocol + "//" + flavor+".relay.example/service/register/";

    	murl_SyndicatorDomain = "syndicator.relay.example";
    	murl_SyndicatorService = "http://"+flavor+".relay.example/service/";
    	murl_ServiceConvert = "http://"+flavor+".relay.example/service/convert/";
    	murl_ServiceBatch = "http://"+flavor+".relay.example/service/convert/batch.pl";
    	murl_ServiceRemoteImage = "http://img.mofi.example/"+flavor+"/";
    }
    
    public String getHostHeader()
    {
    	return murl_HostHeader;
    }
    
    public String getSocketServerUrl()
    {
		return murl_SocketServer;
    }
    
    public String getProtocol()
    {
		return murl_Protocol;
    }
    
    public String getHttpServerUrl()
    {
		return murl_HttpServer;
    }
    
	private String getMofiBPIN(String sMofi)
	{
		String sbpin = "";
		// Returns the value of the first b-pin argument that is non-empty, or "" when the string
		// is null or holds none. The indexOf test skips splitting when neither key appears.
		if (null == sMofi)
		{
		}
		else if (sMofi.indexOf(C_bpin_EQUAL) != -1 || sMofi.indexOf(C_BPIN_EQUAL) != -1)
		{
			String[] sArgs = BPSocket.split(sMofi, '&');
			for (int i=0;i<sArgs.length;i++)
			{
				if (sArgs[i].startsWith(C_BPIN_EQUAL) || sArgs[i].startsWith(C_bpin_EQUAL))
				{
					if (sArgs[i].length() > C_BPIN_EQUAL.length())
					{
						sbpin = sArgs[i].substring(C_BPIN_EQUAL.length());
						break;
					}
				}
			}
		}
		return sbpin;
	}
	
	private String stripBPIN(String sMofi)
	{
		String s;
		if (null == sMofi)
		{
			s = "";
		}
		else if (sMofi.indexOf(C_bpin_EQUAL) != -1 || sMofi.indexOf(C_BPIN_EQUAL) != -1)
		{
			String[] sArgs = BPSocket.split(sMofi, '&');
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<sArgs.length;i++)
			{
				if (sArgs[i].startsWith(C_BPIN_EQUAL) || sArgs[i].startsWith(C_bpin_EQUAL))
				{	
				}
				else
				{					
					if (sb.length() > 0) sb.append('&');
					sb.append(sArgs[i]);
				}
			}
			s = sb.toString();
		}
		else
		{
			s = sMofi;
		}
		return s;
	}
	
	String cvtMofiStringUrl(String httpString)
	{
		Uri xmofi = Uri.parse(httpString);
		String myBuiltFlavorSyndicator = getString(R.string.flavorsyn_string);
		String kEq = "";
		String sQuery = xmofi.getQuery();
		// k= is taken from the text between '@' and '?', or to the end when there is no '?'. An
		// '@' that comes after '?' yields no keys.
		int ixAt = httpString.indexOf('@');
		if (ixAt != -1 && httpString.length() > ixAt+1)
		{
			int ixQ = httpString.indexOf('?');
			if (ixQ != -1)
			{
				if (ixQ > ixAt)
					kEq = httpString.substring(ixAt+1, ixQ);
			}
			else
			{
				kEq = httpString.substring(ixAt+1);
			}
		}
		
		// c= keeps scheme, host and path only, so any port and the query are dropped.
		String cEq = xmofi.getScheme()+"://"+xmofi.getHost() + xmofi.getPath();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(C_C_EQUAL);
		sb.append(cEq);

		if (kEq.length() > 0)
		{
			sb.append('&');
			sb.append(C_K_EQUAL);
			sb.append(kEq);
		}
		sb.append('&');
		boolean bAddedQuery = false;
		if (sQuery != null && sQuery.length() > 0)
		{
			sb.append(sQuery);
			bAddedQuery = true;
		}
		if (sQuery == null || (sQuery.indexOf(C_bpin_EQUAL) == -1 && sQuery.indexOf(C_BPIN_EQUAL) == -1))
		{
			if (bAddedQuery)
			{
				sb.append('&');
			}
			sb.append(C_bpin_EQUAL);
			sb.append(myBuiltFlavorSyndicator);
		}
		
		return sb.toString();	
	}
	
	public void setMofi(Uri xmofi, Boolean bTempFile, Boolean bReLaunch)
	{
		if (xmofi != null)
		{
			// Set first so a concurrent firstSearch does not load the home page over the link.
			_delayFirstSearch = true;
			String myBuiltFlavorSyndicator = getString(R.string.flavorsyn_string);
			
			if (xmofi.getScheme().equals(myBuiltFlavorSyndicator))
			{
				setMofiString(new String(schemeMofiString(xmofi)));
			}
			else if (xmofi.getScheme().equals("http") || xmofi.getScheme().equals("https"))
			{
				String httpString = xmofi.toString();
				if (isMofiUrl(httpString))
				{
					String sMofiString = cvtMofiStringUrl(httpString);
					String sNewPin = getMofiBPIN(sMofiString);
					// On relaunch from the icon, a link for the flavor already in use leaves the
					// current page as it is.
					if (bReLaunch && 
							(sNewPin.length() > 0) && 
							(sNewPin.length() == _fsFlavor.length()) && 
							_fsFlavor.equals(sNewPin))
					{
						/* relaunch with the same flavor: keep the current page */
					}
					else
					{
						setMofiString(sMofiString);
					}
				}
				else
				{	
					// Other http links are fetched, and the reply text is applied as a mofi string
					// through setReturnValue. A network failure goes home instead.
					mHttpRequestId = HTTP_REQUEST_XMOFI;
					mHttpWorker = new HttpWorker(this);
					mHttpWorker.start();		
					mHttpWorker.go(httpString);	
				}
			}
			else if (xmofi.getScheme().equals("file"))
			{
				File myFile = new File(URI.create(xmofi.toString()));
				if(myFile.isFile() && myFile.canRead()) //the file to parse
		        {				
			        try {
			        	FileInputStream fIn = new FileInputStream(myFile);
			            InputStreamReader isr = new InputStreamReader(fIn, "UTF-8");
			            // The buffer is sized by the file's byte length, which is never fewer than
			            // the UTF-8 chars it decodes to.
			            char[] inputBuffer = new char[(int)myFile.length()];
		                int iRead = isr.read(inputBuffer); //read the file
		                isr.close();
		                setMofiString(cvtMofiStringUrl(new String(inputBuffer, 0, Math.max(iRead, 0))));
		                // The file is deleted only when it was flagged as temporary and is the
		                // configured temp file. A read failure clears the delay so the home page
		                // loads.
		                if (!bTempFile || !isMofiTempFile(myFile)) return;
		                try {
		                	myFile.delete(); //delete the file
		                } catch(Exception e){}
					} catch (Exception e) { _delayFirstSearch = false; }
	            }
			}
		}
		else
		{
			_delayFirstSearch = false;
		}
	}

	// The mofi string of a link in the app's own scheme
	String schemeMofiString(Uri xmofi)
	{
		String myBuiltFlavorSyndicator = getString(R.string.flavorsyn_string);
		//  e.g. flavor://c=Home&pin=value
		String myBuiltProtocol = getString(R.string.protocol_string);
		// Only the part after '?' is kept when one is present. A bare home argument, in any case,
		// becomes c= for the built home page, and b-pin arguments are replaced by the built
		// flavor. For example, x?home&k=a becomes c=H&k=a&b-pin=F, where H is the built home URL
		// and F the built flavor.
		String sMofi = xmofi.toString();
		int ixQ = sMofi.indexOf('?');
		if (ixQ != -1)
			sMofi = sMofi.substring(ixQ + 1);
		
		String[] sArgs = BPSocket.split(sMofi, '&');
		int i = 0;
		
		StringBuilder sb = new StringBuilder();
		for (i=0;i<sArgs.length;i++)
		{
			if (sArgs[i].toLowerCase().equals("home"))
			{
				if (sb.length() > 0) sb.append('&');
				sb.append(C_C_EQUAL + myBuiltProtocol+"//"+myBuiltFlavorSyndicator+".relay.example/i/Home/");
			}
			else if (sArgs[i].startsWith(C_BPIN_EQUAL) || sArgs[i].startsWith(C_bpin_EQUAL))
			{
			}
			else
			{					
				if (sb.length() > 0) sb.append('&');
				sb.append(sArgs[i]);
			}
		}
		sb.append('&');
		sb.append(C_bpin_EQUAL);
		sb.append(myBuiltFlavorSyndicator);
		return sb.toString();
	}

	private boolean isMofiTempFile(File file)
	{
		try
		{
			File tempFile = new File(getString(R.string.mofi_tempfile).replace('/', File.separatorChar));
			// Canonical paths are compared so different spellings of the same path match. An I/O
			// error means the file is not treated as temporary and is kept.
			return tempFile.getCanonicalPath().equals(file.getCanonicalPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	boolean isMofiUrl(String httpString)
	{
		if (httpString.startsWith("http://live.mofi.example/i/"))
		{
			return true;
		}
		
		// Matches http or https followed by two dot-free labels, the fixed relay domain and /i/.
		// The start()==0 test rejects a match that does not begin at the first character.
		Pattern p = Pattern.compile("https?://[^\\.]*\\.[^\\.]*\\.relay\\.example/i/");
		Matcher m = p.matcher(httpString);

		if (m.find() && m.start()==0)
		{
			return true;
		}
		
		return false;
	}
	
	public void setMofiString(String s)
	{
		_delayFirstSearch = true;
		// The URLs are fixed at once on the calling thread, while the parsing that updates the
		// screen is posted to the UI thread.
		CorrectFlavorSyndicatorUrls(s);

		Message msg = mHandler.obtainMessage(MSG_SETMOFIDATA);
    	Bundle bd = new Bundle();
    	bd.putString(C_MOFI, s);
    	msg.setData(bd);
	    mHandler.sendMessage(msg);
	}

	public void setProgressState(int istate)
	{
		switch (mHttpRequestId)
		{
		case HTTP_REQUEST_SIGNUP:
			// Each of the three signup stages adds one step toward the dialog's maximum of 3.
			// Upload progress sets the percentage directly, ignoring values of zero or less.
			switch (istate)
			{
			case HTW_PROGRESS_SENDING:
				mProgressDialog.incrementProgressBy(1);
				break;
			case HTW_PROGRESS_RECEIVING:
				mProgressDialog.incrementProgressBy(1);
				break;
			case HTW_PROGRESS_DONE:
				mProgressDialog.incrementProgressBy(1);
				break;
			default:
				break;
			}
			break;
		case HTTP_POST_PHOTO:
			if (istate > 0)
			{
				mProgressDialog.setProgress(istate);
			}
			break;
		default:
			break;
		}
	}
	
	public void setMaxVirtualProgress(long lval)
	{
		mProgressVirtual = lval;
	}
	
	public long getMaxVirtualProgress()
	{
		return mProgressVirtual;
	}
	
	public void setReturnValue(String s)
	{
		boolean bOk = false;
		switch (mHttpRequestId)
		{
		case HTTP_REQUEST_SIGNUP:
			mProgressDialog.dismiss();
			// The reply must start with guid= followed by at least 36 chars. Exactly 36 are kept,
			// so trailing text such as a newline is ignored.
			if (s.startsWith("guid="))
			{
				if (	s.substring(5).length() >= 36)
				{
					mGuid = s.substring(5, 41);
					bOk = true;
					SharedPreferences prefs = getSharedPreferences(C_BOOPSIE_GUID, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("GUID", mGuid);
					editor.commit();
					// The screen is built on the UI thread by way of the handler, rather than on
					// the worker thread that delivered the reply.
					Message msg = mHandler.obtainMessage(MSG_STARTSMARTPREFIX);
					mHandler.sendMessage(msg);
				}
			}
			if (!bOk)
				showDialog(DIALOG_BADSERVERRETURN);
			break;
		case HTTP_REQUEST_XMOFI:
			// The fetched text is treated as a mofi string and applied on the UI thread.
			Message msg = mHandler.obtainMessage(MSG_SETMOFIDATA);
	    	Bundle bd = new Bundle();
	    	bd.putString(C_MOFI, s);
	    	msg.setData(bd);
		    mHandler.sendMessage(msg);
			break;			
		case HTTP_POST_PHOTO:
			mProgressDialog.dismiss();
			// The uploaded copy is no longer needed once the post succeeds.
			imageFile.delete();
			break;			
		}
	}
	
	public void networkException(Exception ioe)
	{
		switch (mHttpRequestId)
		{
		case HTTP_REQUEST_SIGNUP:
			mProgressDialog.dismiss();
			// A failed signup offers retry or exit through SIGNUP_FAILED_DIALOG, shown on the UI
			// thread.
			Message msg = mHandler.obtainMessage(MSG_SHOWSIGNUPFAILED);
		    mHandler.sendMessage(msg);
			break;
			
		case HTTP_REQUEST_XMOFI:
			msg = mHandler.obtainMessage(MSG_GOTOHOME);
		    mHandler.sendMessage(msg);
			break;
			
		case HTTP_POST_PHOTO:
			mProgressDialog.dismiss();
			imageFile.delete();
			ShowErrorMessage(getString(R.string.C_ERROR_POST_NETWORK_ERROR));
			break;
		}
	}	
	
	public static String reverseDomain(String sBPIN)
	{
		String rev;
		// Builds a package name from a pin. Empty gives the default package, and abc gives the
		// fixed prefix plus abc. A dotted pin swaps its two parts around the first dot and
		// lowercases them, so Abc.Def becomes the fixed prefix plus def.abc.
		if (null == sBPIN || sBPIN.length() == 0)
		{
			rev = "com.belrabex.boopsie.live";
		}
		else if (sBPIN.indexOf('.') == -1)
		{
			rev = "com.belrabex.boopsie." + sBPIN.toLowerCase();
		}
		else
		{
			int ix = sBPIN.indexOf('.');
			rev = "com.belrabex." + sBPIN.substring(ix+1).toLowerCase() + '.' + sBPIN.substring(0, ix).toLowerCase();
		}
		return rev;
	}
	
	public void setReturnValueUI(String s)
	{
		String sUrl = null;
		String sKeys = null;
		boolean bDefaultBG = true;
		boolean bExternal = false;
		boolean bHome = false;
		boolean bIgnoreBPIN = false;
		
		String sOIValue = null;
		String sProtocol = "";
		String sBPIN = "";
		String sOldBPIN = _bPIN;
		String returnMenu = null;
		String returnUrl = null;

		String[] sArgs = BPSocket.split(s, '&');

		// A first pass finds pin= or PIN= so that the second pass ignores any b-pin value,
		// whatever the order.
		for (int i=0;i<sArgs.length;i++)
		{
			if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
				// Do this way, so we can ignore the old style BPIN if we have to
				bIgnoreBPIN = true;	
			}
		}
		
		// For repeated keys the last value wins. o= marks the action as external and i= as
		// internal.
		for (int i=0;i<sArgs.length;i++)
		{
			if (sArgs[i].startsWith(C_C_EQUAL) && sArgs[i].length() > C_C_EQUAL.length())
			{
				sUrl = sArgs[i].substring(C_C_EQUAL.length());
			}
			else if (sArgs[i].startsWith(C_K_EQUAL) && sArgs[i].length() > C_K_EQUAL.length())
			{
				sKeys = BBUtils.Utf8Decode(BPSocket.URLdecode(sArgs[i].substring(C_K_EQUAL.length())));
			}
			else if (sArgs[i].startsWith(C_O_EQUAL) && sArgs[i].length() > C_O_EQUAL.length())
			{
				sOIValue = sArgs[i].substring(C_O_EQUAL.length());
				bExternal = true;	
			}
			else if (sArgs[i].startsWith(C_I_EQUAL) && sArgs[i].length() > C_I_EQUAL.length())
			{
				sOIValue = sArgs[i].substring(C_I_EQUAL.length());
				bExternal = false;
			}
			else if (!bIgnoreBPIN && (sArgs[i].startsWith(C_bpin_EQUAL) || sArgs[i].startsWith(C_BPIN_EQUAL)) && sArgs[i].length() > C_bpin_EQUAL.length())
			{
				sBPIN = sArgs[i].substring(C_bpin_EQUAL.length());
			}
			else if (sArgs[i].startsWith(C_pin_EQUAL) || sArgs[i].startsWith(C_PIN_EQUAL))
			{
				if (sArgs[i].length() > C_pin_EQUAL.length())
					sBPIN = sArgs[i].substring(C_pin_EQUAL.length());
			}
			else if (sArgs[i].startsWith(C_RMENU_EQUAL)){
				if (sArgs[i].length() > C_RMENU_EQUAL.length())
					returnMenu = BBUtils.Utf8Decode(BPSocket.URLdecode(sArgs[i].substring(C_RMENU_EQUAL.length())));
			}
			else if (sArgs[i].startsWith(C_RURL_EQUAL))
			{
				if (sArgs[i].length() > C_RURL_EQUAL.length())
					returnUrl = BPSocket.URLdecode(sArgs[i].substring(C_RURL_EQUAL.length()));
			}
			else
			{
				// Bare words trigger refreshes. refreshs is tested before refresh because refresh
				// is a prefix of it.
				int iq = sArgs[i].indexOf('=');
				if (-1 == iq)
				{
					if (sArgs[i].indexOf("refreshs") == 0)
					{
						RefreshS();
					}
					else if (sArgs[i].indexOf("refresh") == 0)
					{
						RefreshR();
					}
				} 
			}
		}
		
		// A return-to-app pair is added only when both the label and the URL are non-empty and
		// that exact pair is not already listed.
		if (null != returnUrl && returnUrl.length() != 0 && null != returnMenu && returnMenu.length() != 0){
			if (_returnToAppUrl == null) _returnToAppUrl = new Vector<String>();
			if (_returnToAppMenu == null) _returnToAppMenu = new Vector<String>();
			boolean bSame = false;
			for (int i=0;i<_returnToAppMenu.size();i++){
				if (_returnToAppMenu.elementAt(i).equals(returnMenu) && _returnToAppUrl.elementAt(i).equals(returnUrl))
				{
					bSame = true;
				}
			}
			if (!bSame)
			{
				_returnToAppUrl.addElement(returnUrl);
				_returnToAppMenu.addElement(returnMenu);
			}
		}
		
		if (null != sUrl && sUrl.startsWith("http:"))
		{
			sProtocol = "http:";
		}
		else if (null != sUrl && sUrl.startsWith("https:"))
		{
			sProtocol = "https:";
		}
			
		// Without a new pin the URLs are rebuilt from the old one, with the protocol from c=. With
		// a new pin they are built from the new one.
		if (sOldBPIN.length() >= 0 && sBPIN.length() == 0)
		{
			setupFlavorSyndicatorUrls(sProtocol, sOldBPIN);
		}
		else if (sBPIN.length() > 0)
		{
			setupFlavorSyndicatorUrls(sProtocol, sBPIN);
		}
		
		if (sBPIN.length() > 0) 
		{
			_bPIN = sBPIN;
			String sT;
			// The title uses the part of the pin before its first dot, so abc.def shows abc.
			if (_bPIN.indexOf('.') == -1)
			{
				sT = _bPIN;
			}
			else
			{
				sT = _bPIN.substring(0, _bPIN.indexOf('.'));
			}
			if (getString(R.string.app_name).equals("Boopsie"))
			{
				setTitle(getText(R.string.C_BOOPSIE_FOR_TITLE).toString() + sT);
				// The background is loaded from the flavor's own package. Any failure, such as
				// that package not being installed, keeps the default background.
				try
				{
					String sRevDomain = reverseDomain(sBPIN);
					Context ctxFlavor = createPackageContext(sRevDomain, 0);
					Bitmap bm = BitmapFactory.decodeResource(ctxFlavor.getResources(), R.drawable.b);
					BitmapDrawable bmd = new BitmapDrawable(bm);
					bmd.setGravity(Gravity.CENTER);
					_cMenuAdapter.setOurBackground(getApplicationContext(), _cMenu, bmd);
					bDefaultBG = false;								
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		else
		{
			_bPIN = sOldBPIN;
			if (_bPIN.length() > 0) setTitle(getText(R.string.app_name));	/* reset */
		}
		
		if (bDefaultBG)
		{
			BitmapDrawable bmd = (BitmapDrawable) getResources().getDrawable(R.drawable.water);
			bmd.setGravity(Gravity.CENTER);
			_cMenuAdapter.setOurBackground(getApplicationContext(), _cMenu, bmd);
		}
			
		// A changed pin clears the history and goes home. An unchanged but empty old pin also goes
		// home. A c= value cancels the home step.
		if (!sOldBPIN.equals(_bPIN))
		{
			bHome = true;	// go home if old not equal new
			_cHistory.clearHistory();
		}
		else if (sOldBPIN.length() == 0) bHome = true; // go home if old empty
		
		if (null != sUrl && sUrl.length() > 0 )
		{
			bHome = false;
			Uri uri = Uri.parse(sUrl);
			// A c= value without a host is a page name, so Lib becomes base/i/Lib/.
			if (null == uri.getHost())
			{
				sUrl = murl_BaseServer+"/i/"+sUrl+"/";	// add '/i/' and trailing '/' when c= is not an absolute URL
			}
			if (null != sKeys && sKeys.length() > 0)
			{
				// Existing chars after '@' are replaced by k=. For example, h/i/Lib@old with keys
				// new searches h/i/Lib@new, and keys that already start with '@' are appended as
				// given.
				int iat = sUrl.indexOf('@');
				if (iat != -1)
				{
					sUrl = sUrl.substring(0, iat);
				}
				if (sKeys.indexOf('@') == 0)
				{
					search(sUrl + sKeys);
				}
				else
				{
					search(sUrl + "@" + sKeys);
				}
			}
			else
				searchNoFocus(sUrl);
		}
		
		// The o= or i= action runs after the page request has been queued.
		if (null != sOIValue)
		{
			processAction(sOIValue, bExternal);
		}
		if (bHome)
		{
			gotoHome();
		}
	}
	
	public String makeMofi()
	{
		StringBuffer sb = new StringBuffer();
		String sUrl;
		String sKeys = "";
		
		// Returning "" before the UI exists lets startSmartPrefix see an empty saved search on the
		// next launch.
		if (_cEditText == null) 
		{
			return "";	// everything needs to be nulled out, this is the trigger
		}

		// When the base already carries '@' chars, they stand for the search and the field text is
		// not added. For example, base h/i/Lib, text cats and pin xy give
		// c=h/i/Lib&k=cats&b-pin=xy.
		if (sIncrementalBaseUrl.indexOf('@') != -1)
		{
			sUrl = sIncrementalBaseUrl;
			sKeys = "";
		}
		else
		{
			sUrl = sIncrementalBaseUrl;
			sKeys = _cEditText.getText().toString().trim();
		}
		
		sb.append(C_C_EQUAL);
		sb.append(sUrl);
		
		if (null != sKeys && sKeys.length() > 0)
		{
			sb.append("&k=");
			sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(sKeys)));
		}
		
		if (null != _bPIN && _bPIN.length() > 0)
		{
			sb.append('&');
			sb.append(C_bpin_EQUAL);
			sb.append(_bPIN);
		}
		
		return sb.toString();
	}
	
	void sendIncrementalChars()
	{
		if (!_sLastSent.equals(_cEditText.getText().toString().trim()))
		{
			_sLastSent = _cEditText.getText().toString().trim();
			
			String sUrl;
			// The request uses the base URL without any '@' part. The text is encoded but the u=
			// value is sent as it stands.
			int iat = sIncrementalBaseUrl.indexOf('@');
			if (iat != -1)
				sUrl = sIncrementalBaseUrl.substring(0, iat);
			else
				sUrl = sIncrementalBaseUrl;
			
			StringBuffer sb = new StringBuffer();
			sb.append("/wwu?c=");
			sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(_sLastSent)));
			sb.append("&u=");
			sb.append(sUrl);
			
			int indexTop = _cMenu.getFirstVisiblePosition();
			View v = _cMenu.getChildAt(0);
			int iOffsetTop = (v == null) ? 0 : v.getTop();		
			// Each sent text becomes a history entry with the current scroll position, so back
			// returns to it.
			_cHistory.addHistory(sUrl, _sLastSent, indexTop, iOffsetTop);

			bpSocket.addHttpTask(2, sb.toString(), "");
		}
	}

	private Runnable mSendCharsTask = new Runnable() { public void run() { sendIncrementalChars(); } };
	
	public void enterPressed()
	{
		if (_bSubmit)
		{
			// In submit mode only the enter key sends. Typing alone sends nothing.
			mHandler.removeCallbacks(mSendCharsTask);
			mHandler.postDelayed(mSendCharsTask, CI_INTERKEY_TIMEOUT);
		}
	}
	
	void fieldChanged()
	{
		if (!_bSubmit)
		{
			// Each change restarts the 400 ms delay, so typing cat quickly sends one request 400
			// ms after the t.
			mHandler.removeCallbacks(mSendCharsTask);
			mHandler.postDelayed(mSendCharsTask, CI_INTERKEY_TIMEOUT);
		}
	}	

	public void CancelRefresh()
	{
		if (_refreshTimer != null)
		{
			_refreshTimer.cancel();
			_refreshTimer = null;
		}
		_iRefreshUnits = RefreshUnitsNone;
		// Unlike PauseRefresh, this also forgets the interval, so ResumeRefresh does nothing
		// afterwards.
		_iRefreshSaved = 0;
	}
	
	public void PauseRefresh()
	{
		// The interval is kept in _iRefreshSaved so ResumeRefresh can restart the same schedule.
		if (_refreshTimer != null)
		{
			_refreshTimer.cancel();
			_refreshTimer = null;
		}
	}
	
	public void ResumeRefresh()
	{
		if (_iRefreshSaved != 0)
			StartRefreshTimerL(_iRefreshSaved); 
	}

	public void StartRefreshTimerL(int aLength) 
	{	// aLength is in milliseconds
		_iRefreshUnits = RefreshUnitsSeconds;
		// Any running timer is replaced. The task runs on the Timer thread, and RefreshS there
		// posts MSG_REFRESHR so the search itself runs on the UI thread. For example, 30000 fires
		// after 30 s and then every 30 s.
		if (_refreshTimer != null) 
			{
			_refreshTimer.cancel(); 
			}
		_refreshTimer = null; 
		_refreshTimer = new Timer();
       _refreshTask = new TimerTask() 
       		{
               public void run() 
               	{
            	   	RefreshS();
               	}
       		};
		   _iRefreshSaved = aLength;	   
		   _refreshTimer.schedule(_refreshTask, aLength, aLength);
	}
	
	public void StartRefreshGPSL(double dMiles, int iUpdateSeconds)
	{
		_iRefreshUnits = RefreshUnitsMiles;
		// The request is forwarded to the UI thread, where mHandler passes the enable flag, miles
		// and seconds to _bLocation.
		Message msg = mHandler.obtainMessage(MSG_STARTSTOP_GPS);
    	Bundle bd = new Bundle();
    	bd.putBoolean(C_ENABLE, true);
    	bd.putDouble(C_MILES, dMiles);
    	bd.putInt(C_TIMEOUT, iUpdateSeconds);
    	msg.setData(bd);
	    mHandler.sendMessage(msg);
	} 
	
	public void NotifyClientDoNotUseGPS()
	{
		_iRefreshUnits = RefreshUnitsMiles; 
		Message msg = mHandler.obtainMessage(MSG_STARTSTOP_GPS);
    	Bundle bd = new Bundle();
    	bd.putBoolean(C_ENABLE, false);
    	bd.putDouble(C_MILES, 0);
    	// The same message with enable false asks _bLocation to stop location updates.
    	bd.putInt(C_TIMEOUT, -1);
    	msg.setData(bd);
	    mHandler.sendMessage(msg);
	}
	
	public String getImageUrl(int ixImage, String[] _arColumns)
	{
		// Only entries whose button starts with Image are used. Their first extra is the image
		// index, and an entry with no extra serves index 0. The first matching entry decides the
		// result.
		for (int ix=0;ix<_dynamicMenuList.length;ix++)
		{
			String sButton = _dynamicMenuList[ix].getButton().trim();
			if (null != sButton && sButton.length() > 0)
			{
				if (!sButton.startsWith(C_IMAGE))
					continue;
			}
			else
				continue;
		
			String sImageId;
			int iImageId;
			String firstExtra = _dynamicMenuList[ix].getFirstExtra();
			if (null != firstExtra && firstExtra.length() > 0)
			{
				sImageId = firstExtra;
				iImageId = BPSocket.parseInt(sImageId);
				if (ixImage == iImageId)
				{
					String sAction = _dynamicMenuList[ix].getAction();
					// Row columns are shifted up by one so that $0 is the base URL. For example,
					// with action h/$1 and row column id7, the result is h/id7. An expansion that
					// fails returns null.
					String[] arColumns = new String[_arColumns.length+1];
					
					arColumns[0] = sIncrementalBaseUrl;	
					int cnt = _arColumns.length;
					for (int i=0;i<cnt;i++)
					{
						arColumns[i+1] = _arColumns[i];
					}
					String s = parseDollarArgs(arColumns, sAction, true);
					if (null != s && s.length() > 0)
						return s;
					else
							return null;
				}
			}
			else if (ixImage == 0)
			{
				String sAction = _dynamicMenuList[ix].getAction();
				String[] arColumns = new String[_arColumns.length+1];
				
				arColumns[0] = sIncrementalBaseUrl;	
				int cnt = _arColumns.length;
				for (int i=0;i<cnt;i++)
				{
					arColumns[i+1] = _arColumns[i];
				}
				String s = parseDollarArgs(arColumns, sAction, true);
				if (null != s && s.length() > 0)
					return s;
				else
						return null;
			}
		}
		return null;
	}	
	
	public void RefreshR()
	{
		// Posting lets timer and worker threads request a reload. The handler re-searches
		// sIncrementalBaseUrl on the UI thread.
		Message msg = mHandler.obtainMessage(MSG_REFRESHR);
		mHandler.sendMessage(msg);
	}
	
	public void RefreshS()
	{
		String sText = BBUtils.UrlEncode(BBUtils.Utf8Encode(_cEditText.getText().toString()));
		// The chars after '@' are replaced by the encoded field text, or '@text' is appended. For
		// example, h/i/Lib@old with text new becomes h/i/Lib@new.
		int ix = sIncrementalBaseUrl.indexOf("@");
		if (-1 != ix)
			sIncrementalBaseUrl = sIncrementalBaseUrl.substring(0, ix+1) + sText;
		else
			sIncrementalBaseUrl = sIncrementalBaseUrl + "@" + sText;
		RefreshR();
	}

	@SuppressWarnings("unused")
	private boolean getFitHeight(DecorNode dnly)
	{
		boolean bFitHeight = false;
		ParenNode pn = dnly.findChildNode("fit");
		if (null != pn)
		{
			pn = DecorNode.findChildNode(pn, "height");
			if (null != pn)
			{
				pn = pn.firstChild();
				if (null != pn)
				{
					if (pn.TID().toLowerCase().equals("true"))
					{
						bFitHeight = true;
					}
				}
			}
		}
		return bFitHeight;
	}
	
	private void processToolbar(String s)
	{		
		// Called inside the incrementalSearch runnable. The list is rebuilt from entries whose
		// button is TB, whose action passes checkAction and whose text expands to non-empty. Each
		// entry's index is kept so a click reaches the adapter's dynSelect with it.
		if (_tbItems != null )
		{
			_tbItems.removeAllElements();
			_tbItems = null;
		}
		_tbItems = new Vector<TBItem>();
		
		DecorNode dnToolbar = DecorNode.FromAttributes(s, DecorNode.DECORNODE_TYPE_TOOLBAR);
		if (dnToolbar != null) 
		{
			_toolbar.setDecorNode(dnToolbar);
		}
		
		String[] arColumns = new String[1];
		arColumns[0] = sIncrementalBaseUrl;		

		for (int ix=0;ix<_dynamicMenuList.length;ix++)
		{
			String sButton = _dynamicMenuList[ix].getButton();
			if (null != sButton)
			{
				if (!sButton.equals(C_TB)) 
					continue;
			}
			else
				continue;

			String sText = _dynamicMenuList[ix].getText();
			if (sText.length() > 0)
			{
				if (checkAction(ix, arColumns))
				{
					sText = parseDollarArgs(arColumns, sText, false);
					if (sText.length() > 0)
					{
						boolean bEnabled = true;
						// The first extra set to disable, in any case, greys the button and leaves
						// it without a click listener. The second extra names its image source.
						String sEnabled = _dynamicMenuList[ix].getFirstExtra();	// was list type, interactive click etc
						if (null != sEnabled && sEnabled.length() > 0)
						{
							if (sEnabled.toLowerCase().equals("disable"))
							{
								bEnabled = false;
							}
						}
						String imgSrc;
						imgSrc = _dynamicMenuList[ix].getSecondExtra(); // was list type image src id 				
						TBItem tbi = new TBItem(imgSrc, sText, ix, bEnabled);
						_tbItems.addElement(tbi);
					}
				}
			}
		}
			
		Message msg = mHandler.obtainMessage(MSG_SETUP_TOOLBAR);
		mHandler.sendMessage(msg);
	}
	
	private void processToolbarUI()
	{
		// Buttons are recreated for each reply. For image and combo toolbars, an image that has
		// already loaded replaces the button text, grey-tinted when disabled. setImageSet stops
		// repaintToolbar from applying the image again.
		if (_tbItems.size() > 0)
		{
			_toolbar.removeAllViews();
			_toolbar.setFit(true);
			for (int i=0;i<_tbItems.size();i++)
			{
				TBItem tbi = _tbItems.elementAt(i);
				View v = _toolbar.addButton(tbi, null);
				switch (_toolbar.getButtonType())
				{
				default: 
					break;
				case ToolbarManager.BTOOLBAR_BUTTON_TYPE_IMAGE:
				case ToolbarManager.BTOOLBAR_BUTTON_TYPE_COMBO:
					BImageSpec bimg = new BImageSpec(getApplicationContext(), tbi.getImageUrl(), null, DecorNode.DECORNODE_TYPE_TOOLBAR_BUTTON);
					if (bimg.getImage() != null && !tbi.getImageSet()) 
					{
						tbi.getButton().setText("");
						BitmapDrawable bmd = null;
						if (tbi.getEnabled())
						{
							bmd = new BitmapDrawable(bimg.getImage());
						}
						else
						{
							bmd = BGraphics.tintBitmap(bimg.getImage(), Color.GRAY);
						}
						bmd.setGravity(Gravity.CENTER);
						tbi.getButton().setBackgroundDrawable(bmd);
						tbi.setImageSet(true);					
					}
					break;
				}

				v.setTag(new Integer(tbi.getMenuId()));
				if (tbi.getEnabled())
				{
					v.setOnClickListener(new View.OnClickListener() { 
						
					@Override
					public void onClick(View v) 
					{
						Integer ii = (Integer)v.getTag();
						_cMenuAdapter.dynSelect(ii);
					}
					});
				}
			}
			_toolbar.setVisibility(View.VISIBLE);
		}
		else
		{
			_toolbar.removeAllViews();
			_toolbar.setVisibility(View.GONE);	
		}
	}	
	
	public void refreshViewType(int imageType)
	{
	    // Maps a decor type to the view that needs redrawing. Navbar and toolbar repaints go
	    // through the handler so they run on the UI thread whichever thread calls.
	    switch (imageType)
	    {
	    default:
	    	break;
	    case DecorNode.DECORNODE_TYPE_SEPARATOR: 	_cMenuAdapter.invalidateSeparator(); 	break;
	    case DecorNode.DECORNODE_TYPE_CELL:      	_cMenuAdapter.invalidateCells(); 		break;
	    case DecorNode.DECORNODE_TYPE_TABLE:      	_cMenuAdapter.invalidateTable(); 		break;
	    case DecorNode.DECORNODE_TYPE_NAVBAR:	if (_hfieldDecorBackground != null)
	    				mHandler.sendMessage(mHandler.obtainMessage(MSG_REPAINT_NAVBAR));
	    								break;
	    case DecorNode.DECORNODE_TYPE_TOOLBAR:
	    case DecorNode.DECORNODE_TYPE_TOOLBAR_BUTTON:		mHandler.sendMessage(mHandler.obtainMessage(MSG_REPAINT_TOOLBAR));
										break;	    									
	    }
	
	}

	public void repaintNavbar()
	{
		if (_hfieldDecorBackground != null)
			_hfieldDecorBackground.invalidateSelf();
	}	
	public void repaintDecor()
	{
		repaintNavbar();
	}
	public void repaintToolbar()
	{		
		// Applies images that have finished loading since processToolbarUI. Buttons already marked
		// as image-set are skipped.
		for (int i=0;i<_tbItems.size();i++)
		{
			TBItem tbi =_tbItems.elementAt(i);
			Button btn = tbi.getButton();
			if (btn != null) 
			{
				switch (_toolbar.getButtonType())
				{
				default:
					break;
				case ToolbarManager.BTOOLBAR_BUTTON_TYPE_IMAGE:
				case ToolbarManager.BTOOLBAR_BUTTON_TYPE_COMBO:
					BImageSpec bimg = new BImageSpec(getApplicationContext(), tbi._imageUrl, null, DecorNode.DECORNODE_TYPE_TOOLBAR_BUTTON);
					if (bimg.getImage() != null && !tbi.getImageSet()) 
					{
						btn.setText("");
						tbi.setImageSet(true);		
						BitmapDrawable bmd = null;
						if (tbi.getEnabled())
						{
							bmd = new BitmapDrawable(bimg.getImage());
						}
						else
						{
							bmd = BGraphics.tintBitmap(bimg.getImage(), Color.GRAY);
						}
						bmd.setGravity(Gravity.CENTER);
						btn.setBackgroundDrawable(bmd);
						btn.invalidate();
					}
					break;
				}
			}
		}
		_toolbar.invalidate();
	}

	// Called on the socket thread; the screen is applied on the UI thread, so that the menu
	// entries and the rows the UI reads change together with no thread in between
	public void incrementalSearch(
					int ixClick,
					DynMenuList[] dml,
					String sContent, 
					String srowHints,
					CTitleHistory lastTitle, 
					String sDecorItem, 
					String sDecorScreen, 
					String sDecorTitle, 
					String sMiscellaneous, 
					String sSeparator, 
					String sToolbar) 
	{
		// Everything runs in one posted runnable, so the menu entries, the rows and the toolbar
		// change together on the UI thread. The image cache is cleared before the adapter reads
		// the new rows.
		mHandler.post(new Runnable() { public void run() {
			_ixClick = ixClick;
			_dynamicMenuList = dml;
			_globalImageCache.clearImages();
		
			_cMenuAdapter.SetListDataEx(sContent, srowHints, lastTitle, sDecorItem, sDecorScreen, sMiscellaneous, sSeparator);		

			processToolbar(sToolbar);
		
			DecorNode dnTitle = DecorNode.FromAttributes(sDecorTitle, DecorNode.DECORNODE_TYPE_NAVBAR);
			_hfieldDecorBackground.setDecorNode(dnTitle);
			// The title text uses the navbar decor's foreground color, or white when the decor
			// gives none.
			if (null != dnTitle && dnTitle.hasFGColor())
			{
				int iv = dnTitle.getFGColor();
				_cTitleView.setFG(iv);
			}
			else
				_cTitleView.setFG(Color.WHITE);
		
			ParenNode pnFont = null;
			if (null != dnTitle)
			{
				pnFont = dnTitle.findChildNode("font");
			}
			_cTitleView.setFontInfo(pnFont);
		
			mHandler.sendMessage(mHandler.obtainMessage(MSG_THREAD_INVALIDATE_DECOR));
			mHandler.sendMessage(mHandler.obtainMessage(MSG_TEXT_SETFOCUS));			
		}});
	}

	public void gotoHome() {
		search(murl_HomeUrl);
	}

	public void firstSearch()
	{
		boolean first = true;

		// Loads the home page only when no mofi string is being applied.
		if (!_delayFirstSearch && first)
		{
			searchNoFocus(murl_HomeUrl);
		}
	}

	public void searchNoFocus(String sUrl)
	{
		searchMaybeFocus(sUrl, false);
	}
	
	public void search(String sUrl)
	{
		searchMaybeFocus(sUrl, true);
	}
	
	public void checkIfRestoreScroll()
	{
		// A one-shot restore after recreation. It is applied only if the list has enough rows, and
		// the flag is cleared either way.
		if (mRestoreScroll && _cMenu != null)
		{
			int index = mRestoreScrollIndexTop;
			int top = mRestoreScrollIndexOffset;   
			if (_cMenu.getCount() > index) 
			{
				try
				{
					_cMenu.setSelectionFromTop(index, top);				
				}
				catch (Exception ex)
				{
					/* ignore list positioning failures */
				}
			}	    		
		}
		mRestoreScroll = false;
	}
			
	public void checkIfThisWasBack()
	{
		// Restores the offsets saved with the history entry once the back-navigated page has
		// loaded. The flag is then cleared.
		if (_bSetListOffsets && _cMenu != null && _cHistory != null) 
		{
			int index = _cHistory.getSavedFirstChild();
			int top = _cHistory.getSavedOffset();
		    if (_cMenu.getCount() > index) 
		    {
		    	try
		    	{
		    		_cMenu.setSelectionFromTop(index, top);
		    	} 
		    	catch (Exception ex)
		    	{
		    		/* ignore list positioning failures */
		    	}
 	
		    }
		}
		_bSetListOffsets = false;
	}
	
	public void searchMaybeFocus(String sUrl, boolean bTextFocus)
	{
		// The field is cleared first, so a URL without '@' chars leaves it empty.
		_cEditText.setEditText("");
		if (bTextFocus)
		{
			_cEditText.requestFocus();
		}
		
		StringBuffer sb = new StringBuffer();
		
		String sChars;		
		int ix = sUrl.indexOf('@');
		sIncrementalBaseUrl = sUrl;	// combine csearch and ssearch
		
		int indexTop = _cMenu.getFirstVisiblePosition();
		View v = _cMenu.getChildAt(0);
		int iOffsetTop = (v == null) ? 0 : v.getTop();
		  
		if (ix != -1)
		{
			// Chars after '@' are URL-decoded and then UTF-8 decoded. History keeps the base and
			// the full chars.
			if (ix < sUrl.length()-1)
			{
				sChars = BPSocket.URLdecode(sUrl.substring(ix+1));
				sChars = BBUtils.Utf8Decode(sChars);
				
				_cHistory.addHistory(sUrl.substring(0, ix), sChars, indexTop, iOffsetTop);
				
				// skip a leading {...} block
				ix = 0;
				// A leading {...} block is kept in history but hidden from the field. For example,
				// {x}cats shows cats, and an unclosed '{' leaves the field empty.
				if (sChars.charAt(ix) == '{')
				{
					++ix;
					while (ix < sChars.length() && sChars.charAt(ix) != '}')
						++ix;
					if (ix < sChars.length()) ++ix;	// add to ix to pass up the '}' chars
				}
				
				_cEditText.setEditText(sChars.substring(ix));
				_cEditText.positionCaret();
				// Recording the shown text as already sent stops sendIncrementalChars from sending
				// it again.
				_sLastSent = sChars.substring(ix);

			}
			else
			{
				_cHistory.addHistory(sUrl.substring(0, ix), "", indexTop, iOffsetTop);	// nothing after @ sign
			}
		}	
		else
		{
			_cHistory.addHistory(sUrl, "", indexTop, iOffsetTop);
		}
		
		sb.append("/umenu?u=");
		sb.append(BBUtils.UrlEncode(sUrl));
		
		// The full URL, including any '@' chars, is encoded and queued. The reply comes back
		// through incrementalSearch.
		bpSocket.addHttpTask(2, sb.toString(), "");
	}

	// Assumes ui thread
	public void processAction(String sSelected, boolean bExternal)
	{
		if (sSelected.length() == 0)
			return;
		
		// i: actions are page names relative to the current base, opened as a new search with
		// focus in the field.
		if (sSelected.length() >= 2 && sSelected.substring(0, 2).equals(C_I_COLON))
		{
			String sUrl = BBUtils.CombineUrl(sIncrementalBaseUrl, sSelected.substring(2));
			search(sUrl);
		}
		else if (sSelected.length() >= C_TEL_COLON.length() && sSelected.substring(0, C_TEL_COLON.length()).equals(C_TEL_COLON) )
		{
			String sUrl = sSelected;
			// tel: has four chars, so a longer string means a number follows. The call is logged
			// before dialling, and an empty number does nothing.
			if (sUrl.length() > 4)
			{
				String sPhoneNum = sUrl.substring(4);
				CCallLog.LogCall(this, _bPIN, sPhoneNum);
				try
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(C_TEL_COLON + sPhoneNum));
					startActivity(i);
				}
				catch (Exception e)
				{
					ShowErrorMessage(getString(R.string.C_ERROR_PLACING_CALL));
				}
			}
		}
		else if (sSelected.length() >= C_MAILTO_COLON.length() && sSelected.substring(0, C_MAILTO_COLON.length()).equals(C_MAILTO_COLON) )
		{
			String sTo = "";
			int ixQMark = sSelected.indexOf('?');
			if (ixQMark != -1)
			{
				if (ixQMark != C_MAILTO_COLON.length())
				{
					sTo = sSelected.substring(C_MAILTO_COLON.length(), ixQMark);
				}
			}
			else
			{
				sTo = sSelected.substring(C_MAILTO_COLON.length());
			}
			sTo = BBUtils.Utf8Decode(BPSocket.URLdecode(sTo));
			CCallLog.LogMailTo(this, _bPIN, sTo);
			try
			{
				Intent intent;
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sSelected));
				startActivity(intent);
			}
			catch (Exception e)
			{
				ShowErrorMessage(getString(R.string.C_ERROR_SENDING_EMAIL));
			}
		}
		else if (sSelected.length() >= C_SMS_COLON.length() && sSelected.substring(0, C_SMS_COLON.length()).equals(C_SMS_COLON) )
		{
			String sUrl = sSelected;
			if (sUrl.length() > 4)
			{
				String sPhoneNum = sUrl.substring(4);
				CCallLog.LogSMS(this, _bPIN, sPhoneNum);
				try
				{
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(sSelected));
					startActivity(intent);
				}
				catch (Exception e)
				{
					ShowErrorMessage(getString(R.string.C_ERROR_SENDING_SMS));
				}
			}
		}
		else
		{
			// Other actions are resolved against the base and given the service parameters.
			// Internal http: URLs are fetched by the server as a /curl task. External ones and
			// non-http ones open in the hosted web view. Any failure is ignored.
			String sUrl = BBUtils.CombineUrl(sIncrementalBaseUrl, sSelected);
			
			try
			{
				sUrl = checkAndAddUid(sUrl);
	
				if (!bExternal && sUrl.startsWith("http:"))
				{
					CCallLog.LogCurlUrl(this, _bPIN, sUrl);
	
					StringBuffer sb = new StringBuffer();
					sb.append("/curl?u=");
	
					sb.append(BBUtils.UrlEncode(sUrl));
					bpSocket.addHttpTask(2, sb.toString(), "");
				}
				else
				{
					CCallLog.LogInternalUrl(this, _bPIN, sUrl);
					Intent intent = new Intent(this, HostedWebView.class);
					intent.putExtra("URL", sUrl);
					startActivityForResult(intent, DIALOG_WEBVIEW);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	private String checkAndAddUid(String sUrl)
	{
		// The host is the text between // and the next '/'. A URL with no '/' after its host is
		// returned unchanged.
		int ixds = sUrl.indexOf("//");
		boolean bBoopsieDomain = false;
		StringBuffer sb = new StringBuffer(sUrl);				
		
		if (ixds != -1 && sUrl.length() > ixds+2)
		{
			int ixs = sUrl.indexOf('/', ixds+2);
			if (ixs != -1)
			{
				// The host counts as a service host when it ends with one of the two fixed domains
				// or with murl_SyndicatorDomain, and either has a '.' just before that name or is
				// exactly that name.
				int ixb = sUrl.indexOf("mofi.example");
				if (ixb != -1 && ixb == ixs - "mofi.example".length())
				{
					if (sUrl.charAt(ixb-1) == '.')
						bBoopsieDomain = true;
					else if (ixds == ixb-2)
						bBoopsieDomain = true;
				}
				else
				{
					ixb = sUrl.indexOf("mofi-mobile.example");
					if (ixb != -1 && ixb == ixs - "mofi-mobile.example".length())
					{
						if (sUrl.charAt(ixb-1) == '.')
							bBoopsieDomain = true;
						else if (ixds == ixb-2)
							bBoopsieDomain = true;
					}
					else
					{
						ixb = sUrl.indexOf(murl_SyndicatorDomain);
						if (ixb != -1 && ixb == ixs - murl_SyndicatorDomain.length())
						{
							if (sUrl.charAt(ixb-1) == '.')
								bBoopsieDomain = true;
							else if (ixds == ixb-2)
								bBoopsieDomain = true;							
						}
					}
				}
				
				if (_BSID.length() > 0)
				{
					if (sUrl.indexOf('?') != -1)
						sb.append('&');
					else
						sb.append('?');
					sb.append(C_MOFIID_EQUAL);
					sb.append(_BSID);
					if (_bPIN.length() > 0)
					{
						sb.append(C_AMP_BPIN_EQUAL);
						sb.append(_bPIN);
					}
				}
				else if (bBoopsieDomain)
				{
					if (sUrl.indexOf('?') != -1)
						sb.append('&');
					else
						sb.append('?');
					sb.append(C_UID_EQUAL);
					sb.append(mGuid);
					if (_bPIN.length() > 0)
					{
						sb.append(C_AMP_BPIN_EQUAL);
						sb.append(_bPIN);
					}
					if (_bLocation.getLat() != 0 && _bLocation.getLon() != 0)
					{
						sb.append(C_AMP_BGPS_EQUAL);
						sb.append(_bLocation.getCommaFormattedLatLon());
					}		
				}
			}
		}
		return sb.toString();
	}
	
	public void AppendBPIN(HttpGet http)
	{
		// The B-PIN header is added only when a pin is set.
		if (_bPIN.length() > 0)
		{
			try
			{
				http.addHeader(C_BPIN, _bPIN);
			}
			catch (Exception ex)
			{	
			}
		}
	}
	
	public void AppendBPIN(StringBuffer sb)
	{
		// Writes the same header as a raw request line ending in CRLF, for requests that are
		// assembled by hand.
		if (_bPIN.length() > 0)
		{
			sb.append(C_BPIN);
			sb.append(':');
			sb.append(' ');			
			sb.append(_bPIN);
			sb.append("\r\n");
		}
	}	

	/**
	 * Each pair of spellings has the same length, and parsing relies on that by using one length
	 * for both.
	 */
	private static final String C_BPIN_EQUAL = "B-PIN=";
	private static final String C_bpin_EQUAL = "b-pin=";
	private static final String C_pin_EQUAL = "pin=";
	private static final String C_PIN_EQUAL = "PIN=";
	private static final String C_C_EQUAL = "c=";
	private static final String C_K_EQUAL = "k=";
	private static final String C_O_EQUAL = "o=";
	private static final String C_I_COLON = "i:";
	private static final String C_I_EQUAL = "i=";
	private static final String C_MOFIID_EQUAL = "mofiid=";
	private static final String C_AMP_BPIN_EQUAL = "&B-PIN=";
	private static final String C_AMP_BGPS_EQUAL = "&B-GPS=";
	private static final String C_UID_EQUAL = "uid=";
	public static final String C_TEL_COLON = "tel:";
	public static final String C_SMS_COLON = "sms:";
	public static final String C_MAILTO_COLON = "mailto:";
	
	public void AppendHostHeader(HttpGet http)
	{
		if (this.getHostHeader().length() > 0)
		{
			try
			{
				http.addHeader(C_HOST, this.getHostHeader());
			}
			catch (Exception ex)
			{	
			}
		}
	}
	
	private static final String C_HOST = "Host";
	
	public void AppendHostHeader(StringBuffer sb)
	{
		// Writes a raw Host header line ending in CRLF when a host header is known.
		if (this.getHostHeader().length() > 0)
		{
			sb.append(C_HOST);
			sb.append(':');
			sb.append(' ');			
			sb.append(this.getHostHeader());
			sb.append("\r\n");
		}
	}	

	public void setStatus(String sStatus) 
	{
		ShowInfoMessage(sStatus);
	}	

	public void ShowInfoMessage(String sMsg)
	{
		ShowMessage(sMsg, Color.WHITE, Color.DKGRAY);
	}	

	public void ShowErrorMessage(String sMsg)
	{
		ShowMessage(sMsg, Color.WHITE, Color.RED);
	}	

	public void ShowMessage(String sMsg, int fg, int bg)
	{
		// The fields are written before posting. If two messages arrive before the handler runs,
		// both posts show the later text.
		mErrorMessage = sMsg;
		mErrorForeColor = fg;
		mErrorBackColor = bg;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_STATUS_MSG));
	}
	
	private static final String C_ENABLE = "ENABLE";
	private static final String C_MILES = "MILES";
	private static final String C_TIMEOUT = "TIMEOUT";
	private static final String C_EDITTEXT = "EditText";
	private static final String C_MOFI = "MOFI";
	private static final String C_HTTP_COLON = "http:";
	private static final String C_CURL_QMARK_U_EQUAL = "/curl?u=";
	
	/**
	 * Created when the activity is constructed, so it runs its messages on that thread. It is the
	 * single place where posted work touches views.
	 */
	public final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESHR)
			{
				search(sIncrementalBaseUrl);
			}
			else if (msg.what == MSG_TEXT_SETFOCUS)
			{
				_cEditText.requestFocus();
			}
			else if (msg.what == MSG_FIRST_SEARCH)
			{
				firstSearch();
			}
			else if (msg.what == MSG_LAYOUT_ALL)
			{
			}
			else if (msg.what == MSG_START_PROGRESS)
			{
				_netprogress.setVisibility(View.VISIBLE);
			}
			else if (msg.what == MSG_STOP_PROGRESS)
			{
				if (_netprogress.getVisibility() == View.VISIBLE)
					_netprogress.setVisibility(View.INVISIBLE);
				else
					;/* this happens when we get multiple stop progress messages (race condition)
					  that the thread is killed while we aren't really done */
			}			
			else if (msg.what == MSG_GOTOHOME)
			{
				gotoHome();
			}
			else if (msg.what == MSG_SETMOFIDATA)
			{
				setReturnValueUI(msg.getData().getString(C_MOFI));
			}
			else if (msg.what == MSG_SHOW_STATUS_MSG)
			{
				// While paused nothing is shown. Otherwise the previous toast is cancelled and the
				// one shared Toast is refilled, so messages replace each other rather than queue.
				if (mReady)
				{
					mMsgToast.cancel();
					mStatusMsg.setTextColor(mErrorForeColor);
					mStatusMsg.setBackgroundColor(mErrorBackColor);
					mStatusMsg.setText(mErrorMessage);
					mMsgToast.setView(mStatusMsg);
					mMsgToast.setDuration(Toast.LENGTH_SHORT);
					mMsgToast.show();
				}
			}
			else if (msg.what == MSG_STARTSTOP_GPS)
			{
				if (_bLocation != null)
				{
					_bLocation.NotifyClientGPSUseRequestL(msg.getData().getBoolean(C_ENABLE), 
															msg.getData().getDouble(C_MILES),
															msg.getData().getInt(C_TIMEOUT));					
				}
			}
			else if (msg.what == MSG_STARTSMARTPREFIX)
			{
				startSmartPrefix();
			}

			else if (msg.what == MSG_SHOWSIGNUPFAILED)
			{
				showDialog(SIGNUP_FAILED_DIALOG);
			}
			else if (msg.what == MSG_PROCESS_ACTION)
			{
				boolean bExternal = msg.getData().getBoolean(C_HOSTEDBROWSER);
				String sUrl = msg.getData().getString(C_URL);
				processAction(sUrl, bExternal);
			}
			else if (msg.what == MSG_SETUP_TOOLBAR)
			{
				processToolbarUI();
			}
			else if (msg.what == MSG_REPAINT_TOOLBAR)
			{				
				repaintToolbar();
			}
			else if (msg.what == MSG_REPAINT_NAVBAR)
			{
				repaintNavbar();
			}
			else if (msg.what == MSG_THREAD_INVALIDATE_DECOR)
			{
				repaintDecor();
			}
			else if (msg.what == MSG_SET_TEXT)
			{
				String sText = msg.getData().getString(C_EDITTEXT);
				// Setting the text here sends it at once, without the debounce delay.
				_cEditText.setEditText(sText);
				sendIncrementalChars();
			}
			else if (msg.what == MSG_EXTERNAL_BROWSER)
			{
				String sUrl = msg.getData().getString(C_URL);
				XBrowser(sUrl);
			}
			
		}
	};

	
	public void socketException(IOException ioe)
	{
		ShowErrorMessage("Exception: " + ioe.toString());
	}
	
	public void NetworkUnavailable() 
	{
		ShowErrorMessage(getString(R.string.C_ERROR_NETWORK_UNAVAILABLE));
	}	
	
	// Set if we're reading multi-byte enhanced encoding or not
	public void setMultiByteRead(boolean bmb)
	{
		// The flag is stored in gVars for code that reads from the socket.
		gVars.bMultiByteRead = bmb;
	}
	
	public boolean UseHttp()
	{
		// Compares the configured connection type with HTTP, ignoring case.
		return gVars.Connection().toUpperCase().equals("HTTP");
	}
	
	public void addDiff(long delta)
	{
		// A ring buffer of the last ten deltas. The eleventh overwrites slot 0, and the count
		// stays at ten from then on.
		atDiff[iDiffIx] = delta;
		iDiffIx++;
		iDiffIx %= CI_DIFF_LENGTH;
		if (iDiffTotal < CI_DIFF_LENGTH) iDiffTotal++;
	}
	
	public long getDiffAverage()
	{
		long lret = 0;
		// Averages only the slots that have been filled. After 100, 200 and 300 it returns 200,
		// using integer division.
		if (iDiffTotal > 0)
		{
			long ltotal = 0;
			for (int i=0;i<iDiffTotal;i++)
				ltotal += atDiff[i];
			if (ltotal != 0) lret = ltotal / iDiffTotal;
		}
		return lret;
	}
	
	public void StartClientProgress()
	{
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_PROGRESS));				
	}
	
	public void StopClientProgress()
	{
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_PROGRESS));				
	}
	
	public String getProperty(String sName)
	{
	  	// Starts from BBUtils' value and overrides four names. The version falls back to a fixed
	  	// literal when package info cannot be read, and both user-agent strings are built once and
	  	// then cached.
	  	String sProp = BBUtils.getProperty(sName);
	  	
		if (sName.equals("UAOS"))
		{
			if (mUAOS.length() == 0)
			{
				String sVersion = "2.0.0";
				try
				{
					PackageInfo pi = this.getPackageManager().getPackageInfo("com.belrabex.boopsie.ramapo", 0);
					sVersion = pi.versionName;
				}
				catch (Exception ex)
				{
				}
				mUAOS = sProp + "Boopsie - Version " + "(" + sVersion + ")";
			}
			sProp = mUAOS;
		}
		else if (sName.equals("UAPIXELS"))
		{
			if (mUAPixels.length() == 0)
			{
				// For example, a 480x800 screen gives 480x800 (10 lines).
				mUAPixels = _displayMetrics.widthPixels + "x" + _displayMetrics.heightPixels + " (" + GetMaxLines() + " lines)";
			}
			sProp = mUAPixels;
		}
		else if (sName.equals("LATLON"))
		{
			sProp = _bLocation.getFormattedLatLon();
		}
		else if (sName.equals("RegisterUrl"))
		{
			sProp = murl_Register;
		}
	    
	    return sProp;
	}	

	private int GetMaxLines()
	{
		return 10;
	}

	public void forwardItem(String sKey, String[] arColumns) {
		// Column values start at zero, column value below starts at 1, so 3 = url
		if (arColumns.length > 1) 
			processAction(arColumns[1], true); 	
	} 
	
	public boolean hasClick() 
	{
		return _ixClick != -1;
	}
	
	public int getClick()
	{
		return _ixClick;
	}
	
	public void selectItem(String sKey, String[]arColumns) 
	{
		// Column values start at zero, column value below starts at 1, so 3 = url
		if (arColumns.length > 1)
			processAction(arColumns[1], true); 	   
	}

	/**
	 * Expands a template. After '$', '?' makes the value optional and '!' requires it to be
	 * absent, and '%' skips URL encoding. Then digits select a column, '@' is the field text, 'p'
	 * is lat;lon, 'f' is the pin, '$' is a literal dollar, and 'w' and 'h' are the screen size.
	 * Any failed rule makes the whole result "".
	 */
	private String parseDollarArgs(String[] arColumns, String sFormat, boolean bMakingUrl)
	{
		// allow indexes into _arColumns
		// allow $! and $? and $@
		
		StringBuffer sb = new StringBuffer();
		boolean bok = true;
		char ch;
		int i;
		
		if (sFormat.length() > 0 && arColumns != null)
		{			
			i = 0;
			while (bok && i<sFormat.length())
			{
				ch = sFormat.charAt(i);
				
				if (ch == '$')
				{
					boolean bOptional = false;	// skip if value is empty or not exist, etc
					boolean bDontAllowParam = false;		// doesn't have argument!
					boolean bUrlEncode = false;
					boolean bHavePerc = false;
					int iarg;
					
					// URL templates get UTF-8 plus URL encoding. With '%' they get UTF-8 only, and
					// text templates get raw values.
					if (bMakingUrl) 
						bUrlEncode = true;

					i++;
					
					if (i < sFormat.length() && sFormat.charAt(i) == '?')
					{
						bOptional = true;
						i++;
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == '!')
					{
						bDontAllowParam = true;
						i++;
					}
					
					if (i < sFormat.length() && sFormat.charAt(i) == '%')
					{
						bHavePerc = true;
						bUrlEncode = false;
						i++;
					}

					if (i < sFormat.length() && Character.isDigit(sFormat.charAt(i)))
					{									
						// get argument #
						iarg = 0;
						// Consecutive digits form one index, so $12 selects column 12.
						for (;i<sFormat.length() && Character.isDigit(sFormat.charAt(i));i++)
						{
							ch = sFormat.charAt(i);
							iarg *= 10;
							iarg += (ch - '0');
						}
						// An index past the array counts as missing. For example, $?3 with two
						// columns adds nothing, while $3 fails the template.
						if (iarg < arColumns.length)
						{
							if (null == arColumns[iarg] || arColumns[iarg].length() == 0)
							{
								if (!bOptional && !bDontAllowParam)
									bok = false;
							}
							else
							{
								if (bDontAllowParam)
									bok = false;
								else if (bUrlEncode)
									sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(arColumns[iarg])));
								else if (bMakingUrl)
									sb.append(BBUtils.Utf8Encode(arColumns[iarg])); // keep accent marks etc here
								else
									sb.append(arColumns[iarg]);
							}
						}
						else
						{
							if (!bOptional && !bDontAllowParam)
								bok = false;
						}
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == '@')
					{
						if (_cEditText.getText().length() > 0)
						{			
							if (bDontAllowParam)
								bok = false;
							else if (bUrlEncode)
								sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(_cEditText.getText().toString())));
							else if (bMakingUrl) 
								sb.append(BBUtils.Utf8Encode(_cEditText.getText().toString())); /* keep accented characters etc here */
							else
								sb.append(_cEditText.getText());
						}
						else if (!bOptional && !bDontAllowParam)
							bok = false;
						++i;
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == 'p')
					{
						// A location of 0,0 counts as unknown.
						double lat = _bLocation.getLat();
						double lon = _bLocation.getLon();
						if (lat == 0 && lon == 0)
						{
							if (!bOptional && !bDontAllowParam)
								bok = false;
						}
						else
						{
							if (!bDontAllowParam)
							{
								sb.append(lat + ";" + lon);
								bok = true;
							}
						}
						++i;
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == 'f')
					{
						if (_bPIN.length() != 0)
						{
							if (!bDontAllowParam)
							{
								sb.append(_bPIN);
								bok = true;
							}
						}
						else if (!bOptional && !bDontAllowParam)
							bok = false;								
						++i;
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == '$')
					{
						sb.append('$');
						++i;
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == 'w')
					{
						sb.append(_displayMetrics.widthPixels);
						++i;
					}
					else if (i < sFormat.length() && sFormat.charAt(i) == 'h')
					{
						sb.append(_displayMetrics.heightPixels);
						++i;
					}
					else
					{
						// An unknown code is emitted literally with its flags. The char after it
						// is then copied as ordinary text on the next pass.
						sb.append('$');
						if (bOptional) sb.append('?');
						if (bDontAllowParam) sb.append('!');
						if (bHavePerc) sb.append('%');
					}
				}
				else 
				{
					sb.append(ch);
					++i;
				}
			}
		}
		return bok ? sb.toString() : "";
	}

	/**
	 * Applies the same rules as parseDollarArgs without building output, so an entry is hidden
	 * when a value it needs is missing or a '!' value is present. A '?' flag always passes.
	 */
	private boolean checkAction(int ix, String[] arColumns)
	{
		// allow indexes into _arColumns
		// allow $! and $? and $@
		
		boolean bok = true;
		char ch;
		int i;
		String sAction = _dynamicMenuList[ix].getAction();
		
		if (sAction.length() > 0)
		{						
			i = 0;
			while (bok && i<sAction.length())
			{
				if (sAction.charAt(i) == '$')
				{
					boolean bOptional = false;	// skip if value is empty or not exist, etc
					boolean bDontAllowParam = false;		// doesn't have argument!
					int iarg;
					
					i++;
					
					if (i < sAction.length() && sAction.charAt(i) == '?')
					{
						bOptional = true;
						i++;
					}
					else if (i < sAction.length() && sAction.charAt(i) == '!')
					{
						bDontAllowParam = true;
						i++;
					}
					
					if (i < sAction.length() && sAction.charAt(i) == '%')
					{
						i++;
					}
									
					if (i < sAction.length() && Character.isDigit(sAction.charAt(i)))
					{									
						// get argument #
						iarg = 0;
						for (;i<sAction.length() && Character.isDigit(sAction.charAt(i));i++)
						{
							ch = sAction.charAt(i);
							iarg *= 10;
							iarg += (ch - '0');
						}
						if (bOptional)
						{
						}
						else if (iarg < arColumns.length)
						{
							if (null == arColumns[iarg] || arColumns[iarg].length() == 0)
							{
								if (!bDontAllowParam)
									bok = false;
							}
							else 
							{
								if (bDontAllowParam)
									bok = false;
							}
						}
						else
						{
							if (!bDontAllowParam)
								bok = false;
						}
					}
					else if (i < sAction.length() && sAction.charAt(i) == '@')
					{
						if (bOptional)
						{
						}
						else if (_cEditText.getText().length() == 0)
						{			
							if (!bDontAllowParam)
								bok = false;
						}
						else if (bDontAllowParam)
							bok = false;
						++i;
					}
					else if (i < sAction.length() && sAction.charAt(i) == 'p')
					{
						if (bOptional)
						{
						}
						else
						{
							double lat = _bLocation.getLat();
							double lon = _bLocation.getLon();
							if (lat == 0 && lon == 0)
							{
								if (!bDontAllowParam)
									bok = false;
							}
							else
							{
								if (bDontAllowParam)
									bok = false;
							}
						}
						++i;
					}
					else if (i < sAction.length() && sAction.charAt(i) == 'f')
					{
						if (bOptional)
						{
						}
						else if (_bPIN.length() == 0)
						{
							if (!bDontAllowParam)
								bok = false;
						}
						else if (bDontAllowParam)
							bok = false;					
						++i;
					}
					else if (i < sAction.length() && (sAction.charAt(i) == 'w' || sAction.charAt(i) == 'h'))
					{
						++i;
					}
				}
				else
				{
					++i;
				}
			}
		}
		return bok;
	}	
	
	public boolean clickValid(String[] arColumns)
	{
		boolean bok = false;
		char context;
		String sButton;
		
		// Only the first entry in list context with button Click is considered. It is valid when
		// its text is non-empty, its action passes checkAction and its text expands to non-empty.
		for (int ix=0;ix<_dynamicMenuList.length;ix++)
		{
			context = _dynamicMenuList[ix].getContext();
			sButton = _dynamicMenuList[ix].getButton();
			
			if (context != 'I' || null == sButton)
				continue;	
			if (!sButton.equals(C_CLICK))
				continue;
			
			String sText = _dynamicMenuList[ix].getText();
			if (sText.length() == 0) break;
			// Check these match
			if (!checkAction(ix, arColumns)) break;
			// need to test the text here, if one of the parameters is empty, then the text if invalid
			sText = parseDollarArgs(arColumns, sText, false);
			if (sText.length() == 0) break;
			bok = true;
			break;
		}
		return bok;
	}

	public void FillMenuSections(Vector<MenuSection> msl, String[] arColumns, boolean bListActive, boolean bBlockBoth) 
	{
		String sText;
		char context;
		boolean bok;
		
		for (int ix=0;ix<_dynamicMenuList.length;ix++)
		{
			bok = false;
			context = _dynamicMenuList[ix].getContext();
			
			switch (context)
			{
			case 'C':
				if (!bListActive)
					bok = true;
				break;			
			case 'I':
				if (bListActive)
					bok = true;
				break;
			case 'B':
				if (!bBlockBoth)
					bok = true;
				break;	
			default:
				break;
			}
			String sButton = _dynamicMenuList[ix].getButton();
			if (null != sButton)
			{
				// Click and TB entries never appear in the menu, since clickValid and the toolbar
				// handle them. Image entries appear only when gVars says images are hidden.
				if (sButton.equals(C_IMAGE))
				{
					if (!gVars.HideImages())
						bok = false;
				}
				else if (sButton.equals(C_CLICK))
					bok = false;
				else if (sButton.equals(C_TB))
					bok = false;
			}
			if (bok)
			{
				sText = _dynamicMenuList[ix].getText();
				if (sText.length() == 0) continue;
				// Check these match
				if (!checkAction(ix, arColumns)) continue;
				// need to test the text here, if one of the parameters is empty, then the text if invalid
				sText = parseDollarArgs(arColumns, sText, false);
				if (sText.length() == 0) continue;
				// The entry's index in _dynamicMenuList becomes the menu id that dynSelect later
				// receives.
				MenuSection ms = new MenuSection(sText, ix);
				msl.addElement(ms);
			}
		}
	}
	
	public Vector<MenuSection> fillContextMenuSections(String[] arColumns, boolean bListActive) 
	{
		Vector<MenuSection> msl = new Vector<MenuSection>();
		
		FillMenuSections(msl, arColumns, bListActive, false);
		// Records the whole list length, not the number of sections, so removeMenuItems clears
		// every possible id.
		m_numMenuItems = _dynamicMenuList.length;
		
		return msl;
	}
	
	public void removeMenuItems(Menu ctx)
	{
		if (m_numMenuItems > 0)
		{
			for (int i=0;i<m_numMenuItems;i++)
				ctx.removeItem(i+DYNMENU_BASE);
		}
	}

	public void dynSelect(int ix) 
	{
		String[] ar = new String[1];
		// A text-box selection has one column, the base URL, so $0 expands to it.
		ar[0] = new String(sIncrementalBaseUrl);
		dynSelectBase(ix, ar, CMenuAdapter.DYNMENU_TEXTBOX);
	}

	public static final int DIALOG_ADD_CONTACT = 16;

	private static Uri mVCardUri = null;
	
	private boolean AddVCard(String vCardData) 
	{
		ContactAPI capi = ContactAPI.getAPI();
		// The inserted contact's URI is kept so that a non-OK result for DIALOG_ADD_CONTACT can
		// delete it again. The method returns whether the insert gave a URI.
		mVCardUri = null;
		mVCardUri = capi.AddVCard(vCardData, this);		
		return mVCardUri == null ? false : true;
	}
	
	private boolean AddICal(String iCalData) 
	{	
		try
		{
			// must be set before choosing, a single calendar is stored right away
			mICalData = iCalData;
			// With one selected calendar the event is stored at once. With several, a picker opens
			// and storeICal runs when it returns. The method returns true in every case.
			ChooseCalendar();
		}
		catch (Exception e)
		{
			ShowErrorMessage(getString(R.string.C_EVENT_ADDED_ERROR));
		}
		return true;
	}
	
	private void storeICal(int calId)
	{	
		ContentValues event = new ContentValues();
		event.put("calendar_id", calId);
		event.put("allDay", 0);
		event.put("eventStatus", 1);
		event.put("visibility", 0);
		event.put("transparency", 0);
		
		try
		{
			long dtStart = System.currentTimeMillis();
			long dtEnd = System.currentTimeMillis();
			long dtLength = 0;
			boolean bTrigger = false;
			
			// The data is &-separated key=value pairs, each URL-decoded and then UTF-8 decoded.
			// Keys whose value is empty are skipped.
			String[] arSplit = BPSocket.split(mICalData, '&');
			for (int i=0;i<arSplit.length;i++)
			{
				String keyv = arSplit[i];
				int ixEq = keyv.indexOf('=');
				if (ixEq != -1 && ixEq < keyv.length()-1)
				{
					String decoded = BPSocket.URLdecode(keyv.substring(ixEq+1));
					decoded = BBUtils.Utf8Decode(decoded);
					if (keyv.startsWith("DTSTART="))
					{
						dtStart = getHttpDate(decoded);
						// A start or end time that does not parse, shown by 0, aborts the insert
						// and the error toast is shown instead.
						if (dtStart == 0) throw new IllegalArgumentException("DTSTART");
						event.put("dtstart", dtStart);
					}
					else if (keyv.startsWith("DTEND="))
					{
						dtEnd = getHttpDate(decoded);
						if (dtEnd == 0) throw new IllegalArgumentException("DTEND");
						event.put("dtend", dtEnd);
					}
					else if (keyv.startsWith("LOCATION="))
					{
						event.put("eventLocation", decoded);
					}
					else if (keyv.startsWith("SUMMARY="))
					{
						event.put("title", decoded);
					}
					else if (keyv.startsWith("NOTE="))
					{
						event.put("description", decoded);
					}
					else if (keyv.startsWith("ALARM="))
					{
						bTrigger = true;
						dtLength = 1000 * 60 * Integer.parseInt(decoded);
					}
					else if (keyv.startsWith("TRIGGER="))
					{
						int iTrigger = 0;
						int ilen = decoded.length();
						// Reads a minutes trigger such as -P15M, giving -15, or P10M, giving 10,
						// from its digits. Without a trailing M the value is ignored.
						if (ilen >= 2 && decoded.charAt(ilen-1) == 'M')
						{
							if (decoded.charAt(0) == '-')
							{
								if (ilen > 2 && decoded.charAt(1) == 'P')
								{						
									for (int j=2;j<ilen-1;j++)
									{
										if (Character.isDigit(decoded.charAt(j)))
										{
											bTrigger = true;
											iTrigger *= 10;
											iTrigger += decoded.charAt(j) - '0';
										}
									}
								}
								iTrigger *= -1;
							}
							else if (decoded.charAt(0) == 'P')
							{
								for (int j=1;j<ilen-1;j++)
									if (Character.isDigit(decoded.charAt(j)))
									{
										bTrigger = true;								
										iTrigger *= 10;
										iTrigger += decoded.charAt(j) - '0';
									}
							}
							dtLength = 1000 * 60 * iTrigger;
						}
					}
				}
			}
					
			// Either an ALARM value or a trigger containing digits turns the event's alarm flag
			// on.
			if (bTrigger)
			{
				event.put("hasAlarm", 1);
			}
			else
			{
				event.put("hasAlarm", 0);
			}
			
			// Inserts into whichever calendar provider authority getCalendarUriBase found.
			Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
			getContentResolver().insert(eventsUri, event);
			ShowInfoMessage(getString(R.string.C_EVENT_ADDED));
		}
		catch (Exception ex)
		{
			ShowErrorMessage(getString(R.string.C_EVENT_ADDED_ERROR));
		}
	}
	
	private boolean ViewPicture(String sPicture) 
	{
		boolean bRet = false;
		// Only pictures the adapter resolves to a local resource open, as app assets in the hosted
		// web view. Otherwise false lets the caller run the generic action.
		if (null != _cMenuAdapter && _cMenuAdapter.isLocalResourceUrl(sPicture) != null)
		{
			try
			{
				Intent intent = new Intent(this, HostedWebView.class);
				intent.putExtra("URL", "file:///android_asset/"+BImageSpec.assetNameToLocal(sPicture));
				intent.putExtra("noshort", true);
				startActivityForResult(intent, DIALOG_WEBVIEW);
				bRet = true;
			}
			catch (Exception ex)
			{
				bRet = false;
			}
		}
		return bRet;
	}
	
	private boolean AddPhoto(String sPhotoUrl) 
	{	
		String sKind = "";
		
		// parse kind from it
	    int ixQ = sPhotoUrl.indexOf('?');
	    // Takes the kind= value from the query, if any, and passes it with the post URL, flavor
	    // and GUID to PhotoPicker. The method returns true whether or not the picker starts.
	    if (ixQ != -1 && ixQ < sPhotoUrl.length()-1)
	    {
	    	String[] arSplit = BPSocket.split(sPhotoUrl.substring(ixQ + 1), '&');
	        if (arSplit.length > 0) 
	        {
	            for (int i = 0; i < arSplit.length; i++) 
	            {
                    if (arSplit[i].startsWith("kind=") && arSplit[i].length() > "kind=".length()) 
                    {
                        sKind = arSplit[i].substring("kind=".length());
                    }
                }
	        }
	    }
	    
		try
		{
			Intent intent = new Intent(this, PhotoPicker.class);
			intent.putExtra("postUrl", sPhotoUrl);
			intent.putExtra("pin", _fsFlavor);
			intent.putExtra("uid", mGuid);
			intent.putExtra("kind", sKind);
			startActivityForResult(intent, DIALOG_PHOTO_PICKER);
		}
		catch (Exception ex)
		{			
		}
		
		return true;
	}

	@SuppressWarnings("unused")
	private boolean AddPhotoFromCamera(String sPhotoUrl) 
	{			
		int ixQ = sPhotoUrl.indexOf('?');
		if (ixQ != -1)
		{
			imagePhotoUrl = sPhotoUrl.substring(0, ixQ);
		}
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageFile = new File(Environment.getExternalStorageDirectory(), String.format("%d.jpg", System.currentTimeMillis()));
        imageUri = Uri.fromFile(imageFile);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(imageCaptureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		return true;
	}

	private long getHttpDate(String sDate)
	{
		long l = 0;
		boolean bOK = true;
		StringBuffer sb = new StringBuffer();
			
		// Accepts YYYYMMDDTHHMM, optionally followed by Z, and rebuilds it as YYYY-MM-DDTHH:MM. A
		// TZID value or any malformed digit gives 0.
		if (sDate.startsWith("TZID="))
		{
			bOK = false;	/* can't handle time zones */ 
		}
		else if (sDate.length() >= 13)
		{			
			for (int i=0;i<4;i++)
			{
				if (Character.isDigit(sDate.charAt(i)))
				{
					sb.append(sDate.charAt(i));
				}
				else
				{
					bOK = false;
				}
			}
			
			if (bOK) sb.append('-');
			
			if (bOK && Character.isDigit(sDate.charAt(4)) && Character.isDigit(sDate.charAt(5)))
			{
				sb.append(sDate.charAt(4));
				sb.append(sDate.charAt(5));
				sb.append('-');
			}
			else
				bOK = false;
			
			if (bOK && Character.isDigit(sDate.charAt(6)) && Character.isDigit(sDate.charAt(7)))
			{
				sb.append(sDate.charAt(6));
				sb.append(sDate.charAt(7));
				sb.append('T');
			}
			else
				bOK = false;

			if (bOK && sDate.charAt(8) == 'T' && 
					Character.isDigit(sDate.charAt(9)) && 
					Character.isDigit(sDate.charAt(10)))
			{
				sb.append(sDate.charAt(9));
				sb.append(sDate.charAt(10));
				sb.append(':');
			}
			else
				bOK = false;
			
			if (bOK && Character.isDigit(sDate.charAt(11)) && Character.isDigit(sDate.charAt(12)))
			{
				sb.append(sDate.charAt(11));
				sb.append(sDate.charAt(12));
			}
			else
				bOK = false;
		}
		
		// With Z, the time is parsed with a zone pattern against GMT. With no suffix it is read in
		// the device's zone. Any other char after the minutes, such as seconds digits, leaves 0.
		if (bOK && sDate.length() > 13)
		{
			if (sDate.charAt(13) == 'Z')
			{
				sb.append("Z");
				
				try
				{
					SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
					dateFormater.setTimeZone(TimeZone.getTimeZone("GMT"));
					Date d = dateFormater.parse(sb.toString());
					l = d.getTime();
				}
				catch (Exception ex) 
				{
				}		
			}
			else
			{
				// can't handle other timezone
			}
		}
		else if (bOK)
		{
			try
			{
				SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
				dateFormater.setTimeZone(TimeZone.getDefault());
				Date d = dateFormater.parse(sb.toString());
				l = d.getTime();
			}
			catch (Exception ex) 
			{
			}		
		}

		return l;
	}

	boolean ChooseCalendar()
	{
		boolean bOK = false;
		
		String[] projection = {"_id", "name"};
		String selection = "selected=1";
		String path = "calendars";
		Vector<String> choices = new Vector<String>();
		Vector<Integer> values = new Vector<Integer>(); 
		
		Cursor managedCursor = getCalendarManagedCursor(projection, selection, path);
		
		// Collects the selected calendars, skipping rows with no name. No named calendars gives
		// false.
		if (managedCursor != null && managedCursor.moveToFirst())
		{
			String calName;
			String calId;
			int nameColumn = managedCursor.getColumnIndex(projection[1]);
			int idColumn = managedCursor.getColumnIndex(projection[0]);
			do 
			{
				calName = managedCursor.getString(nameColumn);
				calId = managedCursor.getString(idColumn);
				if (calName != null)
				{
					choices.add(calName);
					values.add(Integer.parseInt(calId));
				}
			} 
			while (managedCursor.moveToNext());
			if (choices.size() == 0) return false;
			if (choices.size() == 1)
			{
				int iCal = values.elementAt(0);
				storeICal(iCal);
				return true;
			}
			else
			{
				Intent intent = new Intent(this, CalendarPicker.class);
				intent.putExtra("choices", choices);
				intent.putExtra("values", values);
				startActivityForResult(intent, DIALOG_CHOOSE_CALENDAR);
				bOK = true;
			}
		}
		return bOK;
	}

	private Cursor getCalendarManagedCursor(String[] projection, String selection, String path)
	{		
		// Tries the older calendar provider authority first and then the newer one. It returns
		// null when neither answers.
		Uri calendars = Uri.parse("content://calendar/" + path);
		Cursor managedCursor = null;
		
		try
		{
			managedCursor = managedQuery(calendars , projection, selection, null, null);
		}
		catch (IllegalArgumentException e)
		{
			Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
		}

		if (managedCursor == null)
		{
			calendars = Uri.parse("content://com.android.calendar/" + path);
			try
			{
				managedCursor = managedQuery(calendars , projection, selection, null, null);
			}
			catch (IllegalArgumentException e)
			{
				Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
			}
		}
		
		return managedCursor;
	}
	
	private String getCalendarUriBase()
	{
		// Returns the authority prefix of whichever calendar provider answers a query, or null
		// when none does.
		Uri calendars = Uri.parse("content://calendar/calendars");
		String calendarUriBase = null;
		Cursor managedCursor = null;
		
		try
		{
			managedCursor = managedQuery(calendars, null, null, null, null);
		}
		catch (Exception e)
		{
			
		}
		if (managedCursor != null)
		{
			calendarUriBase = "content://calendar/";
		}
		else
		{
			calendars = Uri.parse("content://com.android.calendar/calendars");
			try
			{
				managedCursor = managedQuery(calendars, null, null, null, null);
			}
			catch (Exception e)
			{
				
			}
			if (managedCursor != null)
			{
				calendarUriBase = "content://com.android.calendar/";
			}
		}
		
		return calendarUriBase;
	}
	
	public boolean dynSelectBaseWithMenu(DynMenuList dynMenu, String[] arColumns, int dynType)
	{
		boolean bDidAction = false;
		boolean bok = false;
		char context;
		
		context = dynMenu.getContext();
		
		switch (context)
		{
		case 'C':
			/* columns:
			 * 0: full mofi search
			 * 1: name
			 * 2: distance
			 * 3: latlng value
			 */
			
			if (dynType == CMenuAdapter.DYNMENU_TEXTBOX)
				bok = true;
			break;			
		case 'I':
			if (dynType == CMenuAdapter.DYNMENU_CMENU)
				bok = true;
			break;
		case 'B':
			bok = true;
			break;				
		default:
			break;
		}
		
		if (bok == false)
			return false;
		
		boolean bHandled = false;
		String sAction = dynMenu.getAction();
		String sButton = dynMenu.getButton();
		// A toolbar entry's real handler is named by its alternate button.
		if (sButton.equals(C_TB))
		{
			sButton = dynMenu.getAlternateButton();
		}
		char processingType = dynMenu.getProcessingType();
		char nextStep = dynMenu.getNextStep();		
		String sUrl;
		
		if (gVars.UseBBMaps())
		{
			if (null != sButton && sButton.length() > 0 && sButton.equals(C_MAP) && BBMaps.Supported())
			{
				// The map uses row column 3 as lat,lon and column 1 as the label. A search center,
				// when set, is passed as a second point.
				String sLatLon = arColumns[3];
				CCallLog.LogViewOnMap(this, _bPIN, sLatLon);
				int ixc = sLatLon.indexOf(',');
				double lat = Double.parseDouble(sLatLon.substring(0, ixc));
				double lon = Double.parseDouble(sLatLon.substring(ixc+1));
				String sLabel = arColumns[1]; 
				
				String sLabelSearchCenter = "";
				double dLatSearchCenter = Double.NaN;
				double dLonSearchCenter = Double.NaN;
				
				if (_searchCenterLabel != null && _searchCenterLabel.length() > 0)
					sLabelSearchCenter = _searchCenterLabel;
				
				if (_searchCenter != null && _searchCenter.length() > 0)
				{
					ixc = _searchCenter.indexOf(",");
					if (ixc != -1)
					{
						dLatSearchCenter = Double.parseDouble(_searchCenter.substring(0, ixc));
						dLonSearchCenter = Double.parseDouble(_searchCenter.substring(ixc+1));
					}
				}
				
				bHandled = BBMaps.MapLocation(this, lat, lon, sLabel, dLatSearchCenter, dLonSearchCenter, sLabelSearchCenter);
				if (!bHandled) 
				{ // show toast
					ShowInfoMessage(getString(R.string.C_NOTHING_TO_MAP));
					bHandled = true;
				}
			}
			else if (null != sButton && sButton.length() > 0 && sButton.startsWith(C_MAP_COLON) && BBMaps.Supported())
			{
				String sLatLon;
				
				if (_searchCenter != null && _searchCenter.length() > 0)
					sLatLon = _searchCenter;
				else
					sLatLon = _bLocation.getLatLon();
				
				String sPrevBase = _cHistory.getPreviousBase();
				String sPrevChar = _cHistory.getPreviousChars();
				sUrl = sPrevBase + "@" + BBUtils.UrlEncode(BBUtils.Utf8Encode(sPrevChar));
				
				String sRest = sButton.substring(C_MAP_COLON.length());
				CCallLog.LogMapRange(this, sUrl, sLatLon, C_RANGE_EQUAL+sRest);
				
				try
				{ 
					String sLabelSearchCenter = "";
					double dLatSearchCenter = Double.NaN;
					double dLonSearchCenter = Double.NaN;
					int ixc;
					
					if (_searchCenterLabel != null && _searchCenterLabel.length() > 0)
						sLabelSearchCenter = _searchCenterLabel;
					
					if (_searchCenter != null && _searchCenter.length() > 0)
					{
						ixc = _searchCenter.indexOf(",");
						if (ixc != -1)
						{
							dLatSearchCenter = Double.parseDouble(_searchCenter.substring(0, ixc));
							dLonSearchCenter = Double.parseDouble(_searchCenter.substring(ixc+1));
						}
					}

					// Okay, now build and array of integers and call the map locations directly
					ixc = sRest.indexOf('-');
					if (ixc != -1)
					{
						// 10-12
						int iStart = Integer.parseInt(sRest.substring(0, ixc));
						int iEnd = Integer.parseInt(sRest.substring(ixc+1));
						if (iStart <= iEnd)
						{
							int[] arRange = new int[iEnd-iStart+1];
							for (int ii=iStart;ii<=iEnd;ii++)
								arRange[ii-iStart] = ii;
							bHandled = MapLocations(arRange, _cMenuAdapter.m_arColumns, dLatSearchCenter, dLonSearchCenter, sLabelSearchCenter);
						}				
					}
					else
					{
						// 1,3,5,7
						String[] arSplit = BPSocket.split(sRest, ',');
						if (arSplit.length > 0)
						{
							int[] arRange = new int[arSplit.length];
							for (int ii=0;ii<arSplit.length;ii++)
								arRange[ii] = Integer.parseInt(arSplit[ii]);
							bHandled = MapLocations(arRange, _cMenuAdapter.m_arColumns, dLatSearchCenter, dLonSearchCenter, sLabelSearchCenter);
						}					
					}
					if (!bHandled)
					{ // show toast
						ShowInfoMessage(getString(R.string.C_NOTHING_TO_MAP));
						bHandled = true;
					}
				}
				catch (Exception ex)
				{
					/* error parsing, handle at high level caller */
				}
			}
			else if (null != sButton && sButton.length() > 0 && sButton.equals(C_DIRECTIONS) && BBMaps.Supported())
			{
				try
				{
					String sLabel;
					double slat;
					double slon;
					double dlat;
					double dlon;
					
					String sLatLon = arColumns[3];
					int ixc = sLatLon.indexOf(",");
					dlat = Double.parseDouble(sLatLon.substring(0, ixc));
					dlon = Double.parseDouble(sLatLon.substring(ixc+1));

					sLabel = getString(R.string.C_START_LOCATION_LABEL);	
											
					if (_searchCenterLabel != null && _searchCenterLabel.length() > 0)
						sLabel = _searchCenterLabel;
					
					// The start is either the search center or "you"
					if (_searchCenter != null && _searchCenter.length() > 0)
					{
						CCallLog.LogDirections(this, _bPIN, sLatLon, _searchCenter);
						
						ixc = _searchCenter.indexOf(",");
						slat = Double.parseDouble(_searchCenter.substring(0, ixc));
						slon = Double.parseDouble(_searchCenter.substring(ixc+1));
					}
					else
					{
						CCallLog.LogGPSDirections(this, _bPIN, sLatLon, _bLocation.getLatLon());
						
						sLabel = getString(R.string.C_YOU_LOCATION_LABEL);

						slat = _bLocation.getLat();
						slon = _bLocation.getLon();
					}
				
					if (slat != 0 && slon != 0 && dlat != 0 && dlon != 0)
					{
						bHandled = BBMaps.MapRoute(this, slat, slon, sLabel, "", dlat, dlon, sLabel, "");
						if (!bHandled) { // show toast
							ShowInfoMessage(getString(R.string.C_NOTHING_TO_MAP));
							bHandled = true;
						}
					}
				}
				catch (Exception ex)
				{
					/* error parsing, handle at high level caller */
				}
			}
		}
		
		if (sButton.length() > 0 && sButton.equals(C_VCARD))
		{
			// VCard and ICal data is everything after '?' in the expanded action. A URL with
			// nothing after '?' is left unhandled.
			String vCard = parseDollarArgs(arColumns, sAction, true);
		    int ixQ = vCard.indexOf('?');
		    if (ixQ != -1 && ixQ < (vCard.length() - 1))
		    {
		    	bHandled = AddVCard(vCard.substring(ixQ + 1));
		    }
		}
		else if (sButton.length() > 0 && sButton.equals(C_ICAL))
		{
			String iCal = parseDollarArgs(arColumns, sAction, true);
		    int ixQ = iCal.indexOf('?');
		    if (ixQ != -1 && ixQ < (iCal.length() - 1))
		    {
		    	bHandled = AddICal(iCal.substring(ixQ + 1));
		    }
		}		
		else if (sButton.length() > 0 && sButton.equals(C_PHOTO))
		{
			String sPhoto = parseDollarArgs(arColumns, sAction, true);
			bHandled = AddPhoto(sPhoto);
		}
		else if (sButton.length() > 0 && sButton.equals(C_PICVIEWER))
		{
			String sPicture = parseDollarArgs(arColumns, sAction, true);
			bHandled = ViewPicture(sPicture);
		}
		else if (sButton.length() > 0 && sButton.equals(C_XBROWSER))
		{
			sUrl = parseDollarArgs(arColumns, sAction, true);
			XBrowser(sUrl);
			bHandled = true;
		}
		else if (sButton.length() > 0 && (sButton.equals(C_SCANINPUT) || sButton.equals(C_SCANPOST)))
		{					
			// The scan state is stored before launching so onActivityResult can finish the step.
			// When no scanner is installed, bHandled stays false and the generic action runs
			// instead.
			mScanProcessingType = processingType;
			mScanNextStep = nextStep;
			mScanMode = sButton;
			
			if (sButton.equals(C_SCANPOST))
			{
				mScanPostUrl = parseDollarArgs(arColumns, sAction, true);
			}
			Intent intentScan = new Intent("com.belrabex.boopsie.ramapo.zxing.client.android.SCAN");
			intentScan.addCategory(Intent.CATEGORY_DEFAULT);
			String stringDesiredBarcodeFormats = dynMenu.getFirstExtra();
			String stringTitle = dynMenu.getSecondExtra();
			String stringDecor = dynMenu.getThirdExtra();
			
			if (stringDesiredBarcodeFormats != null && stringDesiredBarcodeFormats.length() > 0)
				intentScan.putExtra("SCAN_FORMATS", stringDesiredBarcodeFormats);
			
			if (stringTitle != null && stringTitle.length() > 0)
				intentScan.putExtra("SCAN_TITLE", stringTitle);
			
			if (stringDecor != null && stringDecor.length() > 0)
				intentScan.putExtra("SCAN_DECOR", stringDecor);
			
				bHandled = false;

			try 
			{
				startActivityForResult(intentScan, SCAN_REQUEST_CODE);
				bHandled = true;
			} 
			catch (ActivityNotFoundException e) 
			{
			}	
		}
		else if (sButton.length() > 0 && sButton.equals(C_SCANGENERIC))
		{					
			mScanProcessingType = processingType;
			mScanNextStep = nextStep;
			mScanMode = sButton;
			
			Intent intentScan = new Intent("com.belrabex.boopsie.ramapo.zxing.client.android.SCANINTERNAL");
			intentScan.addCategory(Intent.CATEGORY_DEFAULT);
			String stringDesiredBarcodeFormats = dynMenu.getFirstExtra();
			
			if (stringDesiredBarcodeFormats != null && stringDesiredBarcodeFormats.length() > 0)
				intentScan.putExtra("SCAN_FORMATS", stringDesiredBarcodeFormats);
				
			bHandled = false;

			try 
			{
				startActivityForResult(intentScan, SCAN_REQUEST_CODE);
				bHandled = true;
			} 
			catch (ActivityNotFoundException e) 
			{
			}	
		}
		// Any special handler that succeeded counts as done and skips the generic action.
		if (bHandled) bDidAction = true;

		// Do everything else, if !bHandled
		if (sAction.length() > 0 && !bHandled)
		{
			sAction = parseDollarArgs(arColumns, sAction, true);
			if (sAction.length() > 0)
			{
				bDidAction = true;
				
				if (processingType == 'I')
				{
					processAction(sAction, false);
				}
				else if (processingType == 'O') // external
				{
					processAction(sAction, true);
				}
			}
		}
		// The next step runs even when nothing was handled. F applies only to a list selection.
		if (processingType == 'I' || processingType == 'O')
		{
			if (nextStep == 'R') 
				RefreshR();
			else if (nextStep == 'S') 
				RefreshS();		
			if (dynType == CMenuAdapter.DYNMENU_CMENU && nextStep == 'F')
				_cMenuAdapter.ForwardItem();
		}
		return bDidAction;
	}
	
	private void XBrowser(String sUrl)
	{
		// try to launch appropriate viewer

		CCallLog.LogExternalUrl(this, _bPIN, sUrl);
		Uri uri = Uri.parse(sUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String sUrlLC = sUrl.toLowerCase();
		
		// The type is chosen by extension. A PDF opens an already downloaded copy if there is one,
		// and otherwise starts a download whose task opens the file itself, so no intent is
		// launched here.
		if (sUrlLC.endsWith(".mp3")) 
		{
            intent.setDataAndType(uri, "audio/mp3");
        } 
		else if (sUrlLC.endsWith(".mp4")) 
        {
            intent.setDataAndType(uri, "video/mp4");
        } 
		else if (sUrlLC.endsWith(".pdf")) 
        {        	    	
        	if (resultingFileExists(sUrl)) 
        	{
	        	String sResultingFile = getResultingDownloadedFile(sUrl);
	        	Uri uriLocal = Uri.parse("file://" + sResultingFile);
	            intent = new Intent(Intent.ACTION_VIEW, uriLocal);
	            intent.setDataAndType(uriLocal, "application/pdf");
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	}
        	else 
        	{
        		new DownloadFileAsync().execute(sUrl);
        		intent = null;
        	}
        } 
		else if (uri.getScheme().toLowerCase().equals("overdrive"))
		{
			// The custom scheme is rewritten to http:. If no app takes the fixed vendor MIME type,
			// an app-finder page is opened instead.
			uri = Uri.parse(sUrl.replace("overdrive:", "http:"));
			if (canDisplayUriMimeType(this.getApplicationContext(), uri, "application/vnd.adobe.adept+xml"))
			{
				intent.setDataAndType(uri, "application/vnd.adobe.adept+xml");
			}
			else
			{
				// Can't open application/vnd.adobe.adept+xml, see if we know which app can:
				intent = new Intent(Intent.ACTION_VIEW);
				uri = Uri.parse("http://appfinder.mofi.example/find?url="+BBUtils.UrlEncode(sUrl)+"&market="+getString(R.string.app_market));
				intent.setData(uri);
			}
		}
		else 
        {
            intent.setData(uri);
        }        
		
		if (intent != null)
		{
	        try 
	        {
	            startActivity(intent);
	        } 
	        catch (ActivityNotFoundException e) 
	        {
	        	/* Activity does not accept URL, look for some other way to 
	        	 * view this link */
	        	boolean bStarted = true;
	        	try
	        	{
	        		Intent intentESC = new Intent(Intent.ACTION_VIEW);
	        		intentESC.setData(uri);
	        		startActivity(intentESC);
	        	}
	        	catch (Exception ex)
	        	{
	        		bStarted = false;
	        	}
	        	
	        	if (!bStarted)
	        	{
		        	uri = Uri.parse(sUrl);
		        	if (!canOpenUrl(uri))
		        	{
		        		Intent as = new Intent(Intent.ACTION_VIEW);
				        uri = Uri.parse("http://appfinder.mofi.example/find?url="+BBUtils.UrlEncode(sUrl)+"&market="+getString(R.string.app_market));
				        as.setData(uri);
				        startActivity(as);
		        	}
	        	}
	        }
		}
	}

	private boolean canOpenUrl(Uri uri)
	{
		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setData(uri);
		// True when at least one activity is registered to VIEW this URI.
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
		return list.size() > 0;
	}
	
	public static boolean canDisplayUriMimeType(Context context, Uri uri, String sMime)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setDataAndType(uri, sMime);
		// True when at least one activity is registered to VIEW this URI with this MIME type.
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
		return list.size() > 0;
	}
	
	public boolean dynSelectBase(int ix, String[] arColumns, int dynType)
	{
		boolean bDidAction = false;
		// An index past the current list returns false. The action runs on a new DynMenuList built
		// from the entry.
		if (ix < _dynamicMenuList.length)
		{
			DynMenuList dynMenu = new DynMenuList(_dynamicMenuList[ix]);
			bDidAction = dynSelectBaseWithMenu(dynMenu, arColumns, dynType);
		}
		return bDidAction;
	}

	public String getPreviousChars()
	{
		return _cHistory.getPreviousChars();
	}
	
	public String getBackHistory()
	{
		// peek back at the previous history
		return _cHistory.getBackHistory();
	}
	
	private boolean MapLocations(
			int[] arItems, 
			String[][] arColumns, 
			double dLatSearchCenter,
			double dLonSearchCenter,
			String sLabelSearchCenter)
	{
		boolean bHandled = false;
		int ix;
		int i;
		int iCount = 0;
		// A first pass counts rows with a valid lat,lon in column 2 so the arrays can be sized
		// exactly. Negative, out-of-range and short rows are skipped in both passes.
		for (ix=0;ix<arItems.length;ix++)
		{
			i = arItems[ix];
			if (i < 0)
				continue;
			if (arColumns.length <= i)
				continue;
			if (arColumns[i].length <= 2)
				continue;
			String sLatLon = arColumns[i][2];	// 2 is the lat, lon column
			if (BBUtils.validLatLon(sLatLon))
				++iCount;
		}
		
		if (iCount == 0) 
			bHandled = false;
		else
		{
			int[]  aiLats = new int[iCount];
			int[]  aiLons = new int[iCount];
			int[]  aiPinColors = new int[iCount];
	        String[] asLabels = new String[iCount];
	        
			try 
			{
				iCount = 0;
				for (ix=0;ix<arItems.length;ix++)
				{
					i = arItems[ix];
					if (i < 0)
						continue;
					if (arColumns.length <= i)
						continue;
					if (arColumns[i].length <= 2)
						continue;
					String sLatLon = arColumns[i][2];	// 2 is the lat, lon column
					if (BBUtils.validLatLon(sLatLon))
					{
						int ixc = sLatLon.indexOf(",");
						double lat = Double.parseDouble(sLatLon.substring(0, ixc));
						double lon = Double.parseDouble(sLatLon.substring(ixc+1));
						String sDescription = arColumns[i][0];	// 0 is the description column
						asLabels[iCount] = sDescription;
						// Coordinates are passed as microdegrees, so 40.7128 becomes 40712800.
						// Pins use the row's back color, or a fixed default.
						aiLats[iCount] = (int) (1E6 * lat);
						aiLons[iCount] = (int) (1E6 * lon);
						if (_cMenuAdapter.HasBackColor(i))
							aiPinColors[iCount] = _cMenuAdapter.GetBackColor(i);
						else
							aiPinColors[iCount] = 0xFF26CE28;
						++iCount;
					}
				}
	
			    Intent intent = null;
			    
			    try 
			    {
			    	 intent = new Intent(this, BrowseMap.class);
			    }
			    catch (NoClassDefFoundError ne)
			    {
					ShowInfoMessage(getString(R.string.C_NO_MAPS));
			    }
			    
			    if (intent != null)
			    {
						intent.putExtra("LatSearchCenter", dLatSearchCenter);
						intent.putExtra("LonSearchCenter", dLonSearchCenter);
						intent.putExtra("LabelSearchCenter", sLabelSearchCenter);
						intent.putExtra("Latitudes", aiLats);
	    		        intent.putExtra("Longitudes", aiLons);
	    		        intent.putExtra("Labels", asLabels);
	    		        intent.putExtra("PinColors", aiPinColors);
	    		        startActivityForResult(intent, MAPPING_DIALOG);
			    }
				bHandled = true;
			}
			catch (Exception ex)
			{	
			}
		}
		return bHandled;
	}
	
	public String getResultingDownloadedFile(String sUrl)
	{
		String sFile;
		// The file name is the last URL segment, query included, under the download folder of
		// external storage. For example, h/docs/a.pdf becomes <ext>/download/a.pdf.
		int ixSlash = sUrl.lastIndexOf('/');
		if (ixSlash != -1)
		{
			sFile = sUrl.substring(ixSlash+1);
		}
		else
		{
			sFile = sUrl;
		}
		return Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + sFile;
	}
	
	public boolean resultingFileExists(String sUrl)
	{
		try
		{
			String sResult = getResultingDownloadedFile(sUrl);
	    	File fd = new File(sResult);
	    	if (fd.exists())
	    		return true;
		}
		catch (Exception ex)
		{
		}
		return false;
	}
	
	class DownloadFileAsync extends AsyncTask<String, String, String> 
	{
		String sResultingFile;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Runs on the UI thread before the background work starts, so the dialog is up for the
			// whole download.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
	
		@Override
		protected String doInBackground(String... aurl) 
		{
			int count;                                         
			InputStream input = null;
			BufferedOutputStream output = null;

			try
			{
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// The length from the first connection scales progress, while the data is read
				// from a second stream opened with openStream.
				int lenghtOfFile = conexion.getContentLength();

				input = new BufferedInputStream(url.openStream());
				sResultingFile = getResultingDownloadedFile(aurl[0]);
		    	File fd = new File(sResultingFile);
		    	if (fd.exists())
		    	{
		    	}
				output = new BufferedOutputStream(new FileOutputStream(fd));

				byte[] data = new byte[1024];
	
				long total = 0;
	
				while((count = input.read(data)) != -1) 
				{
					total += count;
					// Progress is the percentage of bytes read. For example, 512 of 2048 bytes
					// reports 25.
					publishProgress(""+(int) (((total * 100) / lenghtOfFile)));                    
					output.write(data, 0, count);
				}
								
				output.flush();
				output.close();
				input.close();
				// null means success. A failure returns the exception text for onPostExecute.
				return null;
			}
			catch (Exception e) 
			{
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException ie)
					{ /* ignore */ }
				}
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException ie)
					{ /* ignore */ }
					// a partial file would be opened as if complete by the next request
					new File(sResultingFile).delete();
				}
				return e.toString();
			}
        }
	
        @Override
        protected void onProgressUpdate(String... progress) 
        {
        	// Runs on the UI thread and updates the download dialog created for
        	// DIALOG_DOWNLOAD_PROGRESS.
        	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
	
        @Override
        protected void onPostExecute(String sError) 
        {
        	dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        	if (sError != null)
        	{
        		// The download failed: the user is told, and no partial or missing file is opened.
        		ShowErrorMessage("Exception: " + sError);
        		return;
        	}
        	
        	// The downloaded file is opened with the same extension-to-type rules XBrowser uses
        	// for remote URLs.
        	Uri uri = Uri.parse("file://" + sResultingFile);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            String sUrlLC = sResultingFile.toLowerCase();
            
    		if (sUrlLC.endsWith(".mp3")) 
    		{
                intent.setDataAndType(uri, "audio/mp3");
            } 
    		else if (sUrlLC.endsWith(".mp4")) 
            {
                intent.setDataAndType(uri, "video/mp4");
            } 
    		else if (sUrlLC.endsWith(".pdf")) 
            {
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } 
    		else 
            {
                intent.setData(uri);
            }
            
            try
            {
            	startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
            	Toast.makeText(getApplicationContext(), getString(R.string.C_ERROR_NO_APP), 
            			Toast.LENGTH_SHORT).show();
            }
         }
   }
}
