/*
 * Stand-in for the Usercentrics consent banner (see Usercentrics.kt): a real dialog on the given
 * activity with accept-all and deny-all buttons; the choice is stored and becomes the response, and
 * a dialog cancelled without a choice answers null.
 */
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewGroup

enum class PopupPosition { BOTTOM, CENTER }

sealed class UsercentricsLayout {
    data class Popup(val position: PopupPosition) : UsercentricsLayout()
    data object Full : UsercentricsLayout()
    data object Sheet : UsercentricsLayout()
}

class GeneralStyleSettings(
    val logos: Any? = null,
    val colors: Any? = null,
    val typography: Any? = null,
    val component: Any? = null,
    val spacing: Any? = null,
    val layer: Any? = null,
    val bottomSheet: Any? = null,
    val content: Any? = null,
    val top: Any? = null,
    val firstLayer: Any? = null,
    val showLegalLinks: Boolean? = null,
    val isHidePoweredBy: Boolean? = null,
    val isPremiumLicenseActive: Boolean? = null,
)

/**
 * Only the layout is read in this stub; the hide-button and dismiss flags are ignored, so both
 * buttons always show.
 */
class FirstLayerStyleSettings(
    val usercentricsLayout: UsercentricsLayout? = null,
    val isHideButtonDeny: Boolean? = null,
    val isHideButtonDenyAll: Boolean? = null,
    val isHideButtonSaveAll: Boolean? = null,
    val isEnableCrossDismiss: Boolean? = null,
    val layer: Any? = null,
    val isHideButtonAccept: Boolean? = null,
    val isHideCloseButton: Boolean? = null,
)

class BannerSettings(
    val styleSettings: GeneralStyleSettings? = null,
    val firstLayerStyleSettings: FirstLayerStyleSettings? = null,
    val secondLayerStyleSettings: Any? = null,
    val linksStyleSettings: Any? = null,
)

class UsercentricsBanner(private val context: Context, private val bannerSettings: BannerSettings?) {

    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val layout = bannerSettings?.firstLayerStyleSettings?.usercentricsLayout ?: UsercentricsLayout.Popup(PopupPosition.CENTER)
        // Texts are fixed English here, whereas the Usercentrics banner shows the texts of the
        // downloaded configuration.
        show("We value your privacy", "We and our partners use data for ads and analytics.", layout, callback)
    }

    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val services = UsercentricsSDK.SERVICES.joinToString("\n")
        // The second layer here only lists service names with accept-all and deny-all, unlike the
        // Usercentrics SDK, which offers a toggle per service.
        show("Privacy settings", "Services:\n$services", UsercentricsLayout.Full, callback)
    }

    private fun show(
        title: String,
        message: String,
        layout: UsercentricsLayout,
        callback: (UsercentricsConsentUserResponse?) -> Unit,
    ) {
        val sdk = Usercentrics.instance
        var answered = false
        val answer = DialogInterface.OnClickListener { _, which ->
            answered = true
            callback(sdk.saveAnswer(which == DialogInterface.BUTTON_POSITIVE))
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Accept All", answer)
            .setNegativeButton("Deny All", answer)
            .setOnDismissListener { if (!answered) callback(null) }
            .create()
        dialog.show()
        dialog.window?.apply {
            when (layout) {
                is UsercentricsLayout.Popup ->
                    setGravity(if (layout.position == PopupPosition.BOTTOM) Gravity.BOTTOM else Gravity.CENTER)
                UsercentricsLayout.Full -> setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                UsercentricsLayout.Sheet -> {
                    setGravity(Gravity.BOTTOM)
                    setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }
}
