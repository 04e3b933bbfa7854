// Stand-in for SAP JCo, which no registry serves: typed field values of a structure, table row or parameter list.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

/**
 * Values are converted to the field's type when set (CHAR cut to its length, NUM zero-padded,
 * BCD scaled, DATE/TIME parsed) and converted again on read, so a caller may set a text and read
 * a number back. Structure and table fields hold nested records, created with the row.
 */
public abstract class JCoRecord {

    final JCoRecordMetaData metaData;

    JCoRecord(JCoRecordMetaData metaData) {
        this.metaData = metaData;
    }

    /** The values of the current row; a table without a current row throws. */
    abstract Object[] row();

    Object[] newRow() {
        Object[] values = new Object[metaData.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = switch (metaData.getType(i)) {
                case JCoMetaData.TYPE_STRUCTURE -> new JCoStructure(metaData.getRecordMetaData(i));
                case JCoMetaData.TYPE_TABLE -> new JCoTable(metaData.getRecordMetaData(i));
                case JCoMetaData.TYPE_ITAB, 16, 31, 32, JCoMetaData.TYPE_EXCEPTION -> null;
                default -> convert(i, "");
            };
        }
        return values;
    }

    public JCoRecordMetaData getMetaData() {
        return metaData;
    }

    public int getFieldCount() {
        return metaData.getFieldCount();
    }

    int index(String name) {
        int index = metaData.indexOf(name);
        if (index < 0) {
            // JCo raises an unknown field as a JCoRuntimeException of group
            // JCO_ERROR_FIELD_NOT_FOUND; this stub throws a plain IllegalArgumentException.
            throw new IllegalArgumentException("Field " + name + " not a member of " + metaData.getName());
        }
        return index;
    }

    public JCoField getField(int index) {
        metaData.field(index);
        return new JCoField(this, index);
    }

    public JCoField getField(String name) {
        return getField(index(name));
    }

    public JCoFieldIterator getFieldIterator() {
        return new JCoFieldIterator(this);
    }

    // ---- writing

    public void setValue(int index, Object value) {
        row()[index] = convert(index, value);
    }

    public void setValue(String name, Object value) {
        setValue(index(name), value);
    }

    public void setValue(String name, String value) {
        setValue(index(name), (Object) value);
    }

    public void setValue(String name, int value) {
        setValue(index(name), (Object) value);
    }

    private Object convert(int index, Object value) {
        int type = metaData.getType(index);
        int length = metaData.getLength(index);
        String text = value == null ? "" : String.valueOf(value).strip();
        try {
            switch (type) {
                case JCoMetaData.TYPE_CHAR:
                    String chars = value == null ? "" : String.valueOf(value).stripTrailing();
                    return length > 0 && chars.length() > length ? chars.substring(0, length) : chars;
                case JCoMetaData.TYPE_STRING:
                    return value == null ? "" : String.valueOf(value);
                case JCoMetaData.TYPE_NUM:
                    if (!text.chars().allMatch(Character::isDigit)) {
                        throw new NumberFormatException("not a digit string");
                    }
                    String digits = text.length() > length ? text.substring(text.length() - length) : text;
                    return "0".repeat(length - digits.length()) + digits;
                case JCoMetaData.TYPE_DATE:
                    return value instanceof Date date ? date : text.isEmpty() || text.matches("0+") ? null
                            : new SimpleDateFormat(text.contains("-") ? "yyyy-MM-dd" : "yyyyMMdd").parse(text);
                case JCoMetaData.TYPE_TIME:
                    return value instanceof Date date ? date : text.isEmpty() ? null
                            : new SimpleDateFormat(text.contains(":") ? "HH:mm:ss" : "HHmmss").parse(text);
                case JCoMetaData.TYPE_BCD:
                    BigDecimal number = value instanceof BigDecimal bd ? bd : text.isEmpty() ? BigDecimal.ZERO
                            : new BigDecimal(text);
                    return number.setScale(metaData.getDecimals(index), RoundingMode.HALF_UP);
                case 23, 24:
                    return value instanceof BigDecimal bd ? bd : new BigDecimal(text.isEmpty() ? "0" : text);
                case JCoMetaData.TYPE_FLOAT:
                    return value instanceof Number n ? n.doubleValue() : text.isEmpty() ? 0.0 : Double.parseDouble(text);
                case JCoMetaData.TYPE_INT, 54, 55, 56, 57:
                    return value instanceof Number n ? n.intValue() : text.isEmpty() ? 0 : Integer.parseInt(text);
                case JCoMetaData.TYPE_INT2, JCoMetaData.TYPE_INT1, 58, 59:
                    return value instanceof Number n ? n.shortValue() : text.isEmpty() ? (short) 0 : Short.parseShort(text);
                case JCoMetaData.TYPE_INT8, 51, 52, 53:
                    return value instanceof Number n ? n.longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
                case JCoMetaData.TYPE_BYTE, JCoMetaData.TYPE_XSTRING:
                    byte[] bytes = value instanceof byte[] b ? b : HexFormat.of().parseHex(text);
                    if (type == JCoMetaData.TYPE_BYTE) {
                        byte[] fixed = new byte[length];
                        System.arraycopy(bytes, 0, fixed, 0, Math.min(length, bytes.length));
                        return fixed;
                    }
                    return bytes;
                case JCoMetaData.TYPE_STRUCTURE:
                case JCoMetaData.TYPE_TABLE:
                    if (value instanceof JCoRecord record && record.metaData == metaData.getRecordMetaData(index)) {
                        return record;
                    }
                    throw new IllegalArgumentException("a " + metaData.getRecordTypeName(index) + " record is required");
                default:
                    throw new IllegalArgumentException("type " + metaData.getTypeAsString(index) + " cannot be set");
            }
        } catch (ParseException | IllegalArgumentException e) {
            // JCo reports a failed conversion as a ConversionException; this stub throws an
            // IllegalArgumentException that carries the cause.
            throw new IllegalArgumentException("Cannot convert '%s' to %s field %s of %s: %s".formatted(value,
                    metaData.getTypeAsString(index), metaData.getName(index), metaData.getName(), e.getMessage()), e);
        }
    }

    // ---- reading

    public Object getValue(int index) {
        return row()[index];
    }

    public Object getValue(String name) {
        return getValue(index(name));
    }

    public String getString(int index) {
        Object value = getValue(index);
        return switch (value) {
            // An initial field reads as empty text, as SAP gives it.
            case null -> "";
            case Date date -> new SimpleDateFormat(metaData.getType(index) == JCoMetaData.TYPE_TIME
                    ? "HH:mm:ss" : "yyyy-MM-dd").format(date);
            case byte[] bytes -> HexFormat.of().withUpperCase().formatHex(bytes);
            case BigDecimal bd -> bd.toPlainString();
            case JCoRecord record -> record.toXML();
            default -> String.valueOf(value);
        };
    }

    public String getString(String name) {
        return getString(index(name));
    }

    private BigDecimal number(int index) {
        Object value = getValue(index);
        if (value instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        String text = value == null ? "" : getString(index).strip();
        try {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Field " + metaData.getName(index) + " value '" + text
                    + "' is not a number", e);
        }
    }

    public BigDecimal getBigDecimal(int index) {
        return number(index);
    }

    public BigDecimal getBigDecimal(String name) {
        return number(index(name));
    }

    public double getDouble(int index) {
        return number(index).doubleValue();
    }

    public double getDouble(String name) {
        return getDouble(index(name));
    }

    public int getInt(int index) {
        return number(index).intValueExact();
    }

    public int getInt(String name) {
        return getInt(index(name));
    }

    public long getLong(int index) {
        return number(index).longValueExact();
    }

    public long getLong(String name) {
        return getLong(index(name));
    }

    public short getShort(int index) {
        return number(index).shortValueExact();
    }

    public short getShort(String name) {
        return getShort(index(name));
    }

    public byte getByte(int index) {
        return number(index).byteValueExact();
    }

    public byte getByte(String name) {
        return getByte(index(name));
    }

    public Date getDate(int index) {
        Object value = getValue(index);
        return value instanceof Date date ? date : (Date) convert(index, value);
    }

    public Date getDate(String name) {
        return getDate(index(name));
    }

    public Date getTime(String name) {
        return getDate(index(name));
    }

    public byte[] getByteArray(int index) {
        Object value = getValue(index);
        return value instanceof byte[] bytes ? bytes : HexFormat.of().parseHex(getString(index).strip());
    }

    public byte[] getByteArray(String name) {
        return getByteArray(index(name));
    }

    public JCoStructure getStructure(int index) {
        if (!(getValue(index) instanceof JCoStructure structure)) {
            throw new IllegalArgumentException("Field " + metaData.getName(index) + " is not a structure");
        }
        return structure;
    }

    public JCoStructure getStructure(String name) {
        return getStructure(index(name));
    }

    public JCoTable getTable(int index) {
        if (!(getValue(index) instanceof JCoTable table)) {
            throw new IllegalArgumentException("Field " + metaData.getName(index) + " is not a table");
        }
        return table;
    }

    public JCoTable getTable(String name) {
        return getTable(index(name));
    }

    // ---- dump

    public String toXML() {
        StringBuilder xml = new StringBuilder();
        appendXML(xml, metaData.getName());
        return xml.toString();
    }

    void appendXML(StringBuilder xml, String tag) {
        xml.append('<').append(tag).append('>');
        appendFieldsXML(xml);
        xml.append("</").append(tag).append('>');
    }

    void appendFieldsXML(StringBuilder xml) {
        for (int i = 0; i < getFieldCount(); i++) {
            String tag = metaData.getName(i);
            if (getValue(i) instanceof JCoRecord record) {
                record.appendXML(xml, tag);
            } else {
                String text = getString(i);
                xml.append('<').append(tag).append('>')
                        .append(text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(tag).append('>');
            }
        }
    }

    @Override
    public String toString() {
        return toXML();
    }
}
