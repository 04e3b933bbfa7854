// Stand-in for SAP JCo, which no registry serves: field metadata shared by records and parameter lists.
package com.sap.conn.jco;

/**
 * Type codes and read access to the fields of a record or parameter list.
 */
public interface JCoMetaData {
    int TYPE_INVALID = -1;
    int TYPE_CHAR = 0;
    int TYPE_DATE = 1;
    int TYPE_BCD = 2;
    int TYPE_TIME = 3;
    int TYPE_BYTE = 4;
    int TYPE_ITAB = 5;
    int TYPE_NUM = 6;
    int TYPE_FLOAT = 7;
    int TYPE_INT = 8;
    int TYPE_INT2 = 9;
    int TYPE_INT1 = 10;
    int TYPE_STRUCTURE = 17;
    int TYPE_STRING = 29;
    int TYPE_XSTRING = 30;
    int TYPE_INT8 = 40;
    int TYPE_EXCEPTION = 98;
    int TYPE_TABLE = 99;

    String getName();

    int getFieldCount();

    String getName(int index);

    int indexOf(String fieldName);

    int getType(int index);

    String getTypeAsString(int index);

    int getLength(int index);

    int getDecimals(int index);

    String getDescription(int index);

    boolean isStructure(int index);

    boolean isTable(int index);

    JCoRecordMetaData getRecordMetaData(int index);

    String getRecordTypeName(int index);
}
