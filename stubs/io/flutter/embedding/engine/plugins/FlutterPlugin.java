// Stand-in for Flutter's FlutterPlugin and its binding (real and shortened member names).
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import unnamed.PlatformViewRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        public final Context a;
        public final BinaryMessenger c;
        public final PlatformViewRegistry e;

        /**
         * Unlike Flutter's binding, this takes no engine, texture registry, assets or engine
         * group.
         */
        public FlutterPluginBinding(Context applicationContext, BinaryMessenger messenger, PlatformViewRegistry registry) {
            this.a = applicationContext;
            this.c = messenger;
            this.e = registry;
        }

        public Context getApplicationContext() {
            return a;
        }

        public BinaryMessenger getBinaryMessenger() {
            return c;
        }
    }
}
