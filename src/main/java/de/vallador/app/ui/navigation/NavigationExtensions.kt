package de.vallador.app.ui.navigation

import android.annotation.SuppressLint
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteItemColors
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import de.vallador.app.ui.categories.AllCategoriesRoute
import de.vallador.app.ui.home.BookmarksRoute
import de.vallador.app.ui.home.OffersRoute
import de.vallador.app.ui.home.SearchRoute
import de.vallador.app.ui.utils.scaledSp

/**
 * adds a bottom navigation Item, and handles navigation for this item
 */
@SuppressLint("RestrictedApi")
fun NavigationSuiteScope.appBottomNavigationItem(
    modifier: Modifier = Modifier,
    navController: NavHostController,
    route: AppRoute,
    title: String,
    enabled: Boolean = true,
    icon: @Composable (selected: Boolean) -> Unit,
    currentDestination: NavDestination?,
    onItemSelected: (AppRoute, Boolean) -> Unit,
    colors: NavigationSuiteItemColors? = null,
) {
    // Matches by substring of the route class's simple name against the whole hierarchy, so a
    // nested screen still marks its tab selected. A route whose name contains another route's name
    // would match both.
    val selected = currentDestination?.hierarchy?.any {
        it.route?.contains(route::class.java.simpleName) == true
    } == true
    // onItemSelected receives the selection state from before this click, so callers can tell a
    // reselect from a tab switch.
    item(
        modifier = modifier,
        selected = selected,
        onClick = {
            // null means navigating to the route itself
            var navigateTo: NavigableItem? = null
            // if the current destination is the parent "tab" from the clicked bottomNavItem
            if(currentDestination?.parent?.route?.contains(route::class.java.simpleName) == true) {
                // Reached only when the current screen's parent graph is this tab. Any other route
                // keeps navigateTo null and navigates to the graph itself.
                when(route) {
                    AppRoute.SearchNavGraph -> {
                        // The flag tells the tab's top screen that it was opened by reselecting
                        // the tab.
                        navigateTo = SearchRoute.RouteData(reselected = true)
                    }
                    AppRoute.BookmarksNavGraph -> {
                        navigateTo = BookmarksRoute.RouteData(reselected = true)
                    }
                    AppRoute.OffersNavGraph -> {
                        navigateTo = OffersRoute.RouteData(reselected = true)
                    }
                    AppRoute.CategoriesNavGraph -> {
                        // Categories sets no flag. The inclusive pop below is what resets it
                        // instead.
                        navigateTo = AllCategoriesRoute.RouteData()
                    }
                    else -> { }
                }
            }
            navController.navigate(navigateTo ?: route) {
                // Pop up backstack to the first destination of this graph
                // the id is the root/parent of the current Tab, thus all current pushed screens will be removed
                popUpTo(navController.graph.findStartDestination().id) {
                    // if the other tab was in a deeper screen, and saveState was true, when navigating back to the other tab, it would navigate to the saved deep screen stack (f.exp. categories -> subCategories -> categories)
                    saveState = true
                    // if the tab was already "selected"
                    // & it is the topLevel categories destination
                    // --> pop that destination as well
                    inclusive = selected && navigateTo is AllCategoriesRoute.RouteData
                }

                // Avoid multiple copies of the same destination when
                // reselecting the same item
                launchSingleTop = true

                // Restore state when reselecting a previously selected item
                restoreState = true
            }
            onItemSelected(route, selected)
        },
        icon = {
            icon(selected)
        },
        label = {
            Text(
                modifier = Modifier,
                text = title,
                fontSize = scaledSp(10),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        enabled = enabled,
        colors = colors
    )
}
