/*
 * Stand-in for the platform (not the real kd.bos API): entity types from the metadata files.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entity(entityNumber);
    }
}
