// Stand-in for the SAP system behind JCo (no SAP system can run here): reads the system's data file (system.data).
package com.zenrelor.stub.sap;

import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegmentMetaData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One record a line, fields split by '|'; '#' starts a comment line. The file's own header
 * describes the records.
 */
final class SystemData {

    /** NAME[*] TYPE[LENGTH[.DECIMALS]] text; '*' marks a key column. */
    private static final Pattern COLUMN = Pattern.compile("(\\w+)(\\*?)\\s+([CNDTIPFgX])(\\d*)(?:\\.(\\d+))?\\s*(.*)");

    private SystemData() {
    }

    static void load(SapSystem system, InputStream in) throws IOException {
        Table table = null;
        IDocSegmentMetaData root = null;
        Map<String, IDocSegmentMetaData> segments = new HashMap<>();
        IDocRecordMetaData fields = null;
        int lineNumber = 0;
        try (var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lineNumber++;
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                try {
                    switch (f[0]) {
                        case "system" -> system.setName(f[1]);
                        case "user" -> system.addUser(f[1], f[2], f[3]);
                        case "table" -> {
                            List<Table.Column> columns = new ArrayList<>();
                            for (int i = 2; i < f.length; i++) {
                                columns.add(column(f[i]));
                            }
                            table = new Table(f[1], columns);
                            system.addTable(table);
                        }
                        case "row" -> table.insert(Arrays.copyOfRange(f, 1, f.length));
                        case "idoc" -> {
                            root = new IDocSegmentMetaData("ROOT", "ROOT", f[1], true, 1, new IDocRecordMetaData());
                            segments.clear();
                            system.addIDocType(f[1], f.length > 2 ? f[2] : "", root);
                        }
                        case "segment" -> {
                            fields = new IDocRecordMetaData();
                            var segment = new IDocSegmentMetaData(f[1], f[2], f[6], "1".equals(f[4]), Long.parseLong(f[5]), fields);
                            ("ROOT".equals(f[3]) ? root : segments.get(f[3])).addChild(segment);
                            segments.put(f[1], segment);
                        }
                        case "field" -> {
                            Table.Column c = column(f[1]);
                            fields.add(c.name(), switch (c.type()) {
                                case 'D' -> 1;
                                case 'T' -> 3;
                                case 'N' -> 6;
                                default -> 0;
                            }, c.length(), c.text());
                        }
                        default -> throw new IllegalArgumentException("unknown record " + f[0]);
                    }
                } catch (RuntimeException e) {
                    throw new IOException("system.data line " + lineNumber + ": " + e.getMessage(), e);
                }
            }
        }
    }

    private static Table.Column column(String text) {
        Matcher m = COLUMN.matcher(text.strip());
        if (!m.matches()) {
            throw new IllegalArgumentException("bad column " + text);
        }
        char type = m.group(3).charAt(0);
        int length = m.group(4).isEmpty() ? switch (type) {
            case 'I' -> 10;
            case 'F' -> 16;
            default -> 0;
        } : Integer.parseInt(m.group(4));
        int decimals = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
        return new Table.Column(m.group(1), type, length, decimals, !m.group(2).isEmpty(), m.group(6));
    }
}
