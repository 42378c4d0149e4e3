/*
 * Hosts a Crosswalk web view that runs the bundled HTML player, and mirrors the player's state in
 * a custom notification with previous, play/pause and next buttons. The page calls into
 * JavaScriptInterface to push track info and play state, and each call redraws the notification
 * through loadNotificationBar. That method keeps the last title, subtitle and bitmap in fields, so
 * a later call can pass null to keep them. Notification buttons send broadcasts that
 * CliggoMusicReceiver routes back through the static instance to the javascriptPlayer methods.
 * onCreate must run first, since it sets the action strings, the notification manager and that
 * instance.
 */
package com.norrira.cliggo_music.electronic_music_radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkNavigationHistory;

public class MainActivity extends Activity {

	/**
	 * Set in onCreate; loadNotificationBar posts through it, and onDestroy cancels everything it
	 * posted.
	 */
	protected NotificationManager notificationManager;
	/**
	 * Chooses the middle notification button: true shows a pause icon that sends PAUSE_ACTION,
	 * false shows a play icon that sends PLAY_ACTION.
	 */
	protected Boolean currentPlaying = false;

	/**
	 * Restored by resetTitleInfo; onCreate replaces the default title with the app_name string.
	 */
	String notificationTitleDefault = "CLiGGO RADIO";
	String notificationSubTitleDefault = "Play Your Radio ...";

	/**
	 * Current notification contents, kept between loadNotificationBar calls so null arguments
	 * leave them as they are.
	 */
	String notificationTitle = notificationTitleDefault;
	String notificationSubTitle = notificationSubTitleDefault;
	Bitmap notificationBitmap = null;
	URL notificationSmallIconUrl = null;

	/**
	 * Static handle that the broadcast receiver reaches the activity through; setInstance fills it
	 * near the end of onCreate.
	 */
	public static MainActivity activityInstance = null;

	/**
	 * Assigned in onCreate from the package name; the receiver compares incoming actions against
	 * these.
	 */
	public static String PACKAGE_NAME;
	public static String PREVIOUS_ACTION;
	public static String PLAY_ACTION;
	public static String PAUSE_ACTION;
	public static String NEXT_ACTION;
	public static String INFO_ACTION;

	private ModifiedXWalkView xwalkView;

	private InterstitialAd mInterstitialAd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Actions are the package name plus a suffix, so for a package a.b the play action is
		// a.b.Play.
		PACKAGE_NAME = this.getApplicationContext().getPackageName();

		PREVIOUS_ACTION = PACKAGE_NAME + ".Previous";
		PLAY_ACTION = PACKAGE_NAME + ".Play";
		PAUSE_ACTION = PACKAGE_NAME + ".Pause";
		NEXT_ACTION = PACKAGE_NAME + ".Next";

		// For a launch URI with host radio and path /top this becomes radio/top, and the page then
		// loads as index.html?startup_parameters=radio/top.
		String sStartupParameters = "";
		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				sStartupParameters = uri.getHost() + uri.getPath();
			}
		}

		setContentView(R.layout.activity_main);

		xwalkView = findViewById(R.id.modifiedxwalkview);
		// The resource client decides which links open inside the view and which are handed to
		// other apps.
		xwalkView.setResourceClient(new ModifiedResourceClient(xwalkView, this));

		String newUA = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41 Safari/537.36 CLiGGO_MUSIC/1.0.1  AndroMo";
		xwalkView.setUserAgentString(newUA);

		JavaScriptInterface jsInterface = new JavaScriptInterface(this);
	 	// Script in the page reaches the inner class through the global name AndroidJSInterface;
	 	// only its @JavascriptInterface methods are callable.
	 	xwalkView.addJavascriptInterface(jsInterface, "AndroidJSInterface");

	 	String sStartupUrl = "file:///android_asset/index.html";
		if (!sStartupParameters.isEmpty()) {
			sStartupUrl = sStartupUrl + "?startup_parameters=" + sStartupParameters;
		}

		xwalkView.load(sStartupUrl, null);

//		Get App Name
//		=========================================================== 
		notificationTitleDefault = getAppName();
		// The current title is set as well, so the first notification already shows the app name.
		notificationTitle = notificationTitleDefault;

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try{
			// All arguments are null, so the notification shows the defaults, and since no bitmap
			// is stored yet it falls back to the launcher icon. A failure here must not stop
			// startup.
			loadNotificationBar(null, null, null);
		} catch (Exception ex) {
			//Do nothing
		}

		// Broadcasts from notification buttons only reach this activity after this point.
		setInstance();
//		=========================================================
 	
	// ADMOB ------------------- >
		 try {
			// After each interstitial closes, a new one is requested, so one is ready for the next
			// onResume.
			MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			mInterstitialAd.loadAd(new AdRequest.Builder().build());
			 mInterstitialAd.setAdListener(new AdListener() {
				 @Override
				 public void onAdClosed() {
					 mInterstitialAd.loadAd(new AdRequest.Builder().build());
				 }
			 });
		} catch (Exception e) {

		} // < ------------------- ADMOB

	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// If ad setup failed, mInterstitialAd is null, and the exception this raises is
			// caught.
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
		} catch (Exception e) {

		}

	}

	private void setInstance() {
		activityInstance = this;
	}

	public static MainActivity getInstance() {
		return activityInstance;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// When the activity is already running, a new link is passed to the current page instead
		// of reloading it.
		Uri uri = intent.getData();
		if (uri != null) {
			sendNavigationParameters(uri.getHost() + uri.getPath());
		}

	}

	private void sendNavigationParameters(String sParameters) {
		// Escape so the value stays inside the single-quoted JavaScript string
		String sEscaped = sParameters.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		// A parameter a'b becomes navigateExternalParameters('a\'b'); the page must define that
		// function.
		String sJsEvaluateString = "navigateExternalParameters('" + sEscaped + "');";
		xwalkView.evaluateJavascript(sJsEvaluateString, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keep JavaScript timers running so playback continues in the background
		xwalkView.resumeTimers();
	}

	@Override
	public void onStop() {
		super.onStop();
		xwalkView.resumeTimers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the notification stops its buttons from sending commands to a view that is
		// being destroyed.
		if(notificationManager != null){
		 	notificationManager.cancelAll();
		}
		if (xwalkView != null) {
			xwalkView.onDestroy();
		}
	
	}
	
	@Override
	public void onBackPressed() {

		// Back steps one page back in the web history; only at the first page does it ask before
		// quitting.
		if (xwalkView.getNavigationHistory().canGoBack()) {

		xwalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);

		} else {


			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
			dialogBuilder.setMessage("Do you really want to quit "+ getAppName() +" App?")
			.setPositiveButton("Yes", dialogClickListener)
			.setNegativeButton("No", dialogClickListener)
			.show();

		}
	}

	/**
	 * Yes runs the default back handling through superOnBackPressed, which skips this class's
	 * override and so doesn't show the dialog again; No just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					   						    
					superOnBackPressed();

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					  							    
					break;
			}
		}
	};


	/**
	 * The string resource is looked up by name at run time, in this app's package.
	 */
	private String getAppName() {
		Resources resources = this.getResources();

		return (String) resources.getText(resources.getIdentifier("app_name",
				"string", this.getPackageName()));
	}

	/**
	 * Calls Activity's own back handling directly, bypassing the history and dialog logic of
	 * onBackPressed.
	 */
	public void superOnBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only stores the flag; the caller redraws the notification.
	 */
	public void setPlayingStatus(boolean bPlaying) {
		currentPlaying = bPlaying;
	}


	/**
	 * Loading a javascript: URL runs the named function in the current page; these four functions
	 * must exist in the page's script.
	 */
	public void javascriptPlayerPlay() {
		xwalkView.load("javascript:remotePlayerPlay()", null);
	}

	public void javascriptPlayerPause() {
		xwalkView.load("javascript:remotePlayerPause()", null);
	}

	public void javascriptPlayerPrevious() {
		xwalkView.load("javascript:remotePlayerPrevious()", null);
	}

	public void javascriptPlayerNext() {
		xwalkView.load("javascript:remotePlayerNext()", null);
	}


	/**
	 * Assumes the launcher drawable is a BitmapDrawable; any other drawable type would make the
	 * cast throw.
	 */
	public Bitmap getDefaultNotificationIcon() {

		Drawable launcherIcon = getResources().getDrawable(R.drawable.ic_launcher);
		return ((BitmapDrawable) launcherIcon).getBitmap();
	}

	/**
	 * The download runs on a new thread, keeping network I/O off the caller's thread, but join
	 * still blocks the caller until it ends. The result is null for a null or bad URL, a failed
	 * download or an interrupt.
	 */
	public Bitmap getBitmapFromURL(URL imageUrl) {

		NotificationIcon notificationIcon = new NotificationIcon(imageUrl);
		Thread thread = new Thread(notificationIcon);
		thread.start();
		Bitmap largeIcon = null;

		try {
			thread.join();
			largeIcon = notificationIcon.getBitmap();
		} catch (InterruptedException ex) {

		}

		return largeIcon;
	}

	/**
	 * Each non-null argument replaces the stored value and null keeps it. For the icon, a passed
	 * bitmap wins, then the stored one, then the launcher icon. For example, a title of Song with
	 * a null subtitle changes only the title line.
	 */
	protected void loadNotificationBar(String title, String subTitle, Bitmap notificationIcon) {

		if (title != null) {
			notificationTitle = title;
		}

		if (subTitle != null) {
			notificationSubTitle = subTitle;
		}

		// Checking the stored bitmap keeps a downloaded cover across redraws that pass no icon.
		if(notificationIcon != null){
			notificationBitmap = notificationIcon;
		} else if (notificationBitmap == null) {
			notificationBitmap = getDefaultNotificationIcon();
		}

		// Tapping the notification body opens MainActivity.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		contentView.setTextViewText(R.id.title, notificationTitle);
		contentView.setTextViewText(R.id.text, notificationSubTitle);

		builder.setAutoCancel(false);

		// If setting the image fails, the notification is still posted without it.
		if (notificationBitmap != null) {
			try {
				contentView.setImageViewBitmap(R.id.image, notificationBitmap);
			} catch (Exception ex) {

				//Do nothing

			}
		}

		// A notification needs a small icon; the launcher icon serves here.
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(resultPendingIntent);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		// The three buttons are wired only when both text lines are present.
		if ((notificationTitle != null) && (notificationSubTitle != null)) {

                // Previous
				Intent previousIntent = new Intent();
				previousIntent.setAction(PREVIOUS_ACTION);
				// Every button uses request code 1, but the intents differ by action, so each
				// still gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
				PendingIntent pendingPreviousIntent = PendingIntent
						.getBroadcast(MainActivity.this, 1, previousIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				contentView.setOnClickPendingIntent(R.id.status_bar_prev,
						pendingPreviousIntent);

				
				// Play Pause
				if (currentPlaying) {

					// While playing, the button shows pause and sends PAUSE_ACTION; otherwise it
					// shows play and sends PLAY_ACTION.
					Intent pauseIntent = new Intent();
					pauseIntent.setAction(PAUSE_ACTION);
					PendingIntent pendingPauseIntent = PendingIntent
							.getBroadcast(MainActivity.this, 1, pauseIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setOnClickPendingIntent(R.id.status_bar_play,
							pendingPauseIntent);

					contentView.setImageViewResource(R.id.status_bar_play,
							android.R.drawable.ic_media_pause);

				} else {

					Intent playIntent = new Intent();
					playIntent.setAction(PLAY_ACTION);
					PendingIntent pendingPlayIntent = PendingIntent
							.getBroadcast(MainActivity.this, 1, playIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setOnClickPendingIntent(R.id.status_bar_play,
							pendingPlayIntent);

					contentView.setImageViewResource(R.id.status_bar_play,
							android.R.drawable.ic_media_play);

				}

				// Next
				Intent nextIntent = new Intent();
				nextIntent.setAction(NEXT_ACTION);
				PendingIntent pendingNextIntent = PendingIntent
						.getBroadcast(MainActivity.this, 1, nextIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				contentView.setOnClickPendingIntent(R.id.status_bar_next,
						pendingNextIntent);

		}

		builder.setContent(contentView);

		Notification notification = builder.build();

		// From Jelly Bean on, the expanded notification uses the same layout, so the buttons also
		// show there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = contentView;
		}

		// The fixed id 1 makes each call replace the one notification rather than add another.
		notificationManager.notify(1, notification);
	}

	/**
	 * Fetches one image on a worker thread; its fields are volatile so the bitmap written by run
	 * can be read by the thread that joined.
	 */
	public class NotificationIcon implements Runnable {
		private volatile URL imageUrl;
		private volatile Bitmap largeIcon;

		public NotificationIcon(URL imageUrl) {
			this.imageUrl = imageUrl;
		}

		@Override
		public void run() {

			try {
				// A null URL, an I/O failure or any other exception leaves largeIcon null; the
				// finally block closes the stream even if decoding throws.
				InputStream imageStream = this.imageUrl.openConnection().getInputStream();
				try {
					this.largeIcon = BitmapFactory.decodeStream(imageStream);
				} finally {
					imageStream.close();
				}
			} catch (Exception ex) {
				largeIcon = null;
			}
		}

		public Bitmap getBitmap() {
			return this.largeIcon;
		}

	}

	/**
	 * Methods that the page's script calls when track info or play state change.
	 */
	public class JavaScriptInterface {

		private MainActivity activity;

		public JavaScriptInterface(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * An empty string means keep the current value: empty title or artist becomes null, and an
		 * empty or malformed image URL gives a null bitmap. For example, ("Song", "", "") changes
		 * only the title and keeps the artist line and cover.
		 */
		@JavascriptInterface
		public void setNewTrackInfo(String title, String artist, String imageURL) {

			URL url = null;

			if(!imageURL.equals("")) {

				try {
					url = new URL(imageURL);
				} catch (MalformedURLException me) {
					url = null;
				}

			}

			String bufferTitle = null;
			String bufferSubTitle = null;

			if(!title.equals("")){
				bufferTitle = title;
			}

			if(!artist.equals("")){
				bufferSubTitle = artist;
			}

			loadNotificationBar(bufferTitle, bufferSubTitle,
					getBitmapFromURL(url));
		}

		/**
		 * Stores the flag and redraws, so the middle button swaps its icon and action.
		 */
		@JavascriptInterface
		public void setStatusPlay(boolean bPlaying) {

			if (bPlaying) {
				this.activity.setPlayingStatus(true);
				loadNotificationBar(null, null, null);
			} else {
				this.activity.setPlayingStatus(false);
				loadNotificationBar(null, null, null);
			}

		}

		/**
		 * Clearing the stored bitmap first makes loadNotificationBar fall back to the launcher
		 * icon along with the default texts.
		 */
		@JavascriptInterface
		public void resetTitleInfo() {
			
			notificationBitmap = null;
			loadNotificationBar(this.activity.notificationTitleDefault, this.activity.notificationSubTitleDefault, null);
			
		}

	}

}
