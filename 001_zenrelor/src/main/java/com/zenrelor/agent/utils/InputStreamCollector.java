/*
 * Copies an input stream into a FixedByteArrayOutputStream created with maxSize, on whichever
 * thread runs it, and later returns the collected text. run stores any IOException instead of
 * throwing it. get rethrows that error wrapped, unless interrupt was called and the message is
 * "stream closed"; in that case the output read so far is returned.
 */
package com.zenrelor.agent.utils;

import com.zenrelor.agent.script.FixedByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class InputStreamCollector implements Runnable {
  private final String name;
  private final InputStream input;
  private final OutputStream collector;
  /**
   * Volatile because run writes these fields on the copying thread while get and interrupt are
   * called from another.
   */
  private volatile Exception exception;
  private volatile boolean interrupted = false;

  public InputStreamCollector(String name, InputStream input, int maxSize) {
    this.name = name;
    this.input = Objects.requireNonNull(input);
    this.collector = new FixedByteArrayOutputStream(maxSize);
  }

  @Override
  public void run() {
    Thread thread = Thread.currentThread();
    String prevName = thread.getName();
    thread.setName(prevName + "@" + name);
    try {
      IOUtils.copy(input, collector);
    } catch (IOException e) {
      exception = e;
    } finally {
      // The previous name is restored so a pooled thread does not keep this collector's suffix.
      thread.setName(prevName);
    }
  }

  public void interrupt() {
    interrupted = true;
  }

  public String get() {
    Exception e = exception;
    if (e != null && (!interrupted || !"stream closed".equalsIgnoreCase(e.getMessage()))) {
      throw new RuntimeException(e);
    }
    return collector.toString();
  }
}
