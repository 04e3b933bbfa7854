/*
 * Callback that receives an RFC name and an untyped events object.
 */
package com.zenrelor.agent.sap;

public interface IDocListener {
    void onIDocChange(String rfcName, Object events);
}
