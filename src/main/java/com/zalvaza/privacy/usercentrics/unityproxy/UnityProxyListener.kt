package com.zalvaza.privacy.usercentrics.unityproxy

/**
 * Implemented on the Unity side; consent responses arrive as JSON text.
 */
@Suppress("FunctionName")
interface UnityProxyListener {
    /**
     * The Unity side implements these exact names; renaming one breaks it.
     */
    fun ResponseReceived(response: String)
    fun ResponseFailed(error: String)
    fun GetLocalizationSucceeded(countryCode: String, regionCode: String)
    fun GetLocalizationFailed(error: String)
}
