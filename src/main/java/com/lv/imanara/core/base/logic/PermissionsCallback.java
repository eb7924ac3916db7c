package com.lv.imanara.core.base.logic;

/**
 * Result of a runtime-permission request made through MAActivity.
 */
public interface PermissionsCallback {
    void onPermitted();

    void onDenied();
}
