/*
 * Builds dot-separated accessibility identifier strings from constants grouped by screen. The
 * outer object holds the shared prefix, and each nested object holds one feature name. Each enum
 * inside a feature object lists the elements of one screen or dialog, and each constant keeps its
 * suffix private. Every enum exposes only `fullIdentifier`, which joins the prefix, the enclosing
 * object's feature name and the suffix. Because of this, enums in the same feature object that
 * share a suffix produce the same string.
 */
package de.vallador.app.ui.utils

/**
 * This file contains all identifiers used for accessibility.
 * Their naming convention is as follows: appPrefix + featureIdentifier + value
 * For example: "CB.Login.logoImage", "CB.Settings.myDataItem", "CB.Search.historyItemDelete", ...
 */
object CBAccessibilityIdentifiers {

    //== Constants =====================================================================================================

    internal const val appPrefix = "CB"

    /**
     * Groups elements shared across screens; its feature name becomes the middle segment of every
     * identifier below, for example "CB.General.backButton".
     */
    object General {
        /**
         * Being a const, this can be inlined into the string templates below; internal keeps it
         * visible only inside this module.
         */
        internal const val featureIdentifier = "General"

        /**
         * The suffix stays private so callers can only obtain the composed identifier, never the
         * bare segment.
         */
        enum class MenuItems(private val value: String) {
            BACK_BUTTON("backButton"),
            PROFILE_BUTTON("profileButton"),
            NEARBY_BUTTON("nearbyButton"),
            CATEGORIES_BUTTON("categoriesButton"),
            BOOKMARKS_BUTTON("bookmarksButton"),
            SEARCH_BUTTON("searchButton"),
            HOME_BUTTON("homeButton");

            /**
             * The getter builds a new string on each read. `featureIdentifier` resolves to the
             * nearest enclosing object, so the same template yields different results in each
             * feature object: HOME_BUTTON gives "CB.General.homeButton".
             */
            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        enum class Items(private val value: String) {
            LOADING("loading"),
            WEB_VIEW("webView");

            /**
             * WEB_VIEW gives "CB.General.webView".
             */
            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }
    }

    object OnboardingScreen {
        internal const val featureIdentifier = "OnboardingScreen"

        /**
         * BACK_BUTTON here gives "CB.OnboardingScreen.backButton", which differs from the General
         * back button only in its middle segment.
         */
        enum class MainScreen(private val value: String) {
            LOGO_IMAGE("logoImage"),
            TITLE("title"),
            SUBTITLE("subtitle"),
            TOP_BUTTON("topButton"),
            BOTTOM_BUTTON("bottomButton"),
            SKIP_BUTTON("skipButton"),
            BACK_BUTTON("backButton");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }
    }

    object PlatformSelection {
        internal const val featureIdentifier = "PlatformSelection"

        /**
         * LOGO_IMAGE gives "CB.PlatformSelection.logoImage"; the Login feature's LOGO_IMAGE gives
         * "CB.Login.logoImage", so the suffix alone does not identify an element.
         */
        enum class MainScreen(private val value: String) {
            LOGO_IMAGE("logoImage"),
            WELCOME_TEXT("welcomeText"),
            SEARCH_FIELD_LABEL("searchFieldLabel"),
            SEARCH_FIELD("searchField"),
            SEARCH_ITEM_TITLE("searchItemTitle"),
            SEARCH_ITEM_SUBTITLE("searchItemSubtitle"),
            SCAN_QR_BUTTON("scanQRButton");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        /**
         * The enum name does not appear in the string, so TITLE gives
         * "CB.PlatformSelection.title".
         */
        enum class FaqScreen(private val value: String) {
            TITLE("title"),
            HEADER("header"),
            SECTIONS("sections"),
            FOOTER("footer");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        /**
         * NO_RESULTS_TITLE gives "CB.PlatformSelection.noResultsTitle".
         */
        enum class SearchScreen(private val value: String) {
            INITIAL_IMAGE("initialImage"),
            INITIAL_TEXT("initialText"),
            SEARCH_RESULTS("searchResults"),
            NO_RESULTS_IMAGE("noResultsImage"),
            NO_RESULTS_TEXT("noResultsText"),
            NO_RESULTS_TITLE("noResultsTitle");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

    }

    object Login {
        internal const val featureIdentifier = "Login"

        /**
         * The suffix need not match the constant name: INVALID_INPUT gives
         * "CB.Login.invalidInputError".
         */
        enum class MainScreen(private val value: String) {
            LOGO_IMAGE("logoImage"),
            WELCOME_TEXT("welcomeText"),
            SUBTITLE_TEXT("subtitleText"),
            EMAIL_FIELD("emailField"),
            EMAIL_FIELD_ERROR("emailFieldError"),
            PASSWORD_FIELD("passwordField"),
            PASSWORD_FIELD_ERROR("passwordFieldError"),
            INVALID_INPUT("invalidInputError"),
            FORGOT_PASSWORD_BUTTON("forgotPasswordButton"),
            REPORT_A_PROBLEM_BUTTON("reportAProblemButton"),
            REGISTER_BUTTON("registerButton"),
            LOGIN_BUTTON("loginButton"),
            FOOTER_TEXT("footerText"),
            BACK_TO_SELECTION_BUTTON("backToSelectionButton"),

            COMPANIES_LOGOS_TITLE("companiesLogosTitle"),
            COMPANIES_LOGO_BUTTON("companiesLogoButton"),
            COMPANIES_LOGOS_LIST("companiesLogosList"),
            COMPANIES_LOGO_ITEM("companiesLogoItem"),

            CBG3_MOBILE_HEADLINE("cbg3MobileHeadline"),
            CBG3_MOBILE_SUBLINE_1("cbg3MobileSubline1"),
            CBG3_MOBILE_SUBLINE_2("cbg3MobileSubline2");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        /**
         * This enum and the three dialog enums below it all sit in Login, so TITLE in any of them
         * gives "CB.Login.title". TOP_BUTTON, BOTTOM_BUTTON and SUBTITLE overlap the same way
         * wherever they appear.
         */
        enum class LoginIssueDialog(private val value: String) {
            TITLE("title"),
            SUBTITLE("subtitle"),
            TOP_BUTTON("topButton"),
            BOTTOM_BUTTON("bottomButton");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        enum class RegisterDialog(private val value: String) {
            TITLE("title"),
            SUBTITLE("subtitle"),
            TOP_BUTTON("topButton"),
            BOTTOM_BUTTON("bottomButton");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        /**
         * SUBTITLE_1 gives "CB.Login.subtitle1", which is distinct from the "CB.Login.subtitle"
         * produced by the other dialogs.
         */
        enum class ForgotPasswordDialog(private val value: String) {
            TITLE("title"),
            SUBTITLE_1("subtitle1"),
            SUBTITLE_2("subtitle2"),
            TOP_BUTTON("topButton"),
            BOTTOM_BUTTON("bottomButton");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

        enum class SAMLDialog(private val value: String) {
            TITLE("title"),
            SUBTITLE("subtitle"),
            TOP_BUTTON("topButton"),
            BOTTOM_BUTTON("bottomButton");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }
    }

    /**
     * LIST gives "CB.Categories.list".
     */
    object Categories {
        internal const val featureIdentifier = "Categories"

        enum class MainScreen(private val value: String) {
            CATEGORY("category"),
            SUBCATEGORY("subcategory"),
            LIST("list"),
            NO_DATA("noData");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }
    }

    object Search {
        internal const val featureIdentifier = "Search"

        /**
         * HISTORY_ITEM_DELETE gives "CB.Search.historyItemDelete", the value the naming comment
         * above cites.
         */
        enum class MainScreen(private val value: String) {
            SEARCH_BAR("searchBar"),
            NO_HISTORY("noHistory"),
            HISTORY_LIST("historyList"),
            HISTORY_ITEM("historyItem"),
            HISTORY_ITEM_DELETE("historyItemDelete"),
            SEARCH_RESULT("searchResult");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

    }

    object Settings {
        internal const val featureIdentifier = "Settings"

        /**
         * MY_DATA_ITEM gives "CB.Settings.myDataItem".
         */
        enum class MainScreen(private val value: String) {
            SECTION("section"),
            LOGOUT_BUTTON("logoutButton"),
            VERSION_STRING("versionString"),
            SETTINGS_ITEM("settingsItem"),

            TERMS_OF_USE_ITEM("termsOfUseItem"),
            LEGAL_NOTICE_ITEM("legalNoticeItem"),
            PRIVACY_ITEM("privacyItem"),
            ACCESSIBILITY_ITEM("accessibilityItem"),
            SUPPORT_REQUEST_ITEM("supportRequestItem"),
            LANGUAGE_ITEM("languageItem"),
            PUSH_NOTIFICATIONS_SWITCH("pushNotificationsSwitch"),
            MY_DATA_ITEM("myDataItem");

            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

    }

    object PermissionDialog {
        internal const val featureIdentifier = "PermissionDialog"

        /**
         * Enum constants are declared in a fixed order, so `entries` and ordinal follow the order
         * shown: TITLE, TEXT, NEGATIVE_BUTTON, POSITIVE_BUTTON.
         */
        enum class MainScreen(private val value: String) {
            TITLE("title"),
            TEXT("text"),
            NEGATIVE_BUTTON("negativeButton"),
            POSITIVE_BUTTON("positiveButton");

            /**
             * POSITIVE_BUTTON gives "CB.PermissionDialog.positiveButton".
             */
            val fullIdentifier: String get() = "$appPrefix.$featureIdentifier.$value"
        }

    }

}
