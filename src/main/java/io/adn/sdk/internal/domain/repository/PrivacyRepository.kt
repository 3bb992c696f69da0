package io.adn.sdk.internal.domain.repository

import android.content.Context
import android.preference.PreferenceManager
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo

/**
 * Reads the consent signals that a consent platform stores in the app's default preferences: the
 * IAB TCF keys and the IAB US Privacy string.
 */
internal class PrivacyRepository(private val context: Context) {

    /**
     * Where GDPR applies, consent is the TCF consent to purpose 1 (storing and reading on the
     * device); elsewhere it is given. The third letter Y of the US Privacy string opts out of sale.
     */
    fun getPrivacyInfo(): PrivacyInfo {
        @Suppress("DEPRECATION")
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // runCatching covers a value stored with another type, which makes the typed getter throw.
        val gdprApplies = runCatching { preferences.getInt(TCF_GDPR_APPLIES, 0) }.getOrDefault(0) == 1
        val purposeConsents = runCatching { preferences.getString(TCF_PURPOSE_CONSENTS, null) }.getOrNull()
        val usPrivacy = runCatching { preferences.getString(US_PRIVACY, null) }.getOrNull()
        return PrivacyInfo(
            hasUserConsent = !gdprApplies || purposeConsents?.firstOrNull() == '1',
            doNotSell = usPrivacy?.getOrNull(2)?.uppercaseChar() == 'Y',
        )
    }

    private companion object {
        const val TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
        const val TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        const val US_PRIVACY = "IABUSPrivacy_String"
    }
}
