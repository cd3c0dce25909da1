/*
 * Stand-in for the platform (not the real kd.bos API): evaluates queries on whole loaded objects.
 * A result has one row per object, or per row of the entry chain that the select list, a filter or
 * the order names (left join). A filter on a field of an absent entry row never matches; read from
 * such a row, numbers and references give 0, booleans false, text "" and dates null. Rows give
 * references as ids.
 */
package kd.bos.stub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Object ABSENT = new Object();

    private Query() {
    }

    /** Rows of the select list's fields, keyed as the select list writes them. */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = Metadata.entity(entity);
        List<String> fields = split(selectFields);
        List<String[]> orders = new ArrayList<>();
        for (String order : split(orderBys)) {
            String[] parts = order.split("\\s+");
            orders.add(new String[]{parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
        }
        List<String> paths = new ArrayList<>(fields);
        orders.forEach(o -> paths.add(o[0]));
        addPaths(filters, paths);
        List<DynamicProperty> chain = chainOf(type, paths);
        List<DynamicObject[]> rows = new ArrayList<>();
        for (DynamicObject obj : Store.load(type, null)) {
            for (DynamicObject[] ctx : expand(obj, chain)) {
                if (matches(filters, ctx, chain)) {
                    rows.add(ctx);
                }
            }
        }
        Comparator<DynamicObject[]> order = null;
        for (String[] o : orders) {
            Comparator<DynamicObject[]> c = (x, y) -> compareValues(value(type, o[0], x, chain), value(type, o[0], y, chain));
            c = "desc".equals(o[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            rows.sort(order);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject[] ctx : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : fields) {
                row.put(field, value(type, field, ctx, chain));
            }
            result.add(row);
        }
        return result;
    }

    /** Whole objects of which some row meets all filters. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        MainEntityType type = Metadata.entity(entity);
        List<String> paths = new ArrayList<>();
        addPaths(filters, paths);
        List<DynamicProperty> chain = chainOf(type, paths);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : Store.load(type, null)) {
            for (DynamicObject[] ctx : expand(obj, chain)) {
                if (matches(filters, ctx, chain)) {
                    result.add(obj);
                    break;
                }
            }
        }
        return result;
    }

    private static List<String> split(String list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    result.add(s.trim());
                }
            }
        }
        return result;
    }

    private static void addPaths(QFilter[] filters, List<String> paths) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.add(f.getProperty());
                    addPaths(f.getAnds().toArray(new QFilter[0]), paths);
                }
            }
        }
    }

    /** The longest chain of entries (and multi-basedata) that a path walks through. */
    private static List<DynamicProperty> chainOf(MainEntityType type, List<String> paths) {
        List<DynamicProperty> best = new ArrayList<>();
        for (String path : paths) {
            List<DynamicProperty> chain = new ArrayList<>();
            DynamicObjectType t = type;
            for (String seg : path.trim().split("\\.")) {
                DynamicProperty p = t.getProperty(seg);
                if (p == null || !p.isCollection()) {
                    break;
                }
                chain.add(p);
                t = p.getItemType();
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        return best;
    }

    private static List<DynamicObject[]> expand(DynamicObject obj, List<DynamicProperty> chain) {
        List<DynamicObject[]> out = new ArrayList<>();
        DynamicObject[] ctx = new DynamicObject[chain.size() + 1];
        ctx[0] = obj;
        expand(ctx, 0, chain, out);
        return out;
    }

    private static void expand(DynamicObject[] ctx, int level, List<DynamicProperty> chain, List<DynamicObject[]> out) {
        if (level == chain.size()) {
            out.add(ctx.clone());
            return;
        }
        DynamicObjectCollection rows = ctx[level] == null ? null : ctx[level].getDynamicObjectCollection(chain.get(level).getName());
        if (rows == null || rows.isEmpty()) {
            ctx[level + 1] = null;
            expand(ctx, level + 1, chain, out);
            return;
        }
        for (DynamicObject row : rows) {
            ctx[level + 1] = row;
            expand(ctx, level + 1, chain, out);
        }
    }

    private static boolean matches(QFilter[] filters, DynamicObject[] ctx, List<DynamicProperty> chain) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, ctx, chain)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(QFilter f, DynamicObject[] ctx, List<DynamicProperty> chain) {
        Object v = eval(f.getProperty(), ctx, chain);
        if (v == ABSENT || !compare(f.getCp().trim().toLowerCase(), v, f.getValue())) {
            return false;
        }
        for (QFilter and : f.getAnds()) {
            if (!matches(and, ctx, chain)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This stub evaluates only =, != or <>, in, and >=; any other compare that the platform's
     * QFilter accepts, such as < or like, throws here.
     */
    private static boolean compare(String cp, Object v, Object value) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                for (Object item : items(value)) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            case ">=":
                return v != null && value != null && compareValues(v, value) >= 0;
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    /** Numbers by value, references by id, booleans as true/false/"1"/"0", dates by time. */
    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = DynamicObject.idOf(a);
        }
        if (b instanceof DynamicObject) {
            b = DynamicObject.idOf(b);
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Date || b instanceof Date) {
            return a instanceof Date && b instanceof Date && ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new java.math.BigDecimal(a.toString().trim()).compareTo(new java.math.BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object value(MainEntityType type, String path, DynamicObject[] ctx, List<DynamicProperty> chain) {
        Object v = eval(path, ctx, chain);
        return v == ABSENT ? absentValue(type, path) : v;
    }

    /** The value of a path on one row: references as ids, multilingual text as its text. */
    private static Object eval(String path, DynamicObject[] ctx, List<DynamicProperty> chain) {
        String[] segs = path.trim().split("\\.");
        DynamicObject cur = ctx[0];
        int level = 0;
        for (int i = 0; i < segs.length; i++) {
            if (cur == null) {
                return null;
            }
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getDataEntityType().getProperty(seg);
            if (p != null && p.isCollection()) {
                if (level >= chain.size() || chain.get(level) != p) {
                    return null;
                }
                cur = ctx[++level];
                if (cur == null) {
                    return ABSENT;
                }
                if (last) {
                    return cur.getPkValue();
                }
            } else if (last) {
                if (p == null) {
                    return seg.endsWith("_id") ? cur.get(seg) : null;
                }
                if (p.isRef()) {
                    return DynamicObject.idOf(cur.getRaw(seg));
                }
                Object v = cur.get(seg);
                return v instanceof LocaleString ? v.toString() : v;
            } else if (p != null && p.isRef()) {
                if (i + 2 == segs.length && "id".equals(segs[i + 1])) {
                    return DynamicObject.idOf(cur.getRaw(seg));
                }
                cur = cur.getDynamicObject(seg);
            } else {
                return null;
            }
        }
        return null;
    }

    private static Object absentValue(MainEntityType type, String path) {
        DynamicObjectType t = type;
        DynamicProperty p = null;
        for (String seg : path.trim().split("\\.")) {
            p = t == null ? null : t.getProperty(seg);
            if (p == null) {
                return seg.endsWith("_id") ? Long.valueOf(0) : null;
            }
            t = p.isCollection() ? p.getItemType() : "ref".equals(p.getKind()) ? Metadata.entity(p.getTarget()) : null;
        }
        switch (p.getKind()) {
            case "int":
                return 0;
            case "bool":
                return false;
            case "text":
            case "mtext":
                return "";
            case "date":
                return null;
            default:
                return 0L;
        }
    }
}
