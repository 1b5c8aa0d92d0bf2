package BrinoTra;

public abstract class Expression {
    // The constant this expression stands for, or null when it is not a constant.
    public Literal getValue() {
        return null;
    }
}
