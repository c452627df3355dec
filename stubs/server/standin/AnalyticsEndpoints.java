// Part of the platform stand-in server (see PlatformServer): the analytics log endpoint and an image for push big pictures.
//
// MainspringLogChannel posts to <raltatec.analytics.address>/v1/log/games (the property replaces the part of its URL before
// "/v1/"), so with the property at baseUrl()+"/analytics" the upload arrives at /analytics/v1/log/games.
// Request (JJsonLogFileSender): POST, Content-Type application/x-www-form-urlencoded, body = UTF-8 JSON array of event objects
// {"time":ms,"event":name,"value":n,"params":{..},"user":{..},"items":[{..}]}, header Authorization = URL-encoded
// "pid=..;ver=..;verid=..;sdk=..;devmod=..;devman=..;os=android;osv=..;uid=..;tim=..;advid=..;devid=..;net=..;city=..;ctry=..;lang=..;ip=;afuid=..".
// Answer: the platform's common JSON shape; the sender only checks that it is JSON, then the tracker deletes the sent files.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsEndpoints {
    /** Where the tracker's uploads arrive. */
    public static final String KLogPath = PlatformServer.KAnalyticsPath + "/v1/log/games";
    /** A small PNG, usable as the "img" of a push message. */
    public static final String KPushImagePath = PlatformServer.KAnalyticsPath + "/push.png";

    /** A small PNG: the push big picture and the top-up channel icons. */
    static final byte[] KImage = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgCAIAAAAt/+nTAAAAN0lEQVR42u3PQQkAAAgEsItoRNOZwww+hcEKLNXzWgQEBAQEBAQEBAQEBAQEBAQEBAQEBAQErhbJ8LDT+9CzzgAAAABJRU5ErkJggg==");

    private AnalyticsEndpoints() {
    }

    static void register(final PlatformServer aServer) {
        aServer.route(KLogPath, new PlatformServer.Handler() {
            @Override
            public Object handle(PlatformServer.Request aRequest) {
                if (!"POST".equals(aRequest.method)) return PlatformServer.reply(-1, "POST expected");
                if (authorization(aRequest).isEmpty()) return PlatformServer.reply(-21, "Authorization missing");
                JsonArray events = eventsOf(aRequest);
                if (events == null) return PlatformServer.reply(-20, "The body is not a JSON array of events");
                Map<String, Object> reply = PlatformServer.reply(0, "OK");
                reply.put("received", events.size());
                return reply;
            }
        });
        aServer.route(KPushImagePath, new PlatformServer.Handler() {
            @Override
            public Object handle(PlatformServer.Request aRequest) {
                return KImage;
            }
        });
    }

    /** Every event the tracker uploaded to this server, in arrival order. */
    public static List<JsonObject> events(PlatformServer aServer) {
        List<JsonObject> all = new ArrayList<>();
        for (PlatformServer.Request r : aServer.requestsTo(KLogPath)) {
            JsonArray events = eventsOf(r);
            if (events == null) continue;
            for (JsonElement e : events) all.add(e.getAsJsonObject());
        }
        return all;
    }

    /** The body as a JSON array of objects, or null when it is not one. */
    private static JsonArray eventsOf(PlatformServer.Request aRequest) {
        try {
            JsonElement body = new JsonParser().parse(new String(aRequest.body, StandardCharsets.UTF_8));
            if (!body.isJsonArray()) return null;
            for (JsonElement e : body.getAsJsonArray()) if (!e.isJsonObject()) return null;
            return body.getAsJsonArray();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return null;
        }
    }

    /** "a=1;b=2" after URL-decoding the header; empty when the header is missing. */
    private static Map<String, String> authorization(PlatformServer.Request aRequest) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> values = aRequest.headers == null ? null : aRequest.headers.get("Authorization");
        if (values == null || values.isEmpty() || values.get(0).isEmpty()) return fields;
        try {
            for (String pair : URLDecoder.decode(values.get(0), "UTF-8").split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return fields;
        }
        return fields;
    }
}
