/*
 * Holds a profile type and a profile name, fixed at construction and exposed through getters;
 * neither is validated, so either may be null.
 */
package com.zenrelor.agent.config;

public class ProfileDeletedEvent {

    private final String profileType;
    private final String profileName;

    public ProfileDeletedEvent(String profileType, String profileName) {
        this.profileType = profileType;
        this.profileName = profileName;
    }

    public String getProfileType() {
        return profileType;
    }

    public String getProfileName() {
        return profileName;
    }
}
