package com.dravinex.camera

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * The host's part that Robolectric leaves out: Android runs the manifest's FirebaseInitProvider at
 * process start; Robolectric installs no content providers, so the test host initialises Firebase here.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
