package com.zenrelor.agent.ldap;

import javax.naming.Name;

/**
 * Helper interface to convert the absolute DN string to {@link Name} relative to base
 */
@FunctionalInterface
public interface LdapNavigation {

    /**
     * Turns an absolute DN string into a Name relative to the base, for use against a base-rooted
     * context.
     */
    Name toRelativeDN(String absoluteDn);
}
