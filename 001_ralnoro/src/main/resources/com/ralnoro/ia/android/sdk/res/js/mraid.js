/*
 * mraid.js of the SDK: the mraid object that an ad calls, and window.mraidBridge, which
 * MRAIDWebView calls. The ad's commands go to the SDK one at a time as mraid://<command>/<param>/...
 * URLs; the SDK ends each with mraidBridge.sdkExecutionDone(), and the next one is sent then.
 */
(function () {
    var state = 'loading', viewable = false, interstitial = false, tracing = false;
    var features = {};
    var maxSize = { width: 0, height: 0 }, screenSize = { width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 }, defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var resizeProperties = null;
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
    var listeners = {};
    var queue = [], busy = false, ready = false;

    function send(command, params) {
        var url = 'mraid://' + command;
        for (var i = 0; params && i < params.length; i++)
            url += '/' + encodeURIComponent(String(params[i]));
        queue.push(url);
        next();
    }

    function next() {
        if (busy || queue.length === 0)
            return;
        busy = true;
        window.location.href = queue.shift();
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(null, args || []);
            } catch (e) {
                trace('listener of ' + event + ' failed: ' + e);
            }
        }
    }

    function trace(message) {
        if (tracing)
            send('trace', [message]);
    }

    function copy(o) {
        var c = {};
        for (var k in o)
            c[k] = o[k];
        return c;
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--)
                if (listener === undefined || list[i] === listener)
                    list.splice(i, 1);
        },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        getPlacementType: function () { return interstitial ? 'interstitial' : 'inline'; },
        supports: function (feature) { return features[feature] === true; },
        open: function (url) { send('open', [url]); },
        close: function () { send('close'); },
        expand: function (url) { send('expand', url ? [url] : []); },
        getExpandProperties: function () { return copy(expandProperties); },
        setExpandProperties: function (properties) {
            for (var k in properties)
                expandProperties[k] = properties[k];
            send('setExpandProperties', [expandProperties.width, expandProperties.height, expandProperties.useCustomClose]);
        },
        useCustomClose: function (use) {
            expandProperties.useCustomClose = use === true;
            send('useCustomClose', [use === true]);
        },
        resize: function () { send('resize'); },
        getResizeProperties: function () { return resizeProperties ? copy(resizeProperties) : null; },
        setResizeProperties: function (p) {
            resizeProperties = copy(p);
            send('setResizeProperties', [p.offsetX || 0, p.offsetY || 0, p.width, p.height, p.customClosePosition || 'top-right',
                p.allowOffscreen !== false]);
        },
        getOrientationProperties: function () { return copy(orientationProperties); },
        setOrientationProperties: function (p) {
            for (var k in p)
                orientationProperties[k] = p[k];
            send('setOrientationProperties', [orientationProperties.allowOrientationChange !== false, orientationProperties.forceOrientation]);
        },
        getCurrentPosition: function () { return copy(currentPosition); },
        getDefaultPosition: function () { return copy(defaultPosition); },
        getMaxSize: function () { return copy(maxSize); },
        getScreenSize: function () { return copy(screenSize); },
        playVideo: function (url) { send('playVideo', [url]); },
        storePicture: function (url) { send('storePicture', [url]); },
        createCalendarEvent: function (parameters) { send('createCalendarEvent', [JSON.stringify(parameters)]); },
        trace: function (message) { send('traceAd', [message]); }
    };

    window.mraidBridge = {
        sdkReady: function (useCustomClose, isInterstitial, newState, isViewable, sms, tel, storePicture, calendar) {
            expandProperties.useCustomClose = useCustomClose;
            interstitial = isInterstitial;
            features = { sms: sms, tel: tel, storePicture: storePicture, calendar: calendar, inlineVideo: false };
            this.setIsViewable(isViewable);
            this.setState(newState);
            if (!ready) {
                ready = true;
                fire('ready');
            }
        },
        setTracing: function (on) { tracing = on; },
        setMaxSize: function (width, height, screenWidth, screenHeight) {
            maxSize = { width: width, height: height };
            screenSize = { width: screenWidth, height: screenHeight };
        },
        setPosition: function (x, y, width, height) {
            var resized = width !== currentPosition.width || height !== currentPosition.height;
            currentPosition = { x: x, y: y, width: width, height: height };
            if (resized)
                fire('sizeChange', [width, height]);
        },
        setDefaultPosition: function () { defaultPosition = copy(currentPosition); },
        setState: function (newState) {
            if (newState !== state) {
                state = newState;
                fire('stateChange', [state]);
            }
        },
        setIsViewable: function (isViewable) {
            if (isViewable !== viewable) {
                viewable = isViewable;
                fire('viewableChange', [viewable]);
            }
        },
        error: function (action, message) { fire('error', [message, action]); },
        sdkExecutionDone: function () {
            busy = false;
            next();
        }
    };

    send('loaded');
})();
