/*
 * Runs one JSON-described file command against a named filesystem profile and replies with a JSON
 * envelope. The POST body is parsed into a map with "profile", "command" and "params"; the command
 * string picks one FilesystemProfile operation, and the fields it reads from params become that
 * operation's arguments. On success the reply is {"success": true, "result": ...}; an IOException
 * or RuntimeException thrown while running the command becomes {"success": false, "error": ...},
 * with the text built by generateHumanReadableErrorMessage. The profile factory is passed in at
 * construction and shared by every request the servlet handles.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.file.FilesystemProfile;
import com.zenrelor.agent.utils.TextUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class FileServlet extends HttpServlet {
  private static final long serialVersionUID = 0L;

  private static final Logger ERROR_LOGGER = LoggerFactory.getLogger("LE");

  private final transient ServiceProfileFactory<FilesystemProfile> files;

  /**
   * Package-private, so the servlet is created and registered from within this package; a null
   * factory is accepted here and only rejected when a request arrives.
   */
  FileServlet(ServiceProfileFactory<FilesystemProfile> files) {
    this.files = files;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    Assert.notNull(files, "Missing files connector reference (uninitialized)");
    JsonFactory jsonFactory = new JsonFactory();
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> requestData;

    // Body parsing and the field casts below sit outside the try block, so a body that is not a
    // JSON object, or a field of the wrong type, propagates out of doPost instead of producing the
    // JSON error envelope.
    try (InputStream inp = request.getInputStream()) {
      requestData = (Map<String, Object>) mapper.readValue(inp, Map.class);
    }
    String profile = (String) requestData.get("profile");
    String command = (String) requestData.get("command");
    Map<String, Object> params = (Map<String, Object>) requestData.get("params");
    // path and file are pulled out once for every command; each branch then checks only the one it
    // needs.
    String path = params == null ? null : (String) params.get("path");
    String file = params == null ? null : (String) params.get("file");

    // Perform the command and get response content.
    try {
      if (!StringUtils.hasLength(profile)) {
        throw new MalformedRequestException("Missing profile");
      }
      if (!StringUtils.hasLength(command)) {
        throw new MalformedRequestException("Missing file command");
      }
      // The reply is built in memory first, so its full UTF-8 byte length is known for
      // Content-Length and a command that fails part way leaves nothing written to the response.
      StringWriter sw = new StringWriter();
      try (JsonGenerator json = jsonFactory.createGenerator(sw)) {
        // writeObjectField needs a codec to serialize non-scalar results such as lists, maps or
        // profile objects; without one the generator cannot write them.
        json.setCodec(new ObjectMapper());
        Assert.notNull(files, "Missing files connector (uninitialized)");
        FilesystemProfile filesystemProfile = files.profile(profile);
        if (filesystemProfile == null) {
          throw new MalformedRequestException("File profile [" + profile + "] not available");
        }

        System.out.println("=> " + profile);
        System.out.println(command);

        Object result = null;
        if ("folder_list".equals(command)) {
          if (path == null) {
            throw new MalformedRequestException("Missing path");
          }
          result = filesystemProfile.folderList(path);
        } else if ("file_list".equals(command)) {
          if (path == null) {
            throw new MalformedRequestException("Missing path");
          }
          result = filesystemProfile.fileList(path);
        } else if ("updated_files".equals(command)) {
          if (path == null) {
            throw new MalformedRequestException("Missing path");
          }
          Number since = (Number) params.get("since");
          // Taken in epoch seconds before the listing runs and returned as "current" next to the
          // entries.
          long epoch = Instant.now().getEpochSecond();
          Map<String, Object> updated = new LinkedHashMap<>();
          updated.put("entries", filesystemProfile.listUpdatedFiles(path, since.longValue()));
          updated.put("current", epoch);
          result = updated;
        } else if ("get_file".equals(command)) {
          if (file == null) {
            throw new MalformedRequestException("Missing file");
          }
          result = filesystemProfile.getFileContent(file);
        } else if ("put_file".equals(command)) {
          if (file == null) {
            throw new MalformedRequestException("Missing file");
          }
          String content = (String) params.get("content");
          result = filesystemProfile.putFileContent(file, content);
        } else if ("file_info".equals(command)) {
          if (file == null) {
            throw new MalformedRequestException("Missing file");
          }
          result = filesystemProfile.fileInfo(file);
        } else if ("append_file".equals(command)) {
          if (file == null) {
            throw new MalformedRequestException("Missing file");
          }
          String content = (String) params.get("content");
          String encoding = (String) params.get("encoding");
          result = filesystemProfile.appendToFile(file, content, encoding);
        } else if ("csv_update_line".equals(command)) {
          if (file == null) {
            throw new MalformedRequestException("Missing file");
          }
          String separator = (String) params.get("separator");
          if (separator == null) {
            separator = ",";
          }
          String quoteChar = (String) params.get("quote_char");
          if (quoteChar == null || quoteChar.isEmpty()) {
            quoteChar = "\"";
          } else if (quoteChar.charAt(0) == '\0') {
            quoteChar = null;
          }
          String filterColumn = (String) params.get("filter_column");
          String filterValue = (String) params.get("filter_value");
          List<String> newValues = (List<String>) params.get("new_values");
          String encoding = (String) params.get("encoding");

          result =
              filesystemProfile.csvUpdateLine(file, separator, quoteChar, filterColumn, filterValue,
                  newValues, encoding);
        } else if ("csv_read_lines".equals(command)) {
          if (file == null) {
            throw new MalformedRequestException("Missing file");
          }
          String separator = (String) params.get("separator");
          if (separator == null) {
            separator = ",";
          }
          String quoteChar = (String) params.get("quote_char");
          if (quoteChar == null || quoteChar.isEmpty()) {
            quoteChar = "\"";
          } else if (quoteChar.charAt(0) == '\0') {
            quoteChar = null;
          }
          // start_line and if_modified_since default to 0 when absent, while num_lines is passed
          // through as given, including null.
          Number startLine = (Number) params.get("start_line");
          Integer numLines = (Integer) params.get("num_lines");
          Number ifModifiedSince = (Number) params.get("if_modified_since");
          if (ifModifiedSince == null) {
            ifModifiedSince = 0;
          }
          String encoding = (String) params.get("encoding");
          result =
              filesystemProfile.csvReadLines(file, separator, quoteChar,
                  startLine == null ? 0 : startLine.intValue(), numLines, ifModifiedSince.longValue(),
                  encoding);
        } else {
          // This is a RuntimeException, so the catch below turns it into an error reply; because
          // it is not a MalformedRequestException its text keeps the exception class name.
          throw new IllegalArgumentException("Unknown command: " + command);
        }

        // Written only after a branch has set result, so an unknown or invalid command never
        // produces a success object.
        json.writeStartObject();
        json.writeObjectField("success", true);
        json.writeObjectField("result", result);
        json.writeEndObject();
      }

      // Send the response content.
      byte[] data = TextUtils.bytesUtf8(sw.toString());
      response.setCharacterEncoding("utf-8");
      response.setContentType("application/json");
      // Set from the encoded byte array, not the string length, so multi-byte characters are
      // counted correctly.
      response.setContentLength(data.length);
      try (OutputStream out = response.getOutputStream()) {
        out.write(data);
      }
    } catch (IOException | RuntimeException e) {
      response.setCharacterEncoding("utf-8");
      response.setContentType("application/json");
      ERROR_LOGGER.error("File command failed", e);
      try (OutputStream out = response.getOutputStream();
          JsonGenerator json = jsonFactory.createGenerator(out, JsonEncoding.UTF8)) {
        json.writeStartObject();
        json.writeObjectField("success", false);
        json.writeObjectField("error", generateHumanReadableErrorMessage(e));
        json.writeEndObject();
      }
    }
  }

  /**
   * Returns a concise human-readable error message for the given exception.
   *
   * @param      e           the exception
   * @return     an error message meant exclusively for human reading
   */
  public String generateHumanReadableErrorMessage(Throwable e) {
    // Falls back to e when no root cause is returned, so wrapped exceptions are reported by their
    // innermost cause.
    Throwable rootCause = ExceptionUtils.getRootCause(e);
    if (rootCause == null) {
      rootCause = e;
    }

    if (rootCause instanceof MalformedRequestException || rootCause instanceof IOException) {
      // Request and I/O errors return only their message, without the exception type.
      return rootCause.getMessage();
    }
    // Other exceptions include their class name, e.g. an unknown command "x" yields
    // "java.lang.IllegalArgumentException: Unknown command: x".
    return rootCause.toString();
  }
}
