/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.syretro.helpers;

public class PermissionManager {
}
