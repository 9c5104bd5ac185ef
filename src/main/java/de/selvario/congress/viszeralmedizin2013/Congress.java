package de.selvario.congress.viszeralmedizin2013;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.Base64;

/**
 * Suppresses the lint warning for setJavaScriptEnabled, which addTab calls for every WebView tab.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Congress extends TabActivity {
	// Handler state values
	public static final int MESSAGE_DOWNLOAD_STARTED    = 1000;
	/**
	 * Codes 1000 to 1005 drive the PDF download dialog; handleMessage switches on msg.what, so
	 * each value only has to differ from every other code, including the 11xx resource codes.
	 */
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_COMPLETE   = 1001;
	public static final int MESSAGE_CONNECTING_STARTED  = 1004;
	public static final int MESSAGE_DOWNLOAD_CANCELED   = 1003;
	public static final int MESSAGE_ENCOUNTERED_ERROR   = 1005;
	/**
	 * Codes 11xx report the resource-update check; only MESSAGE_RES_DOWNLOAD_COMPLETE does more
	 * than show a toast.
	 */
	public static final int MESSAGE_RES_DOWNLOAD_STARTED    = 1100;
	public static final int MESSAGE_RES_UPTODATE    		= 1101;
	public static final int MESSAGE_RES_DOWNLOAD_COMPLETE   = 1102;
	public static final int MESSAGE_RES_ENCOUNTERED_ERROR   = 1103;
	
	// NotificationId
	public static final int NOTIFICATION_PUSH_ID  = 10;
	public static final int NOTIFICATION_ALARM_ID = 0;
	/**
	 * Cancelled in onDestroy whenever a resource-check thread was started.
	 */
	public static final int NOTIFICATION_DOWNLOAD_ID = 100;
	
	public static final int QRCODE_TAB      = 3;
	
	private String webview1StartPage;
	private String webview2StartPage;
	private String webview3StartPage;
	
	/**
	 * Set at the start of onCreate, so the anonymous listeners created later can reach the
	 * activity through it.
	 */
	private Congress self           = null;
	private TabHost tabhost         = null;
	private ImageView splashview    = null;
	private WebView webview1        = null;
	private WebView webview2        = null;
	private WebView webview3        = null;
	/**
	 * Bit mask of WebViews that finished a page: 1 for webview1, 2 for webview2, 4 for webview3;
	 * once bit 1 is set the splash image is hidden.
	 */
	private Integer connected       = 0;
	private ProgressDialog pdialog  = null;
	/**
	 * Base URL from the server_url resource; every prefix test that decides whether a link belongs
	 * to the site compares against it.
	 */
	private String server = "";
	/**
	 * Directory of the extracted site copy, ending in /files/; null when storage is not mounted or
	 * preparing the copy threw, which skips every local lookup so pages load from the server.
	 */
	private String sdCardFilesPath = "";
	private Thread downloaderThread = null;
	private Thread checkResourcesThread = null;
	/**
	 * Time in milliseconds of the last connection-error alert; onReceivedError shows at most one
	 * alert per 10 seconds.
	 */
	private long lastNoConnectionAlert = 0;
	private String registrationId = "";
	/**
	 * False between onPause and onResume; toasts and push-message dialogs are only shown while it
	 * is true.
	 */
	private boolean activityVisible = true;
	/**
	 * Time the last resource check started; 0 lets the first resume start one.
	 */
	private long lastUpdateCheck = 0;
	
	/**
	 * Background registration with the app server started by registerGCM; cleared in onPostExecute
	 * and cancelled in onDestroy.
	 */
	private AsyncTask<Void, Void, Void> registerTask;
	
	/**
	 * Created with the activity on the UI thread, so worker threads post messages here to touch
	 * dialogs and WebViews.
	 */
	public final MessageHandler messageHandler = new MessageHandler(this);
		
	/**
	 * Static nested handler holding the activity only through a WeakReference, so queued messages
	 * do not keep it reachable. It carries the state of the current PDF download: the URL recorded
	 * when connecting starts, the file name recorded when the transfer starts, and the one
	 * progress dialog shared by both phases.
	 */
	public static final class MessageHandler extends Handler {
		// Download variables
		String downloadUrl  = "";
		/**
		 * File name inside getPdfDirectory(); while it is empty, MESSAGE_DOWNLOAD_COMPLETE opens
		 * nothing.
		 */
		String downloadFile = "";
		/**
		 * At most one dialog exists at a time, since each phase dismisses the previous one before
		 * creating its own.
		 */
		private ProgressDialog downloaderProgressDialog = null;
		
		private final WeakReference<Congress> congressActivity;

		MessageHandler(Congress activity) {
			congressActivity = new WeakReference<Congress>(activity);
		}
		
		/**
		 * Hides, dismisses and clears the dialog; with no dialog it does nothing, so repeated
		 * calls are a no-op.
		 */
		public void dismissCurrentProgressDialog() {
            if (downloaderProgressDialog != null) {
            	downloaderProgressDialog.hide();
            	downloaderProgressDialog.dismiss();
            	downloaderProgressDialog = null;
            }
        }
		
	    /**
	     * Skips a null message and any message while the activity is paused.
	     */
	    public void displayMessage(String message) {
    		final Congress activity = congressActivity.get();
	    	
	        if (message != null && activity.activityVisible) {
	        	Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	        }
	    }		
		
		@Override
		public void handleMessage(Message msg) {
		    final Congress activity = congressActivity.get();
			String title; 
			String message;
			String tUrl;
			
			// Codes not listed below fall through the switch and are ignored.
			switch (msg.what) {
				case Congress.MESSAGE_RES_UPTODATE:
					displayMessage( activity.getString(R.string.download_resources_uptodate ));
					break;
					
				case Congress.MESSAGE_RES_DOWNLOAD_STARTED:
					displayMessage( activity.getString(R.string.download_resources_started));
					break;
					
				case Congress.MESSAGE_RES_DOWNLOAD_COMPLETE:
					// Announces completion, then refreshes each WebView: one still on its start
					// page is reloaded in place, any other is sent back to its start page, so the
					// freshly downloaded files replace what was shown.
					displayMessage( activity.getString(R.string.download_resources_complete));
					
					// Refresh all 3 webviews
					if( activity.webview1.getUrl().equals( activity.webview1StartPage ) )
						activity.webview1.reload();
					else
						activity.webview1.loadUrl(activity.webview1StartPage);
					
					if( activity.webview2.getUrl().equals( activity.webview2StartPage ) )
						activity.webview2.reload();
					else
						activity.webview2.loadUrl(activity.webview2StartPage);
					
					if( activity.webview3.getUrl().equals( activity.webview3StartPage ) )
						activity.webview3.reload();
					else
						activity.webview3.loadUrl(activity.webview3StartPage);
					break;
					
				case Congress.MESSAGE_RES_ENCOUNTERED_ERROR:
					displayMessage( activity.getString(R.string.download_resources_error));
					break;
					
				case Congress.MESSAGE_DOWNLOAD_STARTED: {
					// msg.arg1 is the total size used as the bar maximum and msg.obj the file
					// name; a message without a String obj shows no dialog and leaves downloadFile
					// unchanged.
					if (msg.obj != null && msg.obj instanceof String) {
						int maxValue     = msg.arg1;
						String fileName = (String) msg.obj;
	
						title   = activity.getString(R.string.progress_dialog_title_downloading);
						message = activity.getString(R.string.progress_dialog_message_prefix_downloading);
	
						// Dismiss previous dialog
						downloadFile = fileName;
						dismissCurrentProgressDialog();
						downloaderProgressDialog = new ProgressDialog(activity);
						downloaderProgressDialog.setTitle(title);
						downloaderProgressDialog.setMessage(message);
						downloaderProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						downloaderProgressDialog.setProgress(0);
						downloaderProgressDialog.setMax(maxValue);
	
						// Create cancel message
						Message newMsg = Message.obtain(this,
								MESSAGE_DOWNLOAD_CANCELED);
						// Cancelling the dialog by back key or outside touch sends
						// MESSAGE_DOWNLOAD_CANCELED to this handler, which interrupts the download
						// thread.
						downloaderProgressDialog.setCancelMessage(newMsg);
	
						// Show Progress dialog
						downloaderProgressDialog.setCancelable(true);
						downloaderProgressDialog.show();
					}
					break;
				}
					
				case Congress.MESSAGE_UPDATE_PROGRESS_BAR: {
					// arg1 is the absolute progress, not an increment; updates arriving after the
					// dialog was dismissed are dropped.
					if (downloaderProgressDialog != null) {
						int currentProgress = msg.arg1;
						downloaderProgressDialog.setProgress(currentProgress);
					}
					break;
				}
					
				case Congress.MESSAGE_DOWNLOAD_COMPLETE: {
					// Dismiss progress dialog
					dismissCurrentProgressDialog();
					
					// Opens the finished file from the PDF directory in any app that handles
					// application/pdf; when none is installed, downloadUrl is opened as a web page
					// behind the google_docs_url prefix instead.
					if( ! downloadFile.equals("") ) {
						File file = new File( activity.getPdfDirectory() + downloadFile);
						Uri path = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Open via Google-Docs
							Intent intentx = new Intent(
									Intent.ACTION_VIEW);
							intentx.setDataAndType(Uri.parse(activity
									.getString(R.string.google_docs_url)
									+ downloadUrl), "text/html");
							activity.startActivity(intentx);
						}
					}
					break;
				}
					
				case Congress.MESSAGE_DOWNLOAD_CANCELED: {
					// Interrupts the activity's current download thread; the dialog's cancel
					// message also lands here.
					if (activity.downloaderThread != null)
						activity.downloaderThread.interrupt();
	
					// Dismiss the progress dialog
					dismissCurrentProgressDialog();
	
					// And Toast...
					displayMessage(activity.getString(R.string.user_message_download_canceled));
					break;
				}
					
				case Congress.MESSAGE_CONNECTING_STARTED: {
					// msg.obj is the URL being fetched; it is kept in downloadUrl before the
					// spinner appears so later fallbacks can reuse it.
					if (msg.obj != null && msg.obj instanceof String) {
						String url = (String) msg.obj;
	
						// Truncate the url
						downloadUrl = url;
						tUrl = "";
						if (url.length() > 16) {
							tUrl = url.substring(0, 15);
							tUrl += "...";
						}
	
						title   = activity.getString(R.string.progress_dialog_title_connecting);
						message = activity.getString(R.string.progress_dialog_message_prefix_connecting);
	
						// Dismiss previous dialog
						dismissCurrentProgressDialog();
						downloaderProgressDialog = new ProgressDialog(activity);
						downloaderProgressDialog.setTitle(title);
						downloaderProgressDialog.setMessage(message);
						downloaderProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// The size is unknown while connecting, so a spinner is shown until
						// MESSAGE_DOWNLOAD_STARTED replaces it with a horizontal bar.
						downloaderProgressDialog.setIndeterminate(true);
	
						// Create cancel message
						Message newMsg = Message.obtain(this,
								MESSAGE_DOWNLOAD_CANCELED);
						downloaderProgressDialog.setCancelMessage(newMsg);
	
						// Show Progress dialog
						downloaderProgressDialog.show();
					}
					break;
				}
					
				case Congress.MESSAGE_ENCOUNTERED_ERROR: {
					// Only an error carrying a String obj is acted on; it falls back to opening
					// the stored downloadUrl online, and the obj text itself is not displayed.
					if( msg.obj != null && msg.obj instanceof String ) {
						// Dismiss the progress dialog
						dismissCurrentProgressDialog();

						// Open via Google-Docs
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType( Uri.parse(activity.getString(R.string.google_docs_url) + downloadUrl), "text/html");
						activity.startActivity(intent);
					}
					break;
				}
			}
		}
	};
	 
	/**
	 * Returns the app-private data directory, but only while external storage is mounted, else
	 * null, which makes onCreate skip the asset copy. The copy lands in its files subfolder, the
	 * path getResourceDirectory returns.
	 */
	public String getDataDirectory() {
		String directory = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			directory = this.getDir("data", Context.MODE_PRIVATE).getPath();
		}
		return directory;
	}

	/**
	 * Path of the extracted copy with a trailing slash. With override true it ignores the storage
	 * state, which is how the URL rewriting uses it, so its prefix tests and substring offsets
	 * never work on null.
	 */
	public String getResourceDirectory(boolean override) {
		String directory = null;
		if (override) {
			directory = this.getDir("data", Context.MODE_PRIVATE).getPath() + "/files/";
		} else if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			directory = this.getDir("data", Context.MODE_PRIVATE).getPath() + "/files/";
		}
		return directory;
	}
	
	/**
	 * Sibling tmpfiles/ folder next to files/; null when storage is not mounted.
	 */
	public String getResourceTempDirectory() {
		String directory = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			directory = this.getDir("data", Context.MODE_PRIVATE).getPath() + "/tmpfiles/";
		}
		return directory;
	}
	
	// PDFs stay on the sd card, where a viewer app can read them
	public String getPdfDirectory() {
		// Unlike the other directories this one is on external storage under the package name,
		// checks no mount state, and ends in a slash so a bare file name can be appended.
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/" + this.getPackageName() + "/files/pdf/";
	}
	
	// Return correct url from the app's files
	private String getRealUrl(String url) {
		if( url.startsWith("file://") ) {
			// check if exists in the app's files...
			File f = new File( url.substring(7) );
			if( ! f.exists() && url.startsWith( getResourceDirectory(true), 7) ) {
				// local file cannot be read, try the server url instead
				url = server + url.substring( 7 + getResourceDirectory(true).length() );
			}
		}
		else if( url.startsWith(server) && sdCardFilesPath != null) {
			String alternateUrl = url.substring( server.length() );
			
			// If it is available in the app's files, load it from there
			File f = new File( sdCardFilesPath + alternateUrl );
			if( f.exists() ) {
				url = "file://" + sdCardFilesPath + alternateUrl;
			}
			else {
				// check if the page is referenced by page= and lang=
				UrlQuerySanitizer uqs = new UrlQuerySanitizer();
			    uqs.setAllowUnregisteredParamaters(true);
			    uqs.parseUrl(url);
			    
			    // Pages addressed by query parameters map to files named lang-page.html;
			    // ?page=program&lang=de looks for de-program.html, and a search parameter is
			    // carried over as ?search= on the file URL. Without both page and lang the server
			    // URL stays.
			    String page = uqs.getValue("page");
			    String lang = uqs.getValue("lang");
			    
			    if( page != null && lang != null ) {
			    	alternateUrl = lang + "-" + page + ".html";
			    	
			    	File localFile = new File( sdCardFilesPath + alternateUrl );
					if( localFile.exists() ) {
						String search = uqs.getValue("search");
						
						if( search != null ) 
							alternateUrl += "?search=" + search;
						
			    		url = "file://" + sdCardFilesPath + alternateUrl;
			    	}
			    }
			}
		}
		
		return url;
	}
	
	/**
	 * Activity-private preferences opened in onCreate; they hold alarm texts keyed by alarm id,
	 * webstorage_ entries, firstLaunch, ask_notification and last_push_message. The push checkbox
	 * lives in the default preferences instead.
	 */
	private SharedPreferences preferences;
	
	public void setAlarm(String id, String timestamp, String message) {
		long timeInMillis = Long.parseLong(timestamp) * 1000;
		
		try {
			AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			
			// Create the pending intent
			Intent intent = new Intent(this, CongressAlarmReceiver.class);
			// The alarm id becomes the intent action, which keeps PendingIntents of different
			// alarms apart although all use request code 0; removeAlarm builds an equal intent to
			// reach the same one.
			intent.setAction(id);

			// The message arrives Base64-encoded in a URL path segment and is decoded as UTF-8;
			// removeAlarm deletes the same key. A decoding error lands in the silent catch and no
			// alarm is set.
			String decoded = new String(Base64.decode(message.toCharArray()), "UTF-8");
			
			// Store the message in the preferences
			Editor editor = preferences.edit();
			editor.putString(id, decoded);
			editor.commit();
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT );

			alarmMgr.set( AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent );
		}
		catch( Exception ex ) {
			// Silent
		}
	}
	
	/**
	 * Deletes the stored text and cancels the alarm matching the same receiver and action; an
	 * unknown id just removes nothing.
	 */
	public void removeAlarm(String id) {
		try {
			AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			
			// Create the pending intent
			Intent intent = new Intent(this, CongressAlarmReceiver.class);
			intent.setAction(id);
			
			// Remove from the preferences
			Editor editor = preferences.edit();
			editor.remove(id);
			editor.commit();
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT );
			alarmMgr.cancel(pendingIntent);
		}
		catch( Exception ex ) {
			// Silent
		}
	}
	
	public void readWebData(String type) {
		// Missing entries default to the text null and a timestamp of 0, so the page script always
		// receives two strings.
		String data = preferences.getString("webstorage_" + type, "null");
		String ts   = preferences.getString("webstorage_" + type + "_timestamp", "0");
		
		String script = "javascript:initWebData('" + escapeJsString(type) + "', '" + escapeJsString(data) + "', Number('" + escapeJsString(ts) + "'))";
		
		// Only views showing local files or server pages receive the call, so other sites never
		// see the stored data.
		if( webview1.getUrl().startsWith("file://") || webview1.getUrl().startsWith(server) ) webview1.loadUrl(script);
		if( webview2.getUrl().startsWith("file://") || webview2.getUrl().startsWith(server) ) webview2.loadUrl(script);
		if( webview3.getUrl().startsWith("file://") || webview3.getUrl().startsWith(server) ) webview3.loadUrl(script);
	}
	
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c < 128 && Character.isLetterOrDigit(c)) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	
	/**
	 * Saves data and timestamp exactly as given, then calls readWebData so every eligible view
	 * receives the new value, not only the one that stored it.
	 */
	public void storeWebData(String type, String data, String timestamp) {
		Editor editor = preferences.edit();
		editor.putString("webstorage_" + type, data);
		editor.putString("webstorage_" + type + "_timestamp", timestamp);
		editor.commit();
		
		// Reread all webdata in the webviews...
		readWebData(type);
	}
	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// For push messages
		GCMRegistrar.checkDevice(this);
		// Both checks must pass before GCMRegistrar is used later in registerGCM.
		GCMRegistrar.checkManifest(this);

		// Initialize activity
		self = this;
		downloaderThread = null;
		
		// Get the tabhost
		tabhost = getTabHost();
		
		// Get the webviews
		splashview    = (ImageView) findViewById(R.id.splashview);
		webview1      = (WebView)findViewById(R.id.webview1);
		webview2      = (WebView)findViewById(R.id.webview2);
		webview3      = (WebView)findViewById(R.id.webview3);
		
		// server and sdCardFilesPath must be set before getRealUrl and the web view client run.
		server = getString( R.string.server_url );
		sdCardFilesPath = getResourceDirectory(false);
		
		// Opened before the first-launch check and before any listener can read it.
		preferences = getSharedPreferences("", Context.MODE_PRIVATE);
		
		// Allow cookies, also for file:// pages
        CookieSyncManager.createInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            CookieManager.setAcceptFileSchemeCookies(true);
        }
        
        // The order of these calls fixes the tab indices: home 0, myschedule 1, maps 2, then
        // qrcode 3, which QRCODE_TAB relies on, and settings 4.
        addTab( "home", R.string.tab_home, R.drawable.tab_home, R.id.webview1 );
        addTab( "myschedule", R.string.tab_myschedule, R.drawable.tab_myschedule, R.id.webview2 );
        addTab( "maps", R.string.tab_maps, R.drawable.tab_maps, R.id.webview3 );
        
        // Created once and captured by the tab-change listener: selecting the qrcode tab starts
        // the scanner, whose result arrives in onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        setupQRCodeView( integrator );
        
        TabSpec tabSpec = getPreferencesTab(); 
        tabhost.addTab(tabSpec);
		
		tabhost.setCurrentTab(0);
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if( tabId.equals("qrcode") ) integrator.initiateScan();
			}
		});
	    
		// Extract the assets on first launch
		boolean assetsOverride = preferences.getBoolean("firstLaunch",true);
			
		if( assetsOverride ) {
			Editor editor = preferences.edit();
			editor.putBoolean("firstLaunch", false);
			editor.commit();
		}
		
		try {
			if (sdCardFilesPath != null) {
				// Check if it is installed in the app's files..
				File files = new File(sdCardFilesPath );
				// A missing resource directory forces a fresh copy even when firstLaunch is
				// already false.
				if( !files.isDirectory() ) {
					files.mkdirs();
					assetsOverride = true;
				}
			}
			
			if (assetsOverride) {
				// Copy all files from the assets directory
				String path = getDataDirectory();
				if(path != null) copyFileOrDir( "files", path );
			}
		}
		catch( Exception ex ) {
			// Any failure while preparing the copy switches to server-only loading for this
			// session.
			sdCardFilesPath = null;
			
			Log.e("PreparingSDCard", "exception", ex );
		}
		
		// Resolved after the copy, so a freshly extracted start file is used instead of the server
		// URL.
		webview1StartPage = getRealUrl(server + getString(R.string.tab_home_url));
		webview2StartPage = getRealUrl(server + getString(R.string.tab_myschedule_url));
		webview3StartPage = getRealUrl(server + getString(R.string.tab_maps_url));
		
		// Each tab indicator gets a touch listener. On ACTION_UP over the tab already selected,
		// that tab's WebView returns to its start page and the touch is consumed; otherwise it
		// passes on and the TabHost switches tabs as usual.
		int numberOfTabs = tabhost.getTabWidget().getChildCount();
		for( int t=0; t<numberOfTabs; t++ ) {
			tabhost.getTabWidget().getChildAt(t).setOnTouchListener(new View.OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			        if(event.getAction() == MotionEvent.ACTION_UP) {
				    	String currentSelectedTag = self.getTabHost().getCurrentTabTag();
			        	String currentTag = (String)v.getTag();
		            	
			        	if( currentSelectedTag.equals(currentTag) ) {
			        		self.getTabHost().setCurrentTabByTag( currentTag );
	                    	// Go to the tab-home
	                    	String newSelectedTabTag = self.getTabHost().getCurrentTabTag();
	                    	if( newSelectedTabTag.equals("home") ) webview1.loadUrl(webview1StartPage);
	                    	else if( newSelectedTabTag.equals("myschedule") ) webview2.loadUrl(webview2StartPage);
	                    	else if( newSelectedTabTag.equals("maps") ) webview3.loadUrl(webview3StartPage);
			            	
	                    	// Return true to not open the current tab...
	                    	return true;
			        	}
			        	
						// When leaving the settings tab, the push checkbox is reread and
						// registration is brought in line only if it changed.
						if( currentSelectedTag.equals("settings") ) {
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
							boolean checkboxPreference = settings.getBoolean("checkbox_push_preference", false);
						
							if( checkboxPreference != self.checkboxPreference ) {
								self.checkboxPreference = checkboxPreference;
								registerGCM();
							}
						}
			        }
			        return false;
			    }
			});
		}
                    
		webview1.loadUrl(webview1StartPage);
		webview2.loadUrl(webview2StartPage);
		webview3.loadUrl(webview3StartPage);
		
		// Created but not shown here: onTouchEvent shows it when the splash is dismissed, and
		// onPageFinished hides it once webview1 finishes. Its key listener forwards keys to
		// onKeyDown, so back still sends the task to the background.
		pdialog = new ProgressDialog(tabhost.getContext());
	    pdialog.setMessage( getString(R.string.loading) );
	    pdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {    
	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	        	return self.onKeyDown(keyCode, event);
	        }
	    });
	    
		// Receives in-app push broadcasts; unregistered in onDestroy.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		registrationId = GCMRegistrar.getRegistrationId(this);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( this );
		// Seeds the cached state, so later comparisons only react to changes made after start.
		checkboxPreference = settings.getBoolean("checkbox_push_preference", false);
	}
	
	/**
	 * Builds the qrcode indicator from the shared tab_indicator layout; the view's tag equals the
	 * tab tag, which the touch listener compares with the current tab tag.
	 */
	private TabSpec getQRCodeTab() {
		TabSpec spec = getTabHost().newTabSpec("qrcode");
        
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        tabIndicator.setTag("qrcode");
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText( getString(R.string.tab_qr) );           
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);

        icon.setImageResource( R.drawable.tab_qr );
        spec.setIndicator(tabIndicator);
        
        return spec;
    }
	
	private void setupQRCodeView( IntentIntegrator integrator ) {
		TabSpec spec = getQRCodeTab();
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new QRCodeView(self);
			}
		});
		tabhost.addTab(spec);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult gives null for results that are not from the scanner, and
		// getContents is null when the scan was cancelled; either way nothing loads. The tab
		// always returns to home afterwards.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);   
		if (scanResult != null) {
			String result = scanResult.getContents();
			if( result != null ) {
				// Handle successful scan... Check if it is a valid question ... paperchase-question-(\d+)
				Pattern pattern = Pattern.compile("(.*?)(paperchase-question-(\\d+))(.*?)");
				Matcher matcher = pattern.matcher(result);
				if( matcher.matches() ) {
					String questionId = matcher.group(3);
					String questionUrl = getString(R.string.qrcode_url).replaceFirst("####", questionId);
					
					webview1.loadUrl( server + questionUrl );
				}
				else {
					webview1.loadUrl( server + getString(R.string.qrcode_not_found_url) );
				}
			}
		}
		
		tabhost.setCurrentTab(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never finishes the activity; it moves the whole task to the background so the
		// WebViews keep their pages. Other keys get the default handling.
		boolean result = true;
		
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	self.moveTaskToBack(true);
	    }
	    else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savesInstanceState) {
		super.onSaveInstanceState(savesInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Until the first-run dialog has been shown, registration waits for the user's choice;
		// afterwards every start applies the cached checkbox to registration.
		boolean firstRun = preferences.getBoolean("ask_notification", true);
		if( firstRun ) {
			showFirstRun();
		}
		else {
			registerGCM();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first so toasts and push dialogs are suppressed while paused; cookie syncing
		// stops until resume.
		activityVisible = false;
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		activityVisible = true;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        
		CookieSyncManager.getInstance().startSync();
		
		// Check for resource updates at most every 15 minutes
		if( System.currentTimeMillis() - lastUpdateCheck > 900000 && sdCardFilesPath != null && activeNetwork != null ) {
	        boolean start = true;
	        try {
				if( checkResourcesThread != null && checkResourcesThread.isAlive()) {
			 		start = false;
			 	}
			 	
	        	if( start ) {
					checkResourcesThread = new CheckResourcesThread(self);
					checkResourcesThread.start();
	        		lastUpdateCheck = System.currentTimeMillis();
	        	}
	        }
	        catch( Exception ex ) { }
		}
		
		// The settings screen may have changed the push checkbox while paused; only a change
		// triggers registerGCM.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
		boolean checkboxPreference = settings.getBoolean("checkbox_push_preference", false);
	
		if( checkboxPreference != self.checkboxPreference ) {
			self.checkboxPreference = checkboxPreference;
			registerGCM();
		}
		
		String pushMsg = preferences.getString("last_push_message", "");
		// A stored last_push_message is shown once and then removed, so it does not reappear on
		// the next resume.
		if( ! pushMsg.equals("") ) {
			new AlertDialog.Builder(self)
			.setCancelable(true)
			.setMessage(pushMsg)
            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).show();
			
			Editor editor = preferences.edit();
			editor.remove("last_push_message");
			editor.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops what the activity owns: both worker threads, the update notification, open dialogs
		// and a pending registration task.
		if (downloaderThread != null)
			downloaderThread.interrupt();

		if (checkResourcesThread != null) {
			checkResourcesThread.interrupt();
			
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(Congress.NOTIFICATION_DOWNLOAD_ID);
		}
		
		messageHandler.dismissCurrentProgressDialog();
		if( pdialog != null ) {
			pdialog.dismiss();
			pdialog = null;
		}

		if (registerTask != null) {
			registerTask.cancel(true);
		}
		
		// unregisterReceiver throws for a receiver that is not registered, so both calls are
		// wrapped and errors ignored.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		}
		catch( Exception ex ) { }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first touch while the splash is visible hides it, shows the loading dialog, offers
		// the first-run dialog and consumes the touch; later touches are not consumed.
		boolean donothing = false;
		
		if( splashview.getVisibility() == View.GONE ) donothing = false;
		else {
			splashview.setVisibility(View.GONE);
			pdialog.show();
			
			showFirstRun();
			
			donothing = true;
		}
		
		return donothing;
	}
	
	/**
	 * Adds a tab whose content is an existing WebView from the layout and configures that view:
	 * transparent background, the shared client, JavaScript and file access for the local copy, no
	 * HTTP cache, and DOM storage. The tag is also stored on the indicator view for the touch
	 * listener.
	 */
	private void addTab( String tag, int title, int icon, int webViewId ) {
		final TabHost tabhost = getTabHost();

		// Create the tabspec for the tabhost
		TabSpec spec = tabhost.newTabSpec(tag);
		
        // Create a view for the tab
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        tabIndicator.setTag(tag);
        TextView titleView = (TextView) tabIndicator.findViewById(R.id.title);
        titleView.setText( getString(title) );           
        ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
        iconView.setImageResource( icon );
                
        spec.setIndicator(tabIndicator);
        spec.setContent( webViewId );
        // add tab
        tabhost.addTab(spec);
        
        WebView webview = (WebView) findViewById( webViewId );
        webview.setBackgroundColor(0x00000000);
        
        webview.setWebViewClient(new CongressWebViewClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Every server page is fetched from the network rather than from the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        webSettings.setDomStorageEnabled(true);
		webSettings.setDatabasePath(webview.getContext().getFilesDir().getPath() + "/databases/");
	}
	
	/**
	 * Recursively copies an asset path into sdcardPath keeping its relative path, so
	 * files/css/a.css ends up at sdcardPath/files/css/a.css. AssetManager.list returns an empty
	 * array for a plain file, which is copied; a directory is created and each child handled in
	 * turn. An empty asset folder is thus opened as a file, and that error is logged.
	 */
	private void copyFileOrDir(String path, String sdcardPath) {
		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path, sdcardPath);
			} else {
				String fullPath = sdcardPath + "/" + path;
				File dir = new File(fullPath);
				// mkdir creates one level only, which is enough because the recursion creates each
				// parent first.
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					copyFileOrDir(path + "/" + assets[i], sdcardPath);
				}
			}
		} catch (IOException ex) {
			Log.e("CopyAssetsToSDCard", "I/O exception", ex);
		}
	}

	/**
	 * Streams one asset to sdcardPath/filename in 1 KB chunks. Streams are nulled after a normal
	 * close, so the finally block only closes what an exception left open; errors are logged and a
	 * partly written file stays.
	 */
	private void copyFile(String filename, String sdcardPath) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			String newFileName = sdcardPath + "/" + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			in.close();
			in = null;
			out.close();
			out = null;
		} catch (Exception ex) {
			Log.e("error_copying_files_to_sd", "Exception", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.e("error_copying_files_to_sd", "I/O Exception", ex);
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					Log.e("error_copying_files_to_sd", "I/O Exception", ex);
				}
			}
		}
	}
	
	/**
	 * Decides routing for every link followed in the three WebViews; returning true means the
	 * client handled the URL, false lets the WebView load it itself.
	 */
	private class CongressWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Set when a missing local file was mapped back to a server URL; if no local
			// alternative is found later, that URL is loaded online explicitly.
			boolean forceLoad = false;
			
			// Check if it is an event handler
			if( url.startsWith("file://") ) {
				// check if exists in the app's files...
				File f = new File( url.substring(7) );
				if( ! f.exists() ) {
					if( url.startsWith( getResourceDirectory(true), 7) ) {
						// Reconstruct complete url from server
						url = server + url.substring( 7 + getResourceDirectory(true).length() );
						forceLoad = true;
					}
				}
				else {
				    // An existing local PDF goes to a PDF app; without one, its server URL is
				    // rebuilt so the online viewer can fetch it.
				    if( url.endsWith(".pdf") ) {
				    	Uri path = Uri.fromFile(f);
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							self.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Make sure, full url is passed along..
							String downloadUrl = url;
							if (downloadUrl.startsWith(getResourceDirectory(true), 7)) {
								downloadUrl = server + downloadUrl.substring( 7 + getResourceDirectory(true).length() );
							}
							
							// Open via Google-Docs
							Intent intentx = new Intent(Intent.ACTION_VIEW);
							intentx.setDataAndType( Uri.parse(self.getString(R.string.google_docs_url) + downloadUrl), "text/html");
							self.startActivity(intentx);
						}
						return true;
				    }
				}
			}
			
			if( url.startsWith(server) ) {
				if( url.endsWith(".pdf") ) {
	    	    	// Without mounted external storage PDFs cannot be saved, so they always open
	    	    	// online.
	    	    	if( ! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    			// Use google docs
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(self.getString(R.string.google_docs_url) + url), "text/html");
						self.startActivity(intent);
					}
	    	    	else {
	    	    		boolean fileOpened = false;
	    	    		
	    	    		// Check if it is installed on the sd card
	    				int pos = url.lastIndexOf('/');
	    				
	    				if( pos >= 0 ) {
	    					// Take the filename
	    					String filename = url.substring(pos + 1);
	    					
	    					// Try to check if it exists on the sd card
	    					File file = new File( self.getPdfDirectory() + filename );
	    					
	    					if( file.exists() ) {
	    						Uri path = Uri.fromFile(file);
								
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, "application/pdf");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								try {
									self.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Intent intentx = new Intent(Intent.ACTION_VIEW);
									intentx.setDataAndType(Uri.parse(self.getString(R.string.google_docs_url) + url), "text/html");
									self.startActivity(intentx);
								}
								
								fileOpened = true;
	    					}
	    				}
	    				
	    				if( ! fileOpened ) {
	    					// Start a new download
	    					downloaderThread = new DownloaderThread(self, url);
	    					downloaderThread.start();
	    				}
	    	    	}
	    				
					return true;
				}
				else {
					// Non-PDF server URLs are rewritten to local files when possible; when nothing
					// matches, the method returns false and the WebView loads the server URL,
					// except for forceLoad URLs with page and lang, which are loaded here.
					if( sdCardFilesPath != null ) {
						// Check if it available in the app's files...
						String alternateUrl = url.substring( server.length() );
						
						// The bare server root maps to the calling view's own start page instead
						// of a file.
						if( alternateUrl.equals("") ) {
							if( view.equals(webview1) ) view.loadUrl(webview1StartPage);
							if( view.equals(webview2) ) view.loadUrl(webview2StartPage);
							if( view.equals(webview3) ) view.loadUrl(webview3StartPage);
							return true;
						}
						
						File f = new File( sdCardFilesPath + alternateUrl );
						if( f.exists() ) {
							// Try to load it...
							Log.d("OverrideUrlLoading loading", "file://" + sdCardFilesPath + alternateUrl);
							view.loadUrl("file://" + sdCardFilesPath + alternateUrl);
							
							return true;
						}
						else {
							// Check if the page and lang parameters are set
							UrlQuerySanitizer uqs = new UrlQuerySanitizer();
						    uqs.setAllowUnregisteredParamaters(true);
						    uqs.parseUrl(url);
						    
						    String page = uqs.getValue("page");
						    String lang = uqs.getValue("lang");
						    
						    // Same lang-page.html rule as getRealUrl: ?page=program&lang=de opens
						    // de-program.html, keeping any search parameter.
						    if( page != null && lang != null ) {
						    	String localUrl = lang + "-" + page + ".html";
						    	
						    	File localFile = new File( sdCardFilesPath + localUrl );
								if( localFile.exists() ) {
									String search = uqs.getValue("search");
									
									if( search != null ) localUrl += "?search=" + search;
									Log.d("OverrideUrlLoading loading", "file://" + sdCardFilesPath + localUrl);
									
						    		view.loadUrl("file://" + sdCardFilesPath + localUrl);
						    		return true;
						    	}
						    	else if( forceLoad ) {
						    		// Force loading online since file is not on the local drive
						    		Log.d("OverrideUrlLoading loading", url);
							    	view.loadUrl(url);
							    	return true;
						    	}
						    }
						}
					}
				}
			} else if (url.startsWith("http://")) {
				// External link
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			else if( url.startsWith("app://")) {
				// Handle event-handlers
				try {
					Uri uri = Uri.parse(url);
					if( uri.getHost().equals("alarm.remove") ) {
						// app://alarm.remove/id
						if( uri.getPathSegments().size() > 0 )
							removeAlarm( uri.getPathSegments().get(0) );
					}
					else if( uri.getHost().equals("alarm.set") ) {
						if( uri.getPathSegments().size() > 2 )
							setAlarm( uri.getPathSegments().get(0), uri.getPathSegments().get(1), uri.getPathSegments().get(2) );
					}
					else if( uri.getHost().equals("data.read") ) {
						// app://data.read/id
						if( uri.getPathSegments().size() > 0 )
							readWebData( uri.getPathSegments().get(0) );
					}
					else if( uri.getHost().equals("data.store") ) {
						// app://data.store/id/data/timestamp
						if( uri.getPathSegments().size() > 2 )
							storeWebData(uri.getPathSegments().get(0), uri.getPathSegments().get(1), uri.getPathSegments().get(2));
					}
					else if( uri.getHost().equals("qr.scan")) {
						tabhost.setCurrentTab( QRCODE_TAB );
					}
				}
				catch( Exception ex ) {
					// Cannot handle
				}
				
				return true;
			}

			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// connected never goes negative here, so bits only accumulate; the splash and loading
			// dialog go away once webview1 finishes any page, regardless of the other two.
			if( connected >= 0 ) {
				if( view.equals(webview1) ) connected |= 1;
				if( view.equals(webview2) ) connected |= 2;
				if( view.equals(webview3) ) connected |= 4;
	
				if( (connected & 1) == 1 ) {
					// Start 'hides' the splashScreen
					splashview.setVisibility(View.GONE);
					if( pdialog != null ) pdialog.hide();
				}
			}
			
			// Cookies are flushed to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed load goes back in history when possible; otherwise the view returns to its
			// start page unless the start page itself failed, which would otherwise reload it
			// again and again.
			if( view.canGoBack() ) view.goBack();
			else {
				// Load the tab-url
				if( view.equals(webview1) && ! failingUrl.equals(webview1StartPage) ) webview1.loadUrl(webview1StartPage);
				if( view.equals(webview2) && ! failingUrl.equals(webview2StartPage) ) webview2.loadUrl(webview2StartPage);
				if( view.equals(webview3) && ! failingUrl.equals(webview3StartPage) ) webview3.loadUrl(webview3StartPage);				
			}
			
			try {
				// Throttles alerts to one per 10 seconds: errors at 0 s and 4 s give one alert,
				// another at 11 s gives a second.
				if( lastNoConnectionAlert + 10000 < System.currentTimeMillis() ) {
					new AlertDialog.Builder(self)
					.setCancelable(true)
					.setMessage(self.getString(R.string.error_connecting))
		            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                }
		            }).show();
		            lastNoConnectionAlert = System.currentTimeMillis();
				}
			}
			catch( Exception ex ) {
	        	// Silent fail
	        }
		}
	}
	
	/**
	 * Hosts the Preferences activity inside the TabHost; its checkbox_push_preference is read back
	 * from the default preferences when leaving the tab and in onResume.
	 */
	private TabSpec getPreferencesTab() {
		TabSpec spec = getTabHost().newTabSpec("settings");
        
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        tabIndicator.setTag("settings");
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText( getString(R.string.tab_settings) );           
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);

        icon.setImageResource( R.drawable.tab_settings );
        spec.setIndicator(tabIndicator);
        spec.setContent( new Intent(getBaseContext(), Preferences.class) );
        
        return spec;
    }
	
	/**
	 * Asks at most once: ask_notification is set to false right after show(), not in a button
	 * handler, so the prompt ends however it is closed. Ja stores true and registers at once; Nein
	 * or cancelling stores false without calling registerGCM.
	 */
	private void showFirstRun() {
		boolean firstRun = preferences.getBoolean("ask_notification", true);
		if( firstRun ) {
			new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setMessage(getString(R.string.firstrun))
            .setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
					prefs.edit().putBoolean("checkbox_push_preference", false).commit();
	    			checkboxPreference = false;
				}
            })
            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
					prefs.edit().putBoolean("checkbox_push_preference", false).commit();
	    			checkboxPreference = false;
                }
            })
            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
					prefs.edit().putBoolean("checkbox_push_preference", true).commit();
	    			checkboxPreference = true;
	    			
	    			registerGCM();
                }
            })
            .show();
			
			preferences.edit().putBoolean("ask_notification", false).commit();
		}
	}
	
	/**
	 * Push setting last applied to registration; compared with the stored preference so
	 * registerGCM runs only on a change.
	 */
	private boolean checkboxPreference = false;
	
	/**
	 * With push enabled and no registration id, device registration starts with SENDER_ID; an id
	 * the app server does not yet know is sent there from a background task, and the device is
	 * unregistered if that fails. With push disabled, an existing id is unregistered.
	 */
	private void registerGCM() {
		// push notifications
		registrationId = GCMRegistrar.getRegistrationId(this);
		if( checkboxPreference ) {
			if( registrationId.equals("")) GCMRegistrar.register( this, CommonUtilities.SENDER_ID );
			else if( ! GCMRegistrar.isRegisteredOnServer(this) ) {
				final Context context = this;
	           
				registerTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, registrationId);
	                    if (!registered) {
	                        GCMRegistrar.unregister(context);
	                    }
	                    return null;
	                }

					@Override
	                protected void onPostExecute(Void result) {
						registerTask = null;
	                }
				};
	            registerTask.execute(null, null, null);
			}
		}
		else if( ! registrationId.equals("") ) {
			GCMRegistrar.unregister(this);
		}
	}
	
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the broadcast's message only while the activity is visible; messages arriving
            // while paused are not kept here.
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            
            if( self.activityVisible ) {
	            new AlertDialog.Builder(self)
	            .setCancelable(true)
	            .setMessage(newMessage)
	            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            }).show();
            }
        }
    };
}
