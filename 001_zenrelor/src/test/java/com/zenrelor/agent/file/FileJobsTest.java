/*
 * Starts one agent whose files profile local has a fresh temp folder as its base, then exercises
 * the files routes over HTTP while checking their effects directly on disk through base. write()
 * places test files in that folder in a chosen charset. post() checks the status and parses the
 * JSON, returning null for an empty body, and send() builds requests with any method and an
 * optional Range header. Each test works in its own subfolder (api, enc, scan, cmd, up), so the
 * tests share the base without clashing. The last test drives Uploads directly and passes the time
 * in.
 */
package com.zenrelor.agent.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.AgentProcess;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local files jobs: /api/files/{profile}, CSV batches, the /file_command servlet and chunked
 * uploads, on a files profile whose base is a temp folder.
 */
class FileJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Every route here goes through the profile named local in the config written by start().
     */
    private static final String API = "/api/files/local";
    private static Path base;
    private static AgentProcess agent;

    @BeforeAll
    static void start() throws Exception {
        base = Files.createTempDirectory("files");
        agent = AgentProcess.start("logging:\n  cloud: false\nfiles:\n  local:\n    base: " + base + "\n");
    }

    @AfterAll
    static void stop() {
        agent.close();
    }

    /**
     * Creates any missing parent folders, so a test can write into a nested path in one call.
     */
    private static Path write(String path, String text, Charset charset) throws Exception {
        Path file = base.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(charset));
        return file;
    }

    private static JsonNode post(String path, String json, int status) throws Exception {
        HttpResponse<String> response = agent.post(path, json);
        assertEquals(status, response.statusCode(), response.body());
        // An empty body, such as file/scan with nothing left to take, is returned as null.
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    private static HttpResponse<String> send(String method, String path, String range, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agent.port + path))
                .header("Content-Type", "application/octet-stream")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The Range header is added only when one is given, so the same helper covers plain and
        // ranged requests; every request is sent as application/octet-stream.
        return agent.send(range == null ? request : request.header("Range", range));
    }

    @Test
    void filesApi() throws Exception {
        write("api/in/a.txt", "0123456789", StandardCharsets.UTF_8);
        write("api/in/sub/b.csv", "x", StandardCharsets.UTF_8);
        // The pattern with recurse finds only sub/b.csv, and paths are reported from the profile
        // root with a leading slash.
        JsonNode list = post(API + "/list", "{\"path\":\"api/in\",\"pattern\":\"*.csv\",\"recurse\":true}", 200);
        assertEquals(1, list.size(), list.toString());
        assertEquals("/api/in/sub/b.csv", list.get(0).get("path").asText());
        // Without recurse, listing api/in gives a single entry, even though the folder holds both
        // a.txt and the folder sub.
        assertEquals(1, post(API + "/list", "{\"path\":\"api/in\"}", 200).size());

        JsonNode metadata = JSON.readTree(agent.get(API + "/metadata?path=api/in/a.txt").body());
        assertEquals(10, metadata.get("size").asInt(), metadata.toString());
        assertTrue(metadata.get("regular_file").asBoolean());
        assertEquals(500, agent.get(API + "/metadata?path=api/in").statusCode()); // fileOnly by default
        assertTrue(JSON.readTree(agent.get(API + "/metadata?path=api/in&fileOnly=false").body()).get("directory").asBoolean());

        // The file holds the ten bytes "0123456789", so bytes=2-4 gives "234" with 206 and
        // Content-Range bytes 2-4/10.
        HttpResponse<String> part = send("GET", API + "/download?path=api/in/a.txt", "bytes=2-4", null);
        assertEquals(206, part.statusCode());
        assertEquals("234", part.body());
        assertEquals("bytes 2-4/10", part.headers().firstValue("Content-Range").orElseThrow());
        // The suffix range -3 gives the last three bytes. A suffix longer than the file, such as
        // -50, returns the whole file with 200, and a start beyond the end, such as 20-, gets 416.
        assertEquals("789", send("GET", API + "/download?path=api/in/a.txt", "bytes=-3", null).body());
        HttpResponse<String> whole = send("GET", API + "/download?path=api/in/a.txt", "bytes=-50", null);
        assertEquals(200, whole.statusCode());
        assertEquals("0123456789", whole.body());
        assertEquals(416, send("GET", API + "/download?path=api/in/a.txt", "bytes=20-", null).statusCode());
        // HEAD reports the length, 10, in Content-Length.
        HttpResponse<String> head = send("HEAD", API + "/download?path=api/in/a.txt", null, null);
        assertEquals("10", head.headers().firstValue("Content-Length").orElseThrow());
        assertEquals("0123456789", agent.get(API + "/download?path=api/in/a.txt").body());

        // rename changes the name within the same folder, while move takes a target folder and
        // keeps the name, returning both the new and the original path.
        assertEquals("/api/in/c.txt", post(API + "/rename", "{\"path\":\"api/in/a.txt\",\"new_name\":\"c.txt\"}", 200).get("path").asText());
        JsonNode moved = post(API + "/move", "{\"path\":\"api/in/c.txt\",\"new_path\":\"api/in/sub\"}", 200);
        assertEquals("/api/in/sub/c.txt", moved.get("path").asText());
        assertEquals("/api/in/c.txt", moved.get("original_path").asText());
        // mkdirs creates the nested x/y under api/out and reports the full path from the root.
        assertEquals("/api/out/x/y", post(API + "/mkdirs", "{\"parent_folder\":\"api/out\",\"folder_path\":\"x/y\"}", 200).get("folder_path").asText());
        assertTrue(Files.isDirectory(base.resolve("api/out/x/y")));
        assertEquals("/api/in/sub/c.txt", post(API + "/delete_file", "{\"path\":\"api/in/sub/c.txt\"}", 200).get("path").asText());
        // A non-empty folder needs recursive set to true: the first attempt fails with 500, and
        // the second removes api/out together with its contents.
        assertTrue(post(API + "/delete_folder", "{\"path\":\"api/out\"}", 500).get("error").asText().contains("non-empty"));
        post(API + "/delete_folder", "{\"path\":\"api/out\",\"recursive\":true}", 200);
        assertFalse(Files.exists(base.resolve("api/out")));
    }

    @Test
    void pathsOutsideBaseAndMissingFieldsAreRefused() throws Exception {
        // A path that climbs out of the base is refused as invalid on list, on download and in the
        // file_command get_file; the servlet reports its error inside a 200 reply.
        assertTrue(post(API + "/list", "{\"path\":\"../\"}", 500).get("error").asText().contains("invalid or not accessible"));
        assertEquals(500, agent.get(API + "/download?path=../x").statusCode());
        assertTrue(post(API + "/rename", "{\"path\":\"api\",\"new_name\":\"x\"}", 500).get("error").asText().contains("not a regular file"));
        // A missing path gets 404, while an empty body that fails the @NotNull check gets 400.
        assertEquals(404, agent.get(API + "/metadata?path=nothing").statusCode());
        post(API + "/delete_file", "{}", 400); // @NotNull path
        assertTrue(post("/file_command", "{\"profile\":\"local\",\"command\":\"get_file\",\"params\":{\"file\":\"../x\"}}", 200)
                .get("error").asText().contains("invalid or not accessible"));
        // Even a recursive delete refuses the base folder itself.
        assertTrue(post(API + "/delete_folder", "{\"path\":\"/\",\"recursive\":true}", 500).get("error").asText().contains("base folder"));
    }

    @Test
    void csvBatchesInSeveralEncodings() throws Exception {
        // Three records with accented letters that encode differently in each charset, so a wrong
        // decoding would show up in the records.
        String text = "name,city\nJosé,Zürich\nRenée,Genève\nFrançois,Besançon\n";
        // UTF_16 writes big-endian with a byte order mark, ISO_8859_1 writes one byte per letter,
        // and x-UTF-16LE-BOM writes little-endian with a mark.
        for (Charset charset : List.of(StandardCharsets.UTF_16, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8,
                Charset.forName("x-UTF-16LE-BOM"))) {
            String file = "enc/" + charset.name() + ".csv";
            write(file, text, charset);
            // little-endian with a byte order mark, as Windows saves "Unicode" text, named as "UTF-16"
            String encoding = charset.name().endsWith("BOM") ? "UTF-16" : "detect";
            String ask = "{\"file\":\"" + file + "\",\"limit\":2,\"skip_header\":true,\"encoding\":\"" + encoding + "\",\"offset\":";
            // limit 2 with skip_header returns the first two records, and offset is the byte
            // position to resume from. The second call starts there and returns the last record,
            // with an offset equal to the file size.
            JsonNode first = post(API + "/csv/parse", ask + "0}", 200);
            assertEquals("[[\"José\",\"Zürich\"],[\"Renée\",\"Genève\"]]", first.get("records").toString(), charset.name());
            JsonNode rest = post(API + "/csv/parse", ask + first.get("offset").asLong() + "}", 200);
            assertEquals("[[\"François\",\"Besançon\"]]", rest.get("records").toString(), charset.name());
            assertEquals(Files.size(base.resolve(file)), rest.get("offset").asLong());
        }

        // a.csv has three data rows; with limit 2 the first batch takes 1 and 2 and ends at byte
        // 6, since "h\n1\n2\n" is six bytes long.
        write("scan/a.csv", "h\n1\n2\n3\n", StandardCharsets.UTF_8);
        write("scan/b.csv", "h\n4\n", StandardCharsets.UTF_8);
        String scan = "{\"path\":\"scan\",\"limit\":2,\"skip_header\":true";
        JsonNode batch = post(API + "/csv/scan", scan + "}", 200);
        assertEquals("/scan/a.csv", batch.get("original_path").asText());
        // While its batches are read, the scanned file is renamed to a .<number>.processing name,
        // and original_path keeps the old name.
        assertTrue(batch.get("path").asText().matches("/scan/a\\.csv\\.\\d+\\.processing"), batch.toString());
        assertEquals(2, batch.get("record_count").asInt());
        assertEquals(6, batch.get("offset").asLong());
        // Resuming at offset 6 in next_file returns row 3. The offset 0 together with next_file
        // pointing to b.csv shows the first file is finished and the scan moves on.
        JsonNode end = post(API + "/csv/scan", scan + ",\"file\":\"" + batch.get("next_file").asText() + "\",\"offset\":6}", 200);
        assertEquals(1, end.get("record_count").asInt());
        assertEquals(0, end.get("offset").asLong());
        assertEquals("/scan/b.csv", end.get("next_file").asText());
        // file/scan takes b.csv whole and moves it to a new path, which exists on disk under base.
        JsonNode moved = post(API + "/file/scan", "{\"path\":\"scan\"}", 200);
        assertEquals("/scan/b.csv", moved.get("original_path").asText());
        assertTrue(Files.exists(base.resolve(moved.get("path").asText().substring(1))));
        assertNull(post(API + "/file/scan", "{\"path\":\"scan\"}", 200)); // only staged files are left
    }

    /**
     * Runs a file_command on the local profile, requires success to be true and returns only the
     * result.
     */
    private static JsonNode command(String command, String params) throws Exception {
        JsonNode reply = post("/file_command", "{\"profile\":\"local\",\"command\":\"" + command + "\",\"params\":" + params + "}", 200);
        assertTrue(reply.get("success").asBoolean(), reply.toString());
        return reply.get("result");
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void fileCommands() throws Exception {
        Files.createDirectories(base.resolve("cmd/dir"));
        // The content is 17 bytes: "id,v\n" is 5 and each of the three rows is 4.
        assertEquals(17, command("put_file", "{\"file\":\"cmd/t.csv\",\"content\":\"" + b64("id,v\n1,a\n2,b\n3,c\n") + "\"}").get("bytes").asInt());
        // folder_list names only the subfolders, while file_list pairs every entry, folder or
        // file, with its kind.
        assertEquals("[\"dir\"]", command("folder_list", "{\"path\":\"cmd\"}").toString());
        assertEquals("[[\"dir\",\"dir\"],[\"t.csv\",\"file\"]]", command("file_list", "{\"path\":\"cmd\"}").toString());
        // since 0 returns both entries, and a since ten past the reported current returns none.
        JsonNode updated = command("updated_files", "{\"path\":\"cmd\",\"since\":0}");
        assertEquals(2, updated.get("entries").size(), updated.toString());
        assertTrue(updated.get("current").asLong() > 0);
        assertEquals(0, command("updated_files", "{\"path\":\"cmd\",\"since\":" + (updated.get("current").asLong() + 10) + "}")
                .get("entries").size());
        assertEquals(b64("id,v\n1,a\n2,b\n3,c\n"), command("get_file", "{\"file\":\"cmd/t.csv\"}").asText());
        assertEquals("/cmd/t.csv", command("file_info", "{\"file\":\"cmd/t.csv\"}").get("path").asText());
        command("append_file", "{\"file\":\"cmd/t.csv\",\"content\":\"" + b64("4,d\n") + "\"}");
        assertEquals(2, command("csv_update_line", "{\"file\":\"cmd/t.csv\",\"filter_column\":\"id\",\"filter_value\":\"2\","
                + "\"new_values\":[\"2\",\"B\"]}").get("line_updated").asInt());
        assertEquals("id,v\n1,a\n2,B\n3,c\n4,d\n", Files.readString(base.resolve("cmd/t.csv")));
        JsonNode lines = command("csv_read_lines", "{\"file\":\"cmd/t.csv\",\"start_line\":1,\"num_lines\":2}");
        assertEquals("[[\"2\",\"B\"],[\"3\",\"c\"]]", lines.get("lines").toString());
        assertEquals("[\"id\",\"v\"]", lines.get("headers").toString());
        // total_lines counts data rows only: four after the append.
        assertEquals(4, lines.get("total_lines").asInt());
        long modified = lines.get("modified").asLong();
        // Sending the modified value back as if_modified_since gives not_modified.
        assertTrue(command("csv_read_lines", "{\"file\":\"cmd/t.csv\",\"if_modified_since\":" + modified + "}").get("not_modified").asBoolean());

        write("cmd/l1.csv", "name,city\nJosé,Zürich\n", StandardCharsets.ISO_8859_1);
        // The content arrives as base64 of UTF-8 text and is written in the named encoding, so the
        // file stays ISO-8859-1 throughout.
        command("append_file", "{\"file\":\"cmd/l1.csv\",\"encoding\":\"ISO-8859-1\",\"content\":\"" + b64("Zoë,Köln\n") + "\"}");
        assertEquals("name,city\nJosé,Zürich\nZoë,Köln\n", Files.readString(base.resolve("cmd/l1.csv"), StandardCharsets.ISO_8859_1));
        assertEquals("[[\"José\",\"Zürich\"],[\"Zoë\",\"Köln\"]]",
                command("csv_read_lines", "{\"file\":\"cmd/l1.csv\",\"encoding\":\"detect\"}").get("lines").toString());
        write("cmd/bom.csv", "\uFEFFname,city\nJosé,Zürich\n", StandardCharsets.UTF_16LE); // the byte order mark is no header text
        assertEquals(1, command("csv_update_line", "{\"file\":\"cmd/bom.csv\",\"encoding\":\"detect\",\"filter_column\":\"name\","
                + "\"filter_value\":\"José\",\"new_values\":[\"Zoë\",\"Köln\"]}").get("line_updated").asInt());
        // An unknown command gets a 200 reply with success false and the exception text.
        JsonNode unknown = post("/file_command", "{\"profile\":\"local\",\"command\":\"nope\"}", 200);
        assertFalse(unknown.get("success").asBoolean());
        assertEquals("java.lang.IllegalArgumentException: Unknown command: nope", unknown.get("error").asText());
    }

    /**
     * Starts an upload, sends part 1 by PUT and part 2 by POST, each with its byte offset, and
     * completes with the two part replies in reverse order. The tests still expect the file to
     * read in part order. The offset uses first.length(), which matches the byte count only for
     * ASCII text.
     */
    private static String upload(String target, String first, String second, boolean overwrite) throws Exception {
        String id = post(API + "/upload/start?path=" + target, "", 200).get("id").asText();
        String part1 = send("PUT", API + "/upload/part?id=" + id + "&part=1&offset=0", null, first).body();
        String part2 = send("POST", API + "/upload/part?id=" + id + "&part=2&offset=" + first.length(), null, second).body();
        JsonNode done = post(API + "/upload/complete?id=" + id,
                "{\"id\":\"" + id + "\",\"parts\":[" + part2 + "," + part1 + "],\"overwrite\":" + overwrite + "}", 200);
        return done.get("path").asText();
    }

    @Test
    void chunkedUpload() throws Exception {
        Files.createDirectories(base.resolve("up"));
        assertEquals("/up/f.bin", upload("up/f.bin", "hello ", "world", false));
        // A second upload to an existing name without overwrite lands in f_1.bin, while the third,
        // with overwrite, replaces f.bin.
        assertEquals("/up/f_1.bin", upload("up/f.bin", "HELLO ", "world", false));
        assertEquals("/up/f.bin", upload("up/f.bin", "hi ", "there", true));
        assertEquals("hi there", Files.readString(base.resolve("up/f.bin")));
        assertEquals("HELLO world", Files.readString(base.resolve("up/f_1.bin")));

        String id = post(API + "/upload/start?path=up/g.bin", "", 200).get("id").asText();
        JsonNode part = JSON.readTree(send("PUT", API + "/upload/part?id=" + id + "&part=1&offset=0", null, "abc").body());
        // The part reply carries a hex checksum of the three bytes, and completing with a
        // different checksum fails.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", part.get("checksum").asText());
        assertTrue(post(API + "/upload/complete?id=" + id, "{\"id\":\"" + id + "\",\"parts\":[{\"part\":1,\"checksum\":\"bad\"}]}", 500)
                .get("error").asText().contains("Checksum failed"));
        // A failed completion leaves the upload open, so the correct parts list still completes
        // it; after that the id is gone.
        assertTrue(post(API + "/upload/complete?id=" + id, "{\"id\":\"" + id + "\",\"parts\":[]}", 500)
                .get("error").asText().contains("Not enough parts"));
        post(API + "/upload/complete?id=" + id, "{\"id\":\"" + id + "\",\"parts\":[" + part + "]}", 200);
        assertTrue(post(API + "/upload/complete?id=" + id, "{\"id\":\"" + id + "\",\"parts\":[]}", 500)
                .get("error").asText().contains("No upload found"));
    }

    @Test
    void staleUploadsAreDropped() throws Exception {
        // Uploads gets a staging folder of its own, and gc takes the current time and a maximum
        // age as arguments, so time can be moved forward without waiting.
        Uploads uploads = new Uploads(new StagingArea(Files.createTempDirectory("staging").toString()));
        UploadContext context = uploads.startUpload(base.resolve("stale.bin"));
        // At the current time with a two-hour limit, the fresh upload survives; three hours later
        // it is older than two hours and is removed.
        uploads.gc(Instant.now(), Duration.ofHours(2));
        assertNotNull(uploads.getUpload(context.getId()));
        uploads.gc(Instant.now().plus(Duration.ofHours(3)), Duration.ofHours(2));
        assertNull(uploads.getUpload(context.getId()));
    }
}
