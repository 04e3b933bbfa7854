/*
 * Mutable JSON body naming one user and one group by distinguished name, bound by Jackson through
 * its setters. Neither value is checked here, so an absent key leaves that field null.
 */
package com.zenrelor.agent.ldap;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Body of the group membership request. Snake case maps userDn to user_dn and groupDn to group_dn.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserAndGroup {
    private String userDn;
    private String groupDn;

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getGroupDn() {
        return groupDn;
    }

    public void setGroupDn(String groupDn) {
        this.groupDn = groupDn;
    }
}
