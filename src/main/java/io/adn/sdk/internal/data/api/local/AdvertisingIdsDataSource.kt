package io.adn.sdk.internal.data.api.local

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal data class AdvertisingInfo(val advertisingId: String?, val appSetId: String?)

/**
 * The device's advertising id (absent when ad tracking is limited) and app set id, from Google Play
 * services; null when the device has neither.
 */
internal class AdvertisingIdsDataSource(private val context: Context) {

    /**
     * Blocking Play services calls, so they run on the IO dispatcher.
     */
    suspend fun getAdvertisingInfo(): AdvertisingInfo? = withContext(Dispatchers.IO) {
        val advertisingId = runCatching {
            // Limited ad tracking gives a null id, and so does any failure of the call.
            AdvertisingIdClient.getAdvertisingIdInfo(context).takeUnless { it.isLimitAdTrackingEnabled }?.id
        }.getOrNull()
        val appSetId = runCatching {
            // Waits at most 2 s; a timeout or failure counts as no app set id.
            Tasks.await(AppSet.getClient(context).appSetIdInfo, APP_SET_TIMEOUT_SECONDS, TimeUnit.SECONDS).id
        }.getOrNull()
        // Either id alone is enough to return info.
        if (advertisingId == null && appSetId == null) null else AdvertisingInfo(advertisingId, appSetId)
    }

    private companion object {
        const val APP_SET_TIMEOUT_SECONDS = 2L
    }
}
