package BrinoTra;

/**
 * How a statement's result is computed; this provider leaves it to the server.
 */
public class ResultPlan {
}
