package io.adn.sdk.internal.common.logger

import android.util.Log

/**
 * The SDK's log. Errors are always written; debug lines only while verbose logging is on.
 */
internal object Logger {
    private const val DEFAULT_TAG = "AdnSdk"

    /**
     * Volatile, so a setVerbose call is seen by logging on other threads.
     */
    @Volatile
    var isVerbose: Boolean = false
        private set

    fun setVerbose(isVerbose: Boolean) {
        this.isVerbose = isVerbose
    }

    fun d(tag: String = DEFAULT_TAG, msg: String) {
        if (isVerbose) Log.d(tag, msg)
    }

    fun e(tag: String = DEFAULT_TAG, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
