// Stand-in for the app's backend server: the in-memory state (accounts with hashed passwords, tokens,
// volunteers, connected sockets, call sessions). Every method runs under the store's lock.
package backend;

import com.corundumstudio.socketio.SocketIOClient;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    static final class Account {
        int id;
        String email, name, salt, hash, createdAt, fcmToken;
        String cameraSkin = "default";
        boolean volunteer, authorized, available, disabled;
    }

    static final class Session {
        int id, userId, durationMinutes;
        String state = "ringing"; // ringing, answered, ended, cancelled, no-volunteers
        Integer volunteerId;
        final Map<Integer, Integer> attempts = new LinkedHashMap<>(); // attemptId -> volunteer account id
        final Set<Integer> rejected = new HashSet<>();
    }

    private final SecureRandom random = new SecureRandom();
    final Map<String, Account> byEmail = new LinkedHashMap<>();
    final Map<Integer, Account> byId = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>(); // access token -> account id
    final Map<Integer, Set<SocketIOClient>> sockets = new HashMap<>();
    final Map<UUID, Integer> clientAccount = new HashMap<>(); // authenticated socket -> account id
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    final Map<java.net.SocketAddress, io.netty.channel.Channel> channels = new java.util.concurrent.ConcurrentHashMap<>(); // open connections
    final List<Map<String, Object>> pingAcks = new ArrayList<>();
    final List<Map<String, Object>> events = new ArrayList<>();
    String appVersion = "1.0";
    private int nextAccountId = 1, nextSessionId = 1, nextAttemptId = 1;

    synchronized Account register(String email, String password, String name) {
        String key = email.trim().toLowerCase();
        if (byEmail.containsKey(key)) return null;
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = key;
        a.name = name;
        a.salt = randomString(16);
        a.hash = hash(password, a.salt);
        a.createdAt = Instant.now().toString();
        byEmail.put(key, a);
        byId.put(a.id, a);
        return a;
    }

    /** The account when the password matches, else null. */
    synchronized Account login(String email, String password) {
        Account a = byEmail.get(email.trim().toLowerCase());
        return a != null && a.hash.equals(hash(password, a.salt)) ? a : null;
    }

    synchronized String issueToken(Account a) {
        String token = randomString(32);
        tokens.put(token, a.id);
        return token;
    }

    /** The account a token (with or without "Bearer ") belongs to, or null when unknown or revoked. */
    synchronized Account accountForToken(String token) {
        if (token == null) return null;
        String t = token.startsWith("Bearer ") ? token.substring(7).trim() : token.trim();
        Integer id = tokens.get(t);
        return id == null ? null : byId.get(id);
    }

    synchronized void revokeTokens(Account a) {
        tokens.values().removeIf(id -> id == a.id);
    }

    synchronized void attach(SocketIOClient client, Account a) {
        clientAccount.put(client.getSessionId(), a.id);
        sockets.computeIfAbsent(a.id, k -> new LinkedHashSet<>()).add(client);
    }

    synchronized void detach(SocketIOClient client) {
        Integer id = clientAccount.remove(client.getSessionId());
        if (id != null && sockets.containsKey(id)) sockets.get(id).remove(client);
    }

    synchronized Account accountOf(SocketIOClient client) {
        Integer id = clientAccount.get(client.getSessionId());
        return id == null ? null : byId.get(id);
    }

    synchronized List<SocketIOClient> clientsOf(int accountId) {
        return new ArrayList<>(sockets.getOrDefault(accountId, Set.of()));
    }

    synchronized boolean connected(int accountId) {
        return !sockets.getOrDefault(accountId, Set.of()).isEmpty();
    }

    synchronized Session newSession(int userId, int durationMinutes) {
        Session s = new Session();
        s.id = nextSessionId++;
        s.userId = userId;
        s.durationMinutes = durationMinutes;
        sessions.put(s.id, s);
        return s;
    }

    synchronized int newAttempt(Session s, int volunteerId) {
        int attemptId = nextAttemptId++;
        s.attempts.put(attemptId, volunteerId);
        return attemptId;
    }

    /** Whether a volunteer is already the answering side of a call in progress. */
    synchronized boolean inCall(int volunteerId) {
        return sessions.values().stream().anyMatch(s -> "answered".equals(s.state) && Integer.valueOf(volunteerId).equals(s.volunteerId));
    }

    synchronized void record(List<Map<String, Object>> list, Map<String, Object> entry) {
        list.add(entry);
        if (list.size() > 500) list.remove(0);
    }

    synchronized Map<String, Object> snapshot() {
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (Account a : byEmail.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("email", a.email);
            m.put("name", a.name);
            m.put("isVolunteer", a.volunteer);
            m.put("authorized", a.authorized);
            m.put("available", a.available);
            m.put("fcmToken", a.fcmToken);
            m.put("disabled", a.disabled);
            m.put("connected", connected(a.id));
            accounts.add(m);
        }
        List<Map<String, Object>> calls = new ArrayList<>();
        for (Session s : sessions.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sessionId", s.id);
            m.put("userId", s.userId);
            m.put("durationMinutes", s.durationMinutes);
            m.put("state", s.state);
            m.put("volunteerId", s.volunteerId);
            m.put("attempts", new LinkedHashMap<>(s.attempts));
            m.put("rejected", new ArrayList<>(s.rejected));
            calls.add(m);
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("appVersion", appVersion);
        state.put("accounts", accounts);
        state.put("sessions", calls);
        state.put("pingAcks", new ArrayList<>(pingAcks));
        state.put("events", new ArrayList<>(events));
        return state;
    }

    private String randomString(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hash(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
