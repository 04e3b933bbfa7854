/*
 * Cleans a Jackson tree in place by recursing over every node's children. Value nodes have no
 * children, so the recursion stops at them.
 */
package com.zenrelor.agent.sap.impl.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

public final class JsonUtil {

  private JsonUtil() {
  }

  /**
   * Removes, depth first, every null, empty object and empty array below the node, so a container
   * that only held such nodes goes as well. Returns the same node.
   */
  public static ObjectNode removeEmptyNodes(ObjectNode node) {
    prune(node);
    return node;
  }

  private static void prune(JsonNode node) {
    Iterator<JsonNode> children = node.iterator();
    while (children.hasNext()) {
      JsonNode child = children.next();
      // The child is pruned before the test, so an object that only held nulls is empty by then
      // and is removed too.
      prune(child);
      if (child.isNull() || (child.isContainerNode() && child.isEmpty())) {
        children.remove();
      }
    }
  }
}
