/*
 * Names log categories as dotted paths: child appends a segment, so CONNECTION.child("Pool")
 * prints as Connection.Pool.
 */
package BrinoTra;

public class LogCategory {
    public static final LogCategory ROOT = new LogCategory("Root");
    public static final LogCategory CONNECTION = new LogCategory("Connection");

    private final String name;

    private LogCategory(String name) {
        this.name = name;
    }

    public LogCategory child(String name) {
        return new LogCategory(this.name + "." + name);
    }

    public LogCategory forConnection(String connection) {
        // String.valueOf turns a null name into the segment "null" instead of throwing.
        return child(String.valueOf(connection));
    }

    @Override
    public String toString() {
        return name;
    }
}
