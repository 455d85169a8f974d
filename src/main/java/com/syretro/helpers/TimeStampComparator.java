/*
 * Orders contact rows by the timestamp of the last message exchanged with each row's phone number,
 * looked up in the ContactsController singleton by digits-only number. A later timestamp sorts
 * first. Rows with no timestamp go after all rows that have one, and two rows without one, or with
 * equal timestamps, compare as 0.
 */
package com.syretro.helpers;

import com.syretro.beans.ContactRow;
import com.syretro.manager.ContactsController;

import java.util.Comparator;

public class TimeStampComparator implements Comparator<ContactRow> {
    @Override
    public int compare(ContactRow c1, ContactRow c2) {
        int i = 0;
        // The lookup key is the number reduced to digits, so "+1 (555) 01" is looked up as
        // "155501".
        String ph1 = PhoneNumberHelper.getOnlyNumber(c1.getPhoneNo());
        String ph2 = PhoneNumberHelper.getOnlyNumber(c2.getPhoneNo());
        if (ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph1)==null && ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph2)==null){
            return 0;
        } else if (ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph1)==null){
            return 1;
        } else if (ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph2)==null){
            return -1;
        } else if (ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph1).equals(ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph2))) {
            return 0;
        } else if (ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph1).before(ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph2))) {
            // When c1's timestamp is earlier it returns 1, which places c1 after c2 so the newest
            // come first.
            i = 1;
        } else if (ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph1).after(ContactsController.getInstance().getLastMessageSentToOrReceivedFromTimestampForPhoneNo(ph2))) {
            i = -1;
        }

        return i;
    }
}
