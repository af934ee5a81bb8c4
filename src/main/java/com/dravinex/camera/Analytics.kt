/*
 * Turns a parameter map into a Bundle and logs it to Firebase Analytics under the given event
 * name. Int, Long, Double and Boolean values keep their type; any other non-null value, a Float
 * included, is sent as its toString text.
 */
@file:JvmName("Analytics")

package com.dravinex.camera

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs an analytics event with its parameters.
 */
fun Context.logAnalyticsEvent(name: String, params: Map<String, Any?>) {
    val bundle = Bundle()
    for ((key, value) in params) {
        when (value) {
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            // A null value is skipped, so its key is absent from the logged event rather than sent
            // as empty text.
            null -> Unit
            else -> bundle.putString(key, value.toString())
        }
    }
    FirebaseAnalytics.getInstance(this).logEvent(name, bundle)
}
