/*
 * Callback contract for reporting upload status codes to a listener.
 */
package com.syretro.net;

public interface UploadFileStatusCallbackInterface {
    public void handleFileUploadStatusCallback(int status);
}
