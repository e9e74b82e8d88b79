// Stand-in for Play services' GoogleApiAvailability under the shortened name the code calls: reads the
// installed com.google.android.gms package as the real check does (0 success, 1 missing, 2 update
// required, 3 disabled).
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PlayServicesAvailability {
    public static final PlayServicesAvailability instance = new PlayServicesAvailability();

    public int getStatus(Context context, int minVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) return 3;
        if (info.getLongVersionCode() < minVersion) return 2;
        return 0;
    }
}
