package com.zenrelor.agent.sap;

import com.zenrelor.agent.sap.api.BapiOperations;
import com.zenrelor.agent.sap.api.DocOperations;
import com.zenrelor.agent.sap.api.IDocRoutingKey;
import com.zenrelor.agent.sap.api.IDocStatus;
import com.zenrelor.agent.sap.api.RfcOperations;
import com.zenrelor.agent.sap.v1.IDocSegment;
import com.zenrelor.agent.sap.v1.IDocType;

import java.util.List;
import java.util.Map;

public interface SAPAdapter {

    void init(String agentName, DestinationConfig config);

    String verifyConnection();

    /** True when the system answers; false, not an exception, when it does not. */
    boolean ping();

    /** The name of the system's installed product. */
    String systemInfo();

    /**
     * @return IDoc Types
     */
    List<? extends IDocType> getInboundIDocList();

    List<IDocRoutingKey> getOutboundIDocList();

    IDocStatus getIDocStatus(String idocNumber);

    List<? extends IDocSegment> getIDocSchema(String messageType, String documentType);

    IDocStatus postIDoc(Map<String, Object> document, String messageType, String documentType, String partnerNumber, String partnerType);

    /**
     * The sapLogonId given here is the key that unsubscribe later takes.
     */
    void subscribe(String messageType, String idocTypeRegex, String sapLogonId, DocListener docListener);

    void unsubscribe(String sapLogonId);

    /** Returns a list of RFCs available for use on connected SAP system. */

    @Deprecated
    Map<String, List<NameDescription>> getRFCList();

    /** Returns RFC schema of provided function */
    Object getRFCSchema(String name) throws AdapterException;

    /** Returns the RFC schema of the function behind a BAPI named "Object.method". */
    Object getBAPISchema(String name) throws AdapterException;

    /** Execute RFC on connected SAP system. */
    @Deprecated
    Object executeRFC(String name, Map<String, ?> metadata, boolean commit);

    /** Execute BAPI on connected SAP system. */
    @Deprecated
    Object executeBAPI(String name, Map<String, ?> params, boolean stateful);

    void destroy();

    /**
     * Begin and end are matched by sessionId, and both may throw AdapterException.
     */
    void beginStatefulFunctionCallSequence(String sessionId) throws AdapterException;
    
    void endStatefulFunctionCallSequence(String sessionId) throws AdapterException;
    
    /**
     * A literal null third argument selects this overload, since null cannot be a boolean.
     */
    Object executeRFC(String name, Map<String, ?> params, String stateless);

    /**
     * bapi(), rfc() and idoc() group the newer operations, beside the deprecated calls above.
     */
    BapiOperations bapi();

    RfcOperations rfc();

    DocOperations idoc();
}
