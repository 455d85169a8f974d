package com.syretro.ui;

/**
 * Callbacks a recording screen implements. postRecording gets its flag exactly as the caller
 * passes it.
 */
public interface RecordingActivityInterface {
    public void uploadFile(String path);
    public void hideRecordingUI();
    public void postRecording(boolean ismissed);
}
