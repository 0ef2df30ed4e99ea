/*
 * Tests text, collections, maps and arrays in that order; any other non-null object counts as not
 * empty.
 */
package kd.taxc.bdtaxr.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 判空：null、空白文本、空集合、空Map与空数组都为空
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence text) {
            // trim removes spaces and control characters at both ends, so " \t" is empty.
            return text.toString().trim().isEmpty();
        }
        if (value instanceof Collection<?> collection) {
            return collection.isEmpty();
        }
        if (value instanceof Map<?, ?> map) {
            return map.isEmpty();
        }
        // Array.getLength also handles primitive arrays, so new int[0] is empty.
        return value == null || value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
