// Stand-in for Flutter's PlatformViewRegistry: the view factories registered by view type, and the
// factory contract (PlatformViewFactory) through which the engine creates a view.
package unnamed;

import android.content.Context;
import android.view.View;
import java.util.HashMap;

public class PlatformViewRegistry {
    public final HashMap<String, Object> factories = new HashMap<>();

    /** Makes the view for one platform view id. */
    public interface Factory {
        View create(Context context, int viewId, Object args);
    }
}
