/*
 * Jackson asks this filter about each property of a bean marked ReqResFilter. For a parameter
 * whose group is not on the chosen side, it skips every property, leaving an empty object. The
 * constructor flag picks the side once.
 */
package com.zenrelor.agent.sap.impl.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.zenrelor.agent.sap.impl.json.RFCParameterBean;

import java.util.Set;

/**
 * "ReqResFilter": the request side has the import, changing and table parameters; the response
 * side has the export, changing and table parameters. A parameter of the other side is written
 * with no properties, as an empty node that JsonUtil.removeEmptyNodes then drops.
 */
public class RFCRequestResponseFilter extends SimpleBeanPropertyFilter {

  private static final Set<String> REQUEST_GROUPS = Set.of("I", "C", "T");
  private static final Set<String> RESPONSE_GROUPS = Set.of("E", "C", "T");

  private final Set<String> groups;

  public RFCRequestResponseFilter(boolean request) {
    this.groups = request ? REQUEST_GROUPS : RESPONSE_GROUPS;
  }

  @Override
  public void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider provider, PropertyWriter writer)
      throws Exception {
    // A group outside both sets is left out on both sides. Beans that are not parameters pass
    // unchanged.
    if (pojo instanceof RFCParameterBean parameter && !groups.contains(parameter.getGroup())) {
      return;
    }
    writer.serializeAsField(pojo, gen, provider);
  }
}
