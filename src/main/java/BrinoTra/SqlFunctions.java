/*
 * Checks a function name against a fixed list of aggregate names; how case is matched rests on
 * Util.arrayContains.
 */
package BrinoTra;

public final class SqlFunctions {
    private static final String[] AGGREGATES = {"count", "sum", "avg", "min", "max", "count_distinct", "stddev",
            "stddev_pop", "stddev_samp", "variance", "var_pop", "var_samp", "collect_list", "collect_set"};

    private SqlFunctions() {
    }

    public static boolean isAggregate(String name) {
        return Util.arrayContains(AGGREGATES, name);
    }
}
