/*
 * Declares the calls a client makes to the messaging server: registration and OTP check, profile
 * and contact sync, message and status exchange, image upload and analytics. Every method returns
 * void and hands its outcome to the Result passed last, so callers act in onSuccess or onError
 * rather than on a return value.
 */
package com.syretro.server.api;

import com.syretro.server.api.types.ActiveUserAnalytics;
import com.syretro.server.api.types.MessageSent;
import com.syretro.server.api.types.User;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/*
*  Common interface for all API services
* */

public interface API {

    void init(JSONObject webService, Result result);


    void createUser(User user, Result result);

    void verifyOTP(String otp, String phoneNo, String countryCode, Result result);

    void createUserProfile(JSONObject userProfile, Result result);

    void syncContacts(String countryCode, String apiKey, ArrayList<User> contacts, Result result);

    void getContactList(String apiKey, Result result);

    void checkForPendingMessages(Result result);

    void downloadMessage(String messageId, Result result);

    /**
     * Overload without message text; the form below also carries the text.
     */
    void sendMessage(int tag, String from, String to, Result result);

    void sendMessage(int tag, String from, String to, String message, Result result);

    void sendStatus(String from, String to, String status, Result result);

    void sendUserStatus(String from, String status, Result result);

    void uploadImage(File file, Result result);

    void MsgSendAnalytics(MessageSent messageSent, Result result);
    void ActiveUserAnalytics(ActiveUserAnalytics activeUserAnalytics, Result result);
}
