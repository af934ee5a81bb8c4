package com.dravinex.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cameranewvision.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.base.CameraFragment
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.render.env.RotateType
import com.jiangdg.ausbc.widget.AspectRatioTextureView
import com.jiangdg.ausbc.widget.IAspectRatio
import com.dravinex.camera.webrtc.AudioRoute
import com.dravinex.camera.webrtc.FrameConverter
import com.dravinex.camera.webrtc.WebRtcHelper
import com.dravinex.camera.webrtc.WebRtcManager
import com.dravinex.camera.webrtc.WebRtcView

import com.cameranewvision.databinding.FragmentUsbCameraBinding

import java.nio.ByteBuffer

import org.webrtc.EglBase
import org.webrtc.JavaI420Buffer
import org.webrtc.NV21Buffer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * USB camera fragment that streams frames from the USB camera to WebRTC via WebRtcHelper.
 */
class UsbCameraFragment : CameraFragment(), WebRtcView {

    private var _binding: FragmentUsbCameraBinding? = null
    /**
     * Throws NullPointerException before getRootView has bound the views or after onDestroyView
     * has cleared them. Use _binding where either can happen.
     */
    private val binding get() = _binding!!

    private val TAG = "UsbCameraFragment"

    
    // WebRTC helper for USB camera calls
    private var webRtcHelper: WebRtcHelper? = null
    private var isCallActive = false

    // Frame callback
    private var frameCount = 0

    // Current rotation in quarter turns (0=0°, 1=90°, 2=180°, 3=270°)
    private var currentRotation = 0
    
    // Handler for UI updates
    private val handler = Handler(Looper.getMainLooper())
    
    // Wake lock management
    private var wakeLock: PowerManager.WakeLock? = null

    // Track if we're in the initialization state
    private var isInitializing = false
    /**
     * Set in onDestroy. It is checked by every entry point that touches the UI or starts or ends a
     * call.
     */
    private var isDestroyed = false
    
    // Broadcast receiver for call ended notifications
    private val callEndedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.dravinex.camera.CALL_ENDED") {
                Log.d(TAG, "Received call ended broadcast from notification")
                endCall()
            }
        }
    }
    
    // Last received frame dimensions
    private var frameWidth = 640
    private var frameHeight = 480
    
    private var lastFrameTimestampNs: Long = 0
    
    /**
     * Periodic check to ensure local view remains visible during call.
     */
    private val localViewVisibilityChecker = object : Runnable {
        override fun run() {
            if (isAdded && _binding != null && isCallActive) {
                if (_binding!!.localVideoView.visibility != View.VISIBLE) {
                    Log.d(TAG, "Local view invisible, forcing visibility")
                    _binding!!.localVideoView.visibility = View.VISIBLE
                    _binding!!.localVideoView.setZOrderMediaOverlay(true)
                }
            }
            // Check every second
            handler.postDelayed(this, 1000)
        }
    }
    
    // Preview data callback that forwards raw camera frames to WebRTC
    private val previewDataCallback = object : IPreviewDataCallBack {
        override fun onPreviewData(
            data: ByteArray?,
            width: Int,
            height: Int,
            format: IPreviewDataCallBack.DataFormat
        ) {
            if (data == null) {
                Log.w(TAG, "Received null data in preview callback")
                return
            }

            // Always update frame dimensions
            frameWidth = width
            frameHeight = height

            if (frameCount++ % 100 == 0) {
                Log.d(TAG, "Received frame $frameCount: ${width}x${height}, format=$format")
            }

            // Process frame for WebRTC
            processFrameForWebRtc(data, width, height)
        }
    }
    
    // Callback for camera state changes
    override fun onCameraState(
        self: MultiCameraClient.ICamera,
        code: ICameraStateCallBack.State,
        msg: String?
    ) {
        // Guard: avoid UI updates using requireContext()/getString() when fragment is detaching/destroyed.
        if (isDestroyed || !isAdded || context == null) {
            Log.w(TAG, "onCameraState() called when fragment is not attached; state=$code, msg=$msg")
            return
        }
        when (code) {
            ICameraStateCallBack.State.OPENED -> {
                updateConnectionStatus(getString(R.string.status_usb_camera_ready_starting_call))

                // Add preview data callback to receive raw frames
                Log.d(TAG, "Camera opened, registering preview data callback")
                // Frames reach processFrameForWebRtc from here, but they are forwarded only once
                // isCallActive is true.
                addPreviewDataCallBack(previewDataCallback)

                // isCallActive will be set in startCall()
                if (_binding != null && isAdded) {
                    _binding!!.btnStartCall.visibility = View.GONE
                    // Schedule startCall after a short delay
                    handler.postDelayed({
                        startCall()
                    }, 500)
                }
            }
            ICameraStateCallBack.State.CLOSED -> {
                // If call is active and camera closed, end the call
                if (isCallActive && isAdded && _binding != null) {
                    endCall()
                }
                updateConnectionStatus(getString(R.string.status_camera_closed))
            }
            ICameraStateCallBack.State.ERROR -> {
                // If call is active and camera error, end the call
                if (isCallActive && isAdded && _binding != null) {
                    endCall()
                }
                updateConnectionStatus(
                    getString(R.string.status_camera_error_with_reason, msg ?: getString(R.string.status_unknown))
                )
            }
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }
    
    override fun getRootView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_usb_camera, container, false)
        // Bind every child view; the id of the first missing one is reported
        var missingId = R.id.btn_audio_output
        // run is inline, so the return root below leaves getRootView itself. Each return@run
        // leaves only this block, and reaching the throw means one lookup failed.
        run {
            val btnAudioOutput = view.findViewById<MaterialButton>(R.id.btn_audio_output)
                ?: return@run
            missingId = R.id.btn_end_call
            val btnEndCall = view.findViewById<MaterialButton>(R.id.btn_end_call)
                ?: return@run
            missingId = R.id.btn_mute_audio
            val btnMuteAudio = view.findViewById<MaterialButton>(R.id.btn_mute_audio)
                ?: return@run
            missingId = R.id.btn_start_call
            val btnStartCall = view.findViewById<ExtendedFloatingActionButton>(R.id.btn_start_call)
                ?: return@run
            missingId = R.id.btn_toggle_camera
            val btnToggleCamera = view.findViewById<FloatingActionButton>(R.id.btn_toggle_camera)
                ?: return@run
            missingId = R.id.call_controls_group
            // This group only has to exist in the layout. It is not passed to the binding.
            view.findViewById<LinearLayout>(R.id.call_controls_group) ?: return@run
            missingId = R.id.camera_view_container
            val cameraViewContainer = view.findViewById<FrameLayout>(R.id.camera_view_container)
                ?: return@run
            missingId = R.id.connection_status
            val connectionStatus = view.findViewById<TextView>(R.id.connection_status)
                ?: return@run
            missingId = R.id.local_video_view
            val localVideoView = view.findViewById<SurfaceViewRenderer>(R.id.local_video_view)
                ?: return@run
            missingId = R.id.remote_video_view
            val remoteVideoView = view.findViewById<SurfaceViewRenderer>(R.id.remote_video_view)
                ?: return@run
            // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
            val root = view as ConstraintLayout
            _binding = FragmentUsbCameraBinding(
                root,
                btnAudioOutput,
                btnEndCall,
                btnMuteAudio,
                btnStartCall,
                btnToggleCamera,
                cameraViewContainer,
                connectionStatus,
                localVideoView,
                remoteVideoView
            )
            return root
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize wake lock first
        initializeWakeLock()

        setupWebRtcUI()
        initializeWebRtc()
    }
    
    override fun getCameraView(): IAspectRatio {
        return AspectRatioTextureView(requireContext())
    }
    
    override fun getCameraViewContainer(): ViewGroup {
        // Without a binding, the camera view goes into a new FrameLayout that is not part of this
        // fragment's layout.
        return _binding?.cameraViewContainer ?: FrameLayout(requireContext())
    }
    
    override fun getCameraRequest(): CameraRequest {
        return CameraRequest.Builder()
            .setPreviewWidth(640)
            .setPreviewHeight(480)
            .setRenderMode(CameraRequest.RenderMode.OPENGL)
            .setDefaultRotateType(RotateType.ANGLE_0)
            .setAudioSource(CameraRequest.AudioSource.SOURCE_AUTO)
            .setRawPreviewData(true) // Enable raw preview data callback
            .create()
    }

    /**
     * Converts a raw camera frame into a WebRTC buffer and feeds it to the USB WebRTC manager.
     * Frames with at least two bytes per pixel are treated as YUYV, smaller ones as NV21.
     */
    private fun processFrameForWebRtc(data: ByteArray, width: Int, height: Int) {
        // The field is read once so the null check and later use see the same helper.
        val helper = webRtcHelper
        if (helper == null || !isCallActive) return
        val usbManager = helper.usbWebRtcManager
        if (usbManager == null) {
            // Throttles this warning to frames whose count is a multiple of 60.
            if (frameCount % 60 == 0) {
                Log.w(TAG, "USB WebRTC manager not available, frame #$frameCount")
            }
            return
        }
        try {
            val pixelCount = width * height
            // A frame holding at least two bytes per pixel is treated as YUYV. At 640x480 that
            // means 307200 pixels and at least 614400 bytes; anything shorter goes down the NV21
            // path.
            val buffer: VideoFrame.Buffer = if (data.size >= pixelCount * 2) {
                val planes = FrameConverter.convertYUYVToI420(data, width, height)
                // I420 planes use a luma stride of width and a chroma stride of width / 2. For 640
                // wide that is 640 and 320. With an odd width the chroma stride rounds down. The
                // planes are copied into direct buffers, as wrap accepts no other kind. The null
                // release callback leaves them to the garbage collector.
                JavaI420Buffer.wrap(
                    width, height,
                    ByteBuffer.allocateDirect(planes.first.size).put(planes.first).apply { rewind() }, width,
                    ByteBuffer.allocateDirect(planes.second.size).put(planes.second).apply { rewind() }, width / 2,
                    ByteBuffer.allocateDirect(planes.third.size).put(planes.third).apply { rewind() }, width / 2,
                    null
                )
            } else {
                // A frame of exactly width*height*3/2 bytes is already NV21-sized and is passed
                // through untouched. At 640x480 that is 460800 bytes. Any other size is converted
                // first.
                val nv21 = if (data.size != pixelCount * 3 / 2) {
                    FrameConverter.convertToNV21(data, width, height)
                } else {
                    data
                }
                NV21Buffer(nv21, width, height, null)
            }
            // Quarter turns become degrees: 1 gives 90 and 3 gives 270. The modulo wraps 4 back to
            // 0.
            val rotation = currentRotation * 90 % 360
            // The extra reference taken here is dropped again by the release() after the frame has
            // been fed.
            buffer.retain()
            // The timestamp is taken when the frame is fed, not when the camera captured it.
            usbManager.feedVideoFrame(VideoFrame(buffer, rotation, System.nanoTime()))
            if (frameCount % 300 == 0) {
                Log.d(TAG, "Processed $frameCount frames for WebRTC, current rotation: $rotation\u00b0")
            }
            buffer.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error processing frame for WebRTC: ${e.message}", e)
        }
    }
    
    private fun setupWebRtcUI() {
        binding.btnStartCall.setOnClickListener { startCall() }
        binding.btnMuteAudio.setOnClickListener {
            Log.d(TAG, "Mute button clicked")
            toggleAudio()
        }
        binding.btnAudioOutput.setOnClickListener { changeAudioOutput() }
        binding.btnEndCall.setOnClickListener { endCall() }
        // Camera toggle not available for USB camera during call
        binding.btnToggleCamera.visibility = View.GONE
        // toggleCamera() is empty in this class, so this listener does nothing even if the button
        // is shown.
        binding.btnToggleCamera.setOnClickListener { toggleCamera() }
    }

    /**
     * Change audio output between USB, Speakerphone, and Earpiece
     */
    fun changeAudioOutput() {
        Log.d(TAG, "Audio output button clicked")
        val manager: WebRtcManager? = webRtcHelper?.usbWebRtcManager
        if (manager != null) {
            val newRoute = manager.cycleAudioOutput()
            Log.d(TAG, "Audio output changed to: $newRoute")

            // Update button text based on new route
            val newLabel = when (newRoute) {
                AudioRoute.USB_AUDIO -> getString(R.string.audio_output_usb)
                AudioRoute.SPEAKERPHONE -> getString(R.string.audio_output_speaker)
                AudioRoute.EARPIECE -> getString(R.string.audio_output_earpiece)
            }
            binding.btnAudioOutput.text = newLabel
        } else {
            Log.w(TAG, "Cannot change audio output: UsbWebRtcManager is null")
        }
    }
    
    private fun initializeWebRtc() {
        // Use USB-specific WebRTC manager
        webRtcHelper = WebRtcHelper(requireContext(), this, true)
        
        // Acquire wake lock as soon as the fragment is ready, before the camera opens
        Log.d(TAG, "Fragment ready, acquiring wake lock preemptively")
        acquireWakeLock()
        
        // Register broadcast receiver for call ended notifications
        val filter = IntentFilter("com.dravinex.camera.CALL_ENDED")
        // Registered when the view is created and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(callEndedReceiver, filter)
        Log.d(TAG, "Broadcast receiver registered")
        
        // Start foreground service for background operation
        Log.d(TAG, "Starting foreground service for background operation")
        try {
            // startCall starts the service again. A failure at either point is only logged.
            CallForegroundService.start(
                requireContext(),
                getString(R.string.call_type_usb_camera)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Foreground service failed to start: ${e.message}")
        }
        
        updateConnectionStatus(getString(R.string.status_select_usb_camera))
    }
    
    fun startCall() {
        // Guard against starting calls while fragment is closing or after being destroyed
        if (isDestroyed) {
            Log.w(TAG, "startCall() ignored: fragment destroyed")
            return
        }
        if (webRtcHelper == null) {
            Log.e(TAG, "Cannot start call: WebRTC helper is null")
            return
        }

        Log.d(TAG, "startCall() called - starting USB camera call")

        // Acquire wake lock at the start of the call
        acquireWakeLock()

        // Start foreground service
        try {
            CallForegroundService.start(requireContext(), getString(R.string.call_type_usb_camera))
        } catch (e: Exception) {
            Log.w(TAG, "Foreground service failed, wake lock will keep device awake: ${e.message}")
        }

        // Make video view containers visible on the main thread
        Handler(Looper.getMainLooper()).post {
            if (_binding != null && isAdded && !isDestroyed) {
                binding.localVideoView.visibility = View.VISIBLE
                binding.remoteVideoView.visibility = View.VISIBLE
                // Ensure local video is on top for preview
                binding.localVideoView.setZOrderMediaOverlay(true)
                Log.d(TAG, "Video view containers made visible, waiting for WebRTC initialization")
            }
        }

        // Start checking for view visibility
        handler.post(localViewVisibilityChecker)

        // Verify UsbWebRtcManager initialization
        if (webRtcHelper?.usbWebRtcManager == null) {
            Log.w(TAG, "USB WebRTC manager not available")
        } else {
            Log.d(TAG, "USB WebRTC manager is ready")
        }

        // Initialize WebRTC - no endpoint needed
        isInitializing = true
        webRtcHelper?.initializeWebRtcAndJanus()
        isInitializing = false
        // Set once WebRTC is initialized: until then processFrameForWebRtc drops the frames, so the
        // camera's thread does not set up the video source and local view at the same time.
        isCallActive = true
    }
    
    override fun toggleAudio(): Boolean {
        Log.d(TAG, "toggleAudio() called, webRtcHelper=$webRtcHelper")
        // A missing helper counts as audio disabled, so the button shows the unmute label.
        val isEnabled = webRtcHelper?.toggleAudio() ?: false
        Log.d(TAG, "toggleAudio() result: isEnabled=$isEnabled")

        // Update mute button label based on new state
        if (_binding != null && isAdded) {
            Log.d(TAG, "Updating mute button label: isEnabled=$isEnabled")
            binding.btnMuteAudio.text = if (isEnabled) {
                getString(R.string.btn_mute_audio)
            } else {
                getString(R.string.btn_unmute_audio)
            }
        } else {
            Log.w(TAG, "Cannot update mute button: binding null or fragment not added")
        }
        return isEnabled
    }

    override fun toggleCamera() {}
    
    fun endCall() {
        if (isDestroyed) {
            Log.d(TAG, "endCall() ignored: fragment already destroyed")
            return
        }
        Log.d(TAG, "endCall() called, isInitializing=$isInitializing, isCallActive=$isCallActive")

        // Log analytics event
        requireContext().logAnalyticsEvent("call_end_clicked", emptyMap())
        // Cleared first so that processFrameForWebRtc stops forwarding frames and the visibility
        // checker stops forcing the local view visible.
        isCallActive = false
        // The activity is captured before teardown so the navigation below can still use it.
        val mainActivity = activity as? MainActivity

        // Stop foreground service
        try {
            CallForegroundService.stop(requireContext())
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping foreground service: ${e.message}")
        }

        // Release wake lock and clear screen-on flag
        releaseWakeLock()

        // Stop periodic checks
        handler.removeCallbacks(localViewVisibilityChecker)

        // End the currently active call stream (instead of fully releasing WebRTC)
        webRtcHelper?.endCall()

        // Navigate back immediately.
        if (isAdded && !isDestroyed) {
            // Navigation happens only while this fragment is still attached.
            mainActivity?.onBackPressed()
        }
    }
    
    private fun initializeWakeLock() {
        try {
            val powerManager = requireContext().getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "CameraDraviNex::UsbCallWakeLock"
            )
            // Because the lock is not reference-counted, a single release() frees it however many
            // times it was acquired.
            wakeLock?.setReferenceCounted(false)
            Log.d(TAG, "Wake lock initialized with SCREEN_DIM_WAKE_LOCK for Android 9+ compatibility")

            // Add FLAG_KEEP_SCREEN_ON to prevent screen timeout
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Log.d(TAG, "Window flag FLAG_KEEP_SCREEN_ON added")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing wake lock: ${e.message}", e)
        }
    }

    private fun acquireWakeLock() {
        try {
            Log.d(TAG, "acquireWakeLock() called, wakeLock=$wakeLock, isHeld=${wakeLock?.isHeld}")

            // Re-create wake lock if null
            if (wakeLock == null) {
                Log.e(TAG, "Wake lock is null! Reinitializing...")
                initializeWakeLock()
            }

            // acquireWakeLock runs from both initializeWebRtc and startCall. When the lock is
            // already held, the later call returns here without acquiring again.
            if (wakeLock?.isHeld == true) {
                Log.d(TAG, "Wake lock already held")
                return
            }

            // Acquire with maximum 10 hours timeout (safety)
            wakeLock?.acquire(36000000L)
            Log.d(TAG, "✓ Wake lock ACQUIRED successfully! isHeld=${wakeLock?.isHeld}")
        } catch (e: Exception) {
            Log.e(TAG, "✗ CRITICAL ERROR acquiring wake lock: ${e.message}", e)
            e.printStackTrace()
        }
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                    Log.d(TAG, "Wake lock released")
                }
            }
            // Remove FLAG_KEEP_SCREEN_ON
            if (isAdded) {
                requireActivity().window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(TAG, "Window flag FLAG_KEEP_SCREEN_ON removed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing wake lock: ${e.message}", e)
        }
    }
    
    
    override fun updateConnectionStatus(status: String) {
        // The posted block checks the state again because the fragment may be torn down before it
        // runs.
        if (isDestroyed || !isAdded) return
        
        // Ensure UI updates occur on main thread
        Handler(Looper.getMainLooper()).post {
            if (_binding != null && isAdded && !isDestroyed) {
                binding.connectionStatus.text = status
                binding.connectionStatus.visibility = View.VISIBLE
            }
        }
    }

    /**
     * WebRtcView interface implementation methods
     */
    override fun showVideoViews() {
        // Guard: only proceed if fragment is alive and attached
        if (isDestroyed || !isAdded) {
            Log.w(TAG, "showVideoViews() ignored: fragment destroyed or not added")
            return
        }

        // Move UI work to main thread
        Handler(Looper.getMainLooper()).post {
            // This re-check is needed because the state can change between posting and running.
            if (_binding != null && isAdded && !isDestroyed) {
                binding.localVideoView.visibility = View.VISIBLE
                binding.remoteVideoView.visibility = View.VISIBLE
                binding.localVideoView.setZOrderMediaOverlay(true)
                if (webRtcHelper?.usbWebRtcManager != null) {
                    Log.d(TAG, "WebRTC manager ready, showing video views")
                    webRtcHelper?.showVideoViews()
                } else {
                    Log.w(TAG, "WebRTC manager not initialized yet, will show views after initialization")
                }
            } else {
                Log.w(TAG, "showVideoViews() skipped: binding null or fragment not ready")
            }
        }
    }

    override fun hideRemoteVideo() {
        // The last remote frame is cleared so it is not shown when the view becomes visible again.
        _binding?.remoteVideoView?.clearImage()
        _binding?.remoteVideoView?.visibility = View.GONE
    }

    override fun showRemoteVideo() {
        _binding?.remoteVideoView?.visibility = View.VISIBLE
    }

    override fun initRemoteRenderer(context: EglBase.Context) {
        _binding?.remoteVideoView?.let {
            it.init(context, null)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            it.setEnableHardwareScaler(true)
            it.setZOrderOnTop(false)
        } ?: run {
            // Renderers can only be initialised between getRootView and onDestroyView.
            throw IllegalStateException("Fragment view is destroyed")
        }
    }

    override fun getLocalVideoView(): SurfaceViewRenderer {
        return _binding?.localVideoView ?: run {
            throw IllegalStateException("Fragment view is destroyed")
        }
    }

    override fun getRemoteVideoSink(): VideoSink {
        return _binding?.remoteVideoView ?: run {
            throw IllegalStateException("Fragment view is destroyed")
        }
    }

    override fun getGravity(): Int = Gravity.CENTER

    override fun onRemoteCallEnded() {
        Log.d(TAG, "onRemoteCallEnded() - volunteer ended the call, cleaning up")
        // endCall may already have run from the broadcast, the camera CLOSED or ERROR state, or
        // the button. The isCallActive check keeps it from running twice.
        if (!isDestroyed && isCallActive) {
            endCall()
        } else {
            Log.d(TAG, "onRemoteCallEnded() ignored: already destroyed or call not active")
        }
    }
    
    override fun onResume() {
        super.onResume()
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "call_usb")
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
        // Re-add preview data callback if camera is open
        if (isCameraOpened()) {
            Log.d(TAG, "Camera is open on resume, re-registering callback")
            // The preview callback is registered again on every resume while the camera is open.
            addPreviewDataCallBack(previewDataCallback)
        }
        
        // Resume periodic checks if call is active
        if (isCallActive) {
            // Restarts the checker that onPause removed, but only during a call.
            handler.post(localViewVisibilityChecker)
        }
        
        // Ensure video views are visible on resume
        if (webRtcHelper != null) {
            webRtcHelper?.showVideoViews()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Don't stop call on pause, but stop periodic checks
        handler.removeCallbacks(localViewVisibilityChecker)
    }
    
    override fun onStop() {
        Log.d(TAG, "onStop() called - preparing for camera cleanup")

        // Mark as not active, so the camera closing in super.onStop does not end the call. The
        // camera opens again on return, and its OPENED state starts the call again.
        isCallActive = false

        // Add delay before onStop executes to let pending operations complete
        try {
            // Block briefly to allow any pending callbacks/operations to complete
            Thread.sleep(300)
            Log.d(TAG, "Pre-stop delay completed, proceeding with stop")
        } catch (e: InterruptedException) {
            Log.w(TAG, "Pre-stop delay interrupted: ${e.message}")
        }

        // Call parent onStop
        super.onStop()
    }
    
    override fun onDestroyView() {
        // Release SurfaceViewRenderers before the view is destroyed
        try {
            if (_binding != null) {
                // The renderers are released before super.onDestroyView. _binding is cleared
                // afterwards, so the view getters below throw from then on.
                binding.localVideoView.release()
                binding.remoteVideoView.release()
                Log.d(TAG, "SurfaceViewRenderers released in onDestroyView()")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing SurfaceViewRenderers in onDestroyView: ${e.message}")
        }

        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        isDestroyed = true
        Log.d(TAG, "onDestroy() called")

        // Unregister broadcast receiver
        try {
            // requireContext() throws if the fragment is already detached, and the catch absorbs
            // that.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(callEndedReceiver)
            Log.d(TAG, "Broadcast receiver unregistered")
        } catch (e: Exception) {
            Log.w(TAG, "Error unregistering receiver: ${e.message}")
        }

        // Stop periodic checks immediately
        handler.removeCallbacks(localViewVisibilityChecker)

        // Stop any pending callbacks to prevent stale operations
        handler.removeCallbacksAndMessages(null)

        // Release wake lock
        releaseWakeLock()
        // The call service goes with the screen, however the screen was left
        CallForegroundService.stop(requireContext())
        // Release WebRTC helper
        webRtcHelper?.releaseWebRtcAndJanus()

        // Clear binding to prevent stale reference
        _binding = null

        // Call parent onDestroy
        try {
            // Any exception from the base class teardown is logged instead of propagating.
            super.onDestroy()
            Log.d(TAG, "Parent onDestroy completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error in parent onDestroy: ${e.message}", e)
        }
    }
}
