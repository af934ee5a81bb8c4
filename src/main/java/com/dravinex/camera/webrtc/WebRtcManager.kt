package com.dravinex.camera.webrtc

import android.content.Context
import android.media.AudioManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Owns the WebRTC side of one call: the factory, the local camera and microphone tracks, and one
 * peer connection per Janus handle. The publisher's connection is made by createPeerConnection and
 * carries the local tracks; a subscriber's is made when that handle's offer arrives and only
 * receives. Every event goes to the listener with the handle it belongs to.
 *
 * UsbWebRtcManager reads eglBase, localVideoTrack, listener, context, peerConnectionFactory and
 * peerConnections by reflection, and calls setupRenderer, attachLocalVideoTrack and createOffer the
 * same way: those names must not change.
 */
open class WebRtcManager(
    private val context: Context,
    private val listener: WebRtcListener,
    private val debugMode: Boolean = false
) {

    companion object {
        private const val TAG = "WebRtcManager"
        private const val LOCAL_STREAM_ID = "ARDAMS"
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        private const val CAPTURE_WIDTH = 640
        private const val CAPTURE_HEIGHT = 480
        private const val CAPTURE_FPS = 30
    }

    private val eglBase: EglBase = EglBase.create()
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private val peerConnections = ConcurrentHashMap<Long, PeerConnection>()
    @Volatile
    private var iceServers: List<PeerConnection.IceServer> = emptyList()

    private var useFrontCamera = false
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var audioEnabled = true

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var audioRoute = AudioRoute.SPEAKERPHONE
    private var disposed = false

    val eglContext: EglBase.Context
        get() = eglBase.eglBaseContext

    /**
     * Creates the factory and the local tracks. With [useFrontCamera] the camera facing the person
     * holding the phone is used, otherwise the one facing away; without a camera the call carries
     * audio only (the USB manager brings its own video).
     */
    fun initialize(useFrontCamera: Boolean) {
        this.useFrontCamera = useFrontCamera
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(debugMode)
                .createInitializationOptions()
        )
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        peerConnectionFactory = factory

        audioSource = factory.createAudioSource(MediaConstraints())
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource).apply {
            setEnabled(audioEnabled)
        }

        videoCapturer = createVideoCapturer()
        videoCapturer?.let { capturer ->
            val source = factory.createVideoSource(capturer.isScreencast)
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            capturer.initialize(surfaceTextureHelper, context, source.capturerObserver)
            videoSource = source
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, source).apply { setEnabled(true) }
        }

        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        applyAudioRoute()
        Log.d(TAG, "Initialized (front camera: $useFrontCamera, video: ${localVideoTrack != null})")
    }

    /**
     * The camera facing the wanted way, or else the first one; null when the device has none.
     */
    internal open fun createVideoCapturer(): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames
        val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) == useFrontCamera }
            ?: deviceNames.firstOrNull()
        if (deviceName == null) {
            Log.w(TAG, "No camera found")
            return null
        }
        Log.d(TAG, "Using camera $deviceName")
        return enumerator.createCapturer(deviceName, null)
    }

    /**
     * Used for peer connections made from now on.
     */
    fun setIceServers(servers: List<IceServer>) {
        iceServers = servers.map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username)
                .setPassword(server.credential)
                .createIceServer()
        }
        Log.d(TAG, "ICE servers set: ${servers.joinToString { it.urls }}")
    }

    fun setupRenderer(renderer: SurfaceViewRenderer, isLocal: Boolean) {
        renderer.init(eglBase.eglBaseContext, null)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        renderer.setEnableHardwareScaler(true)
        renderer.setMirror(isLocal)
    }

    fun startVideoCapture() {
        videoCapturer?.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
            ?: Log.w(TAG, "Cannot start video capture: no camera")
    }

    fun stopVideoCapture() {
        videoCapturer?.stopCapture()
    }

    fun attachLocalVideoTrack(renderer: SurfaceViewRenderer) {
        localVideoTrack?.addSink(renderer) ?: Log.w(TAG, "No local video track to attach")
    }

    /**
     * Mutes or unmutes the microphone; returns whether audio is now on.
     */
    fun toggleAudio(): Boolean {
        audioEnabled = !audioEnabled
        localAudioTrack?.setEnabled(audioEnabled)
        Log.d(TAG, "Audio ${if (audioEnabled) "enabled" else "muted"}")
        return audioEnabled
    }

    fun switchCamera() {
        videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                Log.d(TAG, "Switched camera (front: $isFrontCamera)")
            }

            override fun onCameraSwitchError(errorDescription: String) {
                Log.e(TAG, "Camera switch failed: $errorDescription")
            }
        }) ?: Log.w(TAG, "Cannot switch camera: no camera")
    }

    /**
     * Moves to the next output: speaker, earpiece, USB audio, then the speaker again.
     */
    fun cycleAudioOutput(): AudioRoute {
        audioRoute = AudioRoute.values()[(audioRoute.ordinal + 1) % AudioRoute.values().size]
        applyAudioRoute()
        return audioRoute
    }

    fun getCurrentAudioOutput(): AudioRoute = audioRoute

    /**
     * With the speaker off, call audio goes to the earpiece, or to a USB audio device when one is
     * connected (Android routes calls to it by itself).
     */
    private fun applyAudioRoute() {
        audioManager.isSpeakerphoneOn = audioRoute == AudioRoute.SPEAKERPHONE
        Log.d(TAG, "Audio output: $audioRoute")
    }

    /**
     * The publisher's connection: made for [handleId] with the local tracks added.
     */
    fun createPeerConnection(handleId: Long): PeerConnection? {
        val peerConnection = newPeerConnection(handleId) ?: return null
        localAudioTrack?.let { peerConnection.addTrack(it, listOf(LOCAL_STREAM_ID)) }
        localVideoTrack?.let { peerConnection.addTrack(it, listOf(LOCAL_STREAM_ID)) }
        return peerConnection
    }

    private fun newPeerConnection(handleId: Long): PeerConnection? {
        val factory = peerConnectionFactory ?: run {
            Log.e(TAG, "Cannot create peer connection: not initialized")
            return null
        }
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val peerConnection = factory.createPeerConnection(rtcConfig, HandleObserver(handleId)) ?: return null
        peerConnections[handleId] = peerConnection
        return peerConnection
    }

    /**
     * Offers to send the local tracks; the offer goes to the listener once set locally.
     */
    fun createOffer(handleId: Long) {
        val peerConnection = peerConnections[handleId] ?: run {
            Log.e(TAG, "Cannot create offer: no peer connection for handle $handleId")
            return
        }
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        peerConnection.createOffer(object : LoggingSdpObserver("createOffer", handleId) {
            override fun onCreateSuccess(sdp: SessionDescription) {
                setLocalDescription(handleId, peerConnection, sdp)
            }
        }, constraints)
    }

    /**
     * Applies Janus's SDP to the handle's connection. An offer comes for a subscriber handle, which
     * has no connection yet: one is made, and the answer goes to the listener once set locally.
     */
    fun setRemoteDescription(handleId: Long, sdp: SessionDescription) {
        val peerConnection = peerConnections[handleId] ?: newPeerConnection(handleId) ?: return
        peerConnection.setRemoteDescription(object : LoggingSdpObserver("setRemoteDescription", handleId) {
            override fun onSetSuccess() {
                Log.d(TAG, "Remote ${sdp.type.canonicalForm()} set for handle $handleId")
                if (sdp.type == SessionDescription.Type.OFFER) {
                    createAnswer(handleId, peerConnection)
                }
            }
        }, sdp)
    }

    private fun createAnswer(handleId: Long, peerConnection: PeerConnection) {
        peerConnection.createAnswer(object : LoggingSdpObserver("createAnswer", handleId) {
            override fun onCreateSuccess(sdp: SessionDescription) {
                setLocalDescription(handleId, peerConnection, sdp)
            }
        }, MediaConstraints())
    }

    private fun setLocalDescription(handleId: Long, peerConnection: PeerConnection, sdp: SessionDescription) {
        peerConnection.setLocalDescription(object : LoggingSdpObserver("setLocalDescription", handleId) {
            override fun onSetSuccess() {
                if (debugMode) {
                    Log.d(TAG, "Local ${sdp.type.canonicalForm()} for handle $handleId:\n${sdp.description}")
                }
                listener.onLocalSessionDescription(handleId, sdp)
            }
        }, sdp)
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        peerConnections.values.forEach { it.dispose() }
        peerConnections.clear()
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase.release()
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
        Log.d(TAG, "Disposed")
    }

    /**
     * Passes one connection's events on with its handle.
     */
    private inner class HandleObserver(private val handleId: Long) : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            listener.onIceCandidate(handleId, candidate)
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            Log.d(TAG, "ICE connection state for handle $handleId: $newState")
            listener.onIceConnectionChange(handleId, newState)
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            Log.d(TAG, "ICE gathering state for handle $handleId: $newState")
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            if (track is VideoTrack) {
                listener.onRemoteVideoTrackAdded(handleId, track)
            }
        }
    }

    /**
     * Logs every step; subclasses act on the one they wait for.
     */
    private open class LoggingSdpObserver(private val step: String, private val handleId: Long) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}

        override fun onSetSuccess() {}

        override fun onCreateFailure(error: String) {
            Log.e(TAG, "$step failed for handle $handleId: $error")
        }

        override fun onSetFailure(error: String) {
            Log.e(TAG, "$step failed for handle $handleId: $error")
        }
    }
}
