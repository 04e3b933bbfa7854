/*
 * Receives IDocs pushed from SAP by acting as the JCo server handler for
 * IDOC_INBOUND_ASYNCHRONOUS. Each call's tables go to an IncomingDocProcessor, which looks up type
 * beans through SAPMetadataHelper and passes parsed batches to DocListenersHub.signal. startServer
 * builds server properties from the DestinationConfig and publishes them under the profile name
 * through ServerDataProviderImpl. It then obtains the server by that name, attaches the call
 * handler, TID handler and listeners, and starts it. stopServer detaches the listeners, releases
 * the server and drops the reference, so handleRequest only receives calls between a successful
 * startServer and stopServer.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.zenrelor.agent.sap.DestinationConfig;
import com.zenrelor.agent.sap.impl.doc.receive.IncomingDocProcessor;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCo server is responsible for listening IDocs from SAP.
 */
final class SAPJCoServer implements JCoServerFunctionHandler {
	private static final Logger logger = LoggerFactory.getLogger(SAPJCoServer.class); 

	private final String profileName;
	private final DestinationConfig sapProps;
	private JCoServer server;
	private JCoServerExceptionListener sapExceptionListener;
	private JCoServerStateChangedListener stateChangeListener;
	private final IncomingDocProcessor incomingDocProcessor;

	/**
	 * Creates SAP jco server that listens IDocs.
	 * @param profileName SAP profile name.
	 */
	SAPJCoServer(String profileName, DestinationConfig props, final SAPMetadataHelper metadataHelper,
			final DocListenersHub docListenersHub) {
		this.profileName = profileName;
		this.sapProps = props;
		this.incomingDocProcessor = new IncomingDocProcessor(
				metadataHelper::selectIDocTypeBean, docListenersHub::signal);
	}

	/**
	 * Chooses the gateway by whether a message server host is configured: with one, it sets mshost
	 * and sets msserv to "36" plus the system number; without one, it sets gwhost.
	 */
	private Properties buildServerProperties(DestinationConfig conf) {
		Properties result = new Properties();
		String messageServerHost = conf.getMessageServerHost();
		if ( messageServerHost == null ) {
			// for Application Server as a gateway
			String gatewayHost =
					conf.getGatewayHost();
			result.setProperty("jco.server.gwhost", gatewayHost);
		} else {
			// for Message Server as a gateway
			result.setProperty("jco.server.mshost",
					conf.getMessageServerHost());
			// System number 00 gives msserv "3600".
			result.setProperty("jco.server.msserv",
					"36" + conf.getSystemNumber());
		}
		result.setProperty("jco.server.progid",
				conf.getProgramId());
		result.setProperty("jco.server.connection_count", "2");
		// The repository destination is the profile name, so function metadata is looked up
		// through the client destination registered under that name.
		result.setProperty("jco.server.repository_destination", profileName);
		String qop = conf.getQualityOfProtection();
		// A quality of protection that is null or "0" leaves SNC off; any other value turns on SNC
		// mode with the configured library and an optional own name. Without a message server,
		// gwserv is "48" plus the system number when SNC is on and "33" plus it when off; system
		// number 00 gives "4800" or "3300".
		if (qop!=null && !"0".equals(qop)) {
			result.setProperty("jco.server.snc_qop", qop);
			if ( messageServerHost == null ) {
				// for Application Server as a gateway
				String gwserv = "48" + conf.getSystemNumber();
				result.setProperty("jco.server.gwserv", gwserv);
			}
			result.setProperty("jco.server.snc_mode", "1");
			result.setProperty("jco.server.snc_lib",
					conf.getSNCLibPath());
			if ( conf.getMyName() != null)
				result.setProperty("jco.server.snc_myname",
						conf.getMyName());
		} else {
			if ( messageServerHost == null ) {
				// for Application Server as a gateway
				String gwserv = "33" + conf.getSystemNumber();
				result.setProperty("jco.server.gwserv", gwserv);
			}
		}
		// Overrides are applied last, so any key in them replaces the value computed above.
		if(conf.getOverrides()!=null && !conf.getOverrides().isEmpty()){
			result.putAll(conf.getOverrides());
		}
		logger.info("SAP JCo server starts with {}", result);
		return result;
	}

	/**
	 * Configures and starts the server for listening IDocs sent from SAP.
	 * @throws JCoException if the server can't be obtained or started.
	 */
	void startServer() throws JCoException {
		ServerDataProviderImpl serverFactory = ServerDataProviderImpl.getInstance();
		serverFactory.setDefinition(profileName, this.buildServerProperties(sapProps));
		server = JCoServerFactory.getServer(profileName);

		// if the server is not stopped, just leave
		if (server.getState()!=JCoServerState.STOPPED) {
			logger.warn("Trying to start server, but it is in {} state, operation aborted", server.getState());
			return;
		}

		// register a function handler
		final DefaultServerHandlerFactory.FunctionHandlerFactory handleFactory
				= new DefaultServerHandlerFactory.FunctionHandlerFactory();
		// Only calls with this name are routed to this instance, yet handleRequest still checks
		// the name before processing.
		handleFactory.registerHandler("IDOC_INBOUND_ASYNCHRONOUS", this);
		server.setCallHandlerFactory(handleFactory);

		// register tid handler - this enables tid handling
		final SAPTIDHandlerImpl tidHandler = SAPTIDHandlerImpl.getInstance();
		server.setTIDHandler(tidHandler);

		// add an exception listener
		sapExceptionListener = new JCoServerExceptionListener() {

			public void serverExceptionOccurred(
					JCoServer jcoServer,
					String connectionId,
					JCoServerContextInfo serverContext,
					Exception error) {
				logger.error("SAP profile " + profileName + ": Exception while receiving IDoc from SAP for program id " + jcoServer.getProgramID(), error);
			}
		};
		// Both listeners are kept in fields so that stopServer can detach exactly these instances.
		server.addServerExceptionListener(sapExceptionListener);

		// add a state change listener
		stateChangeListener = new JCoServerStateChangedListener() {
			public void serverStateChangeOccurred(JCoServer server,
					JCoServerState oldState, JCoServerState newState) {
				logger.debug("SAP profile {}: IDoc listener state for program id {} changed from {} to {}",
						profileName, server.getProgramID(), oldState, newState);
			}
		};
		server.addServerStateChangedListener(stateChangeListener);

		server.start();
	}

	/**
	 * Stops the server.
	 */
	public void stopServer() {
		// Returns at once when no server is held, such as before startServer or after an earlier
		// stop. Only an ALIVE server is stopped, but the listeners are removed and the server
		// released whatever its state.
		if (server == null)
			return;
		if (server.getState() == JCoServerState.ALIVE)
			server.stop();
		server.removeServerExceptionListener(sapExceptionListener);
		server.removeServerStateChangedListener(stateChangeListener);
		server.release();
		server = null;
	}

	/**
	 * Method is called when new IDoc arrives from SAP.
	 */
	@Override
	public void handleRequest(JCoServerContext serverCtx, JCoFunction function) {

		// Connection details are logged only at debug level, and the full attribute dump only at
		// trace.
		if( logger.isDebugEnabled() ){
			logger.debug("------------------------------RFC-------------------------------");
			logger.debug("call              : " + function.getName());
			logger.debug("ConnectionId      : " + serverCtx.getConnectionID());
			logger.debug("SessionId         : " + serverCtx.getSessionID());
			logger.debug("TID               : " + serverCtx.getTID());
			logger.debug("repository name   : " + serverCtx.getRepository().getName());
			logger.debug("is in transaction : " + serverCtx.isInTransaction());
			logger.debug("is stateful       : " + serverCtx.isStatefulSession());
			logger.debug("----------------------------------------------------------------");
			logger.debug("gwhost: " + serverCtx.getServer().getGatewayHost());
			logger.debug("gwserv: " + serverCtx.getServer().getGatewayService());
			logger.debug("progid: " + serverCtx.getServer().getProgramID());
			logger.debug("----------------------------------------------------------------");
			logger.trace("attributes        : \n{}", serverCtx.getConnectionAttributes().toString());
			logger.trace("----------------------------------------------------------------");
		}

		final String transactionId = serverCtx.getTID();
	    final String fName = function.getName();
	    // A call under any other name is logged and returns normally without being processed.
	    if ( !fName.equals("IDOC_INBOUND_ASYNCHRONOUS") ) {
	    	logger.error("Attempt to handle request (TID={}) for unknown RFC: {}",
            transactionId, fName);
	    } else {
	    	if (logger.isTraceEnabled()) {
	    		logger.trace("Processing RFC: {}", function.toXML());
	    	}
	    	// The exception is logged together with the call's XML and then rethrown, so the JCo
	    	// runtime sees this call fail.
	    	try {
          incomingDocProcessor.process(transactionId, function.getTableParameterList());
        } catch (RuntimeException e) {
          logger.error("Failed to process received data (TID={}): {}",
              transactionId, function.toXML(), e);
          throw e;
        }
	    }
	}

}
