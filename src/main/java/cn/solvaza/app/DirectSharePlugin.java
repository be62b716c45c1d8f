/*
 * Exposes two JavaScript-callable methods that take a file URI pointing into the app's cache
 * directory. One sends an MP4 to another app through a FileProvider content URI. The other copies
 * an MP4, JPEG or PNG into the shared media store. Both resolve the URI to a canonical path and
 * accept it only if it lies under the canonical cache directory with an allowed extension;
 * otherwise they reject with a short error code. No state is kept between calls, and each call
 * ends in exactly one resolve or reject.
 */
package cn.solvaza.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@CapacitorPlugin(name = "DirectShare")
public class DirectSharePlugin extends Plugin {

    /**
     * Only these package names may be targeted directly; an empty package skips this check and
     * goes straight to the system chooser.
     */
    private static final List<String> PKG_ALLOWED = Arrays.asList(
        "com.xingin.xhs",
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite"
    );

    @PluginMethod
    public void share(PluginCall call) {
        // Missing options default to empty strings, so later checks use isEmpty rather than null
        // tests.
        String fileUriString = call.getString("uri", "");
        String pkg = call.getString("package", "");
        String caption = call.getString("text", "");

        // file:///data/user/0/... → /data/user/0/...
        String filePath = Uri.parse(fileUriString).getPath();

        Context ctx = getContext();
        // A URI with no path, such as an empty string, yields a null file and ends in the
        // file_missing rejection at the bottom.
        File f = (filePath != null && !filePath.isEmpty()) ? new File(filePath) : null;

        if (f != null) {
            if (!pkg.isEmpty() && !PKG_ALLOWED.contains(pkg)) {
                call.reject("package_not_allowed");
                return;
            }

            // 路径必须位于 App cache 目录下，且文件名为 .mp4（防止跳出沙盒任意读取）
            File canonical;
            String cacheRoot;
            try {
                canonical = f.getCanonicalFile();
                // Both sides are canonicalised so .. segments and symlinks are resolved before
                // comparing. The trailing separator makes the prefix test exact, so a sibling such
                // as cache2 does not match.
                cacheRoot = ctx.getCacheDir().getCanonicalPath() + File.separator;
            } catch (IOException e) {
                call.reject("invalid_file");
                return;
            }
            if (!canonical.getPath().startsWith(cacheRoot) || !canonical.getName().endsWith(".mp4")) {
                call.reject("invalid_file");
                return;
            }
            // Existence is tested after containment, so a path outside the cache reports
            // invalid_file even when it is absent.
            if (!canonical.exists()) {
                call.reject("file_missing");
                return;
            }

            // The caption is not put into the intent; it is only copied to the clipboard, before
            // the target app is launched.
            if (!caption.isEmpty()) {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("text", caption));
                }
            }

            // getUriForFile needs a FileProvider registered under this authority whose configured
            // roots include the file.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", canonical);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read-grant flag covers URIs in the intent's data and ClipData, so the stream URI
            // is also placed in ClipData to make the grant reach it.
            intent.setClipData(ClipData.newRawUri("video", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 优先发给目标包；目标未安装 → 退化到通用分享
            boolean direct = false;
            if (!pkg.isEmpty()) {
                intent.setPackage(pkg);
                try {
                    // Throws ActivityNotFoundException when the named package is not installed or
                    // has no activity accepting a video/mp4 send.
                    getActivity().startActivity(intent);
                    direct = true;
                } catch (ActivityNotFoundException e) {
                    // Clearing the package lets the same intent, with its stream and grant, be
                    // reused for the chooser.
                    intent.setPackage(null);
                }
            }

            if (!direct) {
                try {
                    getActivity().startActivity(Intent.createChooser(intent, "转发视频"));
                } catch (ActivityNotFoundException e) {
                    call.reject("no_app");
                    return;
                }
            }

            JSObject ret = new JSObject();
            // True only when the named package was launched; false means the chooser was shown
            // instead.
            ret.put("direct", direct);
            call.resolve(ret);
        } else {
            call.reject("file_missing");
        }
    }

    // 把文件写入系统相册（Android 10+ 用公开媒体库 API）。
    // 视频 → Movies/云房360；图片 → Pictures/云房360，自动识别 MIME。
    @PluginMethod
    public void saveToGallery(PluginCall call) {
        String fileUriString = call.getString("uri", "");
        String filePath = Uri.parse(fileUriString).getPath();

        Context ctx = getContext();
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        JSObject ret = new JSObject();

        // 低版本（Android 9-）不支持 → 返回 old_android
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("old_android");
            return;
        }

        if (filePath == null || filePath.isEmpty()) {
            call.reject("file_missing");
            return;
        }

        // 同 share：必须位于 App cache 目录下，且为 mp4/jpg/png（JPEG 也兼容 .jpeg）
        File canonical;
        String cacheRoot;
        try {
            canonical = new File(filePath).getCanonicalFile();
            cacheRoot = ctx.getCacheDir().getCanonicalPath() + File.separator;
        } catch (IOException e) {
            call.reject("invalid_file");
            return;
        }
        // Lowercasing accepts names like clip.MP4, which becomes clip.mp4 and maps to video/mp4.
        String lowerName = canonical.getName().toLowerCase();
        String mime = "";
        if (lowerName.endsWith(".mp4")) mime = "video/mp4";
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) mime = "image/jpeg";
        if (lowerName.endsWith(".png")) mime = "image/png";
        // An empty mime means the extension is not one of the four accepted, so it is rejected
        // like a path outside the cache.
        if (!canonical.getPath().startsWith(cacheRoot) || mime.isEmpty()) {
            call.reject("invalid_file");
            return;
        }
        if (!canonical.exists()) {
            call.reject("file_missing");
            return;
        }

        // 构造 MediaStore 元数据：unique 文件名防冲突 + IS_PENDING 避免写完前被扫描占用
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
            "cloudhouse_" + System.currentTimeMillis() + "_" + canonical.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri collection;
        // Videos go to the video collection under Movies; JPEG and PNG go to the image collection
        // under Pictures.
        if (mime.equals("video/mp4")) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "云房360");
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "云房360");
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        // insert returns null when the provider refuses the row; nothing has been written yet, so
        // no cleanup is needed.
        Uri itemUri = resolver.insert(collection, values);
        if (itemUri == null) {
            call.reject("insert_failed");
            return;
        }

        try (InputStream in = new FileInputStream(canonical);
             OutputStream out = resolver.openOutputStream(itemUri)) {
            // Copies in 8 KB chunks, writing only n bytes because the last read usually fills part
            // of the buffer.
            byte[] buf = new byte[8192];
            int n;
            // A null stream is turned into an IOException so it takes the same delete-and-reject
            // path as a failed copy.
            if (out == null) throw new IOException("no_stream");
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (IOException e) {
            // 写入失败 → 删除悬空 pending 条目，避免相册里残留空文件
            resolver.delete(itemUri, null, null);
            call.reject("write_failed");
            return;
        }

        // 擦除 pending 标记 → 相册 App 正式看到这条媒体
        values.clear();
        // After clear, only IS_PENDING is sent; the name, type and path set at insert stay
        // unchanged.
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(itemUri, values, null, null);

        // The result is the content URI of the new media row, not a file path.
        ret.put("uri", itemUri.toString());
        call.resolve(ret);
    }
}
