package com.zenrelor.agent.script;

import java.io.ByteArrayOutputStream;

/**
 * Custom byte array output stream that truncates output to a fixed size
 *
 */
public class FixedByteArrayOutputStream extends ByteArrayOutputStream {

  private final int size;

  public FixedByteArrayOutputStream(int size) {
    super(size);

    this.size = size;
  }

  @Override
  public void write(int b) {
    // Bytes past the size limit are silently dropped.
    if (count < size) {
      super.write(b);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) {
    // With size 10 and 8 bytes written, writing 5 keeps only the first 2. When full, nothing is
    // written.
    int availableCount = size - count;

    if (availableCount > 0) {
      super.write(b, off, Math.min(len, availableCount));
    }
  }
}
