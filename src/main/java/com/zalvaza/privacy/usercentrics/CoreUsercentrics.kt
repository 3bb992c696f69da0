/*
 * Bridges a Unity game to the Usercentrics consent SDK through one Kotlin object. initialize reads
 * the logger level and a rule set or settings id from the application manifest meta-data, and
 * prefers a rule set id that reinitialize has stored in shared preferences. resetRuleSet clears
 * that stored id and initializes again. The show and check methods first wait on
 * Usercentrics.isReady, then either report the cached status or open the first or second consent
 * layer on the UI thread. Results go back to the optional UnityProxyListener as JSON strings, with
 * vendor consents added by collectTCFConsents, or as failure messages.
 */
package com.zalvaza.privacy.usercentrics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.zalvaza.UnityApi
import com.zalvaza.privacy.usercentrics.serialization.Consent
import com.zalvaza.privacy.usercentrics.serialization.ConsentResponse
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.FirstLayerStyleSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.PopupPosition
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsLayout
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

object CoreUsercentrics {

    const val TAG = "CoreUsercentrics"

    /**
     * Manifest meta-data keys read in initialize; a missing integer reads as 0 and a missing
     * string as null.
     */
    private const val LoggerLevelMetadataKey = "com.zalvaza.privacy.usercentrics.LOGGER_LEVEL"
    private const val RuleSetIdMetadataKey = "com.zalvaza.privacy.usercentrics.RULE_SET_ID"
    private const val SettingsIdMetadataKey = "com.zalvaza.privacy.usercentrics.SETTINGS_ID"

    /**
     * Name of the SharedPreferences file that holds the alternative rule set; the next constant is
     * used as the key inside that file, not as a manifest key.
     */
    private const val RuleSetPreferenceKey = "com.zalvaza.privacy.usercentrics.RULE_SET_PREFERENCE_KEY"
    private const val AlternativeRuleSetIdMetadataKey = "com.zalvaza.privacy.usercentrics.ALTERNATIVE_RULE_SET_ID"

    /**
     * Level chosen by the last initialize call and reused by reinitialize, so the SDK keeps the
     * same logging; it stays NONE until initialize runs.
     */
    private var actualLoggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE

    @JvmStatic
    fun getInstance(): CoreUsercentrics {
        return this
    }

    fun initialize(context: Context) {
        Log.i(TAG, "initialize")

        val usercentricsOptions = UsercentricsOptions()

        // The overload of getApplicationInfo that takes a flags object exists from API 33; older
        // devices use the deprecated overload that takes int flags. A package without meta-data
        // yields null, which is replaced by an empty Bundle so the reads below fall back to their
        // defaults.
        val metaData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            ).metaData ?: Bundle.EMPTY
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).metaData ?: Bundle.EMPTY
        }

        // getInt returns 0 when the key is absent, and resolveLoggerLevel maps 0 to NONE.
        val loggerLevel = metaData.getInt(LoggerLevelMetadataKey)
        usercentricsOptions.loggerLevel = resolveLoggerLevel(loggerLevel)
        actualLoggerLevel = usercentricsOptions.loggerLevel

        val ruleSetId = metaData.getString(RuleSetIdMetadataKey)
        val settingsId = metaData.getString(SettingsIdMetadataKey)

        // A rule set stored by reinitialize() takes precedence over the manifest one
        val preferences = context.getSharedPreferences(RuleSetPreferenceKey, Context.MODE_PRIVATE)
        // The manifest ruleSetId is the default here, so with nothing stored this equals the
        // manifest id and the first branch below handles it. The second branch runs only when a
        // blank string is stored and the manifest still has an id.
        val ruleSetIdToUse = preferences.getString(AlternativeRuleSetIdMetadataKey, ruleSetId)

        // Rule set ids win over the settings id. For example, a null manifest ruleSetId,
        // settingsId "abc" and nothing stored lead to the third branch, which sets only
        // settingsId.
        if (!ruleSetIdToUse.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with cached ruleSetId: $ruleSetIdToUse")
            usercentricsOptions.ruleSetId = ruleSetIdToUse
            Usercentrics.initialize(context, usercentricsOptions)
        } else if (!ruleSetId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with ruleSetId: $ruleSetId")
            usercentricsOptions.ruleSetId = ruleSetId
            Usercentrics.initialize(context, usercentricsOptions)
        } else if (!settingsId.isNullOrBlank()) {
            Log.i(TAG, "Initializing Usercentrics SDK with settingsId: $settingsId")
            usercentricsOptions.settingsId = settingsId
            Usercentrics.initialize(context, usercentricsOptions)
        } else {
            Log.e(TAG, "Can't initialize Usercentrics SDK: no ruleSetId or settingsId specified in application manifest")
        }
    }

    /**
     * Returns true only when reinitialize has stored a non-blank rule set id; with no current
     * Unity activity it returns false without reading preferences.
     */
    fun usingAlternativeRuleSet(): Boolean {
        val unityActivity = UnityApi.getCurrentActivity() ?: return false
        val preferences = unityActivity.getSharedPreferences(RuleSetPreferenceKey, Context.MODE_PRIVATE)
        val ruleSetIdToUse = preferences.getString(AlternativeRuleSetIdMetadataKey, null)

        return !ruleSetIdToUse.isNullOrBlank()
    }

    /**
     * With no current activity nothing happens. Otherwise, removing the stored id makes the
     * following initialize fall back to the manifest ids. apply writes to disk in the background,
     * but the in-memory preferences already reflect the removal when initialize reads them.
     */
    fun resetRuleSet() {
        val unityActivity = UnityApi.getCurrentActivity() ?: return

        val preferences = unityActivity.getSharedPreferences(RuleSetPreferenceKey, Context.MODE_PRIVATE)
        preferences.edit().remove(AlternativeRuleSetIdMetadataKey).apply()

        initialize(unityActivity)
    }

    /**
     * Switches the SDK to another rule set and stores it, so later initialize calls pick it up
     * too. Without a current Unity activity nothing is stored or initialized.
     */
    fun reinitialize(ruleSetId: String) {
        Log.i(TAG, "Reinitializing Usercentrics SDK with ruleSetId: $ruleSetId")

        val usercentricsOptions = UsercentricsOptions()
        usercentricsOptions.loggerLevel = actualLoggerLevel
        usercentricsOptions.ruleSetId = ruleSetId

        UnityApi.getCurrentActivity()?.let {
            val preferences = UnityApi.getCurrentActivity().getSharedPreferences(RuleSetPreferenceKey, Context.MODE_PRIVATE)

            // The request is compared only against the stored id. Asking for the manifest's own
            // rule set while nothing is stored therefore still reinitializes.
            val currentRuleSetId = preferences.getString(AlternativeRuleSetIdMetadataKey, null)
            if (currentRuleSetId == ruleSetId) {
                Log.i(TAG, "Reinitializing canceled, already using ruleSetId: $ruleSetId")
                // Because let is inline, this return leaves reinitialize itself.
                return
            }

            // The id is saved before the SDK is initialized, so a later initialize or
            // usingAlternativeRuleSet sees it.
            val editor = preferences.edit()
            editor.putString(AlternativeRuleSetIdMetadataKey, ruleSetId)
            editor.apply()

            Usercentrics.initialize(UnityApi.getCurrentActivity(), usercentricsOptions)
        }
    }

    /**
     * popupLayout chooses the first layer style (see below). shouldForceDisplay shows the banner
     * even when the SDK reports that no consent needs collecting.
     */
    fun showFirstLayerIfNeeded(unityProxyListener: UnityProxyListener?, shouldPauseUnity: Boolean, popupLayout: Int, shouldForceDisplay: Boolean) {
        Log.i(TAG, "showFirstLayerIfNeeded shouldPauseUnity: $shouldPauseUnity shouldForceDisplay: $shouldForceDisplay")

        Usercentrics.isReady(
            onSuccess = { status ->
                Log.i(TAG, "showFirstLayerIfNeeded Usercentrics.isReady status.shouldCollectConsent: ${status.shouldCollectConsent}")

                if (!status.shouldCollectConsent && !shouldForceDisplay) {
                    Log.i(TAG, "showFirstLayerIfNeeded Usercentrics.isReady No popup needed, returning cached status")

                    // No banner is shown. The listener gets the cached status plus vendor
                    // consents, through the ConsentResponse form that has no user response.
                    collectTCFConsents { extraConsents ->
                        unityProxyListener?.ResponseReceived(
                            ConsentResponse(
                                status,
                                extraConsents
                            ).jsonString()
                        )
                    }
                } else {
                    // The banner is built and shown inside runOnUiThread, so the view work runs on
                    // the activity's main thread whatever thread delivers the isReady callback.
                    val unityPlayerActivity = UnityApi.getCurrentActivity()
                    unityPlayerActivity.runOnUiThread {
                        // Unity is paused according to shouldPauseUnity before the banner appears.
                        // It is resumed with pause(false) once the banner returns, including when
                        // the response is null.
                        UnityApi.pause(shouldPauseUnity)

                        // Layout 0 keeps the SDK's default first layer style
                        val bannerSettings = if (popupLayout == 0) {
                            val generalStyleSettings = GeneralStyleSettings(
                             logos = null,
                             colors = null,
                             typography = null,
                             component = null,
                             spacing = null,
                             layer = null,
                             bottomSheet = null,
                             content = null,
                             top = null,
                             firstLayer = null,
                             showLegalLinks = true,
                             isHidePoweredBy = null,
                             isPremiumLicenseActive = null)

                            BannerSettings(
                                styleSettings = generalStyleSettings,
                                firstLayerStyleSettings = null,
                                secondLayerStyleSettings = null,
                                linksStyleSettings = null)
                        } else {
                            // Same general style as layout 0; only the first layer layout differs.
                            val generalStyleSettings = GeneralStyleSettings(
                                logos = null,
                                colors = null,
                                typography = null,
                                component = null,
                                spacing = null,
                                layer = null,
                                bottomSheet = null,
                                content = null,
                                top = null,
                                firstLayer = null,
                                showLegalLinks = true,
                                isHidePoweredBy = null,
                                isPremiumLicenseActive = null)

                            // 2 gives a bottom popup, 3 a centered popup and 4 full screen. Any
                            // other nonzero value, such as 1 or 7, gives a sheet.
                            val usercentricsLayout = when (popupLayout) {
                                2 -> UsercentricsLayout.Popup(position = PopupPosition.BOTTOM)
                                3 -> UsercentricsLayout.Popup(position = PopupPosition.CENTER)
                                4 -> UsercentricsLayout.Full
                                else -> UsercentricsLayout.Sheet
                            }

                            val firstLayerStyleSettings = FirstLayerStyleSettings(
                                usercentricsLayout = usercentricsLayout,
                                isHideButtonDeny = null,
                                isHideButtonDenyAll = null,
                                isHideButtonSaveAll = null,
                                isEnableCrossDismiss = null,
                                layer = null,
                                isHideButtonAccept = null,
                                isHideCloseButton = null)

                            BannerSettings(
                                styleSettings = generalStyleSettings,
                                firstLayerStyleSettings = firstLayerStyleSettings,
                                secondLayerStyleSettings = null,
                                linksStyleSettings = null)
                        }

                        // A new banner is created on every call, and the current activity is
                        // fetched again at this point.
                        val banner = UsercentricsBanner(UnityApi.getCurrentActivity(), bannerSettings)
                        banner.showFirstLayer { response: UsercentricsConsentUserResponse? ->
                            Log.i(TAG, "showFirstLayerIfNeeded UsercentricsBanner.showFirstLayer returned with response")

                            UnityApi.pause(false)

                            // A null response is reported as a failure. Otherwise the user's
                            // choice, whether consent had to be collected before, and the vendor
                            // consents are serialized together.
                            if (response != null) {
                                collectTCFConsents { extraConsents ->
                                    unityProxyListener?.ResponseReceived(
                                        ConsentResponse(
                                            response,
                                            status.shouldCollectConsent,
                                            extraConsents
                                        ).jsonString()
                                    )
                                }
                            } else {
                                unityProxyListener?.ResponseFailed("Usercentrics banner returned null response")
                            }
                        }
                    }
                }
            },
            onFailure = { error ->
                Log.e(TAG, "showFirstLayerIfNeeded Usercentrics.isReady error: ${error.message} cause: ${error.cause}")
                unityProxyListener?.ResponseFailed(error.message ?: "Usercentrics returned no error message")
            }
        )
    }

    /**
     * Once the SDK is ready, this opens the second layer whatever status.shouldCollectConsent
     * says; there is no layout option and the banner gets null settings.
     */
    fun showSecondLayer(unityProxyListener: UnityProxyListener?, shouldPauseUnity: Boolean) {
        Log.i(TAG, "showSecondLayer")

        Usercentrics.isReady(
            onSuccess = { status ->
                Log.i(TAG, "showSecondLayer Usercentrics.isReady status.shouldCollectConsent: ${status.shouldCollectConsent}")

                val unityPlayerActivity = UnityApi.getCurrentActivity()

                unityPlayerActivity.runOnUiThread {
                    // Pause and resume follow the same order as in showFirstLayerIfNeeded: pause
                    // per shouldPauseUnity before showing, pause(false) when the banner returns.
                    UnityApi.pause(shouldPauseUnity)

                    val banner = UsercentricsBanner(UnityApi.getCurrentActivity(), null)
                    banner.showSecondLayer { response: UsercentricsConsentUserResponse? ->
                        Log.i(TAG, "showSecondLayer UsercentricsBanner.showSecondLayer returned with response")

                        UnityApi.pause(false)

                        // Reporting matches the first layer: a non-null response is sent with the
                        // earlier shouldCollectConsent flag and vendor consents, and a null one
                        // goes to ResponseFailed.
                        if (response != null) {
                            collectTCFConsents { extraConsents ->
                                unityProxyListener?.ResponseReceived(
                                    ConsentResponse(
                                        response,
                                        status.shouldCollectConsent,
                                        extraConsents
                                    ).jsonString()
                                )
                            }
                        } else {
                            unityProxyListener?.ResponseFailed("Usercentrics banner returned null response")
                        }
                    }
                }
            },
            onFailure = { error ->
                Log.e(TAG, "showSecondLayer Usercentrics.isReady error: ${error.message} cause: ${error.cause}")
                unityProxyListener?.ResponseFailed(error.message ?: "Usercentrics returned no error message")
            }
        )
    }

    /**
     * Reports the location the SDK resolved during its readiness check. Errors go to
     * GetLocalizationFailed, with fallback text when the message is null.
     */
    fun checkCountryAndRegion(unityProxyListener: UnityProxyListener?) {
        Log.i(TAG, "checkCountryAndRegion")

        Usercentrics.isReady(
            onSuccess = { status ->
                Log.i(TAG, "checkCountryAndRegion Usercentrics.isReady status.location: ${status.location}")
                unityProxyListener?.GetLocalizationSucceeded(status.location.countryCode, status.location.regionCode)
            },
            onFailure = { error ->
                Log.i(TAG, "checkCountryAndRegion Usercentrics.isReady error: ${error.message} cause: ${error.cause}")
                unityProxyListener?.GetLocalizationFailed(error.message ?: "Usercentrics returned no error message")
            }
        )
    }

    /**
     * Maps the manifest integer to an SDK level: 1 gives ERROR, 2 WARNING, 3 DEBUG. 0 (key absent)
     * and any other value, such as 4 or -1, give NONE.
     */
    private fun resolveLoggerLevel(loggerLevel: Int): UsercentricsLoggerLevel {
        return when (loggerLevel) {
            1 -> UsercentricsLoggerLevel.ERROR
            2 -> UsercentricsLoggerLevel.WARNING
            3 -> UsercentricsLoggerLevel.DEBUG
            else -> UsercentricsLoggerLevel.NONE
        }
    }

    /**
     * Builds the extra consent list that goes into every ConsentResponse. Additional consent mode
     * providers get the prefix GV and TCF vendors the prefix GVL. So provider id 12 becomes
     * "GV12", and vendor id 755 with a null consent becomes "GVL755" with false. The same mutable
     * list object is passed to callback.
     */
    private fun collectTCFConsents(callback: (List<Consent>) -> Unit) {
        val consents = mutableListOf<Consent>()

        // Any exception here is swallowed. Providers added before the throw stay in the list, and
        // TCF collection still runs.
        runCatching {
            Usercentrics.instance.getAdditionalConsentModeData().adTechProviders.forEach {
                consents.add(Consent("GV" + it.id, it.consent))
            }
        }

        // result captures only exceptions thrown by the getTCFData call. It does not show whether
        // onSuccess has run.
        val result = runCatching {
            // The vendors arrive through onSuccess, and callback is invoked from there after they
            // are appended to the provider entries.
            Usercentrics.instance.getTCFData(onSuccess = {
                it.vendors.forEach {
                    consents.add(Consent("GVL" + it.id, it.consent ?: false))
                }

                callback(consents)
            })
        }

        // If TCF data can't be requested, report the consents gathered so far
        if (result.isFailure) {
            callback(consents)
        }
    }
}
