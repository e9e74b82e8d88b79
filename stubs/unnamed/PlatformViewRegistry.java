// Stand-in for Flutter's PlatformViewRegistry: the view factories registered by view type.
package unnamed;

import java.util.HashMap;

public class PlatformViewRegistry {
    public final HashMap<String, Object> factories = new HashMap<>();
}
