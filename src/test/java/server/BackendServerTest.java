package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class BackendServerTest {

    private static HttpURLConnection open(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static JsonObject json(HttpURLConnection connection) throws Exception {
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject token(String base, String grant) throws Exception {
        return json(open(base + "2/auth/token", grant + "&client_id=CLIENT_ID&client_secret=CLIENT_SECRET"));
    }

    @Test
    public void expiredTokenIsChallengedAndTheRefreshedOneServes() throws Exception {
        BackendServer server = new BackendServer(0);
        server.guide.tokenLifetime = 1;
        String base = server.baseUrl;

        JsonObject token = token(base, "grant_type=dorvolio:anonymous");
        Thread.sleep(2100);

        HttpURLConnection expired = open(base + "2/catalogue/rubricator.json?access_token=" + token.get("access_token").getAsString(), null);
        assertEquals(401, expired.getResponseCode());
        assertTrue(expired.getHeaderField("WWW-Authenticate").startsWith("Bearer"));

        server.guide.tokenLifetime = 3600;
        JsonObject renewed = token(base, "grant_type=refresh_token&refresh_token=" + token.get("refresh_token").getAsString());
        HttpURLConnection served = open(base + "2/catalogue/rubricator.json?access_token=" + renewed.get("access_token").getAsString(), null);
        assertEquals(200, served.getResponseCode());

        // a refresh token serves once
        HttpURLConnection again = open(base + "2/auth/token", "grant_type=refresh_token&client_id=CLIENT_ID&client_secret=CLIENT_SECRET&refresh_token="
                + token.get("refresh_token").getAsString());
        assertEquals(400, again.getResponseCode());
    }

    @Test
    public void rubricPagesFollowEachOtherAndOptionsNarrowTheSelection() throws Exception {
        String base = BackendServer.start(0);
        String select = base + "2/catalogue/select.json?rubric=10&count=35&access_token="
                + token(base, "grant_type=dorvolio:anonymous").get("access_token").getAsString();

        JsonObject first = json(open(select + "&skip=0", null));
        JsonObject second = json(open(select + "&skip=35", null));
        int total = first.get("total_count").getAsInt();

        assertTrue(total > 35);
        assertEquals(35, second.get("items_skipped").getAsInt());
        assertEquals(total - 35, second.getAsJsonArray("items").size());

        Set<String> ids = new HashSet<>();
        first.getAsJsonArray("items").forEach(item -> ids.add(item.getAsJsonObject().get("id").getAsString()));
        second.getAsJsonArray("items").forEach(item -> ids.add(item.getAsJsonObject().get("id").getAsString()));
        assertEquals(total, ids.size());

        // option 2 is the number of days back; the rubric's default is a week
        JsonObject today = json(open(select + "&skip=0&rubric_options=2%3A1", null));
        assertTrue(today.get("total_count").getAsInt() < total);
    }
}
