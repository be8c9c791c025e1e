/*
 * Stand-in for the compose-markdown library (package dev.jeziellago.compose.markdowntext), which no
 * registry here serves. Written for this build from the app's calls, with only what they use:
 * MarkdownText renders the small markdown the app's strings hold - **bold** (or __bold__) and
 * [text](url) links - as Compose text. Links are drawn in linkColor and underlined; they open
 * through the platform's UriHandler unless disableLinkMovementMethod is set. linkifyMask
 * (android.text.util.Linkify bits) turns bare web addresses (WEB_URLS) and email addresses
 * (EMAIL_ADDRESSES) into links too; 0 turns that off. autoSizeConfig shrinks the text in steps
 * between its smallest and largest size (sp) until it fits.
 */
package dev.jeziellago.compose.markdowntext

import android.text.util.Linkify
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/** Sizes in sp: the text starts at [maxTextSize] and shrinks by [stepGranularity] down to [minTextSize]. */
data class AutoSizeConfig(
    val minTextSize: Int,
    val maxTextSize: Int,
    val stepGranularity: Int,
)

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    linkColor: Color = Color.Unspecified,
    autoSizeConfig: AutoSizeConfig? = null,
    disableLinkMovementMethod: Boolean = false,
    linkifyMask: Int = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES,
) {
    val textStyle = LocalTextStyle.current.merge(style)
    val textColor = textStyle.color.takeOrElse { LocalContentColor.current }
    val linkStyle = SpanStyle(color = linkColor.takeOrElse { textColor }, textDecoration = TextDecoration.Underline)
    /**
     * Only links and bold are parsed here, so headings, lists, italics and code stay as literal
     * characters, whereas the real library renders full Markdown.
     */
    val text = buildAnnotatedString {
        appendMarkdown(markdown, linkStyle, !disableLinkMovementMethod, linkifyMask)
    }
    BasicText(
        text = text,
        modifier = modifier,
        style = textStyle.copy(color = textColor),
        autoSize = autoSizeConfig?.let {
            TextAutoSize.StepBased(it.minTextSize.sp, it.maxTextSize.sp, it.stepGranularity.sp)
        },
    )
}

// [text](url), **bold** or __bold__
private val inlineMarkdown = Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*|__(.+?)__""")
private val webAddress = Regex("""\bhttps?://[^\s<>()]+[^\s<>().,;:!?'"]""")
private val emailAddress = Regex("""\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}\b""")

private fun AnnotatedString.Builder.appendMarkdown(
    markdown: String,
    linkStyle: SpanStyle,
    clickable: Boolean,
    linkifyMask: Int,
) {
    var index = 0
    for (match in inlineMarkdown.findAll(markdown)) {
        appendPlain(markdown.substring(index, match.range.first), linkStyle, clickable, linkifyMask)
        val (linkText, url, bold, boldUnderscore) = match.destructured
        when {
            linkText.isNotEmpty() -> appendLink(url, linkStyle, clickable) {
                appendMarkdown(linkText, linkStyle, false, 0)
            }
            else -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendMarkdown(bold.ifEmpty { boldUnderscore }, linkStyle, clickable, linkifyMask)
            }
        }
        index = match.range.last + 1
    }
    appendPlain(markdown.substring(index), linkStyle, clickable, linkifyMask)
}

/** Plain text, with bare web and email addresses made links as linkifyMask asks. */
private fun AnnotatedString.Builder.appendPlain(text: String, linkStyle: SpanStyle, clickable: Boolean, linkifyMask: Int) {
    val found = buildList {
        // Only the WEB_URLS and EMAIL_ADDRESSES bits act here; other Linkify bits, such as
        // PHONE_NUMBERS, which Linkify itself turns into links, are ignored.
        if (linkifyMask and Linkify.WEB_URLS != 0) webAddress.findAll(text).forEach { add(it.range to it.value) }
        if (linkifyMask and Linkify.EMAIL_ADDRESSES != 0) {
            emailAddress.findAll(text).forEach { add(it.range to "mailto:${it.value}") }
        }
    }.sortedBy { it.first.first }
    var index = 0
    for ((range, url) in found) {
        if (range.first < index) continue // an email address inside a web address
        append(text.substring(index, range.first))
        appendLink(url, linkStyle, clickable) { append(text.substring(range)) }
        index = range.last + 1
    }
    append(text.substring(index))
}

private fun AnnotatedString.Builder.appendLink(
    url: String,
    linkStyle: SpanStyle,
    clickable: Boolean,
    content: AnnotatedString.Builder.() -> Unit,
) {
    if (clickable) {
        withLink(LinkAnnotation.Url(url, TextLinkStyles(style = linkStyle))) { content() }
    } else {
        withStyle(linkStyle) { content() }
    }
}
