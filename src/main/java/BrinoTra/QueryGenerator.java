/*
 * Rebuilds SQL text from a parsed statement tree. build dispatches on the statement kind (SELECT,
 * INSERT VALUES or DELETE) and walks its parts; formatExpression recurses through expressions and
 * formatValue writes literals. setStatement must come first: it stores the node, takes its table
 * and clears the column, criteria and group-by overrides. Later setters may replace these, and
 * build then uses them in place of the node's own parts. An expression kind the generator does not
 * handle ends in a ProviderException.
 */
package BrinoTra;

import java.util.List;

/**
 * Writes a parsed statement back as Hive SQL, with backtick-quoted names.
 */
public class QueryGenerator implements SqlBuilder {
    private final ThriftConnection connection;
    /**
     * These defaults apply until setOptions replaces them; inlineLiterals decides whether bound
     * parameters print as values or as ?.
     */
    private GeneratorOptions options = new GeneratorOptions();
    private SqlNode statement;
    /**
     * build uses this field, not the node's own table, for FROM, INSERT INTO and DELETE FROM.
     */
    private TableReference table;
    /**
     * When this is null, build falls back to the SELECT node's columns; criteria and groupBy fall
     * back to the node in the same way.
     */
    private NodeList<ColumnNode> columns;
    private Expression criteria;
    private NodeList groupBy;

    public QueryGenerator(ThriftConnection connection) {
        this.connection = connection;
    }

    public static class Dialect {
        public static GeneratorOptions createOptions() {
            return new GeneratorOptions();
        }

        /**
         * Doubles every backtick inside the name before wrapping it, so a`b becomes `a``b`.
         */
        public static String quoteIdentifier(String name) {
            return "`" + name.replace("`", "``") + "`";
        }
    }

    public void setOptions(GeneratorOptions options) {
        this.options = options;
    }

    @Override
    public void setStatement(SqlNode statement) {
        this.statement = statement;
        this.table = statement.getTable();
        // Clears the overrides so that values set for a previous statement do not carry over to
        // this one.
        this.columns = null;
        this.criteria = null;
        this.groupBy = null;
    }

    /**
     * Call this after setStatement, which otherwise overwrites the table with the node's own.
     */
    public void setTable(TableReference table) {
        this.table = table;
    }

    @Override
    public void setColumns(NodeList<ColumnNode> columns) {
        this.columns = columns;
    }

    @Override
    public void setCriteria(Expression criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setGroupBy(NodeList groupBy) {
        this.groupBy = groupBy;
    }

    public ResultOptions getResultOptions() {
        return new ResultOptions();
    }

    @Override
    public String build() throws Exception {
        // A statement that is not a SELECT, a VALUES insert or a DELETE yields an empty string.
        StringBuilder sb = new StringBuilder();
        if (statement instanceof SelectNode) {
            SelectNode s = (SelectNode) statement;
            sb.append("SELECT ").append(s.distinct ? "DISTINCT " : "");
            List<ColumnNode> cols = columns != null ? columns : s.getColumns();
            for (int i = 0; i < cols.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(formatSelectItem(cols.get(i)));
            }
            // FROM is left out when there is no table, as in SELECT 1.
            if (table != null) {
                sb.append(" FROM ").append(formatTableRef(table));
            }
            // Each join writes its stored type, then the table and, if a condition is present, an
            // ON clause.
            for (JoinNode j : s.getJoins()) {
                sb.append(' ').append(j.type).append(' ').append(formatTableRef(j.table));
                if (j.condition != null) {
                    sb.append(" ON ").append(formatExpression(j.condition));
                }
            }
            // A criteria override replaces the node's WHERE; it is not combined with it.
            Expression where = criteria != null ? criteria : s.getCriteria();
            if (where != null) {
                sb.append(" WHERE ").append(formatExpression(where));
            }
            List<?> group = groupBy != null ? groupBy : s.getGroupBy();
            // The first item writes the keyword and each later one a comma, so an empty list
            // writes nothing. Items are cast because the override list is raw.
            for (int i = 0; i < group.size(); i++) {
                sb.append(i > 0 ? ", " : " GROUP BY ").append(formatExpression((Expression) group.get(i)));
            }
            for (int i = 0; i < s.getOrderBy().size(); i++) {
                OrderItem o = s.getOrderBy().get(i);
                // Items a DESC and b produce ORDER BY `a` DESC, `b`.
                sb.append(i > 0 ? ", " : " ORDER BY ").append(formatExpression(o.getExpression()));
                if (o.getDirection() != null) {
                    sb.append(' ').append(o.getDirection());
                }
                if (o.getNullOrdering() != null) {
                    sb.append(' ').append(o.getNullOrdering());
                }
            }
            if (s.getLimit() != null) {
                sb.append(" LIMIT ").append(formatExpression(s.getLimit()));
            }
            if (s.getOffset() != null) {
                sb.append(" OFFSET ").append(formatExpression(s.getOffset()));
            }
        } else if (statement instanceof ValuesNode) {
            ValuesNode v = (ValuesNode) statement;
            sb.append("INSERT INTO ").append(formatTable(table)).append(' ');
            // With no rows, only INSERT INTO and the table are written: no column list and no
            // VALUES.
            if (!v.getRows().isEmpty()) {
                for (int i = 0; i < v.getColumns().size(); i++) {
                    // The parenthesis opens with the first column only. With no columns the text
                    // goes straight to VALUES; columns a and b give (`a`, `b`) VALUES.
                    sb.append(i > 0 ? ", " : "(").append(Dialect.quoteIdentifier(v.getColumns().get(i).getName()));
                }
                sb.append(v.getColumns().isEmpty() ? "VALUES " : ") VALUES ");
                for (int r = 0; r < v.getRows().size(); r++) {
                    // Each row is an array of expressions, written as one parenthesized tuple;
                    // tuples are separated by commas.
                    Expression[] row = v.getRows().get(r);
                    sb.append(r > 0 ? ", (" : "(");
                    for (int i = 0; i < row.length; i++) {
                        sb.append(i > 0 ? ", " : "").append(formatExpression(row[i]));
                    }
                    sb.append(')');
                }
            }
        } else if (statement instanceof DeleteNode) {
            sb.append("DELETE FROM ").append(formatTable(table));
            Expression where = ((DeleteNode) statement).getCondition();
            if (where != null) {
                sb.append(" WHERE ").append(formatExpression(where));
            }
        }
        return sb.toString();
    }

    // The values the columns carry, comma separated, as an INSERT row writes them.
    public String formatValues(NodeList<ColumnNode> cols) throws Exception {
        StringBuilder sb = new StringBuilder();
        appendValues(cols, sb);
        return sb.toString();
    }

    public void appendValues(NodeList<ColumnNode> cols, StringBuilder sb) throws Exception {
        for (int i = 0; i < cols.size(); i++) {
            ColumnNode c = cols.get(i);
            // A ColumnReference writes its assigned expression, or NULL when it has none; any
            // other column node is written as an expression itself.
            Expression value = c instanceof ColumnReference ? ((ColumnReference) c).getExpression() : c;
            sb.append(i > 0 ? ", " : "").append(value == null ? "NULL" : formatExpression(value));
        }
    }

    public String formatExpression(Expression e) throws Exception {
        if (e instanceof ValueExpression) {
            return formatLiteral(e.getValue());
        } else if (e instanceof OperatorExpression) {
            OperatorExpression o = (OperatorExpression) e;
            // Prefix and postfix forms have one side null, so NOT a prints as NOT `a` and a IS
            // NULL as `a` IS NULL. Binary forms get a space on each side.
            String text = (o.left == null ? "" : formatExpression(o.left) + " ") + o.operator
                    + (o.right == null ? "" : " " + formatExpression(o.right));
            // Parentheses come back only where the parser set the flag, so the written precedence
            // depends on that flag.
            return o.parenthesized ? "(" + text + ")" : text;
        } else if (e instanceof QueryArgument) {
            // The subquery text goes inside parentheses verbatim, with no parsing or quoting; a
            // null value gives ().
            return "(" + ((QueryArgument) e).getQuery().getValue().asString("") + ")";
        } else if (e instanceof WildcardColumn) {
            TableReference t = ((WildcardColumn) e).getTable();
            // An unqualified wildcard prints as *, and a qualified one as `s`.`t`.*.
            return t == null ? "*" : formatTable(t) + ".*";
        } else if (e instanceof FunctionNode) {
            FunctionNode f = (FunctionNode) e;
            // The function name is written as stored, without quoting.
            StringBuilder sb = new StringBuilder(f.getName()).append('(');
            for (int i = 0; i < f.getArguments().size(); i++) {
                sb.append(i > 0 ? ", " : "").append(formatExpression((Expression) f.getArguments().get(i)));
            }
            return sb.append(')').toString();
        } else if (e instanceof ColumnReference) {
            ColumnReference c = (ColumnReference) e;
            // A column that carries an expression prints that expression instead of its name.
            if (c.getExpression() != null) {
                return formatExpression(c.getExpression());
            }
            // A table-qualified column prints as `s`.`t`.`c`; otherwise only the quoted name is
            // written.
            return (c.getTable() == null ? "" : formatTable(c.getTable()) + ".") + Dialect.quoteIdentifier(c.getName());
        }
        throw new ProviderException("QueryGenerator", "The expression cannot be written: " + e);
    }

    private String formatSelectItem(ColumnNode c) throws Exception {
        String text = formatExpression(c);
        // For a computed column the node's name serves as the alias, so SUM over x named total
        // gives SUM(`x`) AS `total`; a plain column uses its alias field instead.
        if (c instanceof ColumnReference && ((ColumnReference) c).getExpression() != null) {
            return c.getName() == null ? text : text + " AS " + Dialect.quoteIdentifier(c.getName());
        }
        return c.getAlias() == null ? text : text + " AS " + Dialect.quoteIdentifier(c.getAlias());
    }

    private String formatLiteral(Literal l) {
        if (l.getType() == ValueType.PARAMETER) {
            QueryParameter p = l.getBinding();
            // A parameter prints as ? unless inlining is on and a value is bound; a bound value is
            // written with its own type.
            return options.inlineLiterals && p != null ? formatValue(p.getType(), p.getValue()) : "?";
        }
        return formatValue(l.getType(), l.getValue());
    }

    // A value as a Hive SQL literal: strings quoted with backslash escapes, as Hive reads them.
    public static String formatValue(ValueType type, Object value) {
        if (value == null || type == ValueType.NULL) {
            return "NULL";
        }
        // Number and boolean types, or Number and Boolean objects, print unquoted through
        // toString; every other value becomes a quoted string.
        if (type == ValueType.NUMBER || type == ValueType.BOOLEAN || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // Backslashes are doubled before quotes are escaped, so it's becomes 'it\'s'. In the other
        // order, the backslash added before each quote would be doubled too.
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private String formatTableRef(TableReference t) throws Exception {
        // A table function prints as a call and any other table as a qualified name; a quoted
        // alias follows after a space.
        String text = t.isFunction() ? formatExpression(t.getFunction()) : formatTable(t);
        return t.alias == null ? text : text + " " + Dialect.quoteIdentifier(t.alias);
    }

    static String formatTable(TableReference t) {
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{t.getCatalog(), t.getSchema()}) {
            // Empty and null parts are skipped, so schema s with no catalog gives `s`.`t`.
            if (!Util.isNullOrEmpty(part)) {
                sb.append(Dialect.quoteIdentifier(part)).append('.');
            }
        }
        return sb.append(Dialect.quoteIdentifier(t.getName())).toString();
    }
}
