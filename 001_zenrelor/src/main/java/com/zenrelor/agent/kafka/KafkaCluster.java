/*
 * Mutable Jackson bean for a Kafka cluster's id and controller node. Snake-case naming maps
 * controllerNode to the JSON property controller_node, while id stays id.
 */
package com.zenrelor.agent.kafka;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class KafkaCluster {
    private String id;
    private String controllerNode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getControllerNode() {
        return controllerNode;
    }

    public void setControllerNode(String controllerNode) {
        this.controllerNode = controllerNode;
    }
}
