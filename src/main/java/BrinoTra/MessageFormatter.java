/*
 * Substitutes positional {n} placeholders in a single scan of the pattern, and copies any other
 * text unchanged.
 */
package BrinoTra;

/**
 * Replaces {0}, {1}, ... with the arguments at those positions.
 */
public final class MessageFormatter {
    private MessageFormatter() {
    }

    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            // close > i also rejects a { that has no later }, because indexOf then returns -1.
            if (close > i) {
                // -1 is passed as the fallback, so the range check rejects it; with args ("x",
                // "y"), "a{1}" gives "ay", while "{5}" is copied brace by brace.
                int index = Util.parseInt(pattern.substring(i + 1, close), -1);
                if (args != null && index >= 0 && index < args.length) {
                    sb.append(args[index]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
