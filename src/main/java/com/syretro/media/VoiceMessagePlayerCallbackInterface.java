/*
 * Callbacks through which a voice player drives its progress display.
 */
package com.syretro.media;

public interface VoiceMessagePlayerCallbackInterface {

    void postPlay();
    void showStatusUI();
    void hideStatusUI();
    void setMax(int max);
    void updateStatus(int currentPosition);



}
