/*
 * Pre-gathers ICE candidates before a call. It fetches ICE servers, decrypts their credentials,
 * builds a throwaway peer connection, and creates and locally applies an offer so WebRTC starts
 * gathering. It then waits up to 10 s for the observer to signal completion, disposes the
 * connection and factory, and caches whatever landed in allCandidates, the list handed to
 * CandidateObserver. IceServerManager.preGathering is cleared on every exit path, including early
 * returns and errors.
 */
package ice

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

suspend fun gatherIceCandidates(context: Context) {
    val allCandidates: MutableList<IceCandidate> = mutableListOf()
    var gatheringComplete: Boolean = false

    try {
        // Only the first component of the result, the server list, is used. A null result ends
        // pre-gathering early, and the outer finally still clears preGathering.
        val iceServers = IceServerManager.fetchIceServers(context) ?: run {
            Log.e("IceServerManager", "Failed to get ICE servers for pre-gathering")
            return
        }

        val iceServerList = iceServers.first.map { server ->
            PeerConnection.IceServer.builder(server.urls).apply {
                // The cached credentials are the backend's encrypted ones
                server.username?.let { IceCredentials.decrypt(it) }?.let { this.setUsername(it) }
                server.credential?.let { IceCredentials.decrypt(it) }?.let { this.setPassword(it) }
            }.createIceServer()
        }

        Log.d("IceServerManager", "Pre-gathering with ${iceServerList.size} ICE servers")

        try {
            // An IllegalStateException here is treated as an earlier initialization in this
            // process, so gathering continues with a new factory.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
        } catch (e: IllegalStateException) {
            Log.d("IceServerManager", "PeerConnectionFactory already initialized")
        }

        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

        // GATHER_ONCE lets gathering finish instead of continuing on network changes, so
        // completion can be signalled. TCP candidates are excluded, and all transport types are
        // allowed.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServerList).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }

        // The completion callback sets gatheringComplete, which the polling loop below reads.
        // allCandidates is shared with the observer.
        val peerConnection = factory.createPeerConnection(
            rtcConfig,
            CandidateObserver(allCandidates) { gatheringComplete = true }
        ) ?: run {
            // On this path only the factory exists, and the inner finally that disposes both
            // objects has not been reached yet.
            Log.e("IceServerManager", "Failed to create peer connection for pre-gathering")
            IceServerManager.preGathering = false
            factory.dispose()
            return
        }

        // With no local tracks, receive-only audio and video give the offer media sections to
        // gather candidates for.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }

        peerConnection.createOffer(
            object : SdpObserver {
                // Applying the offer locally starts candidate gathering
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    peerConnection.setLocalDescription(this, sdp)
                }

                override fun onSetSuccess() {}

                // Failures are ignored. If the offer is never created or applied,
                // gatheringComplete stays false and the loop waits the full 10 s.
                override fun onCreateFailure(error: String?) {}

                override fun onSetFailure(error: String?) {}
            },
            constraints
        )

        val startTime = System.currentTimeMillis()
        val timeout = 10000L
        // Polls every 100 ms for up to 10000 ms. It stops early once the CandidateObserver
        // callback sets gatheringComplete. Otherwise it stops at the timeout and keeps whatever
        // candidates arrived.
        try {
            while (!gatheringComplete && (System.currentTimeMillis() - startTime) < timeout) {
                delay(100)
            }
        } finally {
            // Also when the wait is cancelled. The peer connection is disposed before the
            // factory that created it.
            peerConnection.dispose()
            factory.dispose()
        }

        // cacheCandidates is not called for an empty list.
        if (allCandidates.isNotEmpty()) {
            IceServerManager.cacheCandidates(context, allCandidates)
            // The elapsed time counts from just after createOffer, so it excludes the server fetch
            // and factory setup.
            Log.d("IceServerManager", "✅ Pre-gathered and cached ${allCandidates.size} ICE candidates in ${System.currentTimeMillis() - startTime}ms")
        } else {
            Log.w("IceServerManager", "No ICE candidates gathered")
        }
    } catch (e: Exception) {
        Log.e("IceServerManager", "Error during ICE pre-gathering", e)
    } finally {
        IceServerManager.preGathering = false
    }
}
