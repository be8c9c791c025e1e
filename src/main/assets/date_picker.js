/*
 * date_picker.js: page script of the app (not of the website). The app runs it with
 * WebView.evaluateJavascript on the platform's registration and password pages opened in the
 * app (Login -> SimpleWebViewModal). Date fields (input type="date") get the app's own date
 * picker: a tap calls window.android_cbg3app_interface.showDatePicker(id)
 * (de.vallador.app.ui.utils.WebsiteInterface); the app then writes the chosen date, as
 * YYYY-MM-DD, into document.querySelector('input[id="<id>"]').value. Fields without an id get
 * one here, so the app can find them.
 */
(function () {
    var bridge = window.android_cbg3app_interface;
    if (!bridge) {
        return 'no-bridge';
    }
    var inputs = document.querySelectorAll('input[type="date"], input[data-app-date]');
    for (var i = 0; i < inputs.length; i++) {
        var input = inputs[i];
        if (input.__appDatePicker) {
            continue;
        }
        input.__appDatePicker = true;
        if (!input.id) {
            input.id = 'app-date-' + i;
        }
        // A text field that the keyboard does not open: the date comes from the app's picker.
        input.setAttribute('data-app-date', '');
        input.type = 'text';
        input.readOnly = true;
        input.placeholder = input.placeholder || 'YYYY-MM-DD';
        input.addEventListener('click', function (event) {
            event.preventDefault();
            this.blur();
            bridge.showDatePicker(this.id);
        });
    }
    return inputs.length;
})();
