// The page side of the SDK bridge. bridge.exec(service, action, args, success, fail) calls the
// native sdkBridgeNative.exec; results come back through bridge.callbackSuccess/callbackError.
var bridge = {
	callbacks: {},
	seq: 0,
	exec: function (service, action, args, success, fail) {
		var id = service + (++bridge.seq);
		bridge.callbacks[id] = { success: success, fail: fail };
		var r = JSON.parse(sdkBridgeNative.exec(service, action, id, JSON.stringify(args || {})));
		if (r.status !== 0) { // 0: the result comes later
			bridge.finish(id, r);
		}
	},
	finish: function (id, r) {
		var cb = bridge.callbacks[id];
		if (!cb) return;
		if (!r.keepCallback) delete bridge.callbacks[id];
		var f = r.status === 1 ? cb.success : cb.fail;
		if (f) f(r.message);
	},
	callbackSuccess: function (id, r) { bridge.finish(id, r); },
	callbackError: function (id, r) { bridge.finish(id, r); },
	fireDocumentEvent: function (name, data) {
		var e = document.createEvent('Events');
		e.initEvent(name, false, false);
		for (var k in (data || {})) e[k] = data[k];
		document.dispatchEvent(e);
	}
};
