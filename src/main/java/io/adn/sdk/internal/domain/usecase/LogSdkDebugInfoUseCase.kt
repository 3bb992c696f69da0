/*
 * Gathers the SDK's version, the caller's initialization flag, the logging and config settings and
 * the publisher signals into one text with one "name: value" pair per line. It writes that text to
 * the Android log at info level and returns the same text, so a caller can also show it or pass it
 * on.
 */
package io.adn.sdk.internal.domain.usecase

import android.util.Log
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.repository.PublisherSignalsRepository
import io.adn.sdk.internal.data.repository.SdkConfigsRepository
import io.adn.sdk.internal.domain.management.SdkManager

/**
 * Writes the SDK's version, initialization state and current settings to the log, and answers them.
 */
internal class LogSdkDebugInfoUseCase(
    private val sdkConfigsRepository: SdkConfigsRepository,
    private val publisherSignalsRepository: PublisherSignalsRepository,
) {
    operator fun invoke(isInitialized: Boolean): String {
        val info = listOf(
            "sdkVersion" to SdkManager.sdkVersion(),
            "initialized" to isInitialized,
            "verbose" to Logger.isVerbose,
            "testMode" to sdkConfigsRepository.testMode,
            "adsMuted" to sdkConfigsRepository.adsMuted,
            "mediationType" to sdkConfigsRepository.mediationType,
            "parameters" to sdkConfigsRepository.parametersJson(),
            "publisherSignals" to publisherSignalsRepository.getSignals(),
        ).joinToString("\n") { (name, value) -> "$name: $value" }
        // This goes straight to Log.i and not through Logger, so the text is written whatever
        // Logger.isVerbose holds.
        Log.i(TAG, info)
        return info
    }

    private companion object {
        const val TAG = "AdnSdkDebugInfo"
    }
}
