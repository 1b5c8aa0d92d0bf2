/*
 * A base type for select-list and INSERT column items: a name, an optional alias, and the table it
 * belongs to. The parameter checks answer false and null unless a subclass overrides them.
 */
package BrinoTra;

/**
 * An item of a select list or of an INSERT's column list.
 */
public abstract class ColumnNode extends Expression {
    protected String name;
    protected String alias;
    /**
     * Not set by the constructor, so it stays null until a subclass or package code assigns it.
     */
    protected TableReference table;

    protected ColumnNode(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public TableReference getTable() {
        return table;
    }

    /**
     * ColumnReference overrides this to report true when its value is a PARAMETER literal.
     */
    public boolean isParameter() {
        return false;
    }

    public QueryParameter getParameter() {
        return null;
    }
}
