package com.dravinex.camera

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The host's part that Robolectric leaves out: Android runs the manifest's FirebaseInitProvider at
 * process start; Robolectric installs no content providers, so the test host initialises Firebase here.
 * Robolectric also keeps static state across the tests of one sandbox, where Android would start a fresh
 * process: the previous test's Firebase (bound to that test's Application, with its push-token store)
 * is dropped first, through Firebase's own test hooks.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.getApps(this).forEach { it.delete() }
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        FirebaseApp.initializeApp(this)
    }
}
