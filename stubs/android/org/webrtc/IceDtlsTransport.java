// Stand-in for the native WebRTC library (org.webrtc), which cannot load on a desktop JVM.
// The network side of one PeerConnection, every m-line bundled on it: one UDP socket, ICE
// connectivity checks with short-term credentials (RFC 8445 / 5389), then a DTLS 1.2 handshake
// (BouncyCastle TLS) that negotiates SRTP_AES128_CM_HMAC_SHA1_80, with a self-signed certificate
// whose SHA-256 fingerprint goes into the SDP. Datagrams are told apart by their first byte: STUN
// 0-3, DTLS 20-63; RTP and RTCP (128-191) are dropped, media stays simulated.
package org.webrtc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Where libwebrtc gathers local candidates, including server-reflexive and relay ones from STUN
 * and TURN servers, this transport has only its single UDP socket and checks only the remote SDP's
 * component-1 UDP candidates.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
final class IceDtlsTransport {
    // libwebrtc's ICE connection state moves through checking, connected, disconnected and failed
    // as the link changes; here one true or false is all a caller ever hears.
    interface Listener {
        /** Called once, on the transport's thread: whether ICE and DTLS both came up in time. */
        void onResult(boolean connected);
    }

    private static final int MAGIC_COOKIE = 0x2112A442;
    private static final int BINDING_REQUEST = 0x0001;
    private static final int BINDING_SUCCESS = 0x0101;
    private static final int USERNAME = 0x0006;
    private static final int MESSAGE_INTEGRITY = 0x0008;
    private static final int XOR_MAPPED_ADDRESS = 0x0020;
    private static final int PRIORITY = 0x0024;
    private static final int USE_CANDIDATE = 0x0025;
    private static final int FINGERPRINT = 0x8028;
    private static final int ICE_CONTROLLED = 0x8029;
    private static final int ICE_CONTROLLING = 0x802A;
    /** Peer-reflexive type preference 110, local preference 65535, component 1. */
    private static final int CHECK_PRIORITY = (110 << 24) | (65535 << 8) | 255;
    private static final long TIMEOUT_MS = 15_000;
    private static final long CHECK_INTERVAL_MS = 50;
    private static final int SRTP_PROFILE = SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;
    private static final SecureRandom random = new SecureRandom();

    final String ufrag;
    final String pwd;
    final String fingerprint;
    private final BcTlsCrypto crypto = new BcTlsCrypto(random);
    private final AsymmetricKeyParameter privateKey;
    private final Certificate certificate;
    private final byte[] tieBreaker = new byte[8];
    private final Map<String, InetSocketAddress> checksSent = new ConcurrentHashMap<>();
    /** The remote SDP's UDP candidates, and the addresses valid checks came from (peer-reflexive). */
    private final Set<InetSocketAddress> remoteCandidates = ConcurrentHashMap.newKeySet();
    private final Set<InetSocketAddress> succeeded = ConcurrentHashMap.newKeySet();
    private final Set<InetSocketAddress> nominated = ConcurrentHashMap.newKeySet();
    private final CountDownLatch pairSelected = new CountDownLatch(1);
    private final BlockingQueue<byte[]> dtlsReceived = new LinkedBlockingQueue<>();
    private DatagramSocket socket;
    private Thread worker;
    private volatile InetSocketAddress selected;
    private volatile String remoteUfrag;
    private volatile String remotePwd;
    private volatile String remoteFingerprint;
    private volatile boolean controlling;
    private volatile boolean closed;

    IceDtlsTransport(String ufrag, String pwd) {
        this.ufrag = ufrag;
        this.pwd = pwd;
        random.nextBytes(tieBreaker);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            KeyPair keyPair = generator.generateKeyPair();
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            X500Name name = new X500Name("CN=WebRTC");
            long now = System.currentTimeMillis();
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(new BigInteger(63, random)));
            tbs.setSignature(algorithm);
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(new Date(now - TimeUnit.DAYS.toMillis(1))));
            tbs.setEndDate(new Time(new Date(now + TimeUnit.DAYS.toMillis(30))));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
            TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
            byte[] der = new DERSequence(new ASN1Encodable[] {
                    tbsCertificate, algorithm, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
            privateKey = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
            certificate = new Certificate(new TlsCertificate[] {crypto.createCertificate(der)});
            fingerprint = fingerprintOf(der);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot make a DTLS certificate: " + e, e);
        }
    }

    /** The local UDP port, opened (on every address) at the first call; -1 if none could be. */
    synchronized int port() {
        if (socket == null && !closed) {
            try {
                socket = new DatagramSocket(0);
            } catch (SocketException e) {
                return -1;
            }
            Thread reader = new Thread(this::receiveLoop, "ice_receiver");
            reader.setDaemon(true);
            reader.start();
        }
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * Checks the UDP candidates of the remote SDP (and the addresses the peer's checks come from)
     * with its credentials; on the first pair that answers, runs the DTLS handshake as client or
     * server, checking the remote fingerprint.
     */
    synchronized void start(String remoteSdp, boolean controlling, boolean dtlsClient, Listener listener) {
        // Only the first ice-ufrag, ice-pwd and sha-256 fingerprint lines are kept, so a later
        // start call can add candidates but cannot change the credentials, unlike an ICE restart
        // in libwebrtc, which takes new ones.
        for (String line : remoteSdp.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:") && remoteUfrag == null) {
                remoteUfrag = line.substring(12).trim();
            } else if (line.startsWith("a=ice-pwd:") && remotePwd == null) {
                remotePwd = line.substring(10).trim();
            } else if (line.startsWith("a=fingerprint:sha-256 ") && remoteFingerprint == null) {
                remoteFingerprint = line.substring(22).trim();
            } else if (line.startsWith("a=candidate:")) {
                String[] parts = line.substring(12).split(" ");
                if (parts.length > 5 && parts[1].equals("1") && parts[2].equalsIgnoreCase("udp")) {
                    InetSocketAddress address = new InetSocketAddress(parts[4], Integer.parseInt(parts[5]));
                    if (!address.isUnresolved()) remoteCandidates.add(address);
                }
            }
        }
        if (worker != null) return;
        this.controlling = controlling;
        worker = new Thread(() -> listener.onResult(connect(dtlsClient)), "ice_dtls");
        worker.setDaemon(true);
        worker.start();
    }

    synchronized void close() {
        closed = true;
        if (socket != null) socket.close();
        if (worker != null) worker.interrupt();
    }

    private boolean connect(boolean dtlsClient) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            if (port() < 0 || remoteUfrag == null || remotePwd == null) return false;
            // Checks stop once a pair is selected, whereas libwebrtc keeps pinging the selected
            // pair to confirm the peer is still there.
            while (selected == null) {
                if (closed || System.currentTimeMillis() > deadline) return false;
                for (InetSocketAddress candidate : remoteCandidates) sendCheck(candidate);
                pairSelected.await(CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
            int handshakeTimeout = (int) Math.max(1, deadline - System.currentTimeMillis());
            if (dtlsClient) {
                new DTLSClientProtocol().connect(new Client(handshakeTimeout), datagrams);
            } else {
                DTLSServerProtocol server = new DTLSServerProtocol();
                server.setVerifyRequests(false);
                server.accept(new Server(handshakeTimeout), datagrams);
            }
            return !closed;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    // ---- ICE (STUN Binding with short-term credentials) ----

    private void sendCheck(InetSocketAddress to) throws IOException {
        byte[] transactionId = new byte[12];
        random.nextBytes(transactionId);
        ByteBuffer message = header(BINDING_REQUEST, transactionId);
        attribute(message, USERNAME, (remoteUfrag + ":" + ufrag).getBytes(StandardCharsets.UTF_8));
        attribute(message, PRIORITY, ByteBuffer.allocate(4).putInt(CHECK_PRIORITY).array());
        // The tie-breaker is sent but never compared with the peer's. A request whose role
        // attribute clashes with this side's role still gets a success response, unlike libwebrtc,
        // which answers a role clash with a 487 Role Conflict error or switches roles.
        attribute(message, controlling ? ICE_CONTROLLING : ICE_CONTROLLED, tieBreaker);
        if (controlling) attribute(message, USE_CANDIDATE, new byte[0]);
        checksSent.put(Arrays.toString(transactionId), to);
        socket.send(packet(seal(message, remotePwd), to));
    }

    private void onStun(byte[] data, int length, InetSocketAddress from) throws IOException {
        ByteBuffer message = ByteBuffer.wrap(data, 0, length);
        if (length < 20 || message.getInt(4) != MAGIC_COOKIE) return;
        int type = message.getShort(0) & 0xFFFF;
        byte[] transactionId = Arrays.copyOfRange(data, 8, 20);
        String key = type == BINDING_REQUEST ? pwd : remotePwd;
        String username = null;
        boolean useCandidate = false;
        boolean intact = false;
        for (int at = 20; at + 4 <= length; ) {
            int attributeType = message.getShort(at) & 0xFFFF;
            int attributeLength = message.getShort(at + 2) & 0xFFFF;
            if (at + 4 + attributeLength > length) return;
            if (attributeType == USERNAME) {
                username = new String(data, at + 4, attributeLength, StandardCharsets.UTF_8);
            } else if (attributeType == USE_CANDIDATE) {
                useCandidate = true;
            } else if (attributeType == MESSAGE_INTEGRITY && key != null && attributeLength == 20) {
                ByteBuffer signed = ByteBuffer.wrap(Arrays.copyOf(data, at));
                signed.putShort(2, (short) (at - 20 + 24));
                intact = MessageDigest.isEqual(hmac(key, signed.array(), at),
                        Arrays.copyOfRange(data, at + 4, at + 24));
                // Parsing stops at MESSAGE-INTEGRITY, so the FINGERPRINT of an incoming message is
                // never checked here, though libwebrtc checks it before handling the message.
                break;
            }
            at += 4 + ((attributeLength + 3) & ~3);
        }
        if (!intact) return;
        if (type == BINDING_REQUEST && username != null && username.startsWith(ufrag + ":")) {
            ByteBuffer response = header(BINDING_SUCCESS, transactionId);
            attribute(response, XOR_MAPPED_ADDRESS, xorAddress(from, transactionId));
            socket.send(packet(seal(response, pwd), from));
            remoteCandidates.add(from);
            if (useCandidate) nominated.add(from);
        } else if (type == BINDING_SUCCESS && from.equals(checksSent.get(Arrays.toString(transactionId)))) {
            succeeded.add(from);
        } else {
            return;
        }
        // The controlling side nominates (USE-CANDIDATE on its checks); the controlled side takes a
        // pair that both succeeded and was nominated.
        synchronized (this) {
            // The first pair that qualifies is kept for good, whichever answered first, while
            // libwebrtc ranks pairs by priority and can move to a better one later.
            if (selected == null && succeeded.contains(from) && (controlling || nominated.contains(from))) {
                selected = from;
                pairSelected.countDown();
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[2048];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                int first = buffer[0] & 0xFF;
                if (first < 4) {
                    onStun(buffer, packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
                } else if (first >= 20 && first < 64) {
                    dtlsReceived.add(Arrays.copyOf(buffer, packet.getLength()));
                }
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private static ByteBuffer header(int type, byte[] transactionId) {
        ByteBuffer message = ByteBuffer.allocate(512);
        message.putShort((short) type).putShort((short) 0).putInt(MAGIC_COOKIE).put(transactionId);
        return message;
    }

    private static void attribute(ByteBuffer message, int type, byte[] value) {
        message.putShort((short) type).putShort((short) value.length).put(value);
        while (message.position() % 4 != 0) message.put((byte) 0);
    }

    /** Appends MESSAGE-INTEGRITY (HMAC-SHA1 keyed with the password) and FINGERPRINT. */
    private static byte[] seal(ByteBuffer message, String password) {
        message.putShort(2, (short) (message.position() - 20 + 24));
        attribute(message, MESSAGE_INTEGRITY, hmac(password, message.array(), message.position()));
        message.putShort(2, (short) (message.position() - 20 + 8));
        CRC32 crc = new CRC32();
        crc.update(message.array(), 0, message.position());
        attribute(message, FINGERPRINT, ByteBuffer.allocate(4).putInt((int) crc.getValue() ^ 0x5354554E).array());
        return Arrays.copyOf(message.array(), message.position());
    }

    private static byte[] xorAddress(InetSocketAddress address, byte[] transactionId) {
        byte[] ip = address.getAddress().getAddress();
        byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(transactionId).array();
        ByteBuffer value = ByteBuffer.allocate(4 + ip.length);
        value.put((byte) 0).put((byte) (ip.length == 4 ? 1 : 2));
        value.putShort((short) (address.getPort() ^ (MAGIC_COOKIE >>> 16)));
        for (int i = 0; i < ip.length; i++) value.put((byte) (ip[i] ^ mask[i]));
        return value.array();
    }

    private static byte[] hmac(String key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DatagramPacket packet(byte[] data, InetSocketAddress to) {
        return new DatagramPacket(data, data.length, to);
    }

    // ---- DTLS ----

    private final DatagramTransport datagrams = new DatagramTransport() {
        @Override
        public int getReceiveLimit() {
            return 2048;
        }

        @Override
        public int getSendLimit() {
            return 1200;
        }

        @Override
        public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
            try {
                byte[] datagram = dtlsReceived.poll(waitMillis, TimeUnit.MILLISECONDS);
                if (datagram == null) return -1;
                int length = Math.min(len, datagram.length);
                System.arraycopy(datagram, 0, buf, off, length);
                return length;
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Transport closed");
            }
        }

        @Override
        public void send(byte[] buf, int off, int len) throws IOException {
            socket.send(new DatagramPacket(buf, off, len, selected));
        }

        @Override
        public void close() {}
    };

    private TlsCredentialedSigner signer(TlsContext context) {
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, privateKey,
                certificate, new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
    }

    /** The peer's certificate must be the one whose fingerprint its SDP announced. */
    private void checkFingerprint(Certificate chain) throws IOException {
        if (chain == null || chain.isEmpty()
                || !fingerprintOf(chain.getCertificateAt(0).getEncoded()).equalsIgnoreCase(remoteFingerprint)) {
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
    }

    private static String fingerprintOf(byte[] der) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
                if (text.length() > 0) text.append(':');
                text.append(String.format("%02X", b));
            }
            return text.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UseSRTPData srtpData() {
        return new UseSRTPData(new int[] {SRTP_PROFILE}, new byte[0]);
    }

    private final class Client extends DefaultTlsClient {
        private final int timeoutMillis;

        Client(int timeoutMillis) {
            super(crypto);
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return timeoutMillis;
        }

        @Override
        public Hashtable getClientExtensions() throws IOException {
            Hashtable extensions = super.getClientExtensions();
            TlsSRTPUtils.addUseSRTPExtension(extensions, srtpData());
            return extensions;
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
                    checkFingerprint(serverCertificate.getCertificate());
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) {
                    return signer(context);
                }
            };
        }
    }

    private final class Server extends DefaultTlsServer {
        private final int timeoutMillis;
        private boolean srtpOffered;

        Server(int timeoutMillis) {
            super(crypto);
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return timeoutMillis;
        }

        /** Only suites that an ECDSA certificate can sign for. */
        @Override
        protected int[] getSupportedCipherSuites() {
            return new int[] {CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA};
        }

        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() {
            return signer(context);
        }

        @Override
        public void processClientExtensions(Hashtable clientExtensions) throws IOException {
            super.processClientExtensions(clientExtensions);
            UseSRTPData offered = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
            srtpOffered = offered != null && Arrays.stream(offered.getProtectionProfiles()).anyMatch(p -> p == SRTP_PROFILE);
        }

        @Override
        public Hashtable getServerExtensions() throws IOException {
            Hashtable extensions = super.getServerExtensions();
            if (srtpOffered) TlsSRTPUtils.addUseSRTPExtension(extensions, srtpData());
            return extensions;
        }

        @Override
        public CertificateRequest getCertificateRequest() {
            return new CertificateRequest(new short[] {ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign},
                    TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
        }

        @Override
        public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
            checkFingerprint(clientCertificate);
        }
    }
}
