/*
 * Holds the publisher's session settings: three flags, each written only through its set function
 * and read directly, plus a map of free-form parameters exported as JSON.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.publisher.AdnMediationType
import org.json.JSONObject

/**
 * The publisher's SDK settings for this session.
 */
internal class SdkConfigsRepository {
    /**
     * Volatile makes a value set on one thread visible to readers on others, and the private
     * setter leaves setTestMode as the only writer.
     */
    @Volatile
    var testMode: Boolean = false
        private set

    @Volatile
    var adsMuted: Boolean = false
        private set

    @Volatile
    var mediationType: AdnMediationType = AdnMediationType.None
        private set

    /**
     * Only the two synchronized methods below touch this map, so it is always accessed under this
     * object's lock.
     */
    private val parameters = mutableMapOf<String, Any>()

    fun setTestMode(testing: Boolean) {
        testMode = testing
    }

    fun setAdsMuted(muted: Boolean) {
        adsMuted = muted
    }

    fun setMediationType(mediationType: AdnMediationType) {
        this.mediationType = mediationType
    }

    /** A later value for the same key replaces the earlier one. */
    @Synchronized
    fun setParameter(key: String, value: Any) {
        parameters[key] = value
    }

    /**
     * The map is copied before it is wrapped, so the returned JSON does not change with later
     * setParameter calls.
     */
    @Synchronized
    fun parametersJson(): JSONObject = JSONObject(parameters.toMap())
}
