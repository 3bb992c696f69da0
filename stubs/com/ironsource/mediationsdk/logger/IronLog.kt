/* Stand-in for the LevelPlay mediation SDK (the adapter's host, an ad service): its log channels. */
package com.ironsource.mediationsdk.logger

import android.util.Log

enum class IronLog {
    ADAPTER_API, ADAPTER_CALLBACK, INTERNAL;

    fun verbose(message: String = "") {
        Log.v(name, "${caller()} $message")
    }

    fun error(message: String) {
        Log.e(name, "${caller()} $message")
    }

    private fun caller() = Throwable().stackTrace.getOrNull(2)?.let { "${it.className.substringAfterLast('.')}.${it.methodName}" }
}
