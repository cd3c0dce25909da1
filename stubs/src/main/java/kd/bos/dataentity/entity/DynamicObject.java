/*
 * Stand-in for the platform (not the real kd.bos API): a data entity or entry row. It keeps what
 * set is given; a reference read back gives the target object, loaded from the database when it
 * holds an id. Paths such as "org.name" and "x_id" work; keys that name no field are ignored.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** New objects start with "", 0, false, null dates and empty collections. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().values()) {
            values.put(p.getName(), initial(p));
        }
    }

    private static Object initial(DynamicProperty p) {
        switch (p.getKind()) {
            case "text":
            case "mtext":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "bool":
                return false;
            case "entry":
                return new DynamicObjectCollection(p.getItemType());
            case "mref":
                return new MulBasedataDynamicObjectCollection(p.getItemType());
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            Object v = values.get(key);
            if (p.isRef()) {
                return resolve(p, v);
            }
            if (p.isCollection() && v == null) {
                v = initial(p);
                values.put(key, v);
            }
            if ("mtext".equals(p.getKind()) && v instanceof String) {
                return new LocaleString((String) v);
            }
            return v;
        }
        if (key.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
            if (ref != null && ref.isRef()) {
                return idOf(values.get(ref.getName()));
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String first = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            DynamicProperty ref = type.getProperty(first);
            if (ref != null && ref.isRef() && "id".equals(rest)) {
                long id = idOf(values.get(first));
                return id == 0 ? null : id;
            }
            Object target = get(first);
            return target instanceof DynamicObject ? ((DynamicObject) target).get(rest) : null;
        }
        return null;
    }

    /** A reference holding an id is loaded once; an id that finds nothing stays as it is. */
    private Object resolve(DynamicProperty p, Object raw) {
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        long id = idOf(raw);
        String entity = p.getTarget();
        if ("itemref".equals(p.getKind())) {
            Object typeValue = values.get(p.getTarget());
            entity = typeValue == null ? "" : typeValue.toString().trim();
        }
        if (id == 0 || entity.isEmpty()) {
            return null;
        }
        DynamicObject target = Store.loadSingle(id, entity);
        if (target != null) {
            values.put(p.getName(), target);
        }
        return target;
    }

    /** Raw value of a field, as set or loaded, without loading references. */
    public Object getRaw(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p == null && key.endsWith("_id")) {
            p = type.getProperty(key.substring(0, key.length() - 3));
            if (p == null || !p.isRef()) {
                return;
            }
        }
        if (p == null) {
            return;
        }
        if (p.isCollection() && !(value instanceof DynamicObjectCollection)) {
            value = initial(p);
        }
        values.put(p.getName(), value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        DynamicProperty p = type.getProperty(key);
        return idOf(p != null && p.isRef() ? values.get(key) : get(key));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        return toBoolean(get(key));
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v == null ? null : new LocaleString(v.toString());
    }

    /** The id a value stands for: a DynamicObject's pk, a number, or a numeric string; else 0. */
    public static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            return idOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v != null) {
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** true, "1", "true" and non-zero numbers are true. */
    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }
}
