package unnamed;

public abstract class CameraRecordingChannels {
    // Installs the recording handlers on each channel, or clears them when no recording is given.
    public static void setUp(Messenger messenger, RecordingApi cameraRecording) {

        ChannelCodec codec;
        if (cameraRecording != null) {
            codec = cameraRecording.registrar.getCodec();
        } else {
            codec = new DefaultCodec(0);
        }

        final PigeonChannel channel0 = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.close",
                codec, 14);
        if (cameraRecording != null) {
            channel0.setHandler(new RecordingHandler(cameraRecording, 0));
        } else {
            channel0.setHandler(null);
        }

        final PigeonChannel channel1 = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.pause",
                codec, 14);
        if (cameraRecording != null) {
            channel1.setHandler(new RecordingHandler(cameraRecording, 1));
        } else {
            channel1.setHandler(null);
        }

        final PigeonChannel channel2 = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.resume",
                codec, 14);
        if (cameraRecording != null) {
            channel2.setHandler(new RecordingHandler(cameraRecording, 2));
        } else {
            channel2.setHandler(null);
        }

        final PigeonChannel channel3 = new PigeonChannel(messenger,
                "dev.flutter.pigeon.camera_android_camerax.Recording.stop",
                codec, 14);
        if (cameraRecording != null) {
            channel3.setHandler(new RecordingHandler(cameraRecording, 3));
        } else {
            channel3.setHandler(null);
        }

    }
}
