/*
 * Callback pair through which each API call reports JSON or an error.
 */
package com.syretro.server.api;

import org.json.JSONObject;

public interface Result {
    void onSuccess(JSONObject result);
    void onError(Object error);
}
