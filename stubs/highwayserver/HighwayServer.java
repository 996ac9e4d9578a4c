// Stand-in for the Highway analytics server (not available here): a small working server on a
// loopback port for runs and tests on this machine. It answers the connect, meta, fastlane and
// touch paths from what was posted, keeps every request in order and prints one line a request.
package highwayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HighwayServer {

    /** One request as received: its path and posted JSON. */
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final HttpServer mServer;
    private final List<String> mWantedMeta;
    private final Set<String> mAcceptedKeys = new HashSet<String>();
    private final Map<String, String> mUidByDevice = new HashMap<String, String>();
    private final Map<String, Set<String>> mMetaByUid = new HashMap<String, Set<String>>();
    private final List<Request> mReceived = new ArrayList<Request>();

    /**
     * Starts listening on the loopback port given, or on any free one for 0.
     *
     * @param wantedMeta the meta names that connect lists as needed until a uid sends them
     */
    public HighwayServer(int port, String... wantedMeta) throws IOException {
        mWantedMeta = Arrays.asList(wantedMeta);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Accepts requests that carry this gameKey and envKey pair. */
    public synchronized void accept(String gameKey, String envKey) {
        mAcceptedKeys.add(gameKey + "/" + envKey);
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort();
    }

    /** @return the requests received so far, in order */
    public synchronized List<Request> getReceived() {
        return new ArrayList<Request>(mReceived);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String answer = "{\"error\":\"bad json\"}";
        String path = exchange.getRequestURI().getPath();
        String name = "";
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            name = body.optString("name");
            synchronized (this) {
                mReceived.add(new Request(path, body));
                JSONObject answerJson = answer(path, body);
                status = answerJson == null ? 401 : 200;
                answer = answerJson == null ? "{\"error\":\"unauthorized\"}" : answerJson.toString();
            }
        } catch (JSONException e) {
            System.out.println("highway-server: " + e);
        }
        System.out.println(("highway-server: " + path + " " + status + " " + name).trim());

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** @return the answer for a request, or null when its keys are not accepted */
    private JSONObject answer(String path, JSONObject body) throws JSONException {
        JSONObject answer = new JSONObject();
        if (path.endsWith("/touch")) {
            return answer;
        }
        if (!mAcceptedKeys.contains(body.optString("gameKey") + "/" + body.optString("envKey"))) {
            return null;
        }
        if (path.endsWith("/connect")) {
            String deviceId = body.getJSONObject("deviceInfo").optString("deviceId");
            String uid = mUidByDevice.computeIfAbsent(deviceId, device -> UUID.randomUUID().toString());
            Set<String> sentMeta = mMetaByUid.getOrDefault(uid, Collections.<String>emptySet());
            JSONArray needed = new JSONArray();
            for (String meta : mWantedMeta) {
                if (!sentMeta.contains(meta)) {
                    needed.put(meta);
                }
            }
            answer.put("uid", uid);
            answer.put("needed", needed);
        } else if (path.endsWith("/meta")) {
            Set<String> sentMeta = mMetaByUid.computeIfAbsent(body.optString("uid"), uid -> new HashSet<String>());
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                sentMeta.add(keys.next());
            }
        }
        return answer;
    }

    /** Runs on its own: java highwayserver.HighwayServer PORT GAMEKEY/ENVKEY... [--needs NAME...] */
    public static void main(String[] args) throws IOException {
        List<String> needs = new ArrayList<String>();
        List<String> pairs = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--needs")) {
                needs.addAll(Arrays.asList(args).subList(i + 1, args.length));
                break;
            }
            pairs.add(args[i]);
        }
        HighwayServer server = new HighwayServer(Integer.parseInt(args[0]), needs.toArray(new String[0]));
        for (String pair : pairs) {
            String[] keys = pair.split("/", 2);
            server.accept(keys[0], keys[1]);
        }
        System.out.println("highway-server: listening at " + server.getUrl());
    }
}
