/*
 * Element type for procedure metadata results; it declares no fields.
 */
package BrinoTra;

public class ProcedureInfo {
}
