/*
 * Keeps the app's folder tree under external storage "/ok/", which holds an "outgoing" folder and
 * one folder per contact. It moves or renames message files: a MessageFile is built from the old
 * file name and given a new status, and its getFileName supplies the new name. It also wipes,
 * rebuilds or repairs the folder layout and decodes images at a reduced size.
 */
package com.syretro.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileHelper {

    static final String TAG = "FileHelper";
    public static boolean LOG_ON = true;

    /**
     * The file moves to ok/<receiver>/<new name>. If the move throws, for example because the
     * destination file already exists, the original path is returned.
     */
    public static String renameAndMoveToContactsFolder(String sourcePath, int status) {

        File file = new File(sourcePath);
        String fileName = file.getName();
        MessageFile messageFile = new MessageFile(fileName);
        messageFile.setStatus(status);

        String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + messageFile.getReceiver()+"/" + messageFile.getFileName();

        try {
            FileUtils.moveFile(new File(sourcePath), new File(destination));
            return destination;
        } catch (Exception ex) {
            ex.printStackTrace();
            return sourcePath;
        }

    }

    /**
     * Works out the status-updated name and hands it to the String overload, so it returns the
     * same way that overload does.
     */
    public static String rename(String sourcePath, int status) {

        File file = new File(sourcePath);
        String fileName = file.getName();
        MessageFile messageFile = new MessageFile(fileName);
        messageFile.setStatus(status);

        return rename(sourcePath, messageFile.getFileName());
    }

    public static String rename(String sourcePath, String newFileName) {

        // Stays null only if an exception is thrown before the destination is built, as with a
        // null sourcePath.
        String destPath = null;
        try {
            File fileToBeRenamed = new File(sourcePath);
            destPath = fileToBeRenamed.getParent() + "/" + newFileName;
            // When the rename fails the file keeps its old path, so that path is returned.
            boolean isRenamed = fileToBeRenamed.renameTo(new File(destPath));
            if (!isRenamed) destPath = sourcePath;
            // After a successful rename this File object still points at the old path, so "exists"
            // logs false.
            if(LOG_ON) Log.d(TAG, "exists = " + fileToBeRenamed.exists());
            if(LOG_ON) Log.d(TAG, "canWrite = " + fileToBeRenamed.canWrite());
            if(LOG_ON) Log.d(TAG, "rename success = " + isRenamed);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return destPath;
    }


    /**
     * Deletes the whole /ok/ tree, including /ok/ itself, and does not create it again.
     */
    public static void cleanSystemStorage() {

        // Delete all ok folder .. from non-played messages

        String okPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/";
        File okDir = new File(okPath);
        deleteRecursive(okDir);

    }

    public static void checkSystemStorageSanity() {

        File okfolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/");
        if (okfolder.exists()) {
            // A plain file with the folder's name is deleted and replaced by a directory.
            if (!okfolder.isDirectory()) {
                okfolder.delete();
                okfolder.mkdir();
            }
        } else {
            okfolder.mkdir();
        }

        File outgoingFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/outgoing/");
        if (outgoingFolder.exists()) {
            if (!outgoingFolder.isDirectory()) {
                outgoingFolder.delete();
                outgoingFolder.mkdir();
            }
        } else {
            outgoingFolder.mkdir();
        }


        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/");
        File[] listFile = file.listFiles();

        if (listFile != null)
            for (File okchild : listFile) {
                if (okchild.isDirectory()) {

                    if (!okchild.getName().equals("outgoing")) // skip outgoing folder
                        if (!(PhoneNumberHelper.getOnlyNumber(okchild.getName()).equals(okchild.getName())))
                            okchild.delete();
                }
                else okchild.delete();
            }

    }


    public static void createCleanSystemStorage() {

        if(LOG_ON) Log.d(TAG, "createCleanSystemStorage");

        // Delete all ok folder .. from non-played messages
        boolean isOKFolderCreated = false;

        String okPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/";
        File okDir = new File(okPath);

        if(LOG_ON) Log.d(TAG, "okPath = "+okPath);
        // The tree is removed first, so /ok/ normally no longer exists and the mkdir in the else
        // branch is the one that runs.
        deleteRecursive(okDir);

        File okfolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/");
        if (okfolder.exists()) {

            if (!okfolder.isDirectory()) {
                okfolder.delete();
                isOKFolderCreated = okfolder.mkdir();
            }
        } else {
            isOKFolderCreated = okfolder.mkdir();
        }


        // isOKFolderCreated is only logged here and never returned to the caller.
        if(LOG_ON) Log.d(TAG, "isOKFolderCreated = "+isOKFolderCreated);

        File outgoingFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/outgoing/");
        if (outgoingFolder.exists()) {
            if(!outgoingFolder.isDirectory()) {
                outgoingFolder.delete();
                outgoingFolder.mkdir();
            }
        } else {

            outgoingFolder.mkdir();
        }


    }

    /**
     * Deletes depth-first, children before their parent, because File.delete cannot remove a
     * directory that still holds files.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }


    /**
     * Because sometimes, receive folder and its sub folders not available,
     * it is necessary to create all of them
     *
     * @param filepath
     */
    public static void prepareFileSystem(String filepath) {

        File f = new File(filepath);
        // mkdirs creates every missing parent folder of the path, and its result is ignored.
        f.getParentFile().mkdirs();//make all needed folders
    }

    public static Bitmap lessResolution(String filePath, int width, int height) {
        int reqHeight = height;
        int reqWidth = width;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels, so the sample size
        // can be worked out before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Takes each rounded ratio of actual to requested size and keeps the smaller one. For example,
     * 4000x3000 against 1000x1000 gives 4 and 3, so 3 is used, and the decoder rounds that down to
     * the power of two 2. For 1200x400 the height ratio rounds to 0, and the decoder treats a
     * value of 0 as 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = Math.round((float)height / (float)reqHeight);
            final int halfWidth = Math.round((float)width / (float)reqWidth);

            inSampleSize =halfHeight<halfWidth ? halfHeight : halfWidth  ;
        }

        return inSampleSize;
    }
}
