/*
 * Opens pages through the stove/viewUrl op and through stovelink deep links sent with the host's
 * open command, reading the WebView's URL to check what ViewActivity shows. It then follows an
 * unknown coupon link to its alert and to the event sent back to the game.
 */
package kr.ixralio.stovesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.fenvozo.view.ViewActivity;

import kr.ixralio.dev.AppHost;
import kr.ixralio.dev.server.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's web-view ops and the stove links that the manifest's filters bring to SuperActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoveViewOpsTest {
    private final AppHost host;

    public StoveViewOpsTest() throws Exception {
        host = AppHost.launch();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    private String shownUrl() {
        // When another activity is on top this answers null, so a page that failed to open shows
        // up as an assertion failure rather than a cast error.
        return host.top() instanceof ViewActivity ? ((WebView) host.find("webView")).getUrl() : null;
    }

    @Test
    public void aPageOpensAndClosesAndStoveLinksOpenAPageOrUseACoupon() throws Exception {
        GameSide.signedIn(host);
        String page = PlatformServer.baseUrl() + "/view/page/102";
        long id = host.op("stove/viewUrl", page);
        assertEquals(page, shownUrl());
        host.tap("topCloseButton");
        // The viewUrl result is only read after the close tap, and it carries errorCode 0.
        assertTrue(host.await("result " + id + " stove/viewUrl ").contains("\"errorCode\":0"));

        // Uri.encode keeps the page's own slashes and colon inside the url query value of the
        // link.
        host.run("open kr.ixralio.ssrdev://stovelink/popup/load?url=" + android.net.Uri.encode(page));
        assertEquals(page, shownUrl());
        host.tap("topCloseButton");

        // a coupon the platform does not know: the alert, then the event to the game
        host.run("open kr.ixralio.ssrdev://stovelink/coupon?pin=WRONG");
        // Polls for the alert's OK button for up to 15 seconds, in 50 ms steps.
        long deadline = System.currentTimeMillis() + 15_000;
        while (host.find("OK") == null && System.currentTimeMillis() < deadline) host.waitMs(50);
        host.tap("OK");
        // The deep-link event reaches the game only after the alert has been dismissed.
        assertTrue(host.await("event stove/deepLinkHandler ").contains("\"errorCode\":40401"));
    }
}
