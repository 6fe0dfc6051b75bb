/*
 * Small working replacement for the backend web services the app talks to, which can't be reached
 * here: registry, auth, tv guide, catalogue, media locator, user data, iptv playlists and streams,
 * money miner and the operator's private office. It serves them on loopback only, from its own data
 * (server/data.json, see Guide), and answers each request from that data and from the state it
 * keeps while it runs (accounts and tokens, user data per account, the parental-PIN authorisation).
 * The app finds it only through its api_url setting (Config.API_URL), which points at start()'s URL.
 *
 * Layout under the base URL: whereami.json, contractors.json; <contractorId>/<service type>/... for
 * each service of a contractor; <contractorId>/office/ for its private office; stream/<channel>.m3u8,
 * timeshift/<channel>.m3u8, archive/<telecast>.m3u8, segment.ts; playlists/<name>.m3u for playlists
 * that are not an operator's; logo/<channel|contractor>/<id>.png.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer implements HttpHandler {
    // Services that want an access token when their contractor has an auth service
    /** The subscription that the office sells through the app store. */
    private static final String STORE_PRODUCT = "ru.cn.tw.subscription.noads";
    private static final Set<String> PROTECTED = new HashSet<>(Arrays.asList("iptv", "user_data", "media_locator", "catalogue", "money_miner"));
    private static final Set<String> VERSION_2 = new HashSet<>(Arrays.asList("iptv", "tv_guide", "auth", "tracking"));
    private static final int SEGMENT = 10;

    final Guide guide;
    final String baseUrl;

    /**
     * Tokens, codes, accounts, user data and PIN status live only in this process's memory, so a
     * restart forgets every account and list that the real services keep.
     */
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final Map<String, Token> codes = new HashMap<>();
    private final Map<Long, String> usernames = new HashMap<>();
    private final Map<Long, Map<String, LinkedHashMap<String, JsonObject>>> userData = new HashMap<>();
    private final Map<String, Integer> pinStatus = new HashMap<>();
    private long nextAccountId = 100001;

    private static class Token {
        long accountId;
        long expiresAt;
        String redirectUri;
    }

    BackendServer(int port) throws IOException {
        guide = Guide.load();

        for (Guide.User user : guide.users) {
            usernames.put(user.accountId, user.username);
        }

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/";
        guide.baseUrl = baseUrl;
    }

    /** Starts a server on a free port and returns its base URL. */
    public static String start() throws IOException {
        return start(0);
    }

    /** Starts a server on the given port (0 = a free one) and returns its base URL. */
    public static String start(int port) throws IOException {
        return new BackendServer(port).baseUrl;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis() / 1000L;

        switch (path[0]) {
            case "whereami.json":
                whereAmI(exchange);
                return;
            case "contractors.json":
                JsonArray list = new JsonArray();

                for (String id : query.getOrDefault("id", "").split(",")) {
                    Guide.Contractor contractor = id.isEmpty() ? null : contractor(Long.parseLong(id));

                    if (contractor != null) {
                        list.add(toJson(contractor));
                    }
                }
                json(exchange, 200, wrap("contractors", list));
                return;
            case "logo":
                String color = null;
                long id = Long.parseLong(path[2].replace(".png", ""));

                // Logos are solid squares in the data's colour for that channel or contractor,
                // grey for an unknown id, not the images the real services serve.
                if (path[1].equals("channel") && guide.channel(id) != null) {
                    color = guide.channel(id).color;
                } else if (path[1].equals("contractor") && contractor(id) != null) {
                    color = contractor(id).color;
                }
                png(exchange, color);
                return;
            case "stream":
            case "timeshift":
                stream(exchange, path[0], guide.channel(Long.parseLong(path[1].replace(".m3u8", ""))), query, now);
                return;
            case "archive":
                Guide.Telecast telecast = guide.telecast(Long.parseLong(path[1].replace(".m3u8", "")));

                if (telecast == null || !telecast.archived(now)) {
                    send(exchange, 404, null, new byte[0]);
                } else {
                    hls(exchange, telecast.start.toEpochSecond() / SEGMENT, (int) (telecast.duration / SEGMENT), true);
                }
                return;
            case "segment.ts":
                // MPEG-TS null packets: a segment that plays as nothing
                byte[] packets = new byte[188 * 8];
                Arrays.fill(packets, (byte) 0xff);

                for (int i = 0; i < packets.length; i += 188) {
                    packets[i] = 0x47;
                    packets[i + 1] = 0x1f;
                    packets[i + 3] = 0x10;
                }
                send(exchange, 200, "video/mp2t", packets);
                return;
            case "playlists":
                playlist(exchange, path[1].replace(".m3u", ""), false);
                return;
            case "telecast":
                Guide.Telecast page = guide.telecast(Long.parseLong(path[1]));
                byte[] html = page == null ? new byte[0] : ("<title>" + page.info().title + "</title>").getBytes(StandardCharsets.UTF_8);
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", html);
                return;
        }

        Guide.Contractor contractor = path.length > 2 && path[0].matches("\\d+") ? contractor(Long.parseLong(path[0])) : null;

        if (contractor == null) {
            send(exchange, 404, null, new byte[0]);
            return;
        }

        if (path[1].equals("office") && contractor.privateOffice) {
            office(exchange, contractor, path[2], query);
            return;
        }

        if (!contractor.services.contains(path[1])) {
            send(exchange, 404, null, new byte[0]);
            return;
        }

        Long account = null;

        // the catalogue's logo is handed to the image loader, which sends no token
        if (PROTECTED.contains(path[1]) && contractor.services.contains("auth") && !path[2].equals("logo.png")) {
            account = account(query.get("access_token"), now);

            if (account == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                json(exchange, 401, error("invalid_token"));
                return;
            }
        }

        switch (path[1]) {
            case "auth":
                auth(exchange, path[2], query, now);
                break;
            case "tv_guide":
                tvGuide(exchange, path[2], query, now);
                break;
            case "catalogue":
                catalogue(exchange, path[2], query, now);
                break;
            case "media_locator":
                JsonArray replies = new JsonArray();

                for (String telecastId : query.getOrDefault("id", "").split(",")) {
                    Guide.Telecast found = telecastId.isEmpty() ? null : guide.telecast(Long.parseLong(telecastId));

                    if (found != null) {
                        replies.add(sources(found, now));
                    }
                }
                json(exchange, 200, wrap("replies", replies));
                break;
            case "user_data":
                userData(exchange, account, Arrays.copyOfRange(path, 2, path.length), query);
                break;
            case "iptv":
                playlist(exchange, String.valueOf(contractor.contractorId), true);
                break;
            case "money_miner":
                JsonArray places = new JsonArray();
                List<String> ids = Arrays.asList(query.getOrDefault("id", "").split(","));

                for (JsonObject place : guide.adPlaces) {
                    if (ids.contains(place.get("placeId").getAsString())) {
                        places.add(place);
                    }
                }
                json(exchange, 200, wrap("places", places));
                break;
            default:
                send(exchange, 404, null, new byte[0]);
        }
    }

    private void whereAmI(HttpExchange exchange) {
        JsonArray territories = new JsonArray();

        for (Guide.Territory territory : guide.territories) {
            JsonObject json = new JsonObject();
            json.addProperty("territoryId", territory.territoryId);
            json.addProperty("name", territory.name);
            territories.add(json);
        }

        JsonArray services = new JsonArray();

        for (Guide.Contractor contractor : guide.contractors) {
            for (String type : contractor.services) {
                String location = baseUrl + contractor.contractorId + "/" + type + "/";

                // an iptv service's location is the playlist itself
                if (type.equals("iptv")) {
                    location += "playlist.m3u";
                }

                JsonObject version = new JsonObject();
                version.addProperty("majorVersion", VERSION_2.contains(type) ? 2 : 1);
                version.addProperty("location", location);

                JsonArray versions = new JsonArray();
                versions.add(version);

                JsonObject owner = new JsonObject();
                owner.addProperty("contractorId", contractor.contractorId);

                JsonObject service = new JsonObject();
                service.addProperty("name", contractor.brandName + " " + type);
                service.addProperty("type", type);
                service.add("apiVersions", versions);
                service.add("contractor", owner);
                services.add(service);
            }
        }

        JsonObject reply = new JsonObject();
        reply.add("contractor", toJson(contractor(guide.ownContractor)));
        reply.add("territories", territories);
        reply.add("services", services);
        reply.addProperty("ipAddress", exchange.getRemoteAddress().getAddress().getHostAddress());
        json(exchange, 200, reply);
    }

    private void auth(HttpExchange exchange, String method, Map<String, String> query, long now) throws IOException {
        if (method.equals("account")) {
            Long account = account(query.get("access_token"), now);

            if (account == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                json(exchange, 401, error("invalid_token"));
                return;
            }

            JsonObject reply = new JsonObject();
            reply.addProperty("account_id", account);
            reply.addProperty("username", usernames.get(account));
            json(exchange, 200, reply);
        } else if (method.equals("authorize")) {
            String redirectUri = query.get("redirect_uri");

            if (!"code".equals(query.get("response_type")) || !guide.clients.containsKey(query.get("client_id")) || redirectUri == null) {
                send(exchange, 400, "text/plain", "invalid_request".getBytes(StandardCharsets.UTF_8));
                return;
            }

            // no log-in form here: the code signs in the data's first user
            Token code = new Token();
            code.accountId = guide.users.get(0).accountId;
            code.redirectUri = redirectUri;

            String value = UUID.randomUUID().toString();
            codes.put(value, code);

            String state = query.containsKey("state") ? "&state=" + encode(query.get("state")) : "";
            redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + value + state);
        } else if (method.equals("token")) {
            Map<String, String> form = parse(new String(body(exchange), StandardCharsets.UTF_8));
            String secret = guide.clients.get(form.get("client_id"));

            if (secret == null || !secret.equals(form.get("client_secret"))) {
                json(exchange, 401, error("invalid_client"));
                return;
            }

            Long account = null;
            String grant = String.valueOf(form.get("grant_type"));

            if (grant.equals("dorvolio:anonymous")) {
                // Each anonymous grant makes a new in-memory account with no username; nothing of
                // it outlives the process, unlike an account on the real auth service.
                account = nextAccountId++;
                usernames.put(account, null);
            } else if (grant.equals("authorization_code")) {
                Token code = codes.remove(String.valueOf(form.get("code")));

                if (code != null && code.redirectUri.equals(form.get("redirect_uri"))) {
                    account = code.accountId;
                }
            } else if (grant.equals("refresh_token")) {
                account = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            } else {
                json(exchange, 400, error("unsupported_grant_type"));
                return;
            }

            if (account == null) {
                json(exchange, 400, error("invalid_grant"));
                return;
            }

            Token token = new Token();
            token.accountId = account;
            token.expiresAt = guide.tokenLifetime > 0 ? now + guide.tokenLifetime : Long.MAX_VALUE;

            String accessToken = UUID.randomUUID().toString();
            String refreshToken = UUID.randomUUID().toString();
            tokens.put(accessToken, token);
            refreshTokens.put(refreshToken, account);

            JsonObject reply = new JsonObject();
            reply.addProperty("access_token", accessToken);
            reply.addProperty("refresh_token", refreshToken);
            reply.addProperty("expires_in", guide.tokenLifetime);
            reply.addProperty("token_type", "Bearer");
            json(exchange, 200, reply);
        } else {
            send(exchange, 404, null, new byte[0]);
        }
    }

    private void tvGuide(HttpExchange exchange, String method, Map<String, String> query, long now) throws IOException {
        JsonArray list = new JsonArray();

        if (method.equals("channels.json")) {
            Set<String> fields = new HashSet<>(Arrays.asList(query.getOrDefault("fields", "").split(",")));
            String ids = query.get("channel");

            for (Guide.Channel channel : guide.channels) {
                if (ids == null || Arrays.asList(ids.split(",")).contains(String.valueOf(channel.channelId))) {
                    Guide.Territory territory = guide.territory(Long.parseLong(query.getOrDefault("t", "0")), channel);
                    list.add(channelInfo(channel, territory, fields, now));
                }
            }
            json(exchange, 200, wrap("channels", list));
        } else if (method.equals("idbytitle.json")) {
            JsonObject request = new JsonParser().parse(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();

            // one entry per title, in the same order; channelId 0 when no channel has that title
            for (JsonElement title : request.getAsJsonArray("titles")) {
                JsonObject info = new JsonObject();
                info.addProperty("channelId", 0);

                for (Guide.Channel channel : guide.channels) {
                    if (channel.title.equalsIgnoreCase(title.getAsString().trim())) {
                        info = channelInfo(channel, guide.territory(0, channel), new HashSet<>(), now);
                    }
                }
                list.add(info);
            }
            json(exchange, 200, wrap("channels", list));
        } else if (method.equals("schedule.json")) {
            Guide.Channel channel = guide.channel(Long.parseLong(query.getOrDefault("channel", "0")));
            Guide.Territory territory = guide.territory(Long.parseLong(query.getOrDefault("t", "0")), channel);

            if (channel != null) {
                for (String date : new TreeSet<>(Arrays.asList(query.getOrDefault("dates", "").split(",")))) {
                    if (!date.isEmpty()) {
                        for (Guide.Telecast telecast : guide.day(channel, territory, LocalDate.parse(date))) {
                            list.add(telecast.toJson());
                        }
                    }
                }
            }
            json(exchange, 200, wrap("telecasts", list));
        } else if (method.equals("telecastInfo.json")) {
            for (String id : query.getOrDefault("telecast", "").split(",")) {
                Guide.Telecast telecast = id.isEmpty() ? null : guide.telecast(Long.parseLong(id));

                if (telecast != null) {
                    list.add(telecast.toJson());
                }
            }
            json(exchange, 200, wrap("telecasts", list));
        } else {
            send(exchange, 404, null, new byte[0]);
        }
    }

    private JsonObject channelInfo(Guide.Channel channel, Guide.Territory territory, Set<String> fields, long now) {
        JsonObject info = new JsonObject();
        info.addProperty("channelId", channel.channelId);

        // an empty list of fields asks for all of them
        boolean all = fields.isEmpty() || fields.contains("");

        if (all || fields.contains("title")) {
            info.addProperty("title", channel.title);
        }
        if (all || fields.contains("logoURL")) {
            info.addProperty("logoURL", baseUrl + "logo/channel/" + channel.channelId + ".png");
        }
        if (all || fields.contains("hasSchedule")) {
            info.addProperty("hasSchedule", channel.slots.isEmpty() ? 0 : 1);
        }
        if (all || fields.contains("ageRestriction")) {
            info.addProperty("ageRestriction", channel.ageRestriction);
        }
        if (all || fields.contains("categories")) {
            info.add("categories", new Gson().toJsonTree(channel.categories));
        }
        if (all || fields.contains("currentTelecast")) {
            info.add("currentTelecast", guide.at(channel, territory, now).toJson());
        }
        return info;
    }

    private void catalogue(HttpExchange exchange, String method, Map<String, String> query, long now) throws IOException {
        if (method.equals("rubricator.json")) {
            Guide.Rubric parent = query.containsKey("rubric") ? guide.rubric(Long.parseLong(query.get("rubric"))) : null;
            List<Guide.Rubric> rubrics = parent != null && parent.subitems != null ? parent.subitems : guide.rubrics;
            JsonArray items = new JsonArray();

            for (Guide.Rubric rubric : rubrics) {
                items.add(guide.toJson(rubric));
            }
            json(exchange, 200, wrap("items", items));
        } else if (method.equals("logo.png")) {
            Guide.Rubric rubric = guide.rubric(Long.parseLong(query.getOrDefault("rubric", "0")));
            png(exchange, rubric != null ? rubric.color : null);
        } else if (method.equals("select.json") && query.containsKey("id")) {
            Guide.Telecast telecast = guide.telecast(Long.parseLong(query.get("id")));
            JsonArray items = new JsonArray();

            if (telecast != null) {
                JsonObject item = new JsonObject();
                item.addProperty("id", telecast.id());
                item.addProperty("guide_type", 3);
                item.add("related_rubrics", guide.related(telecast));
                items.add(item);
            }

            JsonObject page = wrap("items", items);
            page.addProperty("items_skipped", 0);
            page.addProperty("total_count", items.size());
            json(exchange, 200, page);
        } else if (method.equals("select.json")) {
            Guide.Rubric rubric = guide.rubric(Long.parseLong(query.getOrDefault("rubric", "0")));

            if (rubric == null) {
                json(exchange, 404, error("unknown_rubric"));
                return;
            }

            // rubric_options: <option id>:<value> pairs joined by ","
            Map<Long, String> chosen = new HashMap<>();

            for (String pair : query.getOrDefault("rubric_options", "").split(",(?=\\d+:)")) {
                int colon = pair.indexOf(':');

                if (colon > 0) {
                    chosen.put(Long.parseLong(pair.substring(0, colon)), pair.substring(colon + 1));
                }
            }

            List<JsonObject> items = guide.select(rubric, chosen, now);
            int skip = Math.min(Integer.parseInt(query.getOrDefault("skip", "0")), items.size());
            int count = Integer.parseInt(query.getOrDefault("count", "20"));

            JsonObject page = wrap("items", new Gson().toJsonTree(items.subList(skip, Math.min(skip + count, items.size()))));
            page.addProperty("items_skipped", skip);
            page.addProperty("total_count", items.size());
            json(exchange, 200, page);
        } else {
            send(exchange, 404, null, new byte[0]);
        }
    }

    /** The rips of a telecast: one HLS recording while it is in the archive, none otherwise. */
    private JsonObject sources(Guide.Telecast telecast, long now) {
        JsonArray rips = new JsonArray();

        if (telecast.archived(now)) {
            JsonObject location = new JsonObject();
            location.addProperty("uri", baseUrl + "archive/" + telecast.id() + ".m3u8");

            JsonArray locations = new JsonArray();
            locations.add(location);

            JsonObject part = new JsonObject();
            part.add("locations", locations);
            part.addProperty("start_position", 0);

            JsonArray parts = new JsonArray();
            parts.add(part);

            JsonObject rip = new JsonObject();
            rip.addProperty("streaming_type", 1);
            rip.addProperty("status", "denied".equals(telecast.channel.access) ? 1 : 0);
            rip.add("parts", parts);
            rip.addProperty("ad_targeting", false);
            rips.add(rip);
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("catalogue_item_id", telecast.id());
        reply.add("rips", rips);
        return reply;
    }

    /**
     * User data lists of an account: <list path>/list.json?count=&skip=, <list path>/modify.json
     * with modify_requests, <list path>/delete.json?filter=id=<element id>.
     */
    private void userData(HttpExchange exchange, Long account, String[] path, Map<String, String> query) throws IOException {
        String action = path[path.length - 1];
        String list = String.join("/", Arrays.copyOf(path, path.length - 1));
        LinkedHashMap<String, JsonObject> elements = userData.computeIfAbsent(account, a -> new HashMap<>())
                .computeIfAbsent(list, l -> new LinkedHashMap<>());
        JsonArray results = new JsonArray();

        if (action.equals("list.json")) {
            int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
            int count = Integer.parseInt(query.getOrDefault("count", "20"));
            JsonArray page = new JsonArray();

            for (JsonObject attributes : elements.values()) {
                if (skip-- <= 0 && page.size() < count) {
                    JsonObject element = new JsonObject();
                    element.add("attributes", attributes);
                    page.add(element);
                }
            }

            JsonObject reply = wrap("elements", page);
            reply.addProperty("total_count", elements.size());
            reply.addProperty("items_skipped", Integer.parseInt(query.getOrDefault("skip", "0")));
            json(exchange, 200, reply);
            return;
        } else if (action.equals("modify.json")) {
            JsonObject request = new JsonParser().parse(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();

            for (JsonElement modify : request.getAsJsonArray("modify_requests")) {
                JsonObject element = modify.getAsJsonObject();
                String id = element.has("id") ? element.get("id").getAsString() : UUID.randomUUID().toString();
                int code = 404;

                for (JsonElement change : element.getAsJsonArray("changes")) {
                    String operation = change.getAsJsonObject().get("operation").getAsString();
                    JsonObject attributes = change.getAsJsonObject().getAsJsonObject("attributes");
                    boolean exists = elements.containsKey(id);

                    if (operation.equals("add") || exists) {
                        code = exists ? 200 : 201;
                        elements.put(id, attributes);
                    } else {
                        code = 404;
                    }
                }
                results.add(result(code));
            }
        } else if (action.equals("delete.json")) {
            String id = query.getOrDefault("filter", "").replaceFirst("^id=", "");

            results.add(result(elements.remove(id) != null ? 200 : 404));
        } else {
            send(exchange, 404, null, new byte[0]);
            return;
        }

        json(exchange, 200, wrap("results", results));
    }

    /** The playlist of an operator (its contractor id) or another named one, in M3U. */
    private void playlist(HttpExchange exchange, String name, boolean operator) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");

        for (Guide.Channel channel : guide.channels) {
            // an operator's playlist is served only as its iptv service, with a token
            if (!name.equals(channel.playlist) || (!operator && contractor(name.matches("\\d+") ? Long.parseLong(name) : 0) != null)) {
                continue;
            }

            if (operator) {
                m3u.append("#EXTINF:-1 group-title=").append(channel.categories.get(0).get("title").getAsString())
                        .append(",").append(channel.title).append("\n");
                m3u.append("#EXT-DORVOLIO-CHANNEL-INF:channel-id=").append(channel.channelId)
                        .append(" recordable=").append(channel.recordable)
                        .append(" territory-id=").append(channel.territoryId)
                        .append(" age-restriction=").append(channel.ageRestriction).append("\n");
                m3u.append("#EXT-DORVOLIO-STREAM-INF:has-timeshift=").append(channel.timeshift > 0)
                        .append(" aspect-ratio=16:9 access=").append(channel.access != null ? channel.access : "allowed").append("\n");
            } else {
                // a plain playlist: titles only, the guide finds the channels by title
                m3u.append("#EXTINF:-1,").append(channel.title).append("\n");
            }
            if (channel.stream != null) {
                m3u.append(channel.stream).append("\n");
            } else {
                m3u.append(baseUrl).append("stream/").append(channel.channelId).append(".m3u8\n");
            }
        }

        if (m3u.indexOf("\n") == m3u.length() - 1) {
            send(exchange, 404, "text/plain", "no such playlist".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A channel's live stream, or its timeshifted copy. HEAD on the live stream tells where the
     * timeshift is and how deep; HEAD on the timeshift with offset=<seconds back> or start_over=true
     * answers the offset it can serve, start over meaning the start of the telecast on air.
     */
    private void stream(HttpExchange exchange, String kind, Guide.Channel channel, Map<String, String> query, long now) throws IOException {
        if (channel == null || (kind.equals("timeshift") && channel.timeshift <= 0)) {
            send(exchange, 404, null, new byte[0]);
            return;
        }

        long offset = 0;

        if (kind.equals("timeshift")) {
            if ("true".equals(query.get("start_over"))) {
                offset = now - guide.at(channel, guide.territory(0, channel), now).start.toEpochSecond();
            } else {
                offset = Long.parseLong(query.getOrDefault("offset", "0"));
            }

            offset = Math.max(0, Math.min(offset, channel.timeshift));
            exchange.getResponseHeaders().set("Dorvolio-Timeshift-Offset", String.valueOf(offset));
        } else if (channel.timeshift > 0) {
            exchange.getResponseHeaders().set("Dorvolio-Timeshift",
                    "base-uri=\"" + baseUrl + "timeshift/" + channel.channelId + ".m3u8\";duration=" + channel.timeshift);
        }

        if (channel.audio != null && !query.containsKey("media")) {
            master(exchange, channel);
        } else {
            hls(exchange, (now - offset) / SEGMENT - 3, 3, false);
        }
    }

    /**
     * A master playlist: the channel's audio and subtitle renditions and one video variant, each the
     * requested stream again with media=<rendition>.
     */
    private void master(HttpExchange exchange, Guide.Channel channel) throws IOException {
        String self = baseUrl + exchange.getRequestURI().toString().substring(1);
        String media = self + (self.contains("?") ? "&" : "?") + "media=";
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        for (String language : channel.audio) {
            m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"").append(language).append("\",NAME=\"")
                    .append(language).append("\",URI=\"").append(media).append("audio-").append(language).append("\"\n");
        }
        for (String language : channel.subtitles) {
            m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subtitles\",LANGUAGE=\"").append(language).append("\",NAME=\"")
                    .append(language).append("\",URI=\"").append(media).append("subtitles-").append(language).append("\"\n");
        }
        m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"audio\",SUBTITLES=\"subtitles\"\n")
                .append(media).append("video\n");
        send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void hls(HttpExchange exchange, long sequence, int segments, boolean ended) throws IOException {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n");
        m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append("\n");

        for (int i = 0; i < segments; i++) {
            // Every segment line points at the same segment.ts, whose handler ignores n, so live,
            // timeshift and archive playlists all play the same empty packets where the real
            // services serve the channel's video; n only makes each URI differ.
            m3u8.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(baseUrl).append("segment.ts?n=").append(sequence + i).append("\n");
        }

        if (ended) {
            m3u8.append("#EXT-X-ENDLIST\n");
        }
        send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The private office: a page per contractor whose links end the way the real flows do, by going
     * to the callback the app passed; and the parental-PIN authorisation status, which the page's
     * answer sets for the visiting address.
     */
    private void office(HttpExchange exchange, Guide.Contractor contractor, String page, Map<String, String> query) throws IOException {
        String visitor = exchange.getRemoteAddress().getAddress().getHostAddress();
        String reason = query.getOrDefault("dorvolio-visit-reason", "");
        String office = baseUrl + contractor.contractorId + "/office/";
        String callback = query.getOrDefault("callback", office);

        if (page.equals("pin")) {
            pinStatus.put(visitor, "accept".equals(query.get("answer")) ? 0 : 1);
            redirect(exchange, callback);
            return;
        }

        if (page.equals("done")) {
            redirect(exchange, callback);
            return;
        }

        if (reason.equals("check-parental-pincode-authorization")) {
            JsonObject status = new JsonObject();
            status.addProperty("status", pinStatus.getOrDefault(visitor, 2));
            json(exchange, 200, status);
            return;
        }

        String back = "?callback=" + encode(callback);
        StringBuilder html = new StringBuilder("<html><head><title>").append(contractor.brandName).append("</title></head><body>");
        html.append("<h1>").append(contractor.name).append("</h1>");

        if (reason.equals("parental-pincode-authorization")) {
            pinStatus.put(visitor, 2);
            html.append("<p>Allow this device to set a parental PIN?</p>");
            html.append("<a href=\"").append(office).append("pin").append(back).append("&answer=accept\">Allow</a> ");
            html.append("<a href=\"").append(office).append("pin").append(back).append("&answer=reject\">Deny</a>");
        } else {
            Guide.Channel channel = guide.channel(Long.parseLong(query.getOrDefault("channel", "0")));
            String offer = channel != null ? "the channel " + channel.title : reason.equals("plus-subscription") ? "Plus" : "a package";
            html.append("<p>Subscribe to ").append(offer).append("?</p>");
            // Subscribe only redirects to the callback: nothing is bought or recorded, so no later
            // reply shows a subscription, unlike a real purchase in the operator's office.
            html.append("<a href=\"").append(office).append("done").append(back).append("\">Subscribe</a> ");
            // paying through the app store goes through the page's JavaScript object "billing" that the app adds
            html.append("<a href=\"javascript:billing.purchase('").append(STORE_PRODUCT).append("')\">Pay in the app store</a> ");
            html.append("<a href=\"javascript:billing.manageSubscribe(").append(contractor.contractorId).append(")\">Manage subscriptions</a> ");
            html.append("<a href=\"").append(office).append("done").append(back).append("\">Back</a>");
        }

        html.append("</body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Long account(String accessToken, long now) {
        Token token = accessToken != null ? tokens.get(accessToken) : null;

        return token != null && token.expiresAt > now ? token.accountId : null;
    }

    private Guide.Contractor contractor(long contractorId) {
        for (Guide.Contractor contractor : guide.contractors) {
            if (contractor.contractorId == contractorId) {
                return contractor;
            }
        }
        return null;
    }

    private JsonObject toJson(Guide.Contractor contractor) {
        JsonObject image = new JsonObject();
        image.addProperty("profile", 0);
        image.addProperty("location", baseUrl + "logo/contractor/" + contractor.contractorId + ".png");

        JsonArray images = new JsonArray();
        images.add(image);

        JsonObject json = new JsonObject();
        json.addProperty("contractorId", contractor.contractorId);
        json.addProperty("name", contractor.name);
        json.addProperty("brandName", contractor.brandName);

        if (contractor.privateOffice) {
            json.addProperty("privateOfficeURL", baseUrl + contractor.contractorId + "/office/");
        }

        json.add("images", images);
        json.add("supportedOfficeIdioms", new Gson().toJsonTree(contractor.supportedOfficeIdioms));
        json.add("partnerTags", new Gson().toJsonTree(contractor.partnerTags));
        return json;
    }

    /** A 64x64 PNG of one solid colour, grey when none is given. */
    private static void png(HttpExchange exchange, String color) throws IOException {
        int rgb = Integer.parseInt(color != null ? color.substring(1) : "9e9e9e", 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();

        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 64; y++) {
                deflater.write(0);

                for (int x = 0; x < 64; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typed = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typed);

        png.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        png.write(typed);

        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(key, value);
        return json;
    }

    private static JsonObject error(String error) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        return json;
    }

    private static JsonObject result(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        return json;
    }

    private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> values = new LinkedHashMap<>();

        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');

                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];

        for (int read; (read = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, read);
        }
        return body.toByteArray();
    }

    private static void json(HttpExchange exchange, int code, JsonElement json) {
        try {
            send(exchange, code, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, null, new byte[0]);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }

        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);

        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }
}
