/*
 * Bridges camera availability callbacks into a coroutine channel: each available camera id is
 * validated, wrapped as a CameraId and sent to the producer scope.
 */
package unnamed;

import android.hardware.camera2.CameraManager;

import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ProducerScope;

public final class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
  public final ProducerScope<CameraId> scope;

  public CameraAvailabilityCallback(ProducerScope<CameraId> scope) {
    super();
    this.scope = scope;
  }

  @Override
  public final void onCameraAvailable(String cameraId) {
    // trySendBlocking blocks the callback thread until the channel accepts the id or closes.
    ChannelsKt.trySendBlocking(scope, (CameraId) CameraIdKt.boxCameraId(cameraId));
  }
}
