/*
 * Handles a ServerThread's profile-sync reply by HTTP status. Exactly 500 or a transport error
 * writes status 0 for its current command, and every path resets its state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.JsonCallback;

class ProfileSyncCallback extends JsonCallback {
	final ServerThread outer;

	ProfileSyncCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onString(int statusCode, String body) {
		super.onString(statusCode, body);
		if (statusCode == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;

		} else {
			outer.state = 0;
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		super.onError(error, errorMsg);
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
