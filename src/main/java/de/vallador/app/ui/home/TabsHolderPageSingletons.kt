package de.vallador.app.ui.home

import androidx.compose.runtime.Composable
import de.vallador.app.R
import de.vallador.app.ui.navigation.NavBarIcon

/**
 * Icon composables for the bottom bar tabs.
 * Each captures only its drawable ids; *Active state* comes from `selected` at call time.
 */
internal object TabsHolderPageSingletons {
  /**
   * Kept as vals of an object, so each lambda is created once and every recomposition receives the
   * same instance. Arguments are the active drawable, then the inactive one.
   */
  val homeTabIcon: @Composable (Boolean) -> Unit = { selected ->
    NavBarIcon(R.drawable.ic_home_active, R.drawable.ic_home_not_active, selected)
  }
  val nearbyTabIcon: @Composable (Boolean) -> Unit = { selected ->
    NavBarIcon(R.drawable.ic_nearby_active, R.drawable.ic_nearby_not_active, selected)
  }
  val categoriesTabIcon: @Composable (Boolean) -> Unit = { selected ->
    NavBarIcon(R.drawable.ic_categories_active, R.drawable.ic_categories_not_active, selected)
  }
  val bookmarksTabIcon: @Composable (Boolean) -> Unit = { selected ->
    NavBarIcon(R.drawable.ic_bookmarks_active, R.drawable.ic_bookmarks_not_active, selected)
  }
  val searchTabIcon: @Composable (Boolean) -> Unit = { selected ->
    NavBarIcon(R.drawable.ic_search_active, R.drawable.ic_search_not_active, selected)
  }
}
