package io.adn.sdk.internal.thirdparty.omsdk.omid

import android.view.View

import com.iab.omid.library.voodooio.adsession.AdEvents
import com.iab.omid.library.voodooio.adsession.AdSession
import com.iab.omid.library.voodooio.adsession.AdSessionConfiguration
import com.iab.omid.library.voodooio.adsession.AdSessionContext
import com.iab.omid.library.voodooio.adsession.CreativeType
import com.iab.omid.library.voodooio.adsession.ImpressionType
import com.iab.omid.library.voodooio.adsession.Owner
import com.iab.omid.library.voodooio.adsession.Partner
import com.iab.omid.library.voodooio.adsession.VerificationScriptResource

import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.internal.domain.repository.AdMeasurementSessionProvider
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import io.adn.sdk.internal.thirdparty.omsdk.model.AdSessionWithEvents

import java.io.IOException

private const val PARTNER_NAME = "ExamplePartner"
private const val STANDARD_OMIDJS_URL = "https://framework.sdk-host.example/omid/android/1.5.2/omsdk-v1.js"
private const val OMSDK_JS_SCRIPT = "omsdk-v1.js"

/**
 * Implementation of OMID [AdMeasurementSessionProvider] for Native Ad flows.
 */
internal class OmidNativeSessionProvider(
    private val storageRepository: StorageRepository
) : AdMeasurementSessionProvider {

    /**
     * Holds at most one session; a second createNativeAdSession replaces it without finishing the
     * earlier one.
     */
    private var activeSession: AdSessionWithEvents.NativeDisplayAdSessionWithEvents? = null

    /**
     * Starts the OMID ad session if it has been created.
     */
    override fun startSession() {
        // Failures, including a missing session, are swallowed, so starting before creation does
        // nothing.
        runCatching {
            val session = requireNotNull(activeSession) { "No active session to start" }
            session.adSession.start()
        }
    }

    override fun registerAdSessionView(view: View) {
        runOnSession {
            adSession.registerAdView(view)
        }
    }

    override fun trackImpression() {
        runOnSession {
            adEvents.impressionOccurred()
        }
    }

    override fun trackAdLoad() {
        runOnSession {
            adEvents.loaded()
        }
    }

    override fun stopSession() {
        runOnSession {
            adSession.finish()
        }
        // Cleared even when finish throws or no session existed, so a later call to the session
        // methods turns into a no-op until a new session is created.
        activeSession = null
    }

    /**
     * Initializes OMID ad session specifically for Native ads.
     * @param adMeasurementVerificationResources the list of partner-provided OMSDK JS resources.
     */
    @Throws(AdException::class, IOException::class)
    fun createNativeAdSession(adMeasurementVerificationResources: List<AdMeasurementVerificationResource>) {
        val config = createNativeSessionConfiguration()
        val partner = Partner.createPartner(PARTNER_NAME, SdkManager.sdkVersion())
        // The OMID JS is read from the storage cache keyed by URL and file name; a read failure
        // surfaces as IOException to the caller.
        val omidJs = storageRepository.getCachedFile(STANDARD_OMIDJS_URL, OMSDK_JS_SCRIPT)
            .readText()
        val verificationScripts = getVerificationScriptResources(adMeasurementVerificationResources)
        // Order matters: config, partner, JS and scripts are all prepared before the session, so
        // any failure leaves the previous activeSession untouched.
        val context = createAdSessionContext(partner,omidJs,verificationScripts)

        val session = createAdSession(config, context)
        val adEvents = createAdEvents(session)

        // Assigned only after session and events both succeed, so a failed creation never leaves a
        // half-built session.
        activeSession =
            AdSessionWithEvents.NativeDisplayAdSessionWithEvents(session, adEvents)
    }

    /**
     * Creates a native [AdSession] with the given configuration and context.
     * @throws AdException if session creation fails
     */
    @Throws(AdException::class)
    private fun createAdSession(
        adSessionConfiguration: AdSessionConfiguration,
        adSessionContext: AdSessionContext
    ): AdSession {
        return runCatching {
            AdSession.createAdSession(adSessionConfiguration, adSessionContext)
        }.getOrElse { throw AdException(AdError.OmidSessionFailure, it.message) }
    }

    /**
     * Creates [AdEvents] for the given session.
     * @throws AdException if event setup fails
     */
    @Throws(AdException::class)
    private fun createAdEvents(adSession: AdSession): AdEvents {
        return runCatching {
            AdEvents.createAdEvents(adSession)
        }.getOrElse { throw AdException(AdError.OmidAdEventFailure, it.message) }
    }

    /**
     * Associates the provided Android [View] with the AdSession for native ad.
     * @param adSessionWithEvents the active session
     * @param view the main view of the native ad
     */
    fun registerAdSessionView(
        adSessionWithEvents: AdSessionWithEvents,
        view: View
    ) = runCatching {
        adSessionWithEvents.adSession.registerAdView(view)
    }

    /**
     * Fires the impression event for the given session.
     * @param adSessionWithEvents the active session
     */
    fun trackImpression(adSessionWithEvents: AdSessionWithEvents) = runCatching {
        adSessionWithEvents.adEvents.impressionOccurred()
    }

    /**
     * Finishes the given OMID ad session.
     * @param adSessionWithEvents the active session
     */
    fun stopSession(adSessionWithEvents: AdSessionWithEvents) = runCatching {
        adSessionWithEvents.adSession.finish()
    }

    /**
     * Builds a [AdSessionContext] using OMIDJS and the given list of verification scripts.
     * @throws AdException if context creation fails
     */
    @Throws(AdException::class)
    private fun createAdSessionContext(
        partner: Partner,
        omidJs: String,
        verificationScripts: List<VerificationScriptResource>
    ): AdSessionContext {
        return runCatching {
            // The two nulls are the optional content URL and custom reference data, neither of
            // which is used here.
            AdSessionContext.createNativeAdSessionContext(
                partner,
                omidJs,
                verificationScripts,
                null,
                null
            )
        }.getOrElse { throw AdException(AdError.OmidContextFailure) }
    }

    /**
     * Creates the [AdSessionConfiguration] required to initialize an [AdSession].
     * @throws AdException if configuration creation fails
     */
    @Throws(AdException::class)
    private fun createNativeSessionConfiguration(): AdSessionConfiguration {
        return runCatching {
            // Native owns impressions and no owner is set for media events, matching a
            // display-only creative; the trailing false turns off the JavaScript session-script
            // flag.
            AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.NATIVE_DISPLAY,
                ImpressionType.BEGIN_TO_RENDER,
                Owner.NATIVE,
                Owner.NONE,
                false
            )
        }.getOrElse { throw AdException(AdError.OmidConfigurationFailure) }
    }

    // Runs the action on the active session; a missing session or a failure is swallowed.
    private inline fun runOnSession(
        action: AdSessionWithEvents.NativeDisplayAdSessionWithEvents.() -> Unit
    ) {
        // Every tracking call goes through here, so events before creation or after stopSession
        // are dropped without error.
        runCatching {
            val session = requireNotNull(activeSession) { "No active session" }
            session.action()
        }
    }
}
