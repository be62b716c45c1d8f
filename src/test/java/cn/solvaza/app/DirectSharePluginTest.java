/*
 * Drives the DirectShare plugin through the Capacitor bridge the way the web page does, then
 * checks both the JSON reply and what Robolectric recorded: started intents, the clipboard, and
 * MediaStore inserts, updates and deletes. Each test gets a fresh MainActivity from Start and
 * writes small files into its cache dir to share or save. A failed call comes back with success
 * false and a short message code, which rejection pulls out. The save checks predict the new media
 * row's URI from how many inserts came before, so they depend on the resolver's row numbering.
 */
package cn.solvaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DirectSharePluginTest {

    /**
     * Content of every cached file; the save checks compare the bytes streamed into the media row
     * against this array.
     */
    private static final byte[] BYTES = {1, 2, 3, 4, 5};
    /**
     * Video collection on the primary external volume; the write-failure test expects its first
     * insert to land at row 1 here.
     */
    private static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private MainActivity activity;
    private ShadowContentResolver resolver;

    @Before
    public void start() {
        // A new activity per test gives a fresh bridge, plugin and cache dir.
        activity = Start.start();
        resolver = shadowOf(activity.getContentResolver());
        // FileProvider keeps its roots across tests, but each test has a new data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Writes a file into the cache dir, as the web page does, and gives its file:// URI. */
    private String cached(String name) throws IOException {
        // Overwrites any earlier file of the same name, so calling this twice for one name is
        // harmless.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), BYTES);
        return Uri.fromFile(file).toString();
    }

    private String rejection(String method, String uri, String... pkg) throws Exception {
        // With no package argument the option is sent as an empty string rather than left out.
        JSONObject reply = Start.call(activity, method, "uri", uri, "package", pkg.length > 0 ? pkg[0] : "");
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void startRegistersTheDirectSharePlugin() {
        assertTrue(activity.getBridge().getPlugin("DirectShare").getInstance() instanceof DirectSharePlugin);
    }

    @Test
    public void shareSendsTheVideoToAnAllowedPackage() throws Exception {
        JSONObject reply = Start.call(activity, "share", "uri", cached("clip.mp4"), "package", "com.xingin.xhs", "text", "caption");

        assertTrue(reply.getJSONObject("data").getBoolean("direct"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.xingin.xhs", sent.getPackage());
        assertEquals("video/mp4", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://cn.solvaza.app.fileprovider/cache/clip.mp4", stream.toString());
        // The URI is also put in ClipData, so the read-permission flag covers it.
        assertEquals(stream, sent.getClipData().getItemAt(0).getUri());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text option ends up on the clipboard.
        assertEquals("caption", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareFallsBackToTheChooserOnlyWhenOneIsThere() throws Exception {
        // With activity checking on, an intent that nothing resolves fails, so with no target app
        // and no chooser the call gives no_app.
        shadowOf(activity.getApplication()).checkActivities(true);
        String clip = cached("clip.mp4");
        assertEquals("no_app", rejection("share", clip, "com.xingin.xhs"));

        // A chooser with an ACTION_CHOOSER filter in the default category lets the fallback intent
        // resolve.
        ComponentName chooser = new ComponentName("android", "Chooser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        JSONObject reply = Start.call(activity, "share", "uri", clip, "package", "com.xingin.xhs");

        assertFalse(reply.getJSONObject("data").getBoolean("direct"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The wrapped send intent has no package, so the chooser is not tied to the requested app.
        assertNull(started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
    }

    @Test
    public void shareRejectsOtherPackagesAndFiles() throws Exception {
        String clip = cached("clip.mp4");
        assertEquals("package_not_allowed", rejection("share", clip, "com.example.other"));
        // A path with .. is refused even though it still resolves inside the cache dir.
        assertEquals("invalid_file", rejection("share", clip.replace("/cache/", "/cache/../")));
        // The file exists but its extension is not accepted.
        assertEquals("invalid_file", rejection("share", cached("clip.mov")));
        assertEquals("file_missing", rejection("share", ""));
        // A well-formed cache path to a file that does not exist gives file_missing, not
        // invalid_file.
        assertEquals("file_missing", rejection("share", clip.replace("clip", "absent")));
    }

    @Test
    public void saveCopiesVideosAndImagesIntoTheMediaStore() throws Exception {
        saves("clip.mp4", VIDEOS, "video/mp4", "Movies/云房360");
        // The upper-case PNG extension still maps to image/png.
        saves("photo.PNG", MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "image/png", "Pictures/云房360");
    }

    private void saves(String name, Uri collection, String mime, String folder) throws Exception {
        // Robolectric's resolver numbers new rows 1, 2, ... across collections.
        int n = resolver.getInsertStatements().size();
        Uri row = Uri.withAppendedPath(collection, String.valueOf(n + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registered before the call so the plugin's write to that row lands in out.
        resolver.registerOutputStream(row, out);

        JSONObject reply = Start.call(activity, "saveToGallery", "uri", cached(name));

        assertEquals(row.toString(), reply.getJSONObject("data").getString("uri"));
        assertEquals(collection, resolver.getInsertStatements().get(n).getUri());
        ContentValues values = resolver.getInsertStatements().get(n).getContentValues();
        assertEquals(mime, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Display name is a prefix, digits, then the original file name.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("cloudhouse_\\d+_" + name));
        // The row is created pending, filled, then cleared by the update checked below.
        assertEquals(1, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(BYTES, out.toByteArray());
        // Uses index n as well, so each save must make exactly one update.
        assertEquals(row, resolver.getUpdateStatements().get(n).getUri());
        assertEquals("is_pending=0", resolver.getUpdateStatements().get(n).getContentValues().toString());
    }

    @Test
    public void saveRejectsFilesOutsideTheCacheOrOfOtherKinds() throws Exception {
        // The file was never created, yet the reply is invalid_file, so location is judged before
        // existence.
        assertEquals("invalid_file", rejection("saveToGallery", Uri.fromFile(new File(activity.getFilesDir(), "a.mp4")).toString()));
        assertEquals("invalid_file", rejection("saveToGallery", cached("notes.txt")));
        assertEquals("file_missing", rejection("saveToGallery", ""));
        // a.jpg is written but b.jpg is asked for.
        assertEquals("file_missing", rejection("saveToGallery", cached("a.jpg").replace("a.jpg", "b.jpg")));
    }

    @Test
    public void saveDeletesThePendingRowWhenTheWriteFailsAndRejectsARefusedRow() throws Exception {
        Uri row = Uri.withAppendedPath(VIDEOS, "1");
        // Every write throws, standing in for a failed copy.
        resolver.registerOutputStream(row, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        assertEquals("write_failed", rejection("saveToGallery", cached("clip.mp4")));
        // The pending row created before the write is deleted after it fails.
        assertEquals(row, resolver.getDeletedUris().get(0));

        // Installs a provider under the media authority, so the next insert gets null back and the
        // call reports insert_failed.
        Robolectric.setupContentProvider(RefusingMediaProvider.class, "media");
        assertEquals("insert_failed", rejection("saveToGallery", cached("clip.mp4")));
    }

    /** A media provider that refuses every new row. */
    public static class RefusingMediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
