/*
 * Builds the consent JSON sent to Unity, from a cached ready status or from a banner response plus
 * a given collect flag. Both forms keep each consent's template id and status, then jsonString
 * writes them out.
 */
package com.zalvaza.privacy.usercentrics.serialization

import com.usercentrics.sdk.UsercentricsConsentUserResponse
import com.usercentrics.sdk.UsercentricsReadyStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * The consent state sent to Unity, either the cached status or the user's banner response.
 */
class ConsentResponse private constructor(
    private val consents: List<Consent>,
    private val shouldCollectConsent: Boolean,
    private val extraConsents: List<Consent>,
) {
    /**
     * shouldCollectConsent comes from the status itself.
     */
    constructor(status: UsercentricsReadyStatus, extraConsents: List<Consent>) : this(
        status.consents.map { Consent(it.templateId, it.status) },
        status.shouldCollectConsent,
        extraConsents
    )

    constructor(
        response: UsercentricsConsentUserResponse,
        shouldCollectConsent: Boolean,
        extraConsents: List<Consent>
    ) : this(response.consents.map { Consent(it.templateId, it.status) }, shouldCollectConsent, extraConsents)

    /**
     * Example:
     * {"consents":[{"id":"a","consent":true}],"shouldCollectConsent":false,"extraConsents":[]}.
     */
    fun jsonString(): String = JSONObject()
        .put("consents", consents.toJson())
        .put("shouldCollectConsent", shouldCollectConsent)
        .put("extraConsents", extraConsents.toJson())
        .toString()

    private fun List<Consent>.toJson() = JSONArray(map { JSONObject().put("id", it.id).put("consent", it.consent) })
}
