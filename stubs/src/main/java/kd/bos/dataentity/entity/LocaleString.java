/*
 * Stand-in for the platform (not the real kd.bos API): maps language to text and prints the text of
 * the current language (zh_CN).
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(CURRENT, text);
    }

    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString result = new LocaleString();
        result.putAll(values);
        return result;
    }

    @Override
    public String toString() {
        String text = get(CURRENT);
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text == null ? "" : text;
    }
}
