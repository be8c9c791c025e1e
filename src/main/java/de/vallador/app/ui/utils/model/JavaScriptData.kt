package de.vallador.app.ui.utils.model

/**
 * A script to run after a page has loaded: [jsScript] is evaluated once the page whose address
 * matches [url] (ignoring a trailing slash and the lang parameter) has finished loading.
 */
data class JavaScriptData(
    val url: String,
    val jsScript: String,
)
