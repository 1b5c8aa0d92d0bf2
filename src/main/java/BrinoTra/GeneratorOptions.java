package BrinoTra;

public class GeneratorOptions {
    boolean inlineLiterals;

    // When on, bound parameters are written as their values instead of ?.
    public void setInlineLiterals(boolean inlineLiterals) {
        this.inlineLiterals = inlineLiterals;
    }
}
