/*
 * Describes one table privilege: the table's catalog, schema and name, the grantor and grantee,
 * the privilege itself, and whether it may be granted on. All fields are fixed at construction.
 */
package BrinoTra;

public class PrivilegeInfo {
    private final String catalog;
    private final String schema;
    private final String table;
    private final String grantor;
    private final String grantee;
    private final String privilege;
    private final boolean grantable;

    public PrivilegeInfo(String catalog, String schema, String table, String grantor, String grantee,
                         String privilege, boolean grantable) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.grantor = grantor;
        this.grantee = grantee;
        this.privilege = privilege;
        this.grantable = grantable;
    }

    public String getGrantee() {
        return grantee;
    }

    public String getPrivilege() {
        return privilege;
    }
}
