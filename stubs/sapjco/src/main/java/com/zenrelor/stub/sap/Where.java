// Stand-in for the SAP system behind JCo (no SAP system can run here): the dynamic WHERE clause of RFC_READ_TABLE.
package com.zenrelor.stub.sap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conditions joined by AND, OR, NOT and parentheses: {@code FIELD op 'literal'} with op one of
 * EQ NE LT LE GT GE = <> < <= > >=, {@code FIELD [NOT] LIKE 'pattern'} (% any text, _ one
 * character) and {@code FIELD [NOT] IN ('a', 'b')}. Keywords ignore case; values compare as
 * text without trailing blanks.
 */
final class Where {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|<=|>=|[=<>(),]|[A-Za-z0-9_/]+)");

    private final Table table;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Where(Table table, String text) {
        this.table = table;
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Cannot read the condition at: " + text.substring(end));
        }
    }

    /** Throws IllegalArgumentException when the text is no valid condition over the table's columns. */
    static Predicate<String[]> parse(Table table, String text) {
        if (text.isBlank()) {
            return row -> true;
        }
        Where where = new Where(table, text);
        Predicate<String[]> result = where.or();
        if (where.pos < where.tokens.size()) {
            throw new IllegalArgumentException("Unexpected " + where.tokens.get(where.pos));
        }
        return result;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Condition ends too early");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String keyword) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private Predicate<String[]> or() {
        Predicate<String[]> left = and();
        while (accept("OR")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<String[]> and() {
        Predicate<String[]> left = not();
        while (accept("AND")) {
            left = left.and(not());
        }
        return left;
    }

    private Predicate<String[]> not() {
        if (accept("NOT")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<String[]> inner = or();
            expect(")");
            return inner;
        }
        return condition();
    }

    private void expect(String token) {
        if (!next().equals(token)) {
            throw new IllegalArgumentException("Expected " + token + " at position " + pos);
        }
    }

    private Predicate<String[]> condition() {
        String field = next().toUpperCase();
        int index = table.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException("Table " + table.name() + " has no field " + field);
        }
        boolean negate = accept("NOT");
        String op = next().toUpperCase();
        // Other Open SQL forms, such as BETWEEN or IS NULL, are not read. They fail while parsing,
        // or, for an unknown operator word followed by a quoted value, only when a row is tested
        // in compare.
        Predicate<String[]> test = switch (op) {
            case "LIKE" -> {
                String regex = literal().replaceAll("([^%_]+)", "\\\\Q$1\\\\E").replace("%", ".*").replace("_", ".");
                Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                yield row -> pattern.matcher(row[index].stripTrailing()).matches();
            }
            case "IN" -> {
                expect("(");
                List<String> values = new ArrayList<>();
                do {
                    values.add(literal());
                } while (accept(","));
                expect(")");
                yield row -> values.contains(row[index].stripTrailing());
            }
            default -> {
                String value = literal();
                yield row -> compare(op, row[index].stripTrailing().compareTo(value));
            }
        };
        return negate ? test.negate() : test;
    }

    private String literal() {
        String token = next();
        if (token.length() < 2 || !token.startsWith("'")) {
            throw new IllegalArgumentException("Expected a quoted value, found " + token);
        }
        return token.substring(1, token.length() - 1).replace("''", "'").stripTrailing();
    }

    private static boolean compare(String op, int c) {
        return switch (op) {
            case "EQ", "=" -> c == 0;
            case "NE", "<>" -> c != 0;
            case "LT", "<" -> c < 0;
            case "LE", "<=" -> c <= 0;
            case "GT", ">" -> c > 0;
            case "GE", ">=" -> c >= 0;
            default -> throw new IllegalArgumentException("Unknown operator " + op);
        };
    }
}
