package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers every plugin of the app on the engine, as the Flutter tool generates it. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
        engine.add(new unnamed.DeviceCheckPlugin());
        // issue 3
        engine.add(new unnamed.ProximityPlugin());

        // issue 4
        engine.add(new unnamed.AttestPlugin());
        // issue 5
        engine.add(new unnamed.ClassroomFilesPlugin());
        // issue 6
        engine.add(new unnamed.FaceCameraPlugin());
        // issue 7
    }
}
