/*
 * Mutable data holder for one user's device and phone identity, handed to the API calls createUser
 * and syncContacts. Its fields are package-private, so other classes in this package can read and
 * write them directly as well as through the getters and setters.
 */
package com.syretro.server.api.types;

/*
* User type wrt user api calls
* */

public class User {
    // unique id for the device
    String deviceId;
    // device brand
    String deviceBrand;
    // model name for the device
    String deviceModel;
    // device Operating System
    String deviceOS;
    // phone country code
    String countryCode;
    // phone number
    String phoneNo;
    // Name of user
    String name;
    // registration ID
    String RegistrationID;
    /**
     * Kept as a string and set to "1" for every new User, whichever constructor builds it; outside
     * this package only setSendOTP changes it.
     */
    String sendOTP="1";

    /**
     * Leaves every field null except sendOTP, for filling in through the setters.
     */
    public User(){
    }
    /**
     * Takes phoneNo before countryCode, the reverse of the full constructor's order, so swapped
     * arguments compile without complaint because both are strings; the brand, model, OS and name
     * fields stay null.
     */
    public User(String deviceID, String phoneNo,String countryCode, String RegistrationID){
        this.deviceId=deviceID;
        this.phoneNo=phoneNo;
        this.countryCode=countryCode;
        this.RegistrationID=RegistrationID;
    }

    public User(String deviceID, String deviceBrand, String deviceModel, String deviceOS,String countryCode, String phoneNo,
                String name, String RegistrationID){
        this.deviceId=deviceID;
        this.deviceBrand=deviceBrand;
        this.deviceModel=deviceModel;
        this.deviceOS=deviceOS;
        this.countryCode=countryCode;
        this.phoneNo=phoneNo;
        this.name=name;
        this.RegistrationID=RegistrationID;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getName() {
        return name;
    }

    public String getRegistrationID() {
        return RegistrationID;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegistrationID(String registrationID) {
        // No this is needed here: the lowercase parameter does not shadow the capitalized field.
        RegistrationID = registrationID;
    }

    public String getSendOTP() {
        return sendOTP;
    }

    public void setSendOTP(String sendOTP) {
        this.sendOTP = sendOTP;
    }
}
