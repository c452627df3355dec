// Stand-in for the platform's game server and the analytics log endpoint (not reachable here): a plain in-memory HTTP server on
// loopback that does the real bookkeeping the SDK's calls need. Each area registers its endpoints from its own class.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class PlatformServer {
    public interface Handler {
        /** Returns a byte[] (sent as is), a String (sent as is) or an object sent as JSON. */
        Object handle(Request aRequest) throws Exception;
    }

    public static class Request {
        public String method, path;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body;
        /** What the stand-in answered. */
        public String response;

        public String param(String aName) { return params.get(aName); }
    }

    public static final String KApiPath = "/v1";
    public static final String KAnalyticsPath = "/analytics";

    private final HttpServer mServer;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Map<Class<?>, Object> mAreas = new HashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Small fixed data: servers, channels, rates, secret questions (platform-data.json beside this class). */
    public final JsonObject data;
    public final Gson gson = new Gson();

    public PlatformServer() throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream("platform-data.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        CoreEndpoints.register(this);
        AccountEndpoints.register(this);
        TopupEndpoints.register(this);
        ManagerEndpoints.register(this);
        AnalyticsEndpoints.register(this);
    }

    public PlatformServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The platform API base address (what raltatec.api.address is set to). */
    public String apiAddress() {
        return baseUrl() + KApiPath;
    }

    /** The analytics upload base address (what raltatec.analytics.address is set to). */
    public String analyticsAddress() {
        return baseUrl() + KAnalyticsPath;
    }

    /** Points the SDK's settings at this server. */
    public PlatformServer install() {
        System.setProperty("raltatec.api.address", apiAddress());
        System.setProperty("raltatec.analytics.address", analyticsAddress());
        return this;
    }

    /** An area's bookkeeping on this server, made on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T area(Class<T> aType, Supplier<T> aMaker) {
        Object area = mAreas.get(aType);
        if (area == null) mAreas.put(aType, area = aMaker.get());
        return (T) area;
    }

    /** Registers a handler for a full path, e.g. "/v1/game/init". */
    public void route(String aPath, Handler aHandler) {
        mRoutes.put(aPath, aHandler);
    }

    /** The requests received on a path, oldest first. */
    public List<Request> requestsTo(String aPath) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) if (r.path.equals(aPath)) found.add(r);
        }
        return found;
    }

    /** A response of the platform's common shape. */
    public static Map<String, Object> reply(int aError, String aMessage) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", aError);
        map.put("message", aMessage);
        map.put("additional_error_code", 0);
        return map;
    }

    private void serve(HttpExchange aExchange) throws IOException {
        Request request = new Request();
        request.method = aExchange.getRequestMethod();
        request.path = aExchange.getRequestURI().getPath();
        request.headers = aExchange.getRequestHeaders();
        request.body = readAll(aExchange.getRequestBody());
        parseForm(aExchange.getRequestURI().getRawQuery(), request.params);
        String type = aExchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            try {
                parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
            } catch (IllegalArgumentException e) {
                // not a form after all (the log uploads send JSON under this content type)
            }
        }
        requests.add(request);
        Handler handler = mRoutes.get(request.path);
        int status = 200;
        byte[] out;
        try {
            Object result = handler == null ? null : handler.handle(request);
            if (handler == null) {
                status = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof byte[]) {
                out = (byte[]) result;
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        request.response = new String(out, StandardCharsets.UTF_8);
        aExchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = aExchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String aText, Map<String, String> aInto) throws IOException {
        if (aText == null || aText.isEmpty()) return;
        for (String pair : aText.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            aInto.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream aIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = aIn.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
