/*
 * Renders a paragraph in which chosen substrings are styled as links and open a URL when tapped.
 * The composable builds an annotated string from fullText, adds a SpanStyle and a "URL" string
 * annotation over each key's first match, then a font-size span over the whole text. ClickableText
 * maps a tap offset back to the annotation under it and hands its URL to the platform's URI
 * handler. The preview shows three links inside AppTheme.
 */
package de.vallador.app.ui.components

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.TextUnit
import de.vallador.app.ui.theme.AppTheme

@Composable
fun HyperlinkText(
    modifier: Modifier = Modifier,
    fullText: String,
    hyperLinks: Map<String, String>,
    style: TextStyle = TextStyle.Default,
    color: Color = AppTheme.colors.primary,
    weight: FontWeight = FontWeight.Normal,
    decoration: TextDecoration = TextDecoration.None,
    fontSize: TextUnit = TextUnit.Unspecified,
) {
    val annotatedString =
        buildAnnotatedString {
            append(fullText)
            hyperLinks.forEach { (key, annotation) ->
                val startIndex = fullText.indexOf(key)
                // Keys not found in fullText get no style and no annotation.
                if (startIndex < 0) return@forEach
                val endIndex = startIndex + key.length
                addStyle(
                    style = SpanStyle(
                        color = color,
                        fontSize = fontSize,
                        fontWeight = weight,
                        textDecoration = decoration,
                    ),
                    start = startIndex,
                    end = endIndex,
                )
                addStringAnnotation(
                    tag = "URL",
                    annotation = annotation,
                    start = startIndex,
                    end = endIndex,
                )
            }
            // This span covers the whole text, so text outside the links gets the same fontSize as
            // the links. With TextUnit.Unspecified, the size comes from style.
            addStyle(
                style = SpanStyle(
                    fontSize = fontSize
                ),
                start = 0,
                end = fullText.length
            )
        }
    // The handler is read here during composition because the onClick lambda is not composable and
    // cannot read CompositionLocals.
    val uriHandler = LocalUriHandler.current

    // The tap offset is a character index. The query with start and end equal to the offset
    // returns the annotations covering that character, and when keys overlap, firstOrNull picks
    // the first one. An empty URL is ignored.
    ClickableText(
        text = annotatedString,
        modifier = modifier,
        style = style,
        onClick = { offset ->
            annotatedString.getStringAnnotations(tag = "URL", start = offset, end = offset)
                .firstOrNull()?.let { annotation ->
                    if (annotation.item.isNotEmpty()) {
                        uriHandler.openUri(annotation.item)
                    }
                }
        },
    )
}

@PreviewLightDark
@Composable
fun HyperlinkTextPreview() {
    AppTheme {
        // Every key here appears once in fullText, so each one maps to a single tappable span
        // styled semibold and underlined.
        HyperlinkText(
            fullText = "By signing in or registering an account, you are accepting our Personal Terms and Conditions as well as our Disclaimer. Click here to read our Privacy Policy and Notice at collection",
            hyperLinks = mapOf(
                "Personal Terms and Conditions" to "https://www.google.com",
                "Disclaimer" to "https://www.microsoft.com",
                "here" to "https://www.apple.com"
            ),
            color = AppTheme.colors.primary,
            style = AppTheme.typography.body4,
            weight = FontWeight.SemiBold,
            decoration = TextDecoration.Underline,
        )
    }
}
