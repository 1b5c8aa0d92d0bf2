/*
 * Mutable holder for the length, precision and scale that TypeMapper.resolve works out.
 */
package BrinoTra;

public class TypeDescriptor {
    public int length;
    public int precision;
    public int scale;

    public TypeDescriptor(int length, int precision, int scale) {
        this.length = length;
        this.precision = precision;
        this.scale = scale;
    }
}
