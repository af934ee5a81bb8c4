// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// Offers and answers are SDP built from this connection's transceivers (opus audio, VP8 video,
// bundled, rtcp-mux, DTLS fingerprint of this connection's certificate). Host candidates are the
// machine's IPv4 addresses on the UDP port of this connection's IceDtlsTransport, given in the SDP
// and to onIceCandidate. Once both descriptions are set, the ICE state goes CHECKING, then
// CONNECTED when an ICE check and the DTLS handshake succeeded, or FAILED. No media is sent or
// read: remote tracks come from the remote description. Observer calls come on the factory's
// signaling thread, as in the real library.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum IceTransportsType { ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * Of these settings only bundlePolicy is read in this stub; the real library applies the ICE
     * servers, the TCP candidate policy and the rest.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Fewer callbacks than the real interface, which also reports signaling state, data channels
     * and removed candidates, among others.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final SecureRandom random = new SecureRandom();

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final String iceUfrag = randomToken(8);
    private final String icePwd = randomToken(24);
    private final IceDtlsTransport transport = new IceDtlsTransport(iceUfrag, icePwd);
    private final String cname = randomToken(16);
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private long sessionVersion = 2;
    private List<RtpTransceiver> remoteOrder = new ArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    /**
     * Adding a track that a sender already holds just takes another transceiver here; the real
     * library refuses it and throws IllegalStateException.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(track.kind()) && transceiver.sender.track() == null) {
                transceiver.sender.setTrack(track, streamIds);
                transceiver.direction = "sendrecv";
                return transceiver.sender;
            }
        }
        RtpTransceiver transceiver = new RtpTransceiver(track.kind(), "sendrecv",
                new RtpSender(track, streamIds, newSsrc()));
        transceivers.add(transceiver);
        return transceiver.sender;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            senders.add(transceiver.sender);
        }
        return senders;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called on a closed PeerConnection.");
                return;
            }
            addReceiveOnly(MediaStreamTrack.AUDIO_TRACK_KIND, isTrue(constraints, "OfferToReceiveAudio"));
            addReceiveOnly(MediaStreamTrack.VIDEO_TRACK_KIND, isTrue(constraints, "OfferToReceiveVideo"));
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) {
                    transceiver.mid = freeMid();
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    buildSdp(new ArrayList<>(transceivers), "actpass", false)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            SessionDescription remote = remoteDescription;
            if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    buildSdp(remoteOrder, "active", true)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            // A description of any type is accepted here; the real library fails a local answer
            // set while no remote offer is pending.
            if (closed || sdp == null) {
                sdpObserver.onSetFailure("SetLocalDescription failed: closed or no description.");
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gatherCandidates(sdp);
            startIceIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> {
            List<MediaSection> sections;
            try {
                sections = parse(sdp.description);
            } catch (RuntimeException e) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription. " + e);
                return;
            }
            // Descriptions are accepted in any order because no signaling state is kept, whereas
            // the real library fails setting a remote answer while it has no local offer pending.
            if (closed || sections.isEmpty()) {
                sdpObserver.onSetFailure("SetRemoteDescription failed: closed or no media section.");
                return;
            }
            List<RtpTransceiver> order = new ArrayList<>();
            for (int index = 0; index < sections.size(); index++) {
                MediaSection section = sections.get(index);
                String mid = section.mid != null ? section.mid : String.valueOf(index);
                RtpTransceiver transceiver = matchTransceiver(section.kind, mid, sdp.type, index);
                transceiver.mid = mid;
                transceiver.remoteDirection = section.direction;
                String payloadType = section.payloadTypeOf(
                        MediaStreamTrack.AUDIO_TRACK_KIND.equals(section.kind) ? "opus/48000"
                                : MediaStreamTrack.VIDEO_TRACK_KIND.equals(section.kind) ? "vp8/90000" : null);
                transceiver.rejected = section.port == 0 || payloadType == null;
                if (payloadType != null) transceiver.payloadType = payloadType;
                transceiver.proto = section.proto;
                transceiver.formats = section.formats;
                order.add(transceiver);
                if (!transceiver.rejected && section.direction.startsWith("send")
                        && transceiver.receiver.track() == null) {
                    String trackId = section.trackId != null ? section.trackId : section.kind + mid;
                    transceiver.receiver.setTrack(MediaStreamTrack.VIDEO_TRACK_KIND.equals(section.kind)
                            ? new VideoTrack(trackId, null) : new AudioTrack(trackId));
                    observer.onTrack(transceiver);
                }
            }
            remoteOrder = order;
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            startIceIfReady();
        });
    }

    public void close() {
        closed = true;
        iceConnectionState = IceConnectionState.CLOSED;
        transport.close();
    }

    public void dispose() {
        close();
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack remoteTrack = transceiver.receiver.track();
            if (remoteTrack != null) remoteTrack.dispose();
        }
    }

    // ---- negotiation ----

    private void addReceiveOnly(String kind, boolean wanted) {
        if (!wanted) return;
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind)) return;
        }
        transceivers.add(new RtpTransceiver(kind, "recvonly",
                new RtpSender(null, Collections.emptyList(), newSsrc())));
    }

    private RtpTransceiver matchTransceiver(String kind, String mid, SessionDescription.Type type, int index) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) return transceiver;
        }
        if (type == SessionDescription.Type.ANSWER && index < transceivers.size()) {
            return transceivers.get(index);
        }
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null && transceiver.kind.equals(kind)) return transceiver;
        }
        RtpTransceiver transceiver = new RtpTransceiver(kind, "recvonly",
                new RtpSender(null, Collections.emptyList(), newSsrc()));
        transceivers.add(transceiver);
        return transceiver;
    }

    private String freeMid() {
        for (int candidate = 0; ; candidate++) {
            boolean used = false;
            for (RtpTransceiver transceiver : transceivers) {
                used |= String.valueOf(candidate).equals(transceiver.mid);
            }
            if (!used) return String.valueOf(candidate);
        }
    }

    /** The direction of an answer: this side sends only what the offer lets it and it has. */
    private static String answerDirection(String offered, boolean hasTrack) {
        switch (offered) {
            case "sendrecv":
                return hasTrack ? "sendrecv" : "recvonly";
            case "sendonly":
                return "recvonly";
            case "recvonly":
                return hasTrack ? "sendonly" : "inactive";
            default:
                return "inactive";
        }
    }

    private synchronized String buildSdp(List<RtpTransceiver> order, String setup, boolean answer) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\nt=0 0\r\n");
        StringBuilder bundle = new StringBuilder();
        Set<String> streams = new LinkedHashSet<>();
        List<String> candidates = hostCandidates();
        for (RtpTransceiver transceiver : order) {
            if (!transceiver.rejected) bundle.append(' ').append(transceiver.mid);
            if (transceiver.sender.track() != null) streams.addAll(transceiver.sender.streamIds);
        }
        if (bundle.length() > 0) sdp.append("a=group:BUNDLE").append(bundle).append("\r\n");
        sdp.append("a=msid-semantic: WMS");
        for (String stream : streams) sdp.append(' ').append(stream);
        sdp.append("\r\n");
        for (RtpTransceiver transceiver : order) {
            MediaStreamTrack track = transceiver.sender.track();
            String direction = answer ? answerDirection(transceiver.remoteDirection, track != null)
                    : transceiver.direction;
            appendMediaSection(sdp, transceiver, setup, direction, track, candidates);
            // Bundled: the first section's transport is the only one, and carries the candidates.
            if (!transceiver.rejected) candidates = Collections.emptyList();
        }
        return sdp.toString();
    }

    private void appendMediaSection(StringBuilder sdp, RtpTransceiver transceiver, String setup,
            String direction, MediaStreamTrack track, List<String> candidates) {
        String pt = transceiver.payloadType;
        if (transceiver.rejected) {
            sdp.append("m=").append(transceiver.kind).append(" 0 ").append(transceiver.proto).append(' ')
                    .append(transceiver.formats).append("\r\nc=IN IP4 0.0.0.0\r\n");
            sdp.append("a=mid:").append(transceiver.mid).append("\r\na=inactive\r\n");
            return;
        }
        boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(transceiver.kind);
        boolean sending = track != null && direction.startsWith("send");
        sdp.append("m=").append(transceiver.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(pt).append("\r\n");
        sdp.append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n");
        for (String candidate : candidates) sdp.append("a=").append(candidate).append("\r\n");
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        sdp.append("a=ice-options:trickle\r\n");
        sdp.append("a=fingerprint:sha-256 ").append(transport.fingerprint).append("\r\n");
        sdp.append("a=setup:").append(setup).append("\r\n");
        sdp.append("a=mid:").append(transceiver.mid).append("\r\n");
        sdp.append("a=").append(direction).append("\r\n");
        String msid = sending ? String.join(" ", transceiver.sender.streamIds) + " " + track.id() : null;
        if (sending) sdp.append("a=msid:").append(msid).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        if (audio) {
            sdp.append("a=rtpmap:").append(pt).append(" opus/48000/2\r\n");
            sdp.append("a=fmtp:").append(pt).append(" minptime=10;useinbandfec=1\r\n");
        } else {
            sdp.append("a=rtpmap:").append(pt).append(" VP8/90000\r\n");
            sdp.append("a=rtcp-fb:").append(pt).append(" ccm fir\r\n");
            sdp.append("a=rtcp-fb:").append(pt).append(" nack\r\n");
            sdp.append("a=rtcp-fb:").append(pt).append(" nack pli\r\n");
        }
        if (sending) {
            long ssrc = transceiver.sender.ssrc;
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
            sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(msid).append("\r\n");
        }
    }

    // ---- ICE ----

    private void gatherCandidates(SessionDescription sdp) {
        if (iceGatheringState != IceGatheringState.NEW) return;
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        // The configured ICE servers are never used, so there are no server-reflexive or relay
        // candidates, which the real library gathers from its STUN and TURN servers.
        List<String> candidates = hostCandidates();
        List<MediaSection> sections = parse(sdp.description);
        for (int index = 0; index < sections.size(); index++) {
            MediaSection section = sections.get(index);
            if (section.port == 0) continue;
            for (String candidate : candidates) {
                observer.onIceCandidate(new IceCandidate(
                        section.mid != null ? section.mid : String.valueOf(index), index, candidate));
            }
            if (config.bundlePolicy == BundlePolicy.MAXBUNDLE) break;
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    /** One host candidate per address, all on the transport's port; none if no port could be opened. */
    private List<String> hostCandidates() {
        List<String> candidates = new ArrayList<>();
        int port = transport.port();
        if (port < 0) return candidates;
        try {
            List<InetAddress> addresses = hostAddresses();
            for (int n = 0; n < addresses.size(); n++) {
                String ip = addresses.get(n).getHostAddress();
                long priority = (126L << 24) + ((65535L - n) << 8) + 255;
                candidates.add("candidate:" + Integer.toUnsignedString(("host" + ip + "udp").hashCode())
                        + " 1 udp " + priority + " " + ip + " " + port
                        + " typ host generation 0 ufrag " + iceUfrag + " network-id " + (n + 1));
            }
        } catch (SocketException e) {
            // No interface could be listed: no host candidate.
        }
        return candidates;
    }

    private static List<InetAddress> hostAddresses() throws SocketException {
        List<InetAddress> addresses = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) addresses.add(address);
            }
        }
        if (addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
        return addresses;
    }

    private void startIceIfReady() {
        if (closed || localDescription == null || remoteDescription == null
                || iceConnectionState != IceConnectionState.NEW) {
            return;
        }
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        // The offerer controls ICE. An answer from this side is always a=setup:active (DTLS client);
        // after an offer (actpass) the remote answer decides.
        boolean controlling = localDescription.type == SessionDescription.Type.OFFER;
        boolean dtlsClient = !controlling || remoteDescription.description.contains("a=setup:passive");
        transport.start(remoteDescription.description, controlling, dtlsClient, connected -> factory.post(() -> {
            if (closed) return;
            // CONNECTED is the last state reached: unlike the real library, this stub never
            // reports COMPLETED, nor DISCONNECTED when the path is later lost.
            iceConnectionState = connected ? IceConnectionState.CONNECTED : IceConnectionState.FAILED;
            observer.onIceConnectionChange(iceConnectionState);
        }));
    }

    // ---- SDP text ----

    private static final class MediaSection {
        String kind;
        int port;
        String proto;
        String formats;
        String mid;
        String direction = "sendrecv";
        String trackId;
        final List<String[]> rtpmaps = new ArrayList<>();

        String payloadTypeOf(String codecPrefix) {
            if (codecPrefix == null) return null;
            for (String[] rtpmap : rtpmaps) {
                if (rtpmap[1].toLowerCase(Locale.ROOT).startsWith(codecPrefix)) return rtpmap[0];
            }
            return null;
        }
    }

    private static List<MediaSection> parse(String description) {
        List<MediaSection> sections = new ArrayList<>();
        MediaSection current = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ", 4);
                current = new MediaSection();
                current.kind = parts[0];
                current.port = Integer.parseInt(parts[1]);
                current.proto = parts[2];
                current.formats = parts.length > 3 ? parts[3] : "";
                sections.add(current);
            } else if (current != null && line.startsWith("a=")) {
                String attribute = line.substring(2);
                if (attribute.startsWith("mid:")) {
                    current.mid = attribute.substring(4);
                } else if (attribute.matches("sendrecv|sendonly|recvonly|inactive")) {
                    current.direction = attribute;
                } else if (attribute.startsWith("rtpmap:")) {
                    current.rtpmaps.add(attribute.substring(7).split(" ", 2));
                } else if (attribute.startsWith("msid:")) {
                    String[] ids = attribute.substring(5).split(" ");
                    if (ids.length > 1) current.trackId = ids[1];
                }
            }
        }
        return sections;
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) return Boolean.parseBoolean(pair.getValue());
        }
        return false;
    }

    private static long newSsrc() {
        return random.nextInt() & 0xFFFFFFFFL;
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }
}
