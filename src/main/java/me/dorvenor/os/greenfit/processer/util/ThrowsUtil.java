package me.dorvenor.os.greenfit.processer.util;

public class ThrowsUtil {

    /**
     * Returns, for the caller to throw, an error whose message is the formatted message followed
     * by the parameter's position counted from 1. For example, p 0 gives "... (parameter #1)".
     */
    public static IllegalArgumentException parameterError(int p, String message, Object... args) {
        return new IllegalArgumentException(String.format(message, args) + " (parameter #" + (p + 1) + ")");
    }
}
