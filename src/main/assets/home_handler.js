/*
 * home_handler.js: page script of the app (not of the website). The app runs it with
 * WebView.evaluateJavascript once the platform's start page has loaded (HomeRoute).
 * It joins the page to the app's JavaScript interface window.android_cbg3app_interface
 * (de.vallador.app.ui.utils.WebsiteInterface):
 *  - window.app: the calls the page may make into the app, plus the receiver the app answers on,
 *    app.__return_push_notifications_are_allowed(true|false) (JSBridge.returnPushNotificationsAreEnabled);
 *    the answer is kept in app.pushNotificationsAllowed and sent as the DOM event "app:pushnotifications".
 *  - links that leave the platform (another host, or target="_blank") open in the browser
 *    through openURLInBrowser.
 *  - the page language (<html lang>) is reported through localeChanged.
 */
(function () {
    var bridge = window.android_cbg3app_interface;
    if (!bridge) {
        return 'no-bridge';
    }
    var app = window.app = window.app || {};
    function emit(name, detail) {
        document.dispatchEvent(new CustomEvent(name, { detail: detail }));
    }
    app.openURLInBrowser = function (url) { bridge.openURLInBrowser(String(url)); };
    app.startQrCodeScanner = function () { bridge.startQrCodeScanner(); };
    app.userDataChanged = function () { bridge.userDataChanged(); };
    app.checkIfPushNotificationsAreAllowed = function () { return bridge.checkIfPushNotificationsAreAllowed(); };
    app.requestPushNotificationPermission = function () { return bridge.requestPushNotificationPermission(); };
    app.setNotificationTypeEnabled = function (type, enabled) { bridge.setNotificationTypeEnabled(String(type), !!enabled); };
    app.__return_push_notifications_are_allowed = function (allowed) {
        app.pushNotificationsAllowed = !!allowed;
        emit('app:pushnotifications', !!allowed);
    };

    // The script runs again after each load of the start page: hook the links only once per document.
    if (!document.__appHomeHandler) {
        document.__appHomeHandler = true;
        document.addEventListener('click', function (event) {
            var link = event.target && event.target.closest ? event.target.closest('a[href]') : null;
            if (!link) {
                return;
            }
            var url = new URL(link.getAttribute('href'), location.href);
            var web = url.protocol === 'http:' || url.protocol === 'https:';
            if (web && (url.host !== location.host || link.target === '_blank')) {
                event.preventDefault();
                bridge.openURLInBrowser(url.href);
            }
        }, true);
    }

    var lang = document.documentElement.getAttribute('lang');
    if (lang) {
        bridge.localeChanged(lang);
    }
    return 'home';
})();
