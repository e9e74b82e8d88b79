/*
 * Answers the Flutter method channel's single measure call with a map of device capabilities.
 * onAttachedToEngine must run first, because it stores the application context that every probe
 * uses and registers this object as the handler. collectDeviceInfo fills the map one probe at a
 * time. Each probe catches its own failures, so a missing service yields null or false for that
 * key instead of aborting the whole call. canGenerateKeystoreKey supplies the two secure-hardware
 * flags by generating a throwaway key, reading where it lives and then deleting it.
 */
package unnamed

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.StatFs
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.security.KeyStore
import java.util.HashMap
import javax.crypto.KeyGenerator
import javax.crypto.SecretKeyFactory

/**
 * YoklamaDevice — cihaz uygunluk ön-kontrolünün yerel ölçüm köprüsü.
 *
 * Kanal: "ai.yoklama.device_check/method" — tek metod: measure → Map.
 */
class DeviceCheckPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Both lateinit fields are set only in onAttachedToEngine; reading either one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    lateinit var appContext: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "ai.yoklama.device_check/method")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the channel and context stay assigned, and a later attach
        // replaces them.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every other method name gets notImplemented, which Dart sees as a
        // MissingPluginException.
        if (call.method != "measure") {
            result.notImplemented()
            return
        }
        // Any Throwable escaping collectDeviceInfo is sent back to Dart as a measure_failed error
        // with its message instead of propagating.
        try {
            result.success(collectDeviceInfo())
        } catch (e: Throwable) {
            result.error("measure_failed", e.message, null)
        }
    }

    /**
     * Cihaz yeteneklerini ölçüp kanala dönecek haritayı üretir.
     */
    fun collectDeviceInfo(): HashMap<String, Any?> {
        // Values this code does not measure are still stored as null, so Dart always receives the
        // same key set; only the camera keys can be absent entirely.
        val info = HashMap<String, Any?>()
        info["platform"] = "android"
        info["android_sdk"] = Build.VERSION.SDK_INT
        info["device_model"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Donanımlı güvenli depo: TEE ve StrongBox için Keystore'da dinamik probe.
        info["has_secure_hardware"] = canGenerateKeystoreKey(strongBox = false)
        // Below API 28 StrongBox is reported as false without probing, since setIsStrongBoxBacked
        // is only available from 28.
        info["has_strongbox"] =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) canGenerateKeystoreKey(strongBox = true) else false
        // Bu köprüde ölçülmez → null.
        info["integrity_passed"] = null

        // Cihaz kimlik doğrulama durumu: yalnızca durum okunur.
        var deviceAuth: Boolean? = null
        try {
            // as? turns a missing or mistyped service into null, which leaves both auth keys null;
            // isDeviceSecure is true when a PIN, pattern or password lock is set.
            val km = appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            deviceAuth = km?.isDeviceSecure
        } catch (e: Exception) {
            deviceAuth = null
        }
        info["device_auth_available"] = deviceAuth
        // false maps to none_enrolled and an unreadable state maps to a null reason, so the reason
        // always mirrors the flag.
        info["device_auth_reason"] = when (deviceAuth) {
            true -> "ok"
            false -> "none_enrolled"
            null -> null
        }

        // Ön (selfie) kamera — çözünürlük/AF/FPS yetenekleri; hata olursa alanlar eklenmez.
        val camera: Map<String, Any?>? = runCatching {
            val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Picks the first camera whose lens faces front; its characteristics are fetched again
            // below.
            val frontId = mgr.cameraIdList.firstOrNull { id ->
                val chars = mgr.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            }
            if (frontId != null) {
                val chars = mgr.getCameraCharacteristics(frontId)
                val size = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
                // Megapixels come from the full sensor pixel array, e.g. 4000 × 3000 gives 12.0;
                // the value is null if the key is not reported.
                val megapixels = size?.let { it.width.toDouble() * it.height / 1_000_000.0 }
                val afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                // OFF (sabit odak) otofokus sayılmaz.
                val autofocus = afModes?.any { it != CameraCharacteristics.CONTROL_AF_MODE_OFF } ?: false
                // camera_fps takes the highest upper bound over all AE target ranges, e.g. [15,30]
                // and [30,60] give 60.
                val fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                mapOf(
                    "camera_megapixels" to megapixels,
                    "camera_autofocus" to autofocus,
                    "camera_fps" to fpsRanges?.maxOfOrNull { it.upper },
                )
            } else {
                // With no front camera the keys are present but null, whereas a thrown exception
                // leaves them out.
                mapOf(
                    "camera_megapixels" to null,
                    "camera_autofocus" to null,
                    "camera_fps" to null,
                )
            }
        }.getOrNull()
        if (camera != null) {
            info.putAll(camera)
        }

        // Toplam RAM (MB) ve boş depolama (MB).
        runCatching {
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // Integer MiB, with the fraction dropped: 4,000,000,000 bytes / 1,048,576 gives 3814.
            info["total_memory_mb"] = (mi.totalMem / (1024 * 1024)).toInt()
        }
        // If the block above threw before assigning, the key is added as null so it is never
        // missing.
        if (!info.containsKey("total_memory_mb")) info["total_memory_mb"] = null
        runCatching {
            // Free space is measured on the volume that holds the app's private files directory,
            // counting only blocks available to the app.
            val stat = StatFs(appContext.filesDir.absolutePath)
            // e.g. 1,000,000 available blocks of 4096 bytes are 4,096,000,000 bytes, which gives
            // 3906.
            info["free_storage_mb"] = (stat.availableBlocksLong * stat.blockSizeLong / (1024 * 1024)).toInt()
        }
        if (!info.containsKey("free_storage_mb")) info["free_storage_mb"] = null

        // BLE: donanım desteği + tarama izni.
        val ble: Pair<Boolean?, Boolean?> = runCatching {
            // Without the BLE feature both flags are false; an exception makes both null, so false
            // means measured absent and null means unknown.
            if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                false to false
            } else {
                // İzin adı API'ye bağlı: BLUETOOTH_SCAN (≥31), aksi halde konum.
                val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN
                    else Manifest.permission.ACCESS_FINE_LOCATION
                // Only the grant state is read; no permission is requested here.
                true to (appContext.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
            }
        }.getOrElse { null to null }
        info["ble_supported"] = ble.first
        info["ble_permission"] = ble.second

        // Selfie ölçümleri bu köprüde yapılmaz → null.
        info["selfie_face_detected"] = null
        info["selfie_interocular_px"] = null
        info["selfie_laplacian_var"] = null
        info["low_light_ok"] = null
        info["inference_ms"] = null

        return info
    }

    /** Donanım anahtar üretip (probe) hemen silerek destek var/yok ölçer. */
    fun canGenerateKeystoreKey(strongBox: Boolean): Boolean {
        // Separate aliases keep the TEE and StrongBox probes from overwriting each other's key.
        val alias = if (strongBox) "yoklama_probe_sb" else "yoklama_probe_tee"
        return try {
            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val builder = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setIsStrongBoxBacked(true)
            }
            // When StrongBox is requested on a device without it, init or generateKey throws, and
            // the catch turns that into false.
            kg.init(builder.build())
            val key = kg.generateKey()
            // A keystore without secure hardware falls back to software keys, so the key's own
            // KeyInfo tells whether it lives in secure hardware.
            val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
            // Üretilen probe anahtarı hemen sil (ürüne anahtar bırakma).
            val ks = KeyStore.getInstance("AndroidKeyStore")
            // load(null) must be called before any entry operation on the AndroidKeyStore
            // instance.
            ks.load(null)
            ks.deleteEntry(alias)
            info.isInsideSecureHardware
        } catch (e: Throwable) {
            false
        }
    }
}
