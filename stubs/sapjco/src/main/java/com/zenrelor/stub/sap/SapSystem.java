// Stand-in for the SAP system behind JCo (no SAP system can run here): an in-process system answering JCo calls.
package com.zenrelor.stub.sap;

import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.server.JCoServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One system per JVM. It holds its logon users, its remote-enabled function modules (added with
 * {@link #register}), its database tables, its IDoc types and the RFC server programs registered
 * at its gateway. Every call logs on with the destination's properties first. At first use it
 * loads its users, tables and IDoc types from system.data beside this class and registers the
 * standard function modules.
 */
public final class SapSystem {

    private static final SapSystem INSTANCE = start();

    private final Map<String, Map<String, String>> usersByClient = new ConcurrentHashMap<>();
    private final Map<String, FunctionModule> modules = new ConcurrentHashMap<>();
    private final Map<String, IDocSegmentMetaData> idocTypes = new ConcurrentHashMap<>();
    private final Map<String, JCoServer> programs = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sessionMemory = new ConcurrentHashMap<>();
    private final Set<String> openTids = ConcurrentHashMap.newKeySet();
    private final Map<String, Table> tables = new ConcurrentHashMap<>();
    private volatile String name = "SAP";

    private SapSystem() {
    }

    private static SapSystem start() {
        SapSystem system = new SapSystem();
        try (var in = SapSystem.class.getResourceAsStream("system.data")) {
            SystemData.load(system, in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the SAP system stand-in's data", e);
        }
        StandardModules.registerAll(system);
        return system;
    }

    public static SapSystem get() {
        return INSTANCE;
    }

    /** The system id (SID). */
    public String name() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    // ---- database

    public SapSystem addTable(Table table) {
        tables.put(table.name(), table);
        return this;
    }

    /** Null when the system has no such table. */
    public Table table(String tableName) {
        return tables.get(tableName);
    }

    // ---- logon

    public SapSystem addUser(String client, String user, String password) {
        usersByClient.computeIfAbsent(client, c -> new ConcurrentHashMap<>()).put(user.toUpperCase(), password);
        return this;
    }

    /**
     * The client must exist; then either SNC (mode 1 with a partner name) or a user whose password
     * matches.
     */
    public void logon(Properties properties) throws JCoException {
        String client = properties.getProperty("jco.client.client");
        Map<String, String> users = client == null ? null : usersByClient.get(client);
        if (users == null) {
            throw logonFailure("Client " + client + " is not available in this system");
        }
        // Mode 1 passes on any non-blank partner name alone, with no SNC handshake as a real
        // system performs, and no user or password is checked then.
        if ("1".equals(properties.getProperty("jco.client.snc_mode"))) {
            String partner = properties.getProperty("jco.client.snc_partnername");
            if (partner == null || partner.isBlank()) {
                throw logonFailure("SNC partner name is missing");
            }
            return;
        }
        String user = properties.getProperty("jco.client.user");
        String password = users.get(user == null ? "" : user.toUpperCase());
        if (password == null || !password.equals(properties.getProperty("jco.client.passwd"))) {
            throw logonFailure("Name or password is incorrect (repeat logon)");
        }
    }

    private static JCoException logonFailure(String message) {
        return new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "JCO_ERROR_LOGON_FAILURE", message);
    }

    // ---- function modules

    public SapSystem register(FunctionModule module) {
        modules.put(module.template().getName(), module);
        return this;
    }

    /** Null when no such module exists. */
    public JCoFunctionTemplate template(String functionName) {
        FunctionModule module = modules.get(functionName);
        return module == null ? null : module.template();
    }

    public void execute(JCoFunction function, Properties logon, String session) throws JCoException {
        logon(logon);
        FunctionModule module = modules.get(function.getName());
        if (module == null) {
            throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND",
                    "Function module " + function.getName() + " not found");
        }
        var call = new FunctionModule.Call(this, logon.getProperty("jco.client.client"),
                logon.getProperty("jco.client.user"), session);
        try {
            module.call(function, call);
        } catch (AbapException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "JCO_ERROR_SYSTEM_FAILURE",
                    "Function module " + function.getName() + " failed: " + e, e);
        }
    }

    /** Values a module keeps for a stateful session until the session closes. */
    public Map<String, Object> sessionMemory(String session) {
        return sessionMemory.computeIfAbsent(session, s -> new ConcurrentHashMap<>());
    }

    public void sessionClosed(String session) {
        sessionMemory.remove(session);
    }

    // ---- transactional calls

    public String createTID() {
        byte[] bytes = new byte[12];
        ThreadLocalRandom.current().nextBytes(bytes);
        String tid = HexFormat.of().withUpperCase().formatHex(bytes);
        openTids.add(tid);
        return tid;
    }

    public void confirmTID(String tid) {
        openTids.remove(tid);
    }

    // ---- IDoc types

    public SapSystem addIDocType(String idocType, String cimType, IDocSegmentMetaData root) {
        idocTypes.put(idocKey(idocType, cimType), root);
        return this;
    }

    /** Null when the system has no such type. */
    public IDocSegmentMetaData idocType(String idocType, String cimType) {
        return idocTypes.get(idocKey(idocType, cimType));
    }

    private static String idocKey(String idocType, String cimType) {
        return idocType + (cimType == null || cimType.isBlank() ? "" : "." + cimType);
    }

    // ---- gateway: server programs and calls from the system to them

    public void attach(String programId, JCoServer server) {
        programs.put(programId, server);
    }

    public void detach(String programId, JCoServer server) {
        programs.remove(programId, server);
    }

    /** A fresh call of one of this system's function modules, for sending to a program. */
    public JCoFunction newFunction(String functionName) throws JCoException {
        JCoFunctionTemplate template = template(functionName);
        if (template == null) {
            throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND",
                    "Function module " + functionName + " not found");
        }
        return template.getFunction();
    }

    /** Sends a call to the program registered under the id, as a transaction when a TID is given. */
    public void callProgram(String programId, JCoFunction function, String tid) throws JCoException {
        JCoServer server = programs.get(programId);
        if (server == null) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                    "Program " + programId + " is not registered at the gateway");
        }
        server.dispatch(function, tid);
    }
}
