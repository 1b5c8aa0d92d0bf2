/*
 * The five kinds a value can take, from NULL to PARAMETER.
 */
package BrinoTra;

public enum ValueType {
    NULL, STRING, NUMBER, BOOLEAN, PARAMETER
}
