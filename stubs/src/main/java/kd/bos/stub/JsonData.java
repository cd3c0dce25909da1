/*
 * Stand-in for the platform (not the real kd.bos API): turns JSON into DynamicObjects by the
 * metadata. A reference is an id, or {"id": ...}, or {"number": ...} looked up in its entity;
 * entries are arrays of objects; a multi-basedata field is an array of references; dates are
 * "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
 */
package kd.bos.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class JsonData {
    private JsonData() {
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty p = type.getProperty(key);
            Object v = json.get(key);
            if (p == null || v == null) {
                continue;
            }
            switch (p.getKind()) {
                case "entry":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                    JSONArray items = (JSONArray) v;
                    for (int i = 0; i < items.size(); i++) {
                        rows.add(toObject(p.getItemType(), items.getJSONObject(i)));
                    }
                    break;
                case "mref":
                    DynamicObjectCollection refs = obj.getDynamicObjectCollection(key);
                    for (Object item : (JSONArray) v) {
                        refs.addNew().set("fbasedataid", refId(p.getTarget(), item));
                    }
                    break;
                case "ref":
                    obj.set(key, refId(p.getTarget(), v));
                    break;
                case "itemref":
                    obj.set(key, refId(json.getString(p.getTarget()), v));
                    break;
                case "date":
                    obj.set(key, toDate(v));
                    break;
                case "bool":
                    obj.set(key, DynamicObject.toBoolean(v));
                    break;
                case "int":
                    obj.set(key, (int) DynamicObject.idOf(v));
                    break;
                case "long":
                    obj.set(key, DynamicObject.idOf(v));
                    break;
                case "mtext":
                    obj.set(key, new LocaleString(v.toString()));
                    break;
                default:
                    obj.set(key, v.toString());
            }
        }
        return obj;
    }

    private static long refId(String entity, Object v) {
        String number = null;
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            if (ref.containsKey("id")) {
                return DynamicObject.idOf(ref.get("id"));
            }
            number = ref.getString("number");
        } else if (v instanceof String && DynamicObject.idOf(v) == 0) {
            number = (String) v;
        }
        if (number == null) {
            return DynamicObject.idOf(v);
        }
        if (entity == null || entity.isEmpty()) {
            return 0;
        }
        DynamicObjectCollection found = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        return found.isEmpty() ? 0 : found.get(0).getLong("id");
    }

    private static Date toDate(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
