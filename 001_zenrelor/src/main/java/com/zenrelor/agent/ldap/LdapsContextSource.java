/*
 * Extends Spring's LdapContextSource so that connections can be opened with a configured SSL
 * context.
 */
package com.zenrelor.agent.ldap;

import com.zenrelor.agent.pki.ZenrelorSSLContext;
import com.zenrelor.agent.pki.ZenrelorSocketFactory;

import java.util.Hashtable;

import javax.naming.directory.DirContext;

import org.springframework.ldap.core.support.LdapContextSource;

public class LdapsContextSource extends LdapContextSource {
  private ZenrelorSSLContext sslContext;

  public void setSslContext(ZenrelorSSLContext sslContext) {
    this.sslContext = sslContext;
  }

  /**
   * JNDI names the socket factory by class, so the SSL context is handed over through
   * ZenrelorSSLContext only while the parent creates the context. It is removed in finally, even
   * on failure. The copy keeps the factory entry out of the shared environment.
   */
  @Override
  protected DirContext createContext(Hashtable<String, Object> environment) {
    var envCopy = new Hashtable<>(environment);
    if (sslContext != null) {
      envCopy.put("java.naming.ldap.factory.socket", ZenrelorSocketFactory.class.getName());
      ZenrelorSSLContext.setContext(sslContext);
    }
    try {
      return super.createContext(envCopy);
    } finally {
      if (sslContext != null) {
        ZenrelorSSLContext.removeContext();
      }
    }
  }
}
