/*
 * Bridges the web page and the device for a Cordova app. At startup it tags the WebView's user
 * agent with build and device details. It answers two script calls: OpenPhoto shows a saved image
 * in the system viewer or falls back to the image gallery, and AppReady marks the page ready and
 * replays queued links. Links that reopen the activity reach onNewIntent, which hands them to the
 * page's OnDeepLink function once AppReady has run and queues them until then. The ready flag and
 * the link queue are static, so every plugin instance shares them under the class lock.
 */
package com.lanlemex.plugins;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fotofuze extends CordovaPlugin {

    public static final String PLUGIN_NAME = "Fotofuze";

    private static final String DELIMITER = "_";

    private static final String GROUP_DEBUG = "DEBUG";
    private static final String GROUP_SESSION = "SESSION";
    private static final String GROUP_HEADERS = "HEADERS";
    private static final String GROUP_SETBUILD = "SETBUILD";
    private static final String GROUP_APPREADY = "AppReady";
    private static final String GROUP_OPENPHOTO = "OpenPhoto";

    private static final String ACTION_SETTOKEN = "SetToken";
    private static final String ACTION_GETTOKEN = "GetToken";
    private static final String ACTION_CLEARTOKEN = "ClearToken";
    private static final String ACTION_CLEARSESSION = "ClearSession";
    private static final String ACTION_ISLOGGEDIN = "LoggedIn";
    private static final String ACTION_COOKIE = "Cookie";

    private static final String SESSION_NONE = "{\"success\": false}";
    private static final String SESSION_ACTIVE = "{\"success\": true}";

    /**
     * Set to true by AppReady and never reset here; until then, links wait in DeepLinkBuffer in
     * arrival order.
     */
    private static Boolean AppReady = false;
    private static ArrayList<String> DeepLinkBuffer = new ArrayList<String>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Any exception here abandons the rest of this setup, but plugin startup still goes on.
        try {
            // Missing preferences fall back to a placeholder version and non-debug, and only the
            // exact string "true" adds the debug marker.
            String version = preferences.getString("BuildVersion", "0.0.0.0-0-0");
            String debug = preferences.getString("BuildDebug", "false");
            debug = (debug.equals("true") ? " [DEBUG]" : "");

            // With version "2.0", device "Maker X1" and no debug, the prefix is "FotoFuze Mobile
            // (Android) 2.0 Maker X1".
            String prefix = "FotoFuze Mobile (Android) " + version + " " + getDeviceName() + debug;
            WebView view = (WebView) webView.getEngine().getView();
            if (view != null) {
                view.setVerticalScrollBarEnabled(true);
                view.setScrollbarFadingEnabled(true);
                view.setScrollContainer(true);
                view.setScrollBarSize(4);
                view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                view.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                WebSettings settings = view.getSettings();
                // The prefix goes in front of the WebView's existing agent string, so both parts
                // are sent.
                settings.setUserAgentString(prefix + "; " + settings.getUserAgentString());
                settings.setTextZoom(100);
            } else {
                Log.w("Fotofuze", "initialize: Failed to find webView to apply settings!");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the text before the first underscore picks the branch, so "OpenPhoto" and
        // "OpenPhoto_x" behave alike. Unknown groups fall through, return true and send no result.
        String[] cmdArr = action.split(DELIMITER);

        if (GROUP_OPENPHOTO.equals(cmdArr[0])) {
            File photosDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/FotoFuze");
            String[] files = photosDir.list();
            // list() gives null when the folder is absent or unreadable. In that case, or when the
            // folder is empty, the lookup is skipped and the gallery opens.
            if (files != null && files.length > 0) {
                String photoPath = args.getString(0);
                // Finds the MediaStore row whose stored file path exactly equals the first
                // argument. A missing argument throws JSONException out of execute.
                Cursor cur = cordova.getActivity().getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { photoPath }, null);
                if (cur != null && cur.moveToFirst()) {
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                    cur.close();
                    // The row id is appended to the images collection URI, so the viewer opens
                    // that single image.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id));
                    // The application context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().getApplicationContext().startActivity(intent);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, SESSION_ACTIVE));
                    return true;
                }
                if (cur != null) {
                    cur.close();
                }
            }

            // Reached when no matching image was found: opens the whole image collection and
            // reports success false.
            Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().getApplicationContext().startActivity(intent);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, SESSION_NONE));
        }
        else if (GROUP_APPREADY.equals(cmdArr[0])) {
            // AppReady runs on the plugin thread and links arrive on the UI thread, so both hold
            // the class lock while they read or change the flag and the buffer.
            synchronized (Fotofuze.class) {
                AppReady = true;
                int size = DeepLinkBuffer.size();
                // Queued links go to the page in arrival order before the buffer is cleared. Later
                // links skip the buffer while the flag stays true.
                for (int i = 0; i < size; i++) {
                    webView.loadUrl("javascript:OnDeepLink(" + toJsString(DeepLinkBuffer.get(i)) + ");");
                }
                DeepLinkBuffer.clear();
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, SESSION_NONE));
        }

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Uri data = intent.getData();

        if (data != null) {
            String url = data.toString();

            // A URL is dropped only when it contains all four substrings; one holding just some of
            // them is still passed on.
            if (url.indexOf("javascript") != -1 && url.indexOf("script") != -1 && url.indexOf("document") != -1 && url.indexOf("getScript") != -1) {
                return;
            }

            // A link holding "quick_session" anywhere passes only the part after "?", with ";"
            // appended, and nothing goes on unless there is exactly one "?".
            if (url.indexOf("quick_session") != -1) {
                String[] params = url.split("\\?");
                if (params.length == 2) {
                    synchronized (Fotofuze.class) {
                        if (AppReady) {
                            webView.loadUrl("javascript:OnDeepLink(" + toJsString(params[1] + ";") + ");");
                        } else {
                            DeepLinkBuffer.add(params[1] + ";");
                        }
                    }
                }
            }
            else {
                synchronized (Fotofuze.class) {
                    if (AppReady) {
                        webView.loadUrl("javascript:OnDeepLink(" + toJsString(url) + ");");
                    } else {
                        DeepLinkBuffer.add(url);
                    }
                }
            }
        }
    }

    // Builds a quoted JS string literal that survives the percent-decoding applied to javascript: URLs.
    private static String toJsString(String s) {
        // For "100%25", decoding gives "100%" and quoting gives "\"100%\"". The replace then
        // yields "\"100%25\"", which the javascript: URL decoding turns back into a literal 100%.
        return JSONObject.quote(Uri.decode(s)).replace("%", "%25");
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The case-insensitive prefix check keeps the maker from appearing twice. Maker "maker"
        // with model "maker X1" gives "Maker X1", and maker "maker" with model "X1" gives "Maker
        // X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (s == null || s.length() == 0)
            return "";

        char fst = s.charAt(0);

        // Only the first character can change: "x1 pro" becomes "X1 pro", and input that already
        // starts with a capital is returned unchanged.
        if (Character.isUpperCase(fst)) {
            return s;
        }

        return Character.toUpperCase(fst) + s.substring(1);
    }
}
