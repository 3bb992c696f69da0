package io.adn.sdk.internal.domain.model.ad

/** Where a media file is played from: a file on the device, or streamed from the asset's URL. */
internal sealed class FileResource {
    data class Local(val filePath: String) : FileResource()
    data object Streaming : FileResource()
}

/** A native ad's parts; the media is a video or an image. */
internal sealed class NativeAdAsset {
    abstract val uuid: String

    sealed class Media : NativeAdAsset() {
        /**
         * A streaming video plays from url.
         */
        data class Video(override val uuid: String, val url: String?, val resource: FileResource) : Media()

        /**
         * Images always come from a local file; only videos can stream.
         */
        data class Image(override val uuid: String, val url: String?, val resource: FileResource.Local) : Media()
    }
}
