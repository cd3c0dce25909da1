/*
 * Field-name helpers shared by the plug-ins. id_ turns a reference field key into the key of its
 * id property, for example "org" into "org_id".
 */
package kd.fi.fcc.common.constant;

/**
 * 结账字段常量工具
 */
public class FCCField {

    /**
     * 返回引用字段的id属性名，例如 org -> org_id
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
