/*
 * Turns BLE scan results into pseudonym sightings. For each result it first looks for a 16-byte
 * pseudonym in the service data for BleConstants.SERVICE_UUID. If that is absent, it falls back to
 * a device name of 32 hex characters or 22 URL-safe Base64 characters. It then passes the
 * pseudonym string, the RSSI and the device address to the handler held by the BleScanner.
 * Results with no scan record or no recognised pseudonym are dropped.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.Base64;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;

public final class BleScanCallback extends ScanCallback {
  public final BleScanner scanner;

  public BleScanCallback(BleScanner scanner) {
    this.scanner = scanner;
  }

  @Override
  public final void onScanResult(int callbackType, ScanResult result) {
    ScanRecord scanRecord = result.getScanRecord();
    if (scanRecord == null) return;

    // Try to get pseudonym from service data first
    String pseudonymHex = null;
    byte[] serviceData = scanRecord.getServiceData(new ParcelUuid(BleConstants.SERVICE_UUID));

    // Service data wins only when it is exactly 16 bytes long; any other length falls back to the
    // device name.
    if (serviceData != null && serviceData.length == 16) {
      // Join service data bytes into a string
      pseudonymHex = ArraysKt.joinToString(serviceData, "", "", "", -1, "...", new DispatchingFunction(4));
    } else {
      // Check if device name is 16-byte pseudonym
      String deviceName = scanRecord.getDeviceName();
      if (deviceName != null) {
        // Check if it's a valid hex pseudonym (32 characters for 16 bytes)
        if (new Regex("^[0-9a-fA-F]{32}$").matches(deviceName)) {
          // Lowercasing with Locale.ROOT keeps the result independent of the device's default
          // locale.
          pseudonymHex = deviceName.toLowerCase(Locale.ROOT);
        }
        // Or if it's a Base64-encoded pseudonym (22 characters for 16 bytes)
        else if (new Regex("^[A-Za-z0-9_-]{22}$").matches(deviceName)) {
          try {
            byte[] pseudonym =
                Base64.getUrlDecoder().decode(deviceName + "=="); // Add padding for Base64
            if (pseudonym.length == 16) {
              pseudonymHex = ArraysKt.joinToString(pseudonym, "", "", "", -1, "...", new DispatchingFunction(5));
            }
          } catch (IllegalArgumentException e) {
            // Invalid Base64, no pseudonym
          }
        }
      }
    }

    // Send result with pseudonym if found
    if (pseudonymHex != null) {
      Integer rssi = result.getRssi();
      String address = result.getDevice().getAddress();
      scanner.handler.invoke(pseudonymHex, rssi, address);
    }
  }
}
