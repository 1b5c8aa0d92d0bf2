/*
 * A catalog known only by its name.
 */
package BrinoTra;

public class CatalogInfo {
    private final String name;

    public CatalogInfo(String name) {
        this.name = name;
    }

    /**
     * Builds one CatalogInfo per name, with the same length and order. An empty array gives an
     * empty array, and a null array throws NullPointerException.
     */
    public static CatalogInfo[] fromNames(String[] names) {
        CatalogInfo[] result = new CatalogInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = new CatalogInfo(names[i]);
        }
        return result;
    }

    public String getName() {
        return name;
    }
}
