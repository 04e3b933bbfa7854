// Stand-in for SAP IDoc library (with JCo, no registry serves it): IDoc type metadata read from the system, cached.
package com.sap.conn.idoc;

import com.zenrelor.stub.sap.SapSystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class IDocRepository {

    private final String name;
    private final SapSystem system;
    private final Map<String, Optional<IDocSegmentMetaData>> roots = new ConcurrentHashMap<>();

    public IDocRepository(String name, SapSystem system) {
        this.name = name;
        this.system = system;
    }

    public String getName() {
        return name;
    }

    /**
     * The root of the segment tree of a basic type with its extension (blank for none); null when the
     * system has no such type. This stand-in holds one release of each type, so the releases are not
     * used to choose.
     */
    public IDocSegmentMetaData getRootSegmentMetaData(String idocType, String cimType, String release, String segmentRelease) {
        String key = idocType + (cimType == null || cimType.isBlank() ? "" : "." + cimType);
        // A type the system lacks is cached as empty too, so it stays null until clear() even if
        // the system adds that type later.
        return roots.computeIfAbsent(key, k -> Optional.ofNullable(system.idocType(idocType, cimType))).orElse(null);
    }

    public void clear() {
        roots.clear();
    }

    @Override
    public String toString() {
        return "IDocRepository(" + name + ")";
    }
}
