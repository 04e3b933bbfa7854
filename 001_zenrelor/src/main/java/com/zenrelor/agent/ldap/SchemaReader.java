/*
 * Builds an LdapSchema of required and optional attributes for a set of object classes by reading
 * schema entries from a directory. getObjectSchema first searches the schema naming context for
 * attributes whose isSingleValued is FALSE. It then walks each class, its auxiliary classes and
 * its superior classes recursively, turning every MUST and MAY attribute into a property whose
 * syntax may come from a superior attribute definition. rootContext serves the search and class
 * lookups under schemaNamingContext, while schemaContext serves the ClassDefinition/ and
 * AttributeDefinition/ reads. When a filter is given, it limits both the superior classes followed
 * and the attributes read.
 */
package com.zenrelor.agent.ldap;

import com.zenrelor.agent.doctor.Timing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.support.LdapUtils;

public class SchemaReader {
    private final static Logger LOG = LoggerFactory.getLogger(SchemaReader.class);

    private final DirContext rootContext;
    private final DirContext schemaContext;
    private final LdapName schemaNamingContext;
    /**
     * Syntax OIDs that mark an attribute as binary; a match sets isBinary and also forces the
     * property to be multi-valued.
     */
    private final Set<String> binarySet;

    public SchemaReader(DirContext rootContext, DirContext schemaContext, LdapName schemaNamingContext, Set<String> binarySet) {
        this.rootContext = rootContext;
        this.schemaContext = schemaContext;
        this.schemaNamingContext = schemaNamingContext;
        this.binarySet = binarySet;
        LOG.debug("Schema naming context: {}", schemaNamingContext);
    }

    /**
     * Returns LDAP object schema DTO for the specified classes.
     *
     * @param objectClasses the object classes to read the schema for
     * @return a compact LDAP schema configuration
     */
    public LdapSchema getObjectSchema(Set<String> objectClasses, final Set<String> filter) throws NamingException, ClassNotFoundException {
        Timing t = new Timing();
        final SearchControls sc = new SearchControls();
        // Raises the count limit to Integer.MAX_VALUE for the multi-valued search below.
        sc.setCountLimit(Integer.MAX_VALUE);
        // catch the multi-valued attributes
        NamingEnumeration<SearchResult> multiAttrs = rootContext.search(schemaNamingContext,
                "isSingleValued=FALSE", new String[]{"attributeID"}, sc);
        // Holds the attributeID of each multi-valued schema entry. These IDs are later matched
        // against an attribute's NUMERICOID when its own definition has no SINGLE-VALUE.
        Set<String> multi = new HashSet<>();
        try {
            while (multiAttrs.hasMore()) {
                SearchResult sr = multiAttrs.next();
                String attrID = sr.getAttributes().get("attributeID").get().toString();
                multi.add(attrID);
            }
        } finally {
            // Closes the search enumeration even when reading a result throws, before any class is
            // processed.
            multiAttrs.close();
        }
        LOG.debug("Found {} multi-value attributes, took {}sec", multi.size(), t.elapsed());
        LdapSchema result = new LdapSchema(objectClasses);
        // Passes a read-only view of the set through the whole recursive walk, so no step can
        // change the lookup data.
        createObjectClass(objectClasses, result, filter, Collections.unmodifiableSet(multi));
        return result.compact();
    }

    private LdapSchemaProperty createAttributeSchema(String name, DirContext schemaContext,
                                                     Set<String> adMultiValuedOIDs) throws NamingException {
        LOG.trace("    Read schema for attribute {}", name);
        Timing t = new Timing();
        Attributes attributeSchema = schemaContext.getAttributes("AttributeDefinition/" + name);
        Attributes syntaxSchema = attributeSchema;
        // Take the SYNTAX from parent schema
        String syntax = null;
        // Follows the SUP chain until some definition carries a SYNTAX. For example, an attribute
        // without SYNTAX whose SUP is name is resolved from AttributeDefinition/name. A definition
        // with neither SYNTAX nor SUP throws IllegalArgumentException.
        while (syntax == null) {
            Attribute syntaxAttribute = syntaxSchema.get("SYNTAX");
            if (syntaxAttribute != null) {
                // strip the length bound, e.g. '1.2.840.113556.1.4.903'{1024}
                syntax = ((String) syntaxAttribute.get()).split("\\{")[0];
                // Syntax is now set, so the loop condition ends the walk.
                continue;
            }
            Attribute supAttribute = syntaxSchema.get("SUP");
            if (supAttribute != null) {
                String superiorAttributeType = (String) supAttribute.get();
                LOG.trace("      -> {}", superiorAttributeType);
                syntaxSchema = schemaContext.getAttributes("AttributeDefinition/" + superiorAttributeType);
            } else
                throw new IllegalArgumentException("Unable to get syntax definition for attribute " + name);
        }
        // Only SYNTAX may come from a superior's definition. DESC, SINGLE-VALUE,
        // NUMERICOID and the flags below come from the attribute's own definition.
        Attribute descAttr = attributeSchema.get("DESC");
        String description = descAttr != null ? (String) descAttr.get() : null;
        boolean isBinary = binarySet.contains(syntax);
        Attribute singleValueAttribute = attributeSchema.get("SINGLE-VALUE");
        boolean multiValued;
        // Without SINGLE-VALUE, the value comes from the multi-valued search matched by
        // NUMERICOID. An attribute with no NUMERICOID counts as single-valued.
        if (singleValueAttribute == null) {
            Attribute numericOID = attributeSchema.get("NUMERICOID");
            multiValued = numericOID == null ? false : adMultiValuedOIDs.contains(numericOID.get());
        } else multiValued = !Boolean.parseBoolean(singleValueAttribute.get().toString());
        // binary attributes are treated as multi-valued
        if (isBinary) multiValued = true;
        LOG.trace("    took {}sec, SINGLE-VALUE is {}set.", t.elapsed(), singleValueAttribute == null ? "not " : "");
        // The NO-USER-MODIFICATION and OBSOLETE flags are set only by whether those attributes are
        // present, not by their values.
        return new LdapSchemaProperty(name, description, false, multiValued, syntax, isBinary,
                attributeSchema.get("NO-USER-MODIFICATION") != null,
                attributeSchema.get("OBSOLETE") != null);
    }

    /**
     * Reads each class's own attributes, then those of its systemAuxiliaryClass and auxiliaryClass
     * values, then recurses on the superior classes collected. supList is made once per call and
     * shared across the loop, so each recursive call also receives superiors found for earlier
     * classes in the same call.
     */
    private void createObjectClass(Set<String> objectClasses, LdapSchema schema, Set<String> filter,
                                   Set<String> adMultiValuedOIDs) throws NamingException {
        Set<String> supList = new HashSet<>();
        for (String objectClass : objectClasses) {
            LOG.trace("Reading schema for {} class", objectClass);
            extractAttributes(objectClass, schema, filter, supList, adMultiValuedOIDs);

            try {
                // newLdapName builds a new name from schemaNamingContext, so adding the CN= part
                // leaves the shared field unchanged.
                DirContext objectClassConfig = (DirContext) rootContext.lookup(
                        LdapUtils.newLdapName(schemaNamingContext).add("CN=" + objectClass)
                );
                Attributes attributes = objectClassConfig.getAttributes("",
                        new String[]{"systemAuxiliaryClass", "auxiliaryClass"});
                for (NamingEnumeration<? extends Attribute> e = attributes.getAll(); e.hasMoreElements(); ) {
                    Attribute currentAttribute = e.nextElement();
                    for (NamingEnumeration<?> av = currentAttribute.getAll(); av.hasMoreElements(); ) {
                        String currentValue = (String) av.nextElement();
                        LOG.debug("Reading schema for {} auxiliary class", currentValue);
                        extractAttributes(currentValue, schema, filter, supList, adMultiValuedOIDs);
                    }
                }
            } catch (NamingException e) {
                // A failed lookup of auxiliary classes is only logged. The superior classes found
                // for this class are still processed.
                LOG.warn("Unable to get auxiliary classes for objectClass={}, msg={}", objectClass, e.getMessage());
            }

            LOG.debug("Found {} superclasses of {}", supList.size(), objectClass);
            createObjectClass(supList, schema, filter, adMultiValuedOIDs);
        }
    }

    private void extractAttributes(String objectClass, LdapSchema schema, Set<String> filter, Set<String> supList,
                                   Set<String> adMultiValuedOIDs) throws NamingException {

        // Reads one class definition and sorts its values: SUP names go into supList, MUST
        // attributes into addMust and MAY attributes into addMay. Each attribute costs at least
        // one more schema read.
        Attributes attributes = schemaContext.getAttributes("ClassDefinition/" + objectClass);

        // objectClass SUP objectClass ...
        final Attribute superiorObjectClasses = attributes.get("SUP");
        if (superiorObjectClasses != null) {
            NamingEnumeration<?> e = superiorObjectClasses.getAll();
            while (e.hasMore()) {
                Object o = e.next();
                if (filter != null && !filter.contains(o)) {
                    continue;
                }
                String s = (String) o;
                // Classes already in the schema's object class set are not queued again as
                // superiors.
                if (schema.getObjectClass().contains(s)) continue;
                supList.add(s);
            }
            e.close();
            // This count covers everything in the shared supList, not just the superiors of this
            // class.
            LOG.trace("  Found {} superior object classes", supList.size());
        }

        // objectClass MUST ...
        Attribute requiredAttributes = attributes.get("MUST");
        if (requiredAttributes != null) {
            NamingEnumeration<?> e = requiredAttributes.getAll();
            int counter = 0;
            while (e.hasMore()) {
                Object o = e.next();
                if (filter != null && !filter.contains(o)) {
                    continue;
                }
                String attr = (String) o;
                schema.addMust(createAttributeSchema(attr, schemaContext, adMultiValuedOIDs));
                counter++;
            }
            e.close();
            LOG.trace("  Found {} required attributes", counter);
        }

        // objectClass MAY ...
        Attribute allowedAttributes = attributes.get("MAY");
        if (allowedAttributes != null) {
            NamingEnumeration<?> may = allowedAttributes.getAll();
            int counter = 0;
            while (may.hasMore()) {
                Object o = may.next();
                if (filter != null && !filter.contains(o)) continue;
                String attr = (String) o;
                schema.addMay(createAttributeSchema(attr, schemaContext, adMultiValuedOIDs));
                counter++;
            }
            may.close();
            LOG.trace("  Found {} allowed attributes", counter);
        }
    }
}
