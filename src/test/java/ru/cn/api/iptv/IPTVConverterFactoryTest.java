/*
 * Tests IPTVConverterFactory by fetching playlists through a Retrofit IptvApi whose OkHttp client
 * never reaches the network; an interceptor answers every request with the given text. The tests
 * cover M3U and XSPF playlists that each contain one bad entry, which is left out and reported in
 * parsingExceptions. They also cover unreadable playlists, which fail the call with an IOException
 * whose cause is the parser's exception.
 */
package ru.cn.api.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import ru.cn.api.BaseAPI;
import ru.cn.api.iptv.replies.IptvReply;
import ru.cn.api.iptv.retrofit.IPTVConverterFactory;
import ru.cn.api.iptv.retrofit.IptvApi;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IPTVConverterFactoryTest {

    /** Fetches a playlist through Retrofit as ServiceLocator.iptv builds it, served from memory. */
    private static IptvReply load(String playlist) throws IOException {
        // The interceptor builds the response itself and never calls chain.proceed, so every
        // request gets a 200 whose body is the given playlist, typed as text/plain.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("text/plain"), playlist)).build()).build();

        // The base URL only has to be valid; locations takes the playlist URL as its argument.
        return new Retrofit.Builder().baseUrl("http://api.iptv.example/")
                .addConverterFactory(new IPTVConverterFactory()).callFactory(client).build()
                .create(IptvApi.class).locations("http://playlist.example/list").execute().body();
    }

    @Test
    public void m3uGivesEveryChannelAndReportsTheBrokenLine() throws IOException {
        // A byte order mark before #EXTM3U must not stop the header from being recognised.
        IptvReply reply = load("\ufeff#EXTM3U\n"
                + "#EXTINF:-1 group-title=News,First\n"
                + "#EXT-DORVOLIO-CHANNEL-INF:channel-id=11 territory-id=3 recordable=true\n"
                + "http://stream.example/1.m3u8\n"
                + "#EXTINF:-1,Broken\n"
                + "not a url\n"
                + "#EXTINF:-1,Second\n"
                + "#EXT-DORVOLIO-STREAM-INF:access=denied\n"
                + "http://stream.example/2.m3u8\n");

        // The Broken entry has no valid URL, so only two of the three entries remain, in playlist
        // order.
        assertEquals(2, reply.locations.size());
        assertEquals("First", reply.locations.get(0).title);
        // The DORVOLIO-CHANNEL-INF line gives channel id 11, territory 3 and recordable=true,
        // which is read as hasRecords.
        assertEquals(11, reply.locations.get(0).channelId);
        assertEquals(3, reply.locations.get(0).territoryId);
        assertTrue(reply.locations.get(0).hasRecords);
        assertEquals("Second", reply.locations.get(1).title);
        // The STREAM-INF line sets the access of the entry that follows it.
        assertEquals(MediaLocation.Access.denied, reply.locations.get(1).mAccess);

        // The bad entry is collected rather than thrown, so the load as a whole still succeeds.
        assertEquals(1, reply.parsingExceptions.size());
        ChannelsM3UParser.M3UParserException broken = (ChannelsM3UParser.M3UParserException) reply.parsingExceptions.get(0);
        assertEquals(1003, broken.code);
        assertEquals(5, broken.line);
    }

    @Test
    public void xspfIsRecognisedByItsContent() throws IOException {
        // The XML body is served as text/plain, so the format has to be recognised from the
        // content, not from the media type.
        IptvReply reply = load("<?xml version=\"1.0\"?>\n<playlist><trackList>"
                + "<track><title>One</title><location>http://stream.example/1.m3u8</location><channel-id>21</channel-id></track>"
                + "<track><title>Broken</title><location>nowhere</location></track>"
                + "<track><title>Two</title><location>http://stream.example/2.m3u8</location></track>"
                + "</trackList></playlist>");

        // The track whose location is nowhere is dropped and counted as one parsing exception; the
        // other tracks keep their order.
        assertEquals(2, reply.locations.size());
        assertEquals("One", reply.locations.get(0).title);
        assertEquals(21, reply.locations.get(0).channelId);
        assertEquals("Two", reply.locations.get(1).title);
        assertEquals(1, reply.parsingExceptions.size());
    }

    @Test
    public void unreadablePlaylistsFailWithTheParsersException() {
        try {
            // A bare URL with no #EXTM3U header cannot be read as a playlist, and the M3U parser's
            // exception reaches the caller as the cause of the IOException.
            load("http://stream.example/1.m3u8\n");
            fail();
        } catch (IOException e) {
            assertEquals(1004, ((ChannelsM3UParser.M3UParserException) e.getCause()).code);
        }

        try {
            // Unclosed XML fails with BaseAPI.ParseException as the cause, not with an M3U
            // exception.
            load("<playlist><track>");
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof BaseAPI.ParseException);
        }
    }
}
