// mad.js: put by the app before every app's index.js.
// Java calls back into the page through these; an app hands in its handler with MAD.on(name, fn).
var MAD = MAD || {};
MAD.handlers = {};
MAD.on = function (name, handler) {
    MAD.handlers[name] = handler;
};
MAD.callback = function (name) {
    return function () {
        if (MAD.handlers[name]) {
            return MAD.handlers[name].apply(null, arguments);
        }
    };
};
if (typeof Android !== 'undefined') {
    Android.menuCallback = MAD.callback('menu');
    Android.screenshotCallback = MAD.callback('screenshot');
    Android.permissionCallback = MAD.callback('permission');
}
if (typeof Billing !== 'undefined') {
    Billing.internalInitCallback = MAD.callback('billingInit');
    Billing.internalPurchaseCallback = MAD.callback('billingPurchase');
    Billing.internalConsumeCallback = MAD.callback('billingConsume');
}
