package com.lanlemex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.lanlemex.fotofuze.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FotofuzeTest.RecordingWebView.class)
public class FotofuzeTest {

    /** Keeps every URL that the WebView is asked to load, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric makes a shadow per WebView instance; start clears it before
         * each test so loads never carry over.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating so the base shadow's own last-URL tracking keeps working.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** Stand-in for the device's media provider: finds image rows by the DATA path it is given. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Maps a file path to the media id the query reports; path to 7 yields a content URI
         * ending in /7.
         */
        final Map<String, Long> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Uses the caller's projection as column names and adds one single-value row, so the
            // plugin must pass the path as the first selection argument and ask for exactly one
            // column; an unknown path gives an empty cursor.
            if (rows.containsKey(args[0])) cursor.addRow(new Object[] { rows.get(args[0]) });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ActivityController<MainActivity> app;
    private SystemWebView view;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // AppReady and the link buffer are static: each test starts as a fresh process would.
        Field ready = Fotofuze.class.getDeclaredField("AppReady");
        ready.setAccessible(true);
        ready.set(null, false);
        Field buffer = Fotofuze.class.getDeclaredField("DeepLinkBuffer");
        buffer.setAccessible(true);
        ((List<?>) buffer.get(null)).clear();
        RecordingWebView.loaded.clear();
        // Built only after the statics are reset, because setup runs the activity's start-up,
        // which can reach the plugin.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Every helper below reaches the plugin and the page through this view.
        view = app.get().findViewById(100);
    }

    private Fotofuze plugin() {
        return (Fotofuze) view.getCordovaWebView().getPluginManager().getPlugin(Fotofuze.PLUGIN_NAME);
    }

    private void execute(String action, JSONArray args) throws Exception {
        // Overriding sendPluginResult keeps results out of the page and appends each message to
        // replies.
        plugin().execute(action, args, new CallbackContext("Fotofuze1", view.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                replies.add(result.getStrMessage());
            }
        });
    }

    private void link(String url) {
        // Delivers the link to the already running activity, so the plugin sees it through
        // Cordova's new-intent forwarding rather than at launch.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private List<String> deepLinks() {
        List<String> calls = new ArrayList<>();
        for (String url : RecordingWebView.loaded) {
            // Drops the launch page and any other loads, keeping only deep-link deliveries.
            if (url.startsWith("javascript:OnDeepLink(")) calls.add(url);
        }
        return calls;
    }

    private static File photosDir() {
        // Tests create files here so the plugin finds a non-empty folder.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/FotoFuze");
    }

    private Intent openPhoto(String path) throws Exception {
        execute("OpenPhoto", new JSONArray().put(path));
        // Returns the activity the plugin asked to start, or null if it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startLoadsPluginThatPrefixesUserAgent() {
        // Read before anything asks for the plugin, so only a start-up load passes.
        String agent = view.getSettings().getUserAgentString();
        String own = new WebView(app.get()).getSettings().getUserAgentString();
        // The plugin's prefix must appear once, followed by a stock WebView's agent unchanged.
        assertEquals("FotoFuze Mobile (Android) 1.4.858 Robolectric; " + own, agent);
        // Also checks that the plugin fixes text zoom at 100.
        assertEquals(100, view.getSettings().getTextZoom());
    }

    @Test
    public void openPhotoShowsMatchingPicture() throws Exception {
        File photo = new File(photosDir(), "a.jpg");
        assertTrue(photo.createNewFile());
        // Registers the provider under the authority media, the one the expected content URI
        // names, and maps this file's path to id 7.
        Robolectric.setupContentProvider(MediaStandIn.class, "media").rows.put(photo.getPath(), 7L);

        Intent intent = openPhoto(photo.getPath());

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://media/external/images/media/7", intent.getDataString());
        // Flags must equal NEW_TASK exactly; any extra flag fails this.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals(List.of("{\"success\": true}"), replies);
    }

    @Test
    public void openPhotoFallsBackToCollection() throws Exception {
        String listed = new File(photosDir(), "a.jpg").getPath();
        Robolectric.setupContentProvider(MediaStandIn.class, "media").rows.put(listed, 7L);
        // An empty folder opens the collection even for a path that has a row.
        assertEquals("content://media/external/images/media", openPhoto(listed).getDataString());

        // This file exists on disk but has no provider row, so the lookup finds nothing and the
        // collection URI is used again.
        File unlisted = new File(photosDir(), "b.jpg");
        assertTrue(unlisted.createNewFile());
        Intent intent = openPhoto(unlisted.getPath());
        assertEquals("content://media/external/images/media", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // Both fallbacks still start the viewer but report success false.
        assertEquals(List.of("{\"success\": false}", "{\"success\": false}"), replies);
    }

    @Test
    public void linksBeforeAppReadyAreReplayedInOrderOnce() throws Exception {
        link("fotofuze:photo1");
        link("fotofuze:photo2");
        // Nothing reaches the page while AppReady is unset; both links wait in the buffer.
        assertEquals(List.of(), deepLinks());

        execute("AppReady", new JSONArray());
        // The second call must not replay the buffer again, so each link appears exactly once.
        execute("AppReady", new JSONArray());

        assertEquals(List.of("javascript:OnDeepLink(\"fotofuze:photo1\");",
                "javascript:OnDeepLink(\"fotofuze:photo2\");"), deepLinks());
        // AppReady itself replies success false on both calls.
        assertEquals(List.of("{\"success\": false}", "{\"success\": false}"), replies);
    }

    @Test
    public void linkAfterAppReadyGoesStraightToPage() throws Exception {
        execute("AppReady", new JSONArray());
        link("fotofuze:photo3");
        assertEquals(List.of("javascript:OnDeepLink(\"fotofuze:photo3\");"), deepLinks());
    }

    @Test
    public void linkRules() throws Exception {
        execute("AppReady", new JSONArray());
        link("fotofuze:x?javascript:document.getScript('e')");
        link("fotofuze://quick_session?token=abc");
        link("fotofuze://quick_session?token=abc?x=1");
        link("fotofuze:x?q=%22%2525");
        // Of four links only two arrive: the one carrying javascript: is dropped, the
        // quick_session link becomes its token with a trailing semicolon, the one with a second
        // question mark yields nothing, and the %22 quote reaches the page escaped as \" while
        // %2525 stays as written.
        assertEquals(List.of("javascript:OnDeepLink(\"token=abc;\");",
                "javascript:OnDeepLink(\"fotofuze:x?q=\\\"%2525\");"), deepLinks());
    }

    @Test
    public void deviceNameDoesNotRepeatMaker() {
        ShadowBuild.setManufacturer("htc");
        ShadowBuild.setModel("HTC One");
        // A model already starting with the maker, case aside, is returned alone.
        assertEquals("HTC One", plugin().getDeviceName());
        ShadowBuild.setModel("one M8");
        // Otherwise the maker is capitalised and prefixed: htc plus one M8 gives Htc one M8.
        assertEquals("Htc one M8", plugin().getDeviceName());
    }
}
