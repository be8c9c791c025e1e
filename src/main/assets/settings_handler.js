/*
 * settings_handler.js: page script of the app (not of the website). The app runs it with
 * WebView.evaluateJavascript on the platform's account and settings pages shown in the app
 * (WebViewModal, WebContentRoute). Through window.android_cbg3app_interface
 * (de.vallador.app.ui.utils.WebsiteInterface) it reports:
 *  - a changed language (a select named "language", or <html lang> on load): localeChanged;
 *  - a sent form of the account pages: userDataChanged;
 *  - a switch marked data-notification-type="<type>": setNotificationTypeEnabled(type, checked);
 *  - an element marked data-app-action="close": closeModalScreen.
 * It also asks whether push notifications are allowed; the app answers with
 * app.__return_push_notifications_are_allowed(true|false), which is sent as the DOM event
 * "app:pushnotifications" and disables the notification switches while not allowed.
 */
(function () {
    var bridge = window.android_cbg3app_interface;
    if (!bridge) {
        return 'no-bridge';
    }
    var app = window.app = window.app || {};
    function switches() {
        return document.querySelectorAll('input[data-notification-type]');
    }
    app.__return_push_notifications_are_allowed = function (allowed) {
        app.pushNotificationsAllowed = !!allowed;
        var list = switches();
        for (var i = 0; i < list.length; i++) {
            list[i].disabled = !allowed;
        }
        document.dispatchEvent(new CustomEvent('app:pushnotifications', { detail: !!allowed }));
    };
    app.closeModalScreen = function () { bridge.closeModalScreen(); };
    app.userDataChanged = function () { bridge.userDataChanged(); };

    if (!document.__appSettingsHandler) {
        document.__appSettingsHandler = true;
        document.addEventListener('change', function (event) {
            var target = event.target;
            if (!target || !target.getAttribute) {
                return;
            }
            if (target.name === 'language' && target.value) {
                bridge.localeChanged(target.value);
            }
            var type = target.getAttribute('data-notification-type');
            if (type) {
                bridge.setNotificationTypeEnabled(type, !!target.checked);
            }
        }, true);
        document.addEventListener('submit', function () {
            bridge.userDataChanged();
        }, true);
        document.addEventListener('click', function (event) {
            var element = event.target && event.target.closest ? event.target.closest('[data-app-action="close"]') : null;
            if (element) {
                event.preventDefault();
                bridge.closeModalScreen();
            }
        }, true);
    }

    var lang = document.documentElement.getAttribute('lang');
    if (lang) {
        bridge.localeChanged(lang);
    }
    if (switches().length > 0) {
        bridge.checkIfPushNotificationsAreAllowed();
    }
    return 'settings';
})();
