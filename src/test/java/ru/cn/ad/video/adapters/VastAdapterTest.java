/*
 * Tests the VAST adapter against a local HTTP server standing in for an ad network, and tests the
 * VAST parser's error codes. The server returns WRAPPER for any path ending in wrapper.xml and
 * INLINE for every other path under /vast/. Because of this, the wrapper's relative tag URI,
 * inline.xml, resolves against base to the inline document. The first test checks the chosen media
 * file, the parser count and the skip offset. The second feeds broken documents straight to
 * VastParser.
 */
package ru.cn.ad.video.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import ru.cn.ad.video.VAST.SkipOffset;
import ru.cn.ad.video.VAST.VASTParseException;
import ru.cn.ad.video.VAST.VastParser;
import ru.cn.api.money_miner.replies.AdSystem;
import ru.cn.start.Launcher;
import ru.cn.tw.Installed;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.SignedPackages.class)
public class VastAdapterTest {
    // An ad network's VAST documents: a wrapper that points (relatively) at an inline ad.
    private static final String WRAPPER = "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper>"
            + "<VASTAdTagURI>inline.xml</VASTAdTagURI></Wrapper></Ad></VAST>";
    /**
     * Offers a webm file and three mp4 heights, so the media type, the height cap and closeness to
     * the optimum all take part in the choice; only ad-480.mp4 passes every rule.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdSystem>Net</AdSystem>"
            + "<Creatives><Creative id=\"c1\"><Linear skipoffset=\"00:00:07\"><MediaFiles>"
            + "<MediaFile type=\"video/webm\" height=\"480\">ad-480.webm</MediaFile>"
            + "<MediaFile type=\"video/mp4\" height=\"1080\">ad-1080.mp4</MediaFile>"
            + "<MediaFile type=\"video/mp4\" height=\"360\">ad-360.mp4</MediaFile>"
            + "<MediaFile type=\"video/mp4\" height=\"480\">ad-480.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private HttpServer server;
    private String base;

    @Before
    public void startAdNetwork() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base once the server is
        // running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vast/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = (path.endsWith("wrapper.xml") ? WRAPPER : INLINE).getBytes("UTF-8");
                // The exact body length is sent as Content-Length before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/vast/";
    }

    @After
    public void stopAdNetwork() throws Exception {
        // Stops the server with no delay and then ends the process state, as the other tests do.
        server.stop(0);
        Installed.endProcess();
    }

    @Test
    public void wrapperIsFollowedToTheBestFittingMediaFile() {
        Context context = RuntimeEnvironment.getApplication();
        AdSystem adSystem = new Gson().fromJson("{\"id\":1,\"type\":1,\"bannerType\":3,"
                + "\"params\":{\"vast_ad_tag\":\"" + base + "wrapper.xml\"}}", AdSystem.class);
        VastAdapter adapter = new VastAdapter(context, adSystem, "0hejLO2s");
        // A fresh list lets the test count the parsers that the call adds while it follows the
        // wrapper chain.
        adapter.parsers = new ArrayList<>();

        VastBaseAdapter.VideoAdInfo info = adapter.getVastResult(context, base + "wrapper.xml");

        // mp4 within the 720 limit, closest to the optimal 480; relative to the inline document.
        assertEquals(base + "ad-480.mp4", info.videoUri);
        // One parser for the wrapper document and one for the inline document it points to.
        assertEquals(2, adapter.parsers.size());
        assertEquals(SkipOffset.SkipType.SkipTypeTime, info.skipOffset.type);
        // skipoffset 00:00:07 is read as a time offset of 7 seconds.
        assertEquals(7f, info.skipOffset.value, 0.001f);
    }

    @Test
    public void malformedOrUnsupportedDocumentIsAParseError() throws Exception {
        // The InLine element is never closed, which the parser reports with code 100.
        assertParseError("<VAST version=\"2.0\"><Ad><InLine></Ad></VAST>", 100);
        // A document declaring version 4.0 is rejected with code 102.
        assertParseError("<VAST version=\"4.0\"></VAST>", 102);
    }

    private static void assertParseError(String document, int code) throws Exception {
        try {
            new VastParser(new StringReader(document), "http://ads.test/vast.xml");
            // fail throws an AssertionError, which is not a VASTParseException, so it escapes the
            // catch and fails the test.
            fail("parsed " + document);
        } catch (VASTParseException e) {
            assertEquals(code, e.code);
        }
    }
}
