/*
 * Drives a Janus gateway's VideoRoom plugin over one WebSocket. connect() opens the socket, onOpen
 * asks for a session, and the success reply carrying the session id starts a keep-alive loop and
 * reports onConnected. Callers then attach handles, join, publish, subscribe and trickle ICE; each
 * request carries a fresh UUID transaction and the current session id, and is dropped with a log
 * line while no session exists. The inner listener parses every incoming text, matches attach
 * replies to their transactions through shared maps, passes VideoRoom events and remote SDP to
 * JanusListener, and schedules reconnects. The connected and reconnecting flags gate connect() and
 * those reconnects, and disconnect() sends leaves before tearing everything down.
 */
package com.dravinex.camera.webrtc

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class JanusClient(private val serverUrl: String, private val listener: JanusListener) {
    /**
     * Current socket; while it is null, sendMessage sends nothing.
     */
    private var webSocket: WebSocket? = null
    /**
     * Set from the success reply whose transaction is not a pending attach; every request builder
     * reads it and returns early while it is null.
     */
    private var sessionId: Long? = null
    /**
     * True from onOpen until a close, failure, session timeout or disconnect; with reconnecting it
     * makes connect() return early while a connection exists or is being opened.
     */
    private var connected = false
    /**
     * True while an attempt started by connect() is in flight; onOpen, onClosed, onFailure, the
     * session reply and the 10 s watchdog clear it.
     */
    private var reconnecting = false
    private val TAG = "JanusClient"
    private val gson = Gson()
    private val okHttpClient = OkHttpClient.Builder()
        .build()
    private var keepAliveJob: Job? = null
    // A reconnect scheduled after a failure or an abnormal close; disconnect() cancels it
    private var reconnectJob: Job? = null
    /**
     * Holds -1 while an attach is pending, then the real handle id. A transaction found here is
     * what marks a success reply as an attach reply rather than the session reply.
     */
    private val handleIds = ConcurrentHashMap<String, Long>() // transaction to handle ID (long)
    /**
     * Filled only on attach success; handleRoomEvent looks senders up here and disconnect() sends
     * a leave for each key.
     */
    private val handleTypes = ConcurrentHashMap<Long, String>() // handle ID (long) to handle type
    /**
     * An entry is removed when its success reply arrives, so one whose reply never comes stays
     * until the next connect or disconnect.
     */
    private val pendingHandleTypes = ConcurrentHashMap<String, String>() // attach transaction to handle type
    /**
     * Runs the keep-alive loop, the delayed session start, reconnects and the delayed disconnect
     * cleanup on IO threads; only the individual jobs are ever cancelled, never the scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * First handle attached with the type "publisher"; only room events from this handle become
     * publisher-list callbacks.
     */
    private var publisherHandleId: Long? = null
    private var mainPublisherHandleId: Long? = null

    /**
     * The transaction is not stored, so the reply is recognised in handleSuccess only because its
     * transaction matches no pending attach.
     */
    private fun createSession() {
        val transaction = UUID.randomUUID().toString()
        val request = CreateSessionRequest(transaction = transaction)
        val jsonString = gson.toJson(request)
        sendMessage(jsonString)
        Log.d(TAG, "Creating Janus session")
    }

    private fun generateWebSocketKey(): String {
        val randomBytes = ByteArray(16)
        Random().nextBytes(randomBytes)
        return Base64.encodeToString(randomBytes, Base64.NO_WRAP)
    }

    /**
     * The Boolean returned by send is ignored, so a message that cannot be queued is still logged
     * as sent.
     */
    private fun sendMessage(message: String) {
        webSocket?.send(message)
        Log.d(TAG, "Sent: $message")
    }

    /**
     * Cancelling first keeps at most one loop running. The first keepalive goes out as soon as the
     * loop starts, because the delay comes after the send.
     */
    private fun startKeepAlive() {
        keepAliveJob?.cancel() // Cancel any existing keep-alive job
        keepAliveJob = coroutineScope.launch {
            while (isActive) {
                // Checked on every tick because a session timeout clears sessionId while the loop
                // keeps running; ticks without a session send nothing.
                if (sessionId != null) {
                    val transaction = UUID.randomUUID().toString()
                    val keepAliveMessage = """
                        {
                            "janus": "keepalive",
                            "session_id": $sessionId,
                            "transaction": "$transaction",
                            "apisecret": "YOUR_JANUS_API_SECRET"
                        }
                    """.trimIndent()
                    sendMessage(keepAliveMessage)
                }
                delay(30000) // Send keep-alive every 30 seconds
            }
        }
    }

    /**
     * Returns the attach transaction, which the caller sees again in onPluginAttached next to the
     * real handle id; an empty string means no session existed and nothing was sent. pluginType is
     * not put into the request; it is only the label that becomes the handle's type on success.
     */
    fun attachVideoRoomPlugin(pluginType: String = "publisher"): String {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot attach plugin: No active session")
            return ""
        }
        
        val transaction = UUID.randomUUID().toString()
        val request = AttachPluginRequest(
            sessionId = sessionId,
            transaction = transaction
        )
        val jsonString = gson.toJson(request)
        // A pending attach keeps its type under its own transaction until its success reply
        // brings the real id, so several attaches can be pending at once. It is recorded before the
        // request goes out, or a quick reply would be taken for a new session's id.
        handleIds[transaction] = -1L
        pendingHandleTypes[transaction] = pluginType
        sendMessage(jsonString)
        Log.d(TAG, "Attaching to VideoRoom plugin, pluginType: $pluginType, transaction: $transaction, sessionId: $sessionId")
        return transaction
    }

    /**
     * Returns at once. Success shows up later as onConnected, after the session reply and a 2 s
     * delay, and failure as onError through the watchdog, the catch block or onFailure.
     */
    fun connect() {
        // Prevent multiple simultaneous connection attempts
        if (connected || reconnecting) {
            Log.d(TAG, "Already connected or reconnecting, skipping connection attempt")
            return
        }

        try {
            // Clear any existing session data
            sessionId = null
            handleIds.clear()
            handleTypes.clear()
            pendingHandleTypes.clear()
            publisherHandleId = null
            mainPublisherHandleId = null
            keepAliveJob?.cancel()
            // Code 1000 is a normal closure, so the old socket's onClosed schedules no reconnect
            // for it.
            webSocket?.close(1000, "Reconnecting")
            webSocket = null
            // Set before the socket is created, so a second connect() made meanwhile returns
            // early.
            reconnecting = true

            Log.d(TAG, "Starting new connection to Janus server")

            // Create a new OkHttpClient with longer timeout and retry settings
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            // A malformed serverUrl makes url() throw, which lands in the catch block below. The
            // janus-protocol subprotocol is the one the Janus WebSocket transport expects.
            val request = Request.Builder()
                .url(serverUrl)
                .addHeader("Sec-WebSocket-Protocol", "janus-protocol")
                .build()

            Log.i(TAG, "Attempting to connect to Janus server at: $serverUrl")
            // newWebSocket returns at once; the outcome of the handshake arrives on
            // JanusSocketListener callbacks.
            webSocket = client.newWebSocket(request, JanusSocketListener())

            // Set a timeout for the connection attempt
            CoroutineScope(Dispatchers.IO).launch {
                // After 10 s the watchdog reports an error only if no open happened and no other
                // callback has cleared reconnecting. It neither closes the socket nor retries.
                delay(10000) // 10 seconds timeout
                if (!connected && reconnecting) {
                    Log.e(TAG, "WebSocket connection timeout after 10 seconds")
                    reconnecting = false
                    listener.onError(-1, "Connection timeout: Could not connect to Janus server after 10 seconds")
                }
            }
        } catch (e: Exception) {
            // Clearing reconnecting lets a later connect() try again.
            reconnecting = false
            Log.e(TAG, "Failed to create WebSocket connection: ${e.message}")
            e.printStackTrace()
            listener.onError(-1, "WebSocket connection error: ${e.message}")
        }
    }

    /**
     * With a session, leaves go out first and the socket is closed 500 ms later on the coroutine
     * scope; without one, everything is reset at once on the calling thread. Either path closes
     * with code 1000, and the pending reconnect is cancelled first so the teardown is not undone 5
     * s later.
     */
    fun disconnect() {
        reconnectJob?.cancel()
        // First, send leave request to all active handles
        if (sessionId != null) {
            // A leave request is sent for every known handle before the socket is closed. The 500
            // ms delay gives those sends time to go out; the handles are forgotten at once, so a second
            // disconnect within it (endCall, then the screen's release) sends no leave Janus refuses.
            handleTypes.keys.forEach { handleId ->
                leaveRoom(handleId)
            }
            handleTypes.clear()
            // Add a delay to ensure messages are sent before closing
            coroutineScope.launch {
                delay(500)
                // Then clean up
                keepAliveJob?.cancel()
                webSocket?.close(1000, "User disconnected")
                webSocket = null
                // sessionId is cleared only after the delay, so requests made within those 500 ms
                // still go out on the old session.
                sessionId = null
                handleIds.clear()
                pendingHandleTypes.clear()
                mainPublisherHandleId = null
                publisherHandleId = null
                connected = false
                reconnecting = false
                Log.d(TAG, "Disconnected from Janus server")
            }
        } else {
            // If no session, just clean up
            keepAliveJob?.cancel()
            webSocket?.close(1000, "User disconnected")
            webSocket = null
            handleIds.clear()
            handleTypes.clear()
            pendingHandleTypes.clear()
            mainPublisherHandleId = null
            publisherHandleId = null
            connected = false
            reconnecting = false
            Log.d(TAG, "Disconnected from Janus server")
        }
    }

    /**
     * Sends a VideoRoom join on the given handle; the code handles the answer as a "joined" event
     * and reports it through onRoomJoined.
     */
    fun joinRoom(handleId: Long, displayName: String, roomId: Long = 1234L) {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot join room: No active session")
            return
        }
        
        val transaction = UUID.randomUUID().toString()
        val joinRoomBody = JoinRoomBody(
            room = roomId,
            display = displayName
        )
        
        val joinRoomRequest = JoinRoomRequest(
            sessionId = sessionId,
            handleId = handleId,
            transaction = transaction,
            body = joinRoomBody
        )
        
        val jsonString = gson.toJson(joinRoomRequest)
        sendMessage(jsonString)
        Log.d(TAG, "Joining room $roomId as publisher with display name: $displayName")
    }

    /**
     * disconnect() calls this for every known handle. Like the other requests, it is sent without
     * waiting for a reply.
     */
    fun leaveRoom(handleId: Long) {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot leave room: No active session")
            return
        }
        val transaction = UUID.randomUUID().toString()
        val leaveRequest = LeaveRequest(
            sessionId = sessionId,
            handleId = handleId,
            transaction = transaction,
            body = LeaveBody()
        )
        val jsonString = gson.toJson(leaveRequest)
        Log.d(TAG, "Sending leave request for handle $handleId: $jsonString")
        sendMessage(jsonString)
    }

    /**
     * Sends the local description as jsep, with its type in canonical form (an OFFER becomes
     * "offer"). An answer coming back as an event with jsep reaches onRemoteSdp through onMessage.
     */
    fun publish(handleId: Long, sdp: SessionDescription) {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot publish: No active session")
            return
        }
        
        val transaction = UUID.randomUUID().toString()
        val jsep = Jsep(
            type = sdp.type.canonicalForm(),
            sdp = sdp.description
        )
        val body = PublishBody()
        val publishRequest = PublishRequest(
            sessionId = sessionId,
            handleId = handleId,
            transaction = transaction,
            jsep = jsep,
            body = body
        )
        val jsonString = gson.toJson(publishRequest)
        sendMessage(jsonString)
        Log.d(TAG, "Publishing local media stream")
    }

    /**
     * Receiving counterpart of publish: the local description goes out with a StartBody instead of
     * a PublishBody.
     */
    fun startReceiving(handleId: Long, sdp: SessionDescription) {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot start receiving: No active session")
            return
        }
        
        val transaction = UUID.randomUUID().toString()
        val jsep = Jsep(
            type = sdp.type.canonicalForm(),
            sdp = sdp.description
        )
        val body = StartBody()
        val startRequest = StartRequest(
            sessionId = sessionId,
            handleId = handleId,
            transaction = transaction,
            jsep = jsep,
            body = body
        )
        val jsonString = gson.toJson(startRequest)
        sendMessage(jsonString)
        Log.d(TAG, "Starting to receive media")
    }

    /**
     * A 428 "No such feed" reply to this request is turned into onInvalidFeedId by
     * handleRoomEvent, whichever handle it arrives on.
     */
    fun subscribe(handleId: Long, feedId: Long, roomId: Long = 1234L) {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot subscribe: No active session")
            return
        }
        
        val transaction = UUID.randomUUID().toString()
        val subscribeBody = SubscribeBody(
            room = roomId,
            feed = feedId
        )
        
        val subscribeRequest = SubscribeRequest(
            sessionId = sessionId,
            handleId = handleId,
            transaction = transaction,
            body = subscribeBody
        )
        
        val jsonString = gson.toJson(subscribeRequest)
        sendMessage(jsonString)
        Log.d(TAG, "Subscribing to publisher: $feedId")
    }

    /**
     * With the default Gson used here, a null candidate leaves the candidate field out of the
     * JSON, and the log line prints "completed".
     */
    fun trickleIceCandidate(handleId: Long, candidate: IceCandidate?) {
        val sessionId = this.sessionId ?: run {
            Log.e(TAG, "Cannot send ICE candidate: No active session")
            return
        }
        
        val transaction = UUID.randomUUID().toString()
        val candidateData = candidate?.let {
            TrickleCandidate(
                candidate = it.sdp,
                sdpMid = it.sdpMid,
                sdpMLineIndex = it.sdpMLineIndex
            )
        }
        val trickleRequest = TrickleRequest(
            sessionId = sessionId,
            handleId = handleId,
            transaction = transaction,
            candidate = candidateData
        )
        val jsonString = gson.toJson(trickleRequest)
        sendMessage(jsonString)
        Log.d(TAG, "Sending ICE candidate: ${candidate?.sdp ?: "completed"}")
    }

    /**
     * OkHttp calls these methods on its own threads, so they change the flags and maps that the
     * public methods read from the caller's threads.
     */
    private inner class JanusSocketListener : WebSocketListener() {
        /**
         * An open socket already counts as connected, but onConnected waits for the session reply;
         * createSession is the first message sent on the new socket.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "WebSocket connection established successfully")
            Log.d(TAG, "WebSocket response: ${response.code} ${response.message}")
            connected = true
            reconnecting = false
            createSession()
        }

        /**
         * Parses the text once into JanusMessage and dispatches on its type. Success, error,
         * trickle, timeout and unknown types return early; only events that handleEvent does not
         * consume fall through to the jsep check. Parse errors are logged and the message is
         * dropped.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "Received: $text")
            try {
                val message = gson.fromJson(text, JanusMessage::class.java)
                when (message.type) {
                    "success" -> {
                        handleSuccess(message, text)
                        return
                    }
                    "error" -> {
                        // An error reply without an error object is dropped without a callback.
                        val error = message.error
                        if (error != null) {
                            listener.onError(error.code, error.reason)
                            Log.e(TAG, "Janus error: ${error.code} - ${error.reason}")
                        }
                        return
                    }
                    "event" -> {
                        // Plugin errors end the processing of this message
                        if (handleEvent(message)) {
                            return
                        }
                    }
                    "trickle" -> return
                    "timeout" -> {
                        // Only the session is forgotten: the socket and handle maps remain, and
                        // nothing here reconnects.
                        sessionId = null
                        connected = false
                        listener.onDisconnected()
                        Log.e(TAG, "Session timeout")
                        return
                    }
                    else -> return
                }

                // Only plugin events reach this point; they may carry a remote SDP
                message.jsep?.let { jsep ->
                    val type = when (jsep.type) {
                        "offer" -> SessionDescription.Type.OFFER
                        "answer" -> SessionDescription.Type.ANSWER
                        else -> null
                    }
                    // Only "offer" and "answer" become SessionDescriptions; any other type is
                    // ignored. The sender tells the listener which handle the SDP belongs to, with
                    // -1 when it is absent.
                    if (type != null) {
                        val sdp = SessionDescription(type, jsep.sdp)
                        listener.onRemoteSdp(message.sender ?: -1L, sdp)
                        Log.d(TAG, "Received remote SDP: ${jsep.type}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing message: ${e.message}")
            }
        }

        /**
         * Re-parses the raw text as a map because the id sits under data. Gson reads numbers in an
         * untyped map as Double, so data.id 8473625 arrives as 8473625.0 and becomes 8473625L. A
         * success reply without data.id is logged and dropped.
         */
        private fun handleSuccess(message: JanusMessage, text: String) {
            val rawMessage = gson.fromJson(text, Map::class.java)
            val data = rawMessage["data"] as? Map<*, *>
            val id = data?.get("id") as? Double
            if (id == null) {
                Log.e(TAG, "Missing ID value in success response")
                return
            }
            val idValue = id.toLong()
            
            if (message.transaction != null && handleIds.containsKey(message.transaction)) {
                // Moves the handle type from its transaction to the real handle id, so later
                // events can be looked up by their sender id.
                handleIds[message.transaction] = idValue
                // Falls back to "unknown" when no type was recorded for the transaction.
                var handleType = pendingHandleTypes.remove(message.transaction) ?: "unknown"
                handleTypes[idValue] = handleType

                // Only set publisherHandleId if this is a publisher handle and we don't have one yet
                if (handleType == "publisher" && publisherHandleId == null) {
                    publisherHandleId = idValue
                    Log.d(TAG, "Set main publisher handle ID: $idValue")
                }

                // The transaction is passed back so the caller can match this id to the attach it
                // started.
                listener.onPluginAttached(message.transaction, idValue, handleType)
                Log.d(TAG, "Plugin attached with handle ID: $idValue, type: $handleType, transaction: ${message.transaction}")
                Log.d(TAG, "Current handles: ${handleTypes.entries.joinToString { "${it.key}(${it.value})" }}")
            } else {
                // Reached by any success reply with an id whose transaction is no pending attach,
                // which in the flow shown is the createSession reply.
                sessionId = idValue
                connected = true
                reconnecting = false
                Log.d(TAG, "Session created with ID: $sessionId")
                // The listener learns of the session 2 s after sessionId is set. The keep-alive
                // loop starts at that moment and sends its first keepalive at once.
                coroutineScope.launch {
                    delay(2000)
                    startKeepAlive()
                    listener.onConnected()
                }
            }
        }

        /**
         * Returns true only when handleRoomEvent consumed a plugin error. Other plugins, events
         * without an event field and all other VideoRoom events return false, so onMessage still
         * checks them for a jsep.
         */
        private fun handleEvent(message: JanusMessage): Boolean {
            val pluginData = message.pluginData ?: return false
            if (pluginData.plugin != "janus.plugin.videoroom") return false

            val data = pluginData.data
            val event = data.event ?: return false

            return when (event) {
                "event" -> handleRoomEvent(message, data)
                "joined" -> {
                    val publishers = data.publishers ?: emptyList()
                    val room = data.room
                    Log.d(TAG, "Joined room: $room with ${publishers.size} publishers: ${publishers.joinToString { "${it.id}(${it.display ?: "unknown"})" }}")
                    // A missing sender, room or private id is passed as -1 rather than null.
                    listener.onRoomJoined(
                        message.sender ?: -1L,
                        room ?: -1L,
                        data.privateId ?: -1L,
                        publishers
                    )
                    false
                }
                "attached" -> {
                    // Because this returns false, a jsep carried by the attached event still
                    // reaches onRemoteSdp.
                    Log.d(TAG, "Attached to feed: ${data.id}")
                    false
                }
                else -> false
            }
        }

        /**
         * Errors are handled for events from any handle. Publisher-list changes are taken only
         * from publisherHandleId, so the same news repeated on subscriber handles is not reported
         * twice.
         */
        private fun handleRoomEvent(message: JanusMessage, data: VideoRoomData): Boolean {
            // Get the handle type for the sender
            val senderHandle = message.sender
            val handleType = handleTypes[senderHandle] ?: "unknown"
            Log.d(TAG, "Received event from handle: $senderHandle, type: $handleType")

            // Handle error responses
            if (data.error != null) {
                Log.e(TAG, "Janus error: ${data.error} (code: ${data.errorCode})")
                // Handle specific error codes
                when (data.errorCode) {
                    428 -> { // No such feed
                        if (data.error.contains("No such feed")) {
                            // Example: the error "No such feed (5551234)" yields feedId 5551234,
                            // and only onInvalidFeedId fires. A 428 whose text does not match
                            // falls through to onError.
                            val feedId = Regex("No such feed \\((\\d+)\\)").find(data.error)
                                ?.groupValues?.getOrNull(1)?.toLongOrNull()
                            if (feedId != null) {
                                Log.d(TAG, "Notifying about invalid feed ID: $feedId")
                                listener.onInvalidFeedId(feedId)
                                return true // Event was handled by the error handler
                            }
                        }
                    }
                }
                // A missing error code is reported as -1.
                listener.onError(data.errorCode ?: -1, data.error ?: "Unknown error")
                return true // Event was handled by the error handler
            }

            // Only process publisher-related events from the main publisher handle
            if (senderHandle == publisherHandleId) {
                // Handle publisher changes
                data.publishers?.let { publishers ->
                    Log.d(TAG, "Publishers changed: ${publishers.size} publishers: ${publishers.joinToString { "${it.id}(${it.display ?: "unknown"})" }}")
                    // The list goes out as received; the client keeps no copy of it.
                    listener.onPublishersChanged(publishers)
                }

                // Handle publisher leaving
                data.leaving?.let { leavingPublisher ->
                    val publisherId = when (leavingPublisher) {
                        is Number -> leavingPublisher.toLong().toString()
                        is String -> leavingPublisher
                        else -> leavingPublisher.toString()
                    }
                    Log.d(TAG, "Publisher leaving: $publisherId")
                    if (data.publishers == null) {
                        // If no new publishers list is provided, report an empty list
                        listener.onPublishersChanged(emptyList())
                    }
                }

                // Handle publisher joining
                data.joining?.let { joiningPublisher ->
                    Log.d(TAG, "Publisher joining: ${joiningPublisher.id} (${joiningPublisher.display})")
                    // Wait for the publishers list to be complete before subscribing
                    Log.d(TAG, "Waiting for publishers list before subscribing to ${joiningPublisher.id}")
                }
            } else {
                Log.d(TAG, "Skipping duplicate event from subscriber handle: $senderHandle")
            }
            // Returning false lets onMessage still process a jsep on this event.
            return false // Event was not fully handled
        }

        /**
         * Completes the closing handshake from this side with a normal 1000 close.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "WebSocket closing: code=$code, reason=$reason")
            webSocket.close(1000, null)
        }

        /**
         * Clears both flags so the delayed reconnect and a later connect() are allowed. A code
         * other than 1000 schedules one reconnect attempt 5 s later, which disconnect() can cancel
         * through reconnectJob.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "WebSocket closed: code=$code, reason=$reason")
            connected = false
            reconnecting = false

            // Only attempt to reconnect if it wasn't a normal closure
            if (code != 1000) {
                reconnectJob = coroutineScope.launch {
                    delay(5000) // Wait 5 seconds before reconnecting
                    // Checked again after the delay, because connect() may have been called in the
                    // meantime.
                    if (!connected && !reconnecting) {
                        Log.d(TAG, "Attempting to reconnect after closure...")
                        connect()
                    }
                }
            }

            // onDisconnected fires on every close, normal or not.
            listener.onDisconnected()
        }

        /**
         * Unlike onClosed, any failure schedules a reconnect, a failed first handshake included.
         * An unreachable server is therefore tried again about every 5 s until a connection opens
         * or disconnect() cancels the pending job.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val responseInfo = if (response != null) {
                "Response code: ${response.code}, Message: ${response.message}"
            } else {
                "No response"
            }

            Log.e(TAG, "WebSocket failure: ${t.message}, $responseInfo")
            Log.e(TAG, "WebSocket connection details: URL=$serverUrl")
            t.printStackTrace()
            connected = false
            reconnecting = false

            // Start a coroutine to reconnect after a delay
            reconnectJob = coroutineScope.launch {
                delay(5000) // Wait 5 seconds before reconnecting
                if (!connected && !reconnecting) {
                    Log.d(TAG, "Attempting to reconnect to WebSocket server...")
                    connect()
                }
            }

            // The listener receives onError and then onDisconnected, in that order.
            listener.onError(-1, "WebSocket error: ${t.message}")
            listener.onDisconnected()
        }
    }
}
