package com.syretro.statics;

/**
 * The states a sent message passes through, as its file status says: 3 sending, 4 sent,
 * 7 delivered, 9 listened, 444 failed; a cancelled recording shows no state.
 */
public interface MessageState {
    void setMessageStateSending();
    void setMessageSent();
    void setMessageDelivered();
    void setMessageListened();
    void setMessageStateFailed();
    void setMessageStateCancelled();
}
