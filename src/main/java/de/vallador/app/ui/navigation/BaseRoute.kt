/*
 * Lets screens subclass BaseRoute, override one Content overload, and optionally override the
 * route string, arguments, deep links or type map. Registration comes in two styles. String-route
 * registration uses registerTo with route and arguments. Type-safe registration uses composable<T>
 * with typeMap, through either the member registerToSerializable or the NavGraphBuilder
 * extensions. Each registration path calls exactly one Content overload inside the destination
 * lambda. Because every default overload is a no-op, a screen shows nothing if it overrides a
 * different overload from the one its registration path calls.
 */
package de.vallador.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import de.vallador.shared.ui.home.HomeViewModel
import de.vallador.shared.ui.main.MainViewModel
import kotlin.reflect.KType

/**
 * Базовый класс для роута, который является экраном
 */
abstract class BaseRoute {

    /**
     * Defaults to the subclass's fully qualified JVM class name, so different subclasses get
     * distinct routes, but two instances of the same class collide.
     */
    open val route: String
        get() = this::class.java.name

    /**
     * Only the serializable paths read this; it supplies NavType handling for argument types of T
     * that the navigation library cannot map by itself.
     */
    open val typeMap: Map<KType, NavType<*>>
        get() = emptyMap()

    open val deepLinks: List<NavDeepLink>
        get() = emptyList()

    open val arguments: List<NamedNavArgument>
        get() = emptyList()

    /**
     * Reached only from the string-based registerTo(builder).
     */
    @Composable
    open fun Content(backStackEntry: NavBackStackEntry) {
        // no op
    }

    @Composable
    open fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController) {
        // no op
    }

    @Composable
    open fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController,
        homeViewModel: HomeViewModel,
    ) {
        // no op
    }

    /**
     * The view model is nullable here, so overrides must handle a null value passed by the member
     * registerTo.
     */
    @Composable
    open fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController,
        mainViewModel: MainViewModel?
    ) {
        // no op
    }

    open fun registerTo(builder: NavGraphBuilder) {
        builder.composable(
            route = route,
            arguments = arguments,
            deepLinks = deepLinks,
        ) { backStackEntry -> Content(backStackEntry) }
    }

    /**
     * The reified T becomes the destination's route class, and its serializable properties define
     * the arguments, so the route and arguments properties are ignored here.
     */
    inline fun <reified T: Any> registerToSerializable(
        builder: NavGraphBuilder,
        navController: NavHostController
    ) {
        builder.composable<T>(
            typeMap = typeMap,
            deepLinks = deepLinks,
        ) { backStackEntry ->
            Content(backStackEntry, navController)
        }
    }

    inline fun <reified T: Any> registerToSerializable(
        builder: NavGraphBuilder,
        navController: NavHostController,
        homeViewModel: HomeViewModel,
    ) {
        builder.composable<T>(
            typeMap = typeMap,
            deepLinks = deepLinks,
        ) { backStackEntry ->
            Content(backStackEntry, navController, homeViewModel)
        }
    }

    /**
     * This is the only member registration that forwards a view model through a string route.
     */
    open fun registerTo(
        builder: NavGraphBuilder,
        navController: NavHostController,
        mainViewModel: MainViewModel?
    ) {
        builder.composable(
            route = route,
            arguments = arguments,
            deepLinks = deepLinks,
        ) { backStackEntry ->
            Content(backStackEntry, navController, mainViewModel)
        }
    }
}

/**
 * Удобные расширения для регистрации [BaseRoute]
 * без необходимости писать [BaseRoute.registerTo]
 */
fun NavGraphBuilder.register(route: BaseRoute) {
    route.registerTo(this)
}

/**
 * A non-null MainViewModel is accepted here but reaches the nullable Content parameter.
 */
fun NavGraphBuilder.register(
    navController: NavHostController,
    route: BaseRoute,
    mainViewModel: MainViewModel
) {
    route.registerTo(this, navController, mainViewModel)
}

/**
 * Расширение для регистрации экранов с Safe Args API (сериализуемыми классами данных)
 */
inline fun <reified T : Any> NavGraphBuilder.registerSerializable(
    navController: NavHostController,
    route: BaseRoute,
) {
    composable<T>(
        typeMap = route.typeMap,
        deepLinks = route.deepLinks
    ) { backStackEntry ->
        route.Content(backStackEntry, navController)
    }
}

/**
 * Calls the home-view-model Content overload, so the route must override that overload to render
 * anything.
 */
inline fun <reified T : Any> NavGraphBuilder.registerSerializable(
    navController: NavHostController,
    route: BaseRoute,
    homeViewModel: HomeViewModel,
) {
    composable<T>(
        typeMap = route.typeMap,
        deepLinks = route.deepLinks
    ) { backStackEntry ->
        route.Content(backStackEntry, navController, homeViewModel)
    }
}
