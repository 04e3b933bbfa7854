package com.zenrelor.agent.sap;

import com.zenrelor.agent.sap.v1.JcoElement;

/**
 * RFC Parameters (BAPI, RFC, IDOC) have these additional attributes
 * that differentiate them from normal structure elements.
 */
public interface RFCParameter extends JcoElement {

    /**
     * The kind and direction constants share the values 0 to 2; the byte casts do not change them.
     */
    int BAPI_PARAMETER = 0;
    int RFC_PARAMETER = 1;
    int IDOC_PARAMETER = 2;
    int IN_PARAMETER = (byte) 0;
    int OUT_PARAMETER = (byte) 1;
    int INOUT_PARAMETER = (byte) 2;

    @Override
    public boolean isOptional();
    public String getDefaultValue();

}
