/*
 * A DELETE statement node: the target table goes to SqlNode, and the condition stays null unless
 * package code assigns it.
 */
package BrinoTra;

public class DeleteNode extends SqlNode {
    Expression condition;

    public DeleteNode(TableReference table) {
        super(table);
    }

    public Expression getCondition() {
        return condition;
    }
}
