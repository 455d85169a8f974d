/*
 * Gives each phone number a lasting tile colour from a fixed palette of 22 entries. A per-number
 * index and a round-robin cursor are kept as OKConfig int parameters. The first lookup for a
 * number takes the next index in turn and stores it, so later calls return the same colour.
 */
package com.syretro.ui.tile;

import android.content.Context;
import android.graphics.Color;

import com.syretro.config.OKConfig;

import java.util.ArrayList;

public class TileBaseColor {
    static final String COLOR_CODES[] = {"#F26368", "#ADE25D", "#230C33", "#0CAADC", "#E7E247", "#3F2C6D",
            "#F37555", "#50E3C2", "#3A2E39", "#98CE00", "#F45B69", "#4A306D",
            "#011627", "#C9CE49", "#726AF3", "#3F3047", "#BCD330", "#D64550",
            "#3F8EFC", "#23022E", "#FF5959", "#FED776"
    };

    static ArrayList<Integer> arr = new ArrayList<>();

    /**
     * Moves the stored cursor on by one and wraps it: a stored 21 becomes 22, which is reset to 0.
     * The new value is saved before it is returned.
     */
    public static int getNewColorIndex(Context context){
        int lastAssigned = OKConfig.getIntParam("tilecolor_last_assigned_color_index");
        lastAssigned = lastAssigned + 1;
        // Cycle through the palette
        if(lastAssigned >= COLOR_CODES.length)
            lastAssigned = 0;
        OKConfig.setIntParam("tilecolor_last_assigned_color_index", lastAssigned);
        return lastAssigned;
    }

    public static int getColor(Context context, String fromPhone){
        int result = OKConfig.getIntParam("tilecolor_" + fromPhone);
        // -1 means no color has been assigned to this phone yet
        if(result == -1){
            result = getNewColorIndex(context);
            OKConfig.setIntParam("tilecolor_" + fromPhone, result);
        }
        // The stored index selects a hex string, which is parsed into an ARGB colour int.
        return Color.parseColor(COLOR_CODES[result]);
    }

}
