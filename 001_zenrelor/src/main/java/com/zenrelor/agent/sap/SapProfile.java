/*
 * Reads the network_connection, user_logon and jco_overrides sections into a DestinationConfig
 * once, at construction, so bad settings fail with ConfigParserException before any adapter
 * exists. The adapter is created lazily by the SapStarter on the first getAdapter call and is
 * cached in sapAdapter. destroy releases and clears it, so a later getAdapter builds a fresh one.
 * Both adapter methods synchronize on the profile, so creation and teardown cannot interleave. The
 * quality of protection value decides which credentials are required: with protection on, the SNC
 * library path and partner name; with it off, user and password.
 */
package com.zenrelor.agent.sap;

import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;
import com.zenrelor.agent.sap.start.SapStarter;

import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * SAP service profile parsed from the configuration.
 * Calling {@link #getAdapter} will get the currently initialized adapter or it will initialize
 * it and return it.
 */
public class SapProfile extends ServiceProfile implements DisposableBean {

  private static final Logger LOG = LoggerFactory.getLogger(SapProfile.class);

  /**
   * Null until the first getAdapter call and again after destroy; only the two synchronized
   * methods touch it.
   */
  private SAPAdapter sapAdapter;
  private final DestinationConfig properties;
  private final SapStarter sapStarter;

  public SapProfile(String name, Configuration config, SapStarter sapStarter) throws ConfigParserException {
    super(name, config);
    this.properties = parseConfigYml(config);
    this.sapStarter = sapStarter;
  }

  /**
   * The sections are read in a fixed order because qop, parsed in the network section, decides
   * which fields are required later in the user_logon section.
   */
  private DestinationConfig parseConfigYml(Configuration config) throws ConfigParserException {
    var netConnSection = config.getSection("network_connection");
    // A present but empty section is rejected the same way as a missing one.
    if (netConnSection.isEmpty()) {
      throw new ConfigParserException("[network_connection] section should be present", config.getContext());
    }

    var result = new DestinationConfig();

    // Network connection section parameters
    String gatewayHost = netConnSection.getString("gateway_host");
    if (gatewayHost != null) {
      result.setGatewayHost(gatewayHost);
    }

    String messageServerHost = netConnSection.getString("message_server_host");
    result.setMessageServerHost(messageServerHost);
    String logonGroup = netConnSection.getString("logon_group");
    result.setLogonGroup(logonGroup);
    String programId = netConnSection.getString("program_id");
    if(programId != null) {
      result.setProgramId(programId);
    }
    // The integer is zero-padded to at least two characters: absent gives 00 and 5 gives 05. A
    // value of 123 gives 123 and -1 gives -1, and both fail the one-or-two-digit pattern below.
    String systemNumber = String.format("%02d", netConnSection.getIntegerOrDefault("system_number", 0));
    if (!Pattern.matches("\\d\\d?", systemNumber)) {
      throw new ConfigParserException("[system_number] should contain two digits", netConnSection.getContext());
    }
    result.setSystemNumber(systemNumber);
    // The value is converted with toString, so a numeric 3 and a string "3" are treated alike. It
    // must be a single character from 0, 1, 2, 3, 8 or 9; for example, 5 or 10 is rejected.
    String qop = netConnSection.getOrDefault("quality_of_protection", "0").toString();
    if (!Pattern.matches("[012389]", qop)) {
      throw new ConfigParserException("[quality_of_protection] has invalid value", netConnSection.getContext());
    }
    result.setQualityOfProtection(qop);
    // Any protection level other than 0 makes sapcrypto_library_path and partner_name mandatory;
    // my_name stays optional and may be null.
    if (!"0".equals(qop)) {
      String libPath = netConnSection.getStringRequired("sapcrypto_library_path");
      result.setSNCLibPath(libPath);
      String partnerName = netConnSection.getStringRequired("partner_name");
      result.setPartnerName(partnerName);
      String myName = netConnSection.getString("my_name");
      result.setMyName(myName);
    }

    // User logon section parameters
    Configuration userLogonSection = config.getSectionRequired("user_logon");
    // The value is converted with toString before matching, so the string "100" passes, while a
    // numeric 5 becomes "5" and fails the three-digit rule.
    String client = userLogonSection.getRequired("client").toString();
    if (!Pattern.matches("\\d\\d\\d", client)) {
      throw new ConfigParserException("client number should contain three digits", userLogonSection.getContext());
    }
    result.setClientNumber(client);
    String language = userLogonSection.getString("language");
    result.setLanguage(language);
    // User and password are required only when protection is off. With SNC enabled they are not
    // read, and they stay unset on the result.
    if (qop == null || qop.isEmpty() || "0".equals(qop)) {
      String user = userLogonSection.getStringRequired("user");
      result.setUser(user);
      String password = userLogonSection.getStringRequired("password");
      result.setPassword(password);
    }

    // The overrides map is handed over as read, without key checks at this point.
    Map<String, Object> overrides = config.getSection("jco_overrides");
    result.setOverrides(overrides);
    return result;
  }

  /**
   * Get the adapter that is configured or initialize a new one. This method is synchronized to ensure there is no race conditions.
   */
  public synchronized SAPAdapter getAdapter() {
    // Repeated calls return the same cached adapter until destroy clears it.
    if (this.sapAdapter == null) {
      this.sapAdapter = sapStarter.newAdapter(getName(), this.properties);
    }

    return this.sapAdapter;
  }

  public DestinationConfig getProperties() {
    return properties;
  }


  /**
   * Shuts down the adapter, if one was created.
   */
  @Override
  public synchronized void destroy() throws Exception {
    // Clearing the field after destroy lets a later getAdapter start a new adapter instead of
    // returning the closed one.
    if (sapAdapter != null) {
      this.sapAdapter.destroy();
      this.sapAdapter = null;
    }
  }
}
