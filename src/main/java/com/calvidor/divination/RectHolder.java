/*
 * Holds two shared Rect instances, created once in the static initializer, and a per-instance
 * enabled flag that starts false.
 */
package com.calvidor.divination;

import android.graphics.Rect;

public final class RectHolder
{
    private static Rect clipRect;
    private static Rect boundsRect;
    private Boolean enabled;

    static 
    {
        clipRect = new Rect();
        boundsRect = new Rect();
    }

    public RectHolder()
    {
        enabled = false;
    }
}
