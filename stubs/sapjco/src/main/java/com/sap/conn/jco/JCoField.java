// Stand-in for SAP JCo, which no registry serves: one field of a record; on a table it reads the current row.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.util.Date;

public class JCoField {

    final JCoRecord record;
    final int index;

    JCoField(JCoRecord record, int index) {
        this.record = record;
        this.index = index;
    }

    public String getName() {
        return record.metaData.getName(index);
    }

    public int getType() {
        return record.metaData.getType(index);
    }

    public String getTypeAsString() {
        return record.metaData.getTypeAsString(index);
    }

    public int getLength() {
        return record.metaData.getLength(index);
    }

    public int getDecimals() {
        return record.metaData.getDecimals(index);
    }

    public String getDescription() {
        return record.metaData.getDescription(index);
    }

    public boolean isStructure() {
        return record.metaData.isStructure(index);
    }

    public boolean isTable() {
        return record.metaData.isTable(index);
    }

    public Object getValue() {
        return record.getValue(index);
    }

    public String getString() {
        return record.getString(index);
    }

    public BigDecimal getBigDecimal() {
        return record.getBigDecimal(index);
    }

    public byte[] getByteArray() {
        return record.getByteArray(index);
    }

    public double getDouble() {
        return record.getDouble(index);
    }

    public int getInt() {
        return record.getInt(index);
    }

    public short getShort() {
        return record.getShort(index);
    }

    public byte getByte() {
        return record.getByte(index);
    }

    public long getLong() {
        return record.getLong(index);
    }

    public Date getDate() {
        return record.getDate(index);
    }

    public JCoStructure getStructure() {
        return record.getStructure(index);
    }

    public JCoTable getTable() {
        return record.getTable(index);
    }

    public void setValue(String value) {
        record.setValue(index, value);
    }

    public void setValue(Object value) {
        record.setValue(index, value);
    }

    public void setValue(byte[] value) {
        record.setValue(index, value);
    }

    @Override
    public String toString() {
        return getName() + "=" + getString();
    }
}
