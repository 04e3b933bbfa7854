/*
 * Mutable holder for SAP connection settings, filled through setters and read back through
 * getters. Several setters turn null or blank text into null through textOrNull, so callers can
 * test those fields for null alone. The gateway host, system number, library path, partner name,
 * client number, user and password are stored exactly as given, blank included. Overrides are
 * copied into an unmodifiable map of strings, with null and blank values dropped. toString prints
 * every field except the password.
 */
package com.zenrelor.agent.sap;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Configuration to use when connecting to SAP.
 */
public class DestinationConfig {
    private String gatewayHost;

    private String messageServerHost; // the message server host name

    private String logonGroup; // the logon group of SAP instances to choose from
    private String programId;
    private String systemNumber;
    private String qop;
    private String libPath;

    private String partnerName;

    private String myName;

    private String clientNumber;
    private String language;

    private String user;
    private String password;
    private Map<String, String> overrides;

    /**
     * Stored as given, so a blank host stays blank rather than becoming null as in the normalised
     * setters.
     */
    public void setGatewayHost(String host) {
        gatewayHost = host;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public String getMessageServerHost() {
        return messageServerHost;
    }

    public void setMessageServerHost(String messageServerHost) {
        this.messageServerHost = textOrNull(messageServerHost);
    }

    public String getLogonGroup() {
        return logonGroup;
    }

    public void setLogonGroup(String logonGroup) {
        this.logonGroup = textOrNull(logonGroup);
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = textOrNull(programId);
    }

    public void setSystemNumber(String systemNumber) {
        this.systemNumber = systemNumber;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public void setQualityOfProtection(String qop) {
        this.qop = textOrNull(qop);
    }

    public String getQualityOfProtection() {
        return qop;
    }

    public void setSNCLibPath(String libPath) {
        this.libPath = libPath;
    }

    public String getSNCLibPath() {
        return libPath;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setMyName(String myName) {
        this.myName = textOrNull(myName);
    }

    public String getMyName() {
        return myName;
    }

    public void setClientNumber(String clientNumber) {
        this.clientNumber = clientNumber;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public void setLanguage(String language) {
        this.language = textOrNull(language);
    }

    public String getLanguage() {
        return language;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Values are judged by their toString, so a value whose text is only spaces is dropped just
     * like null, and kept values are stored as String.valueOf. Example: {a=1, b=" ", c=null}
     * becomes {a="1"}. A null map argument throws NullPointerException.
     */
    public void setOverrides(Map<String, Object> overrides) {
        this.overrides = overrides.entrySet().stream()
                .filter(e -> ! (e.getValue() == null || e.getValue().toString().isBlank()))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
    }

    /**
     * Null until setOverrides has been called; after that the returned map rejects changes.
     */
    public Map<String, String> getOverrides() {
        return overrides;
    }

    /**
     * Maps null, empty and whitespace-only text to null; "  " becomes null, while " x " is kept
     * with its spaces.
     */
    private static String textOrNull(String value) {
        return (value == null || value.isBlank()) ? null : value;
    }

    /**
     * Password is deliberately absent from this output, while user and overrides appear as stored.
     */
    @Override
    public String toString() {
        return "DestinationConfig["
                + "gatewayHost=" + gatewayHost
                + ", programId=" + programId
                + ", systemNumber=" + systemNumber
                + ", user=" + user
                + ", overrides=" + overrides
                + ", messageServerHost=" + messageServerHost
                + ", logonGroup=" + logonGroup
                + ", qualityOfProtection=" + qop
                + ", libPath=" + libPath
                + ", myName=" + myName
                + ", partnerName=" + partnerName
                + ", clientNumber=" + clientNumber
                + ", lang=" + language
                + ']';
    }

}
