/*
 * Deep-copies Bundles so that nested Bundles and ArrayLists in the copy can be changed without
 * touching the source, and can trim such a copy to chosen keys. deepCopy and deepCopyList recurse
 * into each other, and each makes a shallow copy first and then swaps in copies of the nested
 * containers.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

public class BundleUtil {

    private static final String logTag = "f";

    public static Bundle deepCopy(Bundle source) {
        Bundle original;
        Bundle newBundle;

        try {
            original = source;
            // The copy constructor gives a shallow copy; the loop then replaces nested Bundles and
            // lists with fresh copies, and all other values stay shared with the source.
            newBundle = new Bundle(original);

            for (String key : original.keySet()) {

                Object value = original.get(key);
                if (value instanceof Bundle) {
                    newBundle.putBundle(key, deepCopy((Bundle) value));
                } else if (value instanceof ArrayList) {

                    newBundle.putParcelableArrayList(key, deepCopyList((ArrayList<?>) value));
                }
            }
        }catch (NullPointerException e) {
            // Any NullPointerException during copying makes the method return the source itself
            // instead of a copy.
            newBundle = source;
        }
        return newBundle;
    }

    /**
     * A null source or null keys yield an empty Bundle. Otherwise every key missing from the
     * collection is removed from a deep copy, so a source {a, b, c} with keys [a, c] gives {a, c}.
     */
    public static Bundle copyKeys(Bundle source, Collection<String> keys) {
        if((source == null) || (keys == null)) {
            return new Bundle();
        }
        Bundle derived = deepCopy(source);
        for(String key : source.keySet()) {
            if(!keys.contains(key)) {
                derived.remove(key);
            }
        }
        return derived;
    }

    private static ArrayList deepCopyList(ArrayList<?> source) {

        // Starting from a same-size shallow copy lets set(i, ...) replace nested elements in place
        // while other elements keep their positions.
        ArrayList copyList = new ArrayList<Object>(source);

        int length = source.size();
        for (int i = 0; i < length; i++) {
            Object value = source.get(i);
            if (value instanceof Bundle) {
                Bundle copyBundle = deepCopy((Bundle) value);
                copyList.set(i, copyBundle);
            } else if (value instanceof ArrayList) {
                ArrayList arrayList = deepCopyList((ArrayList<?>) value);
                copyList.set(i, arrayList);
            }
        }
        return copyList;
    }
}
