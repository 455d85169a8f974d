/*
 * Holds one contact row for lists: display fields, message counts, registration flags and ids,
 * each with a getter and setter. compareTo orders rows by name ignoring case. copy builds a new
 * row from nine of the fields, and isEqualTo compares those same nine.
 */
package com.syretro.beans;

import android.net.Uri;

public class ContactRow implements Comparable {
	public int rowType = 0;
	public String name = "";
	/**
	 * New rows start with non-empty placeholder numbers, so an empty-string check cannot tell an
	 * unset phone number from a set one.
	 */
	public String phoneNo = "9999999999";
    private String phoneNoAsInPhonebook = "+919999999999";
	public int noOfNewMessages = 0;
    public int totalNoOfVoiceMessages = 0;
	public String id="";

    private String okID = "";
    private String email = "";

    private boolean isAddedToMsgScreen = false;
	public int noOfTimesContacted = 0;
	private boolean isRegisteredOnOK = false;

	/**
	 * It has no accessor, and neither copy nor isEqualTo reads it.
	 */
	public String latestTimeStamp = "";
	
	public Uri profilePicUri;
	
	/**
	 * Sorting by name
	 */
	@Override
	public int compareTo(Object another) {
		// Passing anything other than a ContactRow throws ClassCastException, and a null name on
		// either side throws NullPointerException.
		ContactRow c = (ContactRow)another;
		return this.name.compareToIgnoreCase(c.name);
	}

	public ContactRow copy()
	{
		// okID, email, isAddedToMsgScreen, noOfTimesContacted, latestTimeStamp and
		// lastInteractionTime are not copied and keep their defaults in the new row. profilePicUri
		// refers to the same Uri object.
		ContactRow newContactRow = new ContactRow();
		newContactRow.rowType = this.rowType;
		newContactRow.name = this.name;
		newContactRow.phoneNo = this.phoneNo;
        newContactRow.phoneNoAsInPhonebook = this.phoneNoAsInPhonebook;
        newContactRow.noOfNewMessages = this.noOfNewMessages;
        newContactRow.totalNoOfVoiceMessages = this.totalNoOfVoiceMessages;
		newContactRow.isRegisteredOnOK = this.isRegisteredOnOK;
		newContactRow.profilePicUri = this.profilePicUri;
        newContactRow.id = this.id;
		return newContactRow;
	}
	
	public boolean isEqualTo(ContactRow other)
	{
		// On the String and Uri fields, != compares object identity, so rows whose names or ids
		// hold equal text in separate String objects count as different. The six fields that copy
		// skips are ignored here too.
		if (other.rowType!= this.rowType || other.name != this.name || other.phoneNo != this.phoneNo ||
                other.phoneNoAsInPhonebook != this.phoneNoAsInPhonebook || other.noOfNewMessages != this.noOfNewMessages || other.totalNoOfVoiceMessages != this.totalNoOfVoiceMessages ||
				other.isRegisteredOnOK != this.isRegisteredOnOK || other.profilePicUri!= this.profilePicUri || other.id != this.id)
		{
			return false;
		}
		else
			return true;
	}

	public int getRowType() {
		return rowType;
	}

	public void setRowType(int rowType) {
		this.rowType = rowType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public int getNoOfNewMessages() {
		return noOfNewMessages;
	}

	public void setNoOfNewMessages(int noOfNewMessages) {
		this.noOfNewMessages = noOfNewMessages;
	}

	public Uri getProfilePicUri() {
		return profilePicUri;
	}

	public void setProfilePicUri(Uri profilePicUri) {
		this.profilePicUri = profilePicUri;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int getNoOfTimesContacted() {
		return noOfTimesContacted;
	}

	public void setNoOfTimesContacted(int noOfTimesContacted) {
		this.noOfTimesContacted = noOfTimesContacted;
	}

	public int getTotalNoOfVoiceMessages() {
		return totalNoOfVoiceMessages;
	}

	public void setTotalNoOfVoiceMessages(int totalNoOfVoiceMessages) {
		this.totalNoOfVoiceMessages = totalNoOfVoiceMessages;
	}

	public boolean isRegisteredOnOK() {
		return isRegisteredOnOK;
	}

	public void setIsRegisteredOnOK(boolean isRegisteredOnOK) {
		this.isRegisteredOnOK = isRegisteredOnOK;
	}

    public String getOkID() {
        return okID;
    }

    public void setOkID(String okID) {
        this.okID = okID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isAddedToMsgScreen() {
        return isAddedToMsgScreen;
    }

    public void setIsAddedToMsgScreen(boolean isAddedToMsgScreen) {
        this.isAddedToMsgScreen = isAddedToMsgScreen;
    }

	/**
	 * It stays 0 until setLastInteractionTime is called.
	 */
	private long lastInteractionTime;

    public long getLastInteractionTime() {
        return lastInteractionTime;
    }

    public void setLastInteractionTime(long lastInteractionTime) {
        this.lastInteractionTime = lastInteractionTime;
    }

    public String getPhoneNoAsInPhonebook() {
        return phoneNoAsInPhonebook;
    }

    public void setPhoneNoAsInPhonebook(String phoneNoAsInPhonebook) {
        this.phoneNoAsInPhonebook = phoneNoAsInPhonebook;
    }
}
