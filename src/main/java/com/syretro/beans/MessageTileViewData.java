/*
 * Carries what one message tile shows: name, phone number, last activity time, new-message count,
 * a profile picture as a resource id or a Uri, and the oldest unheard and latest heard
 * MessageFile. Each setter stores the reference it is given. A caller that later changes the Date
 * it passed in therefore changes this object's value too.
 */
package com.syretro.beans;

import android.net.Uri;

import com.syretro.helpers.MessageFile;

import java.util.Date;

public class MessageTileViewData {
	private int profilePicResourceId;
	private String name;
	private Date lastActivityTime;
	/**
	 * A new instance reports 5 new messages until setNoOfNewMessages is called, while the other
	 * fields start at null or 0.
	 */
	private int noOfNewMessages = 5;
	private String phoneNumber;
	private Uri profilePicUri;
    private MessageFile oldestUnHeardMessage;
    private MessageFile latestHeardMessage;

	public int getProfilePicResourceId() {
		return profilePicResourceId;
	}
	public void setProfilePicResourceId(int profilePicResourceId) {
		this.profilePicResourceId = profilePicResourceId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Date getLastActivityTime() {
		return lastActivityTime;
	}
	public void setLastActivityTime(Date lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}
	public int getNoOfNewMessages() {
		return noOfNewMessages;
	}
	public void setNoOfNewMessages(int noOfNewMessages) {
		this.noOfNewMessages = noOfNewMessages;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public Uri getProfilePicUri() {
		return profilePicUri;
	}
	public void setProfilePicUri(Uri profilePicUri) {
		this.profilePicUri = profilePicUri;
	}

    public MessageFile getOldestUnHeardMessage() {
        return oldestUnHeardMessage;
    }

    public void setOldestUnHeardMessage(MessageFile oldestUnHeardMessage) {
        this.oldestUnHeardMessage = oldestUnHeardMessage;
    }

    public MessageFile getLatestHeardMessage() {
        return latestHeardMessage;
    }

    public void setLatestHeardMessage(MessageFile latestHeardMessage) {
        this.latestHeardMessage = latestHeardMessage;
    }
}
