package com.norrira.cliggo_music.electronic_music_radio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, with Robolectric as the host, and prints what it shows. Not a test
 * (surefire's default patterns skip it): run it with the README's start command; -Dlink=scheme://host/path
 * starts it from a deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = MainActivityTest.launch(intent).get();

        System.out.println("Page: " + shadowOf((WebView) MainActivityTest.view(activity)).getLastLoadedUrl());
        System.out.println("Notification: " + MainActivityTest.notificationText(activity, R.id.title)
                + " / " + MainActivityTest.notificationText(activity, R.id.text));
    }
}
