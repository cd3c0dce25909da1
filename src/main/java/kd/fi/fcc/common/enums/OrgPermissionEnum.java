/*
 * Permission items checked on orgs. getValue gives the permission item id passed to the permission
 * service.
 */
package kd.fi.fcc.common.enums;

/**
 * 组织权限项枚举
 */
public enum OrgPermissionEnum {
    /**
     * 查看
     */
    VIEW("47156aff000000ab");

    private final String value;

    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
