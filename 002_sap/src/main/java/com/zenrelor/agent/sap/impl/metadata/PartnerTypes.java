/*
 * Holds a fixed, immutable list of eight partner type codes with English descriptions; all returns
 * that same list instance on each call, and the private constructor prevents instances.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.zenrelor.agent.sap.api.DocPartnerType;

import java.util.List;

final class PartnerTypes {

  private static final List<DocPartnerType> PARTNER_TYPES = List.of(
        new DocPartnerType("AD", "Address"),
        new DocPartnerType("B", "Bank"),
        new DocPartnerType("BP", "Benefits Provider"),
        new DocPartnerType("GP", "Business Partner"),
        new DocPartnerType("KU", "Customer"),
        new DocPartnerType("LI", "Vendor"),
        new DocPartnerType("LS", "Logical System"),
        new DocPartnerType("US", "User")
  );

  public static List<DocPartnerType> all() {
    return PARTNER_TYPES;
  }

  private PartnerTypes() {
  }

}
