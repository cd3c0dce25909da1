/*
 * Stand-in for the platform (not the real kd.bos API): collection helpers.
 */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
