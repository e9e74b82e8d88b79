package unnamed;

import android.os.Build;
import android.util.Range;
import android.util.Size;

import androidx.camera.video.internal.compat.quirk.ExtraSupportedQualityQuirk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

public final class VideoQualityOverride implements ProfilesProvider {
    public final ProfilesProvider delegate;
    public HashMap overrides;

    public VideoQualityOverride(ProfilesProvider provider, QuirkSet quirkSet, CameraDetails cameraDetails,
            VideoEncoderLookup encoderLookup) {
        this.delegate = provider;
        ArrayList quirks = quirkSet.findAll(ExtraSupportedQualityQuirk.class);
        if (!quirks.isEmpty()) {
            Checks.checkState(null, quirks.size() == 1);
            ((ExtraSupportedQualityQuirk) quirks.get(0)).getClass();
            Map map = null;
            if ("motorola".equalsIgnoreCase(Build.BRAND) && "moto c".equalsIgnoreCase(Build.MODEL)) {
                // Derives quality 4 from the first video profile of quality 1 when the device lacks it
                if ("1".equals(cameraDetails.getCameraId()) && !provider.hasProfile(4)) {
                    EncoderProfilesInfo profiles = provider.getAll(1);
                    VideoProfile sgVar = null;
                    List videoProfiles;
                    if (profiles != null && (videoProfiles = profiles.getVideoProfiles()) != null) {
                        sgVar = (VideoProfile) CollectionsKt.firstOrNull(videoProfiles);
                    }
                    if (sgVar != null) {
                        encoderLookup.getClass();
                        Range<Integer> range = null;
                        VideoEncoderDetails encoderDetails = VideoEncoderLookup.find(sgVar.mediaType);
                        if (encoderDetails != null) {
                            range = encoderDetails.getBitrateRange();
                        } else {
                            range = Range.create(0, Integer.MAX_VALUE);
                        }
                        Size size = VideoSizes.targetSize;
                        sgVar.getClass();
                        size.getClass();
                        range.getClass();
                        int bitrate = sgVar.bitrate;
                        int bitDepth = sgVar.bitDepth;
                        int frameRate = sgVar.frameRate;
                        StaticEncoderProfiles scaledProfiles = StaticEncoderProfiles.create(
                                profiles.getDefaultDurationSeconds(), profiles.getRecommendedFileFormat(),
                                profiles.getAudioProfiles(),
                                Collections.singletonList(new VideoProfile(sgVar.codec, sgVar.mediaType,
                                        ((Integer) range.clamp(Integer.valueOf(BitrateCalculator.scale(bitrate, bitDepth,
                                                bitDepth, frameRate, frameRate, size.getWidth(), sgVar.width,
                                                size.getHeight(), sgVar.height)))).intValue(),
                                        sgVar.frameRate, size.getWidth(), size.getHeight(), sgVar.profile,
                                        sgVar.bitDepth, sgVar.chromaSubsampling, sgVar.hdrFormat)));
                        HashMap hashMap = new HashMap();
                        hashMap.put(4, scaledProfiles);
                        Size resolution = sgVar.getResolution();
                        if ((size.getWidth() * size.getHeight() > resolution.getWidth() * resolution.getHeight())) {
                            hashMap.put(1, scaledProfiles);
                        }
                        map = hashMap;
                    }
                }
            } else {
                map = Collections.emptyMap();
            }
            if (map != null) {
                this.overrides = new HashMap(map);
            }
        }
    }

    @Override
    public final boolean hasProfile(int i) {
        return getProfiles(i) != null;
    }

    @Override
    public final EncoderProfilesInfo getAll(int i) {
        return getProfiles(i);
    }

    public final EncoderProfilesInfo getProfiles(int i) {
        HashMap hashMap = this.overrides;
        if (hashMap == null || !hashMap.containsKey(Integer.valueOf(i))) {
            return this.delegate.getAll(i);
        }
        return (EncoderProfilesInfo) this.overrides.get(Integer.valueOf(i));
    }
}
