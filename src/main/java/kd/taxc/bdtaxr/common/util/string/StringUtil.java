/*
 * Null-safe equality: two nulls are equal, one null is not.
 */
package kd.taxc.bdtaxr.common.util.string;

import java.util.Objects;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
