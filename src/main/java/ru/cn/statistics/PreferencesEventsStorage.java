/*
 * Keeps pending tracking events both in memory and in a private preferences file, one JSON string
 * per event keyed by its numeric id. The constructor reloads the stored events, gives each the
 * current base URL and advances the id counter to the highest stored id. addEvent assigns an id
 * when needed and writes through to the file, and removeEvent deletes both copies. allEvents
 * returns a snapshot copy.
 */
package ru.cn.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.cn.utils.Logger;

final class PreferencesEventsStorage implements TrackingApi.EventsStorage {
    private final SharedPreferences preferences;
    private long sequenceNumber = 0;
    /**
     * Each list call is synchronized, and allEvents copies the list through one such call.
     */
    private final List<TrackingEvent> events = Collections.synchronizedList(new ArrayList<TrackingEvent>());

    PreferencesEventsStorage(Context context, String baseURL) {
        preferences = context.getSharedPreferences("tracking.events", Context.MODE_PRIVATE);
        List<TrackingEvent> list = new ArrayList<>();
        Map<String, ?> allEvents = preferences.getAll();
        for (String eventId : allEvents.keySet()) {
            // Keys are read as decimal ids; entries that Gson parses to null are skipped.
            String eventJson = (String) allEvents.get(eventId);

            Gson gson = new Gson();
            TrackingEvent event = gson.fromJson(eventJson, TrackingEvent.class);
            if (event != null) {
                event.setBaseURL(baseURL);

                event.id = Long.valueOf(eventId);
                sequenceNumber = Math.max(event.id, sequenceNumber);

                list.add(event);
            }
        }
        events.addAll(list);
    }

    /**
     * Synchronized so concurrent addEvent calls get distinct ids; e.g. stored ids 3 and 7 make the
     * next id 8.
     */
    private synchronized long nextId() {
        return ++sequenceNumber;
    }

    @Override
    public void addEvent(TrackingEvent event) {
        // An id of 0 means unassigned; an event with a preset id keeps it.
        if (event.id == 0) {
            event.id = nextId();
        }
        String key = String.valueOf(event.id);
        // A key collision is only logged; the event is still added and the stored JSON under that
        // key is overwritten.
        if (preferences.contains(key)) {
            IllegalArgumentException e = new IllegalArgumentException(
                    "TrackingAPI:Trying to add event " + event.toJson() +
                            " while there already has event " + preferences.getString(key, ""));
            Logger.logException(e);
            Log.e("TrackingStorage", "collision in tracking events", e);
        }

        // Memory is updated at once, while apply writes the file asynchronously.
        events.add(event);

        SharedPreferences.Editor editor = preferences.edit();
        String eventJson = event.toJson();
        editor.putString(key, eventJson);
        editor.apply();
    }

    @Override
    public List<TrackingEvent> allEvents() {
        return new ArrayList<>(events);
    }

    @Override
    public boolean contains(TrackingEvent event) {
        // contains and remove match by TrackingEvent equality.
        return events.contains(event);
    }

    @Override
    public void removeEvent(TrackingEvent event) {
        events.remove(event);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(String.valueOf(event.id));
        editor.apply();
    }
}
