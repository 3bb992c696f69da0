package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's ad markup, a JSON object:
 * `{"uuid", "type": "video" | "image", "media": {"url", "filePath"}, "clickUrl", "privacyUrl",
 * "redirection", "app": {"name", "rating"}, "cta": {"text"}, "mute", "progress", "privacy",
 * "store": {"delay", "dismissable"}, "close": {"delay", "text"},
 * "verifications": [{"vendorKey", "url", "parameters"}]}`.
 * An overlay is shown when its object is there and not `"enabled": false`.
 */
internal class AdMarkup private constructor(private val json: JSONObject) {
    /**
     * getJSONObject throws JSONException when media is missing, and parse turns that into
     * InvalidMarkup.
     */
    private val media = json.getJSONObject("media")
    private val app = json.optJSONObject("app")

    /**
     * A missing uuid also throws here and fails the whole markup.
     */
    val uuid: String = json.getString("uuid")
    val type: String = json.optString("type", TYPE_VIDEO)
    val mediaUrl: String? = media.optText("url")
    val mediaFilePath: String? = media.optText("filePath")
    val clickUrl: String? = json.optText("clickUrl")
    val privacyUrl: String? = json.optText("privacyUrl")
    val isRedirectionEnabled: Boolean = json.optBoolean("redirection", true)
    val promotedAppName: String? = app?.optText("name")
    /**
     * optDouble gives NaN when rating is absent or not a number, and NaN becomes null.
     */
    val promotedAppRating: Float? = app?.optDouble("rating")?.takeUnless { it.isNaN() }?.toFloat()

    val verificationResources: List<AdMeasurementVerificationResource> =
        json.optJSONArray("verifications")?.let { array ->
            (0 until array.length()).map { index ->
                val resource = array.getJSONObject(index)
                // vendorKey and url are required; one missing fails the whole markup, not just
                // this entry.
                AdMeasurementVerificationResource(
                    resource.getString("vendorKey"),
                    resource.getString("url"),
                    resource.optText("parameters"),
                )
            }
        }.orEmpty()

    /**
     * An absent object gives false; an object without "enabled" gives true.
     */
    fun isEnabled(element: String): Boolean = json.optJSONObject(element)?.optBoolean("enabled", true) ?: false

    fun element(element: String): JSONObject = json.optJSONObject(element) ?: JSONObject()

    /**
     * A JSON null, an empty or a blank value all count as absent.
     */
    private fun JSONObject.optText(name: String): String? = optString(name).takeUnless { isNull(name) || it.isBlank() }

    companion object {
        const val TYPE_VIDEO = "video"
        const val TYPE_IMAGE = "image"

        /** @throws AdException when the markup is not the SDK's JSON or has no media source. */
        fun parse(markup: String): AdMarkup {
            val parsed = try {
                AdMarkup(JSONObject(markup))
            } catch (e: JSONException) {
                throw AdException(AdError.InvalidMarkup, "Invalid ad markup: ${e.message}")
            }
            // A markup needs at least one of url and filePath.
            if (parsed.mediaUrl == null && parsed.mediaFilePath == null) {
                throw AdException(AdError.InvalidMarkup, "Invalid ad markup: no media")
            }
            return parsed
        }
    }
}
