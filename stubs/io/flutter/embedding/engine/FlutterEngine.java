// Stand-in for the Flutter engine: no Dart VM, only the in-process messenger, the platform view
// registry with the views the Dart side created, and the plugins attached to it, with their engine and
// activity bindings.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.PlatformViewRegistry;

/**
 * Plugins attach through the engine itself (add, attachToActivity, onActivityResult), where
 * Flutter goes through its plugin registry and activity control surface. add attaches a plugin of
 * an already added class a second time, which Flutter's registry skips with a warning.
 */
public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;
    private final Map<Integer, View> platformViews = new HashMap<>();

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger,
                platformViewRegistry);
        new MethodChannel(messenger, "flutter/platform_views").b(this::onPlatformViewCall);
    }

    /** The Dart side's platform view calls: create shows a registered factory's view in the activity's window. */
    private void onPlatformViewCall(MethodCall call, MethodChannel.Result result) {
        Integer id = call.argument("id");
        switch (call.method) {
            case "create":
                Object factory = platformViewRegistry.factories.get(call.<String>argument("viewType"));
                if (factory == null) {
                    result.error("error", "Trying to create a platform view of unregistered type: " + call.argument("viewType"), null);
                    return;
                }
                Activity activity = activityBinding.getActivity();
                View view = ((PlatformViewRegistry.Factory) factory).create(activity, id, call.argument("params"));
                // The created view is laid over the whole activity content, where Flutter places
                // platform views within its own Flutter view.
                activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                platformViews.put(id, view);
                result.success(null);
                break;
            case "dispose":
                View gone = platformViews.remove(id);
                if (gone != null) ((ViewGroup) gone.getParent()).removeView(gone);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public List<FlutterPlugin> getPlugins() {
        return plugins;
    }

    /** Attaches a plugin to the engine, and to the activity when one is attached. */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    /** Detaches every plugin from the activity, then from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
        for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(pluginBinding);
        plugins.clear();
    }
}
