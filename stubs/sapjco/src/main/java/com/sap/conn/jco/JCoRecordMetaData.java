// Stand-in for SAP JCo, which no registry serves: the field layout of a structure or table row.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields are added in order with {@link #add}; a structure or table field carries the metadata of
 * its own row type.
 */
public class JCoRecordMetaData implements JCoMetaData {

    private static final Map<Integer, String> TYPE_NAMES = Map.ofEntries(
            Map.entry(TYPE_CHAR, "CHAR"), Map.entry(TYPE_DATE, "DATE"), Map.entry(TYPE_BCD, "BCD"),
            Map.entry(TYPE_TIME, "TIME"), Map.entry(TYPE_BYTE, "BYTE"), Map.entry(TYPE_ITAB, "ITAB"),
            Map.entry(TYPE_NUM, "NUM"), Map.entry(TYPE_FLOAT, "FLOAT"), Map.entry(TYPE_INT, "INT"),
            Map.entry(TYPE_INT2, "INT2"), Map.entry(TYPE_INT1, "INT1"), Map.entry(TYPE_STRUCTURE, "STRUCTURE"),
            Map.entry(TYPE_STRING, "STRING"), Map.entry(TYPE_XSTRING, "XSTRING"), Map.entry(TYPE_INT8, "INT8"),
            Map.entry(TYPE_EXCEPTION, "EXCEPTION"), Map.entry(TYPE_TABLE, "TABLE"));

    /** One field: name, type code, length in characters (bytes for raw types), decimals, text, row type. */
    record Field(String name, int type, int length, int decimals, String description, JCoRecordMetaData record,
                 boolean optional, String defaultValue) {
    }

    private final String name;
    final List<Field> fields = new ArrayList<>();

    public JCoRecordMetaData(String name) {
        this.name = name;
    }

    /**
     * Adds a field; {@code record} is the row type of a structure or table field and null otherwise.
     */
    public JCoRecordMetaData add(String fieldName, int type, int length, int decimals, String description,
                                 JCoRecordMetaData record) {
        fields.add(new Field(fieldName, type, length, decimals, description, record, false, null));
        return this;
    }

    Field field(int index) {
        if (index < 0 || index >= fields.size()) {
            throw new IndexOutOfBoundsException("Field index " + index + " out of range in " + name);
        }
        return fields.get(index);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public String getName(int index) {
        return field(index).name();
    }

    @Override
    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).name().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getType(int index) {
        return field(index).type();
    }

    @Override
    public String getTypeAsString(int index) {
        return TYPE_NAMES.getOrDefault(getType(index), "UNKNOWN");
    }

    @Override
    public int getLength(int index) {
        return field(index).length();
    }

    @Override
    public int getDecimals(int index) {
        return field(index).decimals();
    }

    @Override
    public String getDescription(int index) {
        return field(index).description();
    }

    @Override
    public boolean isStructure(int index) {
        return getType(index) == TYPE_STRUCTURE;
    }

    @Override
    public boolean isTable(int index) {
        return getType(index) == TYPE_TABLE;
    }

    @Override
    public JCoRecordMetaData getRecordMetaData(int index) {
        return field(index).record();
    }

    @Override
    public String getRecordTypeName(int index) {
        JCoRecordMetaData record = getRecordMetaData(index);
        return record == null ? null : record.getName();
    }

    @Override
    public String toString() {
        return name + fields.stream().map(Field::name).toList();
    }
}
