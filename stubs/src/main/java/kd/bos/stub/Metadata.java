/*
 * Stand-in for the platform (not the real kd.bos API): reads the metadata files, the app's
 * fcc-metadata.txt and the stand-in's bos-metadata.txt, into entity types and operation bindings.
 * One line per entity, entry, field and operation; two spaces of indentation nest a line.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final String[] FILES = {"bos-metadata.txt", "fcc-metadata.txt"};
    private static Map<String, MainEntityType> entities;
    private static Map<String, Binding> bindings;

    /** An operation of an entity: its kind (save, delete, set, donothing, import) and classes. */
    public static final class Binding {
        public final String kind;
        public final String setField;
        public final String setValue;
        public final List<String> classes;

        Binding(String kind, String setField, String setValue, List<String> classes) {
            this.kind = kind;
            this.setField = setField;
            this.setValue = setValue;
            this.classes = classes;
        }
    }

    private Metadata() {
    }

    public static synchronized Map<String, MainEntityType> entities() {
        if (entities == null) {
            Map<String, MainEntityType> types = new LinkedHashMap<>();
            Map<String, Binding> ops = new HashMap<>();
            for (String file : FILES) {
                read(file, types, ops);
            }
            entities = types;
            bindings = ops;
        }
        return entities;
    }

    public static MainEntityType entity(String number) {
        MainEntityType type = entities().get(number);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + number);
        }
        return type;
    }

    public static Binding binding(String entity, String operationKey) {
        entities();
        return bindings.get(entity + "/" + operationKey);
    }

    private static void read(String file, Map<String, MainEntityType> types, Map<String, Binding> ops) {
        InputStream in = Metadata.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new IllegalStateException("metadata file not on the classpath: " + file);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // owners[d] is the type that lines of indentation depth d + 1 belong to
            DynamicObjectType[] owners = new DynamicObjectType[8];
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int depth = (line.length() - line.replaceAll("^ +", "").length()) / 2;
                String[] t = trimmed.split("\\s+");
                if (depth == 0 && "entity".equals(t[0])) {
                    MainEntityType type = new MainEntityType(t[1], t[2]);
                    type.addProperty(new DynamicProperty("id", "long", "fid", null));
                    types.put(t[1], type);
                    owners[0] = type;
                } else if (depth == 0 && "op".equals(t[0])) {
                    int next = 4;
                    String field = null;
                    String value = null;
                    if ("set".equals(t[3])) {
                        String[] fv = t[4].split("=", 2);
                        field = fv[0];
                        value = fv[1];
                        next = 5;
                    }
                    List<String> classes = new ArrayList<>(Arrays.asList(t).subList(next, t.length));
                    ops.put(t[1] + "/" + t[2], new Binding(t[3], field, value, classes));
                } else if ("entry".equals(t[0])) {
                    DynamicObjectType owner = owners[depth - 1];
                    String pk = depth == 1 ? "fentryid" : "fdetailid";
                    DynamicObjectType rowType = new DynamicObjectType(t[1], t[2], pk, owner.getPkColumn());
                    rowType.addProperty(new DynamicProperty("id", "long", pk, null));
                    rowType.addProperty(new DynamicProperty("seq", "int", "fseq", null));
                    DynamicProperty entry = new DynamicProperty(t[1], "entry", null, null);
                    entry.setItemType(rowType);
                    owner.addProperty(entry);
                    owners[depth] = rowType;
                } else {
                    DynamicObjectType owner = owners[depth - 1];
                    DynamicProperty field = new DynamicProperty(t[0], t[1], t[2], t.length > 3 ? t[3] : null);
                    if ("mref".equals(t[1])) {
                        DynamicObjectType rowType = new DynamicObjectType(t[0], t[2], "fpkid", owner.getPkColumn());
                        rowType.addProperty(new DynamicProperty("id", "long", "fpkid", null));
                        rowType.addProperty(new DynamicProperty("fbasedataid", "ref", "fbasedataid", t[3]));
                        field.setItemType(rowType);
                    }
                    owner.addProperty(field);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
