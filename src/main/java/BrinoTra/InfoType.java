package BrinoTra;

import org.apache.hive.service.rpc.thrift.TGetInfoType;

public final class InfoType {
    public static final TGetInfoType CLI_DBMS_NAME = TGetInfoType.CLI_DBMS_NAME;
    public static final TGetInfoType CLI_DBMS_VER = TGetInfoType.CLI_DBMS_VER;

    private InfoType() {
    }
}
