/*
 * Groups Android permission names that are requested together, each with its own request code.
 * PermissionManager keys pending callbacks by that code, so the codes must stay distinct across
 * constants.
 */
package com.valdefen.valdefen.permission;

import android.Manifest;

public enum Permission {
    LOCATION(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                             Manifest.permission.ACCESS_COARSE_LOCATION}),
    /**
     * Both names must be granted for this group to count as granted.
     */
    CAMERA_AND_STORAGE(2, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}),
    STORAGE(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

    int requestCode;
    String[] permissionNames;

    Permission(int requestCode, String[] permissionNames)
    {
        this.requestCode = requestCode;
        this.permissionNames = permissionNames;
    }

    public String[] getPermissionNames()
    {return permissionNames;}

    public int getRequestCode()
    {return requestCode;}
}
