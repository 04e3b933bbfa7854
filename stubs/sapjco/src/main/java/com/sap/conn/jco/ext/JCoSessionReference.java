// Stand-in for SAP JCo, which no registry serves: identifies the session a call belongs to.
package com.sap.conn.jco.ext;

public interface JCoSessionReference {

    String getID();

    void contextStarted();

    void contextFinished();
}
