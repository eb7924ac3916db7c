/*
 * Stand-in for the calendar events list (Google Calendar API v3 events.list:
 * GET /calendar/calendars/{calendarId}/events). The events are made from the weekly rules of each
 * calendar in calendar.json for every day of the asked range [timeMin, timeMax), as all-day
 * events, ordered by start, maxResults per page with a page token.
 */
package com.mv.tokai.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Map;

/**
 * Unlike the real API's event items, these carry only id, summary and all-day start and end dates,
 * with no kind, status or etag.
 */
class CalendarHandler implements HttpHandler {

    private final JsonObject mCalendars = StubServer.readJson("calendar.json").getAsJsonObject();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServer.params(exchange);
        String[] path = exchange.getRequestURI().getPath().split("/");
        // /calendar/calendars/{id}/events
        if (path.length != 5 || !"calendars".equals(path[2]) || !"events".equals(path[4]) || !mCalendars.has(path[3])) {
            StubServer.send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            return;
        }
        JsonObject calendar = mCalendars.getAsJsonObject(path[3]);
        // Both bounds must be given here, whereas the real events.list treats timeMin and timeMax
        // as optional.
        OffsetDateTime min = OffsetDateTime.parse(p.get("timeMin"));
        OffsetDateTime max = OffsetDateTime.parse(p.get("timeMax"));
        int maxResults = p.get("maxResults") == null ? 250 : Integer.parseInt(p.get("maxResults"));
        int skip = p.get("pageToken") == null ? 0 : Integer.parseInt(p.get("pageToken"));

        JsonArray items = new JsonArray();
        int index = 0;
        String nextPageToken = null;
        for (LocalDate day = min.toLocalDate(); day.atStartOfDay().atOffset(min.getOffset()).isBefore(max); day = day.plusDays(1)) {
            // Skips the day that timeMin falls inside, though the real API still returns an event
            // that ends after timeMin.
            if (day.atStartOfDay().atOffset(min.getOffset()).isBefore(min)) {
                continue;
            }
            for (JsonElement e : calendar.getAsJsonArray("rules")) {
                JsonObject rule = e.getAsJsonObject();
                if (!applies(rule, day)) {
                    continue;
                }
                if (index++ < skip) {
                    continue;
                }
                if (items.size() == maxResults) {
                    nextPageToken = String.valueOf(index - 1);
                    break;
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", path[3] + "-" + day + "-" + rule.get("summary").getAsString().hashCode());
                item.addProperty("summary", rule.get("summary").getAsString());
                item.add("start", date(day));
                item.add("end", date(day.plusDays(1)));
                items.add(item);
            }
            if (nextPageToken != null) {
                break;
            }
        }
        JsonObject events = new JsonObject();
        events.addProperty("kind", "calendar#events");
        events.addProperty("summary", calendar.get("summary").getAsString());
        events.addProperty("timeZone", p.get("timeZone") == null ? "Asia/Tokyo" : p.get("timeZone"));
        events.add("items", items);
        if (nextPageToken != null) {
            events.addProperty("nextPageToken", nextPageToken);
        }
        StubServer.send(exchange, 200, "application/json; charset=UTF-8", events.toString());
    }

    /** A rule names ISO weekdays (1 = Monday) and optionally which weeks of the month (1-5). */
    private static boolean applies(JsonObject rule, LocalDate day) {
        boolean weekday = false;
        for (JsonElement w : rule.getAsJsonArray("weekdays")) {
            weekday |= w.getAsInt() == day.getDayOfWeek().getValue();
        }
        if (!weekday || !rule.has("weeks")) {
            return weekday;
        }
        int week = (day.getDayOfMonth() - 1) / 7 + 1;
        for (JsonElement w : rule.getAsJsonArray("weeks")) {
            if (w.getAsInt() == week) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject date(LocalDate day) {
        JsonObject o = new JsonObject();
        o.addProperty("date", day.toString());
        return o;
    }
}
