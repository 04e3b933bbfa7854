/*
 * Property keys and authentication-scheme values that SolaceEnvFactory and the OAuth wrapper put
 * into the environment table passed to the vendor factory.
 */
package com.zenrelor.agent.jms.solace;

final class SolaceProps {
  private SolaceProps() {
  }

  public final static String AUTHENTICATION_SCHEME_BASIC = "AUTHENTICATION_SCHEME_BASIC";
  public final static String AUTHENTICATION_SCHEME_OAUTH2 = "AUTHENTICATION_SCHEME_OAUTH2";
  public final static String SOLACE_JMS_OAUTH2_ACCESS_TOKEN = "Solace_JMS_OAuth2AccessToken";
  public final static String SOLACE_JMS_AUTHENTICATION_SCHEME = "Solace_JMS_Authentication_Scheme";
}
