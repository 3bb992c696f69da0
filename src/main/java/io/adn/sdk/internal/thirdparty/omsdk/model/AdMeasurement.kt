package io.adn.sdk.internal.thirdparty.omsdk.model

import com.iab.omid.library.voodooio.adsession.AdEvents
import com.iab.omid.library.voodooio.adsession.AdSession

/** A verification script of the ad's markup: its vendor, URL and parameters. */
internal data class AdMeasurementVerificationResource(
    val vendorKey: String,
    val url: String,
    val parameters: String?,
)

/** An OMID session with the events object made for it. */
internal sealed class AdSessionWithEvents {
    /**
     * Every subtype holds a session together with the AdEvents created for that same session.
     */
    abstract val adSession: AdSession
    abstract val adEvents: AdEvents

    /**
     * The only subtype, for a native display session.
     */
    data class NativeDisplayAdSessionWithEvents(
        override val adSession: AdSession,
        override val adEvents: AdEvents,
    ) : AdSessionWithEvents()
}
