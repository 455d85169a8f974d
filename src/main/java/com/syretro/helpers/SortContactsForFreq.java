/*
 * Orders contact rows by how often each was contacted, highest count first, with null rows placed
 * after all non-null rows and equal counts comparing as zero.
 */
package com.syretro.helpers;

import com.syretro.beans.ContactRow;

import java.util.Comparator;

public class SortContactsForFreq implements Comparator<ContactRow> {
    @Override
    public int compare(ContactRow o1, ContactRow o2) {
        int i = 0;
        if (null == o1 && null == o2) {
            return 0;
        }
        if (null != o1 && null == o2) {
            return -1;
        }
        if (null == o1 && null != o2) {
            return 1;
        }
        if (null != o1 && null != o2) {
            // Returning 1 when o1 has the lower count puts o1 later, so a sort gives descending
            // counts: a row with count 5 ends up before one with count 2.
            if (o1.getNoOfTimesContacted() < o2.getNoOfTimesContacted()) {
                i = 1;
            } else if (o1.getNoOfTimesContacted() > o2.getNoOfTimesContacted()) {
                i = -1;
            }
        }
        return i;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
