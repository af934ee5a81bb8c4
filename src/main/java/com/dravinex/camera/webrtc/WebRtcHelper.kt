package com.dravinex.camera.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.content.edit
import com.cameranewvision.R
import com.dravinex.camera.models.UserRole
import ice.IceCredentials
import ice.PreferencesManager
import ice.fetchAndCache
import network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WebRtcHelper(
    private val context: Context,
    private val callbacks: WebRtcView,
    private val useUsbCamera: Boolean = false
) : JanusListener, WebRtcListener, WebRtcView {

    private val TAG = "WebRtcFragment"
    private lateinit var janusClient: JanusClient
    private var webRtcManager: WebRtcManager? = null
    private var sessionId: Long? = null
    private var publisherHandleId: Long? = null
    private val subscriberHandles = ConcurrentHashMap<Long, Long>()
    private var isConnected = false
    private var isPublishing = false
    private var isReleased = false
    private var webRtcInitialized = false
    private var janusEnabled = true // Default to true, will be set from backend
    private var pendingAudioEnabled = true // Track audio state before WebRTC Manager is initialized
    
    // Keep track of jobs to enable proper cancellation
    private var initializationJob: Job? = null
    private val activeJobs = CopyOnWriteArrayList<Job>() // added to from WebRTC threads

    private fun configureFallbackIceServers() {
        val fallbackServers = listOf(
            IceServer(urls = "stun:stun.l.google.com:19302"),
            IceServer(urls = "stun:stun1.l.google.com:19302")
        )

        Log.d(TAG, "Using fallback ICE servers")
        webRtcManager?.setIceServers(fallbackServers)
    }

    private fun fetchIceServersFromBackend(): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            try {
               val prefs=PreferencesManager.getInstance(context)
                val sharedPrefs=prefs.prefs

                // Check if we have valid cached ICE servers (within 6 hours)
                if (prefs.isCacheValid()) {
                    val cachedJson = prefs.getCachedIceServers()
                    val cachedJanusEnabled = sharedPrefs.getBoolean("janus_enabled", true)

                    if (cachedJson != null) {
                        try {
                            val gson = com.google.gson.Gson()
                            val cachedServers = gson.fromJson(cachedJson, Array<com.dravinex.camera.models.IceServerConfig>::class.java)

                            // Restore Janus enabled state from cache
                            janusEnabled = cachedJanusEnabled

                            Log.d(TAG, "Using cached ICE servers (${cachedServers.size} servers, Janus: $janusEnabled)")

                            var decryptionFailed = false
                            val iceServers = cachedServers.map { config ->
                                val decryptedUsername = config.username?.let { IceCredentials.decrypt(it) }
                                val decryptedCredential = config.credential?.let { IceCredentials.decrypt(it) }

                                // Check if decryption actually failed (returned null for encrypted input)
                                if ((config.username != null && decryptedUsername == null) ||
                                    (config.credential != null && decryptedCredential == null)) {
                                    decryptionFailed = true
                                }

                                IceServer(
                                    urls = config.urls,
                                    username = decryptedUsername ?: "",
                                    credential = decryptedCredential ?: ""
                                )
                            }

                            if (decryptionFailed) {
                                Log.w(TAG, "Decryption of cached ICE servers failed, clearing cache and fetching fresh from backend")
                                // Clear invalid cache
                                sharedPrefs.edit {
                                    remove("ice_servers_json")
                                    remove("ice_servers_timestamp")
                                    remove("janus_enabled")
                                }
                            } else {
                                webRtcManager?.let {
                                    it.setIceServers(iceServers)
                                    Log.d(TAG, "Cached ICE servers configured successfully")
                                }
                                // Still refresh ICE servers to update cache
                                try {
                                    val success = withContext(Dispatchers.IO) {
                                        fetchAndCache(context)
                                    }
                                    Log.d(TAG, "Background ICE servers refresh completed (success=$success)")
                                } catch (e: Exception) {
                                    Log.e(TAG, "Background ICE servers refresh failed", e)
                                }
                                return@launch
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing cached ICE servers, will fetch fresh", e)
                        }
                    }
                }

                Log.d(TAG, "Cache invalid or missing, fetching ICE servers from backend...")

                // Get token for API call
                val token = prefs.getAuthToken()
                if (token.isNullOrEmpty()) {
                    Log.w(TAG, "No auth token available, using fallback ICE servers")
                    configureFallbackIceServers()
                    return@launch
                }

                val response = ApiClient.apiService.getIceServers("Bearer $token")
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()!!

                    // Extract Janus enabled flag and update instance variable
                    janusEnabled = responseBody.data.janusEnabled
                    Log.d(TAG, "Janus enabled from backend: $janusEnabled")

                    val backendIceServers = responseBody.data.iceServers
                    val iceServers = backendIceServers.map { config ->
                        IceServer(
                            urls = config.urls,
                            username = config.username?.let { IceCredentials.decrypt(it) } ?: "",
                            credential = config.credential?.let { IceCredentials.decrypt(it) } ?: ""
                        )
                    }

                    Log.d(TAG, "Fetched ${iceServers.size} ICE servers from backend")

                    // Cache the ICE servers and Janus enabled status for 6 hours
                    val gson = com.google.gson.Gson()
                    val iceServersJson = gson.toJson(responseBody.data.iceServers)
                    prefs.cacheIceServers(iceServersJson, janusEnabled)
                    Log.d(TAG, "ICE servers cached for 6 hours")

                    // Configure ICE servers if WebRTC Manager is ready
                    webRtcManager?.let {
                        it.setIceServers(iceServers)
                        Log.d(TAG, "ICE servers configured successfully")
                    } ?: Log.w(TAG, "Cannot configure ICE servers: WebRTC Manager not initialized")
                } else {
                    Log.e(TAG, "Failed to fetch ICE servers: ${response.code()}")
                    configureFallbackIceServers()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching ICE servers from backend", e)
                configureFallbackIceServers()
            }
        }
    }

    private fun initializeJanus() {
        if (!janusEnabled) {
            Log.d(TAG, "Janus is disabled, skipping Janus initialization")
            // Update UI to show P2P mode
            updateConnectionStatus(context.getString(R.string.status_ready_p2p_mode))
            return
        }

        // Connect to Janus WebSocket at the configured address
        val janusServerUrl = System.getProperty("janus.url", "ws://janus.example:8188")
        Log.d(TAG, "Connecting to Janus WebSocket: $janusServerUrl")
        Log.i(
            TAG,
            "Network configuration - " +
                    "WebSocket URL: $janusServerUrl"
        )
        janusClient = JanusClient(janusServerUrl, this)

        janusClient.connect()
    }

    private fun initializeWebRtc() {
        // Initialize WebRTC Manager with appropriate camera type
        val tokenStore=PreferencesManager.getInstance(context)
        val needsSetupCompleted = tokenStore.getRole() == UserRole.VOLUNTEER
                && !tokenStore.isSetupComplete()
        webRtcManager = if (useUsbCamera) {
            UsbWebRtcManager(context, this,needsSetupCompleted)
        } else {
            WebRtcManager(context, this,needsSetupCompleted)
        }

        webRtcManager?.initialize(tokenStore.getRole()==UserRole.VOLUNTEER && !useUsbCamera)

        // Apply pending audio state if it was set before WebRTC Manager was initialized
        if (!pendingAudioEnabled) {
            webRtcManager?.toggleAudio()
            Log.d(TAG, "Applied pending audio state: muted")
        }

        // Initialize local video renderer
        webRtcManager?.setupRenderer(localVideoView, true)

        // Initialize the local video view to hidden (will be shown during call)
        localVideoView.visibility = View.GONE

        // Initialize remote video view to hidden (will be shown when remote track is received)
        hideRemoteVideo()

        Log.d(TAG, "WebRTC initialized with ${if (useUsbCamera) "USB" else "phone"} camera")

        // Don't create peer connection or attach video yet - wait for room JOIN response
    }

    private fun joinRoom() {
        publisherHandleId?.let { handleId ->
            val username = "Android_${
                UUID.randomUUID().toString().substring(0, 8)
            }"
            janusClient.joinRoom(handleId, username)
            updateConnectionStatus(context.getString(R.string.status_joining_room))
        }
    }

    fun releaseVideoRenderers() {
        try {

            hideRemoteVideo()
            try {
                localVideoView.release()
                Log.d(TAG, "Local video view released")
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing local video view: ${e.message}")
            }

            localVideoView.visibility = View.GONE
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up video views: ${e.message}")
        }
    }

    private fun startCall() { // Check if WebRtcHelper has been released before starting call
        if (isReleased) {
            Log.w(TAG, "Cannot start call: WebRtcHelper already released")
            return
        }

        showVideoViews()
        webRtcManager?.apply {
            if (!useUsbCamera) {
                startVideoCapture()
            }
            attachLocalVideoTrack(localVideoView)

            // For USB camera, ensure video track is added to peer connection
            if (useUsbCamera) {
                Log.d(
                    TAG,
                    "USB camera: Explicitly ensuring video track is added to peer connection"
                )
                (this as? UsbWebRtcManager)?.initializeVideoSource()
            }
        } ?: run {
            Log.w(TAG, "Cannot start video call: WebRTC Manager not initialized")
        }

        // Check if Janus is disabled - use P2P mode
        if (!janusEnabled) {
            Log.d(TAG, "Janus disabled, using P2P mode - no VideoRoom operations needed")
            updateConnectionStatus(context.getString(R.string.status_ready_p2p_call))
            // In P2P mode, we don't need to attach to VideoRoom plugin or join rooms
            return
        }

        // If not already attached to VideoRoom plugin, attach first
        if (publisherHandleId == null) {
            val job = CoroutineScope(Dispatchers.Main).launch {
                if (isReleased) {
                    Log.d(TAG, "Attach cancelled: endCall was called")
                    return@launch
                }
                if (::janusClient.isInitialized) {
                    val transactionId = janusClient.attachVideoRoomPlugin()
                    Log.d(TAG, "Attaching to VideoRoom plugin: $transactionId")
                }
            }
            activeJobs.add(job)
        } else {
            // Already attached, join room
            joinRoom()
        }
    }

    private fun subscribeToPublisher(publisher: Publisher) {
        // Marked pending before the attach goes out: its reply may arrive before the next line runs
        subscriberHandles[publisher.id] = -1L // Will be updated when handle is attached
        val transactionId = janusClient.attachVideoRoomPlugin("subscriber")
        Log.d(
            TAG,
            "Attaching subscriber plugin for publisher: ${publisher.id}, transaction: $transactionId"
        )
    }

    fun cycleAudioOutput(): AudioRoute? {
        webRtcManager?.let { return it.cycleAudioOutput() }
        Log.w(TAG, "Cannot cycle audio output: WebRTC Manager not initialized")
        return null
    }

    @Synchronized
    fun endCall() {
        if (isReleased) {
            Log.d(TAG, "endCall() already called, skipping")
            return
        }

        isReleased = true
        Log.d(TAG, "endCall() - cancelling all operations and cleaning up")

        // Cancel all active jobs
        activeJobs.forEach { job ->
            if (job.isActive) {
                job.cancel()
                Log.d(TAG, "Cancelled active job")
            }
        }
        activeJobs.clear()

        // Stop video capture before disposing video source
        webRtcManager?.let { manager ->
            try {
                manager.stopVideoCapture()
                Log.d(TAG, "Video capture stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping video capture: ${e.message}")
            }
        }

        // Do UI operations on main thread
        val isOnUiThread = Looper.myLooper() == Looper.getMainLooper()
        Log.d(TAG, "endCall: isOnUiThread=$isOnUiThread")

        if (isOnUiThread) {
            // Already on main thread, do UI operations directly
            releaseVideoRenderers()
        } else {
            // Background thread, post to main and wait
            val latch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                releaseVideoRenderers()
                latch.countDown()
            }

            try {
                latch.await(1, TimeUnit.SECONDS)
            } catch (e: Exception) {
                Log.e(TAG, "Timeout waiting for renderer release: ${e.message}")
            }
        }

        // WebRTC Manager dispose on background thread
        webRtcManager?.let { manager ->
            try {
                manager.dispose()
                Log.d(TAG, "WebRTC Manager disposed successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error disposing WebRTC Manager: ${e.message}")
            }
        } ?: run {
            Log.w(TAG, "Cannot end video call: WebRTC Manager not initialized")
        }

        // Disconnect from Janus
        if (::janusClient.isInitialized) {
            try {
                janusClient.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting Janus: ${e.message}")
            }
        } else {
            Log.w(TAG, "Cannot disconnect: Janus client not initialized")
        }

        isConnected = false
        isPublishing = false
        publisherHandleId = null
        subscriberHandles.clear()

        // Update UI on main thread
        Handler(Looper.getMainLooper()).post {
            try {
                updateConnectionStatus(context.getString(R.string.status_call_ended))
            } catch (e: Exception) {
                Log.e(TAG, "Error updating connection status: ${e.message}")
            }
        }
    }

    val currentAudioOutput: AudioRoute?
        get() = webRtcManager?.getCurrentAudioOutput()

    override fun getLocalRenderer(): SurfaceViewRenderer = localVideoView

    override fun getLocalVideoView(): SurfaceViewRenderer = callbacks.localVideoView

    override fun getRemoteVideoSink(): VideoSink = callbacks.remoteVideoSink

    val usbWebRtcManager: UsbWebRtcManager?
        get() = if (useUsbCamera) webRtcManager as? UsbWebRtcManager else null

    override fun hideRemoteVideo() {
        callbacks.hideRemoteVideo()
    }

    override fun initRemoteRenderer(eglContext: EglBase.Context?) {
        callbacks.initRemoteRenderer(eglContext)
    }

    @Synchronized
    fun initializeWebRtcAndJanus() {
        // Check if WebRtcHelper has been released before initializing
        if (isReleased) {
            Log.w(TAG, "Cannot initialize: WebRtcHelper already released")
            return
        }

        // Prevent double initialization - check and set flag atomically
        if (webRtcInitialized) {
            Log.d(TAG, "WebRTC already initialized, skipping")
            return
        }
        webRtcInitialized = true

        initializeWebRtc()

        // Check again after initializeWebRtc (it's not async but let's be safe)
        if (isReleased) {
            Log.w(TAG, "Initialization cancelled: endCall was called")
            return
        }

        // Trigger video source initialization for USB camera
        if (useUsbCamera) {
            webRtcManager?.let { manager ->
                (manager as? UsbWebRtcManager)?.initializeVideoSource()
                Log.d(TAG, "USB camera: Video source initialization triggered")
            }
        }

        // initializeJanus reads janusEnabled, which the ICE server fetch sets: it runs once the
        // fetch is done.
        val iceServersFetch = fetchIceServersFromBackend()
        initializationJob = CoroutineScope(Dispatchers.Main).launch {
            iceServersFetch.join()
            if (!isReleased) {
                initializeJanus()
            }
        }.also { activeJobs.add(it) }
        updateConnectionStatus(context.getString(R.string.status_initializing))
    }


    override fun onConnected() {
        // Check if WebRtcHelper has been released before processing
        if (isReleased) {
            Log.w(TAG, "onConnected ignored: WebRtcHelper already released")
            return
        }

        isConnected = true
        updateConnectionStatus(context.getString(R.string.connected_to_server))
        // Reset publisher and subscriber handle IDs for new session
        publisherHandleId = null
        subscriberHandles.clear()

        // Start call after connection is established
        val job = CoroutineScope(Dispatchers.Main).launch {
            if (!isReleased) {
                startCall()
            }
        }
        activeJobs.add(job)
    }

    override fun onDisconnected() {
        isConnected = false
        updateConnectionStatus(context.getString(R.string.status_disconnected))
    }

    override fun onError(code: Int, reason: String) {
        updateConnectionStatus(context.getString(R.string.status_error_with_reason, reason))
    }

    override fun onIceCandidate(handleId: Long, candidate: IceCandidate) {
        // Send ICE candidate to Janus with correct handle ID
        janusClient.trickleIceCandidate(handleId, candidate)
    }

    override fun onIceConnectionChange(
        handleId: Long,
        state: PeerConnection.IceConnectionState
    ) {
        // Check if WebRtcHelper has been released before processing
        if (isReleased) {
            Log.w(TAG, "onIceConnectionChange ignored: WebRtcHelper already released")
            return
        }

        Log.d(
            TAG,
            "ICE connection state changed for handle $handleId: $state (publisher: $publisherHandleId)"
        )
        when (state) {
            PeerConnection.IceConnectionState.CHECKING -> {
                // Publisher handle is doing the local checking
                if (handleId == publisherHandleId) {
                    updateConnectionStatus(context.getString(R.string.status_connecting))

                    // Start a longer timeout while waiting for ICE connection
                    // Relay connections can take longer to establish
                    val job = CoroutineScope(Dispatchers.Main).launch {
                        delay(15000) // 15 seconds for relay connectivity

                        if (!isReleased && !isPublishing) {
                            // Check again on the same handle before logging warning
                            if (handleId == publisherHandleId) {
                                Log.w(
                                    TAG,
                                    "ICE connection timeout after 15s - may be relay connectivity issue"
                                )

                                // Try to continue with partial connectivity
                                // This may work if we're getting through on audio but not video
                                updateConnectionStatus(context.getString(R.string.status_connecting_relay))

                                // Give it another few seconds as relay can be slow
                                delay(10000)

                                if (!isReleased && !isPublishing && handleId == publisherHandleId) {
                                    Log.w(TAG, "Final ICE timeout - server may have network issues")
                                    updateConnectionStatus(context.getString(R.string.status_connected_audio_only))
                                    // Force continue - server might work with one-way connectivity
                                    isPublishing = true
                                }
                            }
                        }
                    }
                    activeJobs.add(job)
                }
            }

            PeerConnection.IceConnectionState.CONNECTED -> {
                // Publisher connection established
                if (handleId == publisherHandleId) {
                    isPublishing = true
                    updateConnectionStatus(context.getString(R.string.call_connected))
                } else {
                    Log.d(TAG, "Subscriber connection established for handle: $handleId")
                }
            }

            PeerConnection.IceConnectionState.COMPLETED -> {
                if (handleId == publisherHandleId) {
                    updateConnectionStatus(context.getString(R.string.status_connection_established))
                }
            }

            PeerConnection.IceConnectionState.DISCONNECTED -> {
                // Publisher disconnected
                if (handleId == publisherHandleId) {
                    isPublishing = false
                    updateConnectionStatus(context.getString(R.string.status_connection_lost_reconnect))
                }
            }

            PeerConnection.IceConnectionState.FAILED -> {
                // Publisher failed
                Log.e(TAG, "ICE connection failed for handle: $handleId")
                if (handleId == publisherHandleId) {
                    isPublishing = false
                    updateConnectionStatus(context.getString(R.string.status_connection_failed_check_network))
                } else {
                    Log.d(TAG, "Subscriber connection failed for handle: $handleId");
                }
            }

            PeerConnection.IceConnectionState.CLOSED -> {
                // Connection closed (DISCONNECTED -> CLOSED flow)
                Log.d(TAG, "ICE connection closed for handle: $handleId")

                // Check if this is a remote user closing (publisher handle)
                if (handleId == publisherHandleId) { // Remote user closed the connection
                    isPublishing = false
                    updateConnectionStatus(context.getString(R.string.status_call_ended))

                    // Notify the fragment to show end call UI
                    Log.d(TAG, "Notifying fragment of remote call end")
                    Handler(Looper.getMainLooper()).post {
                        try {
                            callbacks.onRemoteCallEnded()
                        } catch (e: Exception) {
                            Log.e(TAG, "Error notifying remote call ended: ${e.message}")
                        }
                    }
                }
            }

            else -> {
                Log.d(TAG, "ICE connection state: $state for handle: $handleId")
            }
        }
    }

    override fun onInvalidFeedId(feedId: Long) {
        Log.d(TAG, "Invalid feed ID detected: $feedId, removing from subscriber handles")

        // Also clean up any existing peer connection for this feed ID
        webRtcManager?.let { manager ->
            // Find and close any subscriber handle that corresponds to this invalid feed ID
            val subscriberHandle = subscriberHandles.entries.find { it.key == feedId }?.value
            if (subscriberHandle != null && subscriberHandle != -1L) {
                Log.d(
                    TAG,
                    "Cleaning up peer connection for invalid feed: $feedId, handle: $subscriberHandle"
                )
            }
        }

        // Remove invalid feed ID from subscriber handles to prevent repeated attempts
        subscriberHandles.remove(feedId)

        // Show user-friendly message
        if (subscriberHandles.isNotEmpty()) {
            // Only show toast if we had other valid publishers
            Handler(Looper.getMainLooper()).post {
                val toast = context.getString(R.string.toast_remote_user_disconnected)
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onLocalSessionDescription(handleId: Long, sdp: SessionDescription) {
        // Send local SDP to Janus
        if (handleId == publisherHandleId) {
            // This is for publishing
            janusClient.publish(handleId, sdp)
        } else { // This is for subscribing
            janusClient.startReceiving(handleId, sdp)
        }
    }

    override fun onPluginAttached(transaction: String, handleId: Long, pluginType: String) {
        Log.d(TAG, "Plugin attached with handle ID: $handleId, type: $pluginType")

        if (pluginType == "publisher") {
            // This is our publisher handle
            publisherHandleId = handleId
            // Join room now that we have the publisher handle
            joinRoom()
        } else if (pluginType == "subscriber") {
            // This is a subscriber handle
            // Find which publisher this corresponds to and update it
            subscriberHandles.entries.forEach { (publisherId, pendingHandle) ->
                if (pendingHandle == -1L) {
                    subscriberHandles[publisherId] = handleId
                    Log.d(TAG, "Updated subscriber handle for publisher $publisherId: $handleId")
                    // Now send the subscribe message
                    janusClient.subscribe(handleId, publisherId)
                    Log.d(
                        TAG,
                        "Sent subscribe request for publisher $publisherId with handle $handleId"
                    )
                    return
                }
            }
        }
    }

    override fun onPublishersChanged(publishers: List<Publisher>) {
        // Check if WebRtcHelper has been released before processing
        if (isReleased) {
            Log.w(TAG, "onPublishersChanged ignored: WebRtcHelper already released")
            return
        }

        // Subscribe to new publishers
        val currentPublisherIds = publishers.map { it.id }.toSet()

        // Remove subscribers for publishers that left
        val toRemove = subscriberHandles.keys.filter { it !in currentPublisherIds }
        toRemove.forEach { subscriberHandles.remove(it) }

        // Add subscribers for new publishers (skip our own) - with cancellation support
        publishers.forEach { publisher ->
            if (publisher.id != publisherHandleId && !subscriberHandles.containsKey(publisher.id)) {
                val job = CoroutineScope(Dispatchers.Main).launch {
                    // Check if released before attempting to subscribe
                    if (isReleased) {
                        Log.d(TAG, "Subscribe cancelled: endCall was called")
                        return@launch
                    }

                    // Double-check that we're not already handling this publisher
                    if (!subscriberHandles.containsKey(publisher.id)) {
                        Log.d(TAG, "Subscribing to publisher: ${publisher.id}")
                        subscribeToPublisher(publisher)
                    } else {
                        Log.d(TAG, "Publisher ${publisher.id} already being handled")
                    }
                }
                activeJobs.add(job)
            }
        }
    }

    override fun onRemoteCallEnded() {
        callbacks.onRemoteCallEnded()
    }

    override fun onRemoteSdp(handleId: Long, sdp: SessionDescription) {
        // Check if WebRtcHelper has been released before processing
        if (isReleased) {
            Log.w(TAG, "onRemoteSdp ignored: WebRtcHelper already released (handleId=$handleId)")
            return
        }

        // Handle remote SDP for both publisher (room config) and subscriber (get offer) handles
        webRtcManager?.setRemoteDescription(handleId, sdp) ?: run {
            Log.w(TAG, "Cannot set remote description: WebRTC Manager not initialized")
        }
    }

    override fun onRemoteVideoTrackAdded(handleId: Long, videoTrack: VideoTrack) {
        Log.d(TAG, "Remote video track added for handle: $handleId")

        // Post to main thread to avoid renderer initialization conflicts
        Handler(Looper.getMainLooper()).post {
            // Ensure remote renderer is properly initialized before adding sink
            val rendererSink = remoteVideoSink
            try {
                // Initialize remote renderer if not already done
                initRemoteRenderer(checkNotNull(webRtcManager).eglContext)
                Log.d(TAG, "Remote renderer initialized")
            } catch (e: Exception) {
                Log.d(TAG, "Remote renderer already initialized or init failed: ${e.message}")
            }

            // Show remote video view when track is added
            showRemoteVideo()

            // Remove old sink and add new one to ensure fresh renderer binding
            videoTrack.removeSink(rendererSink)
            videoTrack.addSink(rendererSink)

            Log.d(TAG, "Remote video track attached to renderer for handle: $handleId")
        }
    }

    override fun onRoomJoined(
        handleId: Long,
        roomId: Long,
        privateId: Long,
        publishers: List<Publisher>
    ) {
        updateConnectionStatus(context.getString(R.string.status_ready_for_call))

        // Create peer connection and start WebRTC negotiation now that we've joined
        webRtcManager?.let { manager ->
            // For USB cameras: ensure video source is initialized before creating peer connection
            if (useUsbCamera) {
                (manager as? UsbWebRtcManager)?.initializeVideoSource()
                Log.d(
                    TAG,
                    "USB Camera: Ensured video source is initialized before creating peer connection"
                )
            }

            // Create peer connection for this handle
            val pc = manager.createPeerConnection(handleId)

            pc?.let {
                Log.d(TAG, "Created peer connection for handle $handleId")

                // For USB cameras, verify video track was added to peer connection
                if (useUsbCamera) {
                    val senders = it.senders.filter { sender ->
                        sender.track()?.kind() == "video"
                    }
                    Log.d(TAG, "USB Camera: Peer connection has ${senders.size} video senders")
                }

                manager.createOffer(handleId)
            } ?: run {
                Log.e(TAG, "Failed to create peer connection for handle $handleId")
            }
        } ?: run {
            Log.w(TAG, "Cannot create peer connection: WebRTC Manager not initialized")
        }

        // Subscribe to existing publishers
        publishers.forEach { publisher -> subscribeToPublisher(publisher) }
    }

    @Synchronized
    fun releaseWebRtcAndJanus() {
        isReleased = true
        Log.d(TAG, "releaseWebRtcAndJanus() - cleaning up all resources")

        // Cancel all jobs
        activeJobs.forEach { job ->
            if (job.isActive) job.cancel()
        }
        activeJobs.clear()

        // Dispose WebRTC manager
        webRtcManager?.let { manager ->
            try {
                manager.stopVideoCapture()
                manager.dispose()
            } catch (e: Exception) {
                Log.e(TAG, "Error disposing WebRTC manager: ${e.message}")
            }
        }
        if (::janusClient.isInitialized) {
            try {
                janusClient.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Error disconnecting Janus: ${e.message}")
            }
        }
    }

    override fun showRemoteVideo() {
        callbacks.showRemoteVideo()
    }

    override fun showVideoViews() {
        // Attach local video track to renderers when call starts
        webRtcManager?.attachLocalVideoTrack(localVideoView) ?: run {
            Log.w(TAG, "Cannot show video views: WebRTC Manager not initialized")
        }
    }

    override fun toggleAudio(): Boolean {
        return webRtcManager?.toggleAudio()?.also { enabled ->
            pendingAudioEnabled = enabled
        } ?: run {
            // WebRTC Manager not initialized yet - store the pending state
            pendingAudioEnabled = !pendingAudioEnabled
            Log.d(
                TAG,
                "WebRTC Manager not initialized yet, toggled pending audio state to: ${if (pendingAudioEnabled) "enabled" else "disabled"}"
            )
            pendingAudioEnabled
        }
    }

    override fun toggleCamera() {
        webRtcManager?.switchCamera() ?: run {
            Log.w(TAG, "Cannot toggle camera: WebRTC Manager not initialized")
        }
    }

    override fun updateConnectionStatus(status: String) {
        callbacks.updateConnectionStatus(status)
    }
}
