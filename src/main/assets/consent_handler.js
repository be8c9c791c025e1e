/*
 * consent_handler.js: page script of the app (not of the website). The app runs it with
 * WebView.evaluateJavascript on the platform's start page while the user's consent (the
 * platform's disclaimer) is still open (HomeRoute, ConsentAndSamlLoginContent).
 * It reports the outcome through window.android_cbg3app_interface
 * (de.vallador.app.ui.utils.WebsiteInterface):
 *  - no disclaimer form on the page (no field named "disclaimerAccept", the field the
 *    platform's consent form posts): onNoDisclaimerFound(), the app then approves the consent;
 *  - the form is sent with accept: loginStatusChanged(userHash, loginToken), read from the
 *    form's fields of those names ("" when the page has none), so the app counts it approved;
 *  - the user declines (a submit button named "disclaimerDecline", or an element with
 *    data-consent="decline"): loginStatusChanged(null, null), the app counts it denied.
 * window.app.loginStatusChanged lets the page report a change of its own.
 */
(function () {
    var bridge = window.android_cbg3app_interface;
    if (!bridge) {
        return 'no-bridge';
    }
    var app = window.app = window.app || {};
    function text(value) {
        return value === null || value === undefined ? null : String(value);
    }
    app.loginStatusChanged = function (userHash, loginToken) {
        bridge.loginStatusChanged(text(userHash), text(loginToken));
    };

    var acceptField = document.querySelector('form [name="disclaimerAccept"]');
    if (!acceptField) {
        bridge.onNoDisclaimerFound();
        return 'no-disclaimer';
    }
    var form = acceptField.form;
    if (form.__appConsentHandler) {
        return 'disclaimer';
    }
    form.__appConsentHandler = true;

    function field(name) {
        var element = form.querySelector('[name="' + name + '"]');
        return element ? element.value : '';
    }
    form.addEventListener('submit', function (event) {
        var submitter = event.submitter;
        if (submitter && submitter.name === 'disclaimerDecline') {
            bridge.loginStatusChanged(null, null);
        } else {
            bridge.loginStatusChanged(field('userHash'), field('loginToken'));
        }
    });
    var declines = document.querySelectorAll('[data-consent="decline"]');
    for (var i = 0; i < declines.length; i++) {
        declines[i].addEventListener('click', function (event) {
            event.preventDefault();
            bridge.loginStatusChanged(null, null);
        });
    }
    return 'disclaimer';
})();
