/*
 * Static helpers that assemble text. Some return a StringBuilder for the caller to keep appending
 * to; others send the finished text straight to the error log. String.valueOf makes a null start
 * text become the characters "null" instead of throwing, and append treats null values the same
 * way.
 */
package app.common.text.util;

import com.taldalio.util.Log;

/**
 * Small static helpers for building log and URL text. The several builder names return the same
 * thing, a StringBuilder holding the given text, ready for more append calls.
 */
public final class TextBuilder {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private TextBuilder() {
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    public static StringBuilder begin(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    public static StringBuilder create(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(String.valueOf(text));
    }

    /**
     * A builder holding first followed by second, e.g. ("url?a=1", "&regid=") gives
     * "url?a=1&regid=".
     */
    public static StringBuilder joinedBuilder(String first, String second) {
        // Only first goes through String.valueOf; append already writes "null" for a null second,
        // so ("a", null) gives "anull".
        return new StringBuilder(String.valueOf(first)).append(second);
    }

    /**
     * The three values as text, one after the other, e.g. ("clip_", 3, ".mp4") gives "clip_3.mp4".
     */
    public static String concat(Object first, Object second, Object third) {
        return new StringBuilder().append(first).append(second).append(third).toString();
    }

    /**
     * Appends value to the builder and logs the result as an error under tag.
     */
    public static void appendAndLog(StringBuilder builder, Object value, String tag) {
        // The builder is changed in place and keeps the appended value after the call, so a second
        // call with the same builder logs the first value again.
        Log.e(tag, builder.append(value).toString());
    }

    /**
     * Logs message followed by value as an error under tag, e.g. ("status: ", 400, tag) logs
     * "status: 400".
     */
    public static void logWithValue(String message, int value, String tag) {
        // Concatenation writes the int as decimal text with its sign, so -1 gives "status: -1".
        Log.e(tag, message + value);
    }

    /**
     * Same as logWithValue: message followed by value, as an error under tag.
     */
    public static void logValue(String message, int value, String tag) {
        Log.e(tag, message + value);
    }
}
