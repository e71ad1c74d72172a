// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats;

import java.util.Arrays;
import java.util.Hashtable;

public final class MetadataTools {

    private MetadataTools() {
    }

    /** The table's keys, sorted. */
    public static String[] keys(Hashtable<String, ?> table) {
        String[] keys = table.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        return keys;
    }
}
