/*
 * The statement kinds SqlStatement tells apart by first word; OTHER stays unparsed.
 */
package BrinoTra;

public enum StatementType {
    SELECT, INSERT, DELETE, OTHER
}
