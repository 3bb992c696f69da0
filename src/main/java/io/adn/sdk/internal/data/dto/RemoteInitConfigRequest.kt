/*
 * Models the init config request body in two shapes. WithoutConsent carries only the app, SDK and
 * privacy fields, and WithConsent adds device details and identifiers. The base toJson writes the
 * six shared keys and WithConsent extends that same object, so both shapes use identical key names
 * for the fields they share.
 */
package io.adn.sdk.internal.data.dto

import org.json.JSONObject

/**
 * The init config request; device details and identifiers go only with consent.
 */
internal sealed class RemoteInitConfigRequest {
    abstract val bundleId: String
    abstract val sdkVersion: String
    abstract val appVersion: String
    abstract val platform: String
    abstract val hasConsent: Boolean
    abstract val doNotSell: Boolean

    /**
     * JSONObject.put returns the same object, so the chain builds a single object. Each key
     * written here appears in both subclasses' JSON.
     */
    open fun toJson(): JSONObject = JSONObject()
        .put("bundleId", bundleId)
        .put("sdkVersion", sdkVersion)
        .put("appVersion", appVersion)
        .put("platform", platform)
        .put("hasConsent", hasConsent)
        .put("doNotSell", doNotSell)

    /**
     * This shape keeps the base toJson unchanged, so no device detail or identifier is ever
     * written for it.
     */
    data class WithoutConsent(
        override val bundleId: String,
        override val sdkVersion: String,
        override val appVersion: String,
        override val platform: String,
        override val hasConsent: Boolean,
        override val doNotSell: Boolean,
    ) : RemoteInitConfigRequest()

    /**
     * The extra fields exist only on this subclass, so only a WithConsent instance can carry
     * device details and identifiers.
     */
    data class WithConsent(
        override val bundleId: String,
        override val sdkVersion: String,
        override val appVersion: String,
        override val platform: String,
        override val hasConsent: Boolean,
        override val doNotSell: Boolean,
        val osVersion: String,
        val manufacturer: String,
        val model: String,
        val advertisingDeviceId: String?,
        val appSetId: String?,
    ) : RemoteInitConfigRequest() {
        // Missing identifiers are written as JSONObject.NULL because put with a Kotlin null would
        // remove the key. The receiver therefore always sees both identifier keys, with either a
        // value or null.
        override fun toJson(): JSONObject = super.toJson()
            .put("osVersion", osVersion)
            .put("manufacturer", manufacturer)
            .put("model", model)
            .put("advertisingDeviceId", advertisingDeviceId ?: JSONObject.NULL)
            .put("appSetId", appSetId ?: JSONObject.NULL)
    }
}
