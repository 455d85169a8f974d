/*
 * Mutable holder with two counters starting at zero and five MessageFile references that stay null
 * until assigned.
 */
package com.syretro.beans;

import com.syretro.helpers.MessageFile;

public class MessageMonitorData {
    public MessageFile oldestUnHeardMessage,latestHeardMessage, lastSentMessage, failedMessage, lastInteractionMessage;
    public int noOfUnHeardMessages = 0;
    public int noOfHeardMessages = 0;
}
