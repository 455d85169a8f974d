/*
 * Builds one tile entry per conversation found on external storage, taking each subdirectory of
 * ok/ other than outgoing as a phone number. The name and profile picture come from
 * ContactManager's stored contact row when one exists. Otherwise they come from lookups through
 * the given activity. The number itself stands in for any missing name. Every entry starts with
 * zero new messages.
 */
package com.syretro.manager;

import android.app.Activity;
import android.os.Environment;

import com.syretro.beans.ContactRow;
import com.syretro.beans.MessageTileViewData;

import java.io.File;
import java.util.ArrayList;

public class MessageController {
    public static String TAG = "MessageController";
    public static boolean LOG_ON = true;
    private static volatile MessageController Instance = null;

    /**
     * Same double-checked locking over the volatile field as in ContactsController, giving one
     * shared instance.
     */
    public static MessageController getInstance() {
        MessageController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MessageController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MessageController();
                }
            }
        }
        return localInstance;
    }

    public ArrayList<MessageTileViewData> getAllMessageContacts(Activity activity) {
        ArrayList<MessageTileViewData> messageTileViewDatas = new ArrayList<>();
        File okdir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/");
        // listFiles returns null when the directory is missing or cannot be read; the method then
        // returns an empty list.
        File okdirectoryListing[] = okdir.listFiles();
        if (okdirectoryListing != null) {
            for (File okchild : okdirectoryListing) {
                //file name / phonenumber
                if (okchild.isDirectory() && !okchild.getName().equals("outgoing")) {
                    String ph = okchild.getName();
                    MessageTileViewData messageTileViewData = new MessageTileViewData();

                    String name = ph;

                    ContactRow contactRow = ContactManager.getInstance().getContactForPhoneNumber(ph);
                    if (contactRow != null) {
                        name = contactRow.getName();
                        messageTileViewData.setProfilePicUri(contactRow.getProfilePicUri());
                    } else {
                        // Each lookup has its own try, so a failed name lookup still lets the
                        // picture lookup run. Failures are printed, and the entry is still added.
                        try {
                            name = ContactManager.getInstance().getContactName(activity, ph);
                            if (name == null) {
                                name = ph;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            messageTileViewData.setProfilePicUri(ContactManager.getInstance().getProfilePic(activity, ph));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Covers a stored contact row with a null or empty name, and an empty lookup
                    // result, which the branches above let through.
                    if (name == null || name.isEmpty()) {
                        name = ph;
                    }
                    messageTileViewData.setName(name);
                    messageTileViewData.setPhoneNumber(ph);
                    messageTileViewData.setNoOfNewMessages(0);

                    messageTileViewDatas.add(messageTileViewData);

                }


            }
        }
        return messageTileViewDatas;
    }

}
