/*
 * Treats null, blank text, and text equal to "null" (ignoring case and spaces) as empty.
 */
package me.dorvenor.os.greenfit.processer.util;

public class StringUtil {

    public static boolean strictEmpty(Object o) {
        String toStr = o != null ? o.toString().trim() : "";
        return toStr.isEmpty() || "null".equalsIgnoreCase(toStr);
    }
}
