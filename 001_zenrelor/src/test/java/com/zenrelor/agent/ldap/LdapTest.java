/*
 * Runs the agent's LDAP jobs under /api/ldap/ad against an UnboundID in-memory directory that
 * starts on a loopback port and is given a small tree: people and OUs, a user entry with binary
 * SID and GUID values, a group, and a schema naming context. The agent is started only after the
 * tree exists, with a profile named ad that points at the server's actual port. Each test sends
 * JSON over HTTP through send or call. It then checks the reply and reads the directory directly
 * through server.getEntry to confirm the change really happened. All tests share one server and
 * one agent, so the directory changes they make persist across tests.
 */
package com.zenrelor.agent.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.zenrelor.agent.AgentProcess;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LDAP jobs of /api/ldap/{profile}, run by the started agent against UnboundID's in-memory
 * server. Its schema gets the few Active Directory attribute types and classes that the jobs use,
 * and a schema naming context with attributeSchema and classSchema entries.
 */
class LdapTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String BASE = "dc=example,dc=com";
    /**
     * Advertised in the root DSE as schemaNamingContext; the agent finds the classSchema and
     * attributeSchema entries under this DN when it builds an entry's schema.
     */
    private static final String SCHEMA_NC = "cn=Schema,cn=Configuration," + BASE;
    /**
     * Both are started once in start and shared by every test. Each test changes different
     * entries, or different attributes of alice, so their assertions hold in any run order.
     */
    private static InMemoryDirectoryServer server;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        var config = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the OS pick a free port; start reads it back with getListenPort when it
        // writes the agent's config.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // This bind DN sits outside the base and exists only as an extra credential; it must match
        // username and password in the agent's ad profile.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // The standard schema is extended with just the attribute types and classes the jobs
        // touch. userAccountControl, pwdLastSet, objectSid and objectGUID are SINGLE-VALUE, and
        // the schema test expects userAccountControl to report multi_valued false. Because user
        // inherits from organizationalPerson, it also requires sn.
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("cn=schema",
            new Attribute("attributeTypes",
                "( 1.2.840.113556.1.4.8 NAME 'userAccountControl' SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
                "( 1.2.840.113556.1.4.90 NAME 'unicodePwd' SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
                "( 1.2.840.113556.1.4.96 NAME 'pwdLastSet' SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
                "( 1.2.840.113556.1.4.146 NAME 'objectSid' SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
                "( 1.2.840.113556.1.4.2 NAME 'objectGUID' SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
                "( 1.2.840.113556.1.4.1851 NAME 'schemaNamingContext' SYNTAX 1.3.6.1.4.1.1466.115.121.1.12 )",
                "( 1.2.840.113556.1.2.30 NAME 'attributeID' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
                "( 1.2.840.113556.1.2.33 NAME 'isSingleValued' EQUALITY booleanMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.7 )",
                "( 1.2.840.113556.1.2.351 NAME 'auxiliaryClass' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )"),
            new Attribute("objectClasses",
                "( 1.2.840.113556.1.5.9 NAME 'user' SUP organizationalPerson STRUCTURAL MAY ( userAccountControl $ unicodePwd $ pwdLastSet $ objectSid $ objectGUID ) )",
                "( 1.2.840.113556.1.3.14 NAME 'attributeSchema' SUP top STRUCTURAL MUST ( cn $ attributeID $ isSingleValued ) )",
                "( 1.2.840.113556.1.3.13 NAME 'classSchema' SUP top STRUCTURAL MUST cn MAY auxiliaryClass )")))));
        // Without this root DSE attribute the agent could not locate SCHEMA_NC, so the uid
        // requirement from the auxiliary class would not appear.
        config.setCustomRootDSEAttributes(List.of(new Attribute("schemaNamingContext", SCHEMA_NC)));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        // The in-memory server rejects an entry whose parent is missing, so the base goes in first
        // and every OU comes before the entries placed under it.
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        for (var ou : List.of("people", "sales", "east")) {
            server.add("dn: ou=" + ou + "," + BASE, "objectClass: organizationalUnit", "ou: " + ou);
        }
        // p1, p2 and p3 are the three matches for the paged search. bob and old are consumed by
        // the group-removal and delete tests.
        for (var cn : List.of("p1", "p2", "p3", "bob", "old")) {
            server.add("dn: cn=" + cn + ",ou=people," + BASE, "objectClass: person", "cn: " + cn, "sn: " + cn);
        }
        // The "::" form gives base64 values for the binary attributes. searchWithLimitAndPages
        // expects the agent to return them as an SID string and a braced GUID string.
        // userAccountControl starts at 512, and disableUser checks that it becomes 514.
        server.add("dn: cn=alice,ou=people," + BASE, "objectClass: user", "cn: alice", "sn: A", "userAccountControl: 512",
            "objectSid:: AQIAAAAAAAUgAAAAIAIAAA==", "objectGUID:: AAECAwQFBgcICQoLDA0ODw==");
        server.add("dn: cn=mover,ou=sales," + BASE, "objectClass: person", "cn: mover", "sn: M");
        // staff starts with bob, whom removeUserFromGroup takes out, and p1. addUserToGroup adds
        // alice.
        server.add("dn: cn=staff," + BASE, "objectClass: groupOfNames", "cn: staff",
            "member: cn=bob,ou=people," + BASE, "member: cn=p1,ou=people," + BASE);
        // Configuration has to exist before the Schema container beneath it, and that container
        // before the classSchema and attributeSchema entries.
        server.add("dn: cn=Configuration," + BASE, "objectClass: organizationalRole", "cn: Configuration");
        server.add("dn: " + SCHEMA_NC, "objectClass: organizationalRole", "cn: Schema");
        // This classSchema entry names uidObject as an auxiliary class of user. schemaOfAnEntry
        // expects uidObject's required uid to show up as required for alice.
        server.add("dn: cn=user," + SCHEMA_NC, "objectClass: classSchema", "cn: user", "auxiliaryClass: uidObject");
        // isSingleValued FALSE is why description is expected to report multi_valued true.
        server.add("dn: cn=description," + SCHEMA_NC, "objectClass: attributeSchema", "cn: description",
            "attributeID: 2.5.4.13", "isSingleValued: FALSE");
        // The profile name ad is the path segment that send puts after /api/ldap. timeout is
        // passed through as written.
        agent = AgentProcess.start("""
            ldap:
              ad:
                url: ldap://127.0.0.1:%d
                username: cn=admin
                password: secret
                base: %s
                timeout: 10
            """.formatted(server.getListenPort(), BASE));
    }

    @AfterAll
    static void stop() {
        // The agent is closed before the server, so it is not left holding connections to a
        // directory that has gone away.
        agent.close();
        server.shutDown(true);
    }

    /**
     * Content-Type is always JSON, even when json is null and no body is sent.
     */
    private static HttpResponse<String> send(String method, String path, String json) throws Exception {
        return agent.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + "/api/ldap/ad" + path))
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    private static JsonNode call(String method, String path, String json) throws Exception {
        var response = send(method, path, json);
        // The body becomes the assertion message, so an error reply from the agent shows up in the
        // test failure.
        assertEquals(200, response.statusCode(), response.body());
        // Jobs that reply with an empty body, such as DELETE /object, make call return null rather
        // than failing to parse.
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    private static String dn(String rdn) {
        return rdn + "," + BASE;
    }

    @Test
    void connect() throws Exception {
        assertTrue(call("GET", "/connect", null).get("connected").asBoolean());
    }

    @Test
    void schemaOfAnEntry() throws Exception {
        var schema = call("GET", "/schema?dn=" + dn("cn=alice,ou=people"), null);
        // object_class may be a list, so its JSON text is searched for the quoted class name.
        assertTrue(schema.get("object_class").toString().contains("\"user\""), schema.toString());
        var props = new HashMap<String, JsonNode>();
        // The properties are indexed by name so that single attributes can be checked; a duplicate
        // name keeps the last property.
        schema.get("properties").forEach(p -> props.put(p.get("name").asText(), p));
        assertFalse(props.get("userAccountControl").get("multi_valued").asBoolean(), schema.toString());
        assertTrue(props.get("sn").get("required").asBoolean());
        assertTrue(props.get("description").get("multi_valued").asBoolean());
        // Unlike description, telephoneNumber has no attributeSchema entry under SCHEMA_NC, and
        // the test expects it to report multi_valued false.
        assertFalse(props.get("telephoneNumber").get("multi_valued").asBoolean());
        // from the auxiliary class named by cn=user under the schema naming context
        assertTrue(props.get("uid").get("required").asBoolean(), schema.toString());
    }

    @Test
    void searchWithLimitAndPages() throws Exception {
        // (cn=p*) matches three entries; limit 1 must cut the result to one. The rename test turns
        // p2 into p2b, which still matches, so the count stays three whichever test runs first.
        var found = call("POST", "/object/search", "{\"filter\":\"(cn=p*)\",\"limit\":1}");
        assertEquals(1, found.get("data").size(), found.toString());
        // With a page size of 2, the three matches split into a page of 2 plus a cookie, then a
        // page of 1.
        var page = call("POST", "/object/search", "{\"filter\":\"(cn=p*)\",\"use_paging\":true,\"page_size\":2}");
        assertEquals(2, page.get("data").size(), page.toString());
        var cookie = page.get("page_cookie").asText();
        page = call("POST", "/object/search", "{\"filter\":\"(cn=p*)\",\"use_paging\":true,\"page_size\":2,\"page_cookie\":\"" + cookie + "\"}");
        assertEquals(1, page.get("data").size(), page.toString());
        // The last page carries no page_cookie, which is how a caller knows to stop.
        assertNull(page.get("page_cookie"));
        // A dn with no filter reads that one entry; data holds it as its first element.
        var one = call("POST", "/object/search", "{\"dn\":\"" + dn("cn=alice,ou=people") + "\"}").get("data").get(0);
        assertEquals("S-1-5-32-544", one.get("objectSid").asText(), one.toString());
        assertEquals("{03020100-0504-0706-0809-0a0b0c0d0e0f}", one.get("objectGUID").asText());
    }

    @Test
    void addEntry() throws Exception {
        // PUT creates the entry. Values may be arrays or single strings, and the reply echoes the
        // attributes of the stored entry.
        var added = call("PUT", "/object", "{\"distinguished_name\":\"" + dn("cn=carol,ou=people")
            + "\",\"attributes\":{\"objectClass\":[\"top\",\"person\"],\"cn\":\"carol\",\"sn\":\"C\"}}");
        assertEquals("C", added.get("sn").asText(), added.toString());
        assertNotNull(server.getEntry(dn("cn=carol,ou=people")));
    }

    @Test
    void updateEntry() throws Exception {
        // POST to the same path modifies an existing entry. A single string sets one value, and an
        // array sets several, as the two telephoneNumber values show.
        var updated = call("POST", "/object", "{\"distinguished_name\":\"" + dn("cn=p3,ou=people")
            + "\",\"attributes\":{\"description\":\"third\",\"telephoneNumber\":[\"1\",\"2\"]}}");
        assertEquals("third", updated.get("description").asText(), updated.toString());
        assertEquals(2, server.getEntry(dn("cn=p3,ou=people")).getAttributeValues("telephoneNumber").length);
    }

    @Test
    void deleteEntry() throws Exception {
        // The dn goes in the query string, and the reply body is empty.
        call("DELETE", "/object?dn=" + dn("cn=old,ou=people"), null);
        assertNull(server.getEntry(dn("cn=old,ou=people")));
    }

    @Test
    void renameEntry() throws Exception {
        // target is the complete new DN; the old DN must be gone afterwards and the new one
        // present.
        call("POST", "/object/cn", "{\"dn\":\"" + dn("cn=p2,ou=people") + "\",\"target\":\"" + dn("cn=p2b,ou=people") + "\"}");
        assertNull(server.getEntry(dn("cn=p2,ou=people")));
        assertNotNull(server.getEntry(dn("cn=p2b,ou=people")));
    }

    @Test
    void addUserToGroup() throws Exception {
        call("POST", "/group/users", "{\"user_dn\":\"" + dn("cn=alice,ou=people") + "\",\"group_dn\":\"" + dn("cn=staff") + "\"}");
        assertTrue(server.getEntry(dn("cn=staff")).hasAttributeValue("member", dn("cn=alice,ou=people")));
    }

    @Test
    void removeUserFromGroup() throws Exception {
        call("DELETE", "/group/users?user_dn=" + dn("cn=bob,ou=people") + "&group_dn=" + dn("cn=staff"), null);
        assertFalse(server.getEntry(dn("cn=staff")).hasAttributeValue("member", dn("cn=bob,ou=people")));
    }

    @Test
    void disableUser() throws Exception {
        // Disabling adds the value 2 to userAccountControl: 512 + 2 = 514.
        call("POST", "/users/disable?user_dn=" + dn("cn=alice,ou=people"), null);
        assertEquals("514", server.getEntry(dn("cn=alice,ou=people")).getAttributeValue("userAccountControl"));
    }

    @Test
    void moveUserToOrganizationalUnit() throws Exception {
        call("POST", "/users/move_to_ou", "{\"user_dn\":\"" + dn("cn=mover,ou=sales") + "\",\"ou_dn\":\"" + dn("ou=east") + "\"}");
        assertNotNull(server.getEntry(dn("cn=mover,ou=east")));
        // cn=staff is a group and not an organizational unit. The agent refuses the move with
        // status 500, so send is used here instead of call, which asserts 200.
        var refused = send("POST", "/users/move_to_ou", "{\"user_dn\":\"" + dn("cn=bob,ou=people") + "\",\"ou_dn\":\"" + dn("cn=staff") + "\"}");
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("Organizational unit is invalid"), refused.body());
    }

    @Test
    void setAndResetPassword() throws Exception {
        var user = dn("cn=alice,ou=people");
        // With reset false, the password is stored in unicodePwd as the quoted string encoded in
        // UTF-16LE, and pwdLastSet is set to -1.
        call("POST", "/users/password", "{\"user_dn\":\"" + user + "\",\"password\":\"Pw1\",\"reset\":false}");
        var entry = server.getEntry(user);
        assertArrayEquals("\"Pw1\"".getBytes(StandardCharsets.UTF_16LE), entry.getAttributeValueBytes("unicodePwd"));
        assertEquals("-1", entry.getAttributeValue("pwdLastSet"));
        // With reset true, pwdLastSet becomes 0 instead.
        call("POST", "/users/password", "{\"user_dn\":\"" + user + "\",\"password\":\"Pw2\",\"reset\":true}");
        assertEquals("0", server.getEntry(user).getAttributeValue("pwdLastSet"));
    }
}
