package com.syretro.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsCursorWrapperTest {

    @Test
    public void onlyTheGivenRowsShowInTheGivenOrder() {
        MatrixCursor contacts = new MatrixCursor(new String[]{"display_name"});
        for (String name : new String[]{"1 Office", "Asha", "@Home", "Bina", "Chandra"}) {
            contacts.addRow(new Object[]{name});
        }
        Cursor filtered = ContactsCursorWrapper.createUsingFilter(contacts, new int[]{1, 3, 4});
        assertEquals(3, filtered.getCount());
        assertTrue(filtered.isBeforeFirst());
        StringBuilder names = new StringBuilder();
        while (filtered.moveToNext()) {
            names.append(filtered.getString(0)).append(",");
        }
        assertEquals("Asha,Bina,Chandra,", names.toString());
        assertTrue(filtered.isAfterLast());
        assertTrue(filtered.moveToPosition(1));
        assertEquals("Bina", filtered.getString(0));
        assertTrue(filtered.moveToLast());
        assertEquals("Chandra", filtered.getString(0));
        assertFalse(filtered.moveToPosition(3));
    }
}
