/*
 * Declares an empty helper class with no fields or methods.
 */
package com.syretro.helpers;

public class ChatFiles {
}
