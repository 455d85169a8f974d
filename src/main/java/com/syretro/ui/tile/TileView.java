/*
 * Base tile holding a screen width shared by all tiles for pixel sizing, and a blur flag that dims
 * the tile to 22% opacity or restores it.
 */
package com.syretro.ui.tile;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class TileView extends RelativeLayout{

    public static int screenWidth;

    private boolean isBlurred;

    public TileView(Context context) {
        super(context);
    }

    public void blur(){
        setAlpha(0.22f);
        isBlurred = true;
    }

    public void removeBlur(){
        setAlpha(1.0f);
        isBlurred = false;
    }

    public boolean isBlurred(){
        return isBlurred;
    }
}
