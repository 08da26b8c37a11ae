/*
 * Stand-in for a Flutter method channel (the engine and the Dart side can't be had here).
 * setMethodCallHandler sets or clears the app's handler; invokeMethod is the app calling into
 * Dart, which the engine records and shows; send is the Dart side calling the channel by name.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public class MethodChannel {

    /** The app's side of a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The one answer to a call: a value, an error, or that the method is not implemented. */
    public interface Result {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public final FlutterEngine engine;
    public final String name;
    public MethodCallHandler handler;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
        engine.channels.put(name, this);
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** The Dart stand-in answers no call, so a given callback hears "not implemented". */
    public final void invokeMethod(String method, Object arguments, Result callback) {
        engine.toDart(name, new MethodCall(method, arguments));
        if (callback != null) {
            callback.notImplemented();
        }
    }

    /** A call from the Dart side; with no handler set the engine answers "not implemented". */
    public final DartReply send(String method, Object arguments) {
        DartReply reply = new DartReply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }
}
