/*
 * Lists all schema metadata from a registry, or fetches one by id.
 */
package com.zenrelor.agent.kafka;

import java.util.List;

public interface SchemaRegistry {
    List<ZenrelorSchemaMetadata> all();

    ZenrelorSchemaMetadata getById(int id);
}
