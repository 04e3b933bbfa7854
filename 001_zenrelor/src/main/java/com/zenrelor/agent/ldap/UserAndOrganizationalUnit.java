/*
 * Carries a pair of distinguished names, one for a user and one for an organizational unit, as
 * JSON. The snake_case strategy maps userDn to user_dn, and the explicit name maps
 * organizationalUnitDn to ou_dn.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserAndOrganizationalUnit {
    private String userDn;
    @JsonProperty("ou_dn")
    private String organizationalUnitDn;

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getOrganizationalUnitDn() {
        return organizationalUnitDn;
    }

    public void setOrganizationalUnitDn(String organizationalUnitDn) {
        this.organizationalUnitDn = organizationalUnitDn;
    }
}
