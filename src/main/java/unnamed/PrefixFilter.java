package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * String prefix filter. Only accepts the files starting with the given prefix.
 */
public final class PrefixFilter implements FilenameFilter {
    public final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
