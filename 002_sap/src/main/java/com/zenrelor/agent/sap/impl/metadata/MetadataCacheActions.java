/*
 * Clears cached repository metadata so that function and IDoc schemas are read again from the
 * server. Each overload catches any exception and only logs a warning, so a failed reset never
 * reaches the caller.
 */
package com.zenrelor.agent.sap.impl.metadata;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoRepository;
import com.zenrelor.agent.sap.impl.util.SoftMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetadataCacheActions {
    private static final Logger LOG = LoggerFactory.getLogger(MetadataCacheActions.class);

    /**
     * The cache-removal method is named as a string through SoftMethod, and its result is treated
     * below as an optional count.
     */
    private static final SoftMethod<JCoRepository> REMOVE_METADATA_FROM_CACHE =
            SoftMethod.of(JCoRepository.class, "removeOutdatedMetaDataFromCache");

    public static void resetMetadataCache(JCoRepository jCoRepository) {
        try {
            Object removedObjectsCount = REMOVE_METADATA_FROM_CACHE.call(jCoRepository);
            // A null result skips the trace line; any other value is logged as the number of items
            // removed.
            if (removedObjectsCount != null) {
                LOG.trace("Metadata cache reset in JCoRepository: {} items removed.", removedObjectsCount);
            }
        } catch (Exception e) {
            LOG.warn("Failed metadata cache reset in JCoRepository {}. RFM and BAPI schemas may be out of sync with the server.", jCoRepository, e);
        }
    }

    public static void resetMetadataCache(IDocRepository iDocRepository) {
        try {
            iDocRepository.clear();
        } catch (Exception e) {
            LOG.warn("Failed metadata cache reset in IDocRepository {}. IDoc schemas may be out of sync with the server.", iDocRepository, e);
        }
    }

}
