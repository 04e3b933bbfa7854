package com.zenrelor.agent.sap.impl.doc;

import com.zenrelor.agent.sap.api.IDocRoutingKey;
import com.zenrelor.agent.sap.impl.metadata.remote.Partner;
import com.zenrelor.agent.sap.impl.util.Require;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The immutable identity of a document type: message type, basic type
 * and optional CIM type extension.
 */
public final class TypeIdentity {

    private final static String ABSENT_EXTENSION = "";
    /**
     * Any of these characters separates the parts passed to recognize(), and they can be mixed,
     * e.g. "MSG:DOC+CIM".
     */
    private final static Pattern DELIMITER = Pattern.compile("[.:;+]");

    private final String msgType;
    private final String docType;
    private final String cimType;
    private final String shortName;
    private final String fullName;

    /**
     * msgType and docType must have text. cimType must be non-null, and ABSENT_EXTENSION means no
     * extension. Example: ("ORDERS", "ORDERS05", "ZEXT") gives shortName "ORDERS05.ZEXT" and
     * fullName "ORDERS.ORDERS05.ZEXT". Without the extension these are "ORDERS05" and
     * "ORDERS.ORDERS05".
     */
    private TypeIdentity(String msgType, String docType, String cimType) {
        try {
            this.msgType = Require.hasText(msgType, "Blank value for 'msgType'");
            this.docType = Require.hasText(docType, "Blank value for 'docType'");
            this.cimType = Require.notNull(cimType, "Null value for 'cimType'");
            this.shortName = Objects.equals(cimType, ABSENT_EXTENSION)
                    ? docType
                    : docType + '.' + cimType;
            this.fullName = msgType + '.' + shortName;
        } catch (IllegalArgumentException e) {
            String msg = "Attempt to create identity for invalid parameters ('%s', '%s', '%s')"
                    .formatted(msgType, docType, cimType);
            throw new IllegalArgumentException(msg, e);
        }
    }

    /**
     * Constructs with separate type components.
     *
     * @param msgType Refer to {@link TypeIdentity#msgType}.
     * @param docType Refer to {@link TypeIdentity#docType}.
     * @param cimType Allowed {@code null} value of CIM type.
     *                Supposed to be {@code null}, or non-blank value.
     *                If {@code null} or blank, then normalized to {@value ABSENT_EXTENSION}.
     */
    public static TypeIdentity create(String msgType, String docType, String cimType) {
        // null and blank extensions both become ABSENT_EXTENSION, so they produce equal
        // identities.
        if (cimType == null || cimType.isBlank()) {
            return new TypeIdentity(msgType, docType, ABSENT_EXTENSION);
        }
        return new TypeIdentity(msgType, docType, cimType);
    }

    /**
     * Parses sequence of extensions by next steps logic.
     * <ul>
     *     <li>Search for dot character starting at 0-position.</li>
     *     <li>If not found and string contain more characters, then represent all
     *         sequence as {@link TypeIdentity#docType}.</li>
     *     <li>If found and it is other than at beginning or at end position,
     *         then split at matched dot. The part before dot goes to {@link TypeIdentity#docType},
     *         the part after dot goes to {@link TypeIdentity#cimType}.</li>
     *     <li>For other cases raise {@link IllegalArgumentException}.</li>
     * </ul>
     *
     * @param msgType Refer to {@link TypeIdentity#msgType}.
     * @param docTypeWithCimType Sequence of identity extensions prepared for parsing.
     */
    public static TypeIdentity create(String msgType, String docTypeWithCimType) {
        Require.hasText(docTypeWithCimType, "Blank value for 'docType+cimType'");

        // Only the first dot splits: "DOC.CIM.X" gives docType "DOC" and cimType "CIM.X".
        final int splitIndex = docTypeWithCimType.indexOf('.');
        // A lone "." is also rejected here, since its index is 0.
        if (splitIndex == 0 || splitIndex == docTypeWithCimType.length() - 1) {
            String msg = "Invalid 'docType+cimType': '%s'. Value should not start or end with dot."
                    .formatted(docTypeWithCimType);
            throw new IllegalArgumentException(msg);
        }

        // Without a dot, the whole value is the docType and there is no extension.
        if (splitIndex > 0) {
            String docType = docTypeWithCimType.substring(0, splitIndex);
            String cimType = docTypeWithCimType.substring(splitIndex + 1);
            return new TypeIdentity(msgType, docType, cimType);
        }
        String docType = docTypeWithCimType;
        return new TypeIdentity(msgType, docType, ABSENT_EXTENSION);
    }

    /**
     * Attempts to identify {@link TypeIdentity} object by alternative
     * type representation.<br>
     * Multiple delimiters allowed in arrangement like:
     * <ul>
     *     <li>{@code MSG1:DOC1}</li>
     *     <li>{@code MSG2.DOC2}</li>
     *     <li>{@code MSG3+DOC3+CIM3}</li>
     *     <li>{@code MSG4;DOC4;CIM4}</li>
     * </ul>
     *
     * @param type A String value coming from some logic at the owner's side.
     * @return Identified {@link TypeIdentity} object.
     */
    public static TypeIdentity recognize(String type) {
        Require.hasText(type, "Blank value for 'type'");

        // Limit -1 keeps trailing empty parts. "MSG:DOC:" yields three parts, and the empty CIM
        // part is then normalized to absent. An empty MSG or DOC part fails the text checks.
        final String[] parts = DELIMITER.split(type, -1);
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException(
                    "Invalid 'type' value: '%s'. Expected format: 'MSG:DOC[:CIM]'.".formatted(type));
        }
        final String msgType = parts[0];
        final String docType = parts[1];
        final String cimType = parts.length == 3 ? parts[2] : null;
        return create(msgType, docType, cimType);
    }

    /**
     * IDoc message type.
     */
    @Deprecated(forRemoval = true)
    public String msgType() {
        return msgType;
    }

    /**
     * IDoc basic type to aggregate documents of type.
     */
    @Deprecated(forRemoval = true)
    public String docType() {
        return docType;
    }

    /**
     * IDoc type extension (CIM type).
     * If not defined, then {@link #ABSENT_EXTENSION}.
     */
    @Deprecated(forRemoval = true)
    public String cimType() {
        return cimType;
    }

    public String fullyQualifiedName() {
        return fullName;
    }

    public String shortName() {
        return shortName;
    }

    public String toString() {
        return "TypeIdentity[" + fullName + ']';
    }

    /**
     * Only the three components are compared. shortName and fullName are derived from them.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeIdentity that)) return false;
        return Objects.equals(cimType, that.cimType)
                && Objects.equals(docType, that.docType)
                && Objects.equals(msgType, that.msgType);
    }

    public int hashCode() {
        return Objects.hash(msgType, docType, cimType);
    }

    public IDocRoutingKey routeWith(Partner partner) {
        return new IDocRoutingKey(msgType, docType, cimType, partner.partnerType(), partner.partnerNumber());
    }

    /**
     * Routing key without partner: partner type and number are null.
     */
    public IDocRoutingKey route() {
        return new IDocRoutingKey(msgType, docType, cimType, null, null);
    }
}
