/*
 * Authentication modes; OAUTH makes the factory builder zero its retry properties.
 */
package com.zenrelor.agent.jms.solace;

public enum SolaceAuthType {
  BASIC,
  OAUTH
}
