/*
 * Builds a bid token from the shared settings and signals repositories plus app info read through
 * sdkComponents. Each fetch calls the callback once, with either onFailure or onSuccess.
 */
package io.adn.sdk.internal.domain.handler

import android.util.Base64
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.repository.PublisherSignalsRepository
import io.adn.sdk.internal.data.repository.SdkConfigsRepository
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.management.SdkInitializer
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import org.json.JSONObject

/**
 * Answers one bid token request: a failure before initialization, else the Base64 of a JSON object
 * with the placement, the app, the SDK, the settings and the publisher signals.
 */
internal class BidTokenHandler(
    private val placement: AdnAdPlacement,
    private val callback: AdnBidTokenCallback,
    private val sdkInitializer: SdkInitializer,
    private val publisherSignalsRepository: PublisherSignalsRepository,
    private val sdkConfigsRepository: SdkConfigsRepository,
) {
    fun fetch() {
        // This check must come before sdkComponents, which throws when no components have been
        // built.
        if (!sdkInitializer.isInitialized()) {
            callback.onFailure("The SDK is not initialized")
            return
        }
        val appInfo: AppInfoDataSource = sdkComponents().appInfoDataSource
        // The parameters and signals keys hold nested JSON objects, and getSignals supplies a copy
        // of the signals.
        val token = JSONObject()
            .put("placement", placement.name)
            .put("bundleId", appInfo.appBundleId)
            .put("appVersion", appInfo.appVersion)
            .put("sdkVersion", SdkManager.sdkVersion())
            .put("platform", "android")
            .put("testMode", sdkConfigsRepository.testMode)
            .put("mediationType", sdkConfigsRepository.mediationType.name)
            .put("parameters", sdkConfigsRepository.parametersJson())
            .put("signals", publisherSignalsRepository.getSignals())
        // The JSON text is encoded as UTF-8 bytes. NO_WRAP keeps the Base64 token on one line,
        // without the line breaks Base64 would otherwise insert.
        callback.onSuccess(Base64.encodeToString(token.toString().toByteArray(), Base64.NO_WRAP))
    }
}
