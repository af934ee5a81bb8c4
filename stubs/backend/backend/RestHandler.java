// Stand-in for the app's backend server: the REST routes (/api/*), the app update files (/app-updates/*)
// and the admin routes tests use (/admin/*). It sits in netty-socketio's pipeline after the HTTP
// aggregator and passes every other request (/socket.io/) on.
package backend;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RestHandler extends ChannelInboundHandlerAdapter {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] TURN_SECRET = new byte[32];
    static { RANDOM.nextBytes(TURN_SECRET); }
    private static volatile SecretKey iceKey;

    private final Store store;

    RestHandler(Store store) {
        this.store = store;
    }

    /** A response: status and JSON body, or raw bytes with a content type. */
    private record Reply(int status, Object json, byte[] bytes, String type) {
        static Reply of(int status, Object json) { return new Reply(status, json, null, null); }
        static Reply error(int status, String message) { return of(status, Map.of("message", message)); }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (!(msg instanceof FullHttpRequest req)) { ctx.fireChannelRead(msg); return; }
        String path = new QueryStringDecoder(req.uri()).path();
        if (!path.startsWith("/api/") && !path.startsWith("/app-updates/") && !path.startsWith("/admin/")) {
            ctx.fireChannelRead(msg);
            return;
        }
        Reply reply;
        try {
            reply = route(req.method(), path, req);
        } catch (Exception e) {
            reply = Reply.error(400, "Bad request: " + e.getMessage());
        } finally {
            req.release();
        }
        byte[] body = reply.bytes != null ? reply.bytes : GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(body));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type != null ? reply.type : "application/json; charset=utf-8");
        HttpUtil.setContentLength(res, body.length);
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(res, keepAlive);
        System.out.println("[backend] " + req.method() + " " + path + " -> " + reply.status);
        if (keepAlive) ctx.writeAndFlush(res);
        else ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    private Reply route(HttpMethod method, String path, FullHttpRequest req) throws Exception {
        String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION);
        JsonObject body = parse(req.content().toString(StandardCharsets.UTF_8));
        boolean get = method.equals(HttpMethod.GET), post = method.equals(HttpMethod.POST), put = method.equals(HttpMethod.PUT);
        switch (path) {
            case "/api/auth/register": return post ? register(body) : Reply.error(405, "Method not allowed");
            case "/api/auth/login": return post ? login(body) : Reply.error(405, "Method not allowed");
            case "/api/volunteers/register": return post ? withAccount(auth, this::registerVolunteer) : Reply.error(405, "Method not allowed");
            case "/api/users/fcm-token": return put ? withAccount(auth, a -> fcmToken(a, body)) : Reply.error(405, "Method not allowed");
            case "/api/volunteers/availability": return put ? withAccount(auth, a -> availability(a, body)) : Reply.error(405, "Method not allowed");
            case "/api/volunteers/status": return get ? withAccount(auth, this::status) : Reply.error(405, "Method not allowed");
            case "/api/ice-servers": return get ? withAccount(auth, this::iceServers) : Reply.error(405, "Method not allowed");
            case "/app-updates/version.json": return get ? version(req) : Reply.error(405, "Method not allowed");
            case "/admin/state": return Reply.of(200, store.snapshot());
            case "/admin/disable": case "/admin/revoke": case "/admin/authorize": return post ? admin(path, body) : Reply.error(405, "Method not allowed");
            case "/admin/update":
                if (!post) return Reply.error(405, "Method not allowed");
                synchronized (store) { store.appVersion = required(body, "version"); }
                return Reply.of(200, Map.of("version", store.appVersion));
            default:
                if (get && path.startsWith("/app-updates/") && path.endsWith(".apk")) return apk(path);
                return Reply.error(404, "Not found");
        }
    }

    private Reply register(JsonObject body) {
        String email = optional(body, "email"), password = optional(body, "password"), name = optional(body, "full_name");
        if (email == null || password == null || name == null) return Reply.error(400, "email, password and full_name are required");
        Store.Account a = store.register(email, password, name);
        if (a == null) return Reply.error(409, "Email already registered");
        return Reply.of(201, authResponse(a, "Registered"));
    }

    private Reply login(JsonObject body) {
        String email = optional(body, "email"), password = optional(body, "password");
        if (email == null || password == null) return Reply.error(400, "email and password are required");
        Store.Account a = store.login(email, password);
        if (a == null) return Reply.error(401, "Invalid email or password");
        if (a.disabled) return Reply.error(403, "Account is disabled");
        return Reply.of(200, authResponse(a, "Logged in"));
    }

    private Map<String, Object> authResponse(Store.Account a, String message) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        user.put("email", a.email);
        user.put("full_name", a.name);
        user.put("is_verified", false);
        user.put("created_at", a.createdAt);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        m.put("accessToken", store.issueToken(a));
        m.put("refreshToken", store.issueToken(a));
        m.put("user", user);
        synchronized (store) { m.put("isVolunteer", a.volunteer); }
        return m;
    }

    private Reply withAccount(String auth, java.util.function.Function<Store.Account, Reply> action) {
        synchronized (store) {
            Store.Account a = store.accountForToken(auth);
            if (a == null) return Reply.error(401, "Invalid authentication token");
            if (a.disabled) return Reply.error(401, "Account is disabled");
            return action.apply(a);
        }
    }

    private Reply registerVolunteer(Store.Account a) {
        a.volunteer = true;
        return Reply.of(200, Map.of("message", "Registered as volunteer", "is_authorized", a.authorized));
    }

    private Reply fcmToken(Store.Account a, JsonObject body) {
        String token = optional(body, "fcm_token");
        if (token == null) return Reply.error(400, "fcm_token is required");
        a.fcmToken = token;
        return Reply.of(200, Map.of("message", "FCM token saved"));
    }

    private Reply availability(Store.Account a, JsonObject body) {
        if (!a.volunteer) return Reply.error(403, "Not a volunteer");
        if (!a.authorized) return Reply.error(403, "Volunteer not authorized");
        if (body.get("is_available") == null || !body.get("is_available").isJsonPrimitive()) return Reply.error(400, "is_available is required");
        a.available = body.get("is_available").getAsBoolean();
        return Reply.of(200, Map.of("is_available", a.available));
    }

    private Reply status(Store.Account a) {
        if (!a.volunteer) return Reply.error(403, "Not a volunteer");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_available", a.available);
        m.put("is_authorized", a.authorized);
        m.put("camera_skin", a.cameraSkin);
        return Reply.of(200, m);
    }

    /** STUN plus one TURN entry whose time-limited credentials are encrypted as the app's IceCredentials decrypts them. */
    private Reply iceServers(Store.Account a) {
        try {
            String username = (System.currentTimeMillis() / 1000 + 6 * 3600) + ":" + a.id;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(TURN_SECRET, "HmacSHA1"));
            String credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> turn = new LinkedHashMap<>();
            turn.put("urls", "turn:" + BackendServer.HOST + ":3478?transport=udp");
            turn.put("username", encrypt(username));
            turn.put("credential", encrypt(credential));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("janusEnabled", true);
            data.put("iceServers", List.of(Map.of("urls", "stun:" + BackendServer.HOST + ":3478"), turn));
            return Reply.of(200, Map.of("success", true, "data", data));
        } catch (Exception e) {
            return Reply.error(500, "Could not build ICE servers: " + e.getMessage());
        }
    }

    /** Base64(IV || ciphertext || tag), AES/GCM/NoPadding under the key the app's LazyProviderFactory case 22 builds. */
    private static String encrypt(String plain) throws Exception {
        if (iceKey == null) iceKey = (SecretKey) new camera.provider.LazyProviderFactory(22).invoke();
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, iceKey, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private Reply version(FullHttpRequest req) {
        String v;
        synchronized (store) { v = store.appVersion; }
        String host = req.headers().get(HttpHeaderNames.HOST, BackendServer.HOST);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latest_version", v);
        m.put("changelog", "Version " + v + ": improvements and fixes.");
        m.put("changelog-de", "Version " + v + ": Verbesserungen und Fehlerbehebungen.");
        m.put("changelog-fr", "Version " + v + " : améliorations et corrections.");
        m.put("apk_url", "http://" + host + "/app-updates/" + v + ".apk");
        return Reply.of(200, m);
    }

    /** A small apk (a zip holding a manifest) for the served version; other versions are not found. */
    private Reply apk(String path) throws Exception {
        String v = path.substring("/app-updates/".length(), path.length() - ".apk".length());
        synchronized (store) { if (!v.equals(store.appVersion)) return Reply.error(404, "No such version"); }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.cameranewvision\" android:versionName=\"" + v + "\" />\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Reply(200, null, bytes.toByteArray(), "application/vnd.android.package-archive");
    }

    private Reply admin(String path, JsonObject body) {
        String email = required(body, "email");
        List<SocketIOClient> toClose;
        synchronized (store) {
            Store.Account a = store.byEmail.get(email.trim().toLowerCase());
            if (a == null) return Reply.error(404, "No such account");
            if (path.equals("/admin/authorize")) {
                a.authorized = body.get("authorized") == null || body.get("authorized").getAsBoolean();
                if (!a.authorized) a.available = false;
                return Reply.of(200, Map.of("email", a.email, "authorized", a.authorized));
            }
            if (path.equals("/admin/disable")) a.disabled = true;
            else store.revokeTokens(a);
            toClose = store.clientsOf(a.id);
        }
        // The connection itself is closed (not just the namespace), so the client reconnects and is refused.
        for (SocketIOClient c : toClose) {
            io.netty.channel.Channel ch = store.channels.get(c.getRemoteAddress());
            if (ch != null) ch.close(); else c.disconnect();
        }
        return Reply.of(200, Map.of("email", email, "disconnectedSockets", toClose.size()));
    }

    private static JsonObject parse(String text) {
        JsonElement e = text.isBlank() ? null : JsonParser.parseString(text);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String optional(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString();
        return s.isBlank() ? null : s;
    }

    private static String required(JsonObject body, String key) {
        String s = optional(body, key);
        if (s == null) throw new IllegalArgumentException(key + " is required");
        return s;
    }
}
