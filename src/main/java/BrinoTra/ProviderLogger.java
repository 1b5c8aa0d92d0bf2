package BrinoTra;

import java.io.PrintStream;

/**
 * Writes messages up to a verbosity level to a stream. The host program creates it and hands it
 * on through ConnectionProperties.
 */
public class ProviderLogger {
    private final PrintStream out;
    private final int verbosity;

    public ProviderLogger(PrintStream out, int verbosity) {
        this.out = out;
        this.verbosity = verbosity;
    }

    public void log(int level, LogCategory category, String message) {
        if (level <= verbosity) {
            out.println("[" + level + "][" + category + "] " + message);
        }
    }

    public void logFormat(int level, LogCategory category, String pattern, String[] args) {
        if (level <= verbosity) {
            log(level, category, Util.formatMessage(pattern, args));
        }
    }
}
