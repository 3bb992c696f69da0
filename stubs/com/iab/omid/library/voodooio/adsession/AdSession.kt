/*
 * Stand-in for the OMID SDK (ad measurement, not served here): only the members the ad SDK calls.
 * It checks the calls' order as a measurement session would (events only on a started, unfinished
 * session; one impression) and keeps what happened, for the host to read.
 */
package com.iab.omid.library.voodooio.adsession

import android.view.View
import java.net.URL

enum class CreativeType { NATIVE_DISPLAY, VIDEO, HTML_DISPLAY }

enum class ImpressionType { BEGIN_TO_RENDER, ONE_PIXEL, VIEWABLE }

enum class Owner { NATIVE, JAVASCRIPT, NONE }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        @JvmStatic
        fun createPartner(name: String, version: String): Partner {
            require(name.isNotBlank() && version.isNotBlank()) { "Partner name and version are required" }
            return Partner(name, version)
        }
    }
}

class VerificationScriptResource private constructor(val vendorKey: String?, val resourceUrl: URL, val parameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String, url: URL, parameters: String) =
            VerificationScriptResource(vendorKey, url, parameters)

        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(url: URL) = VerificationScriptResource(null, url, null)
    }
}

class AdSessionConfiguration private constructor(val creativeType: CreativeType, val impressionOwner: Owner) {
    companion object {
        /**
         * impressionType, mediaEventsOwner and isolateVerificationScripts are accepted and dropped
         * here, while the library keeps them in the configuration.
         */
        @JvmStatic
        fun createAdSessionConfiguration(
            creativeType: CreativeType,
            impressionType: ImpressionType,
            impressionOwner: Owner,
            mediaEventsOwner: Owner,
            isolateVerificationScripts: Boolean,
        ): AdSessionConfiguration {
            require(impressionOwner != Owner.NONE) { "Impression owner is none" }
            return AdSessionConfiguration(creativeType, impressionOwner)
        }
    }
}

class AdSessionContext private constructor(
    val partner: Partner,
    val omidJsScriptContent: String,
    val verificationScriptResources: List<VerificationScriptResource>,
) {
    companion object {
        /**
         * contentUrl and customReferenceData are ignored here.
         */
        @JvmStatic
        fun createNativeAdSessionContext(
            partner: Partner,
            omidJsScriptContent: String,
            verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?,
            customReferenceData: String?,
        ): AdSessionContext {
            require(omidJsScriptContent.isNotBlank()) { "OMID JS is empty" }
            return AdSessionContext(partner, omidJsScriptContent, verificationScriptResources)
        }
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    var isStarted = false
        private set
    var isFinished = false
        private set
    internal var adEvents: AdEvents? = null
    val events = mutableListOf<String>()

    fun registerAdView(view: View) {
        check(!isFinished) { "Session finished" }
        adView = view
    }

    fun start() {
        check(!isFinished) { "Session finished" }
        isStarted = true
    }

    fun finish() {
        isFinished = true
    }

    companion object {
        /** Every session made in this process, oldest first. */
        @JvmStatic
        val sessions = mutableListOf<AdSession>()

        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) =
            AdSession(configuration, context).also { sessions.add(it) }
    }
}

class AdEvents private constructor(private val session: AdSession) {
    fun impressionOccurred() = record("impression")

    fun loaded() = record("loaded")

    private fun record(event: String) {
        check(session.isStarted && !session.isFinished) { "Session not active" }
        check(event !in session.events) { "$event already recorded" }
        session.events.add(event)
    }

    companion object {
        @JvmStatic
        fun createAdEvents(session: AdSession): AdEvents {
            check(session.adEvents == null) { "AdEvents already exist for the session" }
            return AdEvents(session).also { session.adEvents = it }
        }
    }
}
