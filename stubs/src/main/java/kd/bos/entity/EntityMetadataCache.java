/*
 * Stand-in for the platform (not the real kd.bos API): entity types from the metadata files.
 */
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entity(entityNumber);
    }
}
