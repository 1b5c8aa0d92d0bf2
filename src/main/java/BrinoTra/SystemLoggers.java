package BrinoTra;

/**
 * Every class logs through the one shared logger, which connect() points at the provider logger.
 */
public final class SystemLoggers {
    private static final ConnectionAwareLogger LOGGER = new ConnectionAwareLogger();

    private SystemLoggers() {
    }

    public static SystemLogger getLogger(Class<?> owner) {
        return LOGGER;
    }
}
