/*
 * Keeps one process-wide Socket.IO client, opened with an auth token, and publishes its live state
 * through a StateFlow. connect builds the socket, attaches lifecycle handlers and starts the
 * connection. Emit helpers check isConnected first, then either drop the message or report through
 * onError. The on* methods attach parsers for server call events; these accept several key
 * spellings and pass typed values to callbacks. Listeners attach to whatever socket exists when
 * they are called, so they must be registered after connect, and again after disconnect, because
 * disconnect removes every handler and drops the socket.
 */
package com.dravinex.camera.socket

import android.content.Context
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import ice.PreferencesManager
import network.ApiClient

/**
 * The private constructor means callers only ever reach the shared instance through getInstance.
 */
class SocketManager private constructor() {
    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var instance: SocketManager? = null

        private const val TAG = "SocketManager"

        /**
         * Double-checked locking: the first read takes no lock, and the second check inside
         * synchronized stops two racing threads from each creating an instance.
         */
        fun getInstance(): SocketManager =
            instance ?: synchronized(this) {
                instance ?: SocketManager().also { instance = it }
            }
    }

    /**
     * Null before the first connect and after disconnect; when non-null it may be live or retrying
     * in the background.
     */
    private var socket: Socket? = null
    /**
     * Holds the token exactly as passed, including any "Bearer " prefix, because connect compares
     * it raw to decide whether to reuse the socket or rebuild it.
     */
    private var authToken: String? = null
    private var onReconnect: (() -> Unit)? = null
    private var onAuthError: (() -> Unit)? = null
    /**
     * Written from socket event handlers; as a StateFlow it keeps only the latest value and skips
     * repeats of an equal value.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnectedFlow: StateFlow<Boolean> = _isConnected.asStateFlow()

    fun setReconnectCallback(callback: () -> Unit) {
        this.onReconnect = callback
    }

    fun setAuthErrorCallback(callback: () -> Unit) {
        this.onAuthError = callback
    }

    /**
     * Three cases: if already live, it returns even when the token differs; if a socket exists
     * with the same token, it restarts that socket and keeps its handlers; otherwise it tears down
     * and builds a new socket with fresh handlers.
     */
    fun connect(token: String) {
        if (socket?.connected() == true) {
            Log.d(TAG, "Socket already connected")
            return
        }

        // If socket exists but is disconnected and token is the same, try to reconnect the existing socket
        // Otherwise, disconnect old socket and create a new one
        if (socket != null && socket?.connected() != true) {
            if (authToken == token) {
                Log.d(TAG, "Socket exists but disconnected, attempting to reconnect existing socket")
                // Try to reconnect the existing socket
                socket?.connect()
                return
            } else {
                Log.d(TAG, "Token has changed, disconnecting old socket and creating new one")
                disconnect()
            }
        }

        // Set before construction, so if IO.socket throws, socket stays null and the next call
        // rebuilds from scratch.
        authToken = token

        try {
            // Extract token
            val cleanToken = token.removePrefix("Bearer ").trim()

            Log.d(TAG, "Connecting to Socket.IO at ${ApiClient.BASE_URL}")
            Log.d(TAG, "Token length: ${cleanToken.length}")

            // Normalize URL (remove trailing slashes)
            val cleanUrl = ApiClient.BASE_URL.trimEnd('/')
            // The auth map travels in the handshake; retries never stop, with delays from 1000 ms
            // up to a 5000 ms cap; WebSocket is listed ahead of HTTP polling.
            val options = IO.Options().apply {
                auth = mapOf("token" to cleanToken)
                reconnection = true
                reconnectionDelay = 1000L
                reconnectionDelayMax = 5000L
                reconnectionAttempts = Int.MAX_VALUE // Keep trying to reconnect
                transports = arrayOf("websocket", "polling")
                forceNew = false
                timeout = 20000L // 20 second connection timeout
                // Device serial number header
                extraHeaders = mapOf("X-Device-Serial" to listOf("BAADF00D"))
            }
            val mSocket = IO.socket(cleanUrl, options)
            socket = mSocket
            mSocket?.apply {
                // Connection events
                on(Socket.EVENT_CONNECT, {
                    Log.d(TAG, "\u2705 Socket connected successfully")
                    _isConnected.value = true
                    onReconnect?.invoke()
                })

                on(Socket.EVENT_DISCONNECT, { args ->
                    Log.w(TAG, "\u26a0\ufe0f Socket disconnected: ${args.firstOrNull()}")
                    Log.d(TAG, "Socket will attempt to reconnect automatically...")
                    _isConnected.value = false
                })

                on("reconnect", { args ->
                    Log.d(TAG, "\ud83d\udd04 Socket reconnected after ${args.firstOrNull()} attempts")
                    _isConnected.value = true
                    onReconnect?.invoke()
                })

                on("reconnecting", { args ->
                    Log.d(TAG, "\ud83d\udd04 Socket reconnecting... (attempt ${args.firstOrNull()})")
                })

                on("reconnect_error", { args ->
                    Log.w(TAG, "\u26a0\ufe0f Socket reconnection error: ${args.firstOrNull()}")
                })

                on("reconnect_failed", {
                    Log.e(TAG, "\u274c Socket reconnection failed after all attempts")
                })

                // Auth failures are detected only by substring match on the error's text; any
                // other error text is just logged and triggers no callback.
                on(Socket.EVENT_CONNECT_ERROR) { args ->
                    val error = args.firstOrNull()
                    Log.e(TAG, "\u274c Socket connection error: $error")
                    // A null error becomes an empty string, which matches none of the phrases.
                    val errorMessage = error?.toString() ?: ""
                    if (errorMessage.contains("Invalid authentication token") ||
                        errorMessage.contains("Authentication token required") ||
                        errorMessage.contains("User not found") ||
                        errorMessage.contains("Account is disabled")) {
                        Log.e(TAG, "\ud83d\udd10 Authentication error detected - token is invalid or user not found")
                        onAuthError?.invoke()
                    }
                    if (error is Exception) {
                        Log.e(TAG, "Error details: ${error.message}", error)
                    }
                }

                // Initiate connection
                Log.d(TAG, "Initiating socket connection...")
                // Inside apply this resolves to Socket.connect() on the new socket, not to this
                // class's connect(token).
                connect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error connecting to socket: ${e.message}", e)
        }
    }

    /**
     * Uses the token saved in preferences; a null or empty token only logs a warning. While the
     * socket is retrying, isConnected is false, so this calls connect again with the same token,
     * which restarts the existing socket.
     */
    fun connectIfNeeded(context: Context) {
        if (isConnected()) {
            Log.d(TAG, "Socket already connected")
            return
        }

        val token = PreferencesManager.getInstance(context).getAuthToken()
        if (!token.isNullOrEmpty()) {
            Log.d(TAG, "Connecting socket for FCM push handling")
            connect(token)
            return
        }
        Log.w(TAG, "No auth token available, cannot connect socket")
    }

    /**
     * off() with no event name removes every handler, including call listeners and lifecycle
     * handlers. The flow is therefore reset here directly rather than left to the disconnect
     * handler.
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off()
        socket = null
        authToken = null
        _isConnected.value = false
        Log.d(TAG, "Socket disconnected and cleaned up")
    }

    fun disconnectIfIdle() {
        Log.d(TAG, "disconnectIfIdle() called - keeping connection for now")
    }

    /**
     * False while the client is retrying, even though a socket object exists.
     */
    fun isConnected(): Boolean = socket?.connected() == true

    /**
     * onSuccess runs as soon as the emit is handed to the client; there is no server
     * acknowledgement.
     */
    fun registerVolunteer(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (!isConnected()) {
            onError("Socket not connected")
            return
        }

        socket?.emit("volunteer:register")
        Log.d(TAG, "Registered as volunteer")
        onSuccess()
    }

    /**
     * When offline the update is dropped, not queued for after reconnect.
     */
    fun updateAvailability(available: Boolean) {
        if (!isConnected()) {
            Log.w(TAG, "Cannot update availability: socket not connected")
            return
        }

        val data = JSONObject().apply {
            put("available", available)
        }
        socket?.emit("volunteer:available", data)
        Log.d(TAG, "Updated availability: $available")
    }

    /**
     * Does not remove earlier handlers first, so each call adds one more handler and the callback
     * fires once per handler; removeIncomingCallListener clears them all.
     */
    fun onIncomingCall(callback: (sessionId: Int, attemptId: Int, userId: Int, durationMinutes: Int) -> Unit) {
        Log.d(TAG, "\ud83c\udfa7 Attaching listener for 'call:incoming' event")

        // Check if socket is connected
        Log.d(TAG, "Socket instance: ${socket != null}, Socket connected: ${socket?.connected()}")

        socket?.on("call:incoming") { args ->
            try {
                Log.d(TAG, "\ud83d\udcde Received call:incoming event")
                Log.d(TAG, "Args count: ${args.size}")

                if (args.isEmpty()) {
                    Log.e(TAG, "\u274c No data received in call:incoming event")
                    return@on
                }

                // A payload that is not a JSONObject throws here; the catch below logs it and the
                // callback never runs.
                val data = args[0] as JSONObject
                Log.d(TAG, "Raw data: $data")
                val keys = data.keys()
                val keyList = keys.asSequence().toList()
                Log.d(TAG, "Available keys: $keyList")

                // sessionId and attemptId are required; org.json getInt also accepts numeric
                // strings such as "42" but throws on "abc", which drops the event.
                val sessionId = when {
                    data.has("sessionId") -> data.getInt("sessionId")
                    else -> {
                        Log.e(TAG, "\u274c No sessionId found in data: $data")
                        return@on
                    }
                }

                val attemptId = when {
                    data.has("attemptId") -> data.getInt("attemptId")
                    else -> {
                        Log.e(TAG, "\u274c No attemptId found in data: $data")
                        return@on
                    }
                }

                // Try different possible key names for userId
                val userId = when {
                    data.has("user_id") -> data.getInt("user_id")
                    data.has("userId") -> data.getInt("userId")
                    data.has("callerId") -> data.getInt("callerId")
                    else -> {
                        Log.e(TAG, "\u274c No user ID found in data: $data")
                        return@on
                    }
                }

                // Try different possible key names for duration
                val durationMinutes = when {
                    data.has("duration_minutes") -> data.getInt("duration_minutes")
                    data.has("durationMinutes") -> data.getInt("durationMinutes")
                    data.has("duration") -> data.getInt("duration")
                    else -> {
                        Log.w(TAG, "\u26a0\ufe0f No duration found in data, using default 5 minutes")
                        5
                    }
                }

                Log.d(
                    TAG,
                    "\u2705 Parsed incoming call: sessionId=$sessionId, attemptId=$attemptId from user $userId for $durationMinutes minutes"
                )
                // Reached only after every required field has parsed, so the callback never sees
                // partial data.
                callback(sessionId, attemptId, userId, durationMinutes)
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Error parsing incoming call: ${e.message}", e)
                if (args.isNotEmpty()) {
                    Log.e(TAG, "Failed to parse data: ${args[0]}")
                }
            }
        }
    }

    fun removeIncomingCallListener() {
        socket?.off("call:incoming")
        Log.d(TAG, "Removed incoming call listener")
    }

    /**
     * Like registerVolunteer, success means the emit was handed off, not that the server accepted
     * the answer.
     */
    fun answerCall(
        sessionId: Int,
        attemptId: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (!isConnected()) {
            onError("Socket not connected")
            return
        }

        val data = JSONObject().apply {
            put("sessionId", sessionId)
            put("attemptId", attemptId)
        }
        socket?.emit("call:answer", data)
        Log.d(TAG, "Answered call: sessionId=$sessionId, attemptId=$attemptId with data: $data")
        onSuccess()
    }

    fun rejectCall(sessionId: Int, attemptId: Int) {
        if (!isConnected()) {
            Log.w(TAG, "Cannot reject call: socket not connected")
            return
        }

        val data = JSONObject().apply {
            put("sessionId", sessionId)
            put("attemptId", attemptId)
        }
        socket?.emit("call:reject", data)
        Log.d(TAG, "Rejected call: sessionId=$sessionId, attemptId=$attemptId with data: $data")
    }

    /**
     * A numeric id goes out as an int sessionId and anything else as a string call_id: "17" sends
     * {"sessionId":17}, while "abc" or " 17" (toInt rejects whitespace) sends {"call_id":...}.
     */
    fun endCall(callId: String) {
        if (!isConnected()) {
            Log.w(TAG, "Cannot end call: socket not connected")
            return
        }

        val data = JSONObject().apply {
            try {
                val numericId = callId.toInt()
                put("sessionId", numericId)
            } catch (_: NumberFormatException) {
                put("call_id", callId)
            }
        }
        socket?.emit("call:end", data)
        Log.d(TAG, "Ended call: $callId with data: $data")
    }

    /**
     * Uses the same id-to-payload rule as endCall, but emits call:cancel.
     */
    fun cancelCall(callId: String) {
        if (!isConnected()) {
            Log.w(TAG, "Cannot cancel call: socket not connected")
            return
        }

        val data = JSONObject().apply {
            try {
                val numericId = callId.toInt()
                put("sessionId", numericId)
            } catch (_: NumberFormatException) {
                put("call_id", callId)
            }
        }
        socket?.emit("call:cancel", data)
        Log.d(TAG, "Cancelled call: $callId with data: $data")
    }

    /**
     * Removes earlier handlers first, so repeated calls leave exactly one handler; the id always
     * reaches the callback as a String.
     */
    fun onCallAnswered(callback: (callId: String, volunteerId: Int) -> Unit) {
        Log.d(TAG, "\ud83d\udcdd Registering call:answered listener (socket connected: ${socket?.connected()})")
        // Remove any existing listener first to avoid duplicates
        socket?.off("call:answered")
        socket?.on("call:answered") { args ->
            try {
                Log.d(TAG, "\u2705 Received call:answered event")
                if (args.isEmpty()) {
                    Log.e(TAG, "\u274c No data received in call:answered event")
                    return@on
                }

                val data = args[0] as JSONObject
                Log.d(TAG, "Raw data: $data")

                // Try different possible key names for call ID
                val callId = when {
                    data.has("call_id") -> data.getString("call_id")
                    data.has("id") -> data.getString("id")
                    data.has("callId") -> data.getString("callId")
                    data.has("sessionId") -> data.getInt("sessionId").toString()
                    else -> {
                        Log.e(TAG, "\u274c No call ID found in data: $data")
                        return@on
                    }
                }

                // Try different possible key names for volunteer ID
                val volunteerId = when {
                    data.has("volunteer_id") -> data.getInt("volunteer_id")
                    data.has("volunteerId") -> data.getInt("volunteerId")
                    else -> {
                        Log.w(TAG, "\u26a0\ufe0f No volunteer ID found in data: $data, using 0")
                        0
                    }
                }

                Log.d(TAG, "\u2705 Call answered: $callId by volunteer $volunteerId")
                callback(callId, volunteerId)
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Error parsing call answered: ${e.message}", e)
                if (args.isNotEmpty()) {
                    Log.e(TAG, "Failed to parse data: ${args[0]}")
                }
            }
        }
    }

    /**
     * Adds a handler on each call without removing earlier ones; removeAllListeners is what clears
     * them.
     */
    fun onNoVolunteers(callback: () -> Unit) {
        socket?.on("call:no-volunteers") {
            Log.d(TAG, "No volunteers available")
            callback()
        }
    }

    /**
     * The message defaults to "Call failed" when there is no argument, the argument is not a
     * JSONObject, or it has no "message" key.
     */
    fun onCallFailed(callback: (String) -> Unit) {
        // Remove any existing listener first to avoid duplicates
        socket?.off("call:failed")
        socket?.on("call:failed") { args ->
            try {
                Log.e(TAG, "\u274c Received call:failed event")
                val message = if (args.isNotEmpty()) {
                    val data = args[0] as? JSONObject
                    data?.optString("message", "Call failed") ?: "Call failed"
                } else {
                    "Call failed"
                }
                Log.e(TAG, "Call failed message: $message")
                callback(message)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing call:failed: ${e.message}", e)
                // Unlike the other parsers, a parse error here still reports a failure to the
                // callback instead of dropping the event.
                callback("Call failed")
            }
        }
    }

    /**
     * Adds a handler on each call; sessionId is the only key read and must be present and numeric.
     */
    fun onCallSessionCreated(callback: (sessionId: Int) -> Unit) {
        socket?.on("call:session-created") { args ->
            try {
                Log.d(TAG, "========================================")
                Log.d(TAG, "\ud83d\udcde RECEIVED call:session-created EVENT")
                Log.d(TAG, "========================================")

                if (args.isEmpty()) {
                    Log.e(TAG, "\u274c No data received in call:session-created event")
                    return@on
                }

                val data = args[0] as JSONObject
                Log.d(TAG, "Full JSON received: $data")
                Log.d(TAG, "JSON toString: ${data.toString()}")

                val sessionId = data.getInt("sessionId")

                Log.d(TAG, "\u2705 Extracted sessionId: $sessionId (type: ${Int::class.simpleName})")
                Log.d(TAG, "========================================")
                callback(sessionId)
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Error parsing call session created: ${e.message}", e)
                Log.e(TAG, "Stack trace:", e)
                if (args.isNotEmpty()) {
                    Log.e(TAG, "Failed to parse data: ${args[0]}")
                }
            }
        }
    }

    /**
     * sessionId is checked first here, whereas onCallAnswered and onCallEnded check it last, so
     * {"sessionId":9,"call_id":"x"} yields "9" here but "x" in those two.
     */
    fun onCallCancelled(callback: (callId: String) -> Unit) {
        // Remove any existing listener first to avoid duplicates
        socket?.off("call:cancelled")
        socket?.on("call:cancelled") { args ->
            try {
                Log.d(TAG, "========================================")
                Log.d(TAG, "\ud83d\udcde RECEIVED call:cancelled EVENT (Volunteer Side)")
                Log.d(TAG, "========================================")

                if (args.isEmpty()) {
                    Log.e(TAG, "\u274c No data received in call:cancelled event")
                    return@on
                }

                val data = args[0] as JSONObject
                Log.d(TAG, "Full JSON received: $data")
                Log.d(TAG, "JSON toString: ${data.toString()}")

                // Try different possible key names for call ID
                val callId = when {
                    data.has("sessionId") -> {
                        val idInt = data.getInt("sessionId")
                        Log.d(TAG, "\u2705 Extracted sessionId: $idInt (converting to String)")
                        idInt.toString()
                    }
                    data.has("call_id") -> data.getString("call_id")
                    data.has("id") -> data.getString("id")
                    data.has("callId") -> data.getString("callId")
                    else -> {
                        Log.e(TAG, "\u274c No call ID/sessionId found in data: $data")
                        return@on
                    }
                }

                Log.d(TAG, "\u2705 Call cancelled by user: $callId")
                Log.d(TAG, "========================================")
                callback(callId)
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Error parsing call cancelled: ${e.message}", e)
                Log.e(TAG, "Stack trace:", e)
                if (args.isNotEmpty()) {
                    Log.e(TAG, "Failed to parse data: ${args[0]}")
                }
            }
        }
    }

    /**
     * Removes earlier call:ended handlers first, so only the latest callback receives the event.
     */
    fun onCallEnded(callback: (callId: String) -> Unit) {
        socket?.off("call:ended")
        socket?.on("call:ended") { args ->
            try {
                Log.d(TAG, "========================================")
                Log.d(TAG, "\ud83d\udcde RECEIVED call:ended EVENT")
                Log.d(TAG, "========================================")

                if (args.isEmpty()) {
                    Log.e(TAG, "\u274c No data received in call:ended event")
                    return@on
                }

                val data = args[0] as JSONObject
                Log.d(TAG, "Raw data: $data")

                // Try different possible key names for call ID
                val callId = when {
                    data.has("call_id") -> data.getString("call_id")
                    data.has("id") -> data.getString("id")
                    data.has("callId") -> data.getString("callId")
                    data.has("sessionId") -> data.getInt("sessionId").toString()
                    else -> {
                        Log.e(TAG, "\u274c No call ID found in data: $data")
                        return@on
                    }
                }

                Log.d(TAG, "\u2705 Call ended: $callId")
                Log.d(TAG, "Invoking callback with callId: $callId")
                callback(callId)
                Log.d(TAG, "Callback invoked successfully")
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Error parsing call ended: ${e.message}", e)
                if (args.isNotEmpty()) {
                    Log.e(TAG, "Failed to parse data: ${args[0]}")
                }
            }
        }
    }

    /**
     * Clears only these seven call events; the lifecycle handlers attached in connect stay in
     * place.
     */
    fun removeAllListeners() {
        socket?.off("call:incoming")
        socket?.off("call:answered")
        socket?.off("call:no-volunteers")
        socket?.off("call:failed")
        socket?.off("call:session-created")
        socket?.off("call:ended")
        socket?.off("call:cancelled")
        Log.d(TAG, "Removed all listeners")
    }

    /**
     * The duration goes out under the snake_case key duration_minutes; onSuccess means only that
     * the emit was handed to the client.
     */
    fun requestCall(
        durationMinutes: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        Log.d(TAG, "requestCall() called - checking connection status")
        Log.d(TAG, "Socket instance: ${socket != null}")
        Log.d(TAG, "Socket connected: ${socket?.connected()}")

        if (!isConnected()) {
            Log.e(TAG, "\u274c Socket not connected - socket: ${socket != null}, connected: ${socket?.connected()}")
            onError("Socket not connected")
            return
        }

        val data = JSONObject().apply {
            put("duration_minutes", durationMinutes)
        }

        socket?.emit("call:request", data)
        Log.d(TAG, "\u2705 Emitted call:request for $durationMinutes minutes")
        onSuccess()
    }

    fun cancelCallRequest(sessionId: Int? = null) {
        Log.d(TAG, "========================================")
        Log.d(TAG, "\ud83d\udce4 SENDING call:cancel-request EVENT")
        Log.d(TAG, "========================================")

        if (!isConnected()) {
            Log.w(TAG, "\u274c Cannot cancel call request: socket not connected")
            return
        }

        // With a sessionId the payload is {"sessionId":n}; a null sessionId emits the event with
        // no payload at all.
        if (sessionId != null) {
            val data = JSONObject().apply {
                put("sessionId", sessionId)
            }
            Log.d(TAG, "SessionId provided: $sessionId (type: ${sessionId::class.simpleName})")
            Log.d(TAG, "Full JSON being sent: $data")
            Log.d(TAG, "JSON toString: ${data.toString()}")
            Log.d(TAG, "JSON keys: ${data.keys().asSequence().toList()}")

            socket?.emit("call:cancel-request", data)
            Log.d(TAG, "\u2705 Emitted call:cancel-request with sessionId")
        } else {
            Log.w(TAG, "\u26a0\ufe0f No sessionId provided - sending empty request")
            socket?.emit("call:cancel-request")
            Log.d(TAG, "\u2705 Emitted call:cancel-request without sessionId")
        }

        Log.d(TAG, "========================================")
    }

    /**
     * The timestamp is the device clock in epoch milliseconds, so it reflects any skew between the
     * device and the server.
     */
    fun sendFcmPingAck() {
        if (!isConnected()) {
            Log.w(TAG, "Cannot send FCM ping ACK: socket not connected")
            return
        }

        val data = JSONObject().apply {
            put("timestamp", System.currentTimeMillis())
        }
        socket?.emit("fcm:ping-ack", data)
        Log.d(TAG, "\ud83d\udce1 Sent FCM ping ACK to server")
    }
}
