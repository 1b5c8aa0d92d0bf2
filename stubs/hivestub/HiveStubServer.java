/*
 * Stand-in for a HiveServer2 / Databricks SQL endpoint, which cannot be had here. It serves the
 * TCLIService calls this project makes over a binary Thrift socket (NOSASL or SASL PLAIN) and hands
 * every statement and metadata call to an in-memory H2 database, carrying out on H2 the few Hive
 * statements H2 lacks. Start: HiveStubServer port=10000 [auth=PLAIN|NOSASL] [user=u password=p]
 * [dbmsName=...] [dbmsVersion=...] [protocol=<max TProtocolVersion value>]. With keystore=<PKCS12
 * file> and keystorePassword, the binary port speaks TLS; with httpPort, an HTTP(S) listener serves
 * Thrift at /cliservice (Basic credentials under PLAIN) and the file API under /api/2.0/dbfs/
 * (mkdirs, put, delete; Bearer token = password), whose files LOAD DATA reads; busyPuts=n answers
 * the next n puts with 503 and Retry-After: 1. With principal=<service principal> and keytab=<file>,
 * the binary port speaks SASL GSSAPI (Kerberos) instead.
 */
package hivestub;

import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Base64;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HiveStubServer implements TCLIService.Iface {
    public final Map<String, String> options = new HashMap<String, String>();
    private final String jdbcUrl = "jdbc:h2:mem:hive" + UUID.randomUUID() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private final Map<THandleIdentifier, Session> sessions = new ConcurrentHashMap<THandleIdentifier, Session>();
    private final Map<THandleIdentifier, Operation> operations = new ConcurrentHashMap<THandleIdentifier, Operation>();
    private final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private Connection keeper;
    private HttpServer http;
    private TServer server;
    private Thread serving;
    private ServerSocket socket;

    static class Session {
        Connection conn;
        TProtocolVersion version;
        Map<String, String> conf = new ConcurrentHashMap<String, String>();
    }

    static class Operation {
        Session session;
        volatile TOperationState state = TOperationState.RUNNING_STATE;
        volatile String error;
        Future<?> task;
        List<String> names = new ArrayList<String>();
        List<TTypeId> types = new ArrayList<TTypeId>();
        List<Object[]> rows;
        int cursor;
    }

    public HiveStubServer(String... args) {
        for (String a : args) {
            int eq = a.indexOf('=');
            options.put(a.substring(0, eq), a.substring(eq + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        HiveStubServer s = new HiveStubServer(args);
        s.start();
        System.out.println("Listening on port " + s.getPort());
        Thread.currentThread().join();
    }

    public String option(String name, String def) {
        String v = options.get(name);
        return v == null ? def : v;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() throws Exception {
        keeper = DriverManager.getConnection(jdbcUrl);
        SSLContext tls = null;
        if (options.containsKey("keystore")) {
            char[] pass = option("keystorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(options.get("keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        int port = Integer.parseInt(option("port", "0"));
        socket = tls == null ? new ServerSocket(port) : tls.getServerSocketFactory().createServerSocket(port);
        if (options.containsKey("httpPort")) {
            InetSocketAddress at = new InetSocketAddress("localhost", Integer.parseInt(options.get("httpPort")));
            http = tls == null ? HttpServer.create(at, 0) : HttpsServer.create(at, 0);
            if (tls != null) {
                ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(tls));
            }
            TCLIService.Processor<HiveStubServer> processor = new TCLIService.Processor<HiveStubServer>(this);
            http.createContext("/" + option("httpPath", "cliservice"), ex -> serveThrift(processor, ex));
            http.createContext("/api/2.0/dbfs/", this::serveFiles);
            http.start();
        }
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(socket))
                .processor(new TCLIService.Processor<HiveStubServer>(this))
                .protocolFactory(new TBinaryProtocol.Factory()).stopTimeoutVal(0);
        if (options.containsKey("principal")) {
            String[] spn = options.get("principal").split("[/@]");
            Subject service = kerberosLogin(options.get("principal"), options.get("keytab"));
            TSaslServerTransport.Factory gss = new TSaslServerTransport.Factory();
            gss.addServerDefinition("GSSAPI", spn[0], spn[1], Collections.singletonMap(Sasl.QOP, "auth,auth-int,auth-conf"), callbacks -> {
                for (javax.security.auth.callback.Callback cb : callbacks) {
                    if (cb instanceof AuthorizeCallback) {
                        ((AuthorizeCallback) cb).setAuthorized(true);
                    }
                }
            });
            args.transportFactory(new TTransportFactory() {
                @Override
                public TTransport getTransport(TTransport t) throws TTransportException {
                    try {
                        return Subject.doAs(service, (PrivilegedExceptionAction<TTransport>) () -> gss.getTransport(t));
                    } catch (PrivilegedActionException ex) {
                        throw new TTransportException(ex.getException());
                    }
                }
            });
        } else if (!option("auth", "PLAIN").equalsIgnoreCase("NOSASL")) {
            Security.addProvider(new PlainProvider());
            TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
            Map<String, String> props = new HashMap<String, String>();
            props.put("user", option("user", "anonymous"));
            props.put("password", option("password", "anonymous"));
            sasl.addServerDefinition("PLAIN", "hive", "localhost", props, null);
            args.transportFactory(sasl);
        }
        server = new TThreadPoolServer(args);
        serving = new Thread(server::serve);
        serving.setDaemon(true);
        serving.start();
        while (!server.isServing()) {
            Thread.sleep(10);
        }
    }

    // Logs the service in from its keytab, as the acceptor of GSSAPI negotiations.
    private static Subject kerberosLogin(String principal, String keytab) throws Exception {
        Map<String, String> o = new HashMap<String, String>();
        o.put("principal", principal);
        o.put("useKeyTab", "true");
        o.put("keyTab", keytab);
        o.put("storeKey", "true");
        o.put("doNotPrompt", "true");
        o.put("isInitiator", "false");
        o.put("refreshKrb5Config", "true");
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, o);
        LoginContext login = new LoginContext("HiveStub", null, null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        });
        login.login();
        return login.getSubject();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    private void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private void serveThrift(TCLIService.Processor<HiveStubServer> processor, HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((option("user", "anonymous") + ":" + option("password", "anonymous")).getBytes(StandardCharsets.UTF_8));
        if (!option("auth", "PLAIN").equalsIgnoreCase("NOSASL") && !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, new byte[0]);
            return;
        }
        try {
            TMemoryBuffer out = new TMemoryBuffer(1024);
            processor.process(new TBinaryProtocol(new TMemoryInputTransport(ex.getRequestBody().readAllBytes())), new TBinaryProtocol(out));
            reply(ex, 200, java.util.Arrays.copyOf(out.getArray(), out.length()));
        } catch (TException e) {
            reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFiles(HttpExchange ex) throws IOException {
        if (!("Bearer " + option("password", "anonymous")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 403, "Invalid access token.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String call = ex.getRequestURI().getPath().substring("/api/2.0/dbfs/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (call.equals("put")) {
            int busy = Integer.parseInt(option("busyPuts", "0"));
            if (busy > 0) {
                options.put("busyPuts", String.valueOf(busy - 1));
                ex.getResponseHeaders().add("Retry-After", "1");
                reply(ex, 503, "Busy".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            String path = null;
            byte[] contents = null;
            for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) {
                    continue;
                }
                String value = part.substring(head + 4, part.length() - 2);
                if (part.substring(0, head).contains("name=\"path\"")) {
                    path = value;
                } else {
                    contents = value.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            files.put(path, contents);
        } else if (call.equals("delete")) {
            files.remove(jsonPath(body));
        } else if (!call.equals("mkdirs")) {
            reply(ex, 404, new byte[0]);
            return;
        }
        reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static String jsonPath(String json) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    public void stop() throws Exception {
        if (http != null) {
            http.stop(0);
        }
        server.stop();
        // The listening socket is gone only once the accepting thread has returned.
        serving.join();
        keeper.close();
    }

    // Drops every session, as a restarted server would.
    public void forgetSessions() {
        sessions.clear();
    }

    public int sessionCount() {
        return sessions.size();
    }

    public int operationCount() {
        return operations.size();
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(String message) {
        TStatus st = new TStatus(TStatusCode.ERROR_STATUS);
        st.setErrorMessage(message);
        return st;
    }

    private static THandleIdentifier newId() {
        UUID u = UUID.randomUUID();
        ByteBuffer b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        return new THandleIdentifier(ByteBuffer.wrap(b.array()), ByteBuffer.wrap(new byte[16]));
    }

    private Session session(TSessionHandle h) throws StubError {
        Session s = h == null ? null : sessions.get(h.getSessionId());
        if (s == null) {
            throw new StubError("Invalid SessionHandle: the session does not exist.");
        }
        return s;
    }

    private Operation operation(TOperationHandle h) throws StubError {
        Operation op = h == null ? null : operations.get(h.getOperationId());
        if (op == null) {
            throw new StubError("Invalid OperationHandle: the operation does not exist.");
        }
        return op;
    }

    static class StubError extends Exception {
        StubError(String message) {
            super(message);
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) {
        try {
            Session s = new Session();
            s.conn = DriverManager.getConnection(jdbcUrl);
            int max = Integer.parseInt(option("protocol", String.valueOf(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10.getValue())));
            s.version = TProtocolVersion.findByValue(Math.min(max, req.getClient_protocol().getValue()));
            if (req.getConfiguration() != null) {
                s.conf.putAll(req.getConfiguration());
            }
            THandleIdentifier id = newId();
            sessions.put(id, s);
            TOpenSessionResp resp = new TOpenSessionResp(ok(), s.version);
            resp.setSessionHandle(new TSessionHandle(id));
            return resp;
        } catch (Exception ex) {
            return new TOpenSessionResp(error(ex.getMessage()), req.getClient_protocol());
        }
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) {
        Session s = sessions.remove(req.getSessionHandle().getSessionId());
        if (s == null) {
            return new TCloseSessionResp(error("Invalid SessionHandle: the session does not exist."));
        }
        try {
            s.conn.close();
        } catch (Exception ignored) {
        }
        return new TCloseSessionResp(ok());
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) {
        try {
            session(req.getSessionHandle());
            String value = req.getInfoType() == TGetInfoType.CLI_DBMS_NAME ? option("dbmsName", "Apache Hive")
                    : req.getInfoType() == TGetInfoType.CLI_DBMS_VER ? option("dbmsVersion", "3.1.3") : "";
            return new TGetInfoResp(ok(), TGetInfoValue.stringValue(value));
        } catch (StubError ex) {
            return new TGetInfoResp(error(ex.getMessage()), TGetInfoValue.stringValue(""));
        }
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
        TExecuteStatementResp resp = new TExecuteStatementResp();
        try {
            Session s = session(req.getSessionHandle());
            Operation op = new Operation();
            op.session = s;
            String sql = req.getStatement();
            if (req.isRunAsync()) {
                op.task = background.submit(() -> run(op, sql));
            } else {
                run(op, sql);
                if (op.state == TOperationState.ERROR_STATE) {
                    resp.setStatus(error(op.error));
                    return resp;
                }
            }
            resp.setStatus(ok());
            resp.setOperationHandle(register(op, !isCommand(sql)));
        } catch (StubError ex) {
            resp.setStatus(error(ex.getMessage()));
        }
        return resp;
    }

    private TOperationHandle register(Operation op, boolean hasResultSet) {
        THandleIdentifier id = newId();
        operations.put(id, op);
        TOperationHandle h = new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, hasResultSet);
        return h;
    }

    // Statements that give no result set, as Hive answers them.
    private static boolean isCommand(String sql) {
        String s = sql.trim().toLowerCase();
        return s.matches("(?s)(set\\s+[^=]+=.*|use\\s.*|insert\\s.*|delete\\s.*|update\\s.*|create\\s.*|drop\\s.*|alter\\s.*|load\\s.*|grant\\s.*|revoke\\s.*)");
    }

    private void run(Operation op, String sql) {
        try {
            Object[][] rows = hive(op, sql.trim().replaceAll(";\\s*$", ""));
            if (rows == null) {
                try (Statement st = op.session.conn.createStatement()) {
                    if (st.execute(toH2(sql.trim().replaceAll(";\\s*$", "")))) {
                        read(op, st.getResultSet());
                    }
                }
            }
            if (op.state == TOperationState.RUNNING_STATE) {
                op.state = TOperationState.FINISHED_STATE;
            }
        } catch (Exception ex) {
            op.error = ex.getMessage();
            op.state = TOperationState.ERROR_STATE;
        }
    }

    /**
     * Carries out the Hive statements H2 has no form for. Returns null when the statement is
     * plain SQL for H2.
     */
    protected Object[][] hive(Operation op, String sql) throws Exception {
        String lower = sql.toLowerCase();
        if (lower.matches("(?s)set\\s+[^=]+=.*")) {
            int eq = sql.indexOf('=');
            op.session.conf.put(sql.substring(3, eq).trim(), sql.substring(eq + 1).trim());
            return new Object[0][];
        } else if (lower.matches("set\\s+\\S+")) {
            String key = sql.substring(3).trim();
            String v = op.session.conf.get(key);
            return rows(op, new String[]{"set"}, new TTypeId[]{TTypeId.STRING_TYPE},
                    new Object[][]{{key + "=" + (v == null ? "<undefined>" : v)}});
        } else if (lower.startsWith("use ")) {
            op.session.conn.setSchema(unquote(sql.substring(4).trim()));
            return new Object[0][];
        } else if (lower.matches("(?s)insert into .+ select t\\.\\* from \\( select stack \\(.*\\)\\) as t")) {
            return stack(op, sql);
        } else if (lower.startsWith("load data local inpath 'dbfs:")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)load data local inpath 'dbfs:([^']*)' into table (.+)").matcher(sql);
            m.matches();
            byte[] data = files.get(m.group(1));
            if (data == null) {
                throw new StubError("Path does not exist: dbfs:" + m.group(1));
            }
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(m.group(2)).append(" VALUES ");
            int n = 0;
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    insert.append(n++ > 0 ? ", (" : "(").append(line).append(')');
                }
            }
            try (Statement st = op.session.conn.createStatement()) {
                st.execute(toH2(insert.toString()));
            }
            return new Object[0][];
        } else if (lower.equals("show databases")) {
            return table(op, op.session.conn.getMetaData().getSchemas(), new String[]{"database_name"}, "TABLE_SCHEM");
        } else if (lower.startsWith("show tables in ")) {
            List<String> n = names(sql.substring(15));
            return table(op, op.session.conn.getMetaData().getTables(null, n.get(0), "%", null),
                    new String[]{"database", "tableName", "isTemporary"}, "TABLE_SCHEM", "TABLE_NAME", null);
        } else if (lower.startsWith("show grants on table ")) {
            List<String> n = names(sql.substring(21));
            ResultSet rs = op.session.conn.getMetaData().getTablePrivileges(null, n.size() > 1 ? n.get(0) : null, n.get(n.size() - 1));
            List<Object[]> out = new ArrayList<Object[]>();
            while (rs.next()) {
                out.add(new Object[]{rs.getString("GRANTEE"), rs.getString("PRIVILEGE"), "TABLE", rs.getString("TABLE_SCHEM") + "." + rs.getString("TABLE_NAME")});
            }
            return rows(op, new String[]{"principal", "actionType", "objectType", "objectKey"},
                    new TTypeId[]{TTypeId.STRING_TYPE, TTypeId.STRING_TYPE, TTypeId.STRING_TYPE, TTypeId.STRING_TYPE}, out.toArray(new Object[0][]));
        } else if (lower.startsWith("desc ") || lower.startsWith("describe ")) {
            List<String> n = names(sql.substring(lower.indexOf(' ') + 1));
            ResultSet rs = op.session.conn.getMetaData().getColumns(null, n.size() > 1 ? n.get(0) : op.session.conn.getSchema(), n.get(n.size() - 1), null);
            List<Object[]> out = new ArrayList<Object[]>();
            while (rs.next()) {
                out.add(new Object[]{rs.getString("COLUMN_NAME"), hiveType(rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")), rs.getString("REMARKS")});
            }
            if (out.isEmpty()) {
                throw new StubError("Table or view not found: " + String.join(".", n));
            }
            return rows(op, new String[]{"col_name", "data_type", "comment"},
                    new TTypeId[]{TTypeId.STRING_TYPE, TTypeId.STRING_TYPE, TTypeId.STRING_TYPE}, out.toArray(new Object[0][]));
        }
        return null;
    }

    // INSERT ... SELECT T.* FROM ( SELECT STACK (n, v1, v2, ...)) AS T: n rows of the values in turn.
    private Object[][] stack(Operation op, String sql) throws Exception {
        int open = sql.toLowerCase().indexOf("stack (");
        List<String> values = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder item = new StringBuilder();
        for (int i = open + 7; i < sql.lastIndexOf("))"); i++) {
            char c = sql.charAt(i);
            if (quoted && c == '\\') {
                item.append(c).append(sql.charAt(++i));
                continue;
            }
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                values.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        values.add(item.toString().trim());
        int n = Integer.parseInt(values.remove(0));
        int width = values.size() / n;
        StringBuilder insert = new StringBuilder(sql.substring(0, sql.toLowerCase().indexOf(" select t.*"))).append(" VALUES ");
        for (int r = 0; r < n; r++) {
            insert.append(r > 0 ? ", (" : "(").append(String.join(", ", values.subList(r * width, r * width + width))).append(')');
        }
        try (Statement st = op.session.conn.createStatement()) {
            st.execute(toH2(insert.toString()));
        }
        return new Object[0][];
    }

    // The named columns of a JDBC result, under the given names; a null column gives false.
    protected Object[][] table(Operation op, ResultSet rs, String[] names, String... columns) throws Exception {
        List<Object[]> out = new ArrayList<Object[]>();
        while (rs.next()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i] == null ? "false" : rs.getString(columns[i]);
            }
            out.add(row);
        }
        TTypeId[] types = new TTypeId[names.length];
        java.util.Arrays.fill(types, TTypeId.STRING_TYPE);
        return rows(op, names, types, out.toArray(new Object[0][]));
    }

    // The parts of a name such as `db`.`t` or db.t, unquoted.
    protected static List<String> names(String text) {
        List<String> parts = new ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("`((?:[^`]|``)*)`|([^.`\\s]+)").matcher(text.trim());
        while (m.find()) {
            parts.add(m.group(1) != null ? m.group(1).replace("``", "`") : m.group(2));
        }
        return parts;
    }

    // H2's type as Hive spells it, for DESC.
    private static String hiveType(String h2, int size, int scale) {
        String t = h2.toUpperCase();
        if (t.endsWith(" ARRAY")) {
            return "array<" + hiveType(t.substring(0, t.length() - 6), 0, 0) + ">";
        }
        switch (t) {
            case "CHARACTER VARYING": return "varchar(" + size + ")";
            case "CHARACTER": return "char(" + size + ")";
            case "NUMERIC":
            case "DECIMAL": return "decimal(" + size + "," + scale + ")";
            case "INTEGER": return "int";
            case "DOUBLE PRECISION": return "double";
            case "REAL": return "float";
            case "CHARACTER LARGE OBJECT": return "string";
            case "BINARY VARYING": return "binary";
            default: return t.toLowerCase();
        }
    }

    protected Object[][] rows(Operation op, String[] names, TTypeId[] types, Object[][] rows) {
        Collections.addAll(op.names, names);
        Collections.addAll(op.types, types);
        op.rows = new ArrayList<Object[]>();
        Collections.addAll(op.rows, rows);
        return rows;
    }

    protected static String unquote(String name) {
        return name.startsWith("`") ? name.substring(1, name.length() - 1).replace("``", "`") : name;
    }

    // Hive writes quotes inside strings with a backslash; H2 doubles them.
    protected static String toH2(String sql) {
        StringBuilder sb = new StringBuilder();
        boolean inString = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (inString && c == '\\' && i + 1 < sql.length()) {
                char n = sql.charAt(++i);
                sb.append(n == '\'' ? "''" : String.valueOf(n));
                continue;
            }
            if (c == '\'') {
                inString = !inString;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    protected void read(Operation op, ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            op.names.add(md.getColumnLabel(i));
            op.types.add(typeOf(md.getColumnType(i)));
        }
        while (rs.next()) {
            Object[] row = new Object[op.names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(op.types.get(i), rs.getObject(i + 1));
            }
            rows.add(row);
        }
        op.rows = rows;
    }

    private static TTypeId typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN: return TTypeId.BOOLEAN_TYPE;
            case Types.TINYINT: return TTypeId.TINYINT_TYPE;
            case Types.SMALLINT: return TTypeId.SMALLINT_TYPE;
            case Types.INTEGER: return TTypeId.INT_TYPE;
            case Types.BIGINT: return TTypeId.BIGINT_TYPE;
            case Types.REAL:
            case Types.FLOAT: return TTypeId.FLOAT_TYPE;
            case Types.DOUBLE: return TTypeId.DOUBLE_TYPE;
            case Types.DECIMAL:
            case Types.NUMERIC: return TTypeId.DECIMAL_TYPE;
            case Types.DATE: return TTypeId.DATE_TYPE;
            case Types.TIMESTAMP: return TTypeId.TIMESTAMP_TYPE;
            case Types.BINARY:
            case Types.VARBINARY: return TTypeId.BINARY_TYPE;
            default: return TTypeId.STRING_TYPE;
        }
    }

    private static Object value(TTypeId type, Object v) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case BOOLEAN_TYPE: return v;
            case TINYINT_TYPE: return ((Number) v).byteValue();
            case SMALLINT_TYPE: return ((Number) v).shortValue();
            case INT_TYPE: return ((Number) v).intValue();
            case BIGINT_TYPE: return ((Number) v).longValue();
            case FLOAT_TYPE:
            case DOUBLE_TYPE: return ((Number) v).doubleValue();
            case BINARY_TYPE: return v;
            default: return v.toString();
        }
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
        try {
            Operation op = operation(req.getOperationHandle());
            TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
            resp.setOperationState(op.state);
            resp.setErrorMessage(op.error);
            return resp;
        } catch (StubError ex) {
            return new TGetOperationStatusResp(error(ex.getMessage()));
        }
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
        try {
            Operation op = operation(req.getOperationHandle());
            TTableSchema schema = new TTableSchema();
            for (int i = 0; i < op.names.size(); i++) {
                TTypeDesc type = new TTypeDesc();
                type.addToTypes(TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(op.types.get(i))));
                schema.addToColumns(new TColumnDesc(op.names.get(i), type, i + 1));
            }
            TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
            resp.setSchema(schema);
            return resp;
        } catch (StubError ex) {
            return new TGetResultSetMetadataResp(error(ex.getMessage()));
        }
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) {
        try {
            Operation op = operation(req.getOperationHandle());
            if (op.state != TOperationState.FINISHED_STATE || op.rows == null) {
                throw new StubError("The operation has no result to fetch.");
            }
            int end = (int) Math.min(op.rows.size(), op.cursor + req.getMaxRows());
            List<Object[]> page = op.rows.subList(op.cursor, end);
            op.cursor = end;
            TFetchResultsResp resp = new TFetchResultsResp(ok());
            resp.setResults(op.session.version.getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()
                    ? columnar(op.types, page) : rowBased(op.types, page));
            resp.setHasMoreRows(end < op.rows.size());
            return resp;
        } catch (StubError ex) {
            return new TFetchResultsResp(error(ex.getMessage()));
        }
    }

    private static TRowSet columnar(List<TTypeId> types, List<Object[]> page) {
        TRowSet set = new TRowSet(0, new ArrayList<TRow>());
        for (int c = 0; c < types.size(); c++) {
            BitSet nulls = new BitSet();
            List<Object> values = new ArrayList<Object>();
            for (int r = 0; r < page.size(); r++) {
                Object v = page.get(r)[c];
                nulls.set(r, v == null);
                values.add(v);
            }
            ByteBuffer nb = ByteBuffer.wrap(nulls.toByteArray());
            TColumn col;
            switch (types.get(c)) {
                case BOOLEAN_TYPE: col = TColumn.boolVal(new TBoolColumn(fill(values, false), nb)); break;
                case TINYINT_TYPE: col = TColumn.byteVal(new TByteColumn(fill(values, (byte) 0), nb)); break;
                case SMALLINT_TYPE: col = TColumn.i16Val(new TI16Column(fill(values, (short) 0), nb)); break;
                case INT_TYPE: col = TColumn.i32Val(new TI32Column(fill(values, 0), nb)); break;
                case BIGINT_TYPE: col = TColumn.i64Val(new TI64Column(fill(values, 0L), nb)); break;
                case FLOAT_TYPE:
                case DOUBLE_TYPE: col = TColumn.doubleVal(new TDoubleColumn(fill(values, 0.0), nb)); break;
                case BINARY_TYPE:
                    List<ByteBuffer> bins = new ArrayList<ByteBuffer>();
                    for (Object v : values) {
                        bins.add(ByteBuffer.wrap(v == null ? new byte[0] : (byte[]) v));
                    }
                    col = TColumn.binaryVal(new TBinaryColumn(bins, nb));
                    break;
                default: col = TColumn.stringVal(new TStringColumn(fill(values, ""), nb)); break;
            }
            set.addToColumns(col);
        }
        return set;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> fill(List<Object> values, T whenNull) {
        List<T> out = new ArrayList<T>();
        for (Object v : values) {
            out.add(v == null ? whenNull : (T) v);
        }
        return out;
    }

    private static TRowSet rowBased(List<TTypeId> types, List<Object[]> page) {
        TRowSet set = new TRowSet(0, new ArrayList<TRow>());
        for (Object[] row : page) {
            List<TColumnValue> vals = new ArrayList<TColumnValue>();
            for (int c = 0; c < row.length; c++) {
                Object v = row[c];
                TColumnValue cv;
                switch (types.get(c)) {
                    case BOOLEAN_TYPE: TBoolValue b = new TBoolValue(); if (v != null) b.setValue((Boolean) v); cv = TColumnValue.boolVal(b); break;
                    case TINYINT_TYPE: TByteValue y = new TByteValue(); if (v != null) y.setValue((Byte) v); cv = TColumnValue.byteVal(y); break;
                    case SMALLINT_TYPE: TI16Value s = new TI16Value(); if (v != null) s.setValue((Short) v); cv = TColumnValue.i16Val(s); break;
                    case INT_TYPE: TI32Value i = new TI32Value(); if (v != null) i.setValue((Integer) v); cv = TColumnValue.i32Val(i); break;
                    case BIGINT_TYPE: TI64Value l = new TI64Value(); if (v != null) l.setValue((Long) v); cv = TColumnValue.i64Val(l); break;
                    case FLOAT_TYPE:
                    case DOUBLE_TYPE: TDoubleValue d = new TDoubleValue(); if (v != null) d.setValue((Double) v); cv = TColumnValue.doubleVal(d); break;
                    default:
                        TStringValue t = new TStringValue();
                        if (v != null) t.setValue(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString());
                        cv = TColumnValue.stringVal(t);
                        break;
                }
                vals.add(cv);
            }
            set.addToRows(new TRow(vals));
        }
        return set;
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) {
        try {
            Operation op = operation(req.getOperationHandle());
            if (op.task != null) {
                op.task.cancel(true);
            }
            if (op.state == TOperationState.RUNNING_STATE) {
                op.state = TOperationState.CANCELED_STATE;
            }
            return new TCancelOperationResp(ok());
        } catch (StubError ex) {
            return new TCancelOperationResp(error(ex.getMessage()));
        }
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
        Operation op = operations.remove(req.getOperationHandle().getOperationId());
        if (op == null) {
            return new TCloseOperationResp(error("Invalid OperationHandle: the operation does not exist."));
        }
        if (op.task != null) {
            op.task.cancel(true);
        }
        op.state = TOperationState.CLOSED_STATE;
        return new TCloseOperationResp(ok());
    }

    interface MetaCall {
        ResultSet call(DatabaseMetaData md) throws Exception;
    }

    /**
     * Runs a metadata call on the session's H2 connection as a finished operation, under
     * HiveServer2's column names and table types. Returns the status and the handle.
     */
    private Object[] meta(TSessionHandle h, MetaCall call) {
        try {
            Operation op = new Operation();
            op.session = session(h);
            read(op, call.call(op.session.conn.getMetaData()));
            op.names.replaceAll(n -> n.equals("IS_AUTOINCREMENT") ? "IS_AUTO_INCREMENT" : n);
            int type = op.names.indexOf("TABLE_TYPE");
            int dataType = op.names.indexOf("DATA_TYPE");
            for (Object[] row : op.rows) {
                if (type >= 0 && "BASE TABLE".equals(row[type])) {
                    row[type] = "TABLE";
                }
                if (dataType >= 0 && Integer.valueOf(Types.NUMERIC).equals(row[dataType])) {
                    row[dataType] = Types.DECIMAL;
                }
            }
            op.state = TOperationState.FINISHED_STATE;
            return new Object[]{ok(), register(op, true)};
        } catch (Exception ex) {
            return new Object[]{error(ex.getMessage()), null};
        }
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) {
        Object[] r = meta(req.getSessionHandle(), md -> md.getSchemas(null, req.getSchemaName()));
        TGetSchemasResp resp = new TGetSchemasResp((TStatus) r[0]);
        resp.setOperationHandle((TOperationHandle) r[1]);
        return resp;
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) {
        String[] types = req.getTableTypes() == null ? null : req.getTableTypes().stream()
                .map(t -> t.equalsIgnoreCase("TABLE") ? "BASE TABLE" : t).toArray(String[]::new);
        Object[] r = meta(req.getSessionHandle(), md -> md.getTables(null, req.getSchemaName(), req.getTableName(), types));
        TGetTablesResp resp = new TGetTablesResp((TStatus) r[0]);
        resp.setOperationHandle((TOperationHandle) r[1]);
        return resp;
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) {
        Object[] r = meta(req.getSessionHandle(), md -> md.getColumns(null, req.getSchemaName(), req.getTableName(), req.getColumnName()));
        TGetColumnsResp resp = new TGetColumnsResp((TStatus) r[0]);
        resp.setOperationHandle((TOperationHandle) r[1]);
        return resp;
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) {
        Object[] r = meta(req.getSessionHandle(), md -> md.getPrimaryKeys(null, req.getSchemaName(), req.getTableName()));
        TGetPrimaryKeysResp resp = new TGetPrimaryKeysResp((TStatus) r[0]);
        resp.setOperationHandle((TOperationHandle) r[1]);
        return resp;
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) {
        Object[] r = meta(req.getSessionHandle(), md -> md.getImportedKeys(null, req.getForeignSchemaName(), req.getForeignTableName()));
        TGetCrossReferenceResp resp = new TGetCrossReferenceResp((TStatus) r[0]);
        resp.setOperationHandle((TOperationHandle) r[1]);
        return resp;
    }

    private static TException unanswered() {
        return new TException("The stand-in does not answer this call.");
    }

    @Override public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException { throw unanswered(); }
    @Override public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException { throw unanswered(); }
    @Override public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException { throw unanswered(); }
    @Override public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException { throw unanswered(); }
    @Override public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException { throw unanswered(); }
    @Override public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException { throw unanswered(); }
    @Override public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException { throw unanswered(); }
    @Override public TGetQueryIdResp GetQueryId(TGetQueryIdReq req) throws TException { throw unanswered(); }
    @Override public TSetClientInfoResp SetClientInfo(TSetClientInfoReq req) throws TException { throw unanswered(); }
    @Override public TUploadDataResp UploadData(TUploadDataReq req) throws TException { throw unanswered(); }
    @Override public TDownloadDataResp DownloadData(TDownloadDataReq req) throws TException { throw unanswered(); }

    /**
     * SASL PLAIN on the server side, which the JDK does not provide: the client sends
     * authzid NUL user NUL password, checked against the user and password the stand-in was
     * started with.
     */
    public static class PlainProvider extends Provider {
        public PlainProvider() {
            super("HiveStubPlain", "1.0", "SASL PLAIN server");
            put("SaslServerFactory.PLAIN", PlainFactory.class.getName());
        }
    }

    public static class PlainFactory implements SaslServerFactory {
        @Override
        public SaslServer createSaslServer(String mech, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) {
            return new SaslServer() {
                private String user;

                public String getMechanismName() { return "PLAIN"; }

                public byte[] evaluateResponse(byte[] response) throws SaslException {
                    String[] parts = new String(response, StandardCharsets.UTF_8).split("\u0000", -1);
                    if (parts.length != 3 || !parts[1].equals(props.get("user")) || !parts[2].equals(props.get("password"))) {
                        throw new SaslException("Authentication failed for user " + (parts.length > 1 ? parts[1] : ""));
                    }
                    user = parts[1];
                    return null;
                }

                public boolean isComplete() { return user != null; }
                public String getAuthorizationID() { return user; }
                public byte[] unwrap(byte[] incoming, int offset, int len) { throw new IllegalStateException(); }
                public byte[] wrap(byte[] outgoing, int offset, int len) { throw new IllegalStateException(); }
                public Object getNegotiatedProperty(String name) { return null; }
                public void dispose() { }
            };
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[]{"PLAIN"};
        }
    }
}
