/*
 * Decides whether a navigation stays in the web view or is handed to another app. A URL counts as
 * the app's own when its host, or for file URLs its path, contains one of the listed markers and
 * matches none of the exclusions. Any other URL, and any share: link with that prefix removed, is
 * opened through an ACTION_VIEW intent, with a toast when no app can handle it.
 */
package com.norrira.cliggo_music.electronic_music_radio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

class ModifiedResourceClient extends XWalkResourceClient {

    private MainActivity mainActivity;

    ModifiedResourceClient(XWalkView view, MainActivity activity) {
        super(view);
        this.mainActivity = activity;
    }

	
    @Override
    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
		return super.shouldInterceptLoadRequest(view, url);
    }
	

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

        // Returning true means the link was handled here and the view does not load it; false lets
        // the view load it.
        boolean isAcceptable = isUrlAcceptable(url);

        // A share: link always goes out, even when the address after the prefix would count as the
        // app's own.
        if (url.startsWith("share:")) {

            isAcceptable = false;

            url = url.replaceFirst("share:", "");

        }

        if (!isAcceptable) {
		
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mainActivity.startActivity(browserIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mainActivity, "No matching app found!", Toast.LENGTH_LONG).show();
            }

        }

	    return !isAcceptable;
	}

    private boolean isUrlAcceptable(String url) {

		// Matching is done on the lowercased URL, so case doesn't matter. For example, the bundled
		// index.html has the path /android_asset/index.html, which stays in the view.
		String compareUrl = url.toLowerCase();
		Uri compareUri = Uri.parse(compareUrl);
		// Only a page's host, or for the app's files their path, makes it the app's own
		String compareHost = "file".equals(compareUri.getScheme()) ? compareUri.getPath() : compareUri.getHost();
		String[] compareStrings = new String[] {
		    "android_asset",
		    "streamradio",
		};

		boolean isAcceptable = false;	

		for (int i = 0; i < compareStrings.length; ++i) {
		    // URIs with no host, such as mailto links, leave compareHost null and so open
		    // externally; the site's bare root address, with or without a trailing slash, also
		    // goes out.
		    if (compareHost != null && compareHost.contains(compareStrings[i]) && 
			!compareUrl.contains("play.google.com") &&				            	
			!compareUrl.contains("/artist/") &&
			!compareUrl.contentEquals("https://music.streamradio.example") &&
			!compareUrl.contentEquals("https://music.streamradio.example/")) {	    	
			isAcceptable = true;
		    }
		}

		return isAcceptable;

    }
		
    /**
     * Both error handlers do nothing with the error or the callback.
     */
    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
	}

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }
	
}
