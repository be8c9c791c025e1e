/*
 * Shows a swipeable onboarding flow of five pages: three intro pages, a notification page and a
 * final offers page that asks for location. The pager starts with only the first four pages. The
 * caller reveals the last page through scrollToNextItem or scrollToLastItem, which raise the page
 * count before scrolling. The current page sets the status bar style, a spoken page announcement
 * and which overlay buttons appear. Swiping is off while accessibility services are on, on the
 * offers page, and while a page button holds the scroll lock, so the buttons become the way to
 * move.
 */
package de.vallador.app.ui.onboarding

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.components.PrimaryText
import de.vallador.app.ui.onboarding.components.IntroPageContent
import de.vallador.app.ui.onboarding.components.PermissionPageContent
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.ObserveAccessibilityState
import de.vallador.app.ui.utils.announceForAccessibility
import kotlinx.coroutines.launch

/**
 * The permission callbacks run from the page buttons. The two flags are watched by value, so the
 * caller must pass a different value each time it wants another scroll.
 */
@Composable
fun OnboardingPage(
    onHandleNotificationPermission: () -> Unit,
    onHandleLocationPermission: () -> Unit,
    scrollToNextItem: Boolean?,
    scrollToLastItem: Boolean?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass

    val contentList = constructPages()
    // Holds every page but the offers page, which must be the last entry built below.
    val contentListWithoutLastPage = contentList.dropLast(1)

    val pagerStateLock = remember { mutableStateOf(false) }
    // Starts at 4 of the 5 pages, so the offers page can't be reached by swiping or by the buttons
    // until one of the effects below raises the count to contentList.size.
    val pagerItemCount = remember { mutableIntStateOf(contentListWithoutLastPage.size) }
    val pagerState = rememberPagerState { pagerItemCount.intValue }

    LaunchedEffect(scrollToNextItem) {
        // Any non-null value, true or false, advances one page. Because the effect is keyed on the
        // value, passing the same value twice scrolls only once. The count is raised first so
        // that, from index 3, target index 4 exists.
        scrollToNextItem?.let {
            pagerItemCount.intValue = contentList.size
            // The scroll runs in the remembered composition scope, not in the effect's own
            // coroutine.
            scope.launch {
                pagerState.scrollToPage(
                    pagerState.currentPage + 1,
                )
            }
        }
    }

    LaunchedEffect(scrollToLastItem) {
        // Unlike the effect above, only true jumps. Null and false leave the pager where it is.
        if (scrollToLastItem == true) {
            pagerItemCount.intValue = contentList.size
            scope.launch {
                pagerState.scrollToPage(
                    contentList.size - 1,
                )
            }
        }
    }

    // Keyed on the page type, not the index, so it reruns only when the type changes. Moving from
    // index 1 to 2 stays INTRO and makes no call, while 2 to 3 switches to the light style.
    LaunchedEffect(contentList.getOrNull(pagerState.currentPage)?.onboardingType) {
        if (context is ComponentActivity) {
            val currentContent = contentList.getOrNull(pagerState.currentPage)
            context.enableEdgeToEdge(
                statusBarStyle = if (currentContent?.onboardingType == OnboardingType.INTRO) {
                    // Intro pages get the dark bar style and permission pages the light one. Both
                    // use transparent colours so content draws behind the bars.
                    SystemBarStyle.dark(Color.Transparent.toArgb())
                } else {
                    SystemBarStyle.light(Color.Transparent.toArgb(), Color.Transparent.toArgb())
                },
            )
        }
    }

    LaunchedEffect(pagerState.currentPage) {
        // Counts only non-offer pages, so on index 2 it announces page 3 of 4. The offers page
        // gets no announcement; its content is told to request focus on its heading instead.
        if (contentList[pagerState.currentPage].onboardingType != OnboardingType.OFFERS) {
            val currentPageNumber = (pagerState.currentPage + 1).toString()
            val numberOfPages = contentList.count { it.onboardingType != OnboardingType.OFFERS }.toString()
            val message = context.getString(
                R.string.accessibility_onboarding_selected_page,
                currentPageNumber,
                numberOfPages,
            )
            announceForAccessibility(context, message)
        }
    }

    val isAccessibilityEnabled = remember { mutableStateOf(false) }
    // Mirrors the service state into Compose state so the pager's scroll flag and every page
    // recompose when it changes.
    ObserveAccessibilityState { isEnabled ->
        isAccessibilityEnabled.value = isEnabled
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Swiping needs all three: no accessibility service, not on the offers page, and no page
        // holding the focus lock.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !isAccessibilityEnabled.value && contentList[pagerState.currentPage].onboardingType != OnboardingType.OFFERS && !pagerStateLock.value,
        ) { page ->
            val onboardingContent = contentList[page]
            when (onboardingContent.onboardingType) {
                OnboardingType.INTRO -> {
                    IntroPageContent(
                        onBoardingPages = onboardingContent,
                        accessibilityEnabled = isAccessibilityEnabled.value,
                        onButtonFocusChanged = { scrollLock ->
                            if (pagerState.currentPage == page) {
                                // Only the page currently shown may set the lock, so a page the
                                // pager composes but doesn't show can't change it.
                                pagerStateLock.value = scrollLock
                            }
                        },
                        onContinueClicked = {
                            scope.launch {
                                // From the last intro page (index 2) this lands on the
                                // notification page (index 3), which is within the initial count
                                // of 4.
                                pagerState.scrollToPage(
                                    pagerState.currentPage + 1,
                                )
                            }
                        },
                    )
                }
                else -> {
                    Box(
                        contentAlignment = Alignment.TopStart,
                    ) {
                        PermissionPageContent(
                            onBoardingPages = onboardingContent,
                            accessibilityEnabled = isAccessibilityEnabled.value,
                            onButtonFocusChanged = { scrollLock ->
                                if (pagerState.currentPage == page) {
                                    // Same current-page guard as on the intro pages.
                                    pagerStateLock.value = scrollLock
                                }
                            },
                            onButtonClicked = {
                                when (onboardingContent.onboardingType) {
                                    // Any other type, which here means the offers page, triggers
                                    // the location handler.
                                    OnboardingType.NOTIFICATIONS -> onHandleNotificationPermission()
                                    else -> onHandleLocationPermission()
                                }
                            },
                            shouldRequestFocusToHeading = onboardingContent.onboardingType == OnboardingType.OFFERS,
                        )
                    }
                }
            }
        }

        // The back button is hidden on the first page, where there is nothing to go back to, and
        // on the offers page.
        if (contentList[pagerState.currentPage].onboardingType != OnboardingType.OFFERS && pagerState.currentPage != 0) {
            val titleStyle = LocalTextStyle.current
            // Converts the ambient font size to dp so the arrow icon matches the height of the
            // text.
            val textSize = with(LocalDensity.current) { titleStyle.fontSize.toDp() }
            val buttonContentColor =
                if (contentList[pagerState.currentPage].onboardingType == OnboardingType.INTRO) {
                    // Light content over the intro artwork, primary colour on the light permission
                    // pages.
                    AppTheme.colors.onPrimary
                } else {
                    AppTheme.colors.primary
                }

            KeyboardAwareFocusableItem(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 20.dp, top = 70.dp)
                    .then(
                        if (windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.Companion.WIDTH_DP_MEDIUM_LOWER_BOUND)) {
                            // On medium and wider windows, adds the navigation bar insets so the
                            // button clears system bars drawn edge to edge.
                            Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                        } else {
                            Modifier
                        },
                    )
                    .semantics {
                        role = Role.Button
                        testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.BACK_BUTTON.fullIdentifier
                    },
                onClick = {
                    scope.launch {
                        // From index 1 this returns to 0, where the button then disappears.
                        pagerState.scrollToPage(pagerState.currentPage - 1)
                    }
                },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier.size(textSize),
                        colorFilter = ColorFilter.tint(buttonContentColor),
                    )

                    Text(
                        text = stringResource(R.string.lbl_back),
                        modifier = Modifier,
                        color = buttonContentColor,
                        style = AppTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Skip appears only on intro pages.
        if (contentList[pagerState.currentPage].onboardingType == OnboardingType.INTRO) {
            KeyboardAwareFocusableItem(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 70.dp, end = 35.dp)
                    .then(
                        if (windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.Companion.WIDTH_DP_MEDIUM_LOWER_BOUND)) {
                            // Adds the status bar end inset, measured in left-to-right direction,
                            // on medium and wider windows.
                            Modifier.padding(WindowInsets.statusBars.asPaddingValues().calculateEndPadding(LayoutDirection.Ltr))
                        } else {
                            Modifier
                        },
                    )
                    .semantics {
                        role = Role.Button
                        testTag = CBAccessibilityIdentifiers.OnboardingScreen.MainScreen.SKIP_BUTTON.fullIdentifier
                    },
                onClick = {
                    scope.launch {
                        // Jumps to the first non-intro page, index 3 with the current list. That
                        // is the notification page, so skipping never passes the permission steps.
                        pagerState.scrollToPage(
                            contentList.indexOfFirst { it.onboardingType != OnboardingType.INTRO },
                        )
                    }
                },
                content = {
                        PrimaryText(
                            text = "Skip",
                            lines = 1,
                        )
                },
            )
        }
    }
}

/**
 * Page order drives all index maths above. The offers page must stay last because the pager
 * initially drops the last entry, and only the permission pages pass a fifth argument, the button
 * label.
 */
private fun constructPages(): List<OnBoardingPages> {
    val contentList = mutableListOf<OnBoardingPages>()
    contentList.add(
        OnBoardingPages(
            R.drawable.onboarding_benefits,
            R.string.onboarding_page_benefits_title,
            R.string.onboarding_page_benefits_text,
            OnboardingType.INTRO,
        ),
    )
    contentList.add(
        OnBoardingPages(
            R.drawable.onboarding_coupons,
            R.string.onboarding_page_coupons_title,
            R.string.onboarding_page_coupons_text,
            OnboardingType.INTRO,
        ),
    )
    contentList.add(
        OnBoardingPages(
            R.drawable.onboarding_list,
            R.string.onboarding_page_list_title,
            R.string.onboarding_page_list_text,
            OnboardingType.INTRO,
        ),
    )
    contentList.add(
        OnBoardingPages(
            R.drawable.onboarding_reminders,
            R.string.onboarding_page_reminders_title,
            R.string.onboarding_page_reminders_text,
            OnboardingType.NOTIFICATIONS,
            R.string.onboarding_page_button_enable_notifications,
        ),
    )
    // Must remain the final entry. It is the page hidden until the caller reveals it.
    contentList.add(
        OnBoardingPages(
            R.drawable.onboarding_location,
            R.string.onboarding_page_offers_title,
            R.string.onboarding_page_offers_text,
            OnboardingType.OFFERS,
            R.string.onboarding_page_button_use_location,
        ),
    )
    return contentList
}


/**
 * With both flags null, the preview never reveals the offers page and shows only the first four
 * pages.
 */
@Composable
@PreviewLightDark
fun PageContentPreview() {
    AppTheme {
        OnboardingPage(
            onHandleNotificationPermission = {},
            onHandleLocationPermission = {},
            scrollToNextItem = null,
            scrollToLastItem = null,
        )
    }
}
