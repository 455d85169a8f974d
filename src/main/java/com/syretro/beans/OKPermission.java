package com.syretro.beans;

/**
 * A runtime permission the app needs, with the title shown for it on the permission screen.
 */
public class OKPermission {
    private String permission;
    private String permissionTitle;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionTitle() {
        return permissionTitle;
    }

    public void setPermissionTitle(String permissionTitle) {
        this.permissionTitle = permissionTitle;
    }
}
