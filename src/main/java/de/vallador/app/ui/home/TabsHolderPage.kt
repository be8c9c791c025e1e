/*
 * Builds the app's tabbed shell: an adaptive navigation scaffold whose items switch between nested
 * navigation graphs that live in one NavHost. The HomeViewModel view state drives the whole
 * layout. isLoading hides the navigation UI, showConsent disables every tab except home and gates
 * cookie verification on clicks, appInfo decides whether the nearby tab exists, and platform
 * languages decide whether a language dialog appears. One NavHostController is created here and
 * handed to every item and to the NavHost, and descendants reach it through
 * TabsLocalNavHostController. Whenever the reported lifecycle event is ON_RESUME, the push client
 * is resolved from Koin and asked to sync.
 */
package de.vallador.app.ui.home

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteItemColors
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navigation
import androidx.window.core.layout.WindowSizeClass
import de.vallador.app.R
import de.vallador.app.ui.categories.AllCategoriesRoute
import de.vallador.app.ui.navigation.AppRoute
import de.vallador.app.ui.navigation.appBottomNavigationItem
import de.vallador.app.ui.navigation.registerSerializable
import de.vallador.app.ui.navigation.TabsLocalNavHostController
import de.vallador.app.ui.settings.LanguageSelectionDialog
import de.vallador.app.ui.settings.developer.DeveloperOptionsRoute
import de.vallador.app.ui.settings.featurestoggles.FeatureTogglesRoute
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.app.ui.utils.isCurrentLanguageIsSupportedByPlatform
import de.vallador.app.ui.utils.observeAsState
import de.vallador.app.ui.webcontent.WebContentRoute
import de.vallador.shared.CorePushNotificationClient
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * currentWindowAdaptiveInfo and the navigation suite scaffold used below are experimental
 * Material3 adaptive APIs, so the function has to opt in.
 */
@OptIn(
    ExperimentalComposeUiApi::class,
    ExperimentalMaterial3AdaptiveApi::class,
)
@Suppress("LongMethod")
@Composable
fun TabsHolderPage(
    viewModel: HomeViewModel,
) {
    // This single controller owns the back stack for all tabs. The item buttons and the NavHost
    // must receive this same instance so that selection state and navigation stay consistent.
    val tabsNavController: NavHostController = rememberNavController()
    // The same State object is returned on every recomposition. Code that reads state.value later,
    // such as the click lambda, therefore sees the current view state rather than a snapshot.
    val state = viewModel.viewState.collectAsState()

    // Stays null until the NavHost has a back stack entry. Because it is read from a State, every
    // navigation recomposes this function and passes the new destination to each item.
    val currentDestination = tabsNavController.currentBackStackEntryAsState().value?.destination
    // Titles are loaded with context.getString because the navigationSuiteItems builder is not a
    // composable scope, so stringResource cannot be called there.
    val context = LocalContext.current

    // Supplies the window size class that picks between rail and bar in layoutType.
    val adaptiveInfo = currentWindowAdaptiveInfo()

    val lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
    // Re-sync push notification settings whenever the app comes back to the foreground
    if (lifecycleOwner.lifecycle.observeAsState().value == Lifecycle.Event.ON_RESUME) {
        // An anonymous KoinComponent gives this composable access to inject(). The lazy delegate
        // resolves the client when .value is read just below, and a new wrapper object is created
        // each time this branch runs.
        val corePushNotificationClient = object : KoinComponent {
            val value: CorePushNotificationClient by inject()
        }.value
        corePushNotificationClient.syncPushNotificationsWithPermission()
        corePushNotificationClient.updateUserLanguage()
    }

    // Keyed on the State object and the view model, both of which are normally stable, so the same
    // lambda is reused and reads showConsent at click time. For example, tapping Search with
    // showConsent false sends only VerifyCookie. Tapping Home while it is already selected sends
    // VerifyCookie and then OnItemReselected.
    val onItemClick: (AppRoute, Boolean) -> Unit = remember(state, viewModel) {
        { route: AppRoute, isReselected: Boolean ->
            if (!state.value.showConsent) {
                // While consent is shown, clicks send no VerifyCookie. Home is the only item left
                // enabled in that state.
                viewModel.setEvent(HomeContract.Event.VerifyCookie)
            }
            // Reselection triggers an extra event only for the home graph; reselecting any other
            // tab just runs the consent check above.
            if (isReselected && route == AppRoute.HomeNavGraph) {
                viewModel.setEvent(HomeContract.Event.OnItemReselected)
            }
        }
    }

    // All items share one color set. Selected icon and text, and unselected text, all use
    // background_1, and the indicator is transparent, so selection is not marked by a pill.
    // Unselected icon color is left at the library default.
    val navigationItemColors = NavigationSuiteItemColors(
        navigationBarItemColors = NavigationBarItemDefaults.colors(
            selectedIconColor = AppTheme.colors.background_1,
            selectedTextColor = AppTheme.colors.background_1,
            indicatorColor = Color.Transparent,
            unselectedTextColor = AppTheme.colors.background_1,
        ),
        navigationRailItemColors = NavigationRailItemDefaults.colors(
            selectedIconColor = AppTheme.colors.background_1,
            selectedTextColor = AppTheme.colors.background_1,
            indicatorColor = Color.Transparent,
            unselectedTextColor = AppTheme.colors.background_1,
        ),
        navigationDrawerItemColors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color.Transparent,
            selectedIconColor = AppTheme.colors.background_1,
            selectedTextColor = AppTheme.colors.background_1,
            unselectedTextColor = AppTheme.colors.background_1,
        ),
    )

    // Only the left display cutout is padded. Each item applies this inset so it avoids a cutout
    // on the left edge, while top and right cutouts are ignored.
    val insets = WindowInsets.displayCutout.only(WindowInsetsSides.Left)

    // Items are declared in order: home, nearby (conditional), categories, bookmarks, search.
    // layoutType picks which navigation UI renders them, or none at all.
    NavigationSuiteScaffold(
        navigationSuiteItems = {
            appBottomNavigationItem(
                modifier = Modifier
                    .windowInsetsPadding(insets)
                    .semantics { testTag = MenuItems.HOME_BUTTON.fullIdentifier },
                navController = tabsNavController,
                route = AppRoute.HomeNavGraph,
                title = context.getString(R.string.navigation_item_home),
                currentDestination = currentDestination,
                icon = { Icon(painter = painterResource(R.drawable.ic_home_filled), contentDescription = null) },
                colors = navigationItemColors,
                onItemSelected = onItemClick,
            )
            val appInfo = state.value.appInfo
            if (appInfo?.appVariant != AppVariant.LIGHT) {
                // The nearby tab is left out only when appInfo is non-null and its variant is
                // LIGHT. A null appInfo compares as not LIGHT, so the tab is shown until the app
                // info says otherwise.
                appBottomNavigationItem(
                    modifier = Modifier
                        .windowInsetsPadding(insets)
                        .semantics { testTag = MenuItems.NEARBY_BUTTON.fullIdentifier },
                    navController = tabsNavController,
                    route = AppRoute.OffersNavGraph,
                    title = context.getString(R.string.navigation_item_location),
                    currentDestination = currentDestination,
                    enabled = !state.value.showConsent,
                    icon = { Icon(painter = painterResource(R.drawable.ic_aroundme), contentDescription = null) },
                    colors = navigationItemColors,
                    onItemSelected = onItemClick,
                )
            }
            appBottomNavigationItem(
                modifier = Modifier
                    .windowInsetsPadding(insets)
                    .semantics { testTag = MenuItems.CATEGORIES_BUTTON.fullIdentifier },
                navController = tabsNavController,
                route = AppRoute.CategoriesNavGraph,
                title = context.getString(R.string.navigation_item_categories),
                currentDestination = currentDestination,
                enabled = !state.value.showConsent,
                icon = { Icon(painter = painterResource(R.drawable.ic_category), contentDescription = null) },
                colors = navigationItemColors,
                onItemSelected = onItemClick,
            )
            appBottomNavigationItem(
                modifier = Modifier
                    .windowInsetsPadding(insets)
                    .semantics { testTag = MenuItems.BOOKMARKS_BUTTON.fullIdentifier },
                navController = tabsNavController,
                route = AppRoute.BookmarksNavGraph,
                title = context.getString(R.string.navigation_item_favorites),
                currentDestination = currentDestination,
                enabled = !state.value.showConsent,
                icon = { Icon(painter = painterResource(R.drawable.ic_selection), contentDescription = null) },
                colors = navigationItemColors,
                onItemSelected = onItemClick,
            )
            appBottomNavigationItem(
                modifier = Modifier
                    .windowInsetsPadding(insets)
                    .semantics { testTag = MenuItems.SEARCH_BUTTON.fullIdentifier },
                navController = tabsNavController,
                route = AppRoute.SearchNavGraph,
                title = context.getString(R.string.navigation_item_search),
                currentDestination = currentDestination,
                enabled = !state.value.showConsent,
                icon = { Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null) },
                colors = navigationItemColors,
                onItemSelected = onItemClick,
            )
        },
        layoutType = if (state.value.isLoading) {
            // While loading, no bar or rail is drawn, but the NavHost content below still
            // composes.
            NavigationSuiteType.None
        } else {
            // Width breakpoint check: a 700 dp wide window meets the medium lower bound and gets a
            // rail, while a 411 dp phone in portrait gets a bottom bar. The choice is recomputed
            // when the window size changes.
            if (adaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)) {
                NavigationSuiteType.NavigationRail
            } else {
                NavigationSuiteType.NavigationBar
            }
        },
        navigationSuiteColors = NavigationSuiteDefaults.colors(
            navigationBarContainerColor = AppTheme.colors.background_10,
            navigationRailContainerColor = AppTheme.colors.background_10,
            navigationDrawerContainerColor = AppTheme.colors.background_10,
        ),
    ) {
        // Screens inside the tabs read the tab controller from this local, so they navigate within
        // the tab back stack without it being passed as a parameter.
        CompositionLocalProvider(TabsLocalNavHostController provides tabsNavController) {
            // Starting at HomeNavGraph means the first screen is HomeRoute.RouteData(), the start
            // destination of that nested graph. Navigation bar insets pad the content so it is not
            // drawn under the system navigation bar.
            NavHost(
                navController = tabsNavController,
                startDestination = AppRoute.HomeNavGraph,
                modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars)
            ) {
                // Each tab is a type-safe nested graph with its own start destination. Every graph
                // also registers FeatureToggles and DeveloperOptions, so those destinations exist
                // inside each tab's graph.
                navigation<AppRoute.HomeNavGraph>(
                    startDestination = HomeRoute.RouteData(),
                ) {
                    // Only the home screen registration receives the shared HomeViewModel. The
                    // other routes are registered without it.
                    registerSerializable<HomeRoute.RouteData>(tabsNavController, HomeRoute, viewModel)
                    registerSerializable<FeatureTogglesRoute.RouteData>(tabsNavController, FeatureTogglesRoute)
                    registerSerializable<DeveloperOptionsRoute.RouteData>(tabsNavController, DeveloperOptionsRoute)
                }
                navigation<AppRoute.OffersNavGraph>(
                    startDestination = OffersRoute.RouteData(),
                ) {
                    // Offers screens exist in the graph even when the nearby tab is hidden for the
                    // LIGHT variant; only the navigation item is conditional.
                    registerSerializable<OffersRoute.RouteData>(tabsNavController, OffersRoute)
                    registerSerializable<FeatureTogglesRoute.RouteData>(tabsNavController, FeatureTogglesRoute)
                    registerSerializable<DeveloperOptionsRoute.RouteData>(tabsNavController, DeveloperOptionsRoute)
                }
                navigation<AppRoute.CategoriesNavGraph>(
                    startDestination = AllCategoriesRoute.RouteData(),
                ) {
                    registerSerializable<AllCategoriesRoute.RouteData>(tabsNavController, AllCategoriesRoute)
                    // WebContentRoute is registered only in the categories graph, so it is
                    // reachable as a destination only within that tab.
                    registerSerializable<WebContentRoute.RouteData>(tabsNavController, WebContentRoute)
                    registerSerializable<FeatureTogglesRoute.RouteData>(tabsNavController, FeatureTogglesRoute)
                    registerSerializable<DeveloperOptionsRoute.RouteData>(tabsNavController, DeveloperOptionsRoute)
                }
                navigation<AppRoute.BookmarksNavGraph>(
                    startDestination = BookmarksRoute.RouteData(),
                ) {
                    // Bookmarks graph: its own start screen plus the same two shared settings
                    // destinations as every other tab.
                    registerSerializable<BookmarksRoute.RouteData>(tabsNavController, BookmarksRoute)
                    registerSerializable<FeatureTogglesRoute.RouteData>(tabsNavController, FeatureTogglesRoute)
                    registerSerializable<DeveloperOptionsRoute.RouteData>(tabsNavController, DeveloperOptionsRoute)
                }
                navigation<AppRoute.SearchNavGraph>(
                    startDestination = SearchRoute.RouteData(),
                ) {
                    // Search graph: same pattern as the other tabs, with SearchRoute.RouteData()
                    // as its start.
                    registerSerializable<SearchRoute.RouteData>(tabsNavController, SearchRoute)
                    registerSerializable<FeatureTogglesRoute.RouteData>(tabsNavController, FeatureTogglesRoute)
                    registerSerializable<DeveloperOptionsRoute.RouteData>(tabsNavController, DeveloperOptionsRoute)
                }
            }
        }

        // Offer a language choice when the device language is not supported by the platform
        state.value.platform?.languages?.let {
            // The dialog appears only when platform and its language list are non-null, the list
            // is non-empty, and the current language is not among the supported ones. An empty
            // list never triggers it. The condition is re-evaluated on every recomposition, so the
            // dialog stays as long as it holds.
            if (it.isNotEmpty() && !isCurrentLanguageIsSupportedByPlatform(
                    LocalContext.current,
                    it
                )
            ) {
                // Passing a null secondaryButtonLabel requests a dialog with only the primary
                // action. The platform language list is handed on as the set of choices.
                LanguageSelectionDialog(
                    title = stringResource(R.string.language_not_available_title),
                    subtitle = stringResource(R.string.language_not_available_text),
                    primaryButtonLabel = stringResource(R.string.language_not_available_continue),
                    secondaryButtonLabel = null,
                    platformLanguages = it,
                    onPrimaryButtonClick = {},
                    onSecondaryButtonClick = {},
                    onDismiss = {},
                )
            }
        }
    }
}
