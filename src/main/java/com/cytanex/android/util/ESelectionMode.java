package com.cytanex.android.util;

/**
 * Enum to determine how many items a user is allowed to select.
 * 
 */
public enum ESelectionMode
{
    /** No item selectable at all. */
    NONE,
    /** Only one item is selectable. */
    SINGLE,
    /** Multiple selectable items. */
    MULTIPLE;
}
