/*
 * Builds the connection properties for one named JCo server, obtains that server through
 * JCoServerRegistry, and attaches itself as the handler for inbound IDoc calls. start and stop are
 * synchronized and bracket the handler's attachment. start installs the handler factory, a fresh
 * TID handler and two logging listeners, and stop removes them again before stopping the server.
 * Each accepted call passes its TID and table parameters to an IncomingDocProcessor, which was
 * built with DocListenersHub.signal as its callback.
 */
package com.zenrelor.agent.sap.impl.doc;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.zenrelor.agent.sap.DestinationConfig;
import com.zenrelor.agent.sap.impl.doc.receive.IncomingDocProcessor;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Resource lifecycle manager for a particular IDoc handler.
 */
final class DocHandler implements JCoServerFunctionHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DocHandler.class);
  private static final String IDOC_INBOUND_ASYNCHRONOUS = "IDOC_INBOUND_ASYNCHRONOUS";
  private final String serverName;
  private final JCoServer server;
  private final IncomingDocProcessor incomingDocProcessor;
  /**
   * Kept so that stop can remove exactly the instances setupServer added; null until start has
   * run.
   */
  private JCoServerExceptionListener exceptionListener;
  private JCoServerStateChangedListener stateChangeListener;

  DocHandler(String serverName, DestinationConfig conf, DocSchemaProvider docSchemaProvider, DocListenersHub docListenersHub) {
    // Assigned before the properties are built, because buildServerProperties reads serverName for
    // the repository destination.
    this.serverName = serverName;
    incomingDocProcessor = new IncomingDocProcessor(docSchemaProvider::getDocType, docListenersHub::signal);
    var serverProperties = this.buildServerProperties(conf);
    // requestJcoServer stores the properties under this name before fetching the server, so the
    // JCo factory can read them back when it creates it.
    server = JCoServerRegistry.requestJcoServer(serverName, serverProperties);
  }

  private Properties buildServerProperties(DestinationConfig conf) {
    final var p = new Properties();
    p.setProperty("jco.server.repository_destination", serverName);
    p.setProperty("jco.server.progid", conf.getProgramId());
    p.setProperty("jco.server.connection_count", "2");
    p.setProperty("jco.server.update_interval", "1");
    final var messageServerHost = conf.getMessageServerHost();
    final var systemNumber = conf.getSystemNumber();
    // Without a message server the gateway host is used directly; with one, no gateway host is
    // set.
    if (messageServerHost == null) {
      p.setProperty("jco.server.gwhost", conf.getGatewayHost());
    } else {
      p.setProperty("jco.server.mshost", messageServerHost);
      // With a message server, its service 36<nn> is derived from the system number and no gateway
      // service is set.
      p.setProperty("jco.server.msserv", "36" + systemNumber);
    }
    final var qop = conf.getQualityOfProtection();
    // A null or "0" quality of protection means no SNC settings, and the gateway service is "33"
    // plus the system number, e.g. "3300" for system number "00". Any other value turns SNC on and
    // uses the prefix "48" instead, e.g. "4800".
    if (qop == null || "0".equals(qop)) {
      if (messageServerHost == null) {
        var gwserv = "33" + systemNumber;
        p.setProperty("jco.server.gwserv", gwserv);
      }
    }
    else {
      p.setProperty("jco.server.snc_qop", qop);
      if (messageServerHost == null) {
        var gwserv = "48" + systemNumber;
        p.setProperty("jco.server.gwserv", gwserv);
      }
      p.setProperty("jco.server.snc_mode", "1");
      p.setProperty("jco.server.snc_lib", conf.getSNCLibPath());
      if (conf.getMyName() != null) {
        p.setProperty("jco.server.snc_myname", conf.getMyName());
      }
    }
    // Overrides are copied last, so any key they contain replaces the value computed above.
    if (conf.getOverrides() != null && !conf.getOverrides().isEmpty()) {
      p.putAll(conf.getOverrides());
    }
    LOG.info("IDoc JCoServer init {}", p);
    return p;
  }

  public synchronized void start() {
    logServerInteraction("starts", Level.INFO);
    // Only two states are accepted. An ALIVE server is joined by attaching handlers without
    // starting it again, and a STOPPED one is set up and then started. Any other state throws
    // before anything is attached.
    final var state = server.getState();
    if (state == JCoServerState.ALIVE) {
      logServerInteraction("joins existing instance", Level.INFO);
      setupServer();
    }
    else if (state == JCoServerState.STOPPED) {
      logServerInteraction("summons new instance", Level.INFO);
      // Handlers are installed before server.start so the first incoming call already finds them.
      setupServer();
      server.start();
    }
    else {
      final var msg = "IDoc listener failed to start. Retry in a minute. Server '%s' is in an incompatible state: %s".formatted(serverName, state);
      throw new IllegalStateException(msg);
    }
    logServerInteraction("started", Level.INFO);
  }

  private void setupServer() {
    final var factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
    factory.registerHandler(IDOC_INBOUND_ASYNCHRONOUS, this);
    server.setCallHandlerFactory(factory);
    // A new TID handler on each setup, so TID states recorded before an earlier stop are not
    // carried over.
    server.setTIDHandler(new BasicTidHandler());
    exceptionListener = new JCoServerExceptionListener() {
      @Override
      public void serverExceptionOccurred(JCoServer jcoServer, String connectionId, JCoServerContextInfo serverCtx, Exception error) {
        logServerInteraction("failed to receive IDoc", Level.ERROR);
        LOG.error(new SapServerContextDetail(serverCtx).describe(), error);
      }
    };
    server.addServerExceptionListener(exceptionListener);
    stateChangeListener = new JCoServerStateChangedListener() {
      @Override
      public void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState) {
        logServerInteraction("state changed from '%s' to '%s'".formatted(oldState, newState), Level.DEBUG);
      }
    };
    server.addServerStateChangedListener(stateChangeListener);
  }

  public synchronized void stop() {
    logServerInteraction("detaches from", Level.INFO);
    // Removes the same listener instances setupServer stored, and clearing the call handler
    // factory detaches this handler before the server is stopped.
    server.removeServerExceptionListener(exceptionListener);
    server.removeServerStateChangedListener(stateChangeListener);
    server.setCallHandlerFactory(null);
    server.stop();
    logServerInteraction("detached from", Level.INFO);
  }

  private void logServerInteraction(String message, Level level) {
    var msgWithServer = "IDoc JCoServer " + message
        + " (" + serverName + ", " + server.getGatewayService() + ", " + server.getProgramID() + ", " + server.getState() + ")";
    // The fluent builder lets the level be chosen at run time, which the fixed-level logger
    // methods do not allow.
    LOG.makeLoggingEventBuilder(level).setMessage(msgWithServer).log();
  }

  /**
   * Documents delivery
   */
  @Override
  public void handleRequest(JCoServerContext serverCtx, JCoFunction function) {
    final var transactionId = serverCtx.getTID();
    final var functionName = function.getName();
    // Only IDOC_INBOUND_ASYNCHRONOUS is processed; any other function is logged and the method
    // returns without an exception.
    if (!IDOC_INBOUND_ASYNCHRONOUS.equals(functionName)) {
      LOG.error("Attempt to handle request (TID={}) for unknown RFC: {}", transactionId, functionName);
      return;
    }
    if (LOG.isDebugEnabled()) {
      var message = new SapServerContextDetail(serverCtx).describe();
      LOG.debug(message);
    }
    try {
      LOG.debug("TID {} @ {} begin", transactionId, serverName);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Processing RFC: {}", function.toXML());
      }
      incomingDocProcessor.process(transactionId, function.getTableParameterList());
      LOG.debug("TID {} @ {} end", transactionId, serverName);
    }
    catch (RuntimeException e) {
      LOG.error("TID {} @ {} failed", transactionId, serverName, e);
      LOG.debug("TID {} @ {} failure dump:\n{}", transactionId, serverName, function.toXML());
      // Rethrown after logging so the failure reaches the JCo runtime that invoked this handler.
      throw e;
    }
  }
}
