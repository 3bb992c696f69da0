package io.adn.sdk.publisher.inappbrowser

/**
 * The publisher's own browser for click-through URLs; without one, a custom tab opens them.
 */
fun interface AdnInAppBrowserLauncher {
    /**
     * Called with the click URL after the ad's clicked event, in place of a custom tab.
     */
    fun launch(url: String)
}
