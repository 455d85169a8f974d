/*
 * Gives each user one of twelve avatar picture names, handed out in round-robin order. The
 * per-user index and the last index handed out are kept as OKConfig int params. getAvtar assigns
 * an index for one user the first time it is asked, and assignAvtarsToNonThumbnailContacts does
 * the same for a comma-separated batch.
 */
package com.syretro.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.syretro.config.OKConfig;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class AvtarHelper {

    static ArrayList<Integer> arr = new ArrayList<>();

    public static String[] randomProfilePics = {"bear","bus", "car", "cat", "chair",
            "cow", "dog", "owl", "paw", "plane", "rocket", "tree"};

    public static int getNewAvtarIndex(Context context) {

        int lastIndex = OKConfig.getIntParam("avtar_last_assigned_index");
        // Wraps around the array: a last index of 11 becomes 12, which is not below the 12 names,
        // so 0 is stored and returned.
        lastIndex++;
        if(lastIndex>=randomProfilePics.length) {
            lastIndex = 0;
        }
        OKConfig.setIntParam("avtar_last_assigned_index", lastIndex);

        return lastIndex;

    }

    public static String getAvtar(Context context, String userID) {
        // The key is "avtar_" plus the user ID, and a stored -1 is treated as meaning no avatar
        // yet.
        int avtarIndex = OKConfig.getIntParam("avtar_" + userID);

        // no avtar assigned yet, assign avtar

        if(avtarIndex==-1) {
            avtarIndex = getNewAvtarIndex(context);
            OKConfig.setIntParam("avtar_"+userID, avtarIndex);
        }

        return randomProfilePics[avtarIndex];

    }

    public static void assignAvtarsToNonThumbnailContacts(String nonthumbnailContacts) {

        if(nonthumbnailContacts==null) {
            // A null argument falls back to the stored CSV, while an empty string skips the whole
            // batch.
            nonthumbnailContacts = OKConfig.getParam("NON_THUMBNAIL_CONTACTS_CSV");
        }

        if(nonthumbnailContacts!=null && !nonthumbnailContacts.isEmpty()) {

            StringTokenizer st = new StringTokenizer(nonthumbnailContacts, ",");
            // The counter advances in this local copy and is saved only once, after the loop.
            int lastIndex = OKConfig.getIntParam("avtar_last_assigned_index");

            SharedPreferences.Editor sp = OKConfig.getSharedPrefEditor();
            while (st.hasMoreTokens()) {

                String userID = st.nextToken();
                int avtarIndex = OKConfig.getIntParam("avtar_" + userID);

                // no avtar assigned yet, assign avtar

                if (avtarIndex == -1) {
                    // The same wrap as getNewAvtarIndex: the index after 11 is 0.
                    lastIndex++;
                    if(lastIndex >= randomProfilePics.length) {
                        lastIndex = 0; //reset value
                    }
                    sp.putInt("avtar_" + userID,lastIndex);
                }
            }

            // All new per-user indexes go through one editor and are committed together before the
            // shared counter is saved.
            sp.commit();
            OKConfig.setIntParam("avtar_last_assigned_index", lastIndex);
        }

    }
}
