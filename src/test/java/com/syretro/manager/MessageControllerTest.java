package com.syretro.manager;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.syretro.beans.MessageTileViewData;
import com.syretro.config.OKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageControllerTest {

    @Test
    public void aTileForEachConversationFolderNamedByContactOrNumber() {
        File ok = new File(Environment.getExternalStorageDirectory(), "ok");
        new File(ok, "919123456789").mkdirs();
        new File(ok, "919000000001").mkdirs();
        new File(ok, "outgoing").mkdirs();
        OKConfig.setParam("CONTACT_NAME_919123456789", "Bina");

        ArrayList<MessageTileViewData> tiles = MessageController.getInstance().getAllMessageContacts(null);
        tiles.sort((a, b) -> a.getPhoneNumber().compareTo(b.getPhoneNumber()));
        assertEquals(2, tiles.size());
        assertEquals("919000000001", tiles.get(0).getName());
        assertEquals("Bina", tiles.get(1).getName());
        assertEquals("android.resource://com.syretro/drawable/random_profile_pic_" + com.syretro.helpers.AvtarHelper.getAvtar(null, "919123456789"), tiles.get(1).getProfilePicUri().toString());
    }
}
