// Stand-in for SAP IDoc library (with JCo, no registry serves it): the fields of one segment, laid out in order in SDATA.
package com.sap.conn.idoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields follow each other in SDATA: a field starts where the one before it ends. Lengths are in
 * characters and types are JCo type codes (0 CHAR, 1 DATE, 3 TIME, 6 NUM ...).
 */
public class IDocRecordMetaData {

    private record Field(String name, int type, int length, String description) {
    }

    private final List<Field> fields = new ArrayList<>();

    public IDocRecordMetaData add(String name, int type, int length, String description) {
        fields.add(new Field(name, type, length, description));
        return this;
    }

    public int getNumFields() {
        return fields.size();
    }

    public String getName(int index) {
        return fields.get(index).name();
    }

    public int getType(int index) {
        return fields.get(index).type();
    }

    public String getTypeAsString(int index) {
        return switch (getType(index)) {
            case 0 -> "CHAR";
            case 1 -> "DATE";
            case 3 -> "TIME";
            case 6 -> "NUM";
            // Codes other than 0, 1, 3 and 6 come back here as TYPE_ followed by the number, where
            // JCo gives each of its types a name.
            default -> "TYPE_" + getType(index);
        };
    }

    public int getLength(int index) {
        return fields.get(index).length();
    }

    public String getDescription(int index) {
        return fields.get(index).description();
    }

    /** Character offset of the field in SDATA. */
    public int getOffset(int index) {
        return fields.subList(0, index).stream().mapToInt(Field::length).sum();
    }
}
