package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers every plugin of the app on the engine, as the Flutter tool generates it. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
        engine.add(new unnamed.DeviceCheckPlugin());
        engine.add(new unnamed.ProximityPlugin());
        engine.add(new unnamed.AttestPlugin());
        engine.add(new unnamed.ClassroomFilesPlugin());
        engine.add(new unnamed.FaceCameraPlugin());
    }
}
