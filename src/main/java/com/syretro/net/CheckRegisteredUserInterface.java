/*
 * Callback through which an activity receives the raw text of a registered-user check.
 */
package com.syretro.net;

public interface CheckRegisteredUserInterface {
	void handleCheckRegisteredResponse(String response);
}
