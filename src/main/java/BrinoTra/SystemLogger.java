/*
 * A logging contract that takes a numeric level and message text.
 */
package BrinoTra;

public interface SystemLogger {
    void log(int level, String message);
}
