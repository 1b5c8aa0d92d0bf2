/*
 * Adapts the generated TCLIService Thrift client to this package's request and response objects.
 * Each method copies fields from its request object into the matching Thrift request, unwrapping
 * session and operation handles through their handle field. It then makes the generated call and
 * wraps either the whole reply or its status and operation handle. The connection properties given
 * at construction supply the user name and password, which are read only when a session opens.
 * openSession is the call that yields the session handle the session-level calls need, and it
 * alone turns Thrift protocol and transport failures into ProtocolFailureException.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TCancelOperationReq;
import org.apache.hive.service.rpc.thrift.TCloseOperationReq;
import org.apache.hive.service.rpc.thrift.TCloseSessionReq;
import org.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import org.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import org.apache.hive.service.rpc.thrift.TFetchOrientation;
import org.apache.hive.service.rpc.thrift.TFetchResultsReq;
import org.apache.hive.service.rpc.thrift.TGetColumnsReq;
import org.apache.hive.service.rpc.thrift.TGetColumnsResp;
import org.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import org.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import org.apache.hive.service.rpc.thrift.TGetInfoReq;
import org.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import org.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import org.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import org.apache.hive.service.rpc.thrift.TGetSchemasReq;
import org.apache.hive.service.rpc.thrift.TGetSchemasResp;
import org.apache.hive.service.rpc.thrift.TGetTablesReq;
import org.apache.hive.service.rpc.thrift.TGetTablesResp;
import org.apache.hive.service.rpc.thrift.TOpenSessionReq;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransportException;

import java.util.Arrays;

/**
 * The Thrift CLI service calls, taking and returning this provider's request and response types.
 */
public class CliService {

    /**
     * Extends the generated client, so the generated capitalised calls such as OpenSession do the
     * wire work, and the lower-case methods here wrap them.
     */
    public static class Client extends TCLIService.Client {
        /**
         * Read only in openSession, for the user and password settings.
         */
        private final ConnectionProperties props;

        public Client(TProtocol protocol, ConnectionProperties props) {
            super(protocol);
            this.props = props;
        }

        /**
         * This is the first exchange on a new transport: a reply that is not Thrift, or a transport
         * closed by the server, means the two sides do not speak the same protocol.
         */
        public OpenSessionResponse openSession(OpenSessionRequest req) throws TException {
            // The protocol version number comes from the request and tells the server which
            // version the client asks for.
            TOpenSessionReq t = new TOpenSessionReq(req.protocolVersion.version);
            // Credentials are read at call time, so properties changed before openSession take
            // effect.
            t.setUsername(props.get("user"));
            t.setPassword(props.get("password"));
            t.setConfiguration(req.configuration);
            try {
                return new OpenSessionResponse(OpenSession(t));
            } catch (TProtocolException | TTransportException ex) {
                throw new ProtocolFailureException(Util.getErrorMessage(ex), ex);
            }
        }

        public CloseSessionResponse closeSession(CloseSessionRequest req) throws TException {
            // Only the status of the close reply is kept.
            return new CloseSessionResponse(CloseSession(new TCloseSessionReq(req.sessionHandle.handle)).getStatus());
        }

        public GetInfoResponse getInfo(GetInfoRequest req) throws TException {
            return new GetInfoResponse(GetInfo(new TGetInfoReq(req.sessionHandle.handle, req.infoType)));
        }

        public ExecuteStatementResponse executeStatement(ExecuteStatementRequest req) throws TException {
            TExecuteStatementReq t = new TExecuteStatementReq(req.sessionHandle.handle, req.statement);
            // runAsync is false unless the request set it.
            t.setRunAsync(req.runAsync);
            TExecuteStatementResp r = ExecuteStatement(t);
            return new ExecuteStatementResponse(r.getStatus(), r.getOperationHandle());
        }

        public GetOperationStatusResponse getOperationStatus(GetOperationStatusRequest req) throws TException {
            return new GetOperationStatusResponse(GetOperationStatus(new TGetOperationStatusReq(req.operationHandle.handle)));
        }

        public FetchResultsResponse fetchResults(FetchResultsRequest req) throws TException {
            // The orientation is always FETCH_NEXT, so each call continues after the rows already
            // fetched. maxRows comes from the request, 1000 by default.
            return new FetchResultsResponse(FetchResults(new TFetchResultsReq(req.operationHandle.handle,
                    TFetchOrientation.FETCH_NEXT, req.maxRows)));
        }

        /**
         * The close reply is discarded, so its status is not checked here.
         */
        public void closeOperation(CloseOperationRequest req) throws TException {
            CloseOperation(new TCloseOperationReq(req.operationHandle.handle));
        }

        public void cancelOperation(CancelOperationRequest req) throws TException {
            // The cancel reply is discarded as well.
            CancelOperation(new TCancelOperationReq(req.operationHandle.handle));
        }

        public GetSchemasResponse getSchemas(GetSchemasRequest req) throws TException {
            TGetSchemasReq t = new TGetSchemasReq(req.sessionHandle.handle);
            t.setCatalogName(req.catalogName);
            TGetSchemasResp r = GetSchemas(t);
            return new GetSchemasResponse(r.getStatus(), r.getOperationHandle());
        }

        public GetTablesResponse getTables(GetTablesRequest req) throws TException {
            TGetTablesReq t = new TGetTablesReq(req.sessionHandle.handle);
            t.setCatalogName(req.catalogName);
            t.setSchemaName(req.schemaName);
            t.setTableName(req.tableName);
            // A null type list leaves the filter unset. Otherwise the comma list becomes a list,
            // for example "TABLE,VIEW" gives [TABLE, VIEW].
            if (req.tableTypes != null) {
                t.setTableTypes(Arrays.asList(Util.split(req.tableTypes, true, ",")));
            }
            TGetTablesResp r = GetTables(t);
            return new GetTablesResponse(r.getStatus(), r.getOperationHandle());
        }

        public GetColumnsResponse getColumns(GetColumnsRequest req) throws TException {
            TGetColumnsReq t = new TGetColumnsReq(req.sessionHandle.handle);
            t.setCatalogName(req.catalogName);
            t.setSchemaName(req.schemaName);
            t.setTableName(req.tableName);
            t.setColumnName(req.columnName);
            TGetColumnsResp r = GetColumns(t);
            return new GetColumnsResponse(r.getStatus(), r.getOperationHandle());
        }

        public GetPrimaryKeysResponse getPrimaryKeys(GetPrimaryKeysRequest req) throws TException {
            TGetPrimaryKeysReq t = new TGetPrimaryKeysReq(req.sessionHandle.handle);
            t.setCatalogName(req.catalogName);
            t.setSchemaName(req.schemaName);
            t.setTableName(req.tableName);
            TGetPrimaryKeysResp r = GetPrimaryKeys(t);
            return new GetPrimaryKeysResponse(r.getStatus(), r.getOperationHandle());
        }

        public GetCrossReferenceResponse getCrossReference(GetCrossReferenceRequest req) throws TException {
            TGetCrossReferenceReq t = new TGetCrossReferenceReq(req.sessionHandle.handle);
            // Only the foreign-side catalog, schema and table are copied into the request. The
            // parent-side fields stay unset.
            t.setForeignCatalogName(req.foreignCatalogName);
            t.setForeignSchemaName(req.foreignSchemaName);
            t.setForeignTableName(req.foreignTableName);
            TGetCrossReferenceResp r = GetCrossReference(t);
            return new GetCrossReferenceResponse(r.getStatus(), r.getOperationHandle());
        }
    }
}
