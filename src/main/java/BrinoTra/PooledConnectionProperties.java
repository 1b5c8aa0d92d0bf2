/*
 * Connection properties tagged with a fixed pool key, read back through getPoolKey.
 */
package BrinoTra;

public class PooledConnectionProperties extends ConnectionProperties {
    private final String poolKey;

    public PooledConnectionProperties(String poolKey) {
        this.poolKey = poolKey;
    }

    public String getPoolKey() {
        return poolKey;
    }
}
