package com.zenrelor.agent.sap.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Typical flow: call groups(), then pass a chosen subset of its result to catalogue().
 */
public interface BapiOperations {

    /**
     * Returns all possible BAPI groups defined on an SAP instance.
     * Each group, an arbitrary string, is used to categorize the BAPIs using it,
     * like TableMass, HumanResources etc. Used then for retrieving only desired BAPIs.
     * @return list of all possible BAPI groups.
     */
    List<String> groups();

    /**
     * Returns all the BAPIs defined on an SAP instance whose BAPI groups are among
     * the groups passed as arguments.
     * @param groups groups from the list of all possible groups.
     * @return a map, keyed by group, of all BAPIs defined.
     */
    Map<String, ? extends Collection<BapiFunction>> catalogue(Collection<String> groups);

}
