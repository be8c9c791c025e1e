/*
 * Renders one collapsible FAQ section: a header row that reports taps through onSectionClicked
 * and, when expanded, a body built from a list of content elements, each drawn as a button, a link
 * paragraph or a bold-aware text block. The caller owns the collapsed state. This composable only
 * reads isCollapsed, so the colours, the arrow rotation and the body follow whatever value the
 * caller passes back after a click. Link taps report SectionKey.SECTION_5's key through
 * onLinkClicked; the element supplies only the texts. The focus outline on buttons depends on
 * hardware-keyboard detection and on accessibility state observed while the item is composed.
 */
package de.vallador.app.ui.login.faq

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.vallador.app.R
import de.vallador.app.ui.components.insetWhiteRoundBorderWithDashedOutline
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.isHardwareKeyboardConnected
import de.vallador.app.ui.login.faq.model.ButtonElement
import de.vallador.app.ui.login.faq.model.FaqContentElement
import de.vallador.app.ui.login.faq.model.LinkElement
import de.vallador.app.ui.login.faq.model.MarkdownElement
import de.vallador.app.ui.login.faq.model.SectionKey
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.theme.Dimensions
import de.vallador.app.ui.utils.ObserveAccessibilityState
import de.vallador.app.ui.utils.parseMarkdownBold

/**
 * In the shown code, enabled only feeds hideFocus on the header; header clicks are still forwarded
 * when it is false.
 */
@Composable
fun FaqItem(
    title: String,
    content: List<FaqContentElement>,
    isCollapsed: Boolean,
    enabled: Boolean = true,
    onSectionClicked: () -> Unit,
    onLinkClicked: (String) -> Unit,
) {
    val isHardwareKeyboard = isHardwareKeyboardConnected()
    // Starts as false, so the first composition treats accessibility as off until
    // ObserveAccessibilityState reports a value.
    var isAccessibilityEnabled by remember { mutableStateOf(false) }
    // Each reported value is written into state, which recomposes the button modifiers that read
    // it.
    ObserveAccessibilityState { isAccessibilityEnabled = it }
    // The two colours swap with the state: collapsed uses primary_5 behind onPrimary text, and
    // expanded uses onPrimary behind primary text.
    val backgroundColor = if (isCollapsed) AppTheme.colors.primary_5 else AppTheme.colors.onPrimary
    val textColor = if (isCollapsed) AppTheme.colors.onPrimary else AppTheme.colors.primary
    // The arrow animates to 0 degrees when collapsed and to 180 when expanded, so it points up
    // while the body is shown.
    val rotationState by animateFloatAsState(
        targetValue = if (isCollapsed) 0f else 180f,
        label = "rotationState",
    )

    // animateContentSize smooths the height change when the body appears or disappears, over 300
    // ms.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = backgroundColor, shape = RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .animateContentSize(
                animationSpec = tween(
                    durationMillis = 300,
                    easing = LinearOutSlowInEasing,
                ),
            ),
    ) {
        val expandedCollapsedDescription =
            if (isCollapsed) {
                stringResource(R.string.accessibility_collapsed)
            } else {
                stringResource(R.string.accessibility_expanded)
            }
        // For example, title "FAQ" while expanded becomes "FAQ" plus a space plus the expanded
        // string, read out as one description.
        val headingDescription = "$title $expandedCollapsedDescription"

        // The extra 10 dp on each axis is passed through to KeyboardAwareFocusableItem around the
        // header row.
        KeyboardAwareFocusableItem(
            hideFocus = !enabled,
            onClick = { onSectionClicked() },
            additionalHorizontalPadding = 10.dp,
            additionalVerticalPadding = 10.dp,
        ) {
            // clearAndSetSemantics replaces the semantics of the title text and the icon, so a
            // screen reader finds a single heading with a button role and the combined
            // description.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics {
                        heading()
                        role = Role.Button
                        contentDescription = headingDescription
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take all the remaining width, which keeps the arrow at
                // the end of the row.
                Text(
                    text = title,
                    style = AppTheme.typography.bodyBold,
                    color = textColor,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            heading()
                        },
                )
                // Decorative, so it has no content description; the expanded or collapsed state is
                // already in the header description.
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_down),
                    contentDescription = null,
                    tint = textColor,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .rotate(rotationState),
                )
            }
        }

        // The body is composed only while expanded. Collapsing removes it together with any focus
        // state remembered inside it.
        if (!isCollapsed) {
            // The index counts every element, but only markdown elements use it, for their
            // padding.
            content.forEachIndexed { index, element ->
                when (element) {
                    is ButtonElement -> {
                        // Remembered by position within the loop, so each button keeps its own
                        // focus flag while the section stays expanded.
                        var isFocused by remember { mutableStateOf(false) }
                        // Vertical padding comes before the outline, so the outline is drawn
                        // inside the 16 dp spacing. defaultMinSize comes last and applies to the
                        // content inside the outline padding.
                        val buttonModifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp)
                            .onFocusChanged { isFocused = it.isFocused }
                            .then(
                                if (isFocused && isHardwareKeyboard && !isAccessibilityEnabled) {
                                    // The dashed outline shows only while this button has focus, a
                                    // hardware keyboard is attached and accessibility is off. The
                                    // 5 dp padding keeps the button clear of the outline.
                                    Modifier.insetWhiteRoundBorderWithDashedOutline(
                                        cornerRadius = 8.dp,
                                        outlineColor = AppTheme.colors.background_1,
                                    ).padding(
                                        horizontal = 5.dp,
                                        vertical = 5.dp,
                                    )
                                } else {
                                    // An empty Modifier leaves the chain unchanged when the
                                    // outline conditions are not met.
                                    Modifier
                                },
                            )
                            .defaultMinSize(
                                minHeight = Dimensions.buttonHeight,
                            )

                        // The click runs the element's own action, not one of this composable's
                        // callbacks.
                        Button(
                            onClick = { element.action() },
                            modifier = buttonModifier,
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppTheme.colors.primary,
                            ),
                            elevation = ButtonDefaults.buttonElevation(
                                defaultElevation = 0.dp,
                            ),
                        ) {
                            // The QR scanner icon is fixed; only the label text comes from the
                            // element.
                            Icon(
                                imageVector = Icons.Filled.QrCodeScanner,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                            )
                            // buttonTextColor can be null. Color.Unspecified then lets Text take
                            // its colour from the style or from the content colour that Button
                            // provides.
                            Text(
                                text = stringResource(element.buttonTextResId),
                                color = AppTheme.colors.buttonTextColor ?: Color.Unspecified,
                                style = AppTheme.typography.body,
                                modifier = Modifier.padding(start = 8.dp),
                            )
                        }
                    }
                    is LinkElement -> {
                        val linkLabel = stringResource(element.linkTextResId)
                        // Combines the body font size with the bold weight and an underline, so
                        // the label stands out from the plain description that follows it.
                        val linkStyle = SpanStyle(
                            color = AppTheme.colors.primary,
                            fontSize = AppTheme.typography.body.fontSize,
                            fontWeight = AppTheme.typography.bodyBold.fontWeight,
                            textDecoration = TextDecoration.Underline,
                        )
                        // Only the label is wrapped in the link annotation. The description is
                        // appended after a space as plain text and is not clickable.
                        val annotatedLinkText = buildAnnotatedString {
                            // Both the tag and the listener use SECTION_5's key, whichever
                            // LinkElement is drawn.
                            withLink(
                                LinkAnnotation.Clickable(
                                    tag = SectionKey.SECTION_5.key,
                                    linkInteractionListener = {
                                        onLinkClicked(SectionKey.SECTION_5.key)
                                    },
                                ),
                            ) {
                                withStyle(linkStyle) {
                                    append(linkLabel)
                                }
                            }
                            // Append link description
                            append(" ")
                            append(stringResource(element.linkTextDescriptionResId))
                        }
                        // Activating this wrapper from the keyboard sends the same key as tapping
                        // the link.
                        KeyboardAwareFocusableItem(
                            onClick = {
                                onLinkClicked(SectionKey.SECTION_5.key)
                            },
                        ) {
                            // textColor applies to the description; the link span's own primary
                            // colour takes precedence over it for the label.
                            Text(
                                text = annotatedLinkText,
                                style = AppTheme.typography.body,
                                color = textColor,
                                modifier = Modifier.focusable(enabled = true),
                            )
                        }
                    }
                    is MarkdownElement -> {
                        // The placeholder list is spread as format arguments. An empty list uses
                        // the plain lookup, with no format arguments passed.
                        val text = if (element.placeholder.isNotEmpty()) {
                                stringResource(
                                    element.markdownTextResId,
                                    *element.placeholder.toTypedArray(),
                                )
                            } else {
                                stringResource(element.markdownTextResId)
                            }

                        // The first element gets a smaller top padding; only the last
                        // element gets a bottom padding.
                        val topPadding = if (index == 0) 8.dp else 24.dp
                        // With three elements, index 0 gets 8 dp on top, index 1 gets 24 dp on
                        // top, and index 2 gets 24 dp on top and 8 dp below.
                        val bottomPadding = if (index == content.lastIndex) 8.dp else 0.dp

                        // The resolved string goes through parseMarkdownBold before display, and
                        // the style copy sets textColor on the result.
                        Text(
                            text = parseMarkdownBold(text),
                            style = AppTheme.typography.body.copy(color = textColor),
                            modifier = Modifier.padding(
                                top = topPadding,
                                bottom = bottomPadding,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Collapsed preview with no content, showing only the header.
 */
@Preview(showBackground = true, name = "Collapsed")
@Composable
private fun FaqItemPreview() {
    AppTheme {
        FaqItem(
            title = "FAQ",
            content = emptyList(),
            isCollapsed = true,
            onSectionClicked = {},
            onLinkClicked = {},
        )
    }
}

/**
 * Expanded preview. Because the content list is empty, only the header with its rotated arrow and
 * the expanded colours appears.
 */
@Preview(showBackground = true, name = "Expanded")
@Composable
private fun FaqItemExpandedPreview() {
    AppTheme {
        FaqItem(
            title = "FAQ",
            content = emptyList(),
            isCollapsed = false,
            onSectionClicked = {},
            onLinkClicked = {},
        )
    }
}
