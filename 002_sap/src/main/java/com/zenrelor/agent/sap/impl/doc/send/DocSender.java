/*
 * Sends an IDoc to SAP as a transactional call of IDOC_INBOUND_ASYNCHRONOUS. The DocDelivery entry
 * point reads the receiver settings from the supplier and hands CollectionUtil.modifyMapValue a
 * lambda that checks and overwrites entries of the payload's EDI_DC40 map. It then resolves the
 * IDoc type schema and passes everything to the lower-level execute. That method creates a TID,
 * fills the function from the payload through the converter, runs the function and confirms the
 * TID. A JCo failure is logged with the submission id and payload, then rethrown with only a
 * generic message.
 */
package com.zenrelor.agent.sap.impl.doc.send;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.zenrelor.agent.sap.api.DocDelivery;
import com.zenrelor.agent.sap.impl.SAPDataConverter;
import com.zenrelor.agent.sap.impl.doc.DocSchemaProvider;
import com.zenrelor.agent.sap.impl.doc.TypeIdentity;
import com.zenrelor.agent.sap.impl.json.IDocTypeBean;
import com.zenrelor.agent.sap.impl.metadata.remote.ReceiverDef;
import com.zenrelor.agent.sap.impl.util.CollectionUtil;

import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends IDoc to SAP.
 */
public final class DocSender {

  private static final Logger LOG = LoggerFactory.getLogger(DocSender.class);

  private final JCoDestination destination;
  private final SAPDataConverter sapDataConverter;
  private final DocSchemaProvider docSchemaProvider;
  /**
   * Called once per delivery, so the receiver client, partner number and port are read anew for
   * every send.
   */
  private final Supplier<ReceiverDef> receiverDefSupplier;

  public DocSender(JCoDestination destination, SAPDataConverter sapDataConverter, DocSchemaProvider docSchemaProvider,
                   Supplier<ReceiverDef> receiverDefSupplier) {
    this.destination = destination;
    this.sapDataConverter = sapDataConverter;
    this.docSchemaProvider = docSchemaProvider;
    this.receiverDefSupplier = receiverDefSupplier;
  }

  public void execute(String submissionId, Map<String, Object> edidc40, IDocTypeBean docType,
                      Map<String, Object> docContent) {
    try {
      // The TID is confirmed only after function.execute returns normally; if execute throws,
      // confirmTID is never reached.
      var transactionId = destination.createTID();
      var function = destination.getRepository().getFunction("IDOC_INBOUND_ASYNCHRONOUS");

      // The converter takes docContent, not edidc40, together with the segment schema in docType.
      sapDataConverter.setIDocJsonToJCO(docType, function, docContent);
      LOG.debug("IDoc sending [TID={}] uses EDI_DC40: {}", transactionId, edidc40);

      function.execute(destination);
      destination.confirmTID(transactionId);

      // The guard keeps function.toXML() from being built unless trace logging is on.
      if (LOG.isTraceEnabled()) {
        LOG.trace("IDoc sending [TID={}] dump: {}", transactionId, function.toXML());
      }
    } catch (JCoException ex) {
      // The thrown exception carries neither the cause nor the payload; both appear only in the
      // error log written from internalMessage.
      var externalMessage = "Failed to send IDoc. Verify all segments for required and properly formatted data.";
      var internalMessage = externalMessage + " Submission '%s' for sending IDoc: %s".formatted(submissionId, docContent);
      LOG.error(internalMessage, ex);
      throw new RuntimeException(externalMessage);
    }
  }

  public void execute(DocDelivery docDelivery) {
    LOG.debug("Received request for sending IDoc: {}", docDelivery);

    var ctx = docDelivery.context();
    var typeIdentity = TypeIdentity.recognize(ctx.type());
    var payload = docDelivery.document();
    var receiverDef = receiverDefSupplier.get();
    var clientNumber = receiverDef.clientNumber();
    var rcvPRN = receiverDef.receiverNumber();
    var rcvPOR = receiverDef.receiverPort();

    // The four sender-side keys must already be non-blank strings, otherwise an
    // IllegalArgumentException is thrown before anything is sent to SAP.
    var edidc40 = CollectionUtil.modifyMapValue(payload, "EDI_DC40", v -> {
      requireKey(v, "SNDPOR");
      requireKey(v, "SNDPRT");
      requireKey(v, "SNDPRN");
      requireKey(v, "RCVPRT");

      // be noisy about replacing these keys with sent values
      putForcibly(v, "RCVPOR", rcvPOR);
      putForcibly(v, "RCVPRN", rcvPRN);
      putForcibly(v, "DIRECT", "1");
      putForcibly(v, "OUTMOD", "2");

      // These values come from the receiver settings, the submission context and the recognized
      // type identity, so whatever the caller put under these keys is replaced. For example, a
      // caller-supplied MESTYP is overwritten with typeIdentity.msgType() and a warning is logged.
      putForcibly(v, "MANDT", clientNumber);
      putForcibly(v, "ARCKEY", ctx.submissionId());
      putForcibly(v, "MESTYP", typeIdentity.msgType());
      putForcibly(v, "IDOCTYP", typeIdentity.docType());
      putForcibly(v, "CIMTYP", typeIdentity.cimType());
    });

    var submissionId = ctx.submissionId();
    var iDocTypeBean = docSchemaProvider.getDocType(typeIdentity);

    execute(submissionId, edidc40, iDocTypeBean, payload);
  }

  /**
   * Only a String that is not blank passes. Null, a missing key, a non-String value such as a
   * number, or "   " all throw, and the message shows the offending value.
   */
  private static String requireKey(Map<String, Object> map, String key) {
    Object value = map.get(key);
    if (value instanceof String string && ! string.isBlank()) {
      return string;
    }
    throw new IllegalArgumentException("EDI_DC40 key `%s` must have a non-blank value. Current value: `%s`"
                                           .formatted(key, value));
  }

  /**
   * The warning fires only when the previous value was non-null, so a key that was present with a
   * null value is replaced without a warning.
   */
  private static void putForcibly(Map<String, Object> map, String key, String value) {
    Object oldValue = map.put(key, value);
    if (oldValue != null) {
      var msg = "EDI_DC40 has disallowed entry (`%s`: `%s`), it will be replaced.".formatted(key, oldValue);
      LOG.warn(msg);
    }
  }
}
