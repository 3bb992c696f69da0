/*
 * Stand-in for the Ogury ads SDK (an ad service, not served here): only what the LevelPlay adapter
 * calls, plus click() and close() for the host. An ad loads from markup holding a JSON object with a
 * "creative" and reports through its listener on the main looper; other markup is not filled.
 */
package com.ogury.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject

class OguryMediation(val name: String, val version: String, val adapterVersion: String)

class OguryReward(val name: String, val value: String)

class OguryAdError(val code: Int, val message: String, val type: Type) {
    enum class Type { LOAD_ERROR, SHOW_ERROR }

    companion object {
        const val NO_AD_LOADED = 2006
        const val NO_FILL = 2008
    }
}

object OguryBidTokenProvider {
    /** A token naming the app that asks, or null when the context has no package. */
    fun getBidToken(context: Context): String? = context.packageName?.let {
        Base64.encodeToString(JSONObject().put("bundle", it).toString().toByteArray(), Base64.NO_WRAP)
    }
}

abstract class OguryFullscreenAd internal constructor(val adUnitId: String?, val mediation: OguryMediation) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var isShown = false

    var isLoaded = false
        private set

    fun load(adMarkup: String) = post {
        if (runCatching { JSONObject(adMarkup).getString("creative") }.isSuccess) {
            isLoaded = true
            loaded()
        } else {
            failed(OguryAdError(OguryAdError.NO_FILL, "No fill for the given ad markup", OguryAdError.Type.LOAD_ERROR))
        }
    }

    fun show() = post {
        if (!isLoaded) return@post failed(OguryAdError(OguryAdError.NO_AD_LOADED, "No ad loaded", OguryAdError.Type.SHOW_ERROR))
        isLoaded = false
        isShown = true
        onScreen = this
        impression()
        rewarded()
    }

    fun click() = post { if (isShown) clicked() }

    fun close() = post {
        if (isShown) {
            isShown = false
            onScreen = null
            closed()
        }
    }

    private fun post(action: () -> Unit) {
        mainHandler.post(action)
    }

    protected abstract fun loaded()
    protected abstract fun failed(error: OguryAdError)
    protected abstract fun impression()
    protected abstract fun clicked()
    protected abstract fun closed()
    protected open fun rewarded() = Unit

    companion object {
        /** The ad on screen, which the user can click and close. */
        var onScreen: OguryFullscreenAd? = null
            private set
    }
}
