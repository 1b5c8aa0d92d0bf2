/*
 * Callers pass a statement's parts through the setters, then build() returns SQL text and may
 * throw.
 */
package BrinoTra;

public interface SqlBuilder {
    void setStatement(SqlNode statement);
    void setColumns(NodeList<ColumnNode> columns);
    void setCriteria(Expression criteria);
    void setGroupBy(NodeList groupBy);
    String build() throws Exception;
}
