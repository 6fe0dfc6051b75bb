/*
 * Part of the small working replacement backend (see BackendServer): the data read from
 * server/data.json, and the tv guide and catalogue worked out from it. Telecasts are generated from
 * each channel's daily line-up, so any date has a schedule, and their ids are stable: the channel,
 * the territory, the day and the slot are encoded in the id.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class Guide {
    int tokenLifetime;
    int archiveDays;
    Map<String, String> clients;
    List<User> users;
    List<Territory> territories;
    long ownContractor;
    List<Contractor> contractors;
    List<Channel> channels;
    List<Rubric> rubrics;
    List<JsonObject> adPlaces;
    /** The server's base URL, under which each telecast has its web page. */
    transient String baseUrl;

    static Guide load() throws IOException {
        try (Reader reader = new InputStreamReader(Guide.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            Guide guide = new Gson().fromJson(reader, Guide.class);

            for (Channel channel : guide.channels) {
                channel.slots = new ArrayList<>();

                // "HH:MM|genre|Title", in the order of the day
                for (String line : channel.lineup) {
                    String[] parts = line.split("\\|", 3);
                    channel.slots.add(new Slot(LocalTime.parse(parts[0]), parts[1], parts[2]));
                }
            }

            return guide;
        }
    }

    static class User {
        long accountId;
        String username;
    }

    static class Territory {
        long territoryId;
        String name;
        int timezone;
    }

    static class Contractor {
        long contractorId;
        String name;
        String brandName;
        String color;
        boolean privateOffice;
        List<Integer> supportedOfficeIdioms;
        List<String> partnerTags;
        List<String> services;
    }

    static class Channel {
        long channelId;
        String title;
        String color;
        String playlist;
        long territoryId;
        String access;
        List<JsonObject> categories;
        int ageRestriction;
        boolean recordable;
        int timeshift;
        List<String> lineup;
        /** Languages of the stream's audio and subtitle renditions, when it lists them in a master playlist. */
        List<String> audio;
        List<String> subtitles;
        /** The stream's address in the operator playlist when it is not this server's own (a P2P magnet: link). */
        String stream;
        transient List<Slot> slots;
    }

    static class Slot {
        final LocalTime time;
        final String genre;
        final String title;

        Slot(LocalTime time, String genre, String title) {
            this.time = time;
            this.genre = genre;
            this.title = title;
        }
    }

    static class Rubric {
        long id;
        String title;
        String description;
        String color;
        int ui_hint;
        String genre;
        Long channel;
        List<Option> options;
        List<Rubric> subitems;
    }

    static class Option {
        int type;
        long id;
        String filter;
        List<JsonObject> values;
    }

    /** One telecast of a channel's line-up: slot number slot on the local day day of territory. */
    class Telecast {
        final Channel channel;
        final Territory territory;
        final LocalDate day;
        final int slot;
        final ZonedDateTime start;
        final long duration;

        Telecast(Channel channel, Territory territory, LocalDate day, int slot) {
            this.channel = channel;
            this.territory = territory;
            this.day = day;
            this.slot = slot;

            ZoneOffset zone = ZoneOffset.ofTotalSeconds(territory.timezone);
            start = ZonedDateTime.of(day, channel.slots.get(slot).time, zone);

            // it lasts until the next slot, the last one until the first slot of the next day
            ZonedDateTime end = slot + 1 < channel.slots.size()
                    ? ZonedDateTime.of(day, channel.slots.get(slot + 1).time, zone)
                    : ZonedDateTime.of(day.plusDays(1), channel.slots.get(0).time, zone);
            duration = end.toEpochSecond() - start.toEpochSecond();
        }

        long id() {
            long owner = channel.channelId * 10 + territories.indexOf(territory);

            return (owner * 100000 + day.toEpochDay()) * 100 + slot;
        }

        Slot info() {
            return channel.slots.get(slot);
        }

        long end() {
            return start.toEpochSecond() + duration;
        }

        /** Ended telecasts of recordable channels stay in the archive for archiveDays. */
        boolean archived(long now) {
            return channel.recordable && end() <= now && start.toEpochSecond() > now - archiveDays * 86400L;
        }

        JsonObject toJson() {
            JsonObject date = new JsonObject();
            date.addProperty("year", start.getYear());
            date.addProperty("month", start.getMonthValue());
            date.addProperty("day", start.getDayOfMonth());
            date.addProperty("hour", start.getHour());
            date.addProperty("minute", start.getMinute());
            date.addProperty("second", start.getSecond());
            date.addProperty("timezone", territory.timezone);

            JsonObject owner = new JsonObject();
            owner.addProperty("channelId", channel.channelId);

            JsonObject json = new JsonObject();
            json.addProperty("id", id());
            json.addProperty("title", info().title);
            json.add("date", date);
            json.addProperty("duration", duration);
            json.add("channel", owner);
            json.addProperty("URL", baseUrl + "telecast/" + id());

            // the picture of a telecast is its channel's logo
            JsonObject image = new JsonObject();
            image.addProperty("profile", 0);
            image.addProperty("location", baseUrl + "logo/channel/" + channel.channelId + ".png");
            JsonArray images = new JsonArray();
            images.add(image);
            json.add("telecastImages", images);
            return json;
        }
    }

    Channel channel(long channelId) {
        for (Channel channel : channels) {
            if (channel.channelId == channelId) {
                return channel;
            }
        }
        return null;
    }

    /** The territory of this id, else the channel's own one. */
    Territory territory(long territoryId, Channel channel) {
        for (Territory territory : territories) {
            if (territory.territoryId == territoryId) {
                return territory;
            }
        }
        return channel != null ? territory(channel.territoryId, null) : territories.get(0);
    }

    LocalDate today(Territory territory, long now) {
        return Instant.ofEpochSecond(now).atOffset(ZoneOffset.ofTotalSeconds(territory.timezone)).toLocalDate();
    }

    List<Telecast> day(Channel channel, Territory territory, LocalDate day) {
        List<Telecast> telecasts = new ArrayList<>();

        for (int slot = 0; slot < channel.slots.size(); slot++) {
            telecasts.add(new Telecast(channel, territory, day, slot));
        }
        return telecasts;
    }

    Telecast at(Channel channel, Territory territory, long time) {
        LocalDate day = today(territory, time);
        Telecast found = null;

        for (Telecast telecast : day(channel, territory, day.minusDays(1))) {
            found = telecast;
        }

        for (Telecast telecast : day(channel, territory, day)) {
            if (telecast.start.toEpochSecond() <= time) {
                found = telecast;
            }
        }
        return found;
    }

    Telecast telecast(long id) {
        int slot = (int) (id % 100);
        long epochDay = (id / 100) % 100000;
        long owner = id / 10000000L;
        Channel channel = channel(owner / 10);
        int territory = (int) (owner % 10);

        if (id <= 0 || channel == null || territory >= territories.size() || slot >= channel.slots.size()) {
            return null;
        }
        return new Telecast(channel, territories.get(territory), LocalDate.ofEpochDay(epochDay), slot);
    }

    /**
     * Items of a rubric, newest first: the channels whose title holds the searched text, then the
     * archived telecasts of the rubric's genre and channel that pass the chosen option values
     * ("days": how many days back, "channel": a channel id, "text": a part of the title).
     */
    List<JsonObject> select(Rubric rubric, Map<Long, String> chosen, long now) {
        int days = archiveDays;
        Long channelId = rubric.channel;
        String text = null;

        if (rubric.options != null) {
            for (Option option : rubric.options) {
                String value = chosen.get(option.id);

                if (value == null && option.values != null) {
                    for (JsonObject candidate : option.values) {
                        if (candidate.has("selected_by_default") && candidate.get("selected_by_default").getAsBoolean()) {
                            value = candidate.get("value").getAsString();
                        }
                    }
                }

                if (value == null || value.isEmpty()) {
                    continue;
                }

                if (option.filter.equals("days")) {
                    days = Math.min(Integer.parseInt(value), archiveDays);
                } else if (option.filter.equals("channel")) {
                    channelId = Long.parseLong(value);
                } else if (option.filter.equals("text")) {
                    text = value.toLowerCase();
                }
            }
        }

        List<JsonObject> items = new ArrayList<>();
        List<Telecast> telecasts = new ArrayList<>();

        for (Channel channel : channels) {
            if (text != null && channel.title.toLowerCase().contains(text)) {
                items.add(item(channel.channelId, 1));
            }

            if (channelId != null && channelId != channel.channelId) {
                continue;
            }

            Territory territory = territory(channel.territoryId, null);
            LocalDate today = today(territory, now);

            for (int back = days; back >= 0; back--) {
                for (Telecast telecast : day(channel, territory, today.minusDays(back))) {
                    boolean matches = rubric.genre == null || rubric.genre.equals(telecast.info().genre);
                    matches = matches && (text == null || telecast.info().title.toLowerCase().contains(text));

                    if (matches && telecast.archived(now) && telecast.start.toEpochSecond() > now - days * 86400L) {
                        telecasts.add(telecast);
                    }
                }
            }
        }

        telecasts.sort(Comparator.comparingLong((Telecast t) -> t.start.toEpochSecond()).reversed());

        for (Telecast telecast : telecasts) {
            items.add(item(telecast.id(), 3));
        }
        return items;
    }

    /** Rubrics, subrubrics included, that select telecasts like this one. */
    JsonArray related(Telecast telecast) {
        JsonArray related = new JsonArray();
        List<Rubric> all = new ArrayList<>();

        for (Rubric rubric : rubrics) {
            all.add(rubric);

            if (rubric.subitems != null) {
                all.addAll(rubric.subitems);
            }
        }

        for (Rubric rubric : all) {
            boolean genre = telecast.info().genre.equals(rubric.genre);

            if (genre && (rubric.channel == null || rubric.channel == telecast.channel.channelId)) {
                related.add(toJson(rubric));
            }
        }
        return related;
    }

    Rubric rubric(long id) {
        for (Rubric rubric : rubrics) {
            if (rubric.id == id) {
                return rubric;
            }

            if (rubric.subitems != null) {
                for (Rubric subitem : rubric.subitems) {
                    if (subitem.id == id) {
                        return subitem;
                    }
                }
            }
        }
        return null;
    }

    JsonObject toJson(Rubric rubric) {
        JsonObject json = new JsonObject();
        json.addProperty("id", rubric.id);
        json.addProperty("title", rubric.title);
        json.addProperty("description", rubric.description);

        if (rubric.ui_hint != 0) {
            json.addProperty("ui_hint", rubric.ui_hint);
        }

        json.addProperty("have_subitems", rubric.subitems != null);

        if (rubric.subitems != null) {
            JsonArray subitems = new JsonArray();

            for (Rubric subitem : rubric.subitems) {
                subitems.add(toJson(subitem));
            }
            json.add("subitems", subitems);
        }

        if (rubric.options != null) {
            JsonArray options = new JsonArray();

            for (Option option : rubric.options) {
                JsonObject value = new JsonObject();
                value.addProperty("type", option.type);
                value.addProperty("id", option.id);
                value.add("values", new Gson().toJsonTree(option.values != null ? option.values : new ArrayList<>()));
                options.add(value);
            }
            json.add("options", options);
        }
        return json;
    }

    private static JsonObject item(long id, int guideType) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("guide_type", guideType);
        return item;
    }
}
