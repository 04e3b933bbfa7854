/*
 * Turns a JCoException message into a shorter text by trying a fixed list of rules in order; each
 * rule returns a text when its pattern matches and null otherwise. The first non-null result wins.
 * When no rule matches, the multi-line default message is returned; a missing message is read as
 * empty and falls through the same way. Order matters because several patterns can match one
 * message, and the generic JCO rule comes last as the broadest.
 */
package com.zenrelor.agent.sap.impl.util;

import com.sap.conn.jco.JCoException;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JCo exception may be very specific and contain low-level details, confusing end users.
 * Such exceptions are used to encode an interpretation that may be friendlier and operator-oriented.
 * Extraction of friendly messages can be instructed by specific rules defined in this
 * class to enforce extensibility (and testability).
 */
public final class ExceptionInterpreter {

  private static final String DEFAULT_MESSAGE = """
      Failed to detect a valid setup for the SAP Connector.
      Ensure the current installation includes necessary files in the OPA home folder.
      Ensure the connection configuration is valid.
      """;

  /**
   * The list order is the matching priority: authorization, host, not reached, logon group, server
   * configuration, then generic.
   */
  private static final List<Function<String, String>> RULES = List.of(
      new ExtractAuthError(),
      new ExtractHostError(),
      new ExtractNotReachedError(),
      new ExtractLogonGroupError(),
      new ExtractServerConfigError(),
      new ExtractGenericJcoError()
      );

  public static String messageFor(final JCoException jcoException) {
    var originalMessage = Objects.requireNonNullElse(jcoException.getMessage(), "");
    return RULES.stream()
        .map(r -> r.apply(originalMessage))
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(DEFAULT_MESSAGE);
  }

  private static class ExtractHostError implements Function<String, String> {
    /**
     * find searches anywhere in the message, so "... ERROR  hostname 'h1' unknown ..." yields
     * "hostname 'h1' unknown".
     */
    private static final Pattern HOST_ERROR_PATTERN = Pattern.compile("ERROR\\s+(hostname '.+' unknown)");

    @Override
    public String apply(final String value) {
      var m = HOST_ERROR_PATTERN.matcher(value);
      return m.find() ? m.group(1) : null;
    }
  }

  private static class ExtractAuthError implements Function<String, String> {
    private static final String AUTH_ERROR = "Name or password is incorrect";

    @Override
    public String apply(final String value) {
      // Only a message that begins with this text matches; the same text later in the message does
      // not.
      return value.startsWith(AUTH_ERROR)
          ? "Authorization failed. Ensure the values are correct: user, password, client."
          : null;
    }
  }

  private static class ExtractLogonGroupError implements Function<String, String> {
    /**
     * matches must cover the whole message: it has to start with "Logon group" and contain a line
     * break followed by more text, and only the text before the first such break is returned.
     */
    private static final Pattern LG_ERROR_PATTERN = Pattern.compile("^(Logon group.+?)\n.+$", Pattern.DOTALL);

    @Override
    public String apply(final String value) {
      var m = LG_ERROR_PATTERN.matcher(value);
      if (m.matches()) {
        return m.group(1);
      }
      return null;
    }
  }

  private static class ExtractNotReachedError implements Function<String, String> {
    /**
     * Needs at least one character before ERROR and more text after the newline. The captured part
     * runs from the first ERROR to the first following "not reached".
     */
    private static final Pattern NR_ERROR_PATTERN = Pattern.compile("^.+?(ERROR.+?not reached)\n.+$", Pattern.DOTALL);

    @Override
    public String apply(final String value) {
      var m = NR_ERROR_PATTERN.matcher(value);
      if (m.matches()) {
        return m.group(1);
      }
      return null;
    }
  }

  private static class ExtractServerConfigError implements Function<String, String> {
    private static final Pattern CFG_ERROR_PATTERN = Pattern.compile("^.*?Server configuration.+?(\\[.+\\]) is already used.+$",
        Pattern.DOTALL);

    @Override
    public String apply(final String value) {
      var m = CFG_ERROR_PATTERN.matcher(value);
      if (m.matches()) {
        // Example: "... Server configuration x [P1] is already used by y" gives "Program ID is
        // used by another active connection [P1]. Use unique Program ID."
        return "Program ID is used by another active connection " + m.group(1) + ". Use unique Program ID.";
      }
      return null;
    }
  }

  private static class ExtractGenericJcoError implements Function<String, String> {
    private static final Pattern JCO_ERROR_PATTERN = Pattern.compile("^(.+JCO.+?\n.+?)\n.+(ERROR.+?)\n.+$", Pattern.DOTALL);

    @Override
    public String apply(final String value) {
      var m = JCO_ERROR_PATTERN.matcher(value);
      if (m.matches()) {
        // Joins the line containing JCO with the line after it and a later ERROR line that is
        // followed by more text, then collapses runs of whitespace, newlines included, into single
        // spaces.
        var text = m.group(1) + "; " + m.group(2);
        return text.replaceAll("\\s\\s+", " ");
      }
      return null;
    }
  }
}
