/*
 * Sends WebView console output to Napier, logging errors at error level and all other levels at
 * debug. It also passes page titles and loading progress to the callbacks given at construction.
 */
package de.vallador.app.ui.utils

import android.webkit.ConsoleMessage
import android.webkit.WebView
import de.vallador.app.ui.webcontent.AccompanistWebChromeClient
import io.github.aakira.napier.Napier

class LoggingWebChromeClient(
    private val onTitleReceived: (String?) -> Unit,
    private val onProgressChanged: (Int) -> Unit
) : AccompanistWebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Line numbers are included because the WebView gives no other location in the log text.
        val message = "Line ${consoleMessage.lineNumber()}: ${consoleMessage.message()}"

        when {
            consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR -> Napier.e(message)
            else -> Napier.d(message)
        }

        // Returning false leaves the message unhandled, so WebView's default handling still runs.
        return false
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        onTitleReceived.invoke(title)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        Napier.d("Progress changed to $newProgress")
        onProgressChanged.invoke(newProgress)
    }

}
