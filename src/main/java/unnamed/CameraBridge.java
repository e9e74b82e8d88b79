/*
 * Interface exposing a camera's info and control references through two getters.
 */
package unnamed;

public interface CameraBridge {
	CameraInfoRef getCameraInfo();
	CameraControlRef getCameraControl();
}
