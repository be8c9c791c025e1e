package de.vallador.app.utils

/**
 * What the WebView's download listener reports for a file the page wants to download; it is kept
 * so the download can be started again once the storage permission is granted.
 */
data class DownloadData(
    val url: String,
    val userAgent: String,
    val contentDisposition: String,
    val mimetype: String,
    val contentLength: Long,
)
