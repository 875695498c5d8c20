/*
 * Abstracts the surface whose next frame the player controller asks to redraw.
 */
package com.welrerio.flash;

public interface GLSurfaceViewHolder {
    public void requestRender();
}
