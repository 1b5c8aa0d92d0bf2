/*
 * Static string, number, file and exception helpers. Most return a caller-supplied default, false
 * or null for null or empty input instead of throwing, but tokenize, toBytes and split need a
 * non-null string. The private constructor keeps the class from being instantiated.
 */
package BrinoTra;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class Util {
    private Util() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // HiveServer2 reports flags such as NULLABLE as 1 or 0, so numbers count as well as words.
    public static boolean parseBoolean(String s, boolean def) {
        if (isNullOrEmpty(s)) {
            return def;
        }
        // Trimmed and lower-cased first, so " ON " counts as true; any word outside the eight
        // listed also yields def.
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("on")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("0") || v.equals("off")) {
            return false;
        }
        return def;
    }

    public static int parseInt(String s, int def) {
        try {
            // Any failure yields def, including null input and values outside the int range such
            // as 3000000000.
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return def;
        }
    }

    public static boolean arrayContains(String[] items, String value) {
        if (items != null) {
            for (String item : items) {
                // Matching ignores case, and a null value matches a null element.
                if (equalsIgnoreCase(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getErrorMessage(Throwable ex) {
        if (ex == null) {
            return null;
        }
        String message = ex.getMessage();
        // A null or empty message falls back to toString, so a non-null exception always gives
        // some text.
        return isNullOrEmpty(message) ? ex.toString() : message;
    }

    /**
     * Runs of delimiters yield no empty tokens, so tokenize("a,,b", ",") returns [a, b].
     */
    public static String[] tokenize(String s, String delimiters) {
        StringTokenizer st = new StringTokenizer(s, delimiters);
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = st.nextToken();
        }
        return result;
    }

    public static boolean contains(String s, String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; null against a non-null string is false either way round.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String valueOrDefault(String value, String def) {
        return isNullOrEmpty(value) ? def : value;
    }

    public static String formatMessage(String pattern, String[] args) {
        return MessageFormatter.format(pattern, (Object[]) args);
    }

    public static String booleanToString(boolean b) {
        return b ? "true" : "false";
    }

    public static String bytesToString(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Keeps only non-empty pieces. For example, split("a, ,b,", true, ",") yields [a, b]: the
     * blank middle piece is dropped after trimming, and the empty tail is examined because the
     * loop runs while start equals the length.
     */
    public static String[] split(String s, boolean trim, String separator) {
        List<String> items = new ArrayList<String>();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            String item = s.substring(start, end);
            if (trim) {
                item = item.trim();
            }
            if (!item.isEmpty()) {
                items.add(item);
            }
            // Skips the whole separator, so multi-character separators work.
            start = end + separator.length();
        }
        return items.toArray(new String[items.size()]);
    }

    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static boolean deleteFile(String path) {
        // A null path returns false without touching the file system.
        return path != null && new File(path).delete();
    }

    public static boolean hasCause(Throwable ex, Class<?> type) {
        // Starts at the cause, so ex itself is not tested even when it is an instance of type.
        for (Throwable c = ex == null ? null : ex.getCause(); c != null; c = c.getCause()) {
            if (type.isInstance(c)) {
                return true;
            }
        }
        return false;
    }
}
