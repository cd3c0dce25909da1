/*
 * Stand-in for the platform (not the real kd.bos API): one property of an entity, entry or
 * multi-basedata row type, as the metadata file declares it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String kind;
    private final String column;
    private final String target;
    private DynamicObjectType itemType;

    /**
     * kind is one of text, mtext, int, long, bool, date, ref, itemref, mref, entry, any. target is
     * the referenced entity (ref, mref) or the field naming it (itemref).
     */
    public DynamicProperty(String name, String kind, String column, String target) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    public String getTarget() {
        return target;
    }

    /** Row type of an entry or of a multi-basedata collection. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mref".equals(kind);
    }

    public boolean isRef() {
        return "ref".equals(kind) || "itemref".equals(kind);
    }
}
