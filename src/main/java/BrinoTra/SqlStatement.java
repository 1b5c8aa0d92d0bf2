/*
 * Turns a statement's text into a parse tree when it can. The first word picks the statement type,
 * and for SELECT, INSERT or DELETE the nested Parser tokenizes the text and descends from
 * statement through select and expression down to primary to build nodes. The parser appends each
 * ? literal to the statement's own parameter list as it reads it. A parse error is caught, the
 * tree and parameters are dropped and the type is kept, so callers must check getNode for null
 * before using the tree. Equality rests on the text alone.
 */
package BrinoTra;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement's SQL text and, for SELECT, INSERT ... VALUES and DELETE, its parsed form. Other
 * text, or text the parser cannot read, stays unparsed and runs as it is.
 */
public class SqlStatement {
    private String sql;
    /**
     * Null for OTHER statements and for any SELECT, INSERT or DELETE the parser rejected.
     */
    private SqlNode node;
    private StatementType type;
    /**
     * The Parser holds this same list and fills it; it is emptied again when parsing fails.
     */
    private List<Literal> parameters = new ArrayList<Literal>();

    /**
     * Private, so statements built from text come only through parseWithOptions, which sets the
     * type.
     */
    private SqlStatement(String sql) {
        this.sql = sql;
    }

    // A subquery argument: the statement is its text, parsed.
    public SqlStatement(Expression query) {
        // The argument's value is read as text, with an empty default, then parsed, and the
        // result's fields are taken over; the parameter list is the temporary statement's own
        // list, not a copy.
        SqlStatement st = parse(query.getValue().asString(""));
        this.sql = st.sql;
        this.node = st.node;
        this.type = st.type;
        this.parameters = st.parameters;
    }

    public static SqlStatement parse(String sql) {
        return parseWithOptions(sql, null);
    }

    public static SqlStatement parseWithOptions(String sql, ParseOptions options) {
        SqlStatement st = new SqlStatement(sql);
        // The Parser tokenizes in its constructor and writes each ? literal straight into
        // st.parameters.
        Parser p = new Parser(sql, st.parameters);
        // peek gives an empty string for blank text, so empty text is typed OTHER; only the first
        // token decides, so "(SELECT 1)" is OTHER too.
        String first = p.peek().toUpperCase();
        st.type = first.equals("SELECT") ? StatementType.SELECT : first.equals("INSERT") ? StatementType.INSERT
                : first.equals("DELETE") ? StatementType.DELETE : StatementType.OTHER;
        try {
            if (st.type != StatementType.OTHER) {
                st.node = p.statement();
            }
        } catch (RuntimeException ex) {
            st.node = null;
            st.parameters.clear();
        }
        return st;
    }

    public String getSql() {
        return sql;
    }

    public SqlNode getNode() {
        return node;
    }

    public SelectNode getSelect() {
        return node instanceof SelectNode ? (SelectNode) node : null;
    }

    public ValuesNode getValues() {
        return node instanceof ValuesNode ? (ValuesNode) node : null;
    }

    /**
     * Returns the DELETE node, whose condition holds the WHERE expression; null for any other
     * node.
     */
    public DeleteNode getWhere() {
        return node instanceof DeleteNode ? (DeleteNode) node : null;
    }

    public StatementType getType() {
        return type;
    }

    // The ? parameters in the order they stand in the text.
    public List<Literal> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use the exact text only, so "select 1" and "SELECT 1" are
        // different statements.
        return o instanceof SqlStatement && sql.equals(((SqlStatement) o).sql);
    }

    @Override
    public int hashCode() {
        return sql.hashCode();
    }

    /**
     * A recursive-descent parser over the tokens of the text. Each token is a word, a quoted
     * name (`...` or "..."), a string ('...'), a number or a symbol.
     */
    private static class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<String>();
        /**
         * Character offset of each token in text, kept index for index with tokens, so that
         * arguments() can cut a subquery's original text out.
         */
        private final List<Integer> starts = new ArrayList<Integer>();
        private final List<Literal> parameters;
        /**
         * Index of the next unread token; each method moves it only past tokens it consumes.
         */
        private int pos;

        Parser(String text, List<Literal> parameters) {
            this.text = text;
            this.parameters = parameters;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '\'' || c == '"' || c == '`') {
                    i++;
                    while (i < text.length() && text.charAt(i) != c) {
                        i += text.charAt(i) == '\\' && c != '`' ? 2 : 1;
                    }
                    // Steps past the closing quote; the Math.min below clamps the end when the
                    // quote was never closed.
                    i++;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                            || text.charAt(i) == '$' || (Character.isDigit(c) && text.charAt(i) == '.'))) {
                        i++;
                    }
                } else if (text.startsWith("<=", i) || text.startsWith(">=", i) || text.startsWith("<>", i)
                        || text.startsWith("!=", i) || text.startsWith("||", i)) {
                    i += 2;
                } else {
                    i++;
                }
                tokens.add(text.substring(start, Math.min(i, text.length())));
                starts.add(start);
            }
            // Trailing semicolons are dropped so "SELECT 1;" parses; a semicolon anywhere else
            // stays and makes statement() fail.
            while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).equals(";")) {
                tokens.remove(tokens.size() - 1);
            }
        }

        /**
         * Past the end it yields an empty string, which matches no keyword, so lookahead needs no
         * bounds checks.
         */
        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean at(String word) {
            return peek().equalsIgnoreCase(word);
        }

        boolean accept(String word) {
            if (at(word)) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Throws IllegalArgumentException, which parseWithOptions catches and turns into an
         * unparsed statement.
         */
        void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected " + word + " at " + peek());
            }
        }

        /**
         * Accepts a token that starts with a letter, underscore, backtick or double quote, so
         * numbers, strings and symbols are rejected. Quoted names lose their outer quotes: `my
         * col` gives my col.
         */
        String name() {
            String t = peek();
            if (t.isEmpty() || !(Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '`' || t.charAt(0) == '"')) {
                throw new IllegalArgumentException("Expected a name at " + t);
            }
            pos++;
            return t.charAt(0) == '`' || t.charAt(0) == '"' ? t.substring(1, t.length() - 1).replace("``", "`") : t;
        }

        SqlNode statement() {
            SqlNode n;
            if (accept("SELECT")) {
                n = select();
            } else if (accept("INSERT")) {
                expect("INTO");
                ValuesNode v = new ValuesNode(table());
                List<String> names = new ArrayList<String>();
                if (accept("(")) {
                    do {
                        names.add(name());
                    } while (accept(","));
                    expect(")");
                }
                expect("VALUES");
                do {
                    expect("(");
                    List<Expression> row = new ArrayList<Expression>();
                    do {
                        row.add(expression());
                    } while (accept(","));
                    expect(")");
                    v.rows.add(row.toArray(new Expression[0]));
                } while (accept(","));
                // Names pair with the first row by position. INSERT INTO t (a, b) VALUES (1), (2,
                // 3) gives a the value 1 and b no value, since the first row has one item.
                for (int i = 0; i < names.size(); i++) {
                    v.columns.add(new ColumnReference(names.get(i), i < v.rows.get(0).length ? v.rows.get(0)[i] : null));
                }
                n = v;
            } else {
                expect("DELETE");
                expect("FROM");
                DeleteNode d = new DeleteNode(table());
                if (accept("WHERE")) {
                    d.condition = expression();
                }
                n = d;
            }
            // Any token left over, such as a HAVING clause or a UNION, makes the whole statement
            // fail to parse.
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + peek());
            }
            return n;
        }

        SelectNode select() {
            boolean distinct = accept("DISTINCT");
            NodeList<ColumnNode> cols = new NodeList<ColumnNode>();
            do {
                cols.add(selectItem());
            } while (accept(","));
            // FROM is optional, so SELECT 1 gets a null table.
            SelectNode s = new SelectNode(accept("FROM") ? tableRef() : null);
            s.distinct = distinct;
            s.columns = cols;
            while (true) {
                StringBuilder kind = new StringBuilder();
                // Join words are gathered upper-cased, each with a trailing space, so "left outer
                // join" becomes LEFT OUTER JOIN; join words not followed by JOIN are an error.
                while (at("INNER") || at("LEFT") || at("RIGHT") || at("FULL") || at("OUTER") || at("CROSS")) {
                    kind.append(tokens.get(pos++).toUpperCase()).append(' ');
                }
                if (!accept("JOIN")) {
                    if (kind.length() > 0) {
                        throw new IllegalArgumentException("Expected JOIN");
                    }
                    break;
                }
                TableReference t = tableRef();
                // ON is optional, so a CROSS JOIN gets a null condition.
                s.joins.add(new JoinNode(kind + "JOIN", t, accept("ON") ? expression() : null));
            }
            // Clauses are read only in the order WHERE, GROUP BY, ORDER BY, LIMIT, OFFSET; a
            // clause out of that order is left over and fails the statement.
            if (accept("WHERE")) {
                s.criteria = expression();
            }
            if (accept("GROUP")) {
                expect("BY");
                do {
                    s.groupBy.add(expression());
                } while (accept(","));
            }
            if (accept("ORDER")) {
                expect("BY");
                do {
                    Expression e = expression();
                    String dir = accept("ASC") ? "ASC" : accept("DESC") ? "DESC" : null;
                    String nulls = null;
                    if (accept("NULLS")) {
                        nulls = accept("FIRST") ? "NULLS FIRST" : "NULLS LAST";
                    }
                    // Each item records its position in the ORDER BY list.
                    s.orderBy.add(new OrderItem(e, dir, nulls, s.orderBy.size()));
                } while (accept(","));
            }
            if (accept("LIMIT")) {
                // LIMIT and OFFSET each take one primary, such as a number or a ? parameter, not
                // an arithmetic expression.
                s.limit = primary();
            }
            if (accept("OFFSET")) {
                s.offset = primary();
            }
            return s;
        }

        ColumnNode selectItem() {
            // A bare * is checked first so that it is not read as multiplication; the pos++ below
            // consumes it.
            Expression e = at("*") ? null : expression();
            ColumnNode c;
            if (e == null) {
                pos++;
                c = new WildcardColumn(null);
            } else if (e instanceof ColumnNode) {
                c = (ColumnNode) e;
            } else {
                // Any other expression, such as a + 1, is wrapped in a nameless ColumnReference.
                c = new ColumnReference(null, e);
            }
            String alias = null;
            // An alias follows AS, or is implied by a next token that starts with a letter or
            // backtick and is not in isKeyword's list; SELECT a b gives the alias b.
            if (accept("AS") || (!peek().isEmpty() && !isKeyword(peek()) && (Character.isLetter(peek().charAt(0)) || peek().charAt(0) == '`'))) {
                alias = name();
            }
            // A wrapped expression takes the alias as its name, so a + 1 AS total names the column
            // total; plain columns and wildcards store it as alias instead.
            if (c instanceof ColumnReference && ((ColumnReference) c).getExpression() != null) {
                c.name = alias;
            } else {
                c.alias = alias;
            }
            return c;
        }

        boolean isKeyword(String t) {
            // These words end a select item or a table reference and are never taken as an implied
            // alias.
            return t.toUpperCase().matches("FROM|WHERE|GROUP|ORDER|LIMIT|OFFSET|JOIN|INNER|LEFT|RIGHT|FULL|CROSS|ON|AND|OR|AS|UNION|HAVING");
        }

        /**
         * Keeps the last three dotted parts: a.b.c is catalog a, schema b and name c; a single
         * name has null catalog and schema; a.b.c.d drops a.
         */
        TableReference table() {
            List<String> parts = new ArrayList<String>();
            do {
                parts.add(name());
            } while (accept("."));
            int n = parts.size();
            return new TableReference(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1));
        }

        TableReference tableRef() {
            TableReference t;
            // A name directly followed by ( is a table function, as in NativeQuery('...'); the
            // reference stores the function's name as its own name.
            if (pos + 1 < tokens.size() && tokens.get(pos + 1).equals("(")) {
                String fn = name();
                expect("(");
                t = new TableReference(null, null, fn);
                t.function = new FunctionNode(fn, arguments());
            } else {
                t = table();
            }
            if (accept("AS") || (!peek().isEmpty() && !isKeyword(peek()) && (Character.isLetter(peek().charAt(0)) || peek().charAt(0) == '`'))) {
                t.alias = name();
            }
            return t;
        }

        // The arguments after "(", up to and including ")". A SELECT becomes a QueryArgument.
        NodeList arguments() {
            NodeList args = new NodeList();
            if (at("SELECT")) {
                // A subquery's raw text is kept instead of being parsed here. Tokens are skipped
                // while nested parentheses are counted, up to the ) that closes this list, and the
                // text from SELECT up to that ) is cut out by offset.
                int start = starts.get(pos);
                int depth = 0;
                while (pos < tokens.size() && !(depth == 0 && at(")"))) {
                    depth += at("(") ? 1 : at(")") ? -1 : 0;
                    pos++;
                }
                // If the tokens run out first, the cut ends at the last token's start and the
                // expect below throws.
                args.add(new QueryArgument(text.substring(start, starts.get(Math.min(pos, starts.size() - 1))).trim()));
            } else if (accept("*")) {
                args.add(new WildcardColumn(null));
            } else if (!at(")")) {
                // A leading DISTINCT wraps only the first argument, so count(DISTINCT a) becomes
                // count with one argument, distinct(a).
                if (accept("DISTINCT")) {
                    NodeList inner = new NodeList();
                    inner.add(expression());
                    args.add(new FunctionNode("distinct", inner));
                } else {
                    args.add(expression());
                }
                while (accept(",")) {
                    args.add(expression());
                }
            }
            expect(")");
            return args;
        }

        /**
         * Precedence climbs from OR through AND, NOT, comparisons, then + - || and * / %, down to
         * primary. The binary loops build left-deep trees, so a OR b OR c is (a OR b) OR c.
         */
        Expression expression() {
            Expression e = and();
            while (accept("OR")) {
                e = new OperatorExpression(e, "OR", and());
            }
            return e;
        }

        Expression and() {
            Expression e = not();
            while (accept("AND")) {
                e = new OperatorExpression(e, "AND", not());
            }
            return e;
        }

        Expression not() {
            // NOT is a prefix with no left operand and may repeat; NOT a = b negates the whole
            // comparison.
            return accept("NOT") ? new OperatorExpression(null, "NOT", not()) : comparison();
        }

        Expression comparison() {
            Expression e = additive();
            String op = peek().toUpperCase();
            // At most one comparison is read, so in a = b = c the "= c" is left over and the
            // statement fails.
            if (op.matches("=|<>|!=|<|>|<=|>=")) {
                pos++;
                return new OperatorExpression(e, op, additive());
            }
            if (accept("IS")) {
                boolean isNot = accept("NOT");
                expect("NULL");
                return new OperatorExpression(e, isNot ? "IS NOT NULL" : "IS NULL", null);
            }
            // A NOT at this point belongs to LIKE, IN or BETWEEN; with none of them it is an
            // error.
            boolean negated = accept("NOT");
            if (accept("LIKE")) {
                return new OperatorExpression(e, negated ? "NOT LIKE" : "LIKE", additive());
            }
            if (accept("IN")) {
                expect("(");
                // The IN list becomes an unnamed FunctionNode holding the values or a subquery.
                return new OperatorExpression(e, negated ? "NOT IN" : "IN", new FunctionNode("", arguments()));
            }
            if (accept("BETWEEN")) {
                // The bounds are read with additive so that the AND between them is not taken as a
                // logical AND; x BETWEEN 1 AND 5 stores "1 AND 5" as the right operand.
                Expression low = additive();
                expect("AND");
                return new OperatorExpression(e, negated ? "NOT BETWEEN" : "BETWEEN", new OperatorExpression(low, "AND", additive()));
            }
            if (negated) {
                throw new IllegalArgumentException("Unexpected NOT");
            }
            return e;
        }

        Expression additive() {
            Expression e = multiplicative();
            while (at("+") || at("-") || at("||")) {
                String op = tokens.get(pos++);
                e = new OperatorExpression(e, op, multiplicative());
            }
            return e;
        }

        Expression multiplicative() {
            Expression e = primary();
            while (at("*") || at("/") || at("%")) {
                String op = tokens.get(pos++);
                e = new OperatorExpression(e, op, primary());
            }
            return e;
        }

        Expression primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("Unexpected end");
            }
            char c = t.charAt(0);
            if (accept("?")) {
                // Each ? gets the next index in text order, so a = ? AND b = ? yields parameters 0
                // and 1.
                Literal l = new Literal(ValueType.PARAMETER, parameters.size());
                parameters.add(l);
                return new ValueExpression(l);
            } else if (accept("-")) {
                // Unary minus binds to one primary, so -a * b is (-a) * b.
                return new OperatorExpression(null, "-", primary());
            } else if (accept("(")) {
                // For "(SELECT ...)", arguments consumes the closing ) and returns the
                // QueryArgument.
                if (at("SELECT")) {
                    NodeList args = arguments();
                    return (Expression) args.get(0);
                }
                Expression e = expression();
                expect(")");
                // Marks a grouped operator expression as parenthesized, so the tree keeps a record
                // of the grouping in (a OR b) AND c.
                if (e instanceof OperatorExpression) {
                    ((OperatorExpression) e).parenthesized = true;
                }
                return e;
            } else if (c == '\'') {
                pos++;
                // String literals keep both the unescaped value and the original quoted token.
                return new ValueExpression(new Literal(ValueType.STRING, unquote(t), t));
            } else if (Character.isDigit(c)) {
                pos++;
                return new ValueExpression(new Literal(ValueType.NUMBER, t, t));
            } else if (accept("NULL")) {
                return new ValueExpression(new Literal(ValueType.NULL, null, t));
            } else if (at("TRUE") || at("FALSE")) {
                pos++;
                return new ValueExpression(new Literal(ValueType.BOOLEAN, t.toUpperCase(), t));
            }
            // Otherwise the token must be a name: a function call, a qualified column t.c, t.*, or
            // a plain column.
            String first = name();
            if (accept("(")) {
                return new FunctionNode(first, arguments());
            }
            // Only one qualifier is read; in s.t.c the trailing ". c" is left over and the
            // statement fails.
            if (accept(".")) {
                TableReference owner = new TableReference(null, null, first);
                if (accept("*")) {
                    return new WildcardColumn(owner);
                }
                ColumnReference col = new ColumnReference(name(), null);
                col.table = owner;
                return col;
            }
            return new ColumnReference(first, null);
        }

        /**
         * Drops the first and last characters and lets a backslash take the next character
         * literally, so 'it\'s' gives it's; a backslash in the last inner position is kept.
         */
        static String unquote(String t) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < t.length() - 1; i++) {
                char ch = t.charAt(i);
                if (ch == '\\' && i + 1 < t.length() - 1) {
                    ch = t.charAt(++i);
                }
                sb.append(ch);
            }
            return sb.toString();
        }
    }
}
