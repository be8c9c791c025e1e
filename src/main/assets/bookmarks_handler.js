/*
 * bookmarks_handler.js: page script of the app (not of the website). In the light variant of
 * the app it runs with WebView.evaluateJavascript on the platform's bookmarks page
 * (BookmarksRoute), through window.android_cbg3app_interface
 * (de.vallador.app.ui.utils.WebsiteInterface):
 *  - links that leave the platform (another host, target="_blank", or marked
 *    data-app-open="browser") open in the browser through openURLInBrowser;
 *  - a form marked data-bookmark-change (adding or removing a bookmark) reports userDataChanged
 *    when it is sent.
 */
(function () {
    var bridge = window.android_cbg3app_interface;
    if (!bridge) {
        return 'no-bridge';
    }
    var app = window.app = window.app || {};
    app.openURLInBrowser = function (url) { bridge.openURLInBrowser(String(url)); };
    app.userDataChanged = function () { bridge.userDataChanged(); };

    if (document.__appBookmarksHandler) {
        return 'bookmarks';
    }
    document.__appBookmarksHandler = true;
    document.addEventListener('click', function (event) {
        var link = event.target && event.target.closest ? event.target.closest('a[href]') : null;
        if (!link) {
            return;
        }
        var url = new URL(link.getAttribute('href'), location.href);
        var web = url.protocol === 'http:' || url.protocol === 'https:';
        var external = url.host !== location.host || link.target === '_blank' ||
            link.getAttribute('data-app-open') === 'browser';
        if (web && external) {
            event.preventDefault();
            bridge.openURLInBrowser(url.href);
        }
    }, true);
    document.addEventListener('submit', function (event) {
        if (event.target && event.target.hasAttribute && event.target.hasAttribute('data-bookmark-change')) {
            bridge.userDataChanged();
        }
    }, true);
    return 'bookmarks';
})();
