/*
 * Registers handlers for four recording message channels (close, pause, resume and stop) on the
 * given messenger, or unregisters them when no recording API is supplied. Each channel is built
 * with the same codec and gets a RecordingHandler tagged with a distinct kind from 0 to 3.
 */
package unnamed;

public abstract class CameraRecordingChannels {
    // Installs the recording handlers on each channel, or clears them when no recording is given.
    public static void setUp(Messenger messenger, RecordingApi cameraRecording) {

        ChannelCodec codec;
        // The codec comes from the recording's registrar so messages decode with its types.
        // Without a recording, a DefaultCodec is still needed to build the channels whose handlers
        // are then cleared.
        if (cameraRecording != null) {
            codec = cameraRecording.registrar.getCodec();
        } else {
            codec = new DefaultCodec(0);
        }

        final PigeonChannel closeChannel = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.close",
                codec, 14);
        if (cameraRecording != null) {
            // Kind 0 here, with 1 for pause, 2 for resume and 3 for stop, tells apart handlers
            // that share one class.
            closeChannel.setHandler(new RecordingHandler(cameraRecording, 0));
        } else {
            closeChannel.setHandler(null);
        }

        final PigeonChannel pauseChannel = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.pause",
                codec, 14);
        if (cameraRecording != null) {
            pauseChannel.setHandler(new RecordingHandler(cameraRecording, 1));
        } else {
            pauseChannel.setHandler(null);
        }

        final PigeonChannel resumeChannel = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.resume",
                codec, 14);
        if (cameraRecording != null) {
            resumeChannel.setHandler(new RecordingHandler(cameraRecording, 2));
        } else {
            resumeChannel.setHandler(null);
        }

        final PigeonChannel stopChannel = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.stop",
                codec, 14);
        if (cameraRecording != null) {
            stopChannel.setHandler(new RecordingHandler(cameraRecording, 3));
        } else {
            stopChannel.setHandler(null);
        }

    }
}
