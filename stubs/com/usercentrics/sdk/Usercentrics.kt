/*
 * Small working replacement for the Usercentrics consent SDK (outside code that can't be had here),
 * with only the members com.zalvaza.privacy.usercentrics calls. It keeps the user's answer on the
 * device per rule set or settings id; until there is one, consent must be collected. The services,
 * TCF vendors and ad tech providers below are this replacement's own configuration.
 */
package com.usercentrics.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel
import java.util.Locale
import java.util.UUID

class UsercentricsOptions {
    var settingsId: String = ""
    var ruleSetId: String = ""
    var loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE
}

class UsercentricsError(message: String, cause: Throwable? = null) : Exception(message, cause)

data class UsercentricsLocation(val countryCode: String, val regionCode: String)

data class UsercentricsServiceConsent(val templateId: String, val status: Boolean)

data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>,
    val location: UsercentricsLocation,
)

enum class UsercentricsUserInteraction { ACCEPT_ALL, DENY_ALL }

data class UsercentricsConsentUserResponse(
    val userInteraction: UsercentricsUserInteraction,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
)

data class AdTechProvider(val id: Int, val consent: Boolean)

data class AdditionalConsentModeData(val adTechProviders: List<AdTechProvider>)

data class TCFVendor(val id: Int, val consent: Boolean?)

data class TCFData(val vendors: List<TCFVendor>)

@SuppressLint("StaticFieldLeak")
object Usercentrics {
    private const val TAG = "Usercentrics"
    private var sdk: UsercentricsSDK? = null

    val instance: UsercentricsSDK
        get() = sdk ?: throw IllegalStateException("Usercentrics was not initialized")

    /**
     * Initializing here is synchronous and downloads nothing; the Usercentrics SDK fetches the
     * configuration for this id from its servers.
     */
    fun initialize(context: Context, options: UsercentricsOptions) {
        val configurationId = options.ruleSetId.ifBlank { options.settingsId }
        if (options.loggerLevel != UsercentricsLoggerLevel.NONE) Log.i(TAG, "initialize $configurationId")
        sdk = UsercentricsSDK(context.applicationContext, configurationId)
    }

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val current = sdk ?: return onFailure(UsercentricsError("Usercentrics was not initialized"))
        onSuccess(current.readyStatus())
    }
}

class UsercentricsSDK internal constructor(context: Context, val configurationId: String) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("usercentrics", Context.MODE_PRIVATE)

    /** The stored answer for this configuration: true accepted, false denied, null not asked yet. */
    private val accepted: Boolean?
        get() = if (preferences.contains(configurationId)) preferences.getBoolean(configurationId, false) else null

    /**
     * Consent must be collected only while no answer is stored, and location is the device
     * locale's country with an empty region, unlike the Usercentrics SDK, which detects the user's
     * location.
     */
    internal fun readyStatus() = UsercentricsReadyStatus(
        shouldCollectConsent = accepted == null,
        consents = serviceConsents(accepted == true),
        location = Locale.getDefault().let { UsercentricsLocation(it.country, "") },
    )

    fun getAdditionalConsentModeData() =
        AdditionalConsentModeData(AD_TECH_PROVIDERS.map { AdTechProvider(it, accepted == true) })

    fun getTCFData(onSuccess: (TCFData) -> Unit) {
        val answer = accepted
        onSuccess(TCFData(TCF_VENDORS.map { TCFVendor(it, answer) }))
    }

    internal fun saveAnswer(accept: Boolean): UsercentricsConsentUserResponse {
        preferences.edit().putBoolean(configurationId, accept).apply()
        val controllerId = preferences.getString(CONTROLLER_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(CONTROLLER_ID_KEY, it).apply() }
        val interaction = if (accept) UsercentricsUserInteraction.ACCEPT_ALL else UsercentricsUserInteraction.DENY_ALL
        return UsercentricsConsentUserResponse(interaction, serviceConsents(accept), controllerId)
    }

    private fun serviceConsents(accept: Boolean) = SERVICES.map { UsercentricsServiceConsent(it, accept) }

    internal companion object {
        private const val CONTROLLER_ID_KEY = "controllerId"
        /**
         * These services, vendors and providers are fixed here, whereas the Usercentrics SDK takes
         * them from the configuration it downloads.
         */
        val SERVICES = listOf("analytics", "advertising", "crash-reports")
        val TCF_VENDORS = listOf(1, 2, 755)
        val AD_TECH_PROVIDERS = listOf(89, 1301)
    }
}
