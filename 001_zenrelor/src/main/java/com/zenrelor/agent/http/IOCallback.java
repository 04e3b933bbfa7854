package com.zenrelor.agent.http;

import java.io.IOException;

/**
 * An I/O callback used to represent cases where the callback could potentially throw an I/O exception.
 */
public interface IOCallback {
  /** Executes the I/O callback. */
  void run() throws IOException;
}
