/*
 * Defines the typed request paths under /api as nested Ktor resource classes, where each class's
 * parent property chains its own segment onto the enclosing one.
 */
package de.vallador.shared.data.network

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Serializable
@Resource("/api")
class Api {
    @Serializable
    @Resource("app")
    class App(val parent: Api = Api()) {
        @Serializable
        @Resource("info")
        class Info(val parent: App = App())
    }

    @Serializable
    @Resource("login")
    class Login(val parent: Api = Api())

    @Serializable
    @Resource("platform")
    class Platform(val parent: Api = Api()) {
        @Serializable
        @Resource("design")
        class Design(val parent: Platform = Platform())

        @Serializable
        @Resource("texts")
        class Texts(val parent: Platform = Platform())

        @Serializable
        @Resource("info")
        class Info(val parent: Platform = Platform())

        @Serializable
        @Resource("categories")
        class Categories(val parent: Platform = Platform())

        @Serializable
        @Resource("teaser-brands")
        class TeaserBrands(val parent: Platform = Platform())
    }
}
