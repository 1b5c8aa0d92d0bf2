/*
 * Implements a connection to a HiveServer2-style Thrift service. It opens and closes sessions over
 * a plain, SSL, SSH-tunnelled or HTTP transport, answers catalog requests, runs SQL and executes
 * batched INSERT and DELETE rows. connect first reads the properties into the shared
 * HiveConnectionConfig. It can then resolve servers through ZooKeeper or the FailoverHosts list,
 * opens a session and detects the server version, and every later call works through the single
 * ThriftConnection it stores. Whole operations lock the connection object, and each single Thrift
 * call also takes the connection's own lock object. Batched rows collect in BatchUploader chunks
 * per statement, which run as multi-row statements or, when enabled, go into a file that is
 * uploaded over HTTP and loaded with LOAD DATA.
 */
package BrinoTra;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

import java.io.RandomAccessFile;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Most methods dereference connection, which only connect creates. ping builds its own temporary
 * connection while the field is still null, and getSchemas needs no server call when a database is
 * configured.
 */
public class HiveDatabaseConnection implements ConnectionHandler, MetadataProvider, BatchExecutor {

    /**
     * The literal is fixed, so after lower-casing it starts with the second prefix and not the
     * first: IS_SPARK evaluates to false and IS_DATABRICKS to true, and every branch below that
     * tests these flags is decided by those constant values.
     */
    public static final boolean IS_SPARK = "Databricks".toLowerCase().startsWith("spark");
    public static final boolean IS_DATABRICKS = "Databricks".toLowerCase().startsWith("databricks");

    /**
     * Session state shared by every request: client, transport, session handle, protocol version
     * and server version. connect creates it, and openSession and handleSessionError change its
     * transport, client and handle.
     */
    protected ThriftConnection connection;
    /**
     * Parsed settings filled by loadSettings. The failover setup later changes server and port,
     * and version detection changes protocolVersion and useInsertSelectSyntax.
     */
    protected HiveConnectionConfig connectionConfig;
    /**
     * Raw property bag. Besides being read, it is written back for server, port, the discovery
     * flags and _serverversion.
     */
    protected ConnectionProperties connectionProperties;
    /**
     * Global index of the next batched row across all uploaders, reset to 0 only by clearBatch.
     * Chunk ranges and the array returned by executeBatch are indexed by it.
     */
    private int rowCount;
    /**
     * Uploaders in the order rows arrived. A new one starts whenever a row's statement differs
     * from the last uploader's, so only consecutive rows of one statement share an uploader.
     */
    private ArrayList<BatchUploader> batches;
    /**
     * Maps each failed chunk's exception to its end-exclusive row range {start, end}.
     * getBatchResult and getBatchError scan it after executeBatch.
     */
    private Hashtable<Exception, Integer[]> failedBatches;
    /**
     * Read from the properties at connect. When true, eligible INSERT uploaders write a file and
     * load it instead of running statements.
     */
    private boolean useDatabricksUploadApi;
    /**
     * Makes sure the upload directory request is sent once per connect; connect sets it back to
     * false.
     */
    private boolean uploadDirCreated;
    private boolean hasDeleteOperation = false;

    /**
     * Registers this object on the properties and starts with an empty config. No settings are
     * read until connect or ping calls loadSettings.
     */
    public HiveDatabaseConnection(ConnectionProperties props) {
        this.connectionProperties = props;
        this.connectionConfig = new HiveConnectionConfig();
        props.setConnection(this);
    }

    @Override
    public boolean isInTransaction() throws Exception {
        return false;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
    }

    @Override
    public void commit() throws Exception {
    }

    @Override
    public void rollback() throws Exception {
    }

    @Override
    public void setQueryTimeout(int seconds) throws Exception {
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        String[] catalogs = new String[1];
        catalogs[0] = connectionProperties.getCatalogName();

        return CatalogInfo.fromNames(catalogs);
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();

        // With a database configured, only that schema is returned, under the configured catalog,
        // and no request reaches the server.
        if (!Util.isNullOrEmpty(connectionConfig.database)) {
            schemas.add(new SchemaInfo(connectionProperties.getCatalogName(), connectionConfig.database, null));
            return schemas.toArray(new SchemaInfo[schemas.size()]);
        } else {
            boolean useShowDatabases = Util.parseBoolean(connectionProperties.get("UseShowDatabasesQuery"), false);

            // The Thrift GetSchemas request is used unless the Spark flag or the
            // UseShowDatabasesQuery property is set; in that case showDatabases runs SHOW
            // DATABASES instead.
            if (!IS_SPARK && !useShowDatabases) {
                logMessage(connectionConfig.userConnection, connectionConfig.logger, 2, "Executing Query: GetSchemasReq");

                DataResultSet resultSet = null;
                // Locking the connection object keeps the request, fetch and read sequence from
                // interleaving with other whole operations on this connection. The lock object
                // taken around each Thrift call below guards the single calls.
                synchronized (this.connection) {
                    SessionHandle sessionHandle = connection.sessionHandle;
                    OperationHandle opHandle = null;
                    try {
                        GetSchemasRequest req;
                        GetSchemasResponse resp;
                        FetchResultsRequest fetchReq;
                        FetchResultsResponse fetchResp;
                        Object lock = this.connection.getLock();
                        req = new GetSchemasRequest(sessionHandle);
                        // An empty or null catalog leaves the request unfiltered, so all schemas
                        // the server knows are listed.
                        if (!Util.isNullOrEmpty(catalog)) {
                            req.setCatalogName(catalog);
                        }
                        synchronized (lock) {
                            resp = connection.client.getSchemas(req);
                        }
                        // The handle is stored before the status check, so a failed status still
                        // lets cleanupOperation cancel and close the operation in the catch block.
                        opHandle = resp.getOperationHandle();
                        checkStatus(resp.getStatus(), connectionConfig);

                        synchronized (lock) {
                            fetchReq = new FetchResultsRequest(opHandle);
                            fetchResp = connection.client.fetchResults(fetchReq);
                        }
                        checkStatus(fetchResp.getStatus(), connectionConfig);
                        // Protocol versions 5 and above return column-oriented results and older
                        // ones row-oriented results. Every fetch in this class makes the same
                        // choice.
                        if (this.connection.protocolVersion >= 5) {
                            resultSet = new ColumnarResultSet(null, fetchResp
                                    .getResults(), resp.getOperationHandle(), connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                        } else {
                            resultSet = new RowResultSet(null, fetchResp
                                    .getResults(), resp.getOperationHandle(), connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                        }
                        while (resultSet.next()) {
                            String catalogName = "";

                            // Column 0 holds the schema name. A second column, when present, holds
                            // its catalog, and an empty catalog falls back to the configured
                            // catalog name.
                            if (resultSet.getColumnCount() > 1) {
                                catalogName = (String) resultSet.getValue(1, Types.VARCHAR);
                            }
                            if (Util.isNullOrEmpty(catalogName)) {
                                catalogName = connectionProperties.getCatalogName();
                            }
                            schemas.add(new SchemaInfo(catalogName, (String) resultSet.getValue(0, Types.VARCHAR), null));
                        }
                        logMessage(connectionConfig.userConnection, connectionConfig.logger, 2, "Executed Query: GetSchemasReq");
                    } catch (Exception ex) {
                        // cleanupOperation cancels and closes the open operation, or resets the
                        // session after a transport failure with no handle. The error is then
                        // rethrown wrapped as a provider error.
                        cleanupOperation(opHandle, connection, connectionConfig, ex);
                        throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
                    } finally {
                        // The result set is closed on both the success and the failure path, which
                        // releases its operation.
                        if (resultSet != null) {
                            resultSet.close();
                        }
                    }
                }
                return schemas.toArray(new SchemaInfo[schemas.size()]);
            } else {
                return showDatabases();
            }
        }
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
        boolean useDescTable = Util.parseBoolean(connectionProperties.get("UseDescTableQuery"), false);
        // With UseDescTableQuery the columns come from a DESC statement parsed by
        // DescribeQueryAdapter. Otherwise they come from the GetColumns request, using the
        // configured database when schema is null.
        if (useDescTable) {
            TableReference tableRef = new TableReference(catalog, schema, table);
            TypeMapper tInfo = getTypeInfo(this.connection);
            TableDescriber adaptor = new DescribeQueryAdapter(this.connection, this.connectionConfig, tInfo, this);
            return adaptor.describe(tableRef);
        }
        return fetchColumns(catalog, schema == null ? this.connectionConfig.database : schema, table, column);
    }

    @Override
    public ProcedureInfo[] getProcedures(String procedureQualifier, String schemaPattern, String procedureNamePattern) throws Exception {
        // Stored procedures are not listed; null is returned rather than an empty array.
        return null;
    }

    @Override
    public IndexInfo[] getIndexInfo(String catalog, String schema, String table, int unique) throws Exception {
        // No index information is available, so an empty array is returned for every table.
        return new IndexInfo[0];
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
        List<TableInfo> tables = new ArrayList<TableInfo>();

        // A null type filter returns base tables followed by views. Otherwise only the TABLE and
        // VIEW entries of types are acted on and other type names add nothing; for example, types
        // {"VIEW"} never calls getBaseTables.
        if (types == null) {
            addTables(tables, getBaseTables(catalog, schema, table));
            addTables(tables, getViews(catalog, schema, table));
        } else {
            if (Util.arrayContains(types, "TABLE")) {
                addTables(tables, getBaseTables(catalog, schema, table));
            }
            if (Util.arrayContains(types, "VIEW")) {
                addTables(tables, getViews(catalog, schema, table));
            }
        }
        return tables.toArray(new TableInfo[tables.size()]);
    }

    @Override
    public PrivilegeInfo[] getTablePrivileges(String catalog, String schema, String table) throws Exception {
        boolean useDescTable = Util.parseBoolean(connectionProperties.get("UseDescTableQuery"), false);

        // Privileges come from HiveUtil only when neither the Spark flag nor UseDescTableQuery is
        // set; otherwise an empty array is returned.
        if (!IS_SPARK && !useDescTable) {
            return HiveUtil.getTablePrivileges((HiveDataContext) connection.dataContext, catalog, schema, table);
        } else {
            return new PrivilegeInfo[0];
        }
    }

    @Override
    public SuperTableInfo[] getSuperTables(String catalog, String schema, String table) throws Exception {
        // Table and type hierarchies are not supported, so this method and getSuperTypes return
        // empty arrays.
        return new SuperTableInfo[0];
    }

    @Override
    public SuperTypeInfo[] getSuperTypes(String catalog, String schema, String type) throws Exception {
        return new SuperTypeInfo[0];
    }

    @Override
    public QueryStatement createStatement(StatementRequest query) throws Exception {
        // A SELECT * FROM NativeQuery(...) request becomes a statement marked native. null means
        // the request is not of that form and a regular HiveStatement is built. tryNativeQuery
        // throws for other shapes of a NativeQuery call.
        QueryStatement st = tryNativeQuery(connectionProperties, query);
        if (st != null) {
            return st;
        }
        return new HiveStatement(connectionProperties, query);
    }

    @Override
    public ResultPlan getResultPlan(QueryStatement query) throws Exception {
        // No result plan is offered; null is returned.
        return null;
    }

    @Override
    public DataResultSet executeStatement(QueryStatement query, QueryParameters qparams, int schemaOpt) throws Exception {
        SqlStatement st = query.getRequest().getStatement();
        // Passthrough comes from the QueryPassthrough setting or from a statement that
        // tryNativeQuery marked native.
        boolean passthrough = (connectionConfig.queryPassthrough || query.isNativeQuery());
        // Passthrough SQL and statements with no parsed node run as text. Parameters are
        // substituted into the SQL, and it runs synchronously through executeQuery.
        if (passthrough || (st.getNode() == null)) {
            String sql = HiveUtil.substituteParameters(st.getSql(), qparams);
            return executeQuery(this.connection, connectionConfig, sql);
        } else {
            QueryGenerator qgen = new QueryGenerator(this.connection);
            qgen.setOptions(QueryGenerator.Dialect.createOptions());
            // Parsed SELECTs take the rewrite path, which polls the operation asynchronously and
            // passes the parsed query and the generator's result options to the result set.
            if (st.getSelect() != null) {
                return executeWithRewrite(this.connection, connectionConfig, st, qparams, qgen);
            } else if (st.getValues() != null) {
                String queryString = buildQueryString(st, qparams);
                return executeQueryInternal(this.connection, connectionConfig, queryString, true);
            } else {
                // Any other statement has its parameters substituted by re-parsing. The generator
                // then rebuilds the SQL from the node, and it runs asynchronously.
                if (qparams != null && qparams.size() > 0) {
                    st = applyFilters(st, qparams);
                }

                qgen.setStatement(st.getNode());
                return executeQueryInternal(this.connection, connectionConfig, qgen.build(), true);
            }
        }
    }

    @Override
    public void ping() throws Exception {
        // With a live connection, only a GetInfo for the DBMS name is sent on the current session
        // and its status is checked.
        if (this.connection != null) {
            GetInfoResponse resp;
            synchronized (this.connection.getLock()) {
                GetInfoRequest req = new GetInfoRequest(this.connection.sessionHandle, InfoType.CLI_DBMS_NAME);
                resp = this.connection.client.getInfo(req);
            }
            if (resp != null) {
                checkStatus(resp.getStatus(), this.connectionConfig);
            }
            return;
        }
        // Without one, the settings are loaded into the shared config, and a temporary connection
        // is opened and closed just for the check. The connection field stays null.
        loadSettings();

        // Timeout is given in seconds; the default of 60 becomes 60000 ms.
        int timeout = Util.parseInt(connectionProperties.get("Timeout"), 60) * 1000;
        ThriftConnection tempConn = new ThriftConnection(connectionConfig.userConnection, connectionConfig.logFile, timeout);
        tempConn.setProperties(connectionProperties);
        try {
            openSession(tempConn, connectionConfig);
            synchronized (tempConn.getLock()) {
                GetInfoRequest req = new GetInfoRequest(tempConn.sessionHandle, InfoType.CLI_DBMS_NAME);
                GetInfoResponse resp = tempConn.client.getInfo(req);
                if (resp != null) {
                    checkStatus(resp.getStatus(), connectionConfig);
                }
            }
        } finally {
            // The session is closed and the transport released only if openSession got as far as
            // creating a transport.
            if (tempConn.transport != null) {
                closeSession(tempConn, connectionConfig);
                tempConn.transport.close();
            }
        }
    }

    @Override
    public void connect() throws Exception {
        // Both timeouts are given in seconds and converted to milliseconds: Timeout defaults to 60
        // s (60000 ms) and ZooKeeperTimeout to 40 s (40000 ms).
        int timeout=Util.parseInt(connectionProperties.get("Timeout"),60)*1000;
        int zkTimeout=Util.parseInt(connectionProperties.get("ZooKeeperTimeout"),40)*1000;
        // Settings must be loaded before the ThriftConnection is built, because its constructor
        // takes the user connection name and log file from the config.
        loadSettings();

        this.connection = new ThriftConnection(this.connectionConfig.userConnection, this.connectionConfig.logFile, timeout);
        connection.setProperties(this.connectionProperties);

        SystemLogger sysLevelLogger = SystemLoggers.getLogger(HiveDatabaseConnection.class);
        // When the class-level logger can be bound to a connection, it is pointed at this
        // connection's logger, verbosity and name.
        if (sysLevelLogger != null && sysLevelLogger instanceof ConnectionAwareLogger) {
            ((ConnectionAwareLogger) sysLevelLogger).setLogger(connectionProperties.getLogger());
            ((ConnectionAwareLogger) sysLevelLogger).setVerbosity(Util.parseInt(connectionProperties.get("Verbosity"), 0));
            ((ConnectionAwareLogger) sysLevelLogger).setConnectionName(connectionProperties.get("_userconnection"));
        }

        // ZooKeeper discovery, or the FailoverHosts lists, run once per set of properties: the
        // flags stored below stop later connects from doing it again, because the server lists
        // have already replaced the server and port properties.
        boolean zkConfigured = Util.parseBoolean(connectionProperties.get("HasDiscoveryFromZooKeeper"), false);
        boolean zkEnabled = Util.parseBoolean(connectionProperties.get("UseZooKeeperDiscovery"), false);
        // The quorum string is the configured server and port plus any failover hosts. For
        // example, server zk1, port 2181 and FailoverHosts zk2:2181 give zk1:2181,zk2:2181. With
        // reset false, the discovered list replaces the server without keeping the original host.
        if (zkEnabled && !zkConfigured) {
            String zkNamespace = connectionProperties.get("ZooKeeperNamespace");
            String zkQuorum = this.connectionConfig.server + ":" + this.connectionConfig.port
                    + (Util.isNullOrEmpty(connectionConfig.failoverHosts) ? "" : "," + connectionConfig.failoverHosts);
            String entries = discoverZooKeeperServers(zkQuorum, zkNamespace, zkTimeout);
            this.setFailoverHosts(entries, false);
            connectionProperties.set("HasDiscoveryFromZooKeeper", "true");
        } else if (!zkEnabled && !Util.parseBoolean(connectionProperties.get("HasFailoverHosts"), false)) {
            this.setFailoverHosts(this.connectionConfig.failoverHosts, true);
            connectionProperties.set("HasFailoverHosts", "true");
        }

        try {
            openSession(this.connection, this.connectionConfig);

            synchronized (this.connection) {
                // loadServerInfo may choose a protocol version from the server version. The
                // session is then reopened, because openSession copies the version from the config
                // and sends it in OpenSession.
                boolean versionChosen = loadServerInfo(this.connection, this.connectionConfig);
                if (versionChosen) {
                    closeSession(this.connection, this.connectionConfig);
                    openSession(this.connection, this.connectionConfig);
                }
            }

            String confStr = null;
            // Each comma-separated ServerConfigurations entry is sent as a SET statement and its
            // result drained. For example, a=1,b=2 runs set a=1 and then set b=2.
            if (!Util.isNullOrEmpty(connectionProperties.get("ServerConfigurations"))) {
                String[] confs = Util.tokenize(connectionProperties.get("ServerConfigurations"), ",");
                for (String con : confs) {
                    DataResultSet resultSet = executeQuery(this.connection, this.connectionConfig, "set " + con);
                    drainResultSet(resultSet);
                }
            }
            // The default database is selected with USE and a quoted identifier, after the SET
            // statements.
            if (!Util.isNullOrEmpty(this.connectionConfig.database)) {
                DataResultSet resultSet;
                String db = QueryGenerator.Dialect.quoteIdentifier(connectionConfig.database);
                resultSet = executeQuery(this.connection, this.connectionConfig, "use " + db);
                drainResultSet(resultSet);
            }
        } catch (ProviderException ex) {
            ProviderLogger log = connectionProperties.getLogger();
            if (log!=null) {
                log.log(1, LogCategory.ROOT.child("CoreException"), ex.getMessage());
            }
            throw ex;
        }

        try {
            String useDatabricks = this.connectionProperties.get("UseDatabricksUploadApi");
            // A malformed or unreadable upload option leaves the upload path off.
            this.useDatabricksUploadApi = Util.parseBoolean(useDatabricks, false);
        } catch (Exception ex) {
            this.useDatabricksUploadApi = false;
        }
        // Reset so that the first upload batch after this connect sends the directory request
        // again.
        uploadDirCreated = false;

    }

    @Override
    public void disconnect() throws Exception {
        if (this.connection != null) {
            try {
                // The transport is closed in the finally block even if CloseSession fails. That
                // failure is then logged with the connection name and rethrown.
                try {
                    closeSession(this.connection, this.connectionConfig);
                } finally {
                    this.connection.transport.close();
                }
            } catch (Exception ex) {
                ProviderLogger log = connectionProperties.getLogger();
                if (log != null) {
                    log.log(1, LogCategory.CONNECTION.child("CoreException"), "Connection [" + connectionConfig.userConnection
                            + "] disconnect failed. Message [" + Util.getErrorMessage(ex) + "]");
                }
                throw ex;
            }
        }
    }

    @Override
    public BatchExecutor getDelegate() throws Exception {
        // No delegate executor is used; batching is handled by this class.
        return null;
    }

    @Override
    public void cancel(QueryStatement query) throws Exception {
    }

    @Override
    public void addBatch(QueryStatement query, SqlStatement st) throws Exception {
        // Same as addBatchWithParams with no parameters.
        addBatchWithParams(query, st, null);
    }

    @Override
    public void addBatchWithParams(QueryStatement query, SqlStatement st, QueryParameters qp) throws Exception {
        // Only INSERT and DELETE rows can be batched. Any other statement type is rejected before
        // any batch state is touched.
        if (st.getType() != StatementType.INSERT && st.getType() != StatementType.DELETE) {
            throw new ProviderException("CoreException", "Only the INSERT and DELETE operation supported.");
        }
        if (batches == null) {
            batches = new ArrayList<BatchUploader>();
        }
        BatchUploader batch = null;
        // Only the last uploader is reused, and only when its statement equals this one. For
        // example, rows for INSERT a, INSERT a, DELETE b, INSERT a give three uploaders covering
        // rows [0,2), [2,3) and [3,4).
        if (batches.size() > 0) {
            batch = batches.get(batches.size() - 1);
        }
        if (batch == null) {
            batch = new BatchUploader(st, connectionProperties, connectionConfig, connection, useDatabricksUploadApi);
            batches.add(batch);
        } else if (!batch.getStatement().equals(st)) {
            batch = new BatchUploader(st, connectionProperties, connectionConfig, connection, useDatabricksUploadApi);
            batches.add(batch);
        }
        // DELETE rows are joined with OR into a single WHERE clause. The mode is set before addRow
        // so that this row's separator and text are built as a condition.
        if (st.getType() == StatementType.DELETE) {
            hasDeleteOperation=true;
            batch.setOrMode(true);
        }
        // The row is recorded under its global index, which the uploader uses for its chunk
        // ranges; the counter then moves on.
        batch.addRow(rowCount, qp);
        rowCount++;
    }

    @Override
    public void clearBatch() throws Exception {
        // Drops every uploader and recorded failure and restarts the row index at 0. After this,
        // getBatchResult reports 1 and getBatchError null for any record.
        rowCount = 0;
        if (batches != null) {
            batches.clear();
            batches = null;
        }
        if (failedBatches != null) {
            failedBatches.clear();
            failedBatches = null;
        }
    }

    @Override
    public int[] executeBatch() throws Exception {
        // With nothing batched, the result is a single 0 rather than an empty array.
        if (batches == null || batches.size() == 0) {
            return new int[] { 0 };
        }

        // One entry per batched row across all uploaders. Entries stay 0 until the chunk or upload
        // that covers them succeeds.
        int[] rs = new int[rowCount];
        StringBuilder queryBuf = new StringBuilder();
        for (int bi = 0; bi < batches.size(); bi++) {
            BatchUploader batch = batches.get(bi);
            // Each uploader's open buffer is closed off as its final chunk before its chunks are
            // drained.
            batch.endChunk(rowCount);
            // The upload path is used only when the upload option is on, the INSERT ... SELECT
            // STACK syntax is off and the rows are inserted; DELETE rows are always sent as
            // statements.
            boolean batchUploadApi = (!batch.useInsertSelect() && this.useDatabricksUploadApi && !batch.orMode);

            if (!batchUploadApi) {
                // Each chunk runs as its own statement. A failing chunk is recorded and the loop
                // continues with the next chunk, so one failure does not stop the rest of the
                // batch.
                while (batch.hasPendingChunks()) {
                    Exception execution = null;
                    queryBuf.setLength(0);
                    // The shared buffer is cleared, and drainChunk writes the statement head and
                    // the row text of one chunk into it.
                    Integer[] range = batch.drainChunk(queryBuf, batchUploadApi);

                    try {
                        this.executeQuery(this.connection, this.connectionConfig, queryBuf.toString());
                    } catch (Exception ex) {
                        execution = ex;
                        if (failedBatches == null) {
                            failedBatches = new Hashtable<Exception, Integer[]>();
                        }
                        failedBatches.put(ex, range);
                    } finally {
                        // Ranges are end-exclusive, so range {0, 3} sets entries 0, 1 and 2. Each
                        // row gets 1 or 0 by the outcome of its own chunk.
                        int s = range[0];
                        int e = range[1];
                        for (int i = s; i < e; i++) {
                            rs[i] = (execution == null ? 1 : 0);
                        }
                    }
                }
            } else {
                // The directory request is sent at most once per connect, however many uploaders
                // use the upload path.
                if (!uploadDirCreated) {
                    batch.createUploadDir();
                    uploadDirCreated = true;
                }
                batch.openTempFile();

                // allRange collects the lowest start and highest end over this uploader's chunks,
                // with -1 meaning unset. For example, chunks [0,500) and [500,730) give {0, 730}.
                int[] allRange = new int[] { -1, -1 };
                // If the load fails, the uploaded copy is removed and the rows stay 0. The local
                // temp file is closed and deleted in every case, including when writing it or
                // uploadFile throws.
                boolean success = false;
                try {
                    while (batch.hasPendingChunks()) {
                        queryBuf.setLength(0);
                        Integer[] range = batch.drainChunk(queryBuf, batchUploadApi);
                        if (range[0] < allRange[0] || allRange[0] < 0) {
                            allRange[0] = range[0];
                        }
                        if (range[1] > allRange[1] || allRange[1] < 0) {
                            allRange[1] = range[1];
                        }
                        // Each chunk's text is written followed by a newline. Rows inside a chunk
                        // are already newline-separated, because upload uploaders are built with
                        // multiLine set.
                        batch.writeLine(queryBuf.toString());
                        batch.writeLine("\n");
                    }
                    batch.closeTempFile();
                    // uploadFile either returns true or throws. A thrown error leaves success
                    // false and propagates after the finally block has cleaned up.
                    success = batch.uploadFile();
                    if (success) {
                        try {
                            batch.loadDataIntoTable(this.connection);
                        } catch (Exception ex) {
                            success = false;
                            if (failedBatches == null) {
                                failedBatches = new Hashtable<Exception, Integer[]>();
                            }
                            // A load failure marks this uploader's whole range as failed under one
                            // exception, so every row in it reports 0 and the same error.
                            failedBatches.put(ex, new Integer[] { allRange[0], allRange[1] });
                            batch.deleteUploadFile();
                        }
                    } else {
                        batch.deleteUploadFile();
                    }
                } finally {
                    // The temp file is closed again here for the case where writing failed before
                    // the earlier close, and is then deleted.
                    batch.closeTempFile();
                    batch.deleteTempFile();
                    if (success) {
                        for (int i = allRange[0]; i < allRange[1]; i++) {
                            rs[i] = 1;
                        }
                    }
                }
            }
        }
        return rs;
    }

    @Override
    public int getBatchResult(int record) {
        if (failedBatches == null) {
            // If no batch failed, then return success
            return 1;
        }
        // A record is 0 when it lies inside any recorded failed range, start inclusive and end
        // exclusive, and 1 otherwise. For example, a failure over {500, 730} gives 0 for record
        // 729 and 1 for record 730.
        Enumeration<Exception> errors = failedBatches.keys();
        while (errors.hasMoreElements()) {
            Exception ex = errors.nextElement();
            Integer[] range = failedBatches.get(ex);
            if (range != null && range.length == 2) {
                if (record >= range[0] && record < range[1]) {
                    return 0;
                }
            }
        }
        return 1;
    }

    @Override
    public Exception getBatchError(int record) {
        // Returns the exception whose range contains the record. It returns null when nothing
        // failed or when the record lies outside every failed range.
        if (failedBatches == null) {
            return null;
        }
        Enumeration<Exception> errors = failedBatches.keys();
        while (errors.hasMoreElements()) {
            Exception ex = errors.nextElement();
            Integer[] range = failedBatches.get(ex);
            if (range != null && range.length == 2) {
                if (record >= range[0] && record < range[1]) {
                    return ex;
                }
            }
        }
        return null;
    }

    @Override
    public int getBatchSize() {
        // The count is 0 before the first row is batched and after clearBatch; otherwise it is the
        // number of rows added.
        if (batches == null) {
            return 0;
        }
        return rowCount;
    }

    @Override
    public boolean handleSessionError(Exception ex) {
        boolean handled = true;

        String message = ex.getMessage();
        String detail = null;
        // Only RecoverableException, or another exception whose message mentions an invalid
        // session handle, is handled. Anything else returns false at once, without touching the
        // session.
        if (ex instanceof RecoverableException) {
            detail = ((RecoverableException) ex).getDetail();
        } else {
            if (!Util.contains(message, "Invalid SessionHandle", true)) {
                return false;
            }
        }

        // A recoverable error whose detail is Transport drops the transport reference before the
        // session is reopened.
        if (!Util.isNullOrEmpty(detail)) {
            if (Util.equalsIgnoreCase(detail, "Transport")) {
                connection.transport = null;
            }
        }
        // A RecoverableException while reopening still reports the error as handled; any other
        // failure to reopen reports it as not handled.
        try {
            openSession(connection, connectionConfig);
        } catch (RecoverableException ex2) {

        } catch (Exception ex1) {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onError(Exception ex) {

    }

    /**
     * Runs SHOW DATABASES and takes column 0 of each row as a schema name under the configured
     * catalog. The connection and its transport must exist, or checkConnection throws.
     */
    protected SchemaInfo[] showDatabases() throws Exception {
        checkConnection(this.connection);
        List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();
        DataResultSet resultSet = executeQuery(this.connection, this.connectionConfig, "SHOW DATABASES");
        try {
            while (resultSet.next()) {
                String name = (String) resultSet.getValue(0, Types.VARCHAR);
                schemas.add(new SchemaInfo(connectionProperties.getCatalogName(), name, null));
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return schemas.toArray(new SchemaInfo[schemas.size()]);
    }

    /**
     * Appends every entry of toAdd to target; a null array adds nothing.
     */
    private static void addTables(List<TableInfo> target, TableInfo[] toAdd) {
        if (toAdd != null) {
            for (TableInfo obj : toAdd) {
                target.add(obj);
            }
        }
    }
    private TableInfo[] getBaseTables(String catalog, String schema, String table) throws Exception {
        boolean useShowTables = Util.parseBoolean(connectionProperties.get("UseShowTablesQuery"), false);

        // Uses the GetTables request unless the Spark flag or UseShowTablesQuery is set; in that
        // case SHOW TABLES runs once per database.
        if (!IS_SPARK && !useShowTables) {
            return queryTables(catalog, schema, table, "TABLE");
        } else {
            return getHiveTables(catalog, schema, table);
        }
    }
    private TableInfo[] getViews(String catalog, String schema, String table) throws Exception {
        // Under the Spark flag, views are found only by describing each table, and only when
        // DetectView is on. Otherwise the GetTables request is filtered to VIEW.
        if(IS_SPARK){
            if (connectionConfig.detectView) {
                return getSparkViews(catalog, schema, table);
            }else{
                return new TableInfo[0];
            }
        }else{
            return queryTables(catalog, schema, table, "VIEW");
        }
    }
    private TableInfo[] queryTables(String catalog, String schema, String table, String tableType) throws Exception {
        logMessage(connectionConfig.userConnection, connectionConfig.logger, 2,
                "Executing Query: GetTablesReq [" + tableType.toUpperCase() + "]");

        DataResultSet resultSet = null;
        List<TableInfo> tables = new ArrayList<TableInfo>();
        synchronized (this.connection) {
            SessionHandle sessionHandle = connection.sessionHandle;
            OperationHandle opHandle = null;
            try {
                GetTablesRequest req;
                GetTablesResponse resp;
                FetchResultsRequest fetchReq;
                FetchResultsResponse fetchResp;
                Object lock = this.connection.getLock();
                req = new GetTablesRequest(sessionHandle);
                if (!Util.isNullOrEmpty(catalog)) {
                    req.setCatalogName(catalog);
                }

                if (!Util.isNullOrEmpty(schema)) {
                    req.setSchemaName(schema);
                }

                if (!Util.isNullOrEmpty(table)) {
                    req.setTableName(table);
                }

                // The type filter is sent in upper case, so view becomes VIEW.
                req.setTableTypes(tableType.toUpperCase());

                synchronized (lock) {
                    resp = connection.client.getTables(req);
                }
                checkStatus(resp.getStatus(), connectionConfig);
                opHandle = resp.getOperationHandle();

                synchronized (lock) {
                    fetchReq = new FetchResultsRequest(opHandle);
                    fetchResp = connection.client.fetchResults(fetchReq);
                }
                checkStatus(fetchResp.getStatus(), connectionConfig);
                if (this.connection.protocolVersion >= 5) {
                    resultSet = new ColumnarResultSet(null, fetchResp
                            .getResults(), resp.getOperationHandle(), connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                } else {
                    resultSet = new RowResultSet(null, fetchResp
                            .getResults(), resp.getOperationHandle(), connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                }

                // Result columns are read by position: 0 catalog, 1 schema, 2 table name, 3 table
                // type, 4 remarks. An empty catalog falls back to the configured one.
                while (resultSet.next()) {
                    String tblCat = (String) resultSet.getValue(0, Types.VARCHAR);
                    if (Util.isNullOrEmpty(tblCat)) {
                        tblCat = connectionProperties.getCatalogName();
                    }
                    tables.add(new TableInfo(tblCat, (String) resultSet.getValue(1, Types.VARCHAR), (String) resultSet
                            .getValue(2, Types.VARCHAR), (String) resultSet.getValue(3, Types.VARCHAR), null, (String) resultSet
                            .getValue(4, Types.VARCHAR), false, null));
                }
                logMessage(connectionConfig.userConnection, connectionConfig.logger, 2, "Executed Query: GetTablesReq [" + tableType.toUpperCase() + "]");
            } catch (Exception ex) {
                // Outside the Spark flag, errors cancel the operation and are rethrown. Under it,
                // the error is only logged and the tables read so far are returned.
                if (!IS_SPARK) {
                    cleanupOperation(opHandle, connection, connectionConfig, ex);
                    throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
                } else {
                    logMessage(connectionConfig.userConnection, connectionConfig.logger, 0, "Error [GetTablesReq]: " + ex.getMessage());
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }
        return tables.toArray(new TableInfo[tables.size()]);
    }
    private TableInfo[] getSparkViews(String catalog, String schema, String table) throws Exception {
        List<String> databases = new ArrayList<String>();
        List<TableInfo> tables = new ArrayList<TableInfo>();

        // An empty schema means every schema from getSchemas is searched, with one SHOW TABLES per
        // schema.
        if (Util.isNullOrEmpty(schema)) {
            SchemaInfo[] schemas = getSchemas(catalog);
            for (int s = 0; s < schemas.length; s++) {
                databases.add(schemas[s].getSchemaName());
            }
        } else {
            databases.add(schema);
        }

        for (int s = 0; s < databases.size(); s++) {
            String db = databases.get(s);
            List<String> tablesLst = listTableNames(db, table);
            // Under the Spark flag, each listed table is described and only views are kept.
            if (IS_SPARK) {
                collectViews(catalog, db, tablesLst, tables);
            } else {
                // All the tables are treated as base tables.
                for (String tbl : tablesLst) {
                    tables.add(new TableInfo(catalog, db, tbl, "TABLE", null, null, false, null));
                }
            }
        }

        return tables.toArray(new TableInfo[tables.size()]);
    }
    private TableInfo[] getHiveTables(String catalog, String schema, String table) throws Exception {
        List<String> databases = new ArrayList<String>();
        List<TableInfo> tables = new ArrayList<TableInfo>();

        if (Util.isNullOrEmpty(schema)) {
            SchemaInfo[] schemas = getSchemas(catalog);
            for (int s = 0; s < schemas.length; s++) {
                databases.add(schemas[s].getSchemaName());
            }
        } else {
            databases.add(schema);
        }

        for (int s = 0; s < databases.size(); s++) {
            String db = databases.get(s);
            List<String> tablesLst = listTableNames(db, table);
            // Table types are checked by describing each table only when both the Spark flag and
            // DetectView are set.
            if (IS_SPARK && this.connectionConfig.detectView) {
                collectTables(catalog, db, tablesLst, tables);
            } else {
                // All the tables are treated as base tables.
                for (String tbl : tablesLst) {
                    tables.add(new TableInfo(catalog, db, tbl, "TABLE", null, null, false, null));
                }
            }
        }
        return tables.toArray(new TableInfo[tables.size()]);
    }
    private List<String> listTableNames(String schema, String table) throws Exception {
        // The schema is placed in backticks with inner backticks doubled, so my`db becomes
        // `my``db`.
        String sql = "SHOW TABLES IN " + "`" + escapeBackticks(schema) + "`";
        DataResultSet resultSet = executeQuery(this.connection, this.connectionConfig, sql);

        List<String> names = new ArrayList<String>();
        try {
            ColumnInfo[] cols = resultSet.getColumns();
            // The name column is found from the result's column names, falling back to column 0
            // when none matches.
            int nameIdx = (Integer) locateNameColumn(cols)[0];

            while (resultSet.next()) {
                String name = (String) resultSet.getValue(nameIdx, Types.VARCHAR);
                // A table filter keeps only names equal to it, ignoring case. It is compared as
                // plain text, so sales% matches only a table with exactly that name.
                if (!Util.isNullOrEmpty(table)) {
                    if (Util.equalsIgnoreCase(name, table)) {
                        names.add(name);
                    }
                } else {
                    names.add(name);
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return names;
    }
    private void collectTables(String catalog, String schema, List<String> names, List<TableInfo> tables) throws Exception {
        for (int t = 0; t < names.size(); t++) {
            String tableType = null;
            String remarks = null;
            String tableName = names.get(t);
            Hashtable<String, Object> metadata = describeTable(schema, tableName);
            // Tables that could not be described are left out. Tables with no recognised type are
            // kept with a null type.
            if (metadata != null) {
                if (metadata.containsKey("TableType")) {
                    String objType = (String) metadata.get("TableType");
                    if (Util.equalsIgnoreCase(objType, "TABLE")) {
                        tableType = "TABLE";
                    } else if (Util.equalsIgnoreCase(objType, "VIEW")) {
                        tableType = "VIEW";
                    }
                }
                if (metadata.containsKey("Comment")) {
                    remarks = (String) metadata.get("Comment");
                }

                // Views are skipped here; collectViews reports them.
                if (tableType == null || Util.equalsIgnoreCase("TABLE", tableType)) {
                    tables.add(new TableInfo(catalog, schema, tableName, tableType, null, remarks, false, null));
                }
            }
        }
    }
    /**
     * Keeps only entries whose described type is VIEW, with the table comment as remarks. Tables
     * that could not be described are skipped.
     */
    private void collectViews(String catalog, String schema, List<String> names, List<TableInfo> tables) throws Exception {
        for (int t = 0; t < names.size(); t++) {
            String viewName = names.get(t);
            Hashtable<String, Object> metadata = describeTable(schema, viewName);
            if (metadata != null) {
                String tableType = null;
                String remarks = null;
                if (metadata.containsKey("TableType")) {
                    String objType = (String) metadata.get("TableType");
                    if (Util.equalsIgnoreCase(objType, "VIEW")) {
                        tableType = "VIEW";
                    }
                }
                if (metadata.containsKey("Comment")) {
                    remarks = (String) metadata.get("Comment");
                }

                if (!Util.isNullOrEmpty(tableType) && Util.equalsIgnoreCase(tableType, "VIEW")) {
                    tables.add(new TableInfo(catalog, schema, viewName, tableType, null, remarks, false, null));
                }
            }
        }
    }

    private Hashtable<String, Object> describeTable(String schema, String table) throws Exception {
        String sql;
        StringBuilder query = new StringBuilder();

        // The command comes from DescribeCommand (default DESCRIBE), and schema and table are
        // joined without quoting, for example DESCRIBE FORMATTED sales.orders.
        query.append(connectionConfig.describeCommand).append(" FORMATTED ").append(schema).append(".").append(table);
        sql = query.toString();

        DataResultSet resultSet = null;
        Hashtable<String, Object> metadataResult = null;

        // A failing describe is logged at level 2 and returns null, so one bad table does not stop
        // the whole listing.
        try {
            resultSet = executeQuery(this.connection, this.connectionConfig, sql);
        } catch (Exception ex) {
            ProviderLogger log = connectionProperties.getLogger();
            if (log != null) {
                log.log(2, LogCategory.CONNECTION.forConnection(connectionConfig.userConnection),
                        Util.formatMessage(" Failed to query table information, table name: {0}.{1}, error: {2}",
                                new String[]{schema, table, Util.getErrorMessage(ex)}));
            }

            return null;
        }

        metadataResult = new Hashtable<String, Object>();

        try {
            ColumnInfo[] cols = resultSet.getColumns();
            Object[] identifiers = locateNameColumn(cols);
            int nameIdx = (Integer) identifiers[0];
            boolean hasAltCol = (Boolean) identifiers[1];

            while (resultSet.next()) {
                String colName = (String) resultSet.getValue(nameIdx, Types.VARCHAR);
                String value = null;

                // A single result column holds the whole output line, so the same text serves as
                // name and value. Otherwise the value is in the column after the name.
                if (hasAltCol) {
                    value = colName;
                } else {
                    value = (String) resultSet.getValue(nameIdx + 1, Types.VARCHAR);
                }

                // Later rows overwrite an earlier TableType, so the last matching row decides. For
                // example, a line reading Table Type: VIRTUAL_VIEW sets VIEW.
                String tableType = this.parseTableType(colName, value);
                if (tableType != null) {
                    metadataResult.put("TableType", tableType);
                }
                // The comment is taken only from a row whose name is exactly Comment, ignoring
                // case.
                if (Util.equalsIgnoreCase(colName, "Comment")) {
                    metadataResult.put("Comment", value);
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }

        return metadataResult;
    }
    /**
     * A row named Table Type: or Type gives VIEW when its value contains VIEW and TABLE otherwise,
     * so MANAGED_TABLE gives TABLE. A Provider row whose value contains delta gives TABLE. Any
     * other row gives null.
     */
    private String parseTableType(String column, String value) throws Exception {
        String tableType = null;

        if (Util.contains(column, "Table Type:", true) || Util.equalsIgnoreCase(column, "Type")) {
            if (Util.contains(value, "VIEW", true)) {
                tableType = "VIEW";
            } else {
                tableType = "TABLE";
            }
        } else if (Util.contains(column, "Provider", true) && Util.contains(value, "delta", true)) {
            tableType = "TABLE";
        }

        return tableType;
    }
    /**
     * Returns {index, isResultColumn}: the first column named tablename or col_name, or the first
     * named result with the flag set. With neither, it returns {0, false}. For example, columns
     * (database, tableName, isTemporary) give {1, false}.
     */
    private static Object[] locateNameColumn(ColumnInfo[] cols) throws Exception {
        int nameIdx = 0;
        boolean hasAltCol = false;

        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i].getColumnName();
            if (Util.equalsIgnoreCase(colName, "tablename") || Util.equalsIgnoreCase(colName, "col_name")) {
                nameIdx = i;
                break;
            }
            if (Util.equalsIgnoreCase(colName, "result")) {
                nameIdx = i;
                hasAltCol = true;
                break;
            }
        }

        return new Object[]{nameIdx, hasAltCol};
    }
    private HiveResultSet fetchPrimaryKeys(String catalog, String schema, String table) throws Exception {
        // Both schema and table are required. If either is empty, the lookup is skipped with a log
        // entry and null is returned.
        if (Util.isNullOrEmpty(schema) || Util.isNullOrEmpty(table)) {
            if (this.connectionProperties.getLogger() != null) {
                this.connectionProperties.getLogger().log(2, LogCategory.ROOT.child("RetrievePrimaryKeys"),
                        "Get primary keys failed as the schema or table is empty.");
            }

            return null;
        }
        OperationHandle opHandle = null;

        try {
            GetPrimaryKeysRequest req;
            GetOperationStatusRequest statusReq;
            GetPrimaryKeysResponse getPkResp;
            GetOperationStatusResponse opResp;
            req = new GetPrimaryKeysRequest(connection.sessionHandle);
            req.catalogName = catalog;
            req.schemaName = schema;
            req.tableName = table;
            Object lock = this.connection.getLock();

            // The request is sent, then the operation status is re-read until it is FINISHED. A
            // canceled, error or closed state closes the operation and throws.
            synchronized (lock) {
                getPkResp = connection.client.getPrimaryKeys(req);
            }
            checkStatus(getPkResp.getStatus(), this.connectionConfig);
            opHandle = getPkResp.getOperationHandle();

            statusReq = new GetOperationStatusRequest(opHandle);
            synchronized (lock) {
                opResp = connection.client.getOperationStatus(statusReq);
            }

            checkStatus(opResp.getStatus(), this.connectionConfig);
            while (true) {
                if (opResp.getOperationState() == OperationState.FINISHED_STATE) {
                    break;
                } else if ((opResp.getOperationState() == OperationState.CANCELED_STATE)
                        || (opResp.getOperationState() == OperationState.ERROR_STATE)
                        || (opResp.getOperationState() == OperationState.CLOSED_STATE)) {
                    synchronized (lock) {
                        connection.client.closeOperation(new CloseOperationRequest(opHandle));
                    }
                    throw new ProviderException("HiveDataContext", "Error performing operation: "
                            + opResp.getErrorMessage());
                }

                synchronized (lock) {
                    opResp = connection.client.getOperationStatus(statusReq);
                }
                checkStatus(opResp.getStatus(), this.connectionConfig);
            }
            // A finished operation with no result set is closed and gives null. One with rows is
            // handed, still open, to a result set along with its first fetched page.
            if (opHandle.hasResultSet()) {
                FetchResultsRequest fetchReq;
                FetchResultsResponse fetchResp;
                synchronized (lock) {
                    fetchReq = new FetchResultsRequest(opHandle);
                    fetchResp = connection.client.fetchResults(fetchReq);
                }

                checkStatus(fetchResp.getStatus(), this.connectionConfig);
                if (this.connection.protocolVersion >= 5) {
                    return new ColumnarResultSet(null, fetchResp.getResults(), opHandle, this.connection, this.connectionConfig.pageSize, this.connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                } else {
                    return new RowResultSet(null, fetchResp.getResults(), opHandle, this.connection, this.connectionConfig.pageSize, this.connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                }
            } else {
                synchronized (lock) {
                    connection.client.closeOperation(new CloseOperationRequest(opHandle));
                }
                return null;
            }
        } catch (Exception ex) {
            cleanupOperation(opHandle, connection, this.connectionConfig, ex);
            throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
        }
    }
    private HiveResultSet fetchForeignKeys(String catalog, String schema, String table) throws Exception {
        OperationHandle opHandle = null;

        try {
            GetCrossReferenceRequest req;
            GetCrossReferenceResponse getFkResp;
            GetOperationStatusRequest statusReq;
            GetOperationStatusResponse opResp;
            req = new GetCrossReferenceRequest(this.connection.sessionHandle);
            // Only the foreign side is filled in, so the rows describe this table's foreign-key
            // columns and the keys they refer to.
            req.foreignCatalogName = catalog;
            req.foreignSchemaName = schema;
            req.foreignTableName = table;
            Object lock = this.connection.getLock();

            synchronized (lock) {
                getFkResp = this.connection.client.getCrossReference(req);
            }
            this.checkStatus(getFkResp.getStatus(), this.connectionConfig);
            opHandle = getFkResp.getOperationHandle();

            statusReq = new GetOperationStatusRequest(opHandle);
            synchronized (lock) {
                opResp = this.connection.client.getOperationStatus(statusReq);
            }
            this.checkStatus(opResp.getStatus(), this.connectionConfig);
            while (true) {
                if (opResp.getOperationState() == OperationState.FINISHED_STATE) {
                    break;
                } else if ((opResp.getOperationState() == OperationState.CANCELED_STATE)
                        || (opResp.getOperationState() == OperationState.ERROR_STATE)
                        || (opResp.getOperationState() == OperationState.CLOSED_STATE)) {
                    synchronized (lock) {
                        this.connection.client.closeOperation(new CloseOperationRequest(opHandle));
                    }
                    throw new ProviderException("HiveDataContext", "Error performing operation: "
                            + opResp.getErrorMessage());
                }
                synchronized (lock) {
                    opResp = this.connection.client.getOperationStatus(statusReq);
                }
                this.checkStatus(opResp.getStatus(), this.connectionConfig);
            }

            if (opHandle.hasResultSet()) {
                FetchResultsRequest fetchReq;
                FetchResultsResponse fetchResp;
                synchronized (lock) {
                    fetchReq = new FetchResultsRequest(opHandle);
                    fetchResp = this.connection.client.fetchResults(fetchReq);
                }

                this.checkStatus(fetchResp.getStatus(), this.connectionConfig);
                if (this.connection.protocolVersion >= 5) {
                    return new ColumnarResultSet(null, fetchResp.getResults(), opHandle, this.connection, this.connectionConfig.pageSize, this.connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                } else {
                    return new RowResultSet(null, fetchResp.getResults(), opHandle, this.connection, this.connectionConfig.pageSize, this.connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                }
            } else {
                synchronized (lock) {
                    this.connection.client.closeOperation(new CloseOperationRequest(opHandle));
                }
                return null;
            }
        } catch (Exception ex) {
            cleanupOperation(opHandle, connection, this.connectionConfig, ex);
            throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
        }
    }
    private ColumnInfo[] fetchColumns(String catalog, String schema, String table, String column) throws Exception{
        GetColumnsRequest req = new GetColumnsRequest(connection.sessionHandle);
        req.catalogName = catalog;
        req.schemaName = schema;
        req.tableName = table;
        req.columnName = column;

        Hashtable<String, String> pkMap = new Hashtable<String, String>();
        Hashtable<String, String> fkMap = new Hashtable<String, String>();
        // Key lookups run only when EnablePrimaryKeys is on and the server version string compares
        // at or above 2.1.0 by String.compareTo. For example, 3.1.2 qualifies and 1.2.1 does not.
        if (connectionConfig.enablePrimaryKeys && connection.serverVersion.compareTo("2.1.0") >= 0) {
            HiveResultSet rs = fetchPrimaryKeys(catalog, schema == null ? connectionConfig.database : schema, table);
            if (rs != null) {
                String col;
                String name;
                while (rs.next()) {
                    col = (String) rs.getValue(rs.findColumn("COLUMN_NAME"), Types.VARCHAR);
                    name = (String) rs.getValue(rs.findColumn("PK_NAME"), Types.VARCHAR);
                    // Maps each key column to its primary-key name; only the presence of a column
                    // is used below.
                    pkMap.put(col, name);
                }
                rs.close();
            }

            rs = fetchForeignKeys(catalog, schema == null ? connectionConfig.database : schema, table);
            if (rs != null) {
                String col;
                while (rs.next()) {
                    col = (String) rs.getValue(rs.findColumn("FKCOLUMN_NAME"), Types.VARCHAR);
                    String keyName = (String) rs.getValue(rs.findColumn("FK_NAME"), Types.VARCHAR);
                    String refSchema = (String) rs.getValue(rs.findColumn("PKTABLE_SCHEM"), Types.VARCHAR);
                    String refTable = (String) rs.getValue(rs.findColumn("PKTABLE_NAME"), Types.VARCHAR);
                    String refColumn = (String) rs.getValue(rs.findColumn("PKCOLUMN_NAME"), Types.VARCHAR);
                    // Each reference is formatted as [key]=[catalog].[schema].[table].[column]. A
                    // column in several foreign keys gets them joined by commas, for example
                    // [fk1]=[c].[s].[t1].[id],[fk2]=[c].[s].[t2].[id].
                    String data = Util.formatMessage("[{0}]=[{1}].[{2}].[{3}].[{4}]", new String[]{keyName, this.connectionProperties.getCatalogName(), refSchema, refTable, refColumn});
                    if (fkMap.containsKey(col)) {
                        StringBuilder multiFk = new StringBuilder();
                        multiFk.append(fkMap.get(col)).append(",").append(data);
                        fkMap.remove(col);
                        fkMap.put(col, multiFk.toString());
                    } else {
                        fkMap.put(col, data);
                    }
                }
                rs.close();
            }
        }


        OperationHandle opHandle = null;


        try {
            GetColumnsResponse getColResp;
            GetOperationStatusRequest statusReq;
            GetOperationStatusResponse opResp;
            Object lock = connection.getLock();
            synchronized (lock) {
                getColResp = connection.client.getColumns(req);
            }
            checkStatus(getColResp.getStatus(), connectionConfig);
            opHandle = getColResp.getOperationHandle();

            statusReq = new GetOperationStatusRequest(opHandle);
            synchronized (lock) {
                opResp = connection.client.getOperationStatus(statusReq);
            }
            checkStatus(opResp.getStatus(), connectionConfig);
            while (true) {
                if (opResp.getOperationState() == OperationState.FINISHED_STATE) {
                    break;
                } else if ((opResp.getOperationState() == OperationState.CANCELED_STATE)
                        || (opResp.getOperationState() == OperationState.ERROR_STATE)
                        || (opResp.getOperationState() == OperationState.CLOSED_STATE)) {
                    synchronized (lock) {
                        connection.client.closeOperation(new CloseOperationRequest(opHandle));
                    }
                    throw new ProviderException("HiveDataContext", "Error performing operation: "
                            + opResp.getErrorMessage());
                }

                synchronized (lock) {
                    opResp = connection.client.getOperationStatus(statusReq);
                }
                checkStatus(opResp.getStatus(), connectionConfig);
            }
            if (opHandle.hasResultSet()) {
                HiveResultSet cols = null;
                FetchResultsRequest fetchReq;
                FetchResultsResponse fetchResp;
                synchronized (lock) {
                    fetchReq = new FetchResultsRequest(opHandle);
                    fetchResp = connection.client.fetchResults(fetchReq);
                }
                checkStatus(fetchResp.getStatus(), connectionConfig);

                if (connection.protocolVersion >= 5) {
                    cols = new ColumnarResultSet(null, fetchResp.getResults(), opHandle, connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                } else {
                    cols = new RowResultSet(null, fetchResp
                            .getResults(), opHandle, connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) connection.dataContext);
                }
                // A result with no column metadata is closed and gives null.
                if (cols.getColumns() == null) {
                    cols.close();
                    return null;
                }
                List<ColumnInfo> colList = new ArrayList<ColumnInfo>();
                TypeMapper tInfo = getTypeInfo(connection);

                while (cols.next()) {
                    // Fields are looked up by their JDBC-style column names rather than by
                    // position. An empty TABLE_CAT falls back to the configured catalog.
                    String tblCat = (String) cols.getValue(cols.findColumn("TABLE_CAT"), Types.VARCHAR);
                    if (Util.isNullOrEmpty(tblCat)) {
                        tblCat = connectionProperties.getCatalogName();
                    }
                    String tblSchema = (String) cols.getValue(cols.findColumn("TABLE_SCHEM"), Types.VARCHAR);
                    String tblName = (String) cols.getValue(cols.findColumn("TABLE_NAME"), Types.VARCHAR);
                    String colName = (String) cols.getValue(cols.findColumn("COLUMN_NAME"), Types.VARCHAR);
                    int colType = (Integer) cols.getValue(cols.findColumn("DATA_TYPE"), Types.INTEGER);

                    // Map these types to VARCHAR
                    if (colType == Types.ARRAY
                            || colType == Types.JAVA_OBJECT
                            || colType == Types.STRUCT
                            || colType == Types.OTHER
                            || colType == Types.CHAR) {
                        colType = Types.VARCHAR;
                    }

                    // Length, precision and scale come from COLUMN_SIZE and DECIMAL_DIGITS
                    // according to the mapped type.
                    TypeDescriptor typeInfo = getColumnTypeInfo(cols, colType, tInfo);
                    // NULLABLE is read as text and parsed as a boolean, with false as the default.
                    int nullable = Util.parseBoolean((String) cols.getValue(cols.findColumn("NULLABLE"), Types.VARCHAR), false) ? 1 : 0;
                    String remarks = (String) cols.getValue(cols.findColumn("REMARKS"), Types.VARCHAR);
                    // The ordinal defaults to the list position and is replaced by
                    // ORDINAL_POSITION minus 1 when that value is an Integer, so position 3
                    // becomes 2.
                    int ordinal = colList.size();
                    Object position = cols.getValue(cols.findColumn("ORDINAL_POSITION"), Types.INTEGER);
                    if (position instanceof Integer) {
                        ordinal = ((Integer) position)-1;
                    }
                    String autoIncStr = (String) cols.getValue(cols.findColumn("IS_AUTO_INCREMENT"), Types.VARCHAR);
                    boolean isAutoInc = Util.parseBoolean(autoIncStr, false);
                    String pkName = null;
                    boolean isPk = pkMap.containsKey(colName);


                    // pkName carries the foreign-key reference text from fkMap, not a primary-key
                    // name. Primary keys only set isPk.
                    if (fkMap.containsKey(colName)) {
                        pkName = fkMap.get(colName);
                    }

                    Hashtable<String, Object> additionalProperties = null;
                    // With SupportNativeDataType, the server's own type name is kept as
                    // displayDataType.
                    if (connectionConfig.supportNativeDataType) {
                        String typeName = (String) cols.getValue(cols.findColumn("TYPE_NAME"), Types.VARCHAR);
                        if (!Util.isNullOrEmpty(typeName)) {
                            additionalProperties = new Hashtable<String, Object>();
                            additionalProperties.put("displayDataType", typeName);
                        }
                    }

                    colList.add(new ColumnInfo(ordinal, tblCat, tblSchema,
                            tblName, tblName, colName, colName, colType,
                            typeInfo.length, typeInfo.precision, typeInfo.scale, isAutoInc, isAutoInc, false,
                            nullable == 1, false, isPk, isAutoInc, remarks, pkName, additionalProperties));
                }

                if (cols != null) {
                    cols.close();
                }
                return colList.toArray(new ColumnInfo[colList.size()]);
            } else {
                // Without a result set, the operation is closed and null is returned.
                synchronized (lock) {
                    connection.client.closeOperation(new CloseOperationRequest(opHandle));
                }
                return null;
            }
        } catch (Exception ex) {
            cleanupOperation(opHandle, connection, connectionConfig, ex);
            throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
        }
    }
    protected static void closeSession(ThriftConnection connection, HiveConnectionConfig config) throws Exception {
        // Closes the session only while a client exists and the transport is open, and clears the
        // handle on success. A server reply that the session does not exist counts as already
        // closed, not as an error.
        if (connection.client != null && connection.transport.isOpen()) {
            CloseSessionResponse resp;
            CloseSessionRequest closeReq;
            synchronized (connection.getLock()) {
                closeReq = new CloseSessionRequest(connection.sessionHandle);
                resp = connection.client.closeSession(closeReq);
            }
            ResponseStatus status = resp.getStatus();
            if (status.getStatusCode() == StatusCode.ERROR_STATUS
                    && Util.contains(status.getErrorMessage(), "Session does not exist!", true)) {
                connection.sessionHandle = null;
                logMessage(config.userConnection, config.logger, 2, "The session has closed already.");

                return;
            }

            checkStatus(resp.getStatus(), config);
            connection.sessionHandle = null;
        }

        logMessage(config.userConnection, config.logger, 2, "Closed Session.");
    }
    private static TypeDescriptor getColumnTypeInfo(HiveResultSet row, int type, TypeMapper tInfo) throws Exception {
        // COLUMN_SIZE goes in the third argument for integer and floating types and for DECIMAL,
        // which also passes DECIMAL_DIGITS in the fourth. BINARY and VARCHAR pass COLUMN_SIZE in
        // the second argument. TIMESTAMP passes it in the second and DECIMAL_DIGITS in the fourth.
        // All other types pass only the type.
        Object length = row.getValue(row.findColumn("COLUMN_SIZE"), Types.INTEGER);

        Object scale = row.getValue(row.findColumn("DECIMAL_DIGITS"), Types.INTEGER);

        Object precision = null;
        TypeDescriptor tp = null;

        switch (type) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.DOUBLE:
                tp = tInfo.resolve(type, null, length, null);
                break;
            case Types.BINARY:
            case Types.VARCHAR:
                tp = tInfo.resolve(type, length, null, null);
                break;
            case Types.DECIMAL:
                tp = tInfo.resolve(type, null, length, scale);
                break;
            case Types.BOOLEAN:
            case Types.DATE:
                tp = tInfo.resolve(type, null, null, null);
                break;
            case Types.TIMESTAMP:
                tp = tInfo.resolve(type, length, null, scale);
                break;
            default:
                tp = tInfo.resolve(type, null, null, null);
                break;
        }

        return tp;
    }
    /**
     * Logs at the given level under the Hive category, prefixed with the connection name, and does
     * nothing without a logger. loadSettings sets the config logger only when no Logfile is
     * configured.
     */
    private static void logMessage(String connection, ProviderLogger log, int level, String message) {
        if (log != null) {
            log.logFormat(level, LogCategory.ROOT.child("Hive"), "[Connection: {0}]\t{1}", new String[]{connection, message});
        }
    }
    /**
     * Maps the numeric protocol version to the ProtocolVersion value that OpenSession is sent
     * with.
     */
    private static ProtocolVersion getProtocolVersion(int version) {
        return ProtocolVersion.findByValue(version);
    }
    private static String buildBaseUrl(HiveConnectionConfig config) throws ProviderException {
        String url = config.server;
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            if (config.useSSL) {
                url = "https://" + url;
            } else {
                url = "http://" + url;
            }
        }

        // Check the port number format
        String portFmt = "";
        int start = url.indexOf("://") + 3;
        if (url.indexOf(':', start) > 0) {
            portFmt = url;
        } else {
            int p = url.indexOf("/", start);
            if (p == -1) {
                p = url.length();
            }

            portFmt = url.substring(0, p) + ":" + config.port + url.substring(p);
        }

        if (!portFmt.endsWith("/")) {
            portFmt = portFmt + "/";
        }

        if (config.httpPath.startsWith("/")) {
            config.httpPath = config.httpPath.substring(1);
        }

        return portFmt + config.httpPath;
    }
    protected static void checkStatus(ResponseStatus st, HiveConnectionConfig config) throws ProviderException {
        // Any status other than success throws. Messages containing Invalid SessionHandle become a
        // RecoverableException, without logging, so handleSessionError can reopen the session; all
        // others are logged and thrown as ProviderException.
        if (st.getStatusCode() != StatusCode.SUCCESS_STATUS) {
            String message = st.getErrorMessage();
            if (message.contains("Invalid SessionHandle")) {
                throw new RecoverableException(message);
            }

            logMessage(config.userConnection, config.logger, 2, "Error: " + st.toString());
            throw new ProviderException("HiveDataContext", st.getErrorMessage());
        }
    }
    private static void checkConnection(ThriftConnection connection) throws ProviderException {
        // Fails before any request is sent when there is no connection object or no transport.
        if (connection == null) {
            throw new ProviderException("HiveDataContext", "The connection object doesn't exist.");
        }
        if (connection.transport == null) {
            throw new ProviderException("HiveDataContext", "The transport doesn't exist. ");
        }
    }
    private static void logCore(ConnectionProperties cp, int level, String message) {
        // Logs under the CoreException category when the properties have a logger.
        ProviderLogger log = cp.getLogger();
        if (log != null) {
            log.log(level, LogCategory.ROOT.child("CoreException"), message);
        }
    }
    private static TypeMapper getTypeInfo(ThriftConnection connection) throws Exception {
        // The connection's data context must be a HiveDataContext; its type mapper turns SQL type
        // codes into length, precision and scale.
        HiveDataContext dc = (HiveDataContext) connection.dataContext;
        return dc.getTypeMapper();
    }
    protected void openSession(ThriftConnection connection, HiveConnectionConfig config) throws ProviderException {
        // A transport is built only when the connection reports none ready, and a failed build is
        // wrapped as a provider error.
        if (!connection.isTransportReady()) {
            try {
                connection.transport = createTransport(config);
            } catch (Exception ex) {
                throw new ProviderException("HiveDataContext", ex.getMessage(), ex);
            }
        }

        if (connection.transport == null) {
            throw new ProviderException("HiveDataContext", "The transport could not be created.");
        }
        try {
            if (!connection.transport.isOpen()) {
                connection.transport.open();
            }
            // A new client is created on every open, over a binary protocol on the current
            // transport.
            connection.client = new CliService.Client(new BinaryProtocol(connection.transport, true, true), connectionProperties);
            // The protocol version is copied from the config at this point, which is why connect
            // reopens the session after loadServerInfo changes it.
            connection.protocolVersion = config.protocolVersion;
            OpenSessionRequest req = new OpenSessionRequest(getProtocolVersion(connection.protocolVersion));
            // A proxy user is sent as hive.server2.proxy.user only when the isHive check passes.
            String impUser = this.connectionProperties.get("ImpersonationProxyUser");
            if (!Util.isNullOrEmpty(impUser)) {
                boolean isHive = Util.contains("Databricks", "hive", true);
                if (isHive) {
                    req.configuration = new HashMap<String, String>();
                    req.configuration.put("hive.server2.proxy.user", impUser);
                }

            }

            OpenSessionResponse openResp;
            synchronized (connection.getLock()) {
                openResp = connection.client.openSession(req);
            }
            checkStatus(openResp.getStatus(), config);
            connection.sessionHandle = openResp.getSessionHandle();
            logMessage(config.userConnection, config.logger, 2, "Opened Session.");
        } catch (ProtocolFailureException ex) {
            // A protocol failure is reported with a message pointing at the AuthScheme and
            // TransportMode settings. All other failures are wrapped with their own message.
            throw new ProviderException("CoreException", "Protocol handshake failed, make sure the AuthScheme and TransportMode have been configured.");
        } catch (Exception ex) {
            throw new ProviderException("HiveDataContext", ex.getMessage(), ex);
        }
    }
    private boolean loadServerInfo(ThriftConnection connection, HiveConnectionConfig config) throws Exception {
        boolean versionChosen = false;
        try {
            Object localLock = connection.getLock();
            GetInfoResponse resp;
            GetInfoRequest req = new GetInfoRequest(connection.sessionHandle, InfoType.CLI_DBMS_NAME);
            synchronized (localLock) {
                resp = connection.client.getInfo(req);
            }
            checkStatus(resp.getStatus(), config);

            String dbName = resp.getInfoValue().getStringValue();
            // A DBMS name containing spark, ignoring case, sets server type 1; any other name sets
            // 0.
            if (dbName.toLowerCase().contains("spark")) {
                connection.serverType = 1;
                logMessage(config.userConnection, config.logger, 2, "Server Type: Spark (" + dbName + ")");
            } else {
                connection.serverType = 0;
                logMessage(config.userConnection, config.logger, 2, "Server Type: Hive (" + dbName + ")");
            }
            GetInfoRequest verReq = new GetInfoRequest(connection.sessionHandle, InfoType.CLI_DBMS_VER);
            synchronized (localLock) {
                resp = connection.client.getInfo(verReq);
            }
            checkStatus(resp.getStatus(), config);

            connection.serverVersion = resp.getInfoValue().getStringValue();
            logMessage(config.userConnection, config.logger, 2, "Server Version: " + connection.serverVersion);

            // A version of 0 (ProtocolVersion unset) is chosen from the server version on the
            // shared connectionConfig. A version starting with 0.11 gives 1 and one starting with
            // 0.12 gives 2. Any version at or above 0.13 by String.compareTo gives 6, so 3.1.2
            // gives 6. Otherwise the version stays 0 and no reopen is requested.
            if (connectionConfig.protocolVersion == 0) {
                if (connection.serverVersion.startsWith("0.11")) {
                    connectionConfig.protocolVersion = 1;
                    versionChosen = true;
                } else if (connection.serverVersion.startsWith("0.12")) {
                    connectionConfig.protocolVersion = 2;
                    versionChosen = true;
                } else if (connection.serverVersion.compareTo("0.13") >= 0) {
                    connectionConfig.protocolVersion = 6;
                    versionChosen = true;
                }
            }
            // The detected version is stored on the properties as _serverversion.
            connectionProperties.set("_serverversion", connection.serverVersion);
            // Versions comparing below 0.14, such as 0.13.1, turn on the INSERT ... SELECT STACK
            // form for inserts. Later versions keep the configured setting.
            if (connection.serverVersion.compareTo("0.14") < 0) {
                config.useInsertSelectSyntax = true;
            }
        } catch (Exception ex) {
            throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
        }
        return versionChosen;
    }

    private SqlStatement applyFilters(SqlStatement query, QueryParameters qparams) throws Exception {
        // With parameters, their values are substituted into the SQL text and the text is parsed
        // again. Without parameters, the statement is returned unchanged.
        if (qparams != null && !qparams.isEmpty()) {
            String queryStr = query.getSql();
            String filteredQuery = HiveUtil.substituteParameters(queryStr, qparams);
            query = SqlStatement.parse(filteredQuery);
        }

        return query;
    }
    private DataResultSet executeWithRewrite(ThriftConnection connection, HiveConnectionConfig config, SqlStatement query, QueryParameters qparams, QueryGenerator qgen) throws Exception {
        // ORDER BY references are resolved to select-list columns only when both flags are false.
        // Aggregates are then rewritten and parameters substituted, and the query runs
        // asynchronously with the generator's result options.
        if (!IS_SPARK && !IS_DATABRICKS) {
            ColumnRefResolver rewriter = new ColumnRefResolver();
            rewriter.rewrite(query);
        }

        query = rewriteCountDistinct(query, qgen);

        query = applyFilters(query, qparams);

        return executeRequest(connection, query, config, qgen.getResultOptions());
    }
    protected static SqlStatement rewriteCountDistinct(SqlStatement query, SqlBuilder qgen) throws Exception {
        SelectNode stmt = query.getSelect();
        NodeList<ColumnNode> cols = stmt.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            ColumnNode col = cols.get(i);
            if (col instanceof FunctionNode) {
                // count_distinct(x) AS c becomes count with a single distinct(x) argument, keeping
                // the alias c.
                if (Util.equalsIgnoreCase("count_distinct", col.getName())) {
                    FunctionNode countDist = new FunctionNode("distinct", ((FunctionNode) col).getArguments());
                    NodeList args = new NodeList();
                    args.add(countDist);

                    FunctionNode newFunc = new FunctionNode("count", col.getAlias(), args, false, null);

                    cols.set(i, newFunc);
                } else if (SqlFunctions.isAggregate(col.getName())) {
                    FunctionNode newFunc = new FunctionNode(col.getName(), col.getAlias(), ((FunctionNode) col).getArguments(), true, null);
                    cols.set(i, newFunc);
                }
            }
        }

        // The generator then builds SQL from the statement with the new column list, criteria and
        // GROUP BY, and the text is parsed again with no options.
        qgen.setStatement(stmt);
        qgen.setColumns(cols);
        qgen.setCriteria(stmt.getCriteria());
        qgen.setGroupBy(stmt.getGroupBy());
        String newQueryStr = qgen.build();
        query = SqlStatement.parseWithOptions(newQueryStr, null);

        return query;
    }
    protected DataResultSet executeQuery(ThriftConnection connection, HiveConnectionConfig config, String sql) throws Exception {
        // Runs SQL synchronously through executeQueryInternal.
        return executeQueryInternal(connection, config, sql, false);
    }
    protected DataResultSet executeQueryInternal(ThriftConnection connection, HiveConnectionConfig config, String sql, boolean async) throws Exception {
        // The outer lock on the connection object covers the whole operation. Each Thrift call
        // also takes the connection's lock object, which other paths hold for single calls.
        synchronized (connection) {
            OperationHandle opHandle = null;
            Object localLock = connection.getLock();
            try {
                logMessage(config.userConnection, config.logger, 2, "Executing Query: " + sql);

                // asyncQueryTimeout is in milliseconds, so the 300 s default gives 300000, and a
                // value of 0 or less means no limit. The deadline is measured from before the
                // statement is submitted.
                if (async) {
                    long effLimit = 0;
                    long exeStartTime = System.currentTimeMillis();
                    if (config.asyncQueryTimeout > 0) {
                        effLimit = exeStartTime + config.asyncQueryTimeout;
                    }

                    ExecuteStatementRequest exReq = new ExecuteStatementRequest(connection.sessionHandle, sql);
                    exReq.setRunAsync(true);
                    ExecuteStatementResponse exResp;
                    synchronized (localLock) {
                        exResp = connection.client.executeStatement(exReq);
                    }
                    checkStatus(exResp.getStatus(), config);
                    opHandle = exResp.getOperationHandle();

                    GetOperationStatusRequest statusReq = new GetOperationStatusRequest(opHandle);
                    GetOperationStatusResponse opResp;
                    synchronized (localLock) {
                        opResp = connection.client.getOperationStatus(statusReq);
                    }
                    checkStatus(opResp.getStatus(), config);

                    exeStartTime = System.currentTimeMillis();
                    while (opResp.getOperationState() != OperationState.FINISHED_STATE) {
                        if ((opResp.getOperationState() == OperationState.CANCELED_STATE)
                                || (opResp.getOperationState() == OperationState.ERROR_STATE)
                                || (opResp.getOperationState() == OperationState.CLOSED_STATE)) {
                            // A canceled, error or closed state closes the operation here.
                            // opHandle is then set to null, so cleanupOperation in the catch block
                            // does not cancel or close it again; the timeout branch below does the
                            // same.
                            synchronized (localLock) {
                                connection.client.closeOperation(new CloseOperationRequest(opHandle));
                            }
                            opHandle = null;
                            throw new ProviderException("HiveDataContext", "Error performing operation: "
                                    + opResp.getErrorMessage());
                        }
                        if (effLimit > 0) {
                            if (System.currentTimeMillis() > effLimit) {
                                synchronized (localLock) {
                                    connection.client.closeOperation(new CloseOperationRequest(opHandle));
                                }
                                opHandle = null;
                                throw new ProviderException("HiveDataContext", "Performing operation timeout");
                            }
                        }
                        synchronized (localLock) {
                            opResp = connection.client.getOperationStatus(statusReq);
                        }
                        checkStatus(opResp.getStatus(), config);
                    }
                } else {
                    // Without async, the statement is submitted plainly and the reply is used when
                    // it returns, with no status polling.
                    ExecuteStatementResponse exResp;
                    synchronized (localLock) {
                        exResp = connection.client.executeStatement(new ExecuteStatementRequest(connection.sessionHandle, sql));
                    }
                    checkStatus(exResp.getStatus(), config);
                    opHandle = exResp.getOperationHandle();
                }

                // A statement without a result set has its operation closed and produces an empty
                // result set.
                if (!opHandle.hasResultSet()) {
                    synchronized (localLock) {
                        connection.client.closeOperation(new CloseOperationRequest(opHandle));
                    }
                    logMessage(config.userConnection, config.logger, 2, "Executed Query (Empty ResultSet): " + sql);

                    return new ResultSetFactory(connection.dataContext, null).empty().build();
                }

                FetchResultsRequest fetchReq;
                FetchResultsResponse fetchResp;
                synchronized (localLock) {
                    fetchReq = new FetchResultsRequest(opHandle);
                    fetchResp = connection.client.fetchResults(fetchReq);
                }

                checkStatus(fetchResp.getStatus(), config);
                logMessage(config.userConnection, config.logger, 2, "Executed Query: " + sql);

                // The still-open operation handle goes to the result set together with the first
                // fetched page, the page size and the result queue size.
                if (connection.protocolVersion >= 5) {
                    return new ColumnarResultSet(null, fetchResp
                            .getResults(), opHandle, connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) this.connection.dataContext);
                }

                return new RowResultSet(null, fetchResp.getResults(), opHandle, connection, connectionConfig.pageSize, connectionConfig.resultQueueSize, null, (HiveDataContext) this.connection.dataContext);
            } catch (Exception ex) {
                // Every failure is wrapped in a ProviderException after cleanup, including a
                // RecoverableException raised by checkStatus.
                cleanupOperation(opHandle, connection, config, ex);
                throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
            }
        }
    }
    protected DataResultSet executeRequest(ThriftConnection connection, SqlStatement query, HiveConnectionConfig config, ResultOptions sessionOptions) throws Exception {
        OperationHandle opHandle = null;
        synchronized (connection) {
            Object localLock = connection.getLock();
            try {
                logMessage(config.userConnection, config.logger, 2, "Executing Query: " + query.getSql());

                long exeStartTime = System.currentTimeMillis();
                long effLimit = 0;
                if (connectionConfig.asyncQueryTimeout > 0) {
                    effLimit = exeStartTime + connectionConfig.asyncQueryTimeout;
                }

                // Always asynchronous. Unlike executeQueryInternal, the parsed query and the
                // result options go to the result set.
                ExecuteStatementRequest exReq = new ExecuteStatementRequest(connection.sessionHandle, query.getSql());
                exReq.setRunAsync(true);
                ExecuteStatementResponse exResp;
                synchronized (localLock) {
                    exResp = connection.client.executeStatement(exReq);
                }
                checkStatus(exResp.getStatus(), config);
                opHandle = exResp.getOperationHandle();

                GetOperationStatusRequest statusReq = new GetOperationStatusRequest(opHandle);
                GetOperationStatusResponse opResp;
                synchronized (localLock) {
                    opResp = connection.client.getOperationStatus(statusReq);
                }
                checkStatus(opResp.getStatus(), config);

                while (opResp.getOperationState() != OperationState.FINISHED_STATE) {
                    if ((opResp.getOperationState() == OperationState.CANCELED_STATE)
                            || (opResp.getOperationState() == OperationState.ERROR_STATE)
                            || (opResp.getOperationState() == OperationState.CLOSED_STATE)) {
                        synchronized (localLock) {
                            connection.client.closeOperation(new CloseOperationRequest(opHandle));
                        }
                        opHandle = null;
                        throw new ProviderException("HiveDataContext", "Error performing operation: "
                                + opResp.getErrorMessage());
                    }
                    if (effLimit > 0) {
                        if (System.currentTimeMillis() > effLimit) {
                            synchronized (localLock) {
                                connection.client.closeOperation(new CloseOperationRequest(opHandle));
                            }
                            opHandle = null;
                            throw new ProviderException("HiveDataContext", "Performing operation timeout");
                        }
                    }
                    synchronized (localLock) {
                        opResp = connection.client.getOperationStatus(statusReq);
                    }
                    checkStatus(opResp.getStatus(), config);
                }

                if (!opHandle.hasResultSet()) {
                    synchronized (localLock) {
                        connection.client.closeOperation(new CloseOperationRequest(opHandle));
                    }
                    logMessage(config.userConnection, config.logger, 2, "Executed Query (Empty ResultSet):"
                            + query.getSql());

                    // The empty result built here has no columns, because getResultColumns
                    // receives a null statement and returns an empty array.
                    return new ResultSetFactory(connection.dataContext, null).withRows(getResultColumns(connection.dataContext, null), new Vector<Vector>()).build();
                }

                FetchResultsRequest fetchReq;
                FetchResultsResponse fetchResp;
                synchronized (localLock) {
                    fetchReq = new FetchResultsRequest(opHandle);
                    fetchResp = connection.client.fetchResults(fetchReq);
                }
                checkStatus(fetchResp.getStatus(), config);
                logMessage(config.userConnection, config.logger, 2, "Executed Query: " + query.getSql());

                if (connection.protocolVersion >= 5) {
                    return new ColumnarResultSet(query, fetchResp
                            .getResults(), opHandle, connection, config.pageSize, connectionConfig.resultQueueSize, sessionOptions, (HiveDataContext) connection.dataContext);
                }

                return new RowResultSet(query, fetchResp.getResults(), opHandle, connection, config.pageSize, connectionConfig.resultQueueSize,
                        sessionOptions, (HiveDataContext) connection.dataContext);
            } catch (Exception ex) {
                cleanupOperation(opHandle, connection, config, ex);
                throw new ProviderException("HiveDataContext", Util.getErrorMessage(ex), ex);
            }
        }
    }

    private void loadSettings() throws Exception {

        // Defaults: BINARY transport, localhost, port 10000, HTTP path cliservice and page size
        // 10000. The transport mode is upper-cased so createTransport can compare it exactly.
        this.connectionConfig.transportMode = Util.valueOrDefault(connectionProperties.get("TransportMode"), "BINARY").toUpperCase();
        this.connectionConfig.server = Util.valueOrDefault(connectionProperties.get("server"), "localhost");
        this.connectionConfig.port = Util.parseInt(connectionProperties.get("port"), 10000);
        this.connectionConfig.httpPath = Util.valueOrDefault(connectionProperties.get("HTTPPath"), "cliservice");
        this.connectionConfig.user = connectionProperties.get("user");
        this.connectionConfig.password = connectionProperties.get("password");
        this.connectionConfig.database = this.connectionProperties.get("database");
        this.connectionConfig.userConnection = connectionProperties.get("_userconnection");
        this.connectionConfig.pageSize = Util.parseInt(connectionProperties.get("PageSize"), 10000);
        this.connectionConfig.useSSL = Util.parseBoolean(connectionProperties.get("UseSSL"), false);
        this.connectionConfig.queryPassthrough = Util.parseBoolean(this.connectionProperties.get("QueryPassthrough"), false);
        this.connectionConfig.useInsertSelectSyntax = Util.parseBoolean(this.connectionProperties.get("UseInsertSelectSyntax"), false);

        this.connectionConfig.failoverHosts = connectionProperties.get("FailoverHosts");
        String saslScheme = Util.valueOrDefault(connectionProperties.get("AuthScheme"), "PLAIN");
        this.connectionConfig.authScheme = saslScheme;
        // ProtocolVersion is stored minus 1, so the default of 1 gives 0, which loadServerInfo
        // treats as choosing from the server version; ProtocolVersion 7 gives 6.
        this.connectionConfig.protocolVersion = Util.parseInt(connectionProperties.get("ProtocolVersion"), 1) - 1;
        // Unless NOSASL is used, an empty user together with an empty password both become
        // anonymous, which passes the PLAIN/LDAP credential check in createTransport.
        if (!Util.equalsIgnoreCase(saslScheme, "NOSASL")
                && Util.isNullOrEmpty(connectionConfig.user)
                && Util.isNullOrEmpty(connectionConfig.password)) {
            connectionConfig.user = "anonymous";
            connectionConfig.password = "anonymous";
        }
        this.connectionConfig.resultQueueSize = Util.parseInt(connectionProperties.get("ResultQueueSize"), 5);
        this.connectionConfig.logFile = connectionProperties.get("Logfile");
        // The config logger is set only when no Logfile is given, so with a Logfile, logMessage
        // writes nothing through it.
        if (Util.isNullOrEmpty(this.connectionConfig.logFile)) {
            this.connectionConfig.logger = connectionProperties.getLogger();
        }
        this.connectionConfig.describeCommand = Util.valueOrDefault(connectionProperties.get("DescribeCommand"), "DESCRIBE");

        this.connectionConfig.detectView = Util.parseBoolean(connectionProperties.get("DetectView"), true);
        this.connectionConfig.enablePrimaryKeys = Util.parseBoolean(connectionProperties.get("EnablePrimaryKeys"), true);
        // MaxSQLLength defaults to 4 * 1024 * 1024 = 4194304 characters; batch chunks are split
        // when their text grows past it.
        this.connectionConfig.maxSqlLength = Util.parseInt(connectionProperties.get("MaxSQLLength"), 4 * 1024 * 1024);
        // AsyncQueryTimeout is given in seconds and stored in milliseconds, so 300 becomes 300000.
        int toSecond = Util.parseInt(connectionProperties.get("AsyncQueryTimeout"), 300);
        this.connectionConfig.asyncQueryTimeout = toSecond * 1000;
        this.connectionConfig.supportNativeDataType = Util.parseBoolean(connectionProperties.get("SupportNativeDataType"), false);
        this.connectionConfig.useSSH = Util.parseBoolean(connectionProperties.get("UseSSH"), false);
        this.connectionConfig.sshAuthMode = connectionProperties.get("SSHAuthMode");
        this.connectionConfig.sshUser = connectionProperties.get("SSHUser");
        this.connectionConfig.sshPassword = connectionProperties.get("SSHPassword");
        this.connectionConfig.sshServer = connectionProperties.get("SSHServer");
        this.connectionConfig.sshPort = connectionProperties.get("SSHPort");
        this.connectionConfig.sshServerFingerPrint = connectionProperties.get("SSHServerFingerPrint");
        this.connectionConfig.sshClientCert = connectionProperties.get("SSHClientCert");
        this.connectionConfig.sshClientCertType = connectionProperties.get("SSHClientCertType");
        this.connectionConfig.sshClientCertSubject = connectionProperties.get("SSHClientCertSubject");
        this.connectionConfig.sshClientCertPassword = connectionProperties.get("SSHClientCertPassword");

    }
    protected Transport createTransport(HiveConnectionConfig config) throws Exception {
        Transport tr = null;
        String trMode = config.transportMode;
        String saslScheme = config.authScheme;

        // HTTP mode passes the credentials and keep-alive to the HTTP transport, adds the pool key
        // for pooled properties, and targets the URL from buildBaseUrl.
        if (trMode.equals("HTTP")) {
            SettingsContext settingsContext = new SettingsContext("thrift");
            ConnectionSettings httpConnection = new ConnectionSettings(settingsContext, true);
            httpConnection.setOption("authscheme", config.authScheme);
            httpConnection.setOption("user", config.user);
            httpConnection.setOption("password", config.password);

            httpConnection.setOption("usehttpkeepalive", "true");

            if (connectionProperties instanceof PooledConnectionProperties) {
                httpConnection.setOption("connectionpoolkey", ((PooledConnectionProperties) connectionProperties).getPoolKey());
            }
            HiveUtil.applySettings(httpConnection, connectionProperties);

            tr = new HttpTransport(buildBaseUrl(config), httpConnection, connectionProperties);
        } else {

            Transport socket = null;

            // In binary mode the socket is an SSH tunnel if UseSSH is set, else an SSL socket if
            // UseSSL is set, else a plain socket. Each one gets the properties as a listener when
            // they implement TransportListener.
            if (config.useSSH) {
                SettingsContext settingsContext = new SettingsContext("thrift");
                ConnectionSettings sshConnection = new ConnectionSettings(settingsContext, true);
                HiveUtil.applySettings(sshConnection, connectionProperties);

                sshConnection.setProperty("SSHAuthMode", config.sshAuthMode);

                sshConnection.setProperty("SSHUser", config.sshUser);
                sshConnection.setProperty("SSHPassword", config.sshPassword);
                sshConnection.setProperty("SSHServer", config.sshServer);
                sshConnection.setProperty("SSHPort", config.sshPort);
                sshConnection.setProperty("SSHServerFingerPrint", config.sshServerFingerPrint);
                sshConnection.setProperty("SSHClientCert", config.sshClientCert);
                sshConnection.setProperty("SSHClientCertType", config.sshClientCertType);
                sshConnection.setProperty("SSHClientCertSubject", config.sshClientCertSubject);
                sshConnection.setProperty("SSHClientCertPassword", config.sshClientCertPassword);

                sshConnection.setProperty("UseSSL", Util.booleanToString(config.useSSL));
                sshConnection.setProperty("SSLClientCert", connectionProperties.get("SSLClientCert"));
                sshConnection.setProperty("SSLClientCertSubject", connectionProperties.get("SSLClientCertSubject"));
                sshConnection.setProperty("SSLClientCertPassword", connectionProperties.get("SSLClientCertPassword"));
                sshConnection.setProperty("SSLClientCertType", connectionProperties.get("SSLClientCertType"));

                SshSocketTransport sshSock = new SshSocketTransport(config.server, config.port, sshConnection, connectionProperties.getLogger());
                if (connectionProperties instanceof TransportListener) {
                    sshSock.setListener((TransportListener) connectionProperties);
                }
                socket = sshSock;
            } else if (config.useSSL) {

                SslSocketOptions sslSocketOptions = new SslSocketOptions(config.server, config.port);
                sslSocketOptions.configure(connectionProperties);

                SettingsContext settingsContext = new SettingsContext("thrift");
                ConnectionSettings sslConnection = new ConnectionSettings(settingsContext, true);
                HiveUtil.applySettings(sslConnection, connectionProperties);

                SslSocketTransport sslSock = new SslSocketTransport(config.server, config.port, sslConnection, connectionProperties.getLogger(), sslSocketOptions);
                if (connectionProperties instanceof TransportListener) {
                    sslSock.setListener((TransportListener) connectionProperties);
                }
                socket = sslSock;
            } else {

                SettingsContext settingsContext = new SettingsContext("thrift");
                ConnectionSettings plainConnection = new ConnectionSettings(settingsContext, true);
                HiveUtil.applySettings(plainConnection, connectionProperties);

                SocketTransport plainSock = new SocketTransport(config.server, config.port, plainConnection);
                if (connectionProperties instanceof TransportListener) {
                    plainSock.setListener((TransportListener) connectionProperties);
                }
                socket = plainSock;
            }

            // The socket is used as is for NOSASL, wrapped in SASL PLAIN for PLAIN and LDAP, or
            // wrapped in SASL with JGSS or the Kerberos mechanism for KERBEROS. Any other scheme
            // leaves tr null, and openSession then fails with its transport-could-not-be-created
            // error.
            if (saslScheme.compareToIgnoreCase("NOSASL") == 0) {
                tr = socket;
            } else if (saslScheme.compareToIgnoreCase("PLAIN") == 0 || saslScheme.compareToIgnoreCase("LDAP") == 0) {

                if (Util.isNullOrEmpty(config.user) || Util.isNullOrEmpty(config.password)) {
                    throw new ProviderException("CoreException", "The User/Password is required with PLAIN/LDAP authentication method.");
                }
                tr = new SaslTransport(socket, new PlainMechanism(config.user, config.password));
            } else if (saslScheme.compareToIgnoreCase("KERBEROS") == 0) {

                boolean useJGSS = Util.parseBoolean(this.connectionProperties.get("UseJGSS"), false);
                if (useJGSS) {
                    JgssMechanism jgss = new JgssMechanism(connectionProperties);
                    jgss.setClientMode(true);
                    tr = new SaslTransport(socket, jgss);
                } else {
                    // The SASL quality of protection defaults to auth.
                    String qop = Util.valueOrDefault(this.connectionProperties.get("saslQop"), "auth");

                    KerberosMechanism kerberos = new KerberosMechanism(connectionProperties);
                    kerberos.setClientMode(true);
                    SaslTransport saslTransport = new SaslTransport(socket, kerberos);
                    tr = saslTransport;

                    saslTransport.setQop(qop);
                }
            }
        }

        return tr;
    }

    private String discoverZooKeeperServers(String url, String namespace, int timeout) throws Exception {
        ZooKeeper zk = null;
        StringBuilder sb = new StringBuilder();
        try {
            final CountDownLatch connectedSignal = new CountDownLatch(1);
            // The watcher releases the latch on the first SyncConnected event. await returns after
            // at most timeout ms either way, and the state check that follows decides.
            zk = new ZooKeeper(url, timeout, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        connectedSignal.countDown();
                    }
                }
            });
            connectedSignal.await(timeout, TimeUnit.MILLISECONDS);
            if (zk.getState() != ZooKeeper.States.CONNECTED) {
                throw new ProviderException("HiveDataContest", "Timeout: Failed to connect ZooKeeper");
            }
            // Each child of /namespace is a registered server. Its name is split on ; and =, and a
            // serverUri=host:port part supplies the address; for example,
            // serverUri=h1:10000;version=3.1;sequence=0000000001 adds h1:10000.
            List<String> children = zk.getChildren("/" + namespace, false);
            for (int i = 0; i < children.size(); i++) {
                String server = children.get(i);
                StringBuilder connPart = new StringBuilder();
                logCore(connectionProperties, 3, "ZooKeeper Hive Server: " + server);
                String[] parts = server.split(";");
                for (String part : parts) {
                    String[] subParts = part.split("=");
                    if (subParts != null && subParts.length == 2) {
                        String key = subParts[0];
                        String value = subParts[1];
                        if (Util.equalsIgnoreCase("serverUri", key)) {
                            String[] hostPart = value.split(":");
                            if (hostPart != null && hostPart.length == 2) {
                                connPart.append(hostPart[0]).append(":").append(hostPart[1]);
                            }
                        }
                    }
                }
                // A child name without a usable serverUri falls back to that node's data, parsed
                // for the bind host and port keys.
                if (connPart.length() == 0) {
                    if (zk.exists("/" + namespace + "/" + server, true) != null) {
                        byte[] data = zk.getData("/" + namespace + "/" + server, null, null);
                        logCore(connectionProperties, 3, "ZooKeeper Hive Data: " + Util.bytesToString(data));
                        String conn = parseZooKeeperServerUri(Util.bytesToString(data));
                        if (!Util.isNullOrEmpty(conn)) {
                            sb.append(conn).append(",");
                            logCore(connectionProperties, 1, "ZooKeeper Hive Connection String Details: " + conn);
                        }
                    }
                } else {
                    sb.append(connPart.toString()).append(",");
                }
            }
        } finally {
            if (zk != null) {
                zk.close();
            }
        }
        // Addresses are each followed by a comma, as in h1:10000,h2:10001,, and an empty string
        // means no server was found.
        return sb.toString();
    }
    /**
     * The data is lower-cased and split into key=value parts, and parts with more than one = are
     * ignored. The bind host and port keys give host:port, for example h2:10001. A missing host or
     * port gives null.
     */
    private String parseZooKeeperServerUri(String data) throws ProviderException {
        String host = null;
        String port = null;
        String[] lines = data.toLowerCase().split(";");
        for (String line : lines) {
            String key = "";
            String value = "";
            String[] subparts = line.split("=");
            if (subparts != null && subparts.length == 2) {
                key = subparts[0].toLowerCase();
                value = subparts[1];
                if (key.equals("hive.server2.thrift.bind.host")) {
                    host = value;
                } else if (key.equals("hive.server2.thrift.port")) {
                    port = value;
                }
            }
        }
        if (Util.isNullOrEmpty(host) || Util.isNullOrEmpty(port)) {
            return null;
        }
        return host + ":" + port;
    }

    /**
     * Rewrites the server and port properties as parallel comma lists. For example, server h1,
     * port 10000 and h2:10001,h3:10002 with reset true give server h1,h2,h3 and port
     * 10000,10001,10002. Entries without exactly one colon add nothing, and an empty list changes
     * nothing.
     */
    private void setFailoverHosts(String failoverHosts, boolean reset) throws Exception{
        if (!Util.isNullOrEmpty(failoverHosts)) {
            StringBuilder failoverServers = new StringBuilder();
            StringBuilder failoverPorts = new StringBuilder();
            String[] hosts = Util.split(failoverHosts, true, ",");
            if (hosts.length > 0 && reset) {
                failoverServers.append(this.connectionConfig.server).append(",");
                failoverPorts.append(this.connectionConfig.port).append(",");
            }
            for (int i = 0; i < hosts.length; i++) {
                String[] serverParts = Util.split(hosts[i], true, ":");
                if (serverParts.length == 2) {
                    failoverServers.append(serverParts[0]);
                    failoverPorts.append(serverParts[1]);
                    if (i + 1 < hosts.length) {
                        failoverServers.append(",");
                        failoverPorts.append(",");
                    }
                }
            }
            connectionProperties.set("server", failoverServers.toString());
            connectionProperties.set("port", failoverPorts.toString());
            this.connectionConfig.server = connectionProperties.get("server");
            // The port is read back from the list property, with 10000 as the default.
            this.connectionConfig.port = Util.parseInt(connectionProperties.get("port"), 10000);
        }

    }

    /**
     * Flattens the column groups that the data context reports for the statement into one array,
     * in the Hashtable's enumeration order. Without a HiveDataContext or a statement, the array is
     * empty.
     */
    private ColumnInfo[] getResultColumns(DataContext dc, SqlNode stmt) throws Exception {
        ColumnInfo[] cols = new ColumnInfo[0];

        HiveDataContext sdc = null;
        if (dc instanceof HiveDataContext) {
            sdc = (HiveDataContext) dc;
        }
        if (sdc != null && stmt != null) {
            ColumnGroup group;
            Hashtable<String, ColumnGroup> groups = sdc.getColumnGroups(stmt);
            Enumeration<String> columns = groups.keys();
            List<ColumnInfo> columnList = new ArrayList<ColumnInfo>();
            while (columns.hasMoreElements()) {
                String colName = columns.nextElement();
                group = groups.get(colName);
                for (int i = 0; i < group.getColumnCount(); i++) {
                    ColumnInfo col = group.getColumn(i);
                    columnList.add(col);
                }
            }
            cols = new ColumnInfo[columnList.size()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = columnList.get(i);
            }

            return cols;
        }

        return cols;
    }
    /**
     * Builds one INSERT: the generator's head, then one row as (v1, v2, ...) or, in the INSERT ...
     * SELECT form, ( SELECT STACK (1, v1, v2, ...)) AS T.
     */
    private String buildQueryString(SqlStatement query, QueryParameters qparams) throws Exception {
        StringBuilder sql = new StringBuilder();
        appendValuesPrefix(query, connectionConfig, sql, connection);
        TableReference tblInfo = query.getNode().getTable();
        // The table's columns fix the order and set of values; table columns left out of the
        // INSERT get NULL.
        ColumnInfo[] cols = HiveUtil.getTableColumns(this.connectionProperties, tblInfo.getCatalog(),
                tblInfo.getSchema(), tblInfo.getName());
        if(qparams!=null){
            HiveUtil.bindParameters(query, qparams,  connection.dataContext.getMetadataCache());
        }
        ValuesNode values = query.getValues();
        QueryGenerator qgen = new QueryGenerator(connection);
        GeneratorOptions opt = QueryGenerator.Dialect.createOptions();
        opt.setInlineLiterals(true);
        qgen.setOptions(opt);
        NodeList<ColumnNode> columns = mapFilterColumns(qparams, cols, values);
        String columnStr = qgen.formatValues(columns);
        if (connectionConfig.useInsertSelectSyntax) {
            sql.append("( SELECT STACK (").append("1").append(", ")
                    .append(columnStr).append(")) AS T");
        } else {
            sql.append("(").append(columnStr).append(")");
        }
        return sql.toString();
    }
    /**
     * Appends one row's values in table-column order. Parentheses are added only for the plain
     * VALUES form outside upload files. In the STACK form and for upload lines the values are
     * written bare, so two rows give (1, 'a'), (2, 'b') or 1, 'a', 2, 'b'.
     */
    private static void appendSelectClause(SqlStatement st, ColumnInfo[] cols,
                                           QueryGenerator qgen, QueryParameters qparams, StringBuilder queryStr, HiveConnectionConfig config,
                                           boolean multiLine, MetadataCache udm) throws Exception {
        if(qparams!=null) {
            HiveUtil.bindParameters(st, qparams, udm);
        }
        ValuesNode values = st.getValues();
        NodeList<ColumnNode> columns = mapFilterColumns(qparams, cols, values);

        if (config.useInsertSelectSyntax) {
            qgen.appendValues(columns, queryStr);
        } else {
            if (!multiLine) {
                queryStr.append("(");
                qgen.appendValues(columns, queryStr);
                queryStr.append(")");
            } else {
                qgen.appendValues(columns, queryStr);
            }
        }
    }
    /**
     * Binds the parameters, then appends the DELETE row's WHERE condition in parentheses with
     * spaces around it, so rows joined by OR stay grouped.
     */
    private static void appendColumnList(SqlStatement st, QueryGenerator qgen, QueryParameters qparams,
                                         StringBuilder queryStr, MetadataCache udm) throws Exception {

        if(qparams!=null) {
            HiveUtil.bindParameters(st, qparams, udm);
        }
        queryStr.append(" (");
        queryStr.append(qgen.formatExpression(st.getWhere().getCondition()));
        queryStr.append(") ");
    }
    /**
     * Builds the INSERT head for the target table from an empty values node, then appends SELECT
     * T.* FROM for the STACK form or VALUES otherwise.
     */
    private static void appendValuesPrefix(SqlStatement st, HiveConnectionConfig config,
                                           StringBuilder queryStr, ThriftConnection conn) throws Exception {

        QueryGenerator qgen = new QueryGenerator(conn);
        GeneratorOptions opt = QueryGenerator.Dialect.createOptions();
        opt.setInlineLiterals(true);

        qgen.setOptions(opt);
        SqlNode selectQuery = st.getNode();
        qgen.setStatement(new ValuesNode(null));
        qgen.setTable(selectQuery.getTable());

        queryStr.append(qgen.build());
        if (config.useInsertSelectSyntax) {
            queryStr.append("SELECT T.* FROM ");
        } else {
            queryStr.append("VALUES ");
        }
    }
    /**
     * Builds the DELETE head for the table and appends WHERE, to be followed by the OR-joined
     * conditions.
     */
    private static void appendWherePrefix(SqlStatement st, StringBuilder queryStr, ThriftConnection conn) throws Exception {

        QueryGenerator qgen = new QueryGenerator(conn);
        SqlNode selectQuery = st.getNode();
        qgen.setStatement(new DeleteNode(null));

        qgen.setTable(selectQuery.getTable());
        queryStr.append(qgen.build());
        queryStr.append(" WHERE ");
    }

    /**
     * Orders one row's values by the table's columns, matching names ignoring case. Values come
     * from the statement's named columns, from parameters by position when their count equals the
     * table's column count, or from the VALUES rows. Table columns with no value get a NULL
     * literal. For example, table (id, name, age) with INSERT (name, id) gives id, name, NULL.
     */
    protected static NodeList<ColumnNode> mapFilterColumns(QueryParameters qparams,
                                                       ColumnInfo[] cols, ValuesNode values) {
        NodeList<ColumnNode> newColumns = new NodeList<ColumnNode>();
        Hashtable<String, ColumnNode> colMap = new Hashtable<String, ColumnNode>();
        NodeList<ColumnNode> columns = values.getColumns();
        if (columns.size() == 0) {
            if (qparams != null && qparams.size() == cols.length) {
                for (int i = 0; i < cols.length; i++) {
                    QueryParameter qp = qparams.get(i);
                    ColumnInfo col = cols[i];
                    colMap.put(col.getColumnName().toLowerCase(),
                            new ColumnReference(col.getColumnName(), new ValueExpression(new Literal(qp.getType(), qp.getValue(), null))));
                }
            } else {
                // With several VALUES rows, each row overwrites the map, so the values of the last
                // row remain.
                NodeList<Expression[]> data = values.getRows();
                if (data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        Expression[] record = data.get(i);
                        for (int j = 0; j < cols.length; j++) {
                            colMap.put(cols[j].getColumnName().toLowerCase(),
                                    new ColumnReference(cols[j].getColumnName(), record[j]));
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < columns.size(); i++) {
                ColumnNode col = columns.get(i);
                String colName = col.getName().toLowerCase();
                // A parameter column is replaced by its literal value under the lower-cased name.
                if (col.isParameter()) {
                    colMap.put(colName, new ColumnReference(colName, new ValueExpression(col
                            .getParameter().getLiteral())));
                } else {
                    colMap.put(colName, col);
                }
            }
        }
        for (int i = 0; i < cols.length; i++) {
            String colName = cols[i].getColumnName().toLowerCase();
            if (colMap.containsKey(colName)) {
                newColumns.add(colMap.get(colName));
            } else {
                newColumns.add(new ColumnReference(cols[i].getColumnName(), new ValueExpression(
                        new Literal(ValueType.NULL, "NULL"))));
            }
        }
        return newColumns;
    }

    private static QueryStatement tryNativeQuery(ConnectionProperties cp, StatementRequest st) throws Exception {
        // Only a SELECT whose source is a table function named NativeQuery, ignoring case, is
        // handled; anything else returns null so a regular statement is built.
        if (st.getStatement() == null || st.getStatement().getSelect()==null) {
            return null;
        }
        SelectNode stmt =st.getStatement().getSelect();
        if (stmt.getTable() == null || !stmt.getTable().isFunction()) {
            return null;
        }
        TableReference table = stmt.getTable();
        if (!Util.equalsIgnoreCase("NativeQuery", table.getName())) {
            return null;
        }
        // Only SELECT * with no WHERE, GROUP BY, joins, ORDER BY, LIMIT or OFFSET is accepted. Any
        // other use of NativeQuery throws.
        if (stmt.getColumns().size() == 1
                && stmt.getColumns().get(0) instanceof WildcardColumn
                && stmt.getCriteria() == null
                && (stmt.getGroupBy() == null || stmt.getGroupBy().size() == 0)
                && (stmt.getJoins() == null || stmt.getJoins().size() == 0)
                && (stmt.getOrderBy() == null || stmt.getOrderBy().size() == 0)
                && stmt.getLimit() == null && stmt.getOffset() == null) {
            SqlStatement actualQuery = null;
            // The first argument is either an embedded query, used directly, or an expression
            // whose string value is parsed as SQL.
            if (table.getFunction().getArguments().get(0) instanceof QueryArgument) {
                QueryArgument pa = (QueryArgument) table.getFunction().getArguments().get(0);
                Expression scalar = pa.getQuery();
                actualQuery = new SqlStatement(scalar);
            } else {
                Expression xp = (Expression) table.getFunction().getArguments().get(0);
                String queryStr = xp.getValue().asString("");
                actualQuery = SqlStatement.parse(queryStr);
            }
            StatementRequest actualStatement = new StatementRequest(actualQuery, st.getParameters(),
                    st.getOptions(), st.getContext());
            HiveStatement ns = new HiveStatement(cp, actualStatement);
            // Marking the statement native makes executeStatement send it as text with parameters
            // substituted.
            ns.setNativeQuery(true);

            return ns;
        } else {
            throw ErrorFactory.create("NativeQuery",
                    "The query cannot be executed. When NativeQuery is used, only SELECT * FROM NativeQuery() is allowed.",
                    new Object[0]);
        }
    }
    private void cleanupOperation(OperationHandle opHandle, ThriftConnection connection, HiveConnectionConfig config, Exception cause) throws Exception {
        // With a handle, the operation is cancelled and then closed, and errors from either call
        // are ignored so the original error is what the caller throws. With no handle, a transport
        // failure closes the session, ignoring errors, and then closes the transport and opens a
        // new session, so the connection can be used again.
        if (opHandle != null) {
            Object localLock = connection.getLock();
            try {
                synchronized (localLock) {
                    connection.client.cancelOperation(new CancelOperationRequest(opHandle));
                }
            } catch (Exception ex) {
            }
            try {
                synchronized (localLock) {
                    connection.client.closeOperation(new CloseOperationRequest(opHandle));
                }
            } catch (Exception ex) {
            }
        } else if(cause instanceof TransportException){
            try{
                closeSession(connection,config);
            }catch (Exception ex){}
            connection.transport.close();
            openSession(connection,config);
        }
    }

    // Doubles backticks so a name can be placed inside a backtick-quoted identifier.
    private static String escapeBackticks(String name) {
        return name == null ? null : name.replace("`", "``");
    }

    /**
     * Replaces an ORDER BY column reference with the select-list column it names, keeping
     * direction, null ordering and position.
     */
    class ColumnRefResolver extends NodeRewriter{
        @Override
        protected OrderItem resolveColumn(OrderItem c) throws Exception{
            NodeList<ColumnNode> selects=select.getColumns();
            Expression expr=c.getExpression();
            if(!(expr instanceof ColumnReference)) return c;

            int found=-1;
            ColumnReference col=(ColumnReference)expr;
            for(int k=0;k<selects.size();k++){
                String tableName=null;
                TableReference t=selects.get(k).getTable();
                if(t!=null){
                    tableName=t.getName();
                }
                String name=selects.get(k).getName();
                // When both sides carry a table name, table and column must both match, ignoring
                // case; otherwise the column name alone decides. The first match wins, and
                // non-column expressions or unmatched references are returned unchanged.
                if (!(tableName == null || col.getTable() == null)) {
                    if(Util.equalsIgnoreCase(tableName, col.getTableName()) && Util.equalsIgnoreCase(name, col.getName())) {
                        found=k;
                    }
                }else{
                    if(Util.equalsIgnoreCase(name, col.getName())){
                        found=k;
                    }
                }
                if(found!=-1) break;
            }
            if(found!=-1) {
                return new OrderItem(selects.get(found), c.getDirection(), c.getNullOrdering(), c.getPosition());
            }
            return c;
        }
    }



    /**
     * TableDescriber backed by a DESC statement. getColumnCount runs the statement and caches the
     * result in descr, and getDescriptor reads that cache, so the count must be requested first
     * for each table.
     */
    class DescribeQueryAdapter extends TableDescriber{
        private ThriftConnection connection;
        private HiveConnectionConfig config;
        private ColumnDescriptor descr= null;
        private TypeMapper tInfo;
        /**
         * The outer connection object, so the DESC statement runs through its executeQuery and its
         * locking.
         */
        private HiveDatabaseConnection owner;
        public DescribeQueryAdapter(ThriftConnection connection,HiveConnectionConfig config, TypeMapper tInfo, HiveDatabaseConnection owner){
            this.connection = connection;
            this.config = config;
            this.tInfo = tInfo;
            this.owner = owner;
        }

        @Override
        protected int getColumnCount(TableReference table){
            // A failing DESC reports 0 columns instead of throwing.
            try {
                descr = describeColumns(table);
            } catch (Exception ex) {
                return 0;
            }
            return descr.size();
        }
        @Override
        protected ColumnDescriptor getDescriptor(TableReference table, int col) {
            return descr.get(col);
        }

        private ColumnDescriptor describeColumns(TableReference table) throws Exception {
            String tableName = table.getName();
            String database = table.getSchema();
            String sql;

            StringBuilder query = new StringBuilder();
            // The database, when given, and the table are each backtick-quoted with inner
            // backticks doubled, for example DESC `db`.`t`.
            query.append("DESC ");
            if (!Util.isNullOrEmpty(database)) {
                query.append("`").append(escapeBackticks(database)).append("`.");
            }

            query.append("`").append(escapeBackticks(tableName)).append("`");
            sql = query.toString();

            descr = ColumnDescriptor.forTable(tableName);

            DataResultSet rs = owner.executeQuery(connection, config, sql);
            try {
                while (rs.next()) {
                    String colName = (String) rs.getValue(0, Types.VARCHAR);
                    String typeText = (String) rs.getValue(1, Types.VARCHAR);
                    String remarks = (String) rs.getValue(2, Types.VARCHAR);
                    // Reading stops at the partition section header. Blank separator rows and rows
                    // without a type are skipped.
                    if (Util.equalsIgnoreCase(colName, "# Partition Information")
                            || Util.equalsIgnoreCase(colName, "# Partitioning")) {
                        break;
                    }
                    if (Util.isNullOrEmpty(colName) || Util.isNullOrEmpty(typeText)) {
                        continue;
                    }

                    ColumnDescriptor colDesc = DescribeParser.parse(colName, typeText, remarks, table, tInfo);
                    // A type the parser cannot resolve is reported as the string SQL type, with
                    // the original type text kept as displayDataType.
                    if (colDesc.isResolved()) {
                        descr.add(colDesc);
                    } else {
                        int type = HiveTypes.toSqlType("string");
                        Hashtable<String, Object> additionalProperties = null;
                        String dataElemName = colDesc.getTypeName();
                        if (!Util.isNullOrEmpty(dataElemName)) {
                            additionalProperties = new Hashtable<String, Object>();
                            additionalProperties.put("displayDataType", dataElemName);
                        }
                        TypeDescriptor typeInfo = tInfo.resolve(type, null, null, null);
                        descr.add(ColumnDescriptor.forColumn(colName, new ColumnInfo(0, table.getCatalog(), table.getSchema(),
                                tableName, colName, type, typeInfo.length,
                                typeInfo.precision, typeInfo.scale, false, true, false, true, false,
                                false, false, remarks, null, additionalProperties)));
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }

            return descr;
        }
    }

    /**
     * Reads and discards every row and then closes the result set, even if reading fails. connect
     * uses it for SET and USE.
     */
    private void drainResultSet(DataResultSet rs) throws Exception {
        try {
            while (rs.next()) {
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }
    /**
     * Collects the rows of one statement into size-limited chunks of SQL text with their global
     * row ranges, then supplies them to executeBatch either as full statements or as lines of an
     * upload file.
     */
    class BatchUploader {
        private SqlStatement statement;
        private StringBuilder buffer;
        private LinkedList<BatchChunk> chunks;
        private HiveConnectionConfig config;
        private ConnectionProperties props;
        private ColumnInfo[] columns;
        private QueryGenerator queryBuilder;
        private ThriftConnection connection;
        private String tempFileName;
        private String localPath;
        private String dbfsPath;
        private RandomAccessFile tempFile;
        /**
         * True only for upload uploaders of INSERT rows without the STACK form; rows are then
         * separated by newlines instead of commas.
         */
        private boolean multiLine;
        /**
         * Set for DELETE rows: conditions are joined with OR under a WHERE head instead of being
         * written as values.
         */
        private boolean orMode = false;
        /**
         * First global row of the open chunk, -1 before any row; rowEnd is one past the latest
         * row.
         */
        private int rowStart = -1;
        private int rowEnd;

        public BatchUploader(SqlStatement statement, ConnectionProperties props, HiveConnectionConfig config, ThriftConnection connection, boolean multiLine) {
            this.statement = statement;
            this.config = config;
            this.props = props;
            buffer = new StringBuilder();
            chunks = new LinkedList<BatchChunk>();
            this.connection = connection;
            queryBuilder = new QueryGenerator(connection);
            GeneratorOptions opt = QueryGenerator.Dialect.createOptions();
            opt.setInlineLiterals(true);

            queryBuilder.setOptions(opt);
            // Only rows that go to the upload file are written one per line.
            this.multiLine = multiLine && statement.getType() != StatementType.DELETE && !config.useInsertSelectSyntax;
        }

        public boolean useInsertSelect() {
            return config.useInsertSelectSyntax;
        }

        /**
         * Asks the server's file store to create /FileStore/shared_uploads/<user>, sending the
         * configured password as a bearer token. A failure is only logged at level 3.
         */
        public void createUploadDir() {
            try {
                HttpRequestSettings request = new HttpRequestSettings();
                request.setPoolKey("testPoolKey");
                request.setHttpVersion("1.1");
                request.setUrl("https://" + config.server + "/api/2.0/dbfs/mkdirs");
                request.setAuthorization("Bearer " + config.password);
                request.setContentType("application/json");
                request.setAccept("*/*");
                request.addHeader("Accept-Encoding", "gzip, deflate, br");
                request.setLogger(props.getLogger());

                HttpRequestClient httpClient = new HttpRequestClient(request, true);
                String uploadPath = "{\"path\":\"/FileStore/shared_uploads/" + config.user + "\"}";
                httpClient.setBody(uploadPath);

                httpClient.execute();
            } catch (Exception ex) {
                props.getLogger().log(3, LogCategory.ROOT, "Error to make upload dir");
            }
        }

        /**
         * Names the file tempUploadFile followed by the millisecond clock and .csv. The file goes
         * in the local temp directory, and the remote path uses the same name under the user's
         * upload directory.
         */
        public void openTempFile() throws Exception {
            tempFileName = "tempUploadFile" + System.currentTimeMillis() + ".csv";
            String tempDir = Util.getTempDirectory();
            localPath = Util.joinPath(tempDir, this.tempFileName);
            dbfsPath = "/FileStore/shared_uploads/" + this.config.user + "/" + this.tempFileName;

            tempFile = new RandomAccessFile(localPath, "rw");
        }

        /**
         * Writes the text bytes at the current file position; the file is opened read-write and
         * written from the start.
         */
        public void writeLine(String line) throws Exception {
            tempFile.write(Util.toBytes(line));
        }

        public void closeTempFile() throws Exception {
            tempFile.close();
        }

        /**
         * Sends the local file and remote path as a multipart request to the file store's put
         * endpoint.
         */
        public boolean uploadFile() throws Exception {
            HttpRequestSettings request = new HttpRequestSettings();
            request.setPoolKey("testPoolKey");
            request.setHttpVersion("1.1");
            request.setUrl("https://" + config.server + "/api/2.0/dbfs/put");
            request.setAuthorization("Bearer " + config.password);
            request.setContentType("multipart/form-data");
            request.setAccept("*/*");
            request.setLogger(props.getLogger());
            request.addHeader("Accept-Encoding", "gzip, deflate, br");
            request.addHeader("Connection", "keepalive");

            HttpRequestClient httpClient = new HttpRequestClient(request, true);
            httpClient.addFormField("path", dbfsPath);
            httpClient.addFile("contents", localPath);

            Exception lastError = null;
            int interval = RetrySettings.getRetryInterval(props);
            int retryTimes = RetrySettings.getRetryCount(props);
            int retryCount = 0;
            // Recoverable errors, thrown directly or found in the cause chain, are retried after
            // the interval, or after the server's retry-after value when one is given. With a
            // retry count of 3, attempts 1 to 3 are retried and the fourth failure is thrown.
            // Other errors are thrown at once, so the method never returns false.
            while (true) {
                RecoverableException recoverable = null;
                try {
                    retryCount += 1;
                    httpClient.executeMultipart();
                } catch (ProviderException ex) {
                    if (ex instanceof RecoverableException) {
                        recoverable = (RecoverableException) ex;
                    } else {
                        if (Util.hasCause(ex, RecoverableException.class)) {
                            Throwable cause = ex.getCause();
                            while (cause != null) {
                                if (cause instanceof RecoverableException) {
                                    recoverable = (RecoverableException) cause;
                                    break;
                                }
                                cause = cause.getCause();
                            }
                        }
                    }

                    if (recoverable == null) {
                        lastError = ex;
                        break;
                    }
                    if (retryCount > retryTimes) {
                        lastError = recoverable;
                        break;
                    }
                    if (recoverable.getRetryAfter() > 0) {
                        interval = recoverable.getRetryAfter();
                    }
                    if (props.getLogger() != null) {
                        props.getLogger().log(1, LogCategory.ROOT.child("ProviderDV"),
                                MessageFormatter.format("Retrying the request attempt number [{0}] after finding error: {1}",
                                        retryCount, Util.getErrorMessage(recoverable)));
                    }
                    try {
                        Thread.sleep(interval);
                        continue;
                    } catch (InterruptedException iex) {
                        continue;
                    }
                } catch (Exception ex) {
                    lastError = ex;
                }

                break;
            }

            if (lastError != null) {
                throw lastError;
            }
            return true;
        }

        /**
         * Loads the uploaded file into the statement's table with LOAD DATA LOCAL INPATH
         * 'dbfs:<path>'. A failing status throws, and executeBatch then deletes the uploaded copy.
         */
        public void loadDataIntoTable(ThriftConnection conn) throws Exception {
            String tableName = statement.getNode().getTableName();
            String sql = "LOAD DATA LOCAL INPATH 'dbfs:" + dbfsPath + "'" + " INTO TABLE " + tableName + ";";
            Object localLock = conn.getLock();
            ExecuteStatementRequest exReq = new ExecuteStatementRequest(conn.sessionHandle, sql);
            ExecuteStatementResponse exResp;
            synchronized (localLock) {
                exResp = conn.client.executeStatement(exReq);
            }
            checkStatus(exResp.getStatus(), config);

            GetOperationStatusResponse resp;
            // LOAD DATA is submitted without runAsync, so the reply comes once it has finished. The
            // status is read once and its return code checked, and the operation is then closed.
            GetOperationStatusRequest req = new GetOperationStatusRequest(exResp.operationHandle);
            synchronized (localLock) {
                resp = conn.client.getOperationStatus(req);
            }
            checkStatus(resp.getStatus(), config);
            synchronized (localLock) {
                conn.client.closeOperation(new CloseOperationRequest(exResp.operationHandle));
            }
        }

        /**
         * Deletes the remote copy recursively; a failure is only logged.
         */
        public void deleteUploadFile() {
            try {
                HttpRequestSettings request = new HttpRequestSettings();
                request.setPoolKey("testPoolKey");
                request.setHttpVersion("1.1");
                request.setUrl("https://" + config.server + "/api/2.0/dbfs/delete");
                request.setAuthorization("Bearer " + config.password);
                request.setContentType("application/json");
                request.setAccept("*/*");
                request.setLogger(props.getLogger());
                request.addHeader("Accept-Encoding", "gzip, deflate, br");

                HttpRequestClient httpClient = new HttpRequestClient(request, true);
                String uploadPath = "{\"path\":\"" + dbfsPath + "\",\"recursive\":true}";
                httpClient.setBody(uploadPath);

                httpClient.execute();
            } catch (Exception ex) {
                props.getLogger().log(3, LogCategory.ROOT, "Error to delete upload file");
            }
        }

        /**
         * Removes the local temp file at localPath.
         */
        public void deleteTempFile() {
            Util.deleteFile(localPath);
        }

        public SqlStatement getStatement() {
            return statement;
        }

        public void addRow(int rowIndex, QueryParameters qp) throws Exception {
            // The first row fixes rowStart, and rowEnd always moves to just past the latest row;
            // for example, rows 4, 5 and 6 give rowStart 4 and rowEnd 7.
            if (rowStart < 0) {
                rowStart = rowIndex;
            }
            rowEnd = rowIndex + 1;
            // The table's columns are fetched once per uploader, on its first row, and fix the
            // order of values in every row.
            if (columns == null) {
                TableReference tableInfo = statement.getNode().getTable();
                columns = HiveUtil.getTableColumns(props, tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getName());
            }
            // The size limit is checked before the new row is appended, so a chunk can exceed
            // maxSqlLength by one row's text. When the limit is passed, rows rowStart up to but
            // not including rowIndex become a finished chunk, and the new row starts an empty
            // buffer with no leading separator.
            if (buffer.length() > config.maxSqlLength) {
                Integer[] range = {rowStart, rowIndex};

                this.chunks.addLast(new BatchChunk(buffer, range));

                rowStart = rowIndex;
                buffer = new StringBuilder();
            } else if (buffer.length() > 0) {
                if (!multiLine) {
                    if (orMode) {
                        buffer.append(" OR ");
                    } else {
                        buffer.append(", ");
                    }
                } else {
                    buffer.append("\n");
                }
            }
            if (orMode) {
                appendColumnList(statement, queryBuilder, qp, buffer, connection.dataContext.getMetadataCache());
            } else {
                appendSelectClause(statement, columns, queryBuilder, qp, buffer, config, multiLine, connection.dataContext.getMetadataCache());
            }
        }

        /**
         * This closes the open buffer as the last chunk, with an end-exclusive range that ends
         * after this uploader's own last row.
         */
        public void endChunk(int rowCount) {
            this.chunks.addLast(new BatchChunk(buffer, new Integer[]{rowStart, rowEnd}));
            buffer = new StringBuilder();
        }

        public boolean hasPendingChunks() {
            return chunks.size() > 0;
        }

        /**
         * Removes the oldest chunk. For statements it prepends the DELETE or INSERT head, and in
         * the STACK form the row count is the range size, so range {3, 7} gives STACK (4, ...).
         * For the upload path only the row text is written.
         */
        public Integer[] drainChunk(StringBuilder queryStr, boolean useUploadApi) throws Exception {
            BatchChunk chunk = chunks.poll();
            Integer[] range = chunk.range;
            if (!useUploadApi) {
                if (orMode) {
                    appendWherePrefix(statement, queryStr, connection);
                } else {
                    appendValuesPrefix(statement, config, queryStr, connection);
                }
                if (config.useInsertSelectSyntax && !orMode) {
                    queryStr.append("( SELECT STACK (").append(chunk.range[1] - chunk.range[0]).append(", ")
                            .append(chunk.text.toString()).append(")) AS T");
                } else {
                    queryStr.append(chunk.text.toString());
                }
            } else {
                queryStr.append(chunk.text.toString());
            }
            return range;
        }

        public void setOrMode(boolean orMode) {
            this.orMode = orMode;
        }
    }
    /**
     * A finished piece of batch text with its end-exclusive global row range {start, end}. It
     * holds the given StringBuilder, and addRow and endChunk start a fresh buffer afterwards.
     */
    class BatchChunk {
        public Integer[] range;
        public StringBuilder text;
        public BatchChunk(StringBuilder buffer, Integer[] range) {
            this.range = range;
            text = buffer;
        }
    }
}
