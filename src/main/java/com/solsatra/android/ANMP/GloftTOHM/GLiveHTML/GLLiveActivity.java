/*
 * Embeds a web-based social portal in a WebView and connects it to the game, gamepads and a
 * replacement text-entry bar. onCreate reads the intent extras and starts a background fetch of
 * orientation and image settings. It then builds a long query URL from the device, locale, screen
 * size, encrypted credentials and trophies, and loads it into a freshly built web view. The page
 * calls back through a JavaScript bridge named GLIVE, while a custom WebViewClient routes special
 * URL schemes, runs the loading spinner and shows a retry-or-exit dialog. Two polling threads and
 * the key handlers move an on-screen cursor and turn buttons into synthetic taps. Most state is
 * static, so the static instance field marks the one live activity; the polling threads stop when
 * running is cleared or another instance takes over, and static helpers show welcome and trophy
 * banners through a single queue thread.
 */
package com.solsatra.android.ANMP.GloftTOHM.GLiveHTML;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftTOHM.DataSharing;
import com.solsatra.android.ANMP.GloftTOHM.GL2JNILib;
import com.solsatra.android.ANMP.GloftTOHM.R;
import com.solsatra.android.ANMP.GloftTOHM.GLUtils.Device;
import com.solsatra.android.ANMP.GloftTOHM.GLUtils.Encrypter;
import com.solsatra.android.ANMP.GloftTOHM.GLUtils.SUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GLLiveActivity extends Activity
{
	/**
	 * Root layout that holds the web view, the cursor layer, popup banners and the text-entry bar;
	 * it also sees Back, Call and Camera before the input method does.
	 */
	private KeyAwareLayout webContainer;
	/**
	 * Static, read in onCreate and refreshed in onConfigurationChanged; it feeds the HEIGHT
	 * placeholder, the cursor bounds and the size of the cursor layer.
	 */
	private static int screenHeight;
	/**
	 * These three values are shared by orientationMode, which records what the server settings
	 * allow, and lastOrientation, which records what the device last reported.
	 */
	private static final int MODE_LANDSCAPE = 0;  // GLive page orientation
	private static final int MODE_PORTRAIT = 1;   // GLive page orientation
	private static final int MODE_BOTH = 2;       // GLive page orientation
	/**
	 * Both polling threads loop while this is true; onDestroy clears it only when the destroyed
	 * activity is still the current instance.
	 */
	public static boolean running = false;
	/**
	 * Preference file that holds "user_id" and the "mplogout" flag written by setMPLogout and
	 * removed by getUserName.
	 */
	public static final String PREFS_NAME = "GLPrefsFile";
	
	/**
	 * Filled on the settings thread from the server response and also written to cache files, so
	 * the bridge's showPopupMessage can reload them from disk when they are null.
	 */
	private static Bitmap iconBitmap = null;
	private static Bitmap headerBitmap = null;
	/**
	 * The default is replaced in onCreate by 60 dp in pixels, for example 120 px at density 2.0;
	 * it sets the height of the text-entry bar and its children.
	 */
	private static int keyboardHeight = 70;
    /**
     * Points to the most recently created or resumed activity; static callbacks, the bridge and
     * the text-entry bar post their UI work through it.
     */
    private static GLLiveActivity instance;
    /**
     * Holds the full URL that loadWebPage last built and loaded.
     */
    private static String currentUrl = "";
    /**
     * Each capitalised placeholder is swapped by plain text replacement in loadWebPage, after
     * onServer has had a chance to change the host.
     */
    private static String gameUrl = "https://livewebapp.vendor.example/glive3d/?hdidfv=HDIDFV&lg=LANG&country=COUNTRY&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&apptype=_html5&GGI=GGI_GAME&game_ver=GAMEVERSION&height=HEIGHT&width=WIDTH&leftframe=yes";
    private static String settingsUrl = "https://livewebapp.vendor.example/scripts/settings.php?hdidfv=HDIDFV&lg=LANG&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&version=1.0.1";
    /**
     * Used by popupWelcomeUser; the username and password placeholders receive URL-encoded stored
     * credentials, or become empty.
     */
    private static String loginUrl = "https://livewebapp.vendor.example/scripts/ckecklogin.php?identifier=&hdidfv=HDIDFV&lg=LANG&version=1.0.1&username=_USER_&password=_PASS_&GGI=GGI_GAME";
    /**
     * Used by popupTrophy, which splits the filled URL at "?" and sends the encrypted query part
     * as a single data parameter.
     */
    private static String trophyUrl = "https://livewebapp.vendor.example/scripts/unlock.php?trophy=NUMTROPHY&identifier=&hdidfv=HDIDFV&lg=LANG&d=DEVICE_ANDROID&f=FIRMWARE_ANDROID&GGI=GGI_GAME&igp_code=GLIA&game_ver=GAMEVERSION&username=_USER_&password=_PASS_";
    /**
     * Index into LANG_CODES and into every *_TEXTS array; loadWebPage sets it before any dialog or
     * text-entry label reads it.
     */
    private static int langIndex = 0;
    /**
     * Taken from the "gginame" extra, falling back to a fixed value when the extra is absent.
     */
    private static String ggiGame = "";
    private static String gameVersion = "2.9.5";
    /**
     * Filled by the bridge after each page load; they are persisted only when the page reports
     * remember-me.
     */
    private static String savedUsername = "";
	private static String savedPassword = "";
	/**
	 * Reset to false in onPageFinished and then set from the page's remember-me value through
	 * getAutoLogin.
	 */
	private static boolean autoLogin = false;
	/**
	 * Cached copy of the page's user id; getUserId_2 refills it from preferences when it is empty.
	 */
	private static String userId = "";
	/**
	 * Raw "trophies" extra, URL-encoded into the page URL; it becomes empty when the extra is
	 * missing.
	 */
	private static String trophies = "";
	private WebView webView = null;
	private GLiveWebViewClient webClient = null;
	/**
	 * confirmExit compares this with the running package name to choose which confirmation message
	 * to show.
	 */
	private String appPackage = "com.solsatra.android.GLiveHTML";
	/**
	 * Set by onLoadResource from a PLAY redirect link and read by launcher's install prompt; it is
	 * cleared after either answer.
	 */
	private String pendingGameId = "";
	/**
	 * The previous resource URL seen by onLoadResource, used to spot a shop page that follows a
	 * redirect link.
	 */
	private String lastUrl = "";
    private static int screenWidth;
	/**
	 * One shared queue for every trophy banner, so banners from repeated popupTrophy calls play
	 * one after another.
	 */
	private static PopupQueue popupQueue = new PopupQueue();
	/**
	 * Starts true, so the first trophy fetches its images from the network; after the first
	 * successful trophy it becomes false and later trophies read the cached files when those
	 * exist.
	 */
	private static boolean useCache = true;
	/**
	 * Public flag that loadWebPage sets to true whenever it logs in with supplied or stored
	 * credentials.
	 */
	public static boolean autoSave = true;
	/**
	 * From the "quicklogin" extra; it decides whether the URL carries quicklogin=yes or
	 * quicklogin=no.
	 */
	private static boolean quickLogin = false;
	/**
	 * Becomes true once the page loads its close-button image; after that, cancelling the spinner
	 * no longer closes the activity.
	 */
	private boolean closeButtonSeen = false;
	/**
	 * Set in onStop only while the screen is on; onStart then reloads the page, and
	 * onConfigurationChanged skips its reload while it is set.
	 */
	private boolean stopped = false;
	private boolean progressDisabled = false;
	private boolean loginFromForm = false;
	/**
	 * Chosen by loadSettings from the server response; onConfigurationChanged uses it to decide
	 * whether a rotation should rebuild the page.
	 */
	private int orientationMode = MODE_LANDSCAPE; // GLive page orientation
	private int lastOrientation = MODE_LANDSCAPE; // Device orientation
	private Display display;
	/**
	 * Replacement text-entry bar that page script opens through the bridge's ShowKeyboard.
	 */
	private SoftKeyboard softKeyboard; 
	
	// Gamepad
	private AbsoluteLayout cursorLayer = null;
	/**
	 * Image on cursorLayer moved by the d-pad, sticks and hat; simulateTap sends its touches at
	 * the image's centre.
	 */
	private ImageView cursor = null;
	/**
	 * Refreshed every five seconds by the controller thread and once in each loadWebPage; null
	 * means no joystick-class device was found.
	 */
	private InputDevice gamepad = null;
	/**
	 * Axis values written by onGenericMotionEvent on the UI thread and read by the cursor thread
	 * every 30 ms.
	 */
	private float hatX = 0;
	private float hatY = 0;
	private float leftStickX = 0;
	private float leftStickY = 0;
	private float rightStickX = 0;
	private float rightStickY = 0;
	
	/**
	 * The position of each code here is its langIndex, and every *_TEXTS array is indexed the same
	 * way, so a new language must be added at the same position in all of them.
	 */
	private static String[] LANG_CODES = {
		  "EN", "FR", "DE", "IT", "SP",
		  "JP", "KR", "CN", "BR", "RU", "ZT"
	};
	
	/**
	 * Localised spinner messages; this and the arrays below must each keep eleven entries in
	 * LANG_CODES order.
	 */
	private static int[] LOADING_TEXTS = {
		  R.string.GLIVE_EMBED_LOADING_EN, R.string.GLIVE_EMBED_LOADING_FR, 
		  R.string.GLIVE_EMBED_LOADING_DE, R.string.GLIVE_EMBED_LOADING_IT, 
		  R.string.GLIVE_EMBED_LOADING_SP, R.string.GLIVE_EMBED_LOADING_JP, 
		  R.string.GLIVE_EMBED_LOADING_KR, R.string.GLIVE_EMBED_LOADING_CN, 
		  R.string.GLIVE_EMBED_LOADING_BR, R.string.GLIVE_EMBED_LOADING_RU, 
		  R.string.GLIVE_EMBED_LOADING_ZT
	};
	
	private static int[] NET_ERROR_TEXTS = {
		  R.string.GLIVE_EMBED_NET_ERROR_EN, R.string.GLIVE_EMBED_NET_ERROR_FR, 
		  R.string.GLIVE_EMBED_NET_ERROR_DE, R.string.GLIVE_EMBED_NET_ERROR_IT, 
		  R.string.GLIVE_EMBED_NET_ERROR_SP, R.string.GLIVE_EMBED_NET_ERROR_JP, 
		  R.string.GLIVE_EMBED_NET_ERROR_KR, R.string.GLIVE_EMBED_NET_ERROR_CN, 
		  R.string.GLIVE_EMBED_NET_ERROR_BR, R.string.GLIVE_EMBED_NET_ERROR_RU, 
		  R.string.GLIVE_EMBED_NET_ERROR_ZT,
	};
	
	private static int[] YES_TEXTS = {
		  R.string.GLIVE_EMBED_YES_EN, R.string.GLIVE_EMBED_YES_FR, 
		  R.string.GLIVE_EMBED_YES_DE, R.string.GLIVE_EMBED_YES_IT, 
		  R.string.GLIVE_EMBED_YES_SP, R.string.GLIVE_EMBED_YES_JP, 
		  R.string.GLIVE_EMBED_YES_KR, R.string.GLIVE_EMBED_YES_CN, 
		  R.string.GLIVE_EMBED_YES_BR, R.string.GLIVE_EMBED_YES_RU,
		  R.string.GLIVE_EMBED_YES_ZT
	};
	
	private static int[] NO_TEXTS = {
		  R.string.GLIVE_EMBED_NO_EN, R.string.GLIVE_EMBED_NO_FR,
		  R.string.GLIVE_EMBED_NO_DE, R.string.GLIVE_EMBED_NO_IT,
		  R.string.GLIVE_EMBED_NO_SP, R.string.GLIVE_EMBED_NO_JP,
		  R.string.GLIVE_EMBED_NO_KR, R.string.GLIVE_EMBED_NO_CN,
		  R.string.GLIVE_EMBED_NO_BR, R.string.GLIVE_EMBED_NO_RU,
		  R.string.GLIVE_EMBED_NO_ZT
	};
	
	private static int[] BUY_OK_TEXTS = {
		  R.string.GLIVE_EMBED_BUY_OK_EN, R.string.GLIVE_EMBED_BUY_OK_FR,
		  R.string.GLIVE_EMBED_BUY_OK_DE, R.string.GLIVE_EMBED_BUY_OK_IT,
		  R.string.GLIVE_EMBED_BUY_OK_SP, R.string.GLIVE_EMBED_BUY_OK_JP,
		  R.string.GLIVE_EMBED_BUY_OK_KR, R.string.GLIVE_EMBED_BUY_OK_CN,
		  R.string.GLIVE_EMBED_BUY_OK_BR, R.string.GLIVE_EMBED_BUY_OK_RU,
		  R.string.GLIVE_EMBED_BUY_OK_ZT
	};
	
	private static int[] BUY_FAIL_TEXTS = {
		  R.string.GLIVE_EMBED_BUY_FAIL_EN, R.string.GLIVE_EMBED_BUY_FAIL_FR,
		  R.string.GLIVE_EMBED_BUY_FAIL_DE, R.string.GLIVE_EMBED_BUY_FAIL_IT,
		  R.string.GLIVE_EMBED_BUY_FAIL_SP, R.string.GLIVE_EMBED_BUY_FAIL_JP,
		  R.string.GLIVE_EMBED_BUY_FAIL_KR, R.string.GLIVE_EMBED_BUY_FAIL_CN,
		  R.string.GLIVE_EMBED_BUY_FAIL_BR, R.string.GLIVE_EMBED_BUY_FAIL_RU,
		  R.string.GLIVE_EMBED_BUY_FAIL_ZT
	};
	
	private static int[] OK_TEXTS = {
		  R.string.GLIVE_EMBED_OK_EN, R.string.GLIVE_EMBED_OK_FR,
		  R.string.GLIVE_EMBED_OK_DE, R.string.GLIVE_EMBED_OK_IT,
		  R.string.GLIVE_EMBED_OK_SP, R.string.GLIVE_EMBED_OK_JP,
		  R.string.GLIVE_EMBED_OK_KR, R.string.GLIVE_EMBED_OK_CN,
		  R.string.GLIVE_EMBED_OK_BR, R.string.GLIVE_EMBED_OK_RU,
		  R.string.GLIVE_EMBED_OK_ZT
	};
	
	private static int[] EXIT_CONFIRM_TEXTS = {
		  R.string.GLIVE_EMBED_EXIT_CONFIRM_EN, R.string.GLIVE_EMBED_EXIT_CONFIRM_FR, 
		  R.string.GLIVE_EMBED_EXIT_CONFIRM_DE, R.string.GLIVE_EMBED_EXIT_CONFIRM_IT, 
		  R.string.GLIVE_EMBED_EXIT_CONFIRM_SP, R.string.GLIVE_EMBED_EXIT_CONFIRM_JP, 
		  R.string.GLIVE_EMBED_EXIT_CONFIRM_KR, R.string.GLIVE_EMBED_EXIT_CONFIRM_CN, 
		  R.string.GLIVE_EMBED_EXIT_CONFIRM_BR, R.string.GLIVE_EMBED_EXIT_CONFIRM_RU, 
		  R.string.GLIVE_EMBED_EXIT_CONFIRM_ZT
	};
	
	private static int[] B2G_CONFIRM_TEXTS = {
		  R.string.GLIVE_EMBED_B2G_CONFIRM_EN, R.string.GLIVE_EMBED_B2G_CONFIRM_FR,
		  R.string.GLIVE_EMBED_B2G_CONFIRM_DE, R.string.GLIVE_EMBED_B2G_CONFIRM_IT,
		  R.string.GLIVE_EMBED_B2G_CONFIRM_SP, R.string.GLIVE_EMBED_B2G_CONFIRM_JP,
		  R.string.GLIVE_EMBED_B2G_CONFIRM_KR, R.string.GLIVE_EMBED_B2G_CONFIRM_CN,
		  R.string.GLIVE_EMBED_B2G_CONFIRM_BR, R.string.GLIVE_EMBED_B2G_CONFIRM_RU,
		  R.string.GLIVE_EMBED_B2G_CONFIRM_ZT
	};
	
	private static int[] INSTALL_GAME_TEXTS = {
		  R.string.GLIVE_EMBED_INSTALL_GAME_EN, R.string.GLIVE_EMBED_INSTALL_GAME_FR,
		  R.string.GLIVE_EMBED_INSTALL_GAME_DE, R.string.GLIVE_EMBED_INSTALL_GAME_IT,
		  R.string.GLIVE_EMBED_INSTALL_GAME_SP, R.string.GLIVE_EMBED_INSTALL_GAME_JP, 
		  R.string.GLIVE_EMBED_INSTALL_GAME_KR, R.string.GLIVE_EMBED_INSTALL_GAME_CN, 
		  R.string.GLIVE_EMBED_INSTALL_GAME_BR, R.string.GLIVE_EMBED_INSTALL_GAME_RU,
		  R.string.GLIVE_EMBED_INSTALL_GAME_ZT
	};
	
	private static int[] PROCESSING_TEXTS = {
		  R.string.GLIVE_EMBED_PROCESSING_EN, R.string.GLIVE_EMBED_PROCESSING_FR,
		  R.string.GLIVE_EMBED_PROCESSING_DE, R.string.GLIVE_EMBED_PROCESSING_IT,
		  R.string.GLIVE_EMBED_PROCESSING_SP, R.string.GLIVE_EMBED_PROCESSING_JP, 
		  R.string.GLIVE_EMBED_PROCESSING_KR, R.string.GLIVE_EMBED_PROCESSING_CN, 
		  R.string.GLIVE_EMBED_PROCESSING_BR, R.string.GLIVE_EMBED_PROCESSING_RU,
		  R.string.GLIVE_EMBED_PROCESSING_ZT
	};
	
	private static int[] RETRY_TEXTS = {
		  R.string.GLIVE_EMBED_RETRY_EN, R.string.GLIVE_EMBED_RETRY_FR,
		  R.string.GLIVE_EMBED_RETRY_DE, R.string.GLIVE_EMBED_RETRY_IT,
		  R.string.GLIVE_EMBED_RETRY_SP, R.string.GLIVE_EMBED_RETRY_JP, 
		  R.string.GLIVE_EMBED_RETRY_KR, R.string.GLIVE_EMBED_RETRY_CN, 
		  R.string.GLIVE_EMBED_RETRY_BR, R.string.GLIVE_EMBED_RETRY_RU,
		  R.string.GLIVE_EMBED_RETRY_ZT
	};
	
	private static int[] EXIT_TEXTS = {
		  R.string.GLIVE_EMBED_EXIT_EN, R.string.GLIVE_EMBED_EXIT_FR,
		  R.string.GLIVE_EMBED_EXIT_DE, R.string.GLIVE_EMBED_EXIT_IT,
		  R.string.GLIVE_EMBED_EXIT_SP, R.string.GLIVE_EMBED_EXIT_JP, 
		  R.string.GLIVE_EMBED_EXIT_KR, R.string.GLIVE_EMBED_EXIT_CN, 
		  R.string.GLIVE_EMBED_EXIT_BR, R.string.GLIVE_EMBED_EXIT_RU,
		  R.string.GLIVE_EMBED_EXIT_ZT
	};
	
	private static int[] DONE_TEXTS = {
		  R.string.GLIVE_EMBED_DONE_EN, R.string.GLIVE_EMBED_DONE_FR,
		  R.string.GLIVE_EMBED_DONE_DE, R.string.GLIVE_EMBED_DONE_IT,
		  R.string.GLIVE_EMBED_DONE_SP, R.string.GLIVE_EMBED_DONE_JP, 
		  R.string.GLIVE_EMBED_DONE_KR, R.string.GLIVE_EMBED_DONE_CN, 
		  R.string.GLIVE_EMBED_DONE_BR, R.string.GLIVE_EMBED_DONE_RU,
		  R.string.GLIVE_EMBED_DONE_ZT
	};
	
	/**
	 * Registers this activity with SUtils as soon as it is constructed; the static cache,
	 * preference and credential helpers take their Context from SUtils.
	 */
	public GLLiveActivity() {
		SUtils.setContext(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Finishing an older instance leaves a single live activity; the old polling threads end
		// because instance no longer points to it.
		if(GLLiveActivity.instance != null && GLLiveActivity.instance != this) {
			try {
				GLLiveActivity.instance.finish();
			} catch(Exception e) { }
		}
		
		GLLiveActivity.instance = this;
		running = true;
		String gotoPage = null;
		boolean createaccount = false;
		boolean goToMPpage = false; // !goToResetpass
		String username = null;
		String password = null;
		
		// Initialize DataSharing class
		if (DataSharing.getContext() == null)
		{
			DataSharing.init(this);
		}
		
		// Missing string extras become defaults here, so later code can call string methods on
		// trophies and ggiGame without null checks.
		Intent intent = getIntent();
		trophies = intent.getStringExtra("trophies");
		if ( trophies == null ) {
			trophies = "";
		}
		
		ggiGame = intent.getStringExtra("gginame");
		if ( ggiGame == null ) {
			ggiGame = "50168";
		}
		
		// When the createaccount flag is set, goto_page is never read and the create-account page
		// opens.
		createaccount = intent.getBooleanExtra("createaccount", false);
		if ( !createaccount ) {
			gotoPage = intent.getStringExtra("goto_page");
		}
		
		// Routing example: a null page or myfriends, mywall or mytrophies loads the portal, so
		// mywall gives "&scrollto=mywall"; "createaccount" opens account creation; "resetpassword"
		// falls through to the reset page; any other value logs in with no scroll target.
		if ( null == gotoPage || gotoPage.equals("myfriends") || gotoPage.equals("mywall") || gotoPage.equals("mytrophies") ) {
			goToMPpage = true;
		} else {
			if ( gotoPage.equals("createaccount") ) {
				createaccount = true;
				gotoPage = null;
			} else if ( gotoPage.equals("resetpassword") ) {
				gotoPage = null;
			} else {
				goToMPpage = true;
				gotoPage = null;
			}
		}
		
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		quickLogin = intent.getBooleanExtra("quicklogin", false);

		// Width and height are captured before the URL is built, because loadWebPage substitutes
		// them for WIDTH and HEIGHT.
		display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Runs asynchronously, so the requested orientation can change after the page has started
		// loading; onConfigurationChanged may then rebuild the page.
		loadSettings();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		keyboardHeight = (int) (metrics.density * 60);
		webContainer = new KeyAwareLayout(this);
		webContainer.setBackgroundResource(R.drawable.gl_background);
		// One client serves every web view that loadWebPage creates, so its spinner, error dialog
		// and hasError state carry over across reloads.
		webClient = new GLiveWebViewClient();
		setContentView(webContainer);
		
		// Set cookie storage
		CookieSyncManager.createInstance( this );
		CookieSyncManager.getInstance().startSync();
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeExpiredCookie();

		if (createaccount) {
			openPage("&createaccount=yes&ismplogout=yes");
		} else if ( goToMPpage ) {
			if ( gotoPage != null ) {
				loadWebPage("&scrollto=" + gotoPage, username, password);
			 } else {
				 loadLogin(username, password);
			 }
		} else {
			openPage("&resetpassword=yes&ismplogout=yes");
		}
		
		// Built after the page request because its Done label reads langIndex, which loadWebPage
		// sets synchronously before it posts its UI work.
		softKeyboard = new SoftKeyboard(GLLiveActivity.instance, webContainer);
		
		// Handle joystick
		Thread controllerChecker = new Thread() {
			public void run() {
				while (running && GLLiveActivity.instance == GLLiveActivity.this) {
					gamepad = findGamepad(InputDevice.SOURCE_JOYSTICK);
					runOnUiThread(new Runnable() {
						public void run() {
							if(gamepad != null) {
								if(webView != null) {
									try {
										webView.loadUrl("javascript:useExternalController(true)");
									}
									catch (Exception e) { }
								}
								
								// cursorLayer stays null until loadWebPage's UI step has run, so
								// visibility is left alone before then.
								if(cursorLayer == null) {
									return;
								}
								try {
									cursorLayer.setVisibility(View.VISIBLE);
								} catch (Exception e) { }
							} else {
								if(webView != null) {
									try {
										webView.loadUrl("javascript:useExternalController(false)");
									}
									catch (Exception e) { }
								}
								
								if(cursorLayer == null) {
									return;
								}
								try {
									cursorLayer.setVisibility(View.GONE);
								} catch (Exception e) { }
							}
						}
					});
					try {
						Thread.sleep(5000);
					} catch (Exception e) { }
				}
			}
		};
		controllerChecker.start();
		
        // Cursor following
		Thread cursorFollower = new Thread() {
			public void run() {
				while(running && GLLiveActivity.instance == GLLiveActivity.this) {
					if(	Math.abs(hatX) == 1 || Math.abs(hatY) == 1 ||
						Math.abs(leftStickX) >= 0.3 ||
						Math.abs(leftStickY) >= 0.3 ||
						Math.abs(rightStickX) >= 0.3 ||
						Math.abs(rightStickY) >= 0.3) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (cursor == null) {
									return;
								}
								
								// Hat and both sticks add together, so pushing two of them the
								// same way moves the cursor faster.
								float newX = cursor.getX() + (hatX + leftStickX + rightStickX)*10;
								float newY = cursor.getY() + (hatY + leftStickY + rightStickY)*10;
								cursor.setX(newX);
								cursor.setY(newY);
								
								// These code below will take care of preventing the
								// cursor from going out of bounds.
								if (newX > screenWidth + 100 - cursor.getWidth()/2) {
									cursor.setX(screenWidth - cursor.getWidth()/2);
								}
								if (newX < 0 - cursor.getWidth()/2) {
									cursor.setX(0 - cursor.getWidth()/2);
								}
								if (newY > screenHeight + 100 - cursor.getHeight()/2) {
									cursor.setY(screenHeight - cursor.getHeight()/2);
								}
								if (newY < 0 - cursor.getHeight()/2) {
									cursor.setY(0 - cursor.getHeight()/2);
								}
							}
						});
					}
					try {
						Thread.sleep(30);
					} catch (Exception e) { }
				}
			}
		};
		cursorFollower.start();
	}
	
	@Override
	public void onDestroy()
	{
		// A newer instance that took over keeps the shared state and its threads.
		boolean current = GLLiveActivity.instance == this;
		if (current) {
			running = false;
		}
		// The views are torn down for every destroyed instance, including an older one being
		// replaced, while the shared flags above stay with the newer instance.
		webContainer.removeAllViews();
		webContainer.destroyDrawingCache();
		if(webView != null) {
			webView.destroy();
			webView.destroyDrawingCache();
			System.gc();
		}

		if (current) {
			GL2JNILib.isGLLiveActive = false;
		}
		super.onDestroy();
	}
	
    public void onPause()
    {
        super.onPause();
        // Cookie syncing pauses while the activity is in the background and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    public void onResume()
    {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        // Resuming reclaims the static instance, so the polling threads of any other instance end
        // at their next check.
        GLLiveActivity.instance = this;
    }
    
    public void onStop()
    {
    	super.onStop();
        // Stops caused by the screen turning off are skipped, so locking the device keeps the page
        // as it is.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {
        	stopped = true;
        	softKeyboard.submit();
        	// The web view is discarded only while the network-error dialog is up, so onStart can
        	// rebuild the page from scratch.
        	if(webClient.dialog != null) {
        		try {
        			webClient.dialog.dismiss();
        		} catch(Exception e) { }
        		webClient.dialog = null;
        		webClient.hasError = false;
        		webContainer.removeAllViews();
        		if(webView != null) {
        			webView.destroy();
        		}
        		webView = null;
        		System.gc();
        	}
        }
    }
    
    public void onStart()
    {
    	super.onStart();
        // After a screen-on stop, the page is rebuilt with popup=no on return.
        if (stopped) {
          openPage("&popup=no");
        }
        stopped = false;
    }
    
    private String buildQueryString(String ggiGame) {
		Device device = new Device();
		Locale loc = Locale.getDefault();
		int buildNumber = 0;

		try
		{
			PackageManager pm = GLLiveActivity.getActivityContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(GLLiveActivity.getActivityContext().getPackageName(), 0);
			buildNumber = pi.versionCode;
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			buildNumber = 0;
		}
		
        String queryString = "game="+Device.ValidateStringforURL(ggiGame)+
        "&network_country_ISO="+Device.ValidateStringforURL(Device.getNetworkCountryIso())+
        "&network_operator="+Device.ValidateStringforURL(Device.getNetworkOperator())+
        "&network_operator_name="+Device.getNetworkOperatorName()+
        "&sim_country_iso="+Device.ValidateStringforURL(device.getSimCountryIso())+
        "&sim_operator="+Device.ValidateStringforURL(device.getSimOperator())+
        "&sim_operator_name="+device.getSimOperatorName()+
        "&is_network_roaming="+device.isNetworkRoaming()+
        "&android_build_device="+Device.getDevice()+
        "&android_build_model="+Device.getPhoneModel()+
        "&supportswap=1"+"&supports_sms=1"+
        "&d="+ SUtils.GetSerialKey()+
        "&game_version=2.9.5"+
        "&lang="+Device.ValidateStringforURL(loc.getLanguage().toLowerCase());
        
        return queryString;
    }
    
    /**
     * On a worker thread, fetches a plain-text settings reply, downloads and caches the icon and
     * header images it names, and requests an orientation from the Portrait and Landscape flags.
     */
    private void loadSettings() {
    	new Thread(new Runnable() {
	    	public void run() {
	            String language = Locale.getDefault().getLanguage().toUpperCase();
	    		String UDID = Device.getDeviceId();
	    		String data = "";

	    		try {
	    			// A device id that parses as the number zero is swapped for the ANDROID_ID
	    			// setting; an id that is not numeric throws, and the catch keeps it as it is.
	    			long udidNumber = Long.parseLong(UDID);
	    			if (udidNumber == 0) {
	    				UDID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    			}
	    		} catch (Exception e) {
	    		}
	    		
	    		// Spaces are stripped after substitution, so a model such as "Nexus 5" is sent as
	    		// "Nexus5".
	    		data = getHttpResponse(onServer(settingsUrl).replace("UDID", UDID).replace("HDIDFV", Device.getHDIDFV()).replace("LANG", language).replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL)
	    				.replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE).replace("GGI_GAME",ggiGame).replaceAll(" ", ""));
	    		
	    		// The placeholder reply contains no known keys, so both flags stay false and the
	    		// landscape branch is used.
	    		if(data == null) {
	    			data = "null | no response | no connection";
	    		}
	    		// Expected lines look like "Portrait: YES" or "Icon: <url>"; after spaces are
	    		// removed, a value other than YES or NO leaves that flag unchanged.
	    		data = data.replace("Orientation:\n", "").replaceAll(" ", "");
	    		
	    		String [] settings = data.split("\n");
	    		boolean landscape = false, portrait = false;
	    		for(int i = 0; i < settings.length; i++) {
	    			if(settings[i].startsWith("Portrait:")) {
	    				if(settings[i].replace("Portrait:", "").equals("NO")) {
	    					portrait = false;
	    				} else if(settings[i].replace("Portrait:", "").equals("YES")) {
	    					portrait = true;
	    				}
	    			} else if(settings[i].startsWith("Landscape:")) {
	    				if(settings[i].replace("Landscape:", "").equals("NO")) {
	    					landscape = false;
	    				} else if(settings[i].replace("Landscape:", "").equals("YES")) {
	    					landscape = true;
	    				}
	    			} else if(settings[i].startsWith("Icon:")) {
	    				// Downloaded on this worker thread and saved as GLIcon.png, so a later
	    				// bridge popup can reload it from the cache.
	    				iconBitmap = fetchImage(settings[i].replace("Icon:", ""));
	    				if(iconBitmap != null) {
	    					saveToCache(iconBitmap, "GLIcon.png");
	    				}
	    			} else if(settings[i].startsWith("Header:")) {
	    				headerBitmap = fetchImage(settings[i].replace("Header:", ""));
	    				if(headerBitmap != null) {
	    					saveToCache(headerBitmap, "GLHeader.png");
	    				}
	    			}
	    		}
	    		
	    		// Both flags allow any rotation, portrait alone locks portrait, and every other
	    		// case is landscape; older releases get fixed landscape because the
	    		// sensor-landscape constant was added in Gingerbread.
	    		if(landscape && portrait) {
	    			orientationMode = MODE_BOTH;
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    		} else if(!landscape && portrait) {
	    			orientationMode = MODE_PORTRAIT;
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		} else if(landscape && !portrait) {
	    			orientationMode = MODE_LANDSCAPE;
	    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			} else {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    			}
	    		} else {
	    			orientationMode = MODE_LANDSCAPE;
	    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			} else {
	    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    			}
	    		}
	    	}
    	}).start();
    }
    
    private void loadLogin(String username, String password) {
    	loadWebPage("", username, password);
    }

	/**
	 * Sets the language index, chooses which credentials to use, fills the URL template, then
	 * replaces the web view and cursor overlay on the UI thread and starts loading.
	 */
	private void loadWebPage(final String newPage, String username, String password) {
        String language = Locale.getDefault().getLanguage().toUpperCase(); // EN, FR, DE, IT, ES
        String country = Locale.getDefault().getCountry();
        boolean found = false;
        for(int i = 0; i < LANG_CODES.length; i++) {
        	if(language.equals(LANG_CODES[i])) {
        		langIndex = i;
        		found = true;
        		break;
        	}
        }
        // Codes not listed map by hand; for example "pt" becomes "PT", which is not in LANG_CODES,
        // so index 8 (BR) is used, and any other unknown code falls back to English at 0.
        if(!found) {
        	if(language.equals("PT")) { // Special case, PT fits BR
        		langIndex = 8;
        	} else if(language.equals("ES")) { // Special case, ES fits SP
        		langIndex = 4;
        	} else if(language.equals("JA")) { // Special case, for Japanese
        		langIndex = 5;
        	} else if(language.equals("KO")) { // Special case, for Korean
        		langIndex = 6;
        	} else if(language.equals("CH") || language.equals("ZH")) { // Special case, for Simplified Chinese
        		langIndex = 7;
        	} else {
        		langIndex = 0;
        	}
        }
        
        // Three cases: both given means use them; only one given means blank both so no
        // credentials are sent; neither given means read the stored pair, which may be empty.
        loginFromForm = false;
        if(username != null && password != null) {
        	loginFromForm = true;
        	autoSave = true;
        } else if (username != null || password != null) {
        	username = "";
        	password = "";
        } else {
        	username = getUsername();
            password = getPassword();
            loginFromForm = true;
            autoSave = true;
        }
        
        
        String UDID = Device.getDeviceId();
        try {
			long udidNumber = Long.parseLong(UDID);
			if (udidNumber == 0) {
				UDID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
		}
        
        String cryptedUdid = Encrypter.crypt(UDID);
        
        currentUrl = onServer(gameUrl);
        currentUrl = currentUrl.replace("UDID", cryptedUdid);
        currentUrl = currentUrl.replace("HDIDFV", Device.getHDIDFV());
        currentUrl = currentUrl.replace("LANG", language);
        currentUrl = currentUrl.replace("COUNTRY", country);
        currentUrl = currentUrl.replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL);
		currentUrl = currentUrl.replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE);
		currentUrl = currentUrl.replace("GGI_GAME", ggiGame);
		currentUrl = currentUrl.replace("GAMEVERSION", gameVersion);
		currentUrl = currentUrl.replace("WIDTH", String.valueOf(screenWidth));
		currentUrl = currentUrl.replace("HEIGHT", String.valueOf(screenHeight));
		
		// Credentials are added only when both are non-empty; they are stored first so getUsername
		// and getPassword return them later, and they are sent encrypted.
		if (!username.equals("") && !password.equals("")) {
			saveUsername(username);
			savePassword(password);
			String cryptedUsername = Encrypter.crypt(username);
			String cryptedPassword = Encrypter.crypt(password);
			currentUrl += "&username=" + cryptedUsername;
			currentUrl += "&password=" + cryptedPassword;
		}
		
		if (quickLogin) {
			currentUrl += "&quicklogin=yes";
		} else {
			currentUrl += "&quicklogin=no";
		}
		
		// UTF-8 is always supported, so the catch leaves an empty value only in theory.
		String encodedTrophies = "";
		try {
			encodedTrophies = URLEncoder.encode(trophies, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		currentUrl += "&trophies=" + encodedTrophies;
		
		// The caller's fragment, such as "&scrollto=mywall" or "&popup=no", goes after trophies
		// and before the fixed type parameter.
		if(newPage != null) {
			currentUrl += newPage;
		}
		currentUrl += "&type=GOOGLEMP";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The flag set by setMPLogout adds ismplogout=yes to every page URL until getUserName
		// removes it after a remembered login.
		String mpLogout = settings.getString("mplogout", "");
		if ( mpLogout.equals("yes") ) {
			currentUrl += "&ismplogout=yes";
		}
		
		currentUrl += "&enc=1";
		// Spaces are removed from the whole URL, including the model name and the caller's
		// fragment.
		currentUrl = currentUrl.replaceAll(" ", "");
		// The old web view is removed and destroyed first, so only one web view and one GLIVE
		// bridge exist at a time.
		instance.runOnUiThread(new Runnable() {
	    	public void run() {
	    		if (webView != null) {
	    			try {
	    				webContainer.removeView(webView);
	    			} catch (Exception e) {
	    			}
	    			
	    			webView.destroy();
	    			webView = null;
	    			System.gc();
	    		}
	    		
		        // This subclass sends d-pad and gamepad buttons to the activity's key handlers
		        // instead of letting the page handle them.
		        webView = new KeyAwareWebView(GLLiveActivity.this);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				
			    webView.setFocusable(true);
			    webView.setWebViewClient(webClient);
			    // Page script reaches the GLIVE object, and onPageFinished calls its methods by
			    // name, so renaming them breaks that exchange.
			    webView.addJavascriptInterface(new GLiveJavascriptInterface(), "GLIVE");
			    // Returning true marks every console message as handled.
			    webView.setWebChromeClient(new WebChromeClient() {
			    	public boolean onConsoleMessage(ConsoleMessage cm) {
			    		String message = cm.message();
			    		if ( message.contains("insecure content") ) {
			    			
			    		}
			    		
			    		return true;
			    	}
			    });
				
				webView.setBackgroundResource(R.drawable.gl_background);
				// Kept hidden until onPageFinished sees a load without error, so a failed page
				// never shows.
				webView.setVisibility(View.INVISIBLE);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setSavePassword(false);
				webView.getSettings().setAppCacheEnabled(false);
				
				// Together with the cleared cache, every load fetches the page fresh from the
				// server.
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setLoadWithOverviewMode(true);
				}
				
				webView.clearCache(true);

				RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				webContainer.addView(webView, webviewParams);
				
		    	cursorLayer = new AbsoluteLayout(GLLiveActivity.this);
		    	cursorLayer.setBackgroundColor(Color.TRANSPARENT);
		    	// The layer is 100 px larger than the screen in each direction, matching the
		    	// overshoot margin allowed by the cursor thread.
		    	webContainer.addView(cursorLayer, screenWidth+100, screenHeight+100);
				cursor = new ImageView(GLLiveActivity.this);
				cursor.setImageResource(R.drawable.gl_cursor);
				// The cursor starts at the centre of the screen each time the page is rebuilt.
				AbsoluteLayout.LayoutParams alParam = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, screenWidth/2, screenHeight/2);
				
				// The cursor lives on its own layer above the web view, so it doesn't scroll with the page
				cursorLayer.addView(cursor, alParam);
				cursorLayer.setVisibility(View.GONE);
				// Checking here shows the cursor at once instead of waiting up to five seconds for
				// the controller thread.
				gamepad = findGamepad(InputDevice.SOURCE_JOYSTICK);
				if(gamepad != null) {
					cursorLayer.setVisibility(View.VISIBLE);
				}

				webView.loadUrl(currentUrl);
				webClient.showProgress();
			}
		});
	}
	
	/**
	 * The setting "glive.server" (a system property such as http://127.0.0.1:8080) moves the
	 * GLive URLs to another server; without it they stay as given.
	 */
	private static String onServer(String url) {
		String server = System.getProperty("glive.server");
		return server == null ? url : url.replace("https://livewebapp.vendor.example", server);
	}

	/**
	 * Blocking GET that joins the body's lines with "\n", including a final one; the body is read
	 * whatever the status code, and any exception yields null, which each caller replaces with its
	 * own value.
	 */
	private static String getHttpResponse(String url) {
		String response = null;
		BufferedReader responseFeed = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			
			HttpGet request = new HttpGet(url);
			HttpResponse responseGet = httpclient.execute(request);
			responseFeed = new BufferedReader(new InputStreamReader(responseGet.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			while ((line = responseFeed.readLine()) != null) {
				sb.append(line + "\n");
			}
			responseFeed.close();
			response = sb.toString();
		} catch (Exception ex) {
		} finally {
			try {
				responseFeed.close();
			} catch (Exception ex) {
			}
		}
		return response;
	}
	
	/**
	 * Page script calls these methods; the web view does not call them on the UI thread, which is
	 * why ShowKeyboard posts its work.
	 */
	private final class GLiveJavascriptInterface
	{
		@JavascriptInterface
		public void getUserId(String id) {
			// The id is persisted so getUserId_2 can return it after a restart.
			userId = id;
			SharedPreferences settings = SUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("user_id", userId);
			editor.commit();
		}
		
		@JavascriptInterface
		public void getLoginPage(String isOnLoginPage) {
			// When the page reports its login form, remembered credentials are wiped both in
			// memory and in DataSharing.
			if (isOnLoginPage.equals("yes")) {
				// Reset saved username and password
				savedUsername = "";
				savedPassword = "";
				saveUsername(null);
				savePassword(null);
			}
		}
		
		@JavascriptInterface
		public void ShowKeyboard(final String value, final String objectName, final String desc) {
			instance.runOnUiThread(new Runnable() {
				public void run() {
					softKeyboard.show(value, objectName, desc);
				}
			});
		}
		
		@JavascriptInterface
		public void getAutoLogin(String isRememberMe) {
			autoLogin = false;
			// Only the exact string "1" turns remember-me on.
			if (isRememberMe.equals("1")) {
				autoLogin = true;
			}
		}
		
		@JavascriptInterface
		public void getQuickLogin(String quickLogin) {
			// A "yes" closes the activity at once, with no question, after clearing the session
			// cookies.
			if (quickLogin.equals("yes")) {
				confirmExit(false);
			}
		}
		
		@JavascriptInterface
		public void getPassword(String userPass) {
			savedPassword = userPass;
		}
		
		@JavascriptInterface
		public void getUserName(String userName) {
			// Relies on getAutoLogin and getPassword having run first, which onPageFinished
			// requests in that order; the username is stored in lower case.
			savedUsername = userName.toLowerCase();
			if (autoLogin && !savedPassword.equals("")) {
				saveUsername(savedUsername);
				savePassword(savedPassword);

				SharedPreferences settings = SUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Removing the logout flag stops later page URLs from carrying ismplogout=yes.
				editor.remove("mplogout");
				editor.commit();
			}
		}
		
		@JavascriptInterface
		public void showPopupMessage(String message, boolean useDefaultTemplate) {
			// Falls back to the files that loadSettings cached when the in-memory images are
			// missing.
			if (iconBitmap == null) {
				iconBitmap = readFromCache("GLIcon.png");
			}
			if (headerBitmap == null) {
				headerBitmap = readFromCache("GLHeader.png");
			}
			GLLiveActivity.showPopupMessage(getActivityContext(), webContainer, message, useDefaultTemplate, iconBitmap, headerBitmap);
		}
	}
	
	public static Activity getActivityContext() {
		return GLLiveActivity.instance;
	}
	
	/**
	 * Blocking download that decodes the bytes into a bitmap; it yields null on any IOException,
	 * including a malformed address, and decodeStream itself returns null for data that is not an
	 * image.
	 */
	private static Bitmap fetchImage(String address){
	    Bitmap bmp = null;
	    try {
	    	URL url = new URL(address);
		    HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		    connection.setDoInput(true);
		    connection.connect();
		    InputStream input=connection.getInputStream();
		    bmp = BitmapFactory.decodeStream(input);
		    input.close();
		    connection.disconnect();
	    } catch (IOException e) {
	    	bmp = null;
	    }
	    return bmp;
	}
	
	private static boolean existsInCache(String filename) {
		File dir = SUtils.getContext().getCacheDir();
		File f = new File(dir, filename);
		return f.exists();
	}
	
	/**
	 * PNG is lossless, so the quality value of 100 has no effect; write errors are ignored and
	 * leave no file or a partial one.
	 */
	private static void saveToCache(Bitmap bmp, String filename) {
		try {
			File dir = SUtils.getContext().getCacheDir();
			File f = new File(dir, filename);
	   	    FileOutputStream out = new FileOutputStream(f);
	   	    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
	   	    out.close();
		} catch(Exception e) {
			
		}
	}
	
	private static Bitmap readFromCache(String filename) {
		Bitmap bmp = null;
		try {
			File dir = SUtils.getContext().getCacheDir();
			File f = new File(dir, filename);
			
			if (f.exists()) {
				FileInputStream fs = new FileInputStream(f);
				bmp = BitmapFactory.decodeStream(fs);
				fs.close();
			}
		} catch (Exception e) { }
		return bmp;
	}
	
	@SuppressWarnings("deprecation")
	private static void showPopupMessage(final Activity activity, final RelativeLayout container, final String message, final boolean useDefaultTemplate, final Bitmap icon, final Bitmap header) {
		new Thread(new Runnable() {
	    	public void run() {
	    		final RelativeLayout popup = new RelativeLayout(activity);
	    		activity.runOnUiThread(new Runnable() {
	    			public void run() {
	    				popup.setVisibility(View.INVISIBLE);
	    				float dp = activity.getResources().getDisplayMetrics().density;
	    				// Sizes scale by density; for example 326 × 56 dp becomes 652 × 112 px at
	    				// density 2.0.
	    				RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams((int)(326 * dp), (int)(56 * dp));
	    				popupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    				popupParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    				
	    				RelativeLayout relative = new RelativeLayout(activity);
	    				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)(326 * dp), (int)(50 * dp));
	    				relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    				popup.addView(relative, relativeParams);
	    				ImageView imageView = new ImageView(activity);
	    				TextView textView = new TextView(activity);
	    				
	    				if(useDefaultTemplate) {
	    					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	    					imageView.setPadding(
	    							(int)(10 * dp),
	    							(int)(10 * dp),
	    							(int)(10 * dp),
	    							(int)(10 * dp));
	    					// Fixed ids let the text be placed to the right of the icon inside the
	    					// same RelativeLayout.
	    					imageView.setId(54321);
	    					if(icon != null) {
	    						imageView.setImageBitmap(icon);
		    					RelativeLayout.LayoutParams imageViewParams = 
		    						new RelativeLayout.LayoutParams(
	    								(int)(50 * dp),
	    								(int)(50 * dp));
		    					imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    					imageViewParams.addRule(RelativeLayout.LEFT_OF, textView.getId());
		    					relative.addView(imageView, imageViewParams);
	    					}
	    				}
	    				textView.setText(message);
	    				textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    				textView.setGravity(Gravity.CENTER);
	    				textView.setTextColor(Color.WHITE);
	    				textView.setMaxLines(2);
	    				textView.setId(65432);
	    				
	    				if(header != null) {
	    					BitmapDrawable headerDrawable = new BitmapDrawable(header);
	    					relative.setBackgroundDrawable(headerDrawable);
	    				} else {
	    					// Without a header image the strip is black at alpha 175 of 255,
	    					// roughly 69% opaque.
	    					relative.setBackgroundColor(Color.argb(175, 0, 0, 0));
	    				}
	    				
	    				RelativeLayout.LayoutParams textParams;
	    				// The text gets 256 dp when an icon takes the left part of the 326 dp
	    				// strip, and 320 dp otherwise.
	    				if(useDefaultTemplate && icon != null) {
	    					textParams = new RelativeLayout.LayoutParams((int)(256 * dp), (int)(56 * dp));
	    				} else {
	    					textParams = new RelativeLayout.LayoutParams((int)(320 * dp), (int)(56 * dp));
	    				}
	    				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    				textParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
	    				textParams.setMargins(0, 0, 0, 0);
	    				relative.addView(textView, textParams);
	    				
	    				container.addView(popup, popupParams);
	    				
	    				AnimationSet popupAnim = new AnimationSet(true);
	    				
	    				Animation popupFadeAnim = new AlphaAnimation(0.0f, 1.0f);
						popupFadeAnim.setDuration(100);
						popupAnim.addAnimation(popupFadeAnim);
						
	    				// Starts one banner height above its place and slides down into view.
	    				Animation popupSlideAnim = new TranslateAnimation(
	    					Animation.RELATIVE_TO_SELF, 0.0f,
	    					Animation.RELATIVE_TO_SELF, 0.0f,
	    					Animation.RELATIVE_TO_SELF, -1.0f,
	    					Animation.RELATIVE_TO_SELF, 0.0f);
	    				popupSlideAnim.setDuration(500);
	    				popupAnim.addAnimation(popupSlideAnim);
	    				
	    				popup.setVisibility(View.VISIBLE);
	    				popup.startAnimation(popupSlideAnim);
	    			}
	    		});
    			// The banner stays on screen for about 3 s on this thread's timer, plus the slide
    			// times.
    			try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
    			activity.runOnUiThread(new Runnable() {
	    			public void run() {
	    				AnimationSet popupAnim = new AnimationSet(true);
	    				
	    				Animation popupFadeAnim = new AlphaAnimation(1.0f, 0.0f);
						popupFadeAnim.setDuration(100);
						popupAnim.addAnimation(popupFadeAnim);
						
	    				Animation popupSlideAnim = new TranslateAnimation(
		    				Animation.RELATIVE_TO_SELF, 0.0f,
		    				Animation.RELATIVE_TO_SELF, 0.0f,
		    				Animation.RELATIVE_TO_SELF, 0.0f,
		    				Animation.RELATIVE_TO_SELF, -1.0f);
	    				popupSlideAnim.setDuration(500);
	    				popupAnim.addAnimation(popupSlideAnim);
	    				
	    				// Fill-after keeps the banner in its slid-out position until the delayed
	    				// removal runs.
	    				popupSlideAnim.setFillAfter(true);
	    				popup.startAnimation(popupSlideAnim);
	    				// Removed once the slide-out has played.
	    				new Handler().postDelayed(new Runnable() {
	    					public void run() {
	    						container.removeView(popup);
	    					}
	    				}, popupSlideAnim.getDuration());
	    			}
	    		});
	    	}
		}).start();
	}
	
	/**
	 * With true, asks Yes or No and repeats the call with false on Yes; with false, ends the web
	 * session and finishes the activity.
	 */
	private void confirmExit(boolean showdialog) {
		if (showdialog) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE) {
						confirmExit(false);
					} else if(which == DialogInterface.BUTTON_NEGATIVE)	{
						try {
							dialog.dismiss();
						} catch(Exception e) { }
					}
				}
			};
			
			try {
				AlertDialog dlg = new AlertDialog.Builder(this)
					.setNegativeButton(getString(NO_TEXTS[langIndex]), dialogClickListener)
					.setPositiveButton(getString(YES_TEXTS[langIndex]), dialogClickListener)
					.setTitle("Vendor LIVE!")
					.setMessage(getString(getPackageName().equals(appPackage) ? EXIT_CONFIRM_TEXTS[langIndex] : B2G_CONFIRM_TEXTS[langIndex]))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning true swallows Search, Camera and Call while the dialog is
							// open; other keys, Back included, go on to the dialog.
							return keyCode == KeyEvent.KEYCODE_SEARCH 
								|| keyCode == KeyEvent.KEYCODE_CAMERA 
								|| keyCode == KeyEvent.KEYCODE_CALL;
						}
					})
					.create();
				// Touches outside the dialog don't dismiss it; only the buttons or Back close it.
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			} catch (Exception e) {
				
			}
		} else {
			CookieManager cookieManager = CookieManager.getInstance();
			// All cookies are removed and the session cookie for the portal host is also set
			// already expired, then synced so the next start begins logged out.
			cookieManager.removeAllCookie();
			String expire = "Tue, 6 Jun 2006 11:11:11 UTC";
			cookieManager.setCookie("livewebapp.vendor.example", "PHPSESSID=;expires=" +  expire + ";");
			CookieSyncManager.getInstance().sync();
	    	new Thread(new Runnable() {
		    	public void run() {
		    		// finish runs 500 ms later on a separate thread, so the caller, often a dialog
		    		// or bridge callback, returns first.
		    		try { Thread.sleep(500); } catch (Exception e) { }
		    		finish();
		    	}
	    	}).start();
		}
    }
    
	/**
	 * Decrypts the stored "pass-2" value and strips spaces; an absent value gives "", and any
	 * failure, including a null stored value, is caught and also gives "".
	 */
	public static String getPassword() {
    	if(DataSharing.getContext() == null) {
    		DataSharing.init(SUtils.getContext());
    	}
    	
    	String hidden = DataSharing.getSharedValue("pass-2");
    	String password = "";
    	
    	try {
	    	if(!hidden.equals("")) {
	    		password = Encrypter.decrypt(hidden).replaceAll(" ", "");
	    	}
    	} catch(Exception e) { }
    	
    	return password;
    }
    
    /**
     * Returns the cached user id, reading the stored "user_id" preference only when the cache is
     * empty.
     */
    public static String getUserId_2() { 	
    	if ( userId.equals("")) {
    		SharedPreferences settings = SUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    userId = settings.getString("user_id", "");
    	}
    	
    	return userId;
    }
    
	/**
	 * Same steps as getPassword, but for the "user-2" value.
	 */
	public static String getUsername() {
    	if(DataSharing.getContext() == null) {
    		DataSharing.init(SUtils.getContext());
    	}
    	
    	String hidden = DataSharing.getSharedValue("user-2");
    	String username = "";
    	
    	try {
	    	if(!hidden.equals("")) {
	    		username = Encrypter.decrypt(hidden).replaceAll(" ", "");
	    	}
    	} catch(Exception e) { }
    	
    	return username;
    }
	
	/**
	 * A null argument deletes the stored value instead of saving it, which is how the login-page
	 * and logout paths forget credentials.
	 */
	public static void savePassword(String password) {
		if(DataSharing.getContext() == null) {
			DataSharing.init(SUtils.getContext());
		}
		
		if(password != null) {
			DataSharing.setSharedValue("pass-2", Encrypter.crypt(password));
		} else {
			DataSharing.deleteSharedValue("pass-2");
		}
	}
	
	public static void saveUsername(String username) {
		if(DataSharing.getContext() == null) {
			DataSharing.init(SUtils.getContext());
		}
		
		if(username != null) {
			DataSharing.setSharedValue("user-2", Encrypter.crypt(username));
		} else {
			DataSharing.deleteSharedValue("user-2");
		}
	}
	
	/**
	 * Forgets the stored credentials and sets the flag that makes loadWebPage add ismplogout=yes.
	 */
	public static void setMPLogout() {
		saveUsername(null);
		savePassword(null);
		SharedPreferences settings = SUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("mplogout", "yes");
		editor.commit();
	}
	
	public static boolean isAutoLogin() {
		return autoLogin;
	}
    
    /**
     * On a worker thread, posts the stored credentials to the login script and, unless the reply
     * is "0", builds a banner from its Header, Icon and Message lines; the banner is shown at once
     * rather than through popupQueue.
     */
    public static void popupWelcomeUser(final Activity activity, final RelativeLayout container) {
    	new Thread(new Runnable() {
	    	public void run() {
	            String language = Locale.getDefault().getLanguage().toUpperCase();
	    		String UDID = Device.getDeviceId();
	    		String data = "";
	    		try {
	    			long udidNumber = Long.parseLong(UDID);
	    			if (udidNumber == 0) {
	    				UDID = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    			}
	    		} catch (Exception e) {
	    		}
	    		
	    		String queryUsername = "";
	    		String queryPassword = "";
	    		String username = GLLiveActivity.getUsername();
	    		String password = GLLiveActivity.getPassword();
	    		if (!username.equals("") && !password.equals("")) {
					try {
						queryUsername = URLEncoder.encode(username, "UTF-8");
						queryPassword = URLEncoder.encode(password, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
	    		
	    		// Unlike loadWebPage, credentials here are URL-encoded rather than encrypted, and
	    		// the game placeholder receives a fixed value instead of ggiGame.
	    		data = getHttpResponse(
					onServer(loginUrl)
					.replace("UDID", UDID)
					.replace("HDIDFV", Device.getHDIDFV())
					.replace("LANG", language)
					.replace("_USER_", queryUsername)
					.replace("_PASS_", queryPassword)
					.replaceAll(" ", "")
					.replace("GGI_GAME", "26539"));
	    		
	    		// A failed request counts as "0", so no banner appears.
	    		if(data == null) {
	    			data = "0";
	    		}
	    		
	    		// For example, the lines "Header: u1", "Icon: u2", "Message: Welcome back",
	    		// "Player" give the message "Welcome back\nPlayer"; a line without a key is
	    		// appended after a newline.
	    		if(!data.replaceAll("\n", "").equals("0")) {
	    			String [] parts = data.split("\\n");
	    			Bitmap iconPopup = null;
					Bitmap headerPopup = null;
					String messagePopup = "";
	    			for(int i = 0; i < parts.length; i++) {
	    				if(parts[i].startsWith("Header:")) {
	    					headerPopup = fetchImage(parts[i].replaceAll(" ", "").replaceAll("Header:", ""));
	    				} else if(parts[i].startsWith("Icon:")) {
	    					iconPopup = fetchImage(parts[i].replaceAll(" ", "").replaceAll("Icon:", ""));
	    				} else if(parts[i].startsWith("Message:")) {
	    					messagePopup += (parts[i].startsWith("Message: ") ? parts[i].replace("Message: ", "") : parts[i].replace("Message:", ""));
	    				} else {
	    					messagePopup += "\n" + parts[i];
	    				}
	    			}
	    			showPopupMessage(activity, container, messagePopup, true, iconPopup, headerPopup);
	    		}
	    	}
		}).start();
    }
    	
	/**
	 * Manages the loading spinner and the network-error dialog and routes the page's special
	 * links; one instance is shared by every web view.
	 */
	private class GLiveWebViewClient extends WebViewClient {
		/**
		 * progressDialog is non-null while the spinner shows, dialog is non-null while the error
		 * dialog is up, and hasError is set by onReceivedError and read in onPageFinished.
		 */
		ProgressDialog progressDialog = null;
		AlertDialog dialog = null;
		boolean hasError = false;
		
		public void showProgress() {
			// The null check keeps a single spinner even though both onPageStarted and loadWebPage
			// ask for one.
			if(progressDialog == null && !progressDisabled) {
				try {
					progressDialog = new ProgressDialog(GLLiveActivity.this);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(LOADING_TEXTS[langIndex]));
					// Cancelling with Back stops the load and closes the activity, unless the page
					// has shown its close button or an error is pending, in which case the error
					// dialog handles it.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if(webView != null) {
								webView.stopLoading();
							}
							if(!closeButtonSeen) {
								if(!hasError) {
									confirmExit(false);
								}
							}
						}
					});
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH 
								|| keyCode == KeyEvent.KEYCODE_CAMERA 
								|| keyCode == KeyEvent.KEYCODE_CALL;
						}
					});
					progressDialog.show();
				} catch(Exception e) {
					// show can throw when the activity window is gone; a null field lets a later
					// call try again.
					progressDialog = null;
				}
			}
		}
		
		public void hideProgress() {
			if(progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch(Exception e) { }
				progressDialog = null;
			}
		}
		
        public void onLoadResource(WebView view, String url) {
        	if (url.contains("shortlink.example/") || url.contains("201205igp.vendor.example/redir/")) {
        		if (url.contains("ctg=PLAY")) {
        			try {
		        		// For "...?ctg=PLAY&gameid=123&x=1" this cuts "gameid=123" and keeps
		        		// "123"; when "gameid" is missing, the start index is -1, substring
		        		// throws, and the id becomes "".
		        		int start = url.indexOf("gameid");
						int end = url.indexOf("&", start);
						end = end == -1 ? url.length() : end;
						pendingGameId = url.substring(start, end);
						pendingGameId = pendingGameId.replace("gameid=", "");
        			} catch (StringIndexOutOfBoundsException e) {
        				pendingGameId = "";
        			}
        		} else {
        			view.stopLoading();
        			openUrl(url);
        		}
        	} else if ( url.contains("wapshop.vendor.example") && lastUrl.contains("201205igp.vendor.example/redir/") ) {
        		view.stopLoading();
        		openUrl(lastUrl);
        		lastUrl = url;
        	} else if (url.contains("dl.vendor.example")) {
        		view.stopLoading();
        		openUrl(url);
        	} else {
        		if(url.startsWith("link:")) {
        			view.stopLoading();
        			openUrl(url.replace("link:", ""));
        		} else if(url.startsWith("market://")) {
        			view.stopLoading();
        			openUrl(url);
        		} else {
        			// Seeing this image means the page offers its own close control, which changes
        			// what cancelling the spinner does.
        			if(url.contains("close_but.png")) {
        				closeButtonSeen = true;
        			}
        		}
        	}
        	
        	// Recorded after every resource, so the shop check compares against the resource
        	// loaded just before.
        	lastUrl = url;
        }
        
        /**
         * When no error dialog is up, an errored load keeps the view hidden and shows Retry or
         * Exit, and a clean load shows the view; in every case the spinner is hidden and the
         * page's login state is pulled through the bridge.
         */
        public void onPageFinished(WebView view, String url) {
        	if(dialog == null) {
	        	if(hasError) {
	        		view.setVisibility(View.INVISIBLE);
		        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								GLiveWebViewClient.this.dialog = null;
								hasError = false;
								// Retry fetches the settings again and rebuilds the URL and web
								// view from scratch, not just reloading the old page.
								outerActivity().loadSettings();
								reloadPage(); // Rebuilding query string
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								confirmExit(false);
								break;
							}
						}
					};
					
					try {
						dialog = new AlertDialog.Builder(GLLiveActivity.this)
							.setTitle("Vendor LIVE!")
							.setPositiveButton(getString(RETRY_TEXTS[langIndex]), dialogClickListener)
							.setNegativeButton(getString(EXIT_TEXTS[langIndex]), dialogClickListener)
							.setMessage(getString(NET_ERROR_TEXTS[langIndex]))
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									confirmExit(false);
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									return keyCode == KeyEvent.KEYCODE_SEARCH 
										|| keyCode == KeyEvent.KEYCODE_CAMERA 
										|| keyCode == KeyEvent.KEYCODE_CALL;
								}
							}).show();
					} catch (Exception e) {
						dialog = null;
					}
	        	} else {
	        		view.setVisibility(View.VISIBLE);
	        		hasError = false;
	        	}
        	}
        	
        	hideProgress();
			// Cleared before the bridge calls so a remember-me value from a previous page can't
			// carry over.
			autoLogin = false;
        	// Each call passes a page variable to the bridge; getUserName needs the two calls
        	// before it to have set autoLogin and savedPassword.
        	view.loadUrl("javascript:window.GLIVE.getAutoLogin(isRememberMe)");
			view.loadUrl("javascript:window.GLIVE.getPassword(sPassword)");
			view.loadUrl("javascript:window.GLIVE.getUserName(sUserName)");
			view.loadUrl("javascript:window.GLIVE.getUserId(sUserId)");
			view.loadUrl("javascript:window.GLIVE.getQuickLogin(sQuickLogin)");
			view.loadUrl("javascript:window.GLIVE.getLoginPage(isOnLoginPage)");
			view.loadUrl(gamepad != null ? "javascript:useExternalController(true)" : "javascript:useExternalController(false)");
	    }

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgress();
		}
		
		/**
		 * The dialog itself is shown from onPageFinished, which the web view still calls after a
		 * failed load.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
        }
		
		/**
		 * Passes the error to the default handler, which cancels the load.
		 */
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
        
	    /**
	     * Handles custom schemes itself and loads every other URL into the same view; returning
	     * true means the web view never handles the navigation on its own.
	     */
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// "buy:", "user:" and "game:" links, and the ones below, are swallowed with no action.
	    	if(url.startsWith("buy:")) {
	    		return true;
	    	}
	    	
	    	if(url.startsWith("vnd.youtube:")) {
	    		openYoutube(url);
	    		return true;
	    	}
	    	
	    	if(url.startsWith("exit:")) {
	    		confirmExit(false);
	    		return true;
	    	}
	    	
	    	// "play:com.example.game?ref=1" becomes "com.example.game"; with no "?" indexOf gives
	    	// -1, substring throws, and the whole name is kept.
	    	if(url.startsWith("play:")) {
	    		String packageName = url.replace("play:", "");
	    		try {
	    			packageName = packageName.substring(0, packageName.indexOf('?'));
	    		} catch(Exception e) { }
    			launchGame(packageName);
    			return true;
	    	}
	    	
	    	if(url.startsWith("link:")) {
	    		openUrl(url.replace("link:", ""));
	    		return true;
	    	}
	    	if ( url.contains("wapshop.vendor.example") ) {
	    		openUrl(url);
	    		return true;
	    	}
        	
        	if(url.startsWith("user:")) {
    			return true;
        	}
        	
        	if(url.startsWith("game:")) {
    			return true;
        	}
        	
	    	if(url.startsWith("market://")) {
	    		openUrl(url);
	    		return true;
	    	}
	    	
			if(url.startsWith("amzn://")) {
				openUrl(url);
	    		return true;
			}
			
			if(url.startsWith("cstore://")) {
				openUrl(url);
	    		return true;
			}
			
			if(url.startsWith("skt:")) {
	    	}
	        
	        view.loadUrl(url);
	        return true;
	    }
	    
	    /**
	     * Lets the dialog listener inside onPageFinished reach the activity's private
	     * loadSettings.
	     */
	    final GLLiveActivity outerActivity() {
	        return GLLiveActivity.this;
	    }
	}
	
	/**
	 * Sends d-pad and gamepad button presses and releases to the activity's handlers before the
	 * input method or page see them, so they move the cursor instead of moving focus; other
	 * actions on those keys are consumed.
	 */
	class KeyAwareWebView extends WebView {
		public KeyAwareWebView(Context context) {
            super(context);
        }
		
		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			
			switch(event.getKeyCode()) {
			// These are the event codes we handle
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					return GLLiveActivity.this.onKeyDown(event.getKeyCode(), event);
				} else if(event.getAction() == KeyEvent.ACTION_UP) { 
					return GLLiveActivity.this.onKeyUp(event.getKeyCode(), event);
				}
				return true;
			default:
				break;
			}
			
			return super.dispatchKeyEventPreIme(event);
		}
	}
	
	private class KeyAwareLayout extends RelativeLayout {
        public KeyAwareLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            // Back-down is consumed, and Back-up first closes an open text-entry bar, then tries
            // to hide the system keyboard; if nothing was hidden it returns false, dispatch
            // continues, and the activity's onKeyUp asks about exiting.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                	if (softKeyboard.shown)
                	{
                		softKeyboard.submit();
                		return true;
                	}
                	
            		InputMethodManager imm = (InputMethodManager) GLLiveActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    return webView == null ? false : imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                } else {
                    return true;
                }
            }
            // Call and Camera never reach the page or the activity.
            if (event.getKeyCode() == KeyEvent.KEYCODE_CALL) {
            	return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
            	return true;
            }
            return super.dispatchKeyEventPreIme(event);
        }
	}
	
	/**
	 * Rebuilds the page from the stored credentials with no extra fragment.
	 */
	private void reloadPage() {
		openPage("");
	}
    
    /**
     * Passing null credentials makes loadWebPage use the stored pair.
     */
    private void openPage(String page) {
    	loadWebPage(page, null, null);
    }
    
    /**
     * Starts the given package's launcher activity; when there is no launch intent (a null intent
     * throws) or the start fails, and a game id is pending, it asks whether to show that game in
     * the page.
     */
    private void launcher(String packageName)
    {
		try
		{
		    PackageManager manager = getPackageManager();
		    Intent i = manager.getLaunchIntentForPackage(packageName);
		    i.addCategory(Intent.CATEGORY_LAUNCHER);
		    startActivity(i);
		}
		catch (Exception e)
		{
		    // we must have failed because the target application isn't installed

			if (!pendingGameId.equals("")) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							instance.runOnUiThread(new Runnable() {
								public void run() {
									if (webView != null) {
										// The id is passed into script as it stands, with no
										// quotes around it.
										webView.loadUrl("javascript:jumpToGame("+pendingGameId+")");
									}
								}
							});
						} 
						else if (which == DialogInterface.BUTTON_NEGATIVE) 
						{ 
							try { dialog.dismiss(); } catch(Exception e) { }
						}
						pendingGameId = "";
					}
				};
				
			    new AlertDialog.Builder(this)
			    .setNegativeButton(getString(NO_TEXTS[langIndex]), dialogClickListener)
			    .setPositiveButton(getString(YES_TEXTS[langIndex]), dialogClickListener)
			    .setTitle("Vendor LIVE!")
			    .setMessage(getString(INSTALL_GAME_TEXTS[langIndex]))
			    .setOnKeyListener(new DialogInterface.OnKeyListener() {
			    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			    		return keyCode == KeyEvent.KEYCODE_SEARCH 
			    			|| keyCode == KeyEvent.KEYCODE_CAMERA 
			    			|| keyCode == KeyEvent.KEYCODE_CALL;
			    	}
			    })
			    .show();
			}
		}
    }
    
    private void launchGame(String packageName) {
        launcher(packageName);
    }
    
    /**
     * Hands the URL to whichever outside app handles it; empty or null URLs and failures to start
     * are ignored.
     */
    private void openUrl(String url) {
    	if ((url != null) && (url.length() > 0))
		{
			try
			{
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			catch(Exception e)
			{
	
			}
		}
    }
    
    /**
     * When no installed app claims the "vnd.youtube:" scheme, the id after the scheme is moved
     * into a web watch-page URL instead.
     */
    private void openYoutube(String url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    	PackageManager packageManager = getPackageManager();
    	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

    	if(list.size() == 0) {
    	  intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", "")));
    	}

    	startActivity(intent);
    }
    
    /**
     * Refreshes the screen size, and when the device turns into an orientation the settings allow,
     * coming from the other one, closes the text-entry bar and may rebuild the page; nothing
     * reloads while the activity is stopped.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	screenWidth = display.getWidth();
    	screenHeight = display.getHeight();
    	
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		// Turning to landscape rebuilds for both MODE_LANDSCAPE and MODE_BOTH, while turning
    		// to portrait rebuilds only for MODE_BOTH, so MODE_PORTRAIT just closes the text-entry
    		// bar.
    		if (!stopped && lastOrientation == MODE_PORTRAIT && (orientationMode == MODE_LANDSCAPE || orientationMode == MODE_BOTH)) {
    			softKeyboard.submit();
    			if(orientationMode == MODE_BOTH || orientationMode == MODE_LANDSCAPE) {
    				openPage("&popup=no");
    			}
    		}
    		lastOrientation = MODE_LANDSCAPE;
    	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		if (!stopped && lastOrientation == MODE_LANDSCAPE && (orientationMode == MODE_PORTRAIT || orientationMode == MODE_BOTH)) {
    			softKeyboard.submit();
    			if(orientationMode == MODE_BOTH) {
    				openPage("&popup=no");
    			}
    		}
    		lastOrientation = MODE_PORTRAIT;
    	}

        super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * FIFO of pending trophy banners drained by at most one worker thread; show returns at once
	 * because showPopupMessage uses its own thread, so the 4 s sleep is what spaces the banners
	 * (about 0.5 + 3 + 0.5 s on screen each).
	 */
	private static class PopupQueue implements Runnable {
		class PopupEntry
		{
			Activity activity = null;
	        RelativeLayout layout = null;
	        String message = null;
	        boolean hasIcon = false;
			Bitmap icon = null;
			Bitmap header = null;
			
	        public PopupEntry(Activity activity, RelativeLayout layout,
	        		String message, boolean hasIcon, Bitmap icon, Bitmap header) {
                this.activity = activity;
                this.layout = layout;
                this.hasIcon = hasIcon;
                this.message = message;
                this.header = header;
                this.icon = icon;
	        }
	        public void show() {
	            showPopupMessage(activity, layout, message, true, icon, header);
	        }
		}
	    /**
	     * Guarded by this object's lock; it is true while a worker thread exists to drain the
	     * queue.
	     */
	    boolean running = false;
	    Queue<PopupEntry> queue = new LinkedList<PopupEntry>();
	    
	    public PopupQueue() {
	        
	    }
	    
	    public synchronized void enqueue(Activity activity, RelativeLayout layout, String message, boolean hasIcon,
	    		Bitmap icon, Bitmap header) {
	    	try {
	    		queue.offer(new PopupEntry(activity, layout, message, hasIcon, icon, header));
	    		// A worker starts only when none is running; later entries join the queue the
	    		// running worker is already draining.
	    		if (!running) {
	    			running = true;
		    		new Thread(this).start();
		    	}
	    	} catch(Exception e) {
	
	    	}
	    }
	    
	    // Can be run only by one thread: enqueue starts it only while none is running
	    public void run() {
	        while (true) {
	            PopupEntry entry;
	            synchronized (this) {
	                entry = queue.poll();
	                // Clearing the flag under the same lock as the empty poll means an entry added
	                // concurrently either gets polled here or starts a new worker.
	                if (entry == null) {
	                    running = false;
	                    return;
	                }
	            }
	            entry.show();
	            try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
				}
	        }
	    }
	}

	/**
	 * On every path, popupTrophy calls exactly one of these on the given activity's UI thread.
	 */
	public static interface TrophyCallback {
		void onTrophyLoaded(Activity activity, int trophyID);
		void onTrophyError(Activity activity, int trophyID, String errMsg);
	}
    
    /**
     * On a worker thread, fills the unlock URL, encrypts everything after "?", sends it as
     * data=…&enc=1&type=android, and turns a reply with header, icon and message into a queued
     * banner.
     */
    public static void popupTrophy(final Activity activity, final RelativeLayout container, final int trophyID, final TrophyCallback callback) {
    	new Thread(new Runnable() {
	    	public void run() {
	    		try {
		            String language = Locale.getDefault().getLanguage().toUpperCase();
		    		String UDID = Device.getDeviceId();
		    		String data = "";
		    		try {
		    			long udidNumber = Long.parseLong(UDID);
		    			if (udidNumber == 0) {
		    				UDID = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		    			}
		    		} catch (Exception e) {
		    		}
		    		
		    		String queryUsername = "";
		    		String queryPassword = "";
		    		String username = GLLiveActivity.getUsername();
		    		String password = GLLiveActivity.getPassword();
		    		if (!username.equals("") && !password.equals("")) {
						queryUsername = URLEncoder.encode(username, "UTF-8");
						queryPassword = URLEncoder.encode(password, "UTF-8");
					}
		    		
		    		String [] s_url_parts = onServer(trophyUrl).replace("NUMTROPHY", String.valueOf(trophyID))
	    				.replace("UDID", UDID)
	    				.replace("LANG", language)
	    				.replace("HDIDFV", Device.getHDIDFV())
	    				.replace("DEVICE_ANDROID", Build.MANUFACTURER + "_" + Build.MODEL)
	    				.replace("FIRMWARE_ANDROID", Build.VERSION.RELEASE)
	    				.replace("GGI_GAME", "26539")
	    				.replace("GAMEVERSION", gameVersion)
	    				.replace("_USER_", queryUsername)
	    				.replace("_PASS_", queryPassword)
	    				.replace("IGP_CODE", "TOHM")
	    				.replaceAll(" ", "")
	    				.split("[?]");
					// The template always contains one "?", so element 0 is the script address and
					// element 1 the whole query that gets encrypted.
					String url_part = s_url_parts[0];
					String enc_part = Encrypter.crypt(s_url_parts[1]);
					
					data = getHttpResponse(url_part + "?data=" + enc_part + "&enc=1&type=android");
		    		
		    		if(data == null) {
		    			data = "null";
		    		}
		    		
		    		// A reply of "0", a failed request, or the literal body "null" goes to
		    		// onTrophyError.
		    		if(!data.replaceAll("\n", "").equals("0") && !data.equals("null")) {
		    			String [] parts = data.split("\\n");
		    			Bitmap iconPopup = null;
						Bitmap headerPopup = null;
						String messagePopup = "";
						
		    			for(int i = 0; i < parts.length; i++) {
		    				if(parts[i].startsWith("Header:")) {
		    					// Cached images are used only after an earlier trophy succeeded;
		    					// images fetched here are written back to the cache each time.
		    					if (existsInCache("GLTrophyHeader.png") && !useCache) {
		    						headerPopup = readFromCache("GLTrophyHeader.png");
		    					} else {
			    					headerPopup = fetchImage(parts[i].replaceAll(" ", "").replaceAll("Header:", ""));
		    					}
		    					if (headerPopup != null) {
			    					saveToCache(headerPopup, "GLTrophyHeader.png");
		    					}
		    				} else if(parts[i].startsWith("Icon:")) {
		    					if (existsInCache("GLTrophyIcon.png") && !useCache) {
		    						iconPopup = readFromCache("GLTrophyIcon.png");
		    					} else {
			    					iconPopup = fetchImage(parts[i].replaceAll(" ", "").replaceAll("Icon:", ""));
		    					}
		    					if (iconPopup != null) {
			    					saveToCache(iconPopup, "GLTrophyIcon.png");
		    					}
		    				} else if(parts[i].startsWith("Message:")) {
		    					messagePopup += (parts[i].startsWith("Message: ") ? parts[i].replace("Message: ", "") : parts[i].replace("Message:", ""));
		    				} else {
		    					messagePopup += "\n" + parts[i];
		    				}
		    			}
		    			
		    			// All three parts are required; a message made only of spaces and newlines
		    			// counts as missing.
		    			if(iconPopup == null || headerPopup == null || messagePopup.replaceAll("\n", "").replaceAll(" ", "").equals("")) {
		    				activity.runOnUiThread(new Runnable() {
						    	public void run() {
		    						callback.onTrophyError(activity, trophyID, "Error parsing response: header, icon or message missing");
		    					}
		    				});
		    			} else {
		    				// From now on, later trophies read the cached images when the cache
		    				// files exist.
		    				useCache = false;
		    				popupQueue.enqueue(activity, container, messagePopup, true, iconPopup, headerPopup);
		    				activity.runOnUiThread(new Runnable() {
						    	public void run() {
		    						callback.onTrophyLoaded(activity, trophyID);
		    					}
		    				});
		    			}
		    		} else {
		    			activity.runOnUiThread(new Runnable() {
					    	public void run() {
		    					callback.onTrophyError(activity, trophyID, "Error: response \"0\" or null");
			    			}
			    		});
		    		}
	    		} catch (Exception e) {
    				activity.runOnUiThread(new Runnable() {
				    	public void run() {
    					// Any exception in the steps above, such as a failed encoding, also ends
    					// in onTrophyError, with its message included.
    					callback.onTrophyError(activity, trophyID, "Error: Unexpected exception occured( "+e.getMessage()+" )");
	    				}
		    		});
	    		}
	    	}
		}).start();
    }
    
	/**
	 * Returns the first input device whose source bits, with the class bits masked off, overlap
	 * type; the callers pass SOURCE_JOYSTICK.
	 */
	public InputDevice findGamepad(int type) {
		int[] inputDeviceIds = InputDevice.getDeviceIds();
		for (int inputDeviceId : inputDeviceIds) {
			InputDevice inputDevice = InputDevice.getDevice(inputDeviceId);
			
			// Devices named "ats_input" are not actual gamepads.
			if ((inputDevice.getSources() & ~InputDevice.SOURCE_CLASS_MASK & type) != 0
					&& !inputDevice.getName().contains("ats_input")) {
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					inputDevice.getDescriptor().contains("ats_input");
				}
				return inputDevice;
			}
		}
		return null;
	}
	
	/**
	 * Back always asks about exiting; B first closes the system keyboard and the text-entry bar
	 * when the keyboard was showing, and otherwise asks about exiting; the other gamepad buttons
	 * act on key-down, so their key-up is only consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
    		confirmExit(true);
			return true;
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return true;
		case KeyEvent.KEYCODE_BUTTON_B:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
            // hideSoftInputFromWindow returns true only when a keyboard was actually hidden.
            if(webView == null ? false : imm.hideSoftInputFromWindow(webView.getWindowToken(), 0))
            {
            	softKeyboard.submit();
            	return true;
            }
    		confirmExit(true);
    		return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

    /**
     * A, L1 and R1 tap at the cursor; the d-pad moves the cursor 10 px, and at the top or bottom
     * edge sends Page Up or Page Down to the web view instead.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_CAMERA:
			return true;
		
		case KeyEvent.KEYCODE_MENU: 	// ignore on tap
			// This is okay, onKeyUp gets called afterwards with isTracking() == true
			event.startTracking();
			return true;
		
		case KeyEvent.KEYCODE_BUTTON_A: 	// A
		case KeyEvent.KEYCODE_BUTTON_L1: 	// L1
		case KeyEvent.KEYCODE_BUTTON_R1: 	// R1
			simulateTap();
			return true;
		
		case KeyEvent.KEYCODE_DPAD_UP: // Up
			float newY = cursor.getY() - 10;
			
			// For example, with the cursor at y = 5, Up gives -5, so the page scrolls up and the
			// cursor stays put.
			if(newY >= 0) {
				cursor.setY(newY);
			} else {
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_PAGE_UP));
	    		webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_PAGE_UP));
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN: // Down
			newY = cursor.getY() + 10;
	    	
			if(newY <= screenHeight - cursor.getHeight()) {
				cursor.setY(newY);
			} else {
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_PAGE_DOWN));
	    		webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_PAGE_DOWN));
			}
	    	return true;
		case KeyEvent.KEYCODE_DPAD_LEFT: // Left
			float newX = cursor.getX() - 10;
			
			// Left and right stop at the screen edge and never scroll the page.
			if(newX >= 0)
				cursor.setX(newX);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT: // Right
			newX = cursor.getX() + 10;
			
			if(newX <= screenWidth - cursor.getWidth())
				cursor.setX(newX);
	    	return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKeyLongPress(keyCode, event);
		}
	}
	
    @Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
    	// Trackball events are consumed so they never reach the page.
    	return true;
    }

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
	   // Stores the axes for the cursor thread, which does the moving; every generic motion event
	   // is reported as handled.
	   leftStickX = event.getAxisValue(MotionEvent.AXIS_X);
	   leftStickY = event.getAxisValue(MotionEvent.AXIS_Y);
	   rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
	   rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ); 
	   hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
	   hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
	   
	   // A pressed trigger acts as a tap.
	   if(event.getAxisValue(MotionEvent.AXIS_BRAKE) >= 0.7 ||
		  event.getAxisValue(MotionEvent.AXIS_GAS) >= 0.7) {
		   simulateTap();
	   }
	   
	   return true;
	}
    
    private void simulateTap() {
    	// Sends a tap at the cursor's center to the web view.
    	try {
	        // Down and up share the same coordinates and timestamps, with the event time 100 ms
	        // after the down time, so the page sees a single tap.
	        long downTime = SystemClock.uptimeMillis();
	        long eventTime = SystemClock.uptimeMillis() + 100;
	        // The cursor layer and the web view both start at the container's top-left, so the
	        // cursor's coordinates map straight onto the web view.
	        float x = cursor.getX() + cursor.getWidth()/2;
	        float y = cursor.getY() + cursor.getHeight()/2;
	        int metaState = 0;
	        
	    	MotionEvent motionEvent = MotionEvent.obtain(
	            downTime,
	            eventTime,
	            MotionEvent.ACTION_DOWN,
	            x,
	            y,
	            metaState
	        );
	    	webView.dispatchTouchEvent(motionEvent);
	    	motionEvent = MotionEvent.obtain(
	            downTime,
	            eventTime,
	            MotionEvent.ACTION_UP, 
	            x, 
	            y, 
	            metaState
	        );
		    webView.dispatchTouchEvent(motionEvent);
		} catch(Exception e) { }
    }
    
    /**
     * A black bar at the top of the container with a text field and a Done button; show fills it
     * with the page field's value, and submit sends the text back through UpdateKeyboardInput and
     * removes the bar.
     */
    private class SoftKeyboard
    {
        private Context context;
        private KeyAwareLayout container;
        private boolean shown;
        private String text;
        private String inputName;
        RelativeLayout layout;
        EditText input;
        Button submitButton;

        SoftKeyboard(Context context, final KeyAwareLayout container) {
            this.context = context;
            this.container = container;
            shown = false;
            layout = new RelativeLayout(context);
            layout.setGravity(Gravity.CENTER);
			layout.setBackgroundColor(Color.BLACK);
			
            input = new EditText(context);
            input.setFocusable(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				   // Done, Next or Enter submits the text, the same as the button.
				   if (actionId == EditorInfo.IME_ACTION_DONE ||
					   actionId == EditorInfo.IME_ACTION_NEXT ||
					   event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					   submit();
					   return true;
				   }
				   return false;
				}
			});
			
            layout.addView(input);
			
			submitButton = new Button(context);
			// The label's language is fixed when the bar is built, from langIndex at that moment.
			submitButton.setText(context.getString(DONE_TEXTS[langIndex]));
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submit();
				}
			});
			layout.addView(submitButton);
        }
        
        public void submit() {
            // shown is cleared at once, so a second call before the posted UI work runs does
            // nothing.
            if (shown) {
                shown = false;
                
	    		instance.runOnUiThread(new Runnable() {
			    	public void run() {
			    		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		                container.requestFocus();
		                // Newlines are dropped, then backslashes doubled, then quotes escaped, so
		                // a"b\c becomes a\"b\\c and stays one JavaScript string literal; doing the
		                // quotes first would double their escaping backslashes.
		                text = input.getText().toString();
		                text = text.replaceAll("\n", "");
		                text = text.replace("\\", "\\\\");
		                text = text.replaceAll("\"", "\\\\\"");
		                if (webView != null) {
		                	webView.loadUrl("javascript:UpdateKeyboardInput(\""+text+"\", \""+inputName+"\")");
		                }
		                container.removeView(layout);
	    			}
	    		});
            }
        }
    	
    	/**
    	 * Ignored while already shown; the input type follows the field name, with password fields
    	 * masked and certain devices, matched by manufacturer and model, also getting the
    	 * multi-line flag.
    	 */
    	public void show(final String initialValue, String objectName, String desc)
        {
            if (shown) return;
            shown = true;
            text = (initialValue==null) ? "" : initialValue;
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if((Build.MANUFACTURER + "_" + Build.MODEL).toLowerCase().contains("kindle")) {
            	if (objectName.contains("password") ) {
            		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
    			} else {
    				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    			}
            } else {
            	if (objectName.contains("password") ) {
    				input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
    			} else if (objectName.contains("username") ) {
    				input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER );
    			} else {
    				input.setInputType( InputType.TYPE_CLASS_TEXT );
    			}
            }
    		inputName = objectName;
    		input.setHint(desc);
            input.setText(text);

            instance.runOnUiThread(new Runnable() {
		    	public void run() {
                    // The bar is added invisible, and after 215 ms it becomes visible, takes
                    // focus, opens the system keyboard and puts the caret at the end of the text.
                    layout.setVisibility(View.INVISIBLE);
                    
                    // The button takes 100 dp and the field the rest of the width; with density
                    // 2.0 and a 1280 px screen, the button is 200 px and the field 1080 px, both
                    // keyboardHeight tall.
                    int width = (int) (metrics.density * 100);
		            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth - width, keyboardHeight);
		            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		            lp.addRule(RelativeLayout.CENTER_VERTICAL);
	                
					input.setLayoutParams(lp);

                    lp = new RelativeLayout.LayoutParams(width, keyboardHeight);
		            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		            lp.addRule(RelativeLayout.CENTER_VERTICAL);
	                
					submitButton.setLayoutParams(lp);

		            lp = new RelativeLayout.LayoutParams(screenWidth, keyboardHeight);
		            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		            container.addView(layout, lp);
		            
					Thread thread = new Thread(new Runnable() {
			            public void run() {
			            	try { Thread.sleep(215); } catch (InterruptedException e) { }
				    		instance.runOnUiThread(new Runnable() {
				    			public void run() {
				    				layout.setVisibility(View.VISIBLE);
				    				input.requestFocus();
				    				InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(input, 0);
									input.setSelection(input.getText().length());
				    			}
				    		});
			            }
					});
					thread.start();
    			}
    		});
        }
    }
}
