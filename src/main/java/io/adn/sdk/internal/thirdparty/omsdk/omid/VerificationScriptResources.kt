package io.adn.sdk.internal.thirdparty.omsdk.omid

import com.iab.omid.library.voodooio.adsession.VerificationScriptResource
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import java.net.URL

/**
 * The OMID script resources for the markup's verification resources; those without parameters
 * are made without them.
 */
internal fun getVerificationScriptResources(
    resources: List<AdMeasurementVerificationResource>,
): List<VerificationScriptResource> = resources.map {
    // Null and empty parameters both drop the vendor key. A malformed URL throws and fails the
    // whole list.
    if (it.parameters.isNullOrEmpty()) {
        VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(it.url))
    } else {
        VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendorKey, URL(it.url), it.parameters)
    }
}
