/*
 * Acts as the WebView client for MainActivity, deciding which links stay in the WebView and which
 * go to another app through an ACTION_VIEW intent. Both URL-loading callbacks pass the URL string
 * to overrideUrlLoading, which asks isUrlAcceptable whether the link belongs to the app and
 * handles "share:" links itself. Separately, onLoadResource asks for camera and storage
 * permissions when an app_creator subpage loads. The permissionsRequested field makes sure that
 * request is made at most once per client instance.
 */
package com.norrira.cliggo_music.electronic_music_radio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ModifiedWebViewClient extends WebViewClient {

    private MainActivity mainActivity;
    /**
     * Set to true just before the first permission request and never reset, so a denied request is
     * not asked again while this client lives.
     */
    private boolean permissionsRequested = false;


    public ModifiedWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

    }


    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }


    /**
     * Used on platforms before API 24. Returning true keeps the WebView from loading the URL
     * itself.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return overrideUrlLoading(url);
    }

    /**
     * The API 24+ form. It passes the same URL string to the same method, so links behave the same
     * on every version.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return overrideUrlLoading(request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean overrideUrlLoading(String url) {
        // The check runs on the full URL before any "share:" prefix is removed. A "share:" URL
        // parses as an opaque URI with no host, so it is classed external anyway.
        boolean url_is_internal = isUrlAcceptable(url);

        // "share:" links are always handed to another app
        if(url.startsWith("share:")) {
            url_is_internal = false;
            // For example, "share:" followed by a web address becomes just that address, which is
            // then opened by whatever app handles it.
            url = url.replaceFirst("share:", "");
        }

        // On this branch the method returns true even when no app is found or the intent fails.
        // The WebView therefore stays on its current page in every external case, and only a toast
        // reports the failure.
        if(!url_is_internal) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActivity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mainActivity, "No matching app found!", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(mainActivity, "Unable to share link!", Toast.LENGTH_LONG).show();
            }

            return true;
        }

        // Returning false lets the WebView load the internal page itself.
        return false;
    }

    /**
     * Lowercases and parses the URL, then looks for one of the marker words in the host, or in the
     * path for file URLs. For example, a file URL under /android_asset/ has a path containing
     * "android_asset" and is internal. A URL with no host, such as mailto:, yields null and stays
     * external.
     */
    private boolean isUrlAcceptable(String url) {
        String url_lowercase = url.toLowerCase();
        Uri uri = Uri.parse(url_lowercase);
        // Only a page's host, or for the app's files their path, makes it the app's own
        String url_host = "file".equals(uri.getScheme()) ? uri.getPath() : uri.getHost();
        String[] exceptions = {"android_asset", "cliggo"};
        boolean url_is_internal = false; //URL is external, if there are no hits

        for(int e=0; e<exceptions.length; e++) {
            // A substring test, so any host containing "cliggo" counts as a hit.
            if (url_host != null && url_host.contains(exceptions[e])) {
                url_is_internal = true; //URL is not external, if there is a hit

                // This tests the whole URL, not just the host, and only matters once a marker word
                // has matched.
                if(url_lowercase.contains("play.google.com")) {
                    url_is_internal = false; //URL is external after all (Google Play Store)
                }
            }
        }

        return url_is_internal;
    }


    /**
     * Runs for every resource the page loads, so the permission check can repeat many times per
     * page. The user is asked only once.
     */
    @Override
    public void onLoadResource(WebView view, String url) {


        /* app_creator subpages need camera and storage permissions */
        if(url.contains("app_creator") && !url.endsWith("app_creator") && !url.endsWith("app_creator/demo_apps") && !url.endsWith("app_creator/how_it_works") && !url.endsWith("app_creator/costs")) {

            // The main app_creator page and its demo_apps, how_it_works and costs pages are
            // excluded from the check above by endsWith. A trailing slash or query string on those
            // pages therefore no longer matches the exclusion.
            String[] permissions = new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // Asks only if nothing was requested before and at least one permission is missing.
            // Request code 1 identifies this request in the activity's permission-result callback.
            if(!permissionsRequested && !hasPermissions(mainActivity, permissions)) {
                permissionsRequested = true;
                ActivityCompat.requestPermissions(mainActivity, permissions, 1);
            }
        }



        super.onLoadResource(view, url);
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * no arguments at all skip the loop and yield true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
