package io.adn.sdk.internal.domain.management

import android.content.Context
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.initSdkComponents
import io.adn.sdk.publisher.AdnInitializationCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Builds the SDK's components once, answers the callback, and refreshes the remote init config for
 * the next session in the background; a failed refresh is only logged.
 */
internal class SdkInitializer(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    @Volatile
    private var initialized = false

    fun isInitialized() = initialized

    fun initialize(context: Context, callback: AdnInitializationCallback) {
        // On failure initialized stays false, so bid tokens keep failing.
        val components = runCatching { initSdkComponents(context) }.getOrElse {
            Logger.e(TAG, "Initialization failed", it)
            callback.onInitializationFailure(it.message ?: "Initialization failed")
            return
        }
        // Set before the callback so code run from it already sees the SDK initialized.
        initialized = true
        callback.onInitializationSuccess()
        // Success is answered before the refresh; the refreshed config serves the next session.
        scope.launch {
            runCatching { components.remoteInitConfigRepository.refreshConfigForNextSession() }
                .onFailure { Logger.e(TAG, "Remote init config refresh failed: ${it.message}") }
        }
    }

    private companion object {
        const val TAG = "SdkInitializer"
    }
}
