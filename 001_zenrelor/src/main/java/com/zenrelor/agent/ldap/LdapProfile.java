/*
 * Wraps one LDAP directory for the agent: it looks up, searches and pages entries, creates,
 * updates, renames and deletes them, edits group membership, disables accounts, sets passwords and
 * builds object schemas. The constructor builds two Spring LdapTemplates from the same
 * configuration. One is scoped under the configured base and serves entry operations; the other is
 * rooted at the directory top and serves schema reads and the RootDSE query. Callers pass DNs as
 * strings with or without the base: toRelativeDN strips the base for template calls, and
 * toAbsoluteDN adds it where an attribute value must hold a full DN. The schema naming context
 * comes from configuration or is fetched from the server on first use and kept in a field.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.pki.ZenrelorSSLContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.NameAlreadyBoundException;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.query.SearchScope;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class LdapProfile extends ServiceProfile {

  private static final Logger LOG = LoggerFactory.getLogger(LdapProfile.class);

  /**
   * Attribute names handed to SchemaReader with every schema request; the set is immutable and
   * shared by all profiles.
   */
  private static final Set<String> BINARY_CLASSES = Set.of(
      "photo",
      "personalSignature",
      "audio",
      "jpegPhoto",
      "javaSerializedData",
      "userPassword",
      "userCertificate",
      "cACertificate",
      "authorityRevocationList",
      "certificateRevocationList",
      "crossCertificatePair",
      "x500UniqueIdentifier",
      "1.2.840.113556.1.4.907");

  private static final String SCHEMA_NAMING_CONTEXT = "schemaNamingContext";
  /**
   * Used when neither the pageSize setting nor the search options give a page size.
   */
  private static final Integer DEFAULT_PAGE_SIZE = 1000;
  private static final String USER_ACCOUNT_CONTROL_ATTRIBUTE = "userAccountControl";
  private static final String USER_PASSWORD_ATTRIBUTE = "unicodePwd";
  private static final String RESET_PASSWORD_ON_NEXT_LOGON = "pwdLastSet";
  /**
   * Bit that disableUser ORs into the userAccountControl value.
   */
  private static final int ACCOUNT_DISABLE_FLAG = 0x02;

  private final String baseDN;
  private final LdapTemplate ldapTemplate;
  /**
   * Built without a base, so names resolve from the directory root; used for schema reads and the
   * RootDSE query.
   */
  private final LdapTemplate rootTemplate;
  private final Integer profilePageSize;
  /**
   * Not final: set from configuration in the constructor, or filled and then kept by
   * getSchemaNamingContext on first use.
   */
  private LdapName schemaNamingContext;

  /**
   * Any exception while building either template is rethrown wrapped in a RuntimeException, so
   * construction either yields both templates or fails.
   */
  public LdapProfile(String name, Configuration config) {
    super(name, config);
    baseDN = config.getString("base");
    try {
      var t = new LdapTemplate();
      var timeout = config.getInteger("timeout");
      t.setContextSource(newContextSource(config));
      if (timeout != null) {
        // The timeout setting is in seconds and setDefaultTimeLimit takes milliseconds, so 30
        // becomes 30000.
        t.setDefaultTimeLimit(timeout * 1000);
      }
      // Searches that raise PartialResultException return the entries already found instead of
      // failing.
      t.setIgnorePartialResultException(true);
      t.afterPropertiesSet();
      ldapTemplate = t;
      // The second template differs only in its context source, which skips the base.
      t = new LdapTemplate();
      t.setContextSource(newContextSource(config, true));
      if (timeout != null) {
        t.setDefaultTimeLimit(timeout * 1000);
      }
      t.setIgnorePartialResultException(true);
      t.afterPropertiesSet();
      rootTemplate = t;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    profilePageSize = config.getIntegerOrDefault("pageSize", DEFAULT_PAGE_SIZE);
    var schemaNamingContextDN = config.getString(SCHEMA_NAMING_CONTEXT);
    // A missing or empty setting leaves the field null, so getSchemaNamingContext reads it from
    // the server later.
    if (StringUtils.hasLength(schemaNamingContextDN)) {
      schemaNamingContext = LdapUtils.newLdapName(schemaNamingContextDN);
    }
  }

  /**
   * Builds a profile around ready templates with an empty name and configuration. The schema
   * naming context is not set here, so it is looked up from the server when first needed.
   */
  public LdapProfile(LdapTemplate ldapTemplate, LdapTemplate rootTemplate, String base) {
    super("", Configuration.empty());
    this.baseDN = base;
    profilePageSize = DEFAULT_PAGE_SIZE;
    this.ldapTemplate = ldapTemplate;
    this.rootTemplate = rootTemplate;
  }

  protected ContextSource newContextSource(Configuration config) {
    return newContextSource(config, false);
  }

  /**
   * When enforceRoot is true the base is not applied, so the source addresses names from the root.
   * The username may be given under username, userDN or userDn.
   */
  protected ContextSource newContextSource(Configuration config, boolean enforceRoot) {
    LdapsContextSource ldap = new LdapsContextSource();
    if (!enforceRoot) {
      var base = config.getString("base");
      if (base != null) {
        ldap.setBase(base);
      }
    }
    List<String> urls = config.getStringListRequired("url");
    ldap.setUrls(urls.toArray(new String[0]));
    var username = config.getStringRequired(Configuration.Keys.oneOf("username", "userDN", "userDn"));
    var password = config.getStringRequired(Configuration.Keys.oneOf("password"));
    ldap.setUserDn(username);
    ldap.setPassword(password);
    var props = new HashMap<String, Object>();
    // Makes JNDI return objectSid and objectGUID values as byte arrays instead of strings.
    props.put("java.naming.ldap.attributes.binary", "objectSid objectGUID");
    var ssl = config.getSection("ssl", "tls");
    if (!ssl.isEmpty()) {
      ldap.setSslContext(ZenrelorSSLContext.fromConfiguration(ssl));
    }
    ldap.setBaseEnvironmentProperties(props);
    ldap.setDirObjectFactory(null);
    ldap.afterPropertiesSet();
    // Each URL is parsed only to read its scheme. A malformed one raises ConfigParserException
    // carrying the configuration context, and anyMatch stops at the first plain ldap URL.
    var hasLdapScheme =
        urls.stream()
            .anyMatch(
                url -> {
                  try {
                    return "ldap".equals(new URI(url).getScheme());
                  } catch (URISyntaxException e) {
                    throw new ConfigParserException(
                        "Wrong LDAP url: " + url, e, config.getContext());
                  }
                });
    // A plain ldap URL combined with an ssl section only logs an error; the source is still
    // returned.
    if (!ssl.isEmpty() && hasLdapScheme) {
      LOG.error(
          ConfigParserException.getMessageWithContext(
              "Non-secure ldap urls do not work with [ssl] configuration", config.getContext()));
    }
    return ldap;
  }

  /**
   * Strips the base from the front of the name. With base dc=ex,dc=com,
   * cn=Ann,ou=Staff,dc=ex,dc=com becomes cn=Ann,ou=Staff, the form the base-scoped template
   * expects. Without a base the parsed DN is returned as is.
   */
  protected LdapName toRelativeDN(String dn) {
    LdapName sourceDN = LdapUtils.newLdapName(dn);
    if (baseDN != null) {
      return LdapUtils.removeFirst(LdapUtils.newLdapName(dn), LdapUtils.newLdapName(baseDN));
    } else {
      return sourceDN;
    }
  }

  /**
   * Adds the base unless the DN already begins with it. With base dc=ex,dc=com, both
   * cn=Ann,ou=Staff and cn=Ann,ou=Staff,dc=ex,dc=com give cn=Ann,ou=Staff,dc=ex,dc=com. The local
   * baseDN shadows the field.
   */
  private LdapName toAbsoluteDN(String dn) {
    LdapName sourceDN = LdapUtils.newLdapName(dn);
    if (baseDN == null) {
      return sourceDN;
    }
    LdapName baseDN = LdapUtils.newLdapName(this.baseDN);
    if (sourceDN.startsWith(baseDN)) {
      return sourceDN;
    }
    return LdapUtils.prepend(sourceDN, baseDN);
  }

  /**
   * Runs on the root template. SchemaReader gets the live context, the schema context for the base
   * and the naming context, which getSchemaNamingContext resolves here if it is not yet known. Its
   * ClassNotFoundException is rethrown unchecked.
   */
  public LdapSchema schema(Set<String> objectClasses) {
    return rootTemplate.executeReadOnly(
        context -> {
          DirContext schemaContext = context.getSchema(baseDN);
          SchemaReader reader =
              new SchemaReader(
                  context, schemaContext, getSchemaNamingContext(), BINARY_CLASSES);
          try {
            return reader.getObjectSchema(objectClasses, null);
          } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * Same as the class-based overload, but first collects the entry's objectClass values. The entry
   * is read through the root template, so its DN is made absolute first and may be given with or
   * without the base.
   */
  public LdapSchema schema(String objectDN) {
    return rootTemplate.executeReadOnly(
        context -> {
          var attrs = context.getAttributes(toAbsoluteDN(objectDN));

          Set<String> objectClasses = new HashSet<>();
          Attribute clazz = attrs.get("objectClass");
          NamingEnumeration<?> iter = clazz.getAll();
          while (iter.hasMore()) {
            objectClasses.add((String) iter.next());
          }
          DirContext schemaContext = context.getSchema(baseDN);
          SchemaReader reader =
              new SchemaReader(
                  context,
                  schemaContext,
                  LdapUtils.newLdapName(getSchemaNamingContext()),
                  BINARY_CLASSES);
          try {
            return reader.getObjectSchema(objectClasses, null);
          } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * A non-null DN switches to a single lookup whose result is wrapped in a one-element list;
   * filter, limit and paging are then ignored.
   */
  public LdapSearchResults search(SearchOptions options) {
    if (options.getDn() != null) {
      LOG.trace("LDAP lookup: {}", options);
      var entry =
          ldapTemplate.lookup(toRelativeDN(options.getDn()), new HashMapAttributesMapper());
      LOG.trace("Found entry: {}", entry);
      return new LdapSearchResults(Collections.singletonList(entry));
    } else {
      LOG.trace("LDAP search: {}", options);
      LdapSearchResults ldapSearchResults = new LdapSearchResults();
      SearchControls searchControls = new SearchControls();
      // Without a limit the count limit stays at the SearchControls default.
      if (options.getLimit() != null) {
        searchControls.setCountLimit(options.getLimit());
        LOG.trace("Count limit set to {}", options.getLimit());
      } else {
        LOG.trace("Count limit is not set");
      }
      // Subtree scope from the template base, addressed as the empty relative name.
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      if (options.isUsePaging()) {
        LOG.trace("Paging");
        byte[] rawCookies = options.getPageCookie();
        PagedResultsCookie inCookie = null;
        if (rawCookies == null) {
          LOG.trace("Cookie is not provided, this is a first page");
        } else {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Using cookie {}", Hex.encodeHexString(rawCookies));
          }
          inCookie = new PagedResultsCookie(rawCookies);
        }

        // The request's page size wins over the profile's, which defaults to 1000.
        Integer pageSize =
            (options.getPageSize() != null) ? options.getPageSize() : profilePageSize;
        LOG.trace("Page size is  {}", pageSize);
        // The processor sends the page size and incoming cookie with the request and captures the
        // cookie the server returns.
        PagedResultsDirContextProcessor pagedResultsControl =
            new PagedResultsDirContextProcessor(pageSize, inCookie);
        List<Map<String, Object>> result =
            ldapTemplate.search(
                "",
                options.getFilter(),
                searchControls,
                new HashMapAttributesMapper(),
                pagedResultsControl);
        LOG.trace("Found: {}", result);
        ldapSearchResults.setData(result);

        // A cookie is handed back only when the server sent one. Passing it in as pageCookie on
        // the next call fetches the following page, and its absence marks the last page.
        var outCookie = pagedResultsControl.getCookie();
        if (outCookie == null || outCookie.getCookie() == null) {
          LOG.trace("No cookie received, this is the last page.");
        } else {
          rawCookies = outCookie.getCookie();
          if (LOG.isTraceEnabled()) {
            LOG.trace("To get next page, use this cookie: {}", Hex.encodeHexString(rawCookies));
          }
          ldapSearchResults.setPageCookie(rawCookies);
        }
      } else {
        LOG.trace("No paging");
        List<Map<String, Object>> result =
            ldapTemplate.search(
                "", options.getFilter(), searchControls, new HashMapAttributesMapper());
        LOG.trace("Found: {}", result);
        ldapSearchResults.setData(result);
      }
      return ldapSearchResults;
    }
  }

  /**
   * The group is addressed relative to the base, while the member value is the user's full DN
   * built by toAbsoluteDN. A NameAlreadyBoundException is only logged as a warning, so adding an
   * existing member does not fail the call.
   */
  public void addUserToGroup(String groupDn, String userDn) {
    try {
      ldapTemplate.modifyAttributes(
          toRelativeDN(groupDn),
          new ModificationItem[] {
            new ModificationItem(
                DirContext.ADD_ATTRIBUTE,
                new BasicAttribute("member", toAbsoluteDN(userDn).toString()))
          });
    } catch (NameAlreadyBoundException e) {
      LOG.warn("User {} already in group {}.", userDn, groupDn);
    }
  }

  /**
   * Removes just this value from member. The DN is made absolute the same way as in
   * addUserToGroup, so it has the same form as values added there.
   */
  public void removeUserFromGroup(String groupDn, String userDn) {
    ldapTemplate.modifyAttributes(
        toRelativeDN(groupDn),
        new ModificationItem[] {
          new ModificationItem(
              DirContext.REMOVE_ATTRIBUTE,
              new BasicAttribute("member", toAbsoluteDN(userDn).toString()))
        });
  }

  /**
   * Reads userAccountControl, sets bit 0x02 and writes the whole value back within one read-write
   * context. For example, 512 becomes 514, and 514 stays 514. The stored value must be a decimal
   * string or parseInt throws NumberFormatException.
   */
  public void disableUser(String userDn) {
    ldapTemplate.executeReadWrite(context -> {
      var userAccountControl =
          Integer.parseInt(
              (String)
                  context
                      .getAttributes(toRelativeDN(userDn))
                      .get(USER_ACCOUNT_CONTROL_ATTRIBUTE)
                      .get());
      userAccountControl |= ACCOUNT_DISABLE_FLAG;
      context.modifyAttributes(
          toRelativeDN(userDn),
          new ModificationItem[] {
            new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute(
                    USER_ACCOUNT_CONTROL_ATTRIBUTE, Integer.toString(userAccountControl)))
          });
      return null;
    });

  }

  public void changeUserPassword(String userDn, String password, boolean reset) {
    // The password is wrapped in double quotes and encoded as UTF-16LE, so ab becomes 4 characters
    // and 8 bytes.
    var unicodePassword = ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
    var resetNextLogon = reset ? "0" : "-1";
    ldapTemplate.executeReadWrite(context ->{
        // Two separate modifications on one context: the password first, then pwdLastSet. If the
        // first throws, the second is never sent.
        context.modifyAttributes(
            toRelativeDN(userDn),
            new ModificationItem[] {
                new ModificationItem(
                    DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute(USER_PASSWORD_ATTRIBUTE, unicodePassword))
            });

    context.modifyAttributes(
            toRelativeDN(userDn),
            new ModificationItem[] {
                new ModificationItem(
                    DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute(RESET_PASSWORD_ON_NEXT_LOGON, resetNextLogon))
            });
    return null;
  });
  }

  /**
   * Keeps the entry's own RDNs below its ou levels and places them under the target, which may
   * contain only ou RDNs; an empty relative target, the base itself, passes this check. LdapName
   * indexes from the rightmost RDN. For cn=Ann,ou=Sales,ou=Staff, index 2 is the first non-ou,
   * getSuffix(2) is cn=Ann, and moving to ou=IT renames the entry to cn=Ann,ou=IT.
   */
  public void moveUserToOrganizationalUnit(String userDnString, String organizationalUnitDnString) {
    var userDn = toRelativeDN(userDnString);
    var organizationalUnitDn = toRelativeDN(organizationalUnitDnString);
    if (!organizationalUnitDn.getRdns().stream().allMatch(rdn -> "ou".equalsIgnoreCase(rdn.getType()))) {
      throw new IllegalArgumentException("Organizational unit is invalid");
    }
    var firstNotOuIndex =
        IntStream.range(0, userDn.size())
            .filter(i -> !"ou".equalsIgnoreCase(userDn.getRdn(i).getType()))
            .findFirst();
    var ouCount = firstNotOuIndex.orElse(userDn.size());
    var newUserDn = LdapUtils.prepend(userDn.getSuffix(ouCount), organizationalUnitDn);
    ldapTemplate.rename(userDn, newUserDn);
  }

  /**
   * A collection value becomes one attribute value per item, and any other value becomes a single
   * value; all pass through toStringForAD. The entry is bound with no object at the base-relative
   * DN. The attributes then read back from the server are returned, so the result shows what was
   * stored.
   */
  public Map<String, Object> addEntry(Entry entry) {
    return ldapTemplate.executeReadWrite(context -> {
      BasicAttributes attributes = new BasicAttributes();
      for (Map.Entry<String, Object> e : entry.getAttributes().entrySet()) {
        BasicAttribute attribute = new BasicAttribute(e.getKey());
        if (e.getValue() instanceof Collection) {
          @SuppressWarnings("unchecked")
          var values = (Collection<Object>) e.getValue();
          for (var value : values) {
            attribute.add(toStringForAD(value));
          }
        } else {
          attribute.add(toStringForAD(e.getValue()));
        }
        attributes.put(attribute);
      }
      context.bind(toRelativeDN(entry.getDistinguishedName()), null, attributes);
      Attributes result = context.getAttributes(toRelativeDN(entry.getDistinguishedName()));
      return new HashMapAttributesMapper().mapFromAttributes(result);
    });
  }

  /**
   * Replaces each given attribute and leaves the others alone. A null or empty map skips the
   * modify and only reads the entry back. An attribute mapped to an empty collection is left
   * unchanged. Collection items go in as they are, without toStringForAD.
   */
  public Map<String, Object> updateEntry(Entry entry) {
    return ldapTemplate.executeReadWrite(context -> {
      Map<String, Object> attrs = entry.getAttributes();
      if (attrs != null && !attrs.isEmpty()) {
        List<ModificationItem> items = new ArrayList<>();
        for (var e : attrs.entrySet()) {
          if (e.getValue() instanceof Collection) {
            @SuppressWarnings("unchecked")
            Collection<String> c = (Collection<String>) e.getValue();
            if (!c.isEmpty()) {
              var i = c.iterator();
              BasicAttribute ba = new BasicAttribute(e.getKey(), i.next());
              while (i.hasNext()) {
                ba.add(i.next());
              }
              items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ba));
            }
          } else {
            items.add(new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute(e.getKey(), toStringForAD(e.getValue()))));
          }
        }
        context.modifyAttributes(
            toRelativeDN(entry.getDistinguishedName()),
            items.toArray(new ModificationItem[0]));
      }
      Attributes attributes = context.getAttributes(toRelativeDN(entry.getDistinguishedName()));
      return new HashMapAttributesMapper().mapFromAttributes(attributes);
    });
  }

  /**
   * Null stays null, a Boolean becomes TRUE or FALSE, and any other value uses toString.
   */
  private static String toStringForAD(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Boolean) {
      return value.toString().toUpperCase();
    }
    return value.toString();
  }

  public void unbind(String dn) {
    ldapTemplate.unbind(toRelativeDN(dn));
  }

  public void rename(String fromDN, String toDN) {
    ldapTemplate.rename(toRelativeDN(fromDN), toRelativeDN(toDN));
  }

  /**
   * Runs a one-result subtree search for cn=Users under the base. It returns true only if the
   * search completes; any failure propagates as an exception rather than false.
   */
  public boolean tryConnect() {
    ldapTemplate.search(
        LdapQueryBuilder.query()
            .searchScope(SearchScope.SUBTREE)
            .countLimit(1)
            .filter("cn=Users"),
        new HashMapAttributesMapper());
    return true;
  }

  /**
   * Synchronized, so concurrent first calls trigger one RootDSE lookup and later calls return the
   * stored name. The RootDSE is read by an object-scope search on the empty name through the root
   * template, taking the first schemaNamingContext value. A missing entry, a missing attribute or
   * a null value throws RuntimeException.
   */
  private synchronized LdapName getSchemaNamingContext() {
    if (schemaNamingContext == null) {
      Assert.notNull(rootTemplate, "Root context uninitialized");
      var schemaNamingContextDN =
          rootTemplate.executeReadOnly(context -> {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
            NamingEnumeration<SearchResult> result = context.search("", "(objectClass=*)", searchControls);
            if (result.hasMore()) {
              SearchResult entry = result.next();
              Attributes as = entry.getAttributes();
              Attribute attr = as.get(SCHEMA_NAMING_CONTEXT);
              if (attr != null && attr.size() >= 1) {
                return (String) attr.get(0);
              } else {
                throw new RuntimeException("Attribute " + SCHEMA_NAMING_CONTEXT + " not found in RootDSE of your LDAP server.");
              }
            } else {
              throw new RuntimeException("RootDSE not found or not accessible on your LDAP server.");
            }
          });
      if (schemaNamingContextDN == null) {
        throw new RuntimeException("Attribute " + SCHEMA_NAMING_CONTEXT + " returned null at (0)");
      }
      schemaNamingContext = LdapUtils.newLdapName(schemaNamingContextDN);
    }
    return schemaNamingContext;
  }

  /**
   * Serialised with the snake_case names data and page_cookie. page_cookie is omitted when null,
   * as on the last page and on unpaged or lookup results.
   */
  @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
  public static class LdapSearchResults {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    byte[] pageCookie;

    List<Map<String, Object>> data;

    LdapSearchResults() {
    }

    LdapSearchResults(List<Map<String, Object>> data) {
      this.data = data;
    }

    public List<Map<String, Object>> getData() {
      return data;
    }

    public void setData(List<Map<String, Object>> data) {
      this.data = data;
    }

    public byte[] getPageCookie() {
      return pageCookie;
    }

    public void setPageCookie(byte[] pageCookie) {
      this.pageCookie = pageCookie;
    }
  }
}
