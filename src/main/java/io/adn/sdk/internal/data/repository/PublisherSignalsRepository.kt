package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * The publisher's signals, sent with each bid token; each set replaces the previous ones.
 */
internal class PublisherSignalsRepository {
    private var signals = JSONObject()

    /** Text that is not a JSON object is logged and leaves the signals as they were. */
    @Synchronized
    fun setSignalsJson(jsonString: String) {
        try {
            // The stored signals change only once parsing succeeds.
            signals = JSONObject(jsonString)
        } catch (e: JSONException) {
            Logger.e(TAG, "Publisher signals are not a JSON object: ${e.message}")
        }
    }

    @Synchronized
    fun setSignals(params: Map<String, Any>) {
        // Replaces everything; keys from an earlier call are not kept.
        signals = JSONObject(params)
    }

    @Synchronized
    fun getSignals(): JSONObject = JSONObject(signals.toString())

    private companion object {
        const val TAG = "PublisherSignals"
    }
}
