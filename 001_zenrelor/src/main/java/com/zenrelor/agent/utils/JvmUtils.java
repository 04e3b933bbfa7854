/*
 * Creates a heap dump file of the running JVM by reflectively invoking the heapDump method of
 * JavaMelody's Action on its HEAP_DUMP constant, then logs the file's path, size and elapsed time.
 * JVMs whose vendor properties mention IBM or OpenJ9 are refused up front with
 * NotImplementedException. Any reflection or dump failure comes back as an IllegalStateException
 * that carries the cause.
 */
package com.zenrelor.agent.utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

import net.bull.javamelody.internal.model.Action;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JvmUtils {
  public static final String HOT_SPOT_DIAGNOSTIC = "com.sun.management:type=HotSpotDiagnostic";
  private static final Logger LOG = LoggerFactory.getLogger(JvmUtils.class);

  private JvmUtils() {}

  public static File createHeapDump() {
    String javaVendor = System.getProperty("java.vendor");
    String javaVmVendor = System.getProperty("java.vm.vendor");
    if (javaVendor.contains("IBM") || javaVmVendor.contains("OpenJ9")) {
      throw new NotImplementedException("IBM JVM is not supported");
    }
    Date start = new Date();
    LOG.debug("HeapDump creation started {} ", new Date());
    File heapDump = getHotSpotHeapDump();
    LOG.debug(
        "Created {} with size {} in {} ms",
        heapDump.getAbsolutePath(),
        heapDump.length(),
        System.currentTimeMillis() - start.getTime());
    return heapDump;
  }

  private static File getHotSpotHeapDump() {
    try {
      Method m = Action.class.getDeclaredMethod("heapDump");
      // setAccessible lets the invocation go through even when the method is not public.
      m.setAccessible(true);
      return (File) m.invoke(Action.HEAP_DUMP);
    } catch (Exception ex) {
      throw new IllegalStateException(
          "Can't create Heap Dump by " + HOT_SPOT_DIAGNOSTIC, ex);
    }
  }
}
