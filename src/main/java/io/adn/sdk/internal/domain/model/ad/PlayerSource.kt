package io.adn.sdk.internal.domain.model.ad

/**
 * Represents the media source for the video player — either local files or streaming.
 */
internal sealed class PlayerSource {
    /** Represents the data structure of local source used by the video player **/
    data class Local(val filePath: String) : PlayerSource()

    /** Represents the data structure of streaming source used by the video player **/
    data class Streaming(val url: String) : PlayerSource()

    companion object {
        /**
         * Constructor for [PlayerSource] to determine between Local or Streaming.
         * Local files have more priority than Streaming
         */
        fun build(filePath: String?, url: String?): PlayerSource? {
            return when {
                // A blank or null path falls through to the URL, so a local file wins only when it
                // has a real path.
                !filePath.isNullOrBlank() -> Local(filePath)
                // With both inputs null or blank there is no source, and callers must handle null.
                !url.isNullOrBlank() -> Streaming(url)
                else -> null
            }
        }
    }
}
