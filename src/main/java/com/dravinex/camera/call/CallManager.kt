/*
 * Keeps one process-wide record of the current call and exposes it as read-only StateFlows. Socket
 * events, push handlers and the public actions all write the same private flows, and outgoing
 * requests go through SocketManager. Socket events only reach this state after
 * ensureListenersSetup has run, and the init callback registers the listeners again after each
 * reconnect. resetCallState clears every id at once and then finishes the move to Cancelled on the
 * main scope. isLocalCallEnd links a local endCall or cancelCall to the server events that follow
 * for the same call.
 */
package com.dravinex.camera.call

import android.util.Log
import com.dravinex.camera.socket.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Centralized call state management
 */
class CallManager private constructor() {

    /**
     * The Main dispatcher makes the delayed steps in resetCallState write the flows on the main
     * thread, and the plain Job is not cancelled anywhere in this class.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val socketManager = SocketManager.getInstance()

    // Flag to prevent race conditions in call ending
    private var isLocalCallEnd = false

    companion object {
        private const val TAG = "CallManager"

        @Volatile
        private var instance: CallManager? = null

        /**
         * The unsynchronized read of the volatile field is the fast path for later calls. The
         * second null check inside synchronized keeps two first callers from each building an
         * instance, and each instance would register its own reconnect callback in init.
         */
        fun getInstance(): CallManager {
            return instance ?: synchronized(this) {
                instance ?: CallManager().also { instance = it }
            }
        }
    }

    // ============================================
    // State Flows
    // ============================================

    private val _callState = MutableStateFlow<CallState>(CallState.Cancelled)
    /**
     * Starts as Cancelled, the same value resetCallState settles on, so a fresh manager and a
     * reset one look alike to collectors.
     */
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    private val _sessionId = MutableStateFlow<Int?>(null)
    val sessionId: StateFlow<Int?> = _sessionId.asStateFlow()

    private val _attemptId = MutableStateFlow<Int?>(null)
    val attemptId: StateFlow<Int?> = _attemptId.asStateFlow()

    /**
     * End, cancel and cancelled-push events are matched against this id, and an event carrying any
     * other id is only logged.
     */
    private val _callId = MutableStateFlow<String?>(null)
    val callId: StateFlow<String?> = _callId.asStateFlow()

    private val _volunteerId = MutableStateFlow<Int?>(null)
    val volunteerId: StateFlow<Int?> = _volunteerId.asStateFlow()

    private val _userId = MutableStateFlow<Int?>(null)
    val userId: StateFlow<Int?> = _userId.asStateFlow()

    private val _durationMinutes = MutableStateFlow<Int?>(null)
    val durationMinutes: StateFlow<Int?> = _durationMinutes.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _connectionStatus = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    // ============================================
    // Initialization
    // ============================================

    init {
        Log.d(TAG, "CallManager initialized")

        // Set socket reconnection callback
        socketManager.setReconnectCallback {
            // Listeners are registered again on every reconnect, even if ensureListenersSetup has
            // already run.
            Log.d(TAG, "Socket reconnected - re-setting up listeners")
            forceResetupListeners()
        }
    }

    // Flag to track if listeners are set up
    private var listenersSetup = false

    /**
     * Reset call state with proper delays
     */
    internal fun resetCallState() {
        Log.d(TAG, "Resetting call state")
        // Ids are cleared synchronously, so a later end or cancel event that carries the old id no
        // longer matches and is ignored.
        _sessionId.value = null
        _attemptId.value = null
        _callId.value = null
        _volunteerId.value = null
        _userId.value = null
        _durationMinutes.value = null
        _error.value = null
        _connectionStatus.value = ConnectionStatus.Disconnected

        // Ensure clean transition to Cancelled state
        scope.launch {
            // The state change waits 100 ms so collectors see the caller's Idle or Success first.
            // For example, cancelCall sets Idle, and about 100 ms later the state reads Cancelled.
            delay(100)
            // Only Success and Idle are replaced, so a Ringing, Loading or Error state set during
            // the wait, for instance by a new call, is left alone.
            if (_callState.value is CallState.Success || _callState.value is CallState.Idle) {
                _callState.value = CallState.Cancelled
            }
            // Reset local call end flag with delay to handle async cancellation events
            delay(100)
            // The flag is cleared about 200 ms after the reset is called, so wasCallEndedLocally
            // still reports a local end during that window even though the ids are already gone.
            isLocalCallEnd = false
        }
    }

    /**
     * Register all socket listeners
     */
    private fun setupSocketListeners() {
        Log.d(TAG, "Setting up socket listeners (socket connected: ${socketManager.isConnected()})")

        // Call session created
        socketManager.onCallSessionCreated { sessionId ->
            Log.d(TAG, "Session created: $sessionId")
            // Only the session id is stored here, and callState is left as it was.
            _sessionId.value = sessionId
        }

        // Call answered
        socketManager.onCallAnswered { callId, volunteerId ->
            Log.d(TAG, "Call answered: callId=$callId, volunteerId=$volunteerId")
            // Stores the server's callId, replacing any value derived from the session id by an
            // incoming call.
            _callId.value = callId
            _volunteerId.value = volunteerId
            _callState.value = CallState.Loading
        }

        // Incoming call (for volunteers)
        socketManager.onIncomingCall { sessionId, attemptId, userId, duration ->
            Log.d(TAG, "Incoming call: sessionId=$sessionId, attemptId=$attemptId, userId=$userId, duration=$duration")
            // Sets every id at once and derives callId from the session id, so session 42 gives
            // "42". Later end and cancel events are matched against that text.
            _sessionId.value = sessionId
            _attemptId.value = attemptId
            _callId.value = sessionId.toString()
            _userId.value = userId
            _durationMinutes.value = duration
            _callState.value = CallState.Ringing
        }

        // No volunteers available
        socketManager.onNoVolunteers {
            Log.d(TAG, "No volunteers available")
            _callState.value = CallState.Connected
        }

        // Call failed
        socketManager.onCallFailed { message ->
            Log.e(TAG, "❌ Call failed from server: $message")
            // The message goes both to error and into the Error state, and clearError resets only
            // the error flow.
            _error.value = message
            _callState.value = CallState.Error(message)
        }

        // Call ended handling with cleanup
        socketManager.onCallEnded { callId ->
            Log.d(TAG, "========================================")
            Log.d(TAG, "📞 CallManager: Call ended event received")
            Log.d(TAG, "Received callId: $callId")
            Log.d(TAG, "Current _callId.value: ${_callId.value}")
            Log.d(TAG, "Match: ${callId == _callId.value}")
            Log.d(TAG, "Was local end: $isLocalCallEnd")
            Log.d(TAG, "========================================")

            // Events for another call are dropped, so a late end event from an earlier call cannot
            // reset the current one.
            if (callId == _callId.value) {
                Log.d(TAG, "✅ Call IDs match - processing end call")

                // Only update state if not already handled locally
                if (!isLocalCallEnd) {
                    // After a local end, endCall has already set Success, so only a remote end
                    // sets it here. In both cases resetCallState then turns Success into Cancelled
                    // after 100 ms.
                    _callState.value = CallState.Success
                }

                // ALWAYS clean up state for remote end
                resetCallState()
            } else {
                Log.w(TAG, "⚠️ Call IDs don't match - ignoring end call event")
            }
        }

        // Call cancelled handling
        socketManager.onCallCancelled { callId ->
            Log.d(TAG, "========================================")
            Log.d(TAG, "📞 CallManager: Call cancelled event received")
            Log.d(TAG, "Received callId: $callId")
            Log.d(TAG, "Current _callId.value: ${_callId.value}")
            Log.d(TAG, "Match: ${callId == _callId.value}")
            Log.d(TAG, "========================================")

            if (callId == _callId.value) {
                Log.d(TAG, "✅ Call IDs match - processing cancellation")
                // A server cancellation is not a local end, so the flag is cleared at once instead
                // of waiting for the delayed clear in resetCallState.
                isLocalCallEnd = false
                // Idle is set before the reset so that the reset's delayed step sees it and moves
                // on to Cancelled.
                _callState.value = CallState.Idle
                resetCallState()
            } else {
                Log.w(TAG, "⚠️ Call IDs don't match - ignoring cancellation event")
                Log.w(TAG, "This might be a stale cancellation or the call was already answered")
            }
        }
    }

    // ============================================
    // Public Methods - Volunteer Actions
    // ============================================

    fun answerCall(
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Both ids come from the socket incoming-call event, or from handleIncomingPush when the
        // push carried an attemptId.
        val currentSessionId = _sessionId.value
        val currentAttemptId = _attemptId.value

        // A missing id fails synchronously: error is set and onError is called, while callState
        // and the socket are left untouched.
        if (currentSessionId == null || currentAttemptId == null) {
            val errorMsg = "No call to answer (sessionId=$currentSessionId, attemptId=$currentAttemptId)"
            Log.e(TAG, errorMsg)
            _error.value = errorMsg
            onError(errorMsg)
            return
        }

        Log.d(TAG, "Answering call: sessionId=$currentSessionId, attemptId=$currentAttemptId")

        // Loading is set only in the success callback. The answered event also sets Loading, so
        // whichever arrives second writes the same value.
        socketManager.answerCall(
            sessionId = currentSessionId,
            attemptId = currentAttemptId,
            onSuccess = {
                Log.d(TAG, "Call answered successfully")
                _callState.value = CallState.Loading
                onSuccess()
            },
            onError = { error ->
                Log.e(TAG, "Failed to answer call: $error")
                _error.value = error
                _callState.value = CallState.Error(error)
                onError(error)
            }
        )
    }

    // ============================================
    // Public Methods - Call Actions
    // ============================================

    /**
     * Clean call cancellation
     */
    @Throws(JSONException::class)
    fun cancelCall() {
        val currentCallId = _callId.value
        if (currentCallId == null) {
            Log.w(TAG, "No call to cancel")
            // Even with nothing to send, the reset still clears stale session and attempt ids.
            resetCallState()
            return
        }

        Log.d(TAG, "Cancelling call locally: $currentCallId")
        // The flag is set before the request goes out, so any event handled afterwards sees a
        // local end.
        isLocalCallEnd = true

        // If this throws, the flag stays set and callState and the ids keep their values.
        socketManager.cancelCall(currentCallId)

        // Update UI immediately for responsive feel
        _callState.value = CallState.Idle

        // Clean up immediately
        resetCallState()
    }

    fun cancelCallRequest() {
        Log.d(TAG, "Cancelling call request, sessionId: ${_sessionId.value}")
        // The session id may still be null if no session-created event has arrived, and it is
        // passed on unchanged.
        socketManager.cancelCallRequest(_sessionId.value)
        _callState.value = CallState.Idle
        resetCallState()
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Clean call end with proper state management
     */
    fun endCall() {
        // Unlike cancelCall, this path does no reset when an id is present, so the ids stay until
        // the matching onCallEnded event resets them.
        val currentCallId = _callId.value
        if (currentCallId == null) {
            Log.w(TAG, "No call to end")
            resetCallState()
            return
        }

        Log.d(TAG, "Ending call locally: $currentCallId")
        // Set first so that the onCallEnded handler for this call leaves the Success set below in
        // place.
        isLocalCallEnd = true

        socketManager.endCall(currentCallId)
        _callState.value = CallState.Success

        // Let the callEnded callback handle cleanup
    }

    /**
     * Registers the listeners once per manager. resetCallState does not clear listenersSetup, so
     * later calls do nothing unless forceResetupListeners runs.
     */
    fun ensureListenersSetup() {
        if (!listenersSetup) {
            setupSocketListeners()
            listenersSetup = true
        }
    }

    /**
     * Force re-setup socket listeners after socket reconnection
     * This is called when the socket successfully reconnects
     */
    fun forceResetupListeners() {
        Log.d(TAG, "Force re-setting up socket listeners")
        // If setupSocketListeners throws, the flag stays false, so a later ensureListenersSetup
        // tries again.
        listenersSetup = false
        setupSocketListeners()
        listenersSetup = true
    }

    // ============================================
    // Public Methods - Participant Actions
    // ============================================

    val currentCallId: String? get() = _callId.value

    /**
     * Snapshot reads for callers that do not collect the flows.
     */
    val currentSessionId: Int? get() = _sessionId.value

    fun handleCancelledPush(callId: String) {
        Log.d(TAG, "Handling cancelled push: callId=$callId")

        // Uses the same id match as the socket cancellation but leaves isLocalCallEnd as it is, so
        // only the delayed reset clears the flag.
        if (callId == _callId.value) {
            _callState.value = CallState.Idle
            resetCallState()
            Log.d(TAG, "✅ Call cancelled from FCM push")
        } else {
            Log.w(TAG, "Cancelled call ID doesn't match current call")
        }
    }

    fun handleIncomingCall(callId: String, userId: Int, durationMinutes: Int) {
        Log.d(TAG, "Handling incoming call: callId=$callId, userId=$userId, duration=$durationMinutes")

        // Unlike the socket and push paths, this sets no session or attempt id, so answerCall and
        // rejectCall find no call unless those ids were already set.
        _callId.value = callId
        _userId.value = userId
        _durationMinutes.value = durationMinutes
        _callState.value = CallState.Ringing
    }

    fun handleIncomingPush(callId: String, userId: Int, durationMinutes: Int, attemptId: Int?) {
        Log.d(TAG, "Handling incoming push: callId=$callId, userId=$userId, duration=$durationMinutes, attemptId=$attemptId")

        // sessionId is filled only when callId parses as an Int, so "42" gives 42, and a
        // non-numeric id leaves the previous sessionId in place.
        _callId.value = callId
        _userId.value = userId
        _durationMinutes.value = durationMinutes

        // Best-effort mapping: in this app callId == sessionId.toString() (see incoming call listener).
        // Only set if callId is numeric.
        callId.toIntOrNull()?.let { parsedSessionId ->
            _sessionId.value = parsedSessionId
        } ?: run {
            Log.w(TAG, "⚠️ callId is not numeric, cannot map to sessionId: $callId")
        }

        // IMPORTANT: for fallback incoming calls (FCM), answering requires attemptId too.
        // Set it whenever present so volunteers can answer from the fallback UI.
        if (attemptId != null) {
            // Without an attemptId, any earlier value is kept, and answerCall fails with "No call
            // to answer" if there was none.
            _attemptId.value = attemptId
        } else {
            Log.w(TAG, "⚠️ No attemptId provided in FCM push for callId=$callId")
        }

        // Ringing is set even when the session or attempt id could not be filled.
        _callState.value = CallState.Ringing
        Log.d(TAG, "✅ Incoming call state updated from FCM push (sessionId=${_sessionId.value}, attemptId=${_attemptId.value})")
    }

    /**
     * Clean call rejection
     */
    fun rejectCall() {
        val currentSessionId = _sessionId.value
        val currentAttemptId = _attemptId.value

        // Unlike answerCall, a missing id here is only logged, and error and state stay unchanged.
        if (currentSessionId == null || currentAttemptId == null) {
            Log.w(TAG, "No call to reject (sessionId=$currentSessionId, attemptId=$currentAttemptId)")
            return
        }

        Log.d(TAG, "Rejecting call: sessionId=$currentSessionId, attemptId=$currentAttemptId")

        socketManager.rejectCall(currentSessionId, currentAttemptId)

        // Clean up state after rejection
        _callState.value = CallState.Idle
        resetCallState()
    }

    // ============================================
    // Public Methods - Utility
    // ============================================

    fun requestCall(
        durationMinutes: Int,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        Log.d(TAG, "Requesting call for $durationMinutes minutes")

        // Only requestCall checks the connection. The other actions send without checking.
        if (!socketManager.isConnected()) {
            val errorMsg = "Socket not connected"
            Log.e(TAG, errorMsg)
            _error.value = errorMsg
            onError(errorMsg)
            return
        }

        _callState.value = CallState.Ended
        // The duration is stored before the request, so it stays set even if the request fails.
        _durationMinutes.value = durationMinutes

        socketManager.requestCall(
            durationMinutes = durationMinutes,
            onSuccess = {
                Log.d(TAG, "Call request successful")
                _callState.value = CallState.Rejected
                onSuccess()
            },
            onError = { error ->
                Log.e(TAG, "Call request failed: $error")
                _error.value = error
                _callState.value = CallState.Error(error)
                onError(error)
            }
        )
    }


    // ============================================
    // Helper Methods
    // ============================================

    fun updateConnectionStatus(status: ConnectionStatus) {
        Log.d(TAG, "Connection status updated: $status")
        // resetCallState puts this back to Disconnected.
        _connectionStatus.value = status
    }

    /**
     * True from a local endCall or cancelCall until about 200 ms after the reset that follows, or
     * until a server cancellation clears it.
     */
    fun wasCallEndedLocally(): Boolean = isLocalCallEnd
}
