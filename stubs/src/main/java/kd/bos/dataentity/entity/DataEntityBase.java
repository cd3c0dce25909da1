/*
 * Stand-in for the platform (not the real kd.bos API): base of data entities, giving the primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
