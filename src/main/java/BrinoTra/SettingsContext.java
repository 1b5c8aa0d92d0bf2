/*
 * Holds one name given at construction; nothing reads it here.
 */
package BrinoTra;

public class SettingsContext {
    private final String name;

    public SettingsContext(String name) {
        this.name = name;
    }
}
