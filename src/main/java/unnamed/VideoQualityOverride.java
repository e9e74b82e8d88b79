/*
 * Wraps another ProfilesProvider and answers encoder profile lookups from an override map first,
 * falling back to the delegate for any quality not in it. The constructor fills the map only when
 * the quirk set holds an ExtraSupportedQualityQuirk. For one specific brand and model, with camera
 * "1" lacking quality 4, it builds a quality 4 profile from the first quality 1 video profile
 * rescaled to VideoSizes.targetSize. Any other device with the quirk gets an empty map, and
 * without the quirk overrides stays null.
 */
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
    /**
     * Stays null unless the constructor builds a map; null and empty both send every lookup to the
     * delegate.
     */
    public HashMap overrides;

    public VideoQualityOverride(ProfilesProvider provider, QuirkSet quirkSet, CameraDetails cameraDetails,
            VideoEncoderLookup encoderLookup) {
        this.delegate = provider;
        ArrayList quirks = quirkSet.findAll(ExtraSupportedQualityQuirk.class);
        if (!quirks.isEmpty()) {
            // checkState is given whether exactly one quirk was found.
            Checks.checkState(null, quirks.size() == 1);
            ((ExtraSupportedQualityQuirk) quirks.get(0)).getClass();
            Map map = null;
            if ("motorola".equalsIgnoreCase(Build.BRAND) && "moto c".equalsIgnoreCase(Build.MODEL)) {
                // Derives quality 4 from the first video profile of quality 1 when the device lacks it
                if ("1".equals(cameraDetails.getCameraId()) && !provider.hasProfile(4)) {
                    // If quality 1 has no profiles or no video profile, map stays null and
                    // overrides is never set.
                    EncoderProfilesInfo profiles = provider.getAll(1);
                    VideoProfile videoProfile = null;
                    List videoProfiles;
                    if (profiles != null && (videoProfiles = profiles.getVideoProfiles()) != null) {
                        videoProfile = (VideoProfile) CollectionsKt.firstOrNull(videoProfiles);
                    }
                    if (videoProfile != null) {
                        encoderLookup.getClass();
                        Range<Integer> range = null;
                        VideoEncoderDetails encoderDetails = VideoEncoderLookup.find(videoProfile.mediaType);
                        if (encoderDetails != null) {
                            range = encoderDetails.getBitrateRange();
                        } else {
                            // Without encoder details the clamp range covers all non-negative
                            // ints, so only a negative bitrate would change.
                            range = Range.create(0, Integer.MAX_VALUE);
                        }
                        Size size = VideoSizes.targetSize;
                        videoProfile.getClass();
                        size.getClass();
                        range.getClass();
                        // scale gets equal source and target bit depth and frame rate, plus the
                        // target and source width and height, so only the size change affects the
                        // bitrate before clamping.
                        int bitrate = videoProfile.bitrate;
                        int bitDepth = videoProfile.bitDepth;
                        int frameRate = videoProfile.frameRate;
                        // The new video profile copies the source codec, media type, frame rate,
                        // profile, bit depth, chroma and HDR format, with the scaled bitrate and
                        // target size; audio profiles, duration and file format carry over.
                        StaticEncoderProfiles scaledProfiles = StaticEncoderProfiles.create(
                                profiles.getDefaultDurationSeconds(), profiles.getRecommendedFileFormat(),
                                profiles.getAudioProfiles(),
                                Collections.singletonList(new VideoProfile(videoProfile.codec, videoProfile.mediaType,
                                        range.clamp(Integer.valueOf(BitrateCalculator.scale(bitrate, bitDepth,
                                                bitDepth, frameRate, frameRate, size.getWidth(), videoProfile.width,
                                                size.getHeight(), videoProfile.height))).intValue(),
                                        videoProfile.frameRate, size.getWidth(), size.getHeight(), videoProfile.profile,
                                        videoProfile.bitDepth, videoProfile.chromaSubsampling, videoProfile.hdrFormat)));
                        HashMap qualityProfiles = new HashMap();
                        qualityProfiles.put(4, scaledProfiles);
                        Size resolution = videoProfile.getResolution();
                        // Quality 1 is replaced too when the target area exceeds the source, for
                        // example a 1280x720 target (921600 pixels) over a 640x480 source
                        // (307200).
                        if ((size.getWidth() * size.getHeight() > resolution.getWidth() * resolution.getHeight())) {
                            qualityProfiles.put(1, scaledProfiles);
                        }
                        map = qualityProfiles;
                    }
                }
            } else {
                map = Collections.emptyMap();
            }
            if (map != null) {
                // Copies the map into a new HashMap.
                this.overrides = new HashMap(map);
            }
        }
    }

    @Override
    public final boolean hasProfile(int quality) {
        // Uses the same lookup, so a synthesized quality 4 reports as present even when the
        // delegate lacks it.
        return getProfiles(quality) != null;
    }

    @Override
    public final EncoderProfilesInfo getAll(int quality) {
        return getProfiles(quality);
    }

    public final EncoderProfilesInfo getProfiles(int quality) {
        HashMap overrides = this.overrides;
        // A missing map or missing key defers to the delegate, so overrides only replace the
        // qualities they contain.
        if (overrides == null || !overrides.containsKey(Integer.valueOf(quality))) {
            return this.delegate.getAll(quality);
        }
        return (EncoderProfilesInfo) this.overrides.get(Integer.valueOf(quality));
    }
}
