/*
 * Opens the system share chooser for a subject, a body and an optional image. init must run first
 * to store the application context. shareContent then shares text only when no image is given,
 * shares the file directly when the string names an existing local file, and otherwise downloads
 * the image on a single background thread. The downloaded image is shared from the main thread,
 * and the share falls back to text when the download yields nothing. Images go out as FileProvider
 * URIs with read permission granted, and the callback reports success once the chooser has been
 * started.
 */
package kr.ixralio.ssr;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ShareHelper {
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }

    /**
     * A single thread runs downloads one after another in call order.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts download results back to the main thread, where the chooser is started.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context appContext;

    private ShareHelper() {}

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void shareContent(
            @Nullable String subject,
            @Nullable String body,
            @Nullable String imageUrlOrPath,
            @Nullable Callback cb,
            @Nullable String chooserTitle
    ) {
        // Without init, the callback gets an IllegalStateException and nothing is shared.
        if (appContext == null) {
            if (cb != null) cb.onError(new IllegalStateException("not initialized"));
            return;
        }
        final String safeSubject = subject != null ? subject : "";
        final String safeBody = body != null ? body : "";

        // Blank strings count as no image, so "  " shares text only.
        if (imageUrlOrPath == null || imageUrlOrPath.trim().isEmpty()) {
            shareTextOnly(appContext, safeSubject, safeBody, cb, chooserTitle);
            return;
        }

        File local = new File(imageUrlOrPath.trim());
        // A path to a directory or a missing file falls through to the download branch and is
        // treated as a URL.
        if (local.exists() && local.isFile()) {
            shareImageFile(appContext, local, safeSubject, safeBody, cb, chooserTitle);
            return;
        }

        EXECUTOR.execute(() -> {
            File cached = null;
            // Any download error, including a malformed URL, is swallowed and leaves cached null.
            // The user still gets a text share, and onError is not called on this path.
            try {
                cached = downloadImageToCache(appContext, imageUrlOrPath);
                if (cached == null) {
                    throw new RuntimeException("image download failed or invalid image");
                }
            } catch (Exception ignored) { }

            File finalCached = cached;
            MAIN.post(() -> {
                if (finalCached != null) {
                    shareImageFile(appContext, finalCached, safeSubject, safeBody, cb, chooserTitle);
                } else {
                    shareTextOnly(appContext, safeSubject, safeBody, cb, chooserTitle);
                }
            });
        });
    }

    private static void shareTextOnly(
            Context ctx, String subject, String body,
            @Nullable Callback cb, @Nullable String chooserTitle
    ) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!body.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, body);

        Intent chooser = Intent.createChooser(send, chooserTitle != null ? chooserTitle : "공유하기");
        // Starting an activity from a non-activity context needs NEW_TASK, and the application
        // context stored by init takes this branch.
        if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
        if (cb != null) cb.onSuccess();
    }

    private static void shareImageFile(
            Context ctx, File file,
            String subject, String body,
            @Nullable Callback cb, @Nullable String chooserTitle
    ) {
        // The authority is the package name plus ".fileprovider". It must match a declared
        // FileProvider whose paths cover the file, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (!subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!body.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, body);
        // The read grant and the ClipData together carry the URI permission through the chooser to
        // the receiving app.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newUri(ctx.getContentResolver(), "share_image", uri));
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooser = Intent.createChooser(send, chooserTitle != null ? chooserTitle : "공유하기");
        if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
        if (cb != null) cb.onSuccess();
    }

    private static File downloadImageToCache(Context ctx, String urlStr) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            // The connection is wrapped for Firebase Performance monitoring before use.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.connect();

            int code = conn.getResponseCode();
            // Any status outside 200 to 299 returns null: 404 gives 4 and 304 gives 3.
            if (code / 100 != 2) return null;

            String ext = guessExt(conn.getContentType(), urlStr);
            File dir = new File(ctx.getCacheDir(), "shared_images");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

            // The millisecond timestamp gives each downloaded file its own name in normal use.
            File out = new File(dir, "shared_" + System.currentTimeMillis() + ext);
            try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
            }

            // 간단 유효성 검사
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decoding bounds reads only the header. A body that is not a decodable image, such as
            // an HTML page, leaves a non-positive size, and the file is deleted.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getAbsolutePath(), opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0) {
                //noinspection ResultOfMethodCallIgnored
                out.delete();
                return null;
            }
            return out;
        } finally {
            // Disconnect runs on every return and on every exception.
            if (conn != null) conn.disconnect();
        }
    }

    private static String guessExt(@Nullable String contentType, String urlStr) {
        // The content type is checked before the URL suffix. For example, image/jpeg gives .jpg,
        // and no type with a URL ending in .webp gives .webp; anything unmatched becomes .png.
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.contains("jpeg") || ct.contains("jpg")) return ".jpg";
        if (ct.contains("webp")) return ".webp";
        if (ct.contains("gif")) return ".gif";
        if (ct.contains("png")) return ".png";

        String u = urlStr.toLowerCase();
        if (u.endsWith(".jpg") || u.endsWith(".jpeg")) return ".jpg";
        if (u.endsWith(".webp")) return ".webp";
        if (u.endsWith(".gif")) return ".gif";
        if (u.endsWith(".png")) return ".png";
        return ".png"; // 디폴트
    }
}
