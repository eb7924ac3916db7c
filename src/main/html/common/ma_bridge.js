/*
 * Bridge between the pages of the common resource and the app.
 *   MA.call(route, params)  calls the app's route (a Logic method) with a string map.
 *   MA.onData(fn)           fn(data) receives every object the app sends (MA.receive).
 *   MA.show(key, text)      writes text into the elements with data-ma="key".
 */
var MA = {
    handlers: [],
    onData: function (fn) { MA.handlers.push(fn); },
    receive: function (data) {
        for (var i = 0; i < MA.handlers.length; i++) { MA.handlers[i](data); }
    },
    call: function (route, params) {
        if (window.MANative) { window.MANative.callRoute(route, JSON.stringify(params || {})); }
    },
    show: function (key, text) {
        var els = document.querySelectorAll('[data-ma="' + key + '"]');
        for (var i = 0; i < els.length; i++) { els[i].textContent = (text === null || text === undefined) ? '' : String(text); }
    },
    visible: function (key, on) {
        var els = document.querySelectorAll('[data-ma-if="' + key + '"]');
        for (var i = 0; i < els.length; i++) { els[i].style.display = on ? '' : 'none'; }
    },
    badge: function (key, value) {
        var text = value === true ? 'N' : (value > 0 ? String(value) : '');
        MA.show(key + '_badge', text);
        MA.visible(key + '_badge', text !== '');
    }
};
/* Buttons with data-route="name" call that route; data-param-xxx attributes become its params. */
document.addEventListener('DOMContentLoaded', function () {
    var buttons = document.querySelectorAll('[data-route]');
    for (var i = 0; i < buttons.length; i++) {
        buttons[i].addEventListener('click', function (e) {
            var el = e.currentTarget, params = {};
            for (var j = 0; j < el.attributes.length; j++) {
                var a = el.attributes[j];
                if (a.name.indexOf('data-param-') === 0) { params[a.name.substring(11).toUpperCase()] = a.value; }
            }
            MA.call(el.getAttribute('data-route'), params);
        });
    }
    MA.call('informJsReady');
});
