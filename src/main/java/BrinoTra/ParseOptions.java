package BrinoTra;

/**
 * Options for the SQL parser; the defaults parse Hive SQL.
 */
public class ParseOptions {
}
