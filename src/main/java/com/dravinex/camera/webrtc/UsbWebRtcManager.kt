/*
 * Feeds video frames supplied from outside into WebRTC, in place of a camera, by extending
 * WebRtcManager. Each frame enters through feedVideoFrame, which builds the video source, track
 * and capturer on first use and then hands the frame to the inner UsbCameraCapturer. That capturer
 * passes it to the source's CapturerObserver, shrinking frames larger than 640x480 first. The
 * parent's private fields and methods are reached by reflection, so renaming them in WebRtcManager
 * causes runtime failures that are logged and swallowed. createVideoCapturer must have run before
 * frames arrive, or every frame is dropped.
 */
package com.dravinex.camera.webrtc

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Uses its own capturer that never opens a device and only relays frames given to feedVideoFrame.
 */
class UsbWebRtcManager(
    context: Context,
    listener: WebRtcListener,
    debugMode: Boolean = false
) : WebRtcManager(context, listener, debugMode) {

    companion object {
        private const val TAG = "UsbWebRtcManager"
        /**
         * Stream id used whenever the local track is added to a peer connection; the track id
         * "ARDAMSv0" is set separately in initializeVideoSource.
         */
        private const val LOCAL_STREAM_ID = "ARDAMS"
    }

    /**
     * Set only by createVideoCapturer; while it is null, initializeVideoSource skips capturer
     * setup and feedVideoFrame drops every frame.
     */
    private var customVideoCapturer: UsbCameraCapturer? = null
    /**
     * Created by initializeVideoSource and also written into the parent's private field of the
     * same name.
     */
    var localVideoTrack: VideoTrack? = null
    var localVideoSource: VideoSource? = null
    /**
     * Becomes true only after the whole setup sequence has run; it stays or returns to false on
     * any early failure, so the next frame retries setup.
     */
    private var isVideoSourceInitialized = false
    /**
     * Counts every frame passed to feedVideoFrame, including frames that are dropped.
     */
    private var frameCount = 0
    private var lastLogTime = 0L
    private var lastLogTimestamp: Long = 0

    /**
     * Stores the new capturer for feedVideoFrame and initializeVideoSource, which use the stored
     * reference, not this return value.
     */
    internal override fun createVideoCapturer(): CameraVideoCapturer? {
        val capturer = UsbCameraCapturer()
        customVideoCapturer = capturer
        return capturer as? CameraVideoCapturer
    }

    /**
     * Per-frame entry point; it sets up the pipeline lazily, runs periodic diagnostics and
     * forwards the frame.
     */
    fun feedVideoFrame(frame: VideoFrame) {
        frameCount++

        if (frameCount == 1 || !isVideoSourceInitialized) {
            // Setup is retried on every frame until it succeeds; once it does, the same frame is
            // forwarded further down in this call.
            initializeVideoSource()
        }

        // Runs on frames 300, 600, 900 and so on, which is every 10 seconds at 30 fps;
        // checkPeerConnectionState may add the track to a connection that lacks a video sender.
        if (frameCount % 300 == 0) {
            val width = frame.buffer.width
            val height = frame.buffer.height
            val rotation = frame.rotation

            Log.d(TAG, "Frame #$frameCount: ${width}x${height}, rotation: ${rotation}°")

            checkPeerConnectionState()
        }

        // A frame is forwarded only when the capturer exists, startCapture has set isCapturing and
        // setup has finished; otherwise it is silently dropped.
        customVideoCapturer?.let {
            if (it.isCapturing && isVideoSourceInitialized) {
                it.onFrameAvailable(frame)
            }
        }
    }

    /**
     * Setup order: factory and EglBase from the parent, then video source, capturer, track, local
     * view, and finally the existing peer connections.
     */
    fun initializeVideoSource() {
        if (isVideoSourceInitialized) return

        Log.d(TAG, "Initializing USB camera video source")

        try {
            val factory =
                getPeerConnectionFactory() ?: run {
                    Log.e(TAG, "Failed to get peer connection factory")
                    isVideoSourceInitialized = false
                    return
                }

            // The capture helper's GL context is created from the parent's EglBase, which is
            // private and read by reflection.
            val eglBaseField =
                WebRtcManager::class
                    .java
                    .getDeclaredField("eglBase")
            eglBaseField.isAccessible = true
            val parentEglBase =
                eglBaseField.get(this) as? EglBase ?: run {
                    Log.e(TAG, "Failed to get parent EglBase")
                    isVideoSourceInitialized = false
                    return
                }

            // The false argument marks the source as not a screencast.
            localVideoSource = factory.createVideoSource(false)

            // A new helper is created on each attempt that gets this far; the capturer's
            // initialize keeps only the observer.
            val surfaceTextureHelper =
                SurfaceTextureHelper.create(
                    "UsbCaptureThread",
                    parentEglBase.eglBaseContext
                )

            val capturer = customVideoCapturer
            // Passing the source's capturerObserver links the capturer's output to this source;
            // with a null capturer the source gets no frames.
            capturer?.initialize(
                surfaceTextureHelper,
                getContext(),
                localVideoSource?.capturerObserver
            )

            Log.d(TAG, "Initializing USB camera video capturer with observer: ${localVideoSource?.capturerObserver != null}")

            // These values only reach startCapture, which logs them and sets isCapturing; the real
            // size limit is hardcoded in onFrameAvailable.
            val captureWidth = 640
            val captureHeight = 480
            val captureFps = 30

            capturer?.startCapture(captureWidth, captureHeight, captureFps)
            Log.d(TAG, "Starting USB camera capture with resolution ${captureWidth}x${captureHeight} @ ${captureFps}fps")

            localVideoTrack =
                factory.createVideoTrack(
                    "ARDAMSv0",
                    localVideoSource
                )
            localVideoTrack?.setEnabled(true)

            // The parent's track and the local view are updated before the flag is set, so a throw
            // here leaves the flag false and setup runs again on the next frame.
            updateParentVideoTrack()
            attachTrackToLocalView()

            // Set before the connections are updated; addVideoTrackToExistingConnections catches
            // its own errors, so problems there never trigger another setup.
            isVideoSourceInitialized = true
            Log.d(TAG, "Video source initialization complete")

            addVideoTrackToExistingConnections()
        } catch (e: Exception) {
            // A failure partway through may already have created a source; the retry on the next
            // frame creates another one.
            Log.e(TAG, "Error initializing video source: ${e.message}", e)
            isVideoSourceInitialized = false
        }
    }

    // Replaces the parent's private video track so it uses the USB camera track
    private fun updateParentVideoTrack() {
        localVideoTrack?.let { track ->
            try {
                // This class declares a public localVideoTrack of its own, so the field is looked
                // up on WebRtcManager to reach the parent's copy.
                val field =
                    WebRtcManager::class
                        .java
                        .getDeclaredField("localVideoTrack")
                field.isAccessible = true
                field.set(this, track)
                Log.d(TAG, "Updated parent's localVideoTrack with USB camera track")
            } catch (e: Exception) {
                Log.e(TAG, "Error updating parent's video track: ${e.message}")
            }
        }
    }

    /**
     * First tries the parent's setupRenderer and attachLocalVideoTrack; if anything in that path
     * throws, it sets up the renderer directly.
     */
    private fun attachTrackToLocalView() {
        try {
            val listenerField =
                WebRtcManager::class
                    .java
                    .getDeclaredField("listener")
            listenerField.isAccessible = true
            // The constructor's listener is not kept as a property here, so the parent's stored
            // value is read.
            val listener = listenerField.get(this) as? WebRtcListener

            if (listener != null && localVideoTrack != null) {
                val localRenderer = listener.localRenderer
                val setupMethod =
                    WebRtcManager::class
                        .java
                        .getDeclaredMethod(
                            "setupRenderer",
                            SurfaceViewRenderer::class.java,
                            Boolean::class.java
                        )
                setupMethod.isAccessible = true

                try {
                    // A failure here is tolerated because the renderer may already be set up; the
                    // attach step still runs.
                    setupMethod.invoke(this, localRenderer, true)
                } catch (e: Exception) {
                    Log.d(TAG, "Surface may already be initialized: ${e.message}")
                }

                val attachMethod =
                    WebRtcManager::class
                        .java
                        .getDeclaredMethod("attachLocalVideoTrack", SurfaceViewRenderer::class.java)
                attachMethod.isAccessible = true
                attachMethod.invoke(this, localRenderer)

                // The track is also added as a sink to the renderer directly, whatever
                // attachLocalVideoTrack has done.
                localVideoTrack?.addSink(localRenderer)

                Log.d(TAG, "Successfully attached USB video track to local view using parent methods")
            } else {
                Log.e(TAG, "Failed to attach video track to local view - listener or track is null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error attaching video track to local view: ${e.message}", e)

            // Fall back to setting up the renderer directly
            try {
                // Fallback path: it only runs when the first path threw, not when the listener or
                // track was null.
                val eglBaseField =
                    WebRtcManager::class
                        .java
                        .getDeclaredField("eglBase")
                eglBaseField.isAccessible = true
                val eglBase = eglBaseField.get(this) as? EglBase
                if (eglBase != null && localVideoTrack != null) {
                    val listenerField =
                        WebRtcManager::class
                            .java
                            .getDeclaredField("listener")
                    listenerField.isAccessible = true
                    val listener = listenerField.get(this) as? WebRtcListener
                    listener?.let {
                        val renderer = it.localRenderer
                        try {
                            // The renderer is initialised with the parent's EglBase context;
                            // errors in this step are logged by the inner catch.
                            renderer.init(eglBase.eglBaseContext, null)
                            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                            renderer.setEnableHardwareScaler(true)
                            localVideoTrack?.addSink(renderer)
                            Log.d(TAG, "Successfully attached track to renderer using fallback method")
                        } catch (rendererEx: Exception) {
                            Log.e(TAG, "Fallback renderer setup failed: ${rendererEx.message}", rendererEx)
                        }
                    }
                }
            } catch (e2: Exception) {
                Log.e(TAG, "All attempts to attach video track failed: ${e2.message}", e2)
            }
        }
    }

    /**
     * Diagnostics run every 300 frames on the first connection in the parent's map; it also adds
     * the track when no video sender exists.
     */
    private fun checkPeerConnectionState() {
        val peerConnection = getActivePeerConnection() ?: return
        val iceState = peerConnection.iceConnectionState()

        val stateString =
            when (iceState) {
                PeerConnection.IceConnectionState.NEW -> "NEW"
                PeerConnection.IceConnectionState.CHECKING -> "CHECKING"
                PeerConnection.IceConnectionState.CONNECTED -> "CONNECTED"
                PeerConnection.IceConnectionState.COMPLETED -> "COMPLETED"
                PeerConnection.IceConnectionState.FAILED -> "FAILED"
                PeerConnection.IceConnectionState.DISCONNECTED -> "DISCONNECTED"
                PeerConnection.IceConnectionState.CLOSED -> "CLOSED"
                else -> "UNKNOWN"
            }

        Log.d(TAG, "Peer connection state: $stateString")

        // Only senders whose attached track reports kind "video" are counted; senders with no
        // track are excluded.
        val senders =
            peerConnection.senders.filter {
                it.track()?.kind() == "video"
            }

        Log.d(TAG, "Peer connection has ${senders.size} video sender(s)")

        try {
            val sdp = peerConnection.localDescription?.description
            if (sdp != null) {
                // A plain substring test: any SDP line containing "video", "VP8" or "H264" is
                // counted, and the result is only logged.
                val videoLines =
                    sdp.lines().filter {
                        it.contains("video") ||
                            it.contains("VP8") ||
                            it.contains("H264")
                    }
                if (videoLines.isNotEmpty()) {
                    Log.d(TAG, "Local SDP contains ${videoLines.size} video-related lines")
                } else {
                    Log.e(TAG, "Local SDP does not contain video codec information")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting SDP: ${e.message}")
        }

        // Adds the track without starting renegotiation, unlike ensureVideoTrackAddedToPeers.
        if (senders.isEmpty() && localVideoTrack != null) {
            try {
                peerConnection.addTrack(localVideoTrack, listOf(LOCAL_STREAM_ID))
                Log.d(TAG, "Added missing video track to peer connection")
            } catch (e: Exception) {
                Log.e(TAG, "Error adding track: ${e.message}")
            }
        }
    }

    /**
     * Read and set only by ensureVideoTrackAddedToPeers.
     */
    private var isVideoAddedToPeer = false

    /**
     * Adds the track to every connection in the parent's map that has no video sender yet;
     * connections that already have one are left as they are.
     */
    private fun addVideoTrackToExistingConnections() {
        if (localVideoTrack == null) {
            Log.w(TAG, "Cannot add null video track to peer connections")
            return
        }

        try {
            val connectionsField = WebRtcManager::class.java.getDeclaredField("peerConnections")
            connectionsField.isAccessible = true
            val connections = connectionsField.get(this)

            if (connections is ConcurrentHashMap<*, *>) {
                connections.forEach { (handleId, conn) ->
                    val id = (handleId as Number).toLong()
                    val peerConnection = conn as PeerConnection

                    try {
                        val hasVideoTrack = peerConnection.senders.any {
                            it.track()?.kind() == "video"
                        }

                        if (!hasVideoTrack) {
                            peerConnection.addTrack(localVideoTrack, listOf(LOCAL_STREAM_ID))
                            Log.d(TAG, "Added video track to existing peer connection $id")
                        } else {
                            Log.d(TAG, "Video track already exists in peer connection $id")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error adding track to connection $id: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error accessing peer connections: ${e.message}")
        }
    }

    /**
     * Runs at most once successfully: the flag is set whether the track was added or already
     * present, but stays false if adding throws.
     */
    private fun ensureVideoTrackAddedToPeers() {
        if (isVideoAddedToPeer || localVideoTrack == null) return

        val peerConnection =
            getActivePeerConnection() ?: run {
                Log.w(TAG, "No active peer connection found, can't add video track")
                return
            }

        try {
            val hasVideo =
                try {
                    peerConnection.senders.any {
                        it.track()?.kind() == "video"
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking existing senders: ${e.message}")
                    // If the sender check fails, the connection is treated as having no video and
                    // the track is added.
                    false
                }

            if (!hasVideo) {
                peerConnection.addTrack(localVideoTrack, listOf(LOCAL_STREAM_ID))
                Log.d(TAG, "Successfully added video track to peer connection")

                // Renegotiate so the remote side receives the new track
                try {
                    val connectionsField = WebRtcManager::class.java.getDeclaredField("peerConnections")
                    connectionsField.isAccessible = true
                    val connections = connectionsField.get(this)

                    if (connections is ConcurrentHashMap<*, *>) {
                        // Matches map entries by equality with the connection from
                        // getActivePeerConnection and calls the parent's createOffer with that
                        // entry's key at most once.
                        var offerCreated = false
                        connections.forEach { (handleId, conn) ->
                            val id = (handleId as Number).toLong()
                            if (conn == peerConnection && !offerCreated) {
                                val createOfferMethod = WebRtcManager::class.java.getDeclaredMethod("createOffer", Long::class.javaPrimitiveType)
                                createOfferMethod.isAccessible = true
                                Log.d(TAG, "Triggering offer creation for handleId=$id")
                                createOfferMethod.invoke(this, id)
                                offerCreated = true
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error forcing renegotiation: ${e.message}")
                }
            } else {
                Log.d(TAG, "Video track already present in peer connection")
            }

            isVideoAddedToPeer = true
        } catch (e: Exception) {
            Log.e(TAG, "Error adding video track to peer: ${e.message}")
        }
    }

    /**
     * Holds the last value found by getActivePeerConnection.
     */
    private var peerConnection: PeerConnection? = null

    // Returns the first connection in the parent's private peer connection map
    private fun getActivePeerConnection(): PeerConnection? {
        try {
            val peerConnectionsField =
                WebRtcManager::class
                    .java
                    .getDeclaredField("peerConnections")
            peerConnectionsField.isAccessible = true

            val peerConnections = peerConnectionsField.get(this) as? ConcurrentHashMap<*, *>
            if (peerConnections != null && peerConnections.isNotEmpty()) {
                peerConnection = peerConnections.values.first() as PeerConnection
                return peerConnection
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error accessing peer connections: ${e.message}")
        }

        return null
    }

    /**
     * Throws if the parent field is missing or null; its only caller, initializeVideoSource,
     * catches this inside its try.
     */
    private fun getContext(): Context {
        val contextField =
            WebRtcManager::class
                .java
                .getDeclaredField("context")
        contextField.isAccessible = true
        return contextField.get(this) as Context
    }

    /**
     * A missing or null field ends in the catch, so callers get null rather than an exception.
     */
    private fun getPeerConnectionFactory(): PeerConnectionFactory? {
        try {
            val factoryField =
                WebRtcManager::class
                    .java
                    .getDeclaredField("peerConnectionFactory")
            factoryField.isAccessible = true
            return factoryField.get(this) as PeerConnectionFactory
        } catch (e: Exception) {
            Log.e(TAG, "Error accessing peerConnectionFactory: ${e.message}")
            return null
        }
    }

    /**
     * Inner class, so it reads the outer localVideoSource when repairing its observer.
     */
    inner class UsbCameraCapturer : VideoCapturer {
        /**
         * Set by initialize and cleared by dispose; while null, frames are dropped and repair is
         * attempted.
         */
        private var capturerObserver: CapturerObserver? = null
        var isCapturing = false

        /**
         * Time of the last repair attempt, used to limit attempts to one every 3 seconds.
         */
        private var lastObserverCheckTime = 0L

        // Reads the observer back from the video source when it was lost
        private fun tryRepairCapturerObserver() {
            if (localVideoSource != null && capturerObserver == null) {
                try {
                    // getDeclaredField sees only fields declared in the source's exact runtime
                    // class, not inherited ones; a miss is logged and nothing changes.
                    val observerField = localVideoSource!!.javaClass.getDeclaredField("capturerObserver")
                    observerField.isAccessible = true
                    val repairedObserver = observerField.get(localVideoSource) as? CapturerObserver

                    if (repairedObserver != null) {
                        Log.d("UsbWebRtcManager", "Successfully repaired capturer observer")
                        capturerObserver = repairedObserver
                    } else {
                        Log.e("UsbWebRtcManager", "Failed to get observer from video source")
                    }
                } catch (e: Exception) {
                    Log.e("UsbWebRtcManager", "Error repairing capturer observer: ${e.message}")
                }
            }
        }

        override fun initialize(
            surfaceTextureHelper: SurfaceTextureHelper?,
            context: Context?,
            capturerObserver: CapturerObserver?
        ) {
            Log.d("UsbWebRtcManager", "Initializing UsbCameraVideoCapturer with observer: ${capturerObserver != null}")
            // The texture helper and context are ignored; only the observer is kept.
            this.capturerObserver = capturerObserver
        }

        /**
         * Produces no frames itself; it only allows onFrameAvailable to forward frames.
         */
        override fun startCapture(
            width: Int,
            height: Int,
            framerate: Int
        ) {
            Log.d("UsbWebRtcManager", "Starting USB camera capture with resolution ${width}x$height @ ${framerate}fps")
            isCapturing = true
        }

        override fun stopCapture() {
            Log.d("UsbWebRtcManager", "Stopping USB camera capture")
            isCapturing = false
        }

        /**
         * Logs the request only; frame size is still governed by the fixed limit in
         * onFrameAvailable.
         */
        override fun changeCaptureFormat(
            width: Int,
            height: Int,
            framerate: Int
        ) {
            Log.d("UsbWebRtcManager", "Changing capture format to ${width}x$height @ ${framerate}fps")
        }

        /**
         * After this, incoming frames trigger repair attempts, which can reattach the source's
         * observer.
         */
        override fun dispose() {
            Log.d("UsbWebRtcManager", "Disposing UsbCameraVideoCapturer")
            isCapturing = false
            capturerObserver = null
        }

        override fun isScreencast(): Boolean = false

        /**
         * With no observer the frame is dropped; otherwise, while capturing, it is forwarded,
         * downscaled if needed.
         */
        fun onFrameAvailable(videoFrame: VideoFrame) {
            if (capturerObserver == null) {
                val currentTime = System.currentTimeMillis()
                // Frames arriving inside the 3000 ms window are dropped without any repair
                // attempt.
                if (currentTime - lastObserverCheckTime > 3000) {
                    lastObserverCheckTime = currentTime
                    Log.e("UsbWebRtcManager", "CapturerObserver is null, reinitializing")
                    tryRepairCapturerObserver()
                }
            } else if (isCapturing) {
                try {
                    val buffer = videoFrame.buffer
                    val width = buffer.width
                    val height = buffer.height

                    // Frames larger than 640x480 are scaled down to fit it, keeping their aspect
                    // ratio (1280x720 becomes 640x360), before being passed on
                    if (width > 640 || height > 480) {
                        // The smaller ratio keeps both sides within bounds, for example 1000x700
                        // gives min(0.64, 0.686) = 0.64, so 640x448.
                        val scale = minOf(640f / width, 480f / height)
                        val scaledBuffer =
                            buffer.cropAndScale(
                                0,
                                0,
                                width,
                                height,
                                (width * scale).toInt(),
                                (height * scale).toInt()
                            )

                        // The wrapper keeps the original rotation and timestamp, so only the pixel
                        // size changes.
                        val scaledFrame =
                            VideoFrame(
                                scaledBuffer,
                                videoFrame.rotation,
                                videoFrame.timestampNs
                            )

                        capturerObserver?.onFrameCaptured(scaledFrame)
                        // The observer retains what it keeps; this frame's own reference ends here.
                        scaledFrame.release()
                    } else {
                        // Frames within bounds are passed as they are; this method does not
                        // release them, so their release is up to whoever supplied them to
                        // feedVideoFrame.
                        capturerObserver?.onFrameCaptured(videoFrame)
                    }
                } catch (e: Exception) {
                    // Errors drop only this frame; capture state and the observer are left as they
                    // are.
                    Log.e("UsbWebRtcManager", "Error feeding frame: ${e.message}")
                }
            }
        }
    }
}
