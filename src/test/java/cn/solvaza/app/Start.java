/*
 * The app's start, with Robolectric as Android: launches MainActivity and its Capacitor bridge.
 * With no -Dcall it prints the bridge's plugins and the URL it loaded. Otherwise it copies the file
 * named by -Dfile into the cache dir, puts its file:// URI into the call's options.uri, posts the
 * call to the bridge as the web page does, and prints the reply and what the call did.
 */
package cn.solvaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call to the androidBridge interface and gives what the bridge hands to fromNative. */
    static JSONObject post(MainActivity activity, JSONObject call) throws Exception {
        String callbackId = String.valueOf(System.nanoTime());
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(call.put("callbackId", callbackId).toString());
        // Plugins run on Capacitor's own thread, which posts the reply to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(callbackId)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + call);
    }

    /** Calls a DirectShare method, with its options given as name, value pairs. */
    static JSONObject call(MainActivity activity, String method, String... options) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < options.length; i += 2) json.put(options[i], options[i + 1]);
        return post(activity, new JSONObject().put("pluginId", "DirectShare").put("methodName", method).put("options", json));
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        if (System.getProperty("call") == null) {
            Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
            System.out.println("plugins: " + plugins.keySet());
            System.out.println("url: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
            return;
        }
        JSONObject call = new JSONObject(System.getProperty("call"));
        if (System.getProperty("file") != null) {
            File file = new File(System.getProperty("file"));
            File copy = new File(activity.getCacheDir(), file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!call.has("options")) call.put("options", new JSONObject());
            call.getJSONObject("options").put("uri", Uri.fromFile(copy).toString());
        }
        // Robolectric's resolver numbers the first new media row 1; its bytes land here.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.getContentUri("external_primary"), "1"), bytes);
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.getContentUri("external_primary"), "1"), bytes);

        System.out.println("reply: " + post(activity, call));
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Intent send = started.hasExtra(Intent.EXTRA_INTENT) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
            System.out.println("started: " + started.getAction() + ", package " + send.getPackage()
                + ", type " + send.getType() + ", stream " + send.getParcelableExtra(Intent.EXTRA_STREAM));
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
        resolver.getInsertStatements().forEach(s -> System.out.println("inserted into " + s.getUri() + ": " + s.getContentValues()));
        if (bytes.size() > 0) System.out.println("bytes written: " + bytes.size());
        resolver.getUpdateStatements().forEach(s -> System.out.println("updated " + s.getUri() + ": " + s.getContentValues()));
    }
}
