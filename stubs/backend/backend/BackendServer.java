// Stand-in for the app's backend server. One port serves the REST routes (RestHandler) and Socket.IO
// (/socket.io/, netty-socketio): token check at connect, volunteers' availability, and call sessions
// matched between a user and the available authorized volunteers. Everything is held in memory (Store).
// Run: java -cp <test class path> backend.BackendServer [port]   (default 18080, binds 127.0.0.1)
package backend;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BackendServer {
    static final String HOST = System.getProperty("backend.host", "127.0.0.1");

    private final Store store = new Store();
    private final SocketIOServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-timer");
        t.setDaemon(true);
        return t;
    });

    /** Handles one client event from an authenticated account, under the store's lock. */
    private interface Handler {
        void handle(SocketIOClient client, Store.Account account, Map<String, Object> data);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        BackendServer backend = new BackendServer(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend.server::stop));
        backend.server.start();
        System.out.println("[backend] listening on http://" + HOST + ":" + port + "/ (REST and Socket.IO)");
    }

    BackendServer(int port) {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                store.channels.put(ch.remoteAddress(), ch);
                ch.closeFuture().addListener(f -> store.channels.remove(ch.remoteAddress()));
                ch.pipeline().addBefore(AUTHORIZE_HANDLER, "backendRest", new RestHandler(store));
            }
        });

        server.getNamespace(com.corundumstudio.socketio.namespace.Namespace.DEFAULT_NAME).addAuthTokenListener((authData, client) -> {
            Object token = authData instanceof Map<?, ?> m ? m.get("token") : null;
            if (token == null || token.toString().isBlank()) return refuse("Authentication token required");
            synchronized (store) {
                Store.Account a = store.accountForToken(token.toString());
                if (a == null) return refuse("Invalid authentication token");
                if (a.disabled) return refuse("Account is disabled");
                store.attach(client, a);
                System.out.println("[backend] socket connected for account " + a.id);
            }
            return AuthTokenResult.AuthTokenResultSuccess;
        });
        // The connect listener runs before the token check; a client not authenticated shortly after is closed.
        server.addConnectListener(client -> timer.schedule(() -> {
            if (store.accountOf(client) == null) client.disconnect();
        }, 2, TimeUnit.SECONDS));
        server.addDisconnectListener(store::detach);

        on("volunteer:register", (client, a, data) -> { });
        on("volunteer:available", (client, a, data) -> {
            if (a.volunteer && a.authorized && data != null && data.get("available") instanceof Boolean b) a.available = b;
        });
        on("call:request", this::request);
        on("call:answer", this::answer);
        on("call:reject", this::reject);
        on("call:cancel-request", (client, a, data) -> {
            Integer id = data == null ? null : intOf(data, "sessionId");
            Store.Session s = id != null ? store.sessions.get(id) : openSessionOf(a.id);
            if (s != null && s.userId == a.id) finish(s);
        });
        on("call:end", this::end);
        on("call:cancel", this::end);
        on("fcm:ping-ack", (client, a, data) -> {
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("accountId", a.id);
            ack.put("timestamp", data != null && data.get("timestamp") instanceof Number n ? n.longValue() : null);
            ack.put("receivedAt", System.currentTimeMillis());
            store.record(store.pingAcks, ack);
        });
    }

    private static AuthTokenResult refuse(String message) {
        System.out.println("[backend] socket refused: " + message);
        return new AuthTokenResult(false, Map.of("message", message));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, Handler handler) {
        server.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (store) {
                Store.Account a = store.accountOf(client);
                if (a == null) return; // not authenticated: ignored
                store.record(store.events, event(a.id, "in", event, data));
                handler.handle(client, a, (Map<String, Object>) data);
            }
        });
    }

    private static Map<String, Object> event(int accountId, String direction, String name, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accountId", accountId);
        m.put("direction", direction);
        m.put("event", name);
        m.put("data", data);
        return m;
    }

    private void send(int accountId, String name, Map<String, Object> payload) {
        store.record(store.events, event(accountId, "out", name, payload));
        for (SocketIOClient c : store.clientsOf(accountId)) c.sendEvent(name, payload);
    }

    private void request(SocketIOClient client, Store.Account a, Map<String, Object> data) {
        Store.Session previous = openSessionOf(a.id);
        if (previous != null) finish(previous);
        Integer duration = data == null ? null : intOf(data, "duration_minutes");
        Store.Session s = store.newSession(a.id, duration != null ? duration : 5);
        store.record(store.events, event(a.id, "out", "call:session-created", Map.of("sessionId", s.id)));
        client.sendEvent("call:session-created", Map.of("sessionId", s.id));
        for (Store.Account v : new ArrayList<>(store.byId.values())) {
            if (v.id == a.id || !v.volunteer || !v.authorized || !v.available || v.disabled
                    || !store.connected(v.id) || store.inCall(v.id)) continue;
            int attemptId = store.newAttempt(s, v.id);
            send(v.id, "call:incoming", Map.of("sessionId", s.id, "attemptId", attemptId,
                    "userId", a.id, "durationMinutes", s.durationMinutes));
        }
        if (s.attempts.isEmpty()) {
            s.state = "no-volunteers";
            send(a.id, "call:no-volunteers", Map.of("sessionId", s.id));
        }
    }

    private void answer(SocketIOClient client, Store.Account a, Map<String, Object> data) {
        Store.Session s = rungSession(a, data);
        if (s == null) return;
        if (!s.state.equals("ringing")) {
            send(a.id, "call:failed", Map.of("message", "Call is no longer available"));
            return;
        }
        s.state = "answered";
        s.volunteerId = a.id;
        send(s.userId, "call:answered", Map.of("sessionId", s.id, "volunteerId", a.id));
        for (Map.Entry<Integer, Integer> e : s.attempts.entrySet()) {
            if (e.getValue() != a.id && !s.rejected.contains(e.getKey())) send(e.getValue(), "call:cancelled", Map.of("sessionId", s.id));
        }
    }

    private void reject(SocketIOClient client, Store.Account a, Map<String, Object> data) {
        Store.Session s = rungSession(a, data);
        if (s == null || !s.state.equals("ringing")) return;
        s.rejected.add(intOf(data, "attemptId"));
        if (s.rejected.size() == s.attempts.size()) {
            s.state = "no-volunteers";
            send(s.userId, "call:no-volunteers", Map.of("sessionId", s.id));
        }
    }

    private void end(SocketIOClient client, Store.Account a, Map<String, Object> data) {
        Integer id = data == null ? null : intOf(data, data.containsKey("sessionId") ? "sessionId" : "call_id");
        Store.Session s = id == null ? null : store.sessions.get(id);
        if (s == null || (s.userId != a.id && !Integer.valueOf(a.id).equals(s.volunteerId))) return;
        boolean ringing = s.state.equals("ringing");
        if (ringing || s.state.equals("answered")) {
            finish(s);
            if (ringing) send(s.userId, "call:ended", Map.of("sessionId", s.id));
        }
    }

    /** Closes an open session: a ringing one is cancelled for the volunteers still rung, an answered one ends for both sides. */
    private void finish(Store.Session s) {
        if (s.state.equals("ringing")) {
            s.state = "cancelled";
            for (Map.Entry<Integer, Integer> e : s.attempts.entrySet()) {
                if (!s.rejected.contains(e.getKey())) send(e.getValue(), "call:cancelled", Map.of("sessionId", s.id));
            }
        } else if (s.state.equals("answered")) {
            s.state = "ended";
            send(s.userId, "call:ended", Map.of("sessionId", s.id));
            send(s.volunteerId, "call:ended", Map.of("sessionId", s.id));
        }
    }

    /** The session and attempt named in the payload, when that attempt rang this volunteer. */
    private Store.Session rungSession(Store.Account a, Map<String, Object> data) {
        if (data == null) return null;
        Integer id = intOf(data, "sessionId"), attemptId = intOf(data, "attemptId");
        Store.Session s = id == null ? null : store.sessions.get(id);
        if (s == null || attemptId == null || !Integer.valueOf(a.id).equals(s.attempts.get(attemptId))) return null;
        return s;
    }

    private Store.Session openSessionOf(int userId) {
        List<Store.Session> all = new ArrayList<>(store.sessions.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Store.Session s = all.get(i);
            if (s.userId == userId && (s.state.equals("ringing") || s.state.equals("answered"))) return s;
        }
        return null;
    }

    private static Integer intOf(Map<String, Object> data, String key) {
        Object v = data.get(key);
        if (v instanceof Number n) return n.intValue();
        try {
            return v == null ? null : Integer.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
