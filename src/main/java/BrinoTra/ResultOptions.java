package BrinoTra;

/**
 * Options a statement's generator hands to its result set.
 */
public class ResultOptions {
}
