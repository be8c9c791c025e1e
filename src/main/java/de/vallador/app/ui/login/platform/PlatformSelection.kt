/*
 * Shows the login platform picker as a bottom sheet scaffold, with the picker content behind a FAQ
 * sheet and an optional search modal on top. A single sheet state drives several things: its
 * settled value picks the drag handle's accessibility label, tells the FAQ whether it is expanded,
 * and resets the FAQ state whenever the sheet returns to its partially expanded position. The FAQ
 * view model comes from Koin at runtime and is built directly in previews. FaqContent reports its
 * measured height into shared state, and that height sets how far the collapsed sheet peeks.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.compose.rememberNavController
import androidx.window.core.layout.WindowSizeClass
import de.vallador.app.R
import de.vallador.app.ui.components.KeyboardAwareFocusableItem
import de.vallador.app.ui.login.faq.FaqContent
import de.vallador.app.ui.login.faq.FaqViewModel
import de.vallador.app.ui.login.faq.model.SectionKey
import de.vallador.app.ui.navigation.LocalNavHostController
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.app.ui.webcontent.InAppBrowserRoute
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.ui.login.LoginContract
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlatformSelection(
    accessibilityEnabled: Boolean,
    onItemSelected: (PlatformData) -> Unit,
    onQueryChanged: (query: String) -> Unit,
    onScanSelected: () -> Unit,
    showEnvironment: () -> Unit,
    onSearchUpdated: (showSearch: Boolean) -> Unit,
    isSearch: Boolean,
    state: LoginContract.State
) {
    // The width check uses the medium lower bound, so any window at least that wide is treated as
    // medium, including expanded widths.
    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass
    val isMediumWidth = windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)

    val coroutineScope = rememberCoroutineScope()

    // In preview mode Koin may not be running, so this flag switches both the view model source
    // and the search sheet state.
    val isEditMode = LocalInspectionMode.current

    val navController = LocalNavHostController.current
    // Keyed only on isEditMode, so the factory lambda stays the same across recompositions. It
    // ignores the SavedStateHandle it is given.
    val viewModelFactory = remember(isEditMode) {
        { _: SavedStateHandle ->
            if (isEditMode) {
                FaqViewModel()
            } else {
                KoinFaqLookup().value
            }
        }
    }
    val faqViewModel = rememberViewModel(factory = viewModelFactory)

    // Holds a pixel height written by FaqContent. It starts at 0, so until the first report the
    // peek height is just 60dp plus the navigation bar padding.
    val contentHeight = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val navPadding = WindowInsets.navigationBars.asPaddingValues()
    // Pixels are converted with the current density before the fixed offsets are added. For
    // example, 300px at density 2.0 gives 150dp, plus 60dp, plus a 24dp navigation bar, for a
    // 234dp peek.
    val basePeekHeight = density.run { contentHeight.intValue.toDp() } +
            60.dp + navPadding.calculateBottomPadding()

    // The theme colors are passed as ARGB ints inside the route data. Keying the remember on them
    // rebuilds the navigation lambda whenever the theme colors change.
    val onPrimary = AppTheme.colors.onPrimary.toArgb()
    val primary = AppTheme.colors.primary.toArgb()
    val openInAppBrowser = remember(onPrimary, primary, navController) {
        { title: String, url: String ->
            navController.navigate(
                InAppBrowserRoute.RouteData(
                    title,
                    url,
                    onPrimary,
                    primary
                )
            )
        }
    }

    // These wrappers are remembered per onSearchUpdated, so children get the same lambda instance
    // until that callback changes.
    val onSearchOpened = remember(onSearchUpdated) { { onSearchUpdated(true) } }
    val onSearchClosed = remember(onSearchUpdated) { { onSearchUpdated(false) } }

    val scaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberStandardBottomSheetState(
            initialValue = SheetValue.PartiallyExpanded
        )
    )
    val sheetValue = scaffoldState.bottomSheetState.currentValue

    // Keyed on the settled sheet value, so the effect runs once per change, not once per frame of
    // a drag. Only a return to PartiallyExpanded triggers resetFaqState; reaching Expanded does
    // nothing here.
    LaunchedEffect(sheetValue) {
        if (scaffoldState.bottomSheetState.currentValue == SheetValue.PartiallyExpanded) {
            faqViewModel.resetFaqState()
        }
    }
    // The FAQ section state is set synchronously before the animation is launched. This means the
    // section is already open while the sheet expands. expand() suspends, which is why it runs in
    // the remembered coroutine scope.
    val onExpandFaq: () -> Unit = remember(faqViewModel, coroutineScope, scaffoldState) {
        {
            faqViewModel.onItemStateChanged(SectionKey.SECTION_5.key, true)

            coroutineScope.launch {
                scaffoldState.run {
                    bottomSheetState.expand()
                }
            }
        }
    }
    BottomSheetScaffold(
        sheetContent = {
            val currentValue = scaffoldState.bottomSheetState.currentValue
            val isCurrentlyExpanded = currentValue == SheetValue.Expanded
            val onContentHeightChanged = remember { { height: Int -> contentHeight.intValue = height } }
            FaqContent(
                faqViewModel = faqViewModel,
                isExpanded = isCurrentlyExpanded,
                windowSizeClass = windowSizeClass,
                openInAppBrowser = openInAppBrowser,
                onScanSelected = onScanSelected,
                onContentHeightChanged = onContentHeightChanged
            )
        },
        modifier = if (isMediumWidth) {
            // Safe-drawing insets are applied only at medium width and up. Narrower windows let
            // the scaffold fill the whole screen.
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        } else {
            Modifier.fillMaxSize()
        },
        scaffoldState = scaffoldState,
        sheetPeekHeight = basePeekHeight,
        sheetDragHandle = {
            val onDragHandleClick: () -> Unit = remember(coroutineScope, scaffoldState) {
                {
                    // The handle toggles on the settled value. Any state other than Expanded,
                    // including a partial position, leads to expand().
                    coroutineScope.launch {
                        if (scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded) {
                            scaffoldState.bottomSheetState.partialExpand()
                        } else {
                            scaffoldState.bottomSheetState.expand()
                        }
                    }
                }
            }
            KeyboardAwareFocusableItem(
                modifier = Modifier,
                onClick = onDragHandleClick,
                additionalHorizontalPadding = 5.dp,
                additionalVerticalPadding = 0.dp
            ) { _ ->
                val currentValue = scaffoldState.bottomSheetState.currentValue
                val isCurrentlyExpanded = currentValue == SheetValue.Expanded
                // The label describes what a tap will do: hide when expanded, open otherwise. It
                // is read from the same settled value the click handler checks.
                val contentDescription = if (isCurrentlyExpanded) {
                    stringResource(R.string.accessibility_hide_faq)
                } else {
                    stringResource(R.string.accessibility_open_faq)
                }
                // The Button role and the label let accessibility services announce the handle as
                // a control.
                BottomSheetDefaults.DragHandle(
                    modifier = Modifier.semantics {
                        role = Role.Button
                        this.contentDescription = contentDescription
                    }
                )
            }
        },
        sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        sheetContainerColor = AppTheme.colors.surface,
        containerColor = AppTheme.colors.background
    ) { paddingValues ->
        val isCurrentlyExpanded = scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded
        // The expanded flag is passed as hideAccessibility. The content's scan action is wired to
        // onExpandFaq, while the caller's onScanSelected goes to FaqContent instead.
        PlatformSelectionContent(
            modifier = Modifier.padding(paddingValues),
            hideAccessibility = isCurrentlyExpanded,
            accessibilityEnabled = accessibilityEnabled,
            showEnvironment = showEnvironment,
            onSearchSelected = onSearchOpened,
            onScanSelected = onExpandFaq,
            showScanButton = state.showScanButton,
        )
    }
    // The modal is composed only while isSearch is true. Dismissing it calls
    // onSearchUpdated(false), and the caller must clear isSearch for the modal to leave
    // composition.
    if (isSearch) {
        // Previews use a standard sheet state that starts Expanded, so the search content renders
        // open. At runtime a modal state that skips the partial position is used, which means the
        // sheet is either fully open or hidden.
        val modalState =
            if (isEditMode) {
                rememberStandardBottomSheetState(
                    initialValue = SheetValue.Expanded
                )
            } else {
                rememberModalBottomSheetState(skipPartiallyExpanded = true)
            }
        SearchPlatformModal(
            state = state,
            onItemSelected = onItemSelected,
            onQueryChanged = onQueryChanged,
            onDismiss = onSearchClosed,
            sheetState = modalState
        )
    }
}

@Preview
@Composable
private fun PlatformSelectionPreview() {
    AppTheme {

    }
}

@Preview
@Composable
private fun PlatformSelectionSearchPreview() {
    CompositionLocalProvider(
        LocalNavHostController provides rememberNavController()
    ) {

    }
}
