/*
 * Declares one contract whose implementors provide a no-argument initialize method returning
 * nothing.
 */
package com.zenrelor.agent;

public interface Connector {
	void initialize();
}
