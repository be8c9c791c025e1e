/*
 * Renders the FAQ as a lazy list. The first item is the measured header, and the other items
 * follow the view model's sections flow, keyed by section key. Clicks go to the view model through
 * onItemStateChanged and handleLinkListener. Its one-off effects are collected for as long as the
 * same view model is shown.
 */
package de.vallador.app.ui.login.faq

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import de.vallador.app.ui.login.faq.model.SectionKey
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers

/**
 * The FAQ sheet: the header (`ComposableSingletons$FaqContentKt`), whose height is reported through [onContentHeightChanged] so the
 * folded sheet shows it, then one accordion [FaqItem] per section of [faqViewModel]. Links to a
 * section open that section; any other link opens in the in-app browser. The scan button of the
 * last section calls [onScanSelected].
 */
@Composable
fun FaqContent(
    faqViewModel: FaqViewModel,
    isExpanded: Boolean,
    windowSizeClass: WindowSizeClass,
    openInAppBrowser: (title: String, url: String) -> Unit,
    onScanSelected: () -> Unit,
    onContentHeightChanged: (Int) -> Unit,
) {
    val sections by faqViewModel.faqState.collectAsState()
    // Windows at least WIDTH_DP_MEDIUM_LOWER_BOUND (600 dp) wide get 48 dp side padding, and
    // narrower ones get 16 dp. For example, a 411 dp wide phone gets 16 dp.
    val horizontalPadding =
        if (windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)) 48.dp else 16.dp

    // The effect is keyed on the view model, so collection restarts only when a different view
    // model is passed. It is cancelled when FaqContent leaves the composition.
    LaunchedEffect(faqViewModel) {
        faqViewModel.effect.collect { effect ->
            when (effect) {
                OnScanInvoked -> onScanSelected()
            }
        }
    }

    // Scrolling works only while the sheet is expanded, so a folded sheet keeps its content still.
    LazyColumn(
        modifier = Modifier.semantics {
            testTag = CBAccessibilityIdentifiers.PlatformSelection.FaqScreen.SECTIONS.fullIdentifier
        },
        contentPadding = PaddingValues(start = horizontalPadding, end = horizontalPadding, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        userScrollEnabled = isExpanded,
    ) {
        item {
            val headerScope = this
            // onSizeChanged reports the header's height in pixels whenever it changes, for example
            // after a font scale change.
            Column(modifier = Modifier.onSizeChanged { onContentHeightChanged(it.height) }) {
                `ComposableSingletons$FaqContentKt`.`lambda$-1800089691`(headerScope)
            }
        }
        // Keys must be unique per section, because LazyColumn throws on a duplicate key.
        items(sections, key = { it.key }) { section ->
            val title = stringResource(section.title)
            FaqItem(
                title = title,
                content = section.content,
                isCollapsed = section.isCollapsed,
                onSectionClicked = { faqViewModel.onItemStateChanged(section.key) },
                onLinkClicked = { link ->
                    if (SectionKey.entries.any { it.key == link }) {
                        // This branch is reached when the link text equals a SectionKey key such
                        // as "section_3".
                        faqViewModel.handleLinkListener(link)
                    } else {
                        // Any other link, such as a web URL, opens in the browser titled with the
                        // section it came from.
                        openInAppBrowser(title, link)
                    }
                },
            )
        }
    }
}
