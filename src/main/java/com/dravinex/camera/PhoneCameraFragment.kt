package com.dravinex.camera

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cameranewvision.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.dravinex.camera.models.UserRole
import com.dravinex.camera.webrtc.WebRtcHelper
import com.dravinex.camera.webrtc.WebRtcView

import ice.PreferencesManager

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Screen for a phone-camera call. It implements WebRtcView so that WebRtcHelper can drive the
 * renderers, status text and call end. The fragment owns the wake lock, the foreground service and
 * the call-ended receiver for the call's lifetime.
 */
class PhoneCameraFragment : Fragment(), WebRtcView {
    
    @JvmField val TAG = "PhoneCameraFragment"
    
    @JvmField val handler = Handler(Looper.getMainLooper())
    
    lateinit var binding: com.cameranewvision.databinding.FragmentPhoneCameraBinding
    
    /**
     * Polls every 3 s and sets the local preview's visibility from the current role and
     * bidirectional setting, so a change to that preference takes effect mid-call. Non-volunteers
     * always see it; volunteers only when bidirectional is enabled. Errors are only logged, so the
     * loop keeps running.
     */
    private val localViewVisibilityChecker = object : Runnable {
        override fun run() {
            if (::binding.isInitialized) {
                try {
                    val userRole = PreferencesManager.getInstance(requireContext()).getRole()
                    val shouldBeVisible: Boolean = if (userRole == UserRole.VOLUNTEER) {
                        PreferencesManager.getInstance(requireContext()).isVolunteerBidirectionalEnabled()
                    } else true
                    if (shouldBeVisible && binding.localVideoView.visibility != View.VISIBLE) {
                        binding.localVideoView.visibility = View.VISIBLE
                        // The local SurfaceView must be drawn as a media overlay, or the remote
                        // SurfaceView can cover it.
                        binding.localVideoView.setZOrderMediaOverlay(true)
                    } else if (!shouldBeVisible && binding.localVideoView.visibility != View.GONE) {
                        binding.localVideoView.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "localViewVisibilityChecker(background) error: ${e.message}")
                }
            }
            // Reprogramar solo si seguimos vivos.
            if (!isDestroyed && isAdded) {
                // The checker reschedules only while the fragment is attached and not destroyed.
                // onPause and onDestroy also remove it explicitly.
                handler.postDelayed(this, 3000)
            }
        }
    }
    
    private var wakeLock: PowerManager.WakeLock? = null
    
    // WebRTC Helper
    private var webRtcHelper: WebRtcHelper? = null
    
    // Transformable video renderer for rotation/zoom
    private var currentRotation = 0f
    private var currentZoom = 1.0f
    /**
     * Set first thing in onDestroy. Callbacks that arrive afterwards check it and do nothing.
     */
    private var isDestroyed = false // Flag to prevent operations after destruction
    /**
     * True only while initializeWebRtcAndJanus runs synchronously. endCall logs it to show whether
     * the call ended during setup.
     */
    private var isInitializing = false // Flag to detect if call ended during initialization
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = com.cameranewvision.databinding.FragmentPhoneCameraBinding.inflate(
            inflater, container, false
        )
        
        // Inicializar WebRTC Helper
        webRtcHelper = WebRtcHelper(inflater.context, this)
        
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Inicializar wake lock (PowerManager) y el flag de pantalla encendida
        initializeWakeLock()
        
        // Inicializar componentes
        initializeUI()
        initVideoRenderers()
        
        // Iniciar verificación periódica de visibilidad
        handler.post(localViewVisibilityChecker)
        
        // Iniciar llamada
        Log.d(TAG, "Fragment ready, acquiring wake lock preemptively")
        // initializeWakeLock must run before this. If the lock is still null here, acquireWakeLock
        // retries the creation.
        acquireWakeLock()
        
        // Registrar receptor de eventos
        val intentFilter = IntentFilter("com.dravinex.camera.CALL_ENDED")
        // Unregistered in onDestroy, because the receiver keeps a reference to this fragment.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(callEndedReceiver, intentFilter)
        Log.d(TAG, "Broadcast receiver registered")
        
        // Start foreground service for background operation
        Log.d(TAG, "Starting foreground service for background operation")
        // A failure to start the service is only logged. The wake lock acquired above still keeps
        // the device awake.
        try {
            CallForegroundService.start(
                requireContext(),
                getString(R.string.call_type_phone_camera)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Foreground service failed to start: ${e.message}")
        }
        
        // Inicializar WebRTC y Janus
        isInitializing = true
        webRtcHelper?.initializeWebRtcAndJanus()
        isInitializing = false
    }
    
    private fun initVideoRenderers() {
        try {
            // Configurar la vista de video local
            binding.localVideoView.setZOrderMediaOverlay(true)
            // Stays hidden until the visibility checker or showVideoViews decides it should be
            // shown.
            binding.localVideoView.visibility = View.GONE // Hidden by default
            
            // Ocultar la vista de video remoto inicialmente
            binding.remoteVideoView.visibility = View.GONE
            
            Log.d(TAG, "Video renderers configured")
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring renderers: ${e.message}")
        }
    }
    
    private fun initializeUI() {
        // Configurar listeners para los botones
        binding.btnMuteAudio.setOnClickListener { 
            toggleAudio()
        }
        
        binding.btnSpeaker.setOnClickListener { 
            cycleAudioOutput()
        }
        
        binding.btnEndCall.setOnClickListener {
            endCall()
        }
        
        binding.btnToggleCamera.setOnClickListener { 
            toggleCamera()
        }
        
        // Configurar sliders de rotación y zoom (solo visibles para voluntarios)
        setupVideoAdjustmentSliders()
        
        // Configurar visibilidad del botón de cámara para voluntarios cuando bidireccional está deshabilitado
        val preferencesManager = PreferencesManager.getInstance(requireContext())
        val userRole = preferencesManager.getRole()
        val volunteerBidirectionalDisabled = userRole == UserRole.VOLUNTEER && 
            !preferencesManager.isVolunteerBidirectionalEnabled()
        
        // Ocultar botón de cambio de cámara cuando es voluntario y bidireccional está deshabilitado
        binding.btnToggleCamera.visibility = if (volunteerBidirectionalDisabled) View.GONE else View.VISIBLE
        
        // Estado inicial de conexión
        updateConnectionStatus(getString(R.string.status_disconnected))
    }
    
    private fun setupVideoAdjustmentSliders() {
        val preferencesManager = PreferencesManager.getInstance(requireContext())
        val userRole = preferencesManager.getRole()
        
        // Mostrar sliders solo para voluntarios
        if (userRole == UserRole.VOLUNTEER) {
            // Only the containers depend on the role. The listeners below are attached for every
            // role.
            binding.rotationSliderContainer.visibility = View.VISIBLE
            binding.zoomSliderContainer.visibility = View.VISIBLE
            Log.d(TAG, "Video adjustment sliders shown for volunteer")
        }
        
        // Slider de zoom (1.0 = 100%, rango: 1.0 a 3.0)
        binding.sliderZoom.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                // Linear map from progress to scale: 0 -> 1.0x, 50 -> 2.0x, 100 -> 3.0x.
                val zoom = 1.0f + (progress / 100f) * 2.0f // Convertir 0-100 a 1.0-3.0
                applyVideoZoom(zoom)
            }
            
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        // Slider de rotación (0-360 grados)
        binding.sliderRotation.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress value is used directly as degrees, so the range is whatever maximum
                // the slider has.
                val rotation = progress.toFloat()
                applyVideoRotation(rotation)
            }
            
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
    }
    
    /**
     * Rotation goes on the video view and scale goes on its container, so the zoom enlarges the
     * already rotated picture. Pivots are recomputed from the current size on every call. Before
     * layout, width and height are 0, which puts the pivot at the top-left corner.
     */
    private fun applyVideoTransformation() {
        // Rotación sobre la vista de video remoto
        binding.remoteVideoView.apply {
            pivotX = width / 2f
            pivotY = height / 2f
            rotation = currentRotation
        }
        
        // Zoom sobre el contenedor del video remoto
        binding.remoteVideoContainer.apply {
            pivotX = width / 2f
            pivotY = height / 2f
            scaleX = currentZoom
            scaleY = currentZoom
        }
    }
    
    /**
     * Aplicar rotación al video
     */
    fun applyVideoRotation(rotation: Float) {
        currentRotation = rotation
        applyVideoTransformation()
        Log.d(TAG, "Video rotation applied: ${rotation}°")
    }
    
    /**
     * Aplicar zoom al video
     */
    fun applyVideoZoom(zoom: Float) {
        currentZoom = zoom
        applyVideoTransformation()
        Log.d(TAG, "Video zoom applied: ${zoom}x")
    }
    
    // Interfaz WebRtcView
    override fun initRemoteRenderer(eglContext: EglBase.Context) {
        // The view must be initialized with the EGL context before it can receive frames. A
        // missing binding throws rather than silently dropping video.
        if (!::binding.isInitialized) throw IllegalStateException("Fragment binding not initialized")
            binding.remoteVideoView.init(eglContext, null)
            binding.remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
    }
    
    override fun showRemoteVideo() {
        if (!::binding.isInitialized) return
        binding.remoteVideoView.visibility = View.VISIBLE
    }
    
    override fun hideRemoteVideo() {
        if (!::binding.isInitialized) return
        // Clearing the image keeps the last frame from reappearing when the view is shown again.
        binding.remoteVideoView.clearImage()
        binding.remoteVideoView.visibility = View.GONE
    }
    
    override fun getLocalVideoView(): SurfaceViewRenderer {
        if (!::binding.isInitialized) throw IllegalStateException("Fragment binding not initialized")
        return binding.localVideoView
    }
    
    override fun getRemoteVideoSink(): org.webrtc.VideoSink {
        if (!::binding.isInitialized) throw IllegalStateException("Fragment binding not initialized")
        return binding.remoteVideoView
    }
    
    override fun onRemoteCallEnded() {
        Log.d(TAG, "onRemoteCallEnded() - remote party ended the call, cleaning up")
        if (isDestroyed) {
            Log.d(TAG, "onRemoteCallEnded() ignored: already destroyed")
            return
        }
        // Simply clean up the local side, the remote has already ended the call
        endCall()
    }
    
    /**
     * The update is posted to the main looper so it runs on the UI thread whatever thread calls
     * it. isDestroyed is checked again inside the post because the fragment may be destroyed
     * before the post runs.
     */
    override fun updateConnectionStatus(status: String) {
        if (isDestroyed || !isAdded) return
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed) return@post
            if (::binding.isInitialized) {
                binding.connectionStatus.text = status
                binding.connectionStatus.visibility = View.VISIBLE
            }
        }
    }
    
    // ============== UI Event Handlers ==============
    
    /**
     * Handle end call button click
     */
    fun endCall() {
        // Later calls, such as a remote end arriving after the local one, return here once the
        // fragment is destroyed.
        if (isDestroyed) {
            Log.d(TAG, "endCall() ignored: fragment already destroyed")
            return
        }
        Log.d(TAG, "endCall() called, isInitializing=$isInitializing")
        
        // Track end call clicked event
        requireContext().logAnalyticsEvent("call_end_clicked", emptyMap())
        
        // Capturar activity ANTES de cualquier operación que pueda desconectar el fragment
        val mainActivity = activity as? MainActivity
        
        // Stop foreground service
        try {
            CallForegroundService.stop(requireContext())
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping foreground service: ${e.message}")
        }
        
        releaseWakeLock()
        
        // Remover el callback del handler para evitar que siga ejecutándose
        handler.removeCallbacks(localViewVisibilityChecker)
        
        // Notify WebRtcHelper to end the call
        webRtcHelper?.endCall()
        
        // ============== Navegar hacia atrás usando MainActivity ==============
        if (isAdded && !isDestroyed && mainActivity != null) {
            // Navigating back pops this fragment, which leads to onDestroy. Every call cleanup
            // step above must therefore come before it.
            mainActivity.onBackPressed()
        }
    }
    
    /**
     * Handle toggle audio button click (mute/unmute)
     */
    override fun toggleAudio(): Boolean {
        // A null helper yields false, so the button shows the muted icon.
        val isEnabled = webRtcHelper?.toggleAudio() ?: false
        
        // Update button icon
        binding.btnMuteAudio.setImageResource(
            if (isEnabled) android.R.drawable.ic_btn_speak_now else android.R.drawable.ic_lock_silent_mode
        )
        
        return isEnabled
    }
    
    private val callEndedReceiver = CallEndedReceiver(this)
    
    override fun showVideoViews() {
        // Comprobación más robusta para evitar llamadas si el fragment fue destruido
        if (isDestroyed || !isAdded) {
            Log.w(TAG, "showVideoViews() ignored: fragment destroyed or not added")
            return
        }
        // Runs on the main thread. Acquiring the wake lock again is a no-op if it is already held.
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed || !::binding.isInitialized) {
                Log.w(TAG, "showVideoViews() ignored: fragment destroyed or binding not initialized")
                return@post
            }

            Log.d(TAG, "showVideoViews() called - starting call")
            acquireWakeLock() // Acquire wake lock proactively
            try {
                CallForegroundService.start(
                    requireContext(),
                    getString(R.string.call_type_phone_camera)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Foreground service failed, wake lock will keep device awake: ${e.message}")
            }

            // Only show local view if bidirectional communication is enabled or for non-volunteers
            val preferencesManager = PreferencesManager.getInstance(requireContext())
            val userRole = preferencesManager.getRole()
            if (userRole != UserRole.VOLUNTEER || preferencesManager.isVolunteerBidirectionalEnabled()) {
                binding.localVideoView.visibility = View.VISIBLE
                binding.localVideoView.setZOrderMediaOverlay(true)
                Log.d(TAG, "Local video view shown (bidirectional enabled or not volunteer)")
            } else {
                binding.localVideoView.visibility = View.GONE
                Log.d(TAG, "Local video view hidden (volunteer with bidirectional disabled)")
            }

            binding.remoteVideoView.visibility = View.VISIBLE
            if (preferencesManager.getRole() == UserRole.VOLUNTEER) {
                binding.rotationSliderContainer.visibility = View.VISIBLE
                binding.zoomSliderContainer.visibility = View.VISIBLE
                Log.d(TAG, "Video adjustment sliders shown for volunteer")
            }
            webRtcHelper?.showVideoViews()
        }
    }
    
    /**
     * Initialize the wake lock for this fragment and keep the screen on
     */
    private fun initializeWakeLock() {
        try {
            val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment the lock is acquired.
            @Suppress("DEPRECATION")
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or 
                PowerManager.ACQUIRE_CAUSES_WAKEUP, 
                "CameraDraviNex::PhoneCallWakeLock"
            )
            // Set reference counting to false so release always works
            wakeLock?.setReferenceCounted(false)
            Log.d(TAG, "Wake lock initialized with SCREEN_DIM_WAKE_LOCK for Android 9+ compatibility")
            // Also add flag to window
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            Log.d(TAG, "Window flag FLAG_KEEP_SCREEN_ON added")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing wake lock: ${e.message}", e)
        }
    }
    
    /**
     * Acquire the wake lock to keep the device awake
     */
    private fun acquireWakeLock() {
        // The timeout is 10 * 60 * 60 * 1000 = 36,000,000 ms. The lock releases itself after that
        // even if releaseWakeLock is never called.
        try {
            Log.d(TAG, "acquireWakeLock() called, wakeLock=$wakeLock, isHeld=${wakeLock?.isHeld}")
            
            // If wake lock is null, reinitialize it
            if (wakeLock == null) {
                Log.e(TAG, "Wake lock is null! Reinitializing...")
                initializeWakeLock()
            }
            
            // Only acquire if not already held
            if (wakeLock?.isHeld != true) {
                // Acquire with a 10-hour timeout as a safety measure
                // Use ACQUIRE_CAUSES_WAKEUP to ensure device wakes up if sleeping
                wakeLock?.acquire(10 * 60 * 60 * 1000L)
                Log.d(TAG, "✓ Wake lock ACQUIRED successfully! isHeld=${wakeLock?.isHeld}")
            } else {
                Log.d(TAG, "Wake lock already held")
            }
        } catch (e: Exception) {
            Log.e(TAG, "✗ CRITICAL ERROR acquiring wake lock: ${e.message}", e)
            e.printStackTrace()
        }
    }
    
    /**
     * Release the wake lock when it's no longer needed
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d(TAG, "Wake lock released")
            }
            // Also clear the window flag
            if (isAdded) {
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(TAG, "Window flag FLAG_KEEP_SCREEN_ON removed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing wake lock: ${e.message}", e)
        }
    }
    
    /**
     * Handle cycle audio output button click (Speaker/Earpiece/USB)
     */
    fun cycleAudioOutput() {
        val newRoute = webRtcHelper?.cycleAudioOutput()
        newRoute?.let {
            // This is an exhaustive when over AudioRoute, so adding a route requires a new icon
            // branch here.
            val icon = when (it) {
                com.dravinex.camera.webrtc.AudioRoute.SPEAKERPHONE -> android.R.drawable.ic_lock_silent_mode_off
                com.dravinex.camera.webrtc.AudioRoute.EARPIECE -> android.R.drawable.ic_menu_call
                com.dravinex.camera.webrtc.AudioRoute.USB_AUDIO -> android.R.drawable.ic_media_play
            }
            binding.btnSpeaker.setImageResource(icon)
        }
    }
    
    /**
     * Handle toggle camera button click (front/back)
     */
    override fun toggleCamera() {
        webRtcHelper?.toggleCamera()
    }
    
    /**
     * Visibility is reapplied on every resume because the role or bidirectional setting may have
     * changed while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        
        // Log screen view for Firebase Analytics
        FirebaseAnalytics.getInstance(requireContext()).logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            android.os.Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, "call_phone")
            }
        )
        
        val preferencesManager = PreferencesManager.getInstance(requireContext())
        val userRole = preferencesManager.getRole()
        val shouldShowLocalVideo = userRole != UserRole.VOLUNTEER || preferencesManager.isVolunteerBidirectionalEnabled()
        
        // Configurar la visibilidad del botón de cámara
        val volunteerBidirectionalDisabled = preferencesManager.getRole() == UserRole.VOLUNTEER && 
            !preferencesManager.isVolunteerBidirectionalEnabled()
        
        // Ocultar botón de cambio de cámara cuando es voluntario y bidireccional está deshabilitado
        binding.btnToggleCamera.visibility = if (volunteerBidirectionalDisabled) View.GONE else View.VISIBLE
        
        // Mostrar la vista de video local si corresponde
        if (shouldShowLocalVideo) {
            binding.localVideoView.visibility = View.VISIBLE
            binding.localVideoView.setZOrderMediaOverlay(true) // Set the z-order overlay to bring it to the front
        } else {
            binding.localVideoView.visibility = View.GONE
        }
        
        // Reiniciar la verificación de visibilidad
        handler.post(localViewVisibilityChecker)
        
        // Mostrar vistas de video si ya estamos conectados
        webRtcHelper?.showVideoViews()
    }
    
    override fun onPause() {
        super.onPause()
        // removeCallbacks drops every pending instance of the checker. onResume posts it again.
        handler.removeCallbacks(localViewVisibilityChecker)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The flag is set before any cleanup, so posts queued earlier by showVideoViews or
        // updateConnectionStatus bail out.
        isDestroyed = true
        Log.d(TAG, "onDestroy() called")
        
        // Desregistrar receptor de broadcast de forma segura
        try {
            // A failure here is logged, so the rest of the cleanup still runs.
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(callEndedReceiver)
            Log.d(TAG, "Broadcast receiver unregistered")
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering receiver: ${e.message}")
        }
        
        // Detener handler y liberar recursos
        handler.removeCallbacks(localViewVisibilityChecker)
        // This clears only this handler's queue. Posts made on the separate Handlers in
        // updateConnectionStatus and showVideoViews are stopped by the isDestroyed check instead.
        handler.removeCallbacksAndMessages(null)
        
        // Liberar wake lock de forma segura
        releaseWakeLock()
        // The call service goes with the screen, however the screen was left
        CallForegroundService.stop(requireContext())
        
        // Liberar SurfaceViewRenderers
        try {
            if (::binding.isInitialized) {
                binding.localVideoView.release()
                binding.remoteVideoView.release()
                Log.d(TAG, "SurfaceViewRenderers released in onDestroy()")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing SurfaceViewRenderers: ${e.message}")
        }
        
        // Liberar WebRTC y Janus
        webRtcHelper?.releaseWebRtcAndJanus()
    }
}
