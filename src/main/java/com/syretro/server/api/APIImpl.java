/*
 * Client for a remote HTTP JSON server. Each public method builds a URL from the server address in
 * the shared Config singleton, puts its arguments into a JSON body, a multipart form or a query
 * string, and enqueues the request on Config's shared OkHttp client. OkHttp delivers every network
 * callback on a worker thread, so results go back to the caller by posting a Runnable to Config's
 * Handler that calls the caller's Result onSuccess or onError. Most replies are parsed as a JSON
 * object whose integer "status" field picks the branch: 200 means success, and message sends also
 * accept 201. verifyOTP saves the reply's "message" string as an auth token in private
 * SharedPreferences, and the calls that send a "token" header read it back when they build their
 * request, so they carry null until verifyOTP has succeeded.
 */
package com.syretro.server.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.syretro.server.api.types.ActiveUserAnalytics;
import com.syretro.server.api.types.MessageSent;
import com.syretro.server.api.types.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of SyreTro's APIs.
 */
public class APIImpl implements API {
    /**
     * Used only to open the private SharedPreferences file that holds the auth token.
     */
    private Context context;
    /**
     * Process-wide Config singleton that supplies the server base address, the shared OkHttp
     * client, the media types and the Handler that every result is posted through.
     */
    private Config config;

    /**
     * Keeps the Context for token storage and caches the Config singleton. No request is sent
     * here.
     */
    public APIImpl(Context context) {
        this.context = context;
        config = Config.getInstance();
    }

    @Override
    public void init(JSONObject data, Result result) {
    }

    /**
     * Registers a device. It copies the device, phone, country-code, registration and OTP-send
     * fields of the User into JSON and POSTs them to /user/create without a token header. On
     * status 200 the whole reply goes to onSuccess, any other status passes the same object to
     * onError, and network or parse failures pass the exception to onError.
     */
    @Override
    public void createUser(User data, Result result) {
        // A final local copy lets the anonymous Callback and Runnables below capture the caller's
        // Result.
        final Result finalResult = result;
        // Paths are appended straight to the configured address, so that address must not end with
        // a slash or the URL gets a double slash.
        final String url = config.getServerAddress() + "/user/create";
        JSONObject user = new JSONObject();
        try {
            user.put("deviceId", data.getDeviceId());
            user.put("phoneNo", data.getPhoneNo());
            user.put("countryCode", data.getCountryCode());
            user.put("registrationId", data.getRegistrationID());
            user.put("sendOTP",data.getSendOTP());
        } catch(JSONException e) {
            // This error is delivered synchronously on the caller's thread, not posted through the
            // Handler like the callbacks below.
            finalResult.onError(e.toString());
        }
        // Config.JSON sets the request's Content-Type. toString() writes the object as one compact
        // JSON document.
        RequestBody body = RequestBody.create(Config.JSON, user.toString());
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue runs the call on OkHttp's dispatcher and returns at once, so createUser returns
        // before any callback fires, and exactly one of onFailure or onResponse runs later.
        config.getClient().newCall(request).enqueue(new Callback() {
            // onFailure covers transport problems such as no connection, DNS failure or a timeout.
            // The exception is captured as final so the posted Runnable can reach it.
            @Override
            public void onFailure(Call call, final IOException e) {
                // Posting through Config's Handler moves the callback off OkHttp's worker thread
                // onto the Handler's thread, so a Result implementation can touch state owned by
                // that thread.
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads the whole body into memory and can be called only once. A
                    // body that is not JSON, such as an HTML error page from a proxy, throws
                    // JSONException and lands in the catch below.
                    final JSONObject resp = new JSONObject(response.body().string());
                    // The HTTP status code is never inspected; only the "status" integer inside
                    // the JSON decides. getInt throws JSONException when that key is missing or
                    // not a number, which also ends in onError.
                    if(resp.getInt("status") == 200) {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onSuccess(resp);
                            }
                        });
                    } else {
                        // A reply like {"status":400,"message":"..."} reaches onError as the
                        // parsed object itself, so the caller can read the server's own fields.
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(resp);
                            }
                        });
                    }
                } catch(JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks a one-time password. The OTP goes in the JSON body, while the user and device are
     * identified by the uid and did headers. On status 200 the reply's "message" string is stored
     * as the auth token before onSuccess is posted, so when the caller hears of success the token
     * is already available to the token-bearing calls.
     */
    @Override
    public void verifyOTP(String otp, String uid, String did, Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/otp/verify";
        JSONObject data = new JSONObject();
        try {
            data.put("OTP", otp);
        } catch(JSONException e) {
            // Unlike in createUser, a failed put here is reported through the Handler.
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    finalResult.onError(e);
                }
            });
        }
        RequestBody body = RequestBody.create(Config.JSON, data.toString());
        // uid and did are sent as plain request headers, and OkHttp's header builder does not
        // accept a null value, so both must be non-null.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("uid", uid)
                .addHeader("did", did)
                .build();

        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resp = new JSONObject(response.body().string());
                    if(resp.getInt("status") == 200) {
                        // getString throws JSONException when "message" is absent, so nothing is
                        // stored and onError receives the exception. storeAuthToken writes with
                        // commit, which blocks on disk I/O; here that runs on OkHttp's worker
                        // thread, not on the Handler's thread.
                        if(storeAuthToken(resp.getString("message"))) {
                            config.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalResult.onSuccess(resp);
                                }
                            });
                        } else {
                            config.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalResult.onError("Error In Storing Token");
                                }
                            });
                        }
                    } else {
                        // A non-200 reply leaves any earlier stored token untouched and hands the
                        // parsed reply to onError.
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(resp);
                            }
                        });
                    }
                } catch(JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads a file as a multipart form to /upload/image. The stored token goes in the "token"
     * header, and the JSON reply follows the same status-200 rule as createUser.
     */
    @Override
    public void uploadImage(File data, Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/upload/image";
        // The token is read once, when the request is built, so a token stored after this point
        // does not affect this upload.
        final String token = this.getAuthToken();

        // The single part is named "file" with the fixed filename "file", and its content type is
        // Config.MEDIA_TYPE_PNG whatever the file holds. A File-backed RequestBody opens the file
        // only when OkHttp writes the request, so a missing or unreadable file surfaces as an
        // IOException in onFailure, not here.
        final RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file",
                        RequestBody.create(Config.MEDIA_TYPE_PNG, data))
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(requestBody)
                .build();
        // Callback handling matches createUser: 200 gives onSuccess(resp), another status gives
        // onError(resp), and network or parse failures give onError(exception).
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resp = new JSONObject(response.body().string());
                    if(resp.getInt("status") == 200) {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onSuccess(resp);
                            }
                        });
                    } else {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(resp);
                            }
                        });
                    }
                } catch(JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the caller's JSON object unchanged as the body of a POST to /user/profile/create,
     * authenticated by the stored token. The caller chooses which profile fields to include.
     */
    @Override
    public void createUserProfile(JSONObject data, Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/user/profile/create";
        String token = this.getAuthToken();
        // A null data throws NullPointerException here, on the calling thread, before any request
        // is made or any callback is posted.
        RequestBody body = RequestBody.create(Config.JSON, data.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("token", token)
                .build();
        config.getClient()
            .newCall(request)
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject resp = new JSONObject(response.body().string());
                        // Only status 200 counts as success for profile creation.
                        if(resp.getInt("status") == 200) {
                            config.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalResult.onSuccess(resp);
                                }
                            });
                        } else {
                            config.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalResult.onError(resp);
                                }
                            });
                        }
                    } catch(JSONException e) {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(e);
                            }
                        });
                    }
                }
            });
    }

    /**
     * Uploads the user's own phone and country code plus a list of contacts to /contacts/sync.
     * Each User in contactList becomes one object with name, phone and countryCode inside the
     * "data" array, so an empty list sends "data":[]. Any reply that parses as a JSON object goes
     * to onSuccess whatever its "status", so the caller must inspect it.
     */
    @Override
    public void syncContacts(String phoneNo, String countryCode, ArrayList<User> contactList, Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/contacts/sync";
        final String token = this.getAuthToken();
        JSONObject data = new JSONObject();
        try {
            // jobid is sent as an empty string on every call made through this method.
            data.put("jobid", "");
            data.put("phone", phoneNo);
            // The top-level key is spelled "countrycode", while each contact object below uses
            // "countryCode"; both spellings go on the wire exactly as written.
            data.put("countrycode", countryCode);
            JSONArray contacts = new JSONArray();
            // A null contactList, or a null element in it, throws NullPointerException. That is
            // not a JSONException, so it propagates to the caller instead of reaching onError.
            for(User user : contactList) {
                JSONObject singleUser = new JSONObject();
                // A null name or phone makes JSONObject.put remove or omit that key rather than
                // storing null, so that contact is sent without the field.
                singleUser.put("name", user.getName());
                singleUser.put("phone", user.getPhoneNo());
                singleUser.put("countryCode", user.getCountryCode());
                contacts.put(singleUser);
            }
            data.put("data", contacts);
        } catch(JSONException e) {
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    finalResult.onError(e);
                }
            });
        }
        // The body is built from data even after the catch above has run, so it holds whatever
        // keys were added before a failing put.
        RequestBody body = RequestBody.create(Config.JSON, data.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("token", token)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resp = new JSONObject(response.body().string());
                    // There is no status check here. For example, a reply {"status":500} parses
                    // fine and still arrives at onSuccess.
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onSuccess(resp);
                        }
                    });
                } catch(JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches contacts for a job with a GET to /contacts, passing jobId as a query parameter and
     * the stored token as a header. The reply body is expected to be a bare JSON array, which is
     * wrapped as {"data":[...]} before onSuccess so callers still receive a JSONObject.
     */
    @Override
    public void getContactList(String jobId, Result result) {
        final Result finalResult = result;
        // jobId is concatenated without URL encoding, so it must already be safe in a query
        // string; a null jobId is sent as the text "null".
        final String url = config.getServerAddress() + "/contacts?jobid=" + jobId;
        String token = this.getAuthToken();
        // No method is set on the builder, so OkHttp sends a GET with no body.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A reply that is a JSON object rather than an array, such as an error object,
                    // throws JSONException here and goes to onError.
                    final JSONArray resp = new JSONArray(response.body().string());
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The key is a non-null constant and the value is a JSONArray, so
                                // this put does not throw; the try exists only because
                                // JSONException is a checked exception.
                                finalResult.onSuccess(new JSONObject().put("data", resp));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch(JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a file to a recipient identified by country code and mobile number, as a multipart
     * POST to /message/send. Every error result is a JSONObject that holds the caller's localId
     * and an "error" value, and a successful reply gets localId added. A caller with several sends
     * in flight can therefore match each result to its own local message.
     */
    @Override
    public void sendMessage(final int localId, String countryCode, String mobileNo, String fileURL, Result result) {
        final Result finalResult = result;
        String error = null;
        // Null checks come first, and each reports the first null argument in the order
        // countryCode, mobileNo, fileURL. Only when all three are non-null are they tested for
        // being blank after trim. For example, countryCode "91", mobileNo "  " and a real path get
        // the combined "is empty" message.
        if(countryCode == null){
            error = "country code is null";
        }else if(mobileNo == null){
            error = "mobile no is null";
        }else if(fileURL == null){
            error = "file url is null";
        }else if(countryCode.trim().length() < 1
                || mobileNo.trim().length() < 1
                || fileURL.trim().length() < 1){
            error = "country code OR mobile no OR file URL is empty , please check.";
        }
        // Even validation failures are posted through the Handler, so the caller receives them
        // asynchronously, after sendMessage has returned, in the same shape as network errors.
        if(error != null){
            final String finalError = error;
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalResult.onError(new JSONObject().put("localId" , localId).put("error", finalError));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        final String url = config.getServerAddress() + "/message/send";
        final String token = this.getAuthToken();

        // new File only wraps the path string and does not touch the disk, so the file's existence
        // is not checked here; a missing file shows up later through onFailure when OkHttp writes
        // the body.
        File fileToSend = null;
        try {
            fileToSend = new File(fileURL);
        }catch (Exception e){
            // The error object always carries localId, so this failure can be matched to its
            // message like the server-side ones.
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalResult.onError(new JSONObject().put("localId" , localId).put("error", e.toString()));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }

        RequestBody requestBody = null;
        if(fileToSend != null) {
            // The form carries the text fields rec-phone and rec-cc plus a part named "file" with
            // filename "file" and content type Config.AUDIO; parts are written in the order they
            // are added.
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("rec-phone", mobileNo)
                    .addFormDataPart("rec-cc", countryCode)
                    .addFormDataPart("file", "file",
                            RequestBody.create(Config.AUDIO, fileToSend))
                    .build();
        }else{
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalResult.onError(new JSONObject().put("localId" , localId).put("error", "file is null"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(requestBody)
                .build();
        // Unlike the other calls, every callback path of the two sendMessage overloads reports
        // localId, including transport failures and unparsable replies.
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The IOException object itself is stored under "error", so a caller
                            // can get it back with get("error") rather than only a message string.
                            finalResult.onError(new JSONObject().put("localId" , localId).put("error", e));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resp = new JSONObject(response.body().string());
                    // Both 200 and 201 count as success for message sends. For example, for
                    // localId 7 a reply {"status":201,...} reaches onSuccess as the same object
                    // with "localId":7 added.
                    if (resp.getInt("status") == 200 || resp.getInt("status") == 201) {
                        // localId is added to the reply before the Runnable is posted, so the
                        // callback sees it; a server field already named localId is overwritten.
                        resp.put("localId" , localId);
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onSuccess(resp);
                            }
                        });
                    } else {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On any other status the whole reply is nested under "error"
                                    // next to localId, instead of being passed directly as the
                                    // non-message calls do.
                                    finalResult.onError(new JSONObject().put("localId" , localId).put("error", resp));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or one without a numeric "status", ends here and is
                    // reported with localId.
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finalResult.onError(new JSONObject().put("localId" , localId).put("error", e));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Overload that addresses the recipient by OkId instead of phone number. It validates only
     * OkId, for null and then for blank after trim, and then follows the same form layout, localId
     * tagging and 200/201 success rule as the phone-number overload, with one rec-uid field in
     * place of rec-phone and rec-cc.
     */
    @Override
    public void sendMessage(final int localId, String OkId, String fileURL, Result result) {
        final Result finalResult = result;
        String error = null;
        if(OkId == null){
            error = " OkId is null";
        }else if(OkId.trim().length() < 1){
            error = "Ok Id is empty";
        }
        if(error != null){
            final String finalError = error;
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalResult.onError(new JSONObject().put("localId" , localId).put("error", finalError));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        final String url = config.getServerAddress() + "/message/send";
        final String token = this.getAuthToken();

        File fileToSend = null;
        // fileURL is not checked above; a null path makes new File throw NullPointerException,
        // which this catch reports together with localId.
        try {
            fileToSend = new File(fileURL);
        }catch (Exception e){
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalResult.onError(new JSONObject().put("localId" , localId).put("error", e.toString()));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }

        RequestBody requestBody = null;
        if(fileToSend != null) {
            // Only the rec-uid field and the audio file part are sent; no phone or country-code
            // fields go with this form.
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("rec-uid", OkId)
                    .addFormDataPart("file", "file",
                            RequestBody.create(Config.AUDIO, fileToSend))
                    .build();
        }else{
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalResult.onError(new JSONObject().put("localId" , localId).put("error", "file is null"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(requestBody)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            finalResult.onError(new JSONObject().put("localId" , localId).put("error", e));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resp = new JSONObject(response.body().string());
                    // The same 200/201 success rule as the other overload, so callers can share
                    // one Result implementation for both ways of addressing a recipient.
                    if (resp.getInt("status") == 200 || resp.getInt("status") == 201) {
                        resp.put("localId" , localId);
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onSuccess(resp);
                            }
                        });
                    } else {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    finalResult.onError(new JSONObject().put("localId" , localId).put("error", resp));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finalResult.onError(new JSONObject().put("localId" , localId).put("error", e));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a status string for one message id and receiver id to /message/status with the stored
     * token. All three arguments must be non-null and non-blank after trim. They go on the wire as
     * refMessageId, MessageStatus and recieverId, spelled exactly that way.
     */
    @Override
    public void sendStatus(String receiverId, String MsgId, String Status, Result result) {
        final Result finalResult = result;
        String error = null;
        if(receiverId == null){
            error = "Receiver ID is null";
        }else if(MsgId == null){
            error = "Message ID is null";
        }else if(Status == null){
            error = "Status is null";
        }else if(receiverId.trim().length() < 1
                || MsgId.trim().length() < 1
                || Status.trim().length() < 1){
            error = "Receiver ID OR MessageId OR Status  is empty , please check.";
        }
        // Unlike sendMessage, validation errors here reach onError as a plain String with no
        // localId, so callers must handle both result shapes.
        if(error != null){
            final String finalError = error;
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    finalResult.onError(finalError);
                }
            });
            return;
        }

        final String url = config.getServerAddress() + "/message/status";
        final String token = this.getAuthToken();
        final JSONObject statusBody = new JSONObject();
        try {
            statusBody.put("refMessageId", MsgId);
            statusBody.put("MessageStatus",Status);
            statusBody.put("recieverId",receiverId);
        } catch(JSONException e) {
            // As in createUser, this error is delivered synchronously on the caller's thread.
            finalResult.onError(e.toString());
        }
        RequestBody body = RequestBody.create(Config.JSON, statusBody.toString());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(body)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject resp = new JSONObject(response.body().string());
                    // Success requires exactly 200; the 201 that message sends accept is treated
                    // as an error here.
                    if(resp.getInt("status") == 200) {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onSuccess(resp);
                            }
                        });
                    } else {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(resp);
                            }
                        });
                    }
                } catch(JSONException e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a presence status for a receiver id to /user/presence with the stored token, after the
     * same null-then-blank checks as sendStatus. The status string is sent unchanged under
     * "status", next to "recieverId".
     */
    @Override
    public void sendUserStatus(String receiverId, String status, Result result) {
        final Result finalResult = result;
        String error = null;
        if(receiverId == null){
            error = "Receiver ID is null";
        }else if(status == null){
            error = "Status is null";
        }else if(receiverId.trim().length() < 1
                || status.trim().length() < 1){
            error = "Receiver ID OR Status is empty , please check.";
        }
        if(error != null){
            final String finalError = error;
            config.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    finalResult.onError(finalError);
                }
            });
            return;
        }

        final String url = config.getServerAddress() + "/user/presence";
        final String token = this.getAuthToken();
        final JSONObject statusBody = new JSONObject();
        try {
            statusBody.put("recieverId", receiverId);
            statusBody.put("status",status);
        } catch(JSONException e) {
            finalResult.onError(e.toString());
        }
        RequestBody body = RequestBody.create(Config.JSON, statusBody.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("token", token)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Reading and parsing the body happen inside a Runnable on the Handler's
                    // thread, and the outcome is then posted a second time, so the caller's
                    // callback runs on a later pass of that thread's queue. The outer try covers
                    // only the first post.
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resp = new JSONObject(response.body().string());
                                // The inner catch takes any Exception, so an IOException from
                                // reading the body, a JSONException and a missing "status" all go
                                // to onError.
                                if(resp.getInt("status") == 200) {
                                    config.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalResult.onSuccess(resp);
                                        }
                                    });
                                } else {
                                    config.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalResult.onError(resp);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                config.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalResult.onError(e);
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * GETs /message/check with the stored token and applies the status-200 rule to the JSON reply.
     * Like sendUserStatus, it reads and parses the body inside a Runnable on the Handler's thread
     * and then posts the outcome again.
     */
    @Override
    public void checkForPendingMessages(Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/message/check";
        final String token = this.getAuthToken();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resp = new JSONObject(response.body().string());
                                // What the 200 reply contains is passed to onSuccess untouched;
                                // this method does not read any fields beyond "status".
                                if(resp.getInt("status") == 200) {
                                    config.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalResult.onSuccess(resp);
                                        }
                                    });
                                } else {
                                    config.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finalResult.onError(resp);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                config.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalResult.onError(e);
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches fileUrl exactly as given, with no server-address prefix and no token header, so the
     * URL must be absolute and reachable without this client's token. Any HTTP response, including
     * an error page, reaches onSuccess, because no status is checked.
     */
    @Override
    public void downloadMessage(String fileUrl, Result result) {
        final Result finalResult = result;
        String url = fileUrl;
        // Request.Builder.url throws IllegalArgumentException for a string that is not an http or
        // https URL, and NullPointerException for null, on the calling thread before any callback.
        Request request = new Request.Builder()
                .url(url)
                .build();
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                config.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finalResult.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The ResponseBody object itself, not its bytes or text, is stored
                                // under "data", so the caller has to read it from that object;
                                // nothing here consumes or closes it.
                                finalResult.onSuccess(new JSONObject().put("data", response.body()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    config.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            finalResult.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports an active-user event. The input's uid, os, version and mobileNo are POSTed as JSON
     * to /analytics/active_users without a token header, so it works before verifyOTP, and the
     * reply follows the status-200 rule.
     */
    @Override
    public void ActiveUserAnalytics(ActiveUserAnalytics input , Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/analytics/active_users";
        final JSONObject data = new JSONObject();
        try {
            data.put("uid", input.getUserId());
            data.put("os", input.getOs());
            data.put("version", input.getVersion());
            data.put("mobileNo", input.getMobileNo());
        } catch(JSONException e) {
            // This error reaches onError synchronously on the caller's thread, and the request is
            // still built from the fields added so far.
            finalResult.onError(e.toString());
        }
        RequestBody body = RequestBody.create(Config.JSON, data.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        config.getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final JSONObject resp = new JSONObject(response.body().string());
                            // Analytics replies are judged like every other JSON call: status 200
                            // goes to onSuccess, anything else to onError with the parsed object.
                            if(resp.getInt("status") == 200) {
                                config.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalResult.onSuccess(resp);
                                    }
                                });
                            } else {
                                config.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalResult.onError(resp);
                                    }
                                });
                            }
                        } catch(JSONException e) {
                            config.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalResult.onError(e);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Same shape as ActiveUserAnalytics, but it posts to /analytics/msg_sent and adds msg_len and
     * type to the four common fields; no token header is sent.
     */
    @Override
    public void MsgSendAnalytics(MessageSent input, Result result) {
        final Result finalResult = result;
        final String url = config.getServerAddress() + "/analytics/msg_sent";
        final JSONObject data = new JSONObject();
        try {
            data.put("uid", input.getUserId());
            data.put("os", input.getOs());
            data.put("version", input.getVersion());
            data.put("mobileNo", input.getMobileNo());
            // msg_len and type are written as the getters return them, so their Java types decide
            // whether they appear as JSON numbers or strings.
            data.put("msg_len", input.getMsg_len());
            data.put("type", input.getType());
        } catch(JSONException e) {
            finalResult.onError(e.toString());
        }
        RequestBody body = RequestBody.create(Config.JSON, data.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        config.getClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        config.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                finalResult.onError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final JSONObject resp = new JSONObject(response.body().string());
                            if(resp.getInt("status") == 200) {
                                config.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalResult.onSuccess(resp);
                                    }
                                });
                            } else {
                                config.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalResult.onError(resp);
                                    }
                                });
                            }
                        } catch(JSONException e) {
                            config.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalResult.onError(e);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Saves the token under the key "token" in the private preferences file named "OK_TALK",
     * replacing any earlier value. commit writes synchronously, so the call blocks until the write
     * finishes on whatever thread calls it.
     */
    private boolean storeAuthToken(String token) {
        SharedPreferences sp = this.context.getSharedPreferences("OK_TALK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.commit();
        return true;
    }

    /**
     * Reads the value that storeAuthToken wrote, from the same preferences file and key, and
     * returns null until a token has been stored. Each authenticated method calls this once, when
     * it builds its request.
     */
    private String getAuthToken() {
        String token = this.context.getSharedPreferences("OK_TALK", Context.MODE_PRIVATE).getString("token", null);
        return token;
    }
}
