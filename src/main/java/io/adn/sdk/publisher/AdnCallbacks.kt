/*
 * Callbacks reporting SDK initialization and bid token requests: success, or an error string.
 */
package io.adn.sdk.publisher

interface AdnInitializationCallback {
    fun onInitializationSuccess()
    fun onInitializationFailure(error: String)
}

interface AdnBidTokenCallback {
    fun onSuccess(token: String)
    fun onFailure(error: String)
}
