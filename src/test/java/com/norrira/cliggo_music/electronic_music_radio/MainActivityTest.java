/*
 * Robolectric tests that launch MainActivity and check what it does through the shadow of its web
 * view, the page bridge registered as AndroidJSInterface, and the notification posted with id 1.
 * Each test calls start() first, because every helper reads the controller and activity fields it
 * sets. Notification helpers inflate the posted RemoteViews and read the title, text, image and
 * play button from it. Page calls are checked through the last JavaScript the shadow recorded.
 * launch, view and notificationText are static so that StartApp can reuse them.
 */
package com.norrira.cliggo_music.electronic_music_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs the timer-tracking shadow for every WebView the activity creates, so pauseTimers and
 * resumeTimers calls flip the shared flag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TimersShadowWebView.class)
public class MainActivityTest {

    static final String APP_NAME = "Electronic Music Radio";
    static final String PACKAGE = "com.norrira.cliggo_music.electronic_music_radio";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Robolectric's WebView shadow, which also tells whether the page's timers run. */
    @Implements(WebView.class)
    public static class TimersShadowWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView; it starts true and nothing in this class resets it
         * between tests.
         */
        static boolean timersRunning = true;

        @Implementation
        protected void pauseTimers() {
            timersRunning = false;
        }

        @Implementation
        protected void resumeTimers() {
            timersRunning = true;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Launches MainActivity as Android does. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private void start(Intent intent) {
        controller = launch(intent);
        activity = controller.get();
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The view is found by its layout id; web() casts it to WebView to reach its shadow.
     */
    static ModifiedXWalkView view(MainActivity activity) {
        return activity.findViewById(R.id.modifiedxwalkview);
    }

    private ShadowWebView web() {
        return shadowOf((WebView) view(activity));
    }

    private MainActivity.JavaScriptInterface bridge() {
        // Returns null when the page has no bridge under this name, which
        // startShowsPageAndNotification rules out.
        return (MainActivity.JavaScriptInterface) web().getJavascriptInterface("AndroidJSInterface");
    }

    /** The notification as the status bar shows it, or null when none is posted. */
    static View notificationView(MainActivity activity) {
        // Reads the notification with id 1; it is null when none is posted, and
        // closeRemovesNotificationAndDestroysView relies on that.
        Notification notification =
                shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        // The RemoteViews is applied to a throwaway FrameLayout so its TextViews and ImageView can
        // be read like ordinary views.
        return notification == null ? null : notification.contentView.apply(activity, new FrameLayout(activity));
    }

    static String notificationText(MainActivity activity, int id) {
        // Throws NullPointerException when no notification is posted.
        return ((TextView) notificationView(activity).findViewById(id)).getText().toString();
    }

    private Bitmap notificationImage() {
        ImageView image = notificationView(activity).findViewById(R.id.image);
        // Assumes the image is a BitmapDrawable; any other drawable would throw
        // ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A 3 x 5 cover image that the app can read. */
    private String coverUrl() throws Exception {
        // The TemporaryFolder rule deletes this file after each test.
        File file = folder.newFile();
        // A 3 by 5 image, so the size checks can tell the cover apart from the default icon.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", file);
        // Yields a file: URL that the app loads like any other cover address.
        return file.toURI().toURL().toString();
    }

    /**
     * Each call re-inflates the notification, so both checks read the currently posted one.
     */
    private void assertNotificationImageSize(int width, int height) {
        assertEquals(width, notificationImage().getWidth());
        assertEquals(height, notificationImage().getHeight());
    }

    private String playButtonAction() {
        View play = notificationView(activity).findViewById(R.id.status_bar_play);
        // Clicking fires the button's pending intent; idling the main looper delivers that
        // broadcast before the recorded script is read.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return web().getLastEvaluatedJavascript();
    }

    @Test
    public void startShowsPageAndNotification() {
        start();

        assertNotNull(view(activity));
        assertEquals("file:///android_asset/index.html", web().getLastLoadedUrl());
        assertTrue(view(activity).getSettings().getUserAgentString().contains("CLiGGO_MUSIC/1.0.1"));
        assertNotNull(bridge());
        assertEquals(APP_NAME, notificationText(activity, R.id.title));
        assertEquals("Play Your Radio ...", notificationText(activity, R.id.text));
        assertNotNull(ReflectionHelpers.getField(activity, "mInterstitialAd"));
    }

    @Test
    public void deepLinkAtStartPassesStartupParameters() {
        // Host "station" plus path "/house" arrive as startup_parameters=station/house on the
        // loaded page URL.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("cliggomusic://station/house")));

        assertEquals("file:///android_asset/index.html?startup_parameters=station/house",
                web().getLastLoadedUrl());
    }

    @Test
    public void deepLinkWhileRunningEscapesParameters() {
        start();

        // In Java this path is it's\a, a newline, b and a carriage return; the app must escape
        // quote, backslash, LF and CR so the string literal stays valid JavaScript.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cliggomusic://station/it's\\a\nb\r")));

        assertEquals("navigateExternalParameters('station/it\\'s\\\\a\\nb\\r');",
                web().getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInThePageThenAsksBeforeQuitting() {
        start();
        // Two history entries, so the first back press has a page to return to.
        web().pushEntryToHistory("file:///android_asset/index.html");
        web().pushEntryToHistory("file:///android_asset/index.html#house");

        activity.onBackPressed();
        // Lets the back navigation settle before the current history item is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file:///android_asset/index.html", view(activity).copyBackForwardList().getCurrentItem().getUrl());
        // A back press that can go back in the page must not ask about quitting.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to quit " + APP_NAME + " App?", shadowOf(dialog).getMessage());
        // The negative button dismisses the dialog and keeps the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackInfoShowsInNotificationAndEmptyFieldsKeepIt() throws Exception {
        start();

        bridge().setNewTrackInfo("Track", "Artist", coverUrl());
        // Empty title, artist and cover leave the values from the previous call in place.
        bridge().setNewTrackInfo("", "", "");

        assertEquals("Track", notificationText(activity, R.id.title));
        assertEquals("Artist", notificationText(activity, R.id.text));
        assertNotificationImageSize(3, 5);
    }

    @Test
    public void coverThatCannotBeReadKeepsTheShownCover() throws Exception {
        start();
        bridge().setNewTrackInfo("Track", "Artist", coverUrl());

        // A malformed URL and, next, a well-formed file URL to a missing file both keep the 3 by 5
        // cover, while the title still updates.
        bridge().setNewTrackInfo("Malformed", "", "not a url");
        assertNotificationImageSize(3, 5);
        bridge().setNewTrackInfo("Missing", "", new File(folder.getRoot(), "none.png").toURI().toString());
        assertNotificationImageSize(3, 5);
        assertEquals("Missing", notificationText(activity, R.id.title));
    }

    @Test
    public void statusPlayTurnsPlayButtonIntoPauseAndBack() {
        start();

        // true means the page is playing, so the same button now sends pause.
        bridge().setStatusPlay(true);
        assertEquals("remotePlayerPause()", playButtonAction());

        bridge().setStatusPlay(false);
        assertEquals("remotePlayerPlay()", playButtonAction());
    }

    @Test
    public void resetTitleInfoBringsBackDefaults() throws Exception {
        start();
        // Captured before the cover changes, so the reset can be compared with the default icon by
        // size.
        Bitmap launcherIcon = notificationImage();
        bridge().setNewTrackInfo("Track", "Artist", coverUrl());

        bridge().resetTitleInfo();

        assertEquals(APP_NAME, notificationText(activity, R.id.title));
        assertEquals("Play Your Radio ...", notificationText(activity, R.id.text));
        assertNotificationImageSize(launcherIcon.getWidth(), launcherIcon.getHeight());
    }

    @Test
    public void notificationButtonsDriveThePagePlayer() {
        start();
        String[][] buttons = {
                {"Previous", "remotePlayerPrevious()"}, {"Play", "remotePlayerPlay()"},
                {"Pause", "remotePlayerPause()"}, {"Next", "remotePlayerNext()"}};

        for (String[] button : buttons) {
            // The action is the package name, a dot and the button label; each label maps to one
            // page function.
            activity.sendBroadcast(new Intent(PACKAGE + "." + button[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button[1], web().getLastEvaluatedJavascript());
        }
    }

    @Test
    public void receiverIgnoresUnknownAction() {
        start();

        // Called directly with an action outside the four known ones; nothing may be evaluated, so
        // the last script stays null.
        new CliggoMusicReceiver().onReceive(activity, new Intent(PACKAGE + ".Stop"));

        assertNull(web().getLastEvaluatedJavascript());
    }

    @Test
    public void linksOutsideTheAppGoToAnotherApp() {
        start();
        // Only the bundled page and a station page on the radio host stay in the view; everything
        // else is handed to another app.
        String[] kept = {"file:///android_asset/index.html", "https://music.streamradio.example/station/house"};
        String[] handedOn = {"https://example.org/page", "share:https://music.streamradio.example/station/house",
                "https://play.google.com/store/apps/details?id=x", "https://music.streamradio.example/artist/someone",
                "https://music.streamradio.example/", "https://example.org/streamradio/page?from=android_asset"};

        for (String url : kept) {
            assertFalse(url, web().getWebViewClient().shouldOverrideUrlLoading(view(activity), url));
            // getNextStartedActivity removes the intent it returns, so each URL is checked against
            // only the activity it started.
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        for (String url : handedOn) {
            assertTrue(url, web().getWebViewClient().shouldOverrideUrlLoading(view(activity), url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            // A share: prefix is stripped before the URL is handed on.
            assertEquals(url.replaceFirst("^share:", ""), started.getDataString());
        }

        // A client built directly, outside the activity, still keeps the app's own site but hands
        // on a foreign URL that merely mentions android_asset in its query.
        ModifiedWebViewClient plainClient = new ModifiedWebViewClient(activity);
        assertFalse(plainClient.shouldOverrideUrlLoading(view(activity), "https://www.cliggo.example/radio"));
        assertTrue(plainClient.shouldOverrideUrlLoading(view(activity), "https://example.org/cliggo?from=android_asset"));
    }

    @Test
    public void backgroundKeepsTimersRunning() {
        start();

        // Pausing timers first makes the flag false, so true afterwards shows that pausing the
        // activity resumed them.
        view(activity).pauseTimers();
        controller.pause();
        assertTrue(TimersShadowWebView.timersRunning);

        view(activity).pauseTimers();
        controller.stop();
        assertTrue(TimersShadowWebView.timersRunning);

        // Hiding the view must also leave the page's timers running.
        view(activity).onHide();
        assertTrue(TimersShadowWebView.timersRunning);
    }

    @Test
    public void closeRemovesNotificationAndDestroysView() {
        start();
        // The shadow is kept before destroy so the same view can be checked afterwards.
        ShadowWebView web = web();

        controller.pause().stop().destroy();

        assertNull(notificationView(activity));
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void pageDefinesWhatTheAppCalls() throws Exception {
        start();
        String page;
        // try-with-resources closes the asset stream once it has been read.
        try (InputStream in = activity.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // Each function the app evaluates in the page must be defined there,
        // navigateExternalParameters with a parameter named p.
        for (String function : new String[] {"remotePlayerPlay()", "remotePlayerPause()",
                "remotePlayerPrevious()", "remotePlayerNext()", "navigateExternalParameters(p)"}) {
            assertTrue(function, page.contains("function " + function));
        }
        assertTrue(page.contains("startup_parameters"));
    }
}
