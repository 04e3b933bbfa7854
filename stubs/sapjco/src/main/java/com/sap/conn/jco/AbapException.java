// Stand-in for SAP JCo, which no registry serves: an exception raised by a function module.
package com.sap.conn.jco;

public class AbapException extends JCoException {

    public AbapException(String key, String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message);
    }
}
