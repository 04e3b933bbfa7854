package com.zenrelor.agent.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelor.agent.AgentProcess;

import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /api/sap/{profile} jobs, with the SAP implementation and the JCo stand-in (whose SAP system
 * loads its data from the stub jar) in the agent's lib_ext, as the dist layout has them.
 */
public class SapJobsTest {
    private static final String PROFILE = """
              %s:
                network_connection: {gateway_host: localhost, system_number: 0, program_id: ZENRELOR}
                user_logon: {client: "001", language: EN, user: DEMO, password: %s}
            """;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        Path home = AgentProcess.home("logging:\n  cloud: false\nsap:\n" + PROFILE.formatted("s4", "demo")
                + PROFILE.formatted("wrong", "nope"));
        installSap(home);
        agent = AgentProcess.start(home);
    }

    /** Puts the SAP implementation and the JCo stand-in, built by the reactor, into the agent's lib_ext. */
    public static void installSap(Path home) throws Exception {
        Files.createDirectories(home.resolve("lib_ext"));
        copyJar(Path.of("../002_sap/target"), "sap-connector-impl-*.jar", home);
        copyJar(Path.of("../stubs/sapjco/target"), "sapjco-stub-*.jar", home);
    }

    private static void copyJar(Path dir, String glob, Path home) throws Exception {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, glob)) {
            for (Path jar : jars) {
                Files.copy(jar, home.resolve("lib_ext").resolve(jar.getFileName()));
            }
        }
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = agent.get("/api/sap/s4" + path);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String post(String path, String json) throws Exception {
        HttpResponse<String> response = agent.post("/api/sap/s4" + path, json);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void connectAnswersFalseOnFailedLogon() throws Exception {
        assertEquals("{\"connected\":true}", get("/connect"));
        assertEquals("{\"connected\":false}", agent.get("/api/sap/wrong/connect").body());
    }

    @Test
    void idocListInboundAndOutbound() throws Exception {
        String inbound = get("/idoc_list");
        assertTrue(inbound.contains("MATMAS05") && !inbound.contains("DEBMAS"), inbound);
        String outbound = get("/idoc_list?outbound=true");
        assertTrue(outbound.contains("ZENRELOR") && outbound.contains("MATMAS05"), outbound);
    }

    @Test
    void rfcList() throws Exception {
        String body = get("/rfc_list");
        assertTrue(body.contains("Sales and Distribution") && body.contains("BAPI_CUSTOMER_GETLIST"), body);
        assertFalse(body.contains("Z_LOCAL_ONLY"), body);
    }

    @Test
    void idocSchema() throws Exception {
        String body = get("/idoc_schema?idocType=MATMAS&idoc=MATMAS05");
        assertTrue(body.contains("EDI_DC40") && body.contains("E2MARAM009") && body.contains("MAKTX"), body);
    }

    @Test
    void rfcSchemaOfRfmAndBapi() throws Exception {
        String rfm = get("/rfc_schema?type=rfm&functionName=BAPI_CUSTOMER_GETLIST");
        assertTrue(rfm.contains("REQUEST_DETAIL") && rfm.contains("COUNTRY") && rfm.contains("CUSTOMERS"), rfm);
        String bapi = get("/rfc_schema?type=bapi&functionName=Customer.Create");
        assertTrue(bapi.contains("CUSTOMERNO") && bapi.contains("NAME1"), bapi);
        assertEquals(500, agent.get("/api/sap/s4/rfc_schema?type=rfm&functionName=Z_LOCAL_ONLY").statusCode());
    }

    @Test
    void idocPostThenStatus() throws Exception {
        String posted = post("/idoc_post?idocType=MATMAS&idoc=MATMAS05&submissionId=sub-1",
                "{\"IDOC\":{\"EDI_DC40\":{},\"E1MARAM\":{\"MATNR\":\"M-01\",\"MTART\":\"FERT\",\"E1MAKTM\":[{\"SPRAS\":\"E\",\"MAKTX\":\"Pump\"}]}}}");
        assertTrue(posted.contains("\"statusCode\":\"00\""), posted);
        String status = get("/idoc_status?submissionId=sub-1");
        assertTrue(status.contains("\"statusCode\":\"53\"") && status.matches(".*\"idocNumber\":\"\\d{16}\".*"), status);
        String data = post("/rfc_exec?type=rfm&name=RFC_READ_TABLE", "{\"QUERY_TABLE\":\"EDID4\",\"OPTIONS\":[{\"TEXT\":\"SEGNAM EQ 'E2MAKTM001'\"}]}");
        assertTrue(data.contains("Pump"), data);
    }

    @Test
    void rfcExecRfmAndBapiWithAndWithoutCommit() throws Exception {
        post("/rfc_exec?type=bapi&name=Customer.Create", "{\"CUSTOMER\":{\"NAME1\":\"Lost Ltd\",\"LAND1\":\"FR\"}}");
        String created = post("/rfc_exec?type=bapi&name=Customer.Create&autocommit=true",
                "{\"CUSTOMER\":{\"NAME1\":\"Kept SA\",\"LAND1\":\"FR\"}}");
        assertTrue(created.contains("\"CUSTOMERNO\":\"00000010"), created);
        String list = post("/rfc_exec?type=rfm&name=BAPI_CUSTOMER_GETLIST", "{\"COUNTRY\":\"FR\"}");
        assertTrue(list.contains("Kept SA") && !list.contains("Lost Ltd") && list.contains("\"COUNT\":1"), list);
    }

    @Test
    void arfcRequestAndResult() throws Exception {
        String request = post("/arfc/request?function=BAPI_CUSTOMER_GETLIST", "{\"COUNTRY\":\"DE\"}");
        String id = request.replaceAll(".*\"task_id\":\"([^\"]+)\".*", "$1");
        String result = "";
        for (int i = 0; i < 50 && !result.contains("COMPLETE"); i++) {
            Thread.sleep(100);
            result = get("/arfc/result/" + id);
        }
        assertTrue(result.contains("\"state\":\"COMPLETE\"") && result.contains("Becker Berlin"), result);
    }

    @Test
    void trfcBeginCallEnd() throws Exception {
        post("/trfc/luw-1/begin", "{}");
        post("/trfc/luw-1/call?function=BAPI_CUSTOMER_CREATE", "{\"CUSTOMER\":{\"NAME1\":\"Scoped AG\",\"LAND1\":\"CH\"}}");
        post("/trfc/luw-1/call?function=BAPI_TRANSACTION_COMMIT", "{}");
        post("/trfc/luw-1/end", "{}");
        String list = post("/rfc_exec?type=rfm&name=BAPI_CUSTOMER_GETLIST", "{\"COUNTRY\":\"CH\"}");
        assertTrue(list.contains("Scoped AG"), list);
    }

    @Test
    void bapiGroupsAndCatalogue() throws Exception {
        assertEquals("{\"status\":\"success\",\"payload\":{\"bapiGroups\":[\"Customer\"]}}", get("/bapi/groups"));
        String catalogue = post("/bapi/catalogue", "{\"groups\":[\"Customer\"]}");
        assertTrue(catalogue.contains("BAPI_CUSTOMER_CREATE") && catalogue.contains("List customers"), catalogue);
    }

    @Test
    void rfcTableFields() throws Exception {
        String body = get("/rfc_table/fields?table=KNA1");
        assertTrue(body.contains("\"KUNNR\"") && body.contains("\"string\"") && body.contains("Country"), body);
    }
}
