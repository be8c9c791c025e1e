/*
 * map_handler.js: page script of the app (not of the website). The app runs it with
 * WebView.evaluateJavascript on the platform's nearby page (OffersRoute). It gives the page
 * the device location through window.android_cbg3app_interface
 * (de.vallador.app.ui.utils.WebsiteInterface) and window.app:
 *  - app.requestGeolocation(): asks the app for the location (it asks for the permission first
 *    when none is granted); the app answers with app.__return_geolocation({latitude, longitude,
 *    altitude, accuracy, speed} or null) (JSBridge.sendGeoLocation);
 *  - app.requestGeolocationPermission(): asks for the permission; the app answers with
 *    app.__return_geolocation_is_allowed(always) or (no) (JSBridge.sendGeolocationPermission,
 *    which passes the word unquoted: the globals `always` and `no` below hold those words);
 *  - answers are kept in app.geolocation / app.geolocationAllowed and sent as the DOM events
 *    "app:geolocation" and "app:geolocationallowed"; a page function window.onAppGeolocation(location)
 *    is called too when the page has one;
 *  - app.showMap() / app.resetMap(), and clicks on elements marked data-app-action="showMap" or
 *    "resetMap", go to the app's showMap / resetMap.
 * When the page loads, the script asks for the location once.
 */
(function () {
    var bridge = window.android_cbg3app_interface;
    if (!bridge) {
        return 'no-bridge';
    }
    var app = window.app = window.app || {};
    window.always = 'always';
    window.no = 'no';
    function emit(name, detail) {
        document.dispatchEvent(new CustomEvent(name, { detail: detail }));
    }
    app.requestGeolocation = function () { bridge.requestGeolocation(); };
    app.requestGeolocationPermission = function () { bridge.requestGeolocationPermisson(); };
    app.showMap = function () { bridge.showMap(); };
    app.resetMap = function () { bridge.resetMap(); };
    app.__return_geolocation = function (location) {
        app.geolocation = location || null;
        emit('app:geolocation', app.geolocation);
        if (typeof window.onAppGeolocation === 'function') {
            window.onAppGeolocation(app.geolocation);
        }
    };
    app.__return_geolocation_is_allowed = function (state) {
        app.geolocationAllowed = String(state);
        emit('app:geolocationallowed', app.geolocationAllowed);
        if (app.geolocationAllowed === 'always') {
            bridge.requestGeolocation();
        }
    };

    if (!document.__appMapHandler) {
        document.__appMapHandler = true;
        document.addEventListener('click', function (event) {
            var element = event.target && event.target.closest ? event.target.closest('[data-app-action]') : null;
            if (!element) {
                return;
            }
            var action = element.getAttribute('data-app-action');
            if (action === 'showMap') {
                event.preventDefault();
                bridge.showMap();
            } else if (action === 'resetMap') {
                event.preventDefault();
                bridge.resetMap();
            }
        }, true);
    }
    bridge.requestGeolocation();
    return 'map';
})();
