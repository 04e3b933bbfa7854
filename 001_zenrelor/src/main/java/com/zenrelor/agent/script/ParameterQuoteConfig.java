/*
 * Holds four quoting strings for a script parameter: the start and end quote, the quote sequence
 * to escape, and the escape string. build accepts either a single string, used for all three quote
 * roles with an escape that depends on the operating system, or a map in which start, end, quote
 * and escape_char are each required non-null strings. Other input types and null are rejected with
 * ConfigParserException.
 */
package com.zenrelor.agent.script;

import com.zenrelor.agent.config.ConfigParserException;

import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public class ParameterQuoteConfig {

    private String startQuote;
    private String endQuote;
    private String quoteToEscape;
    private String escapeChar;

    public ParameterQuoteConfig(String startQuote, String endQuote, String quoteToEscape, String escapeChar) {
        this.startQuote = startQuote;
        this.endQuote = endQuote;
        this.quoteToEscape = quoteToEscape;
        this.escapeChar = escapeChar;
    }

    public static ParameterQuoteConfig build(Object rawConfig) {
        if (rawConfig == null) {
            throw new ConfigParserException("The parameter quote config must be defined");
        }

        // For example, "'" gives start, end and quote of "'", with a backslash escape on
        // non-Windows systems and a double quote on Windows.
        if (rawConfig instanceof String quote) {
            var defaultEscape = buildDefaultQuoteEscapeChar();
            return new ParameterQuoteConfig(quote, quote, quote, defaultEscape);
        } else if (rawConfig instanceof Map<?, ?> _config) {
            // None of the four map keys has a default, so leaving out any one of them, such as
            // end, makes the build fail.
            var config = (Map<String, Object>) _config;
            var startQuote = getQuoteProperty(config, "start");
            var endQuote = getQuoteProperty(config, "end");
            var quoteToEscape = getQuoteProperty(config, "quote");
            var escapeChar = getQuoteProperty(config, "escape_char");

            return new ParameterQuoteConfig(startQuote, endQuote, quoteToEscape, escapeChar);
        } else {
            throw new ConfigParserException("The parameter quote config must be a string or a map");
        }
    }

    public static String getQuoteProperty(Map<String, Object> config, String property) {
        // The description names the key, for example parameter quote 'escape_char' property, so a
        // failure identifies which entry was bad.
        var description = String.format("parameter quote '%s' property", property);
        return ScriptConfigBuilder.getNotNullStringValue(config, property, description);
    }

    public static String buildDefaultQuoteEscapeChar() {
        // SystemUtils.IS_OS_WINDOWS from commons-lang3 is read from the running JVM, so the same
        // configuration can produce different escapes on different hosts.
        if (SystemUtils.IS_OS_WINDOWS) {
            return "\"";
        }

        return "\\";
    }

    public String getStartQuote() {
        return startQuote;
    }

    public void setStartQuote(String startQuote) {
        this.startQuote = startQuote;
    }

    public String getEndQuote() {
        return endQuote;
    }

    public void setEndQuote(String endQuote) {
        this.endQuote = endQuote;
    }

    public String getQuoteToEscape() {
        return quoteToEscape;
    }

    public void setQuoteToEscape(String quoteToEscape) {
        this.quoteToEscape = quoteToEscape;
    }

    public String getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(String escapeChar) {
        this.escapeChar = escapeChar;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ParameterQuoteConfig{");
        sb.append("startQuote='").append(startQuote).append('\'');
        sb.append(", endQuote='").append(endQuote).append('\'');
        sb.append(", quoteToEscape='").append(quoteToEscape).append('\'');
        sb.append(", escapeChar='").append(escapeChar).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
