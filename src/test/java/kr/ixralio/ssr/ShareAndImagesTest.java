/*
 * Drives the image, share and clipboard calls the game makes. Each host.op returns an id, and its
 * answer is read as the last line of host.received in the form "result <id> <op> <json>". The
 * checks cover the temp directory, capture detection, saving to the gallery, sharing through the
 * FileProvider and copying to the clipboard.
 */
package kr.ixralio.ssr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import kr.ixralio.dev.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAndImagesTest {
    @Test
    public void capturedImageIsCheckedSavedToTheGalleryAndSharedThroughTheFileProvider() throws Exception {
        AppHost host = AppHost.launch();
        long id = host.op("getTempDir", "{}");
        // getTempDir answers the cache directory with a trailing slash, so dir ends in "/" and can
        // be put straight before file names such as missing.png.
        String dir = host.app.getCacheDir().getAbsolutePath() + "/";
        assertEquals("result " + id + " getTempDir {\"path\": \"" + dir + "\"}", last(host));

        File capture = new File(dir, "capture.png");
        id = host.op("checkCapturedFile", "\"" + capture + "\"");
        assertEquals("result " + id + " checkCapturedFile {\"isExist\":false}", last(host));
        // A real 4x4 PNG is written here, so the second check sees a file that exists.
        try (FileOutputStream out = new FileOutputStream(capture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        id = host.op("checkCapturedFile", "\"" + capture + "\"");
        assertEquals("result " + id + " checkCapturedFile {\"isExist\":true}", last(host));

        id = host.op("saveImageToLocal", "\"" + capture + "\"");
        assertEquals("result " + id + " saveImageToLocal {\"result\":\"success\"}", last(host));
        String gallery = host.query("content://media/external/images/media");
        // The MediaStore row must carry the PNG mime type, the Pictures/CZN relative path and
        // is_pending=0, which means the insert was completed rather than left pending.
        assertTrue(gallery, gallery.contains("mime_type=image/png") && gallery.contains("relative_path=Pictures/CZN") && gallery.contains("is_pending=0"));
        id = host.op("saveImageToLocal", "\"" + dir + "missing.png\"");
        assertEquals("result " + id + " saveImageToLocal {\"result\":\"fail\"}", last(host));
        // The whole query result is compared with the earlier one, which shows that the failed
        // save added no row.
        assertEquals(gallery, host.query("content://media/external/images/media"));

        BaseActivity.shareContent("Subject", "Body", capture.getPath(), "Share with");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://kr.ixralio.ssrdev.fileprovider/cache/capture.png", stream.toString());
        // The byte count read through the content URI must equal the file's length, so the shared
        // URI points at the captured file.
        assertEquals(capture.length(), host.app.getContentResolver().openInputStream(stream).available());

        BaseActivity.copyToClipboard("invite-code");
        // The clipboard is read only after host.pump, so the copy is not expected to be visible as
        // soon as copyToClipboard returns.
        host.pump();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.shutdown();
    }

    /**
     * Callers read this right after host.op, so they rely on the op's answer already being in
     * host.received when op returns.
     */
    private static String last(AppHost host) {
        return host.received.get(host.received.size() - 1);
    }
}
