package com.zalvaza.privacy.usercentrics.serialization

/**
 * One consent decision: a service template id, or a prefixed TCF vendor or ad tech provider id.
 */
data class Consent(val id: String, val consent: Boolean)
