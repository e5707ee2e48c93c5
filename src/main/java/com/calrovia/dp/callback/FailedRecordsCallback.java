/*
 * Handles a ServerThread's failed-records reply. Any JSON reply only resets the thread's state to
 * 0, while a transport error also writes status 0 for its current command.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.callback.ResponseCallback;

import org.json.JSONObject;

class FailedRecordsCallback extends ResponseCallback {
	final ServerThread outer;

	FailedRecordsCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onJson(int responseStatus, JSONObject response) {
		// A null response is tolerated here, and state still resets below.
		if (response != null) {
			if (response.optInt("responseCode") == 200) {
				if (!response.isNull("failure")) {
					response.optJSONArray("failure");
				}
			}
		}
		outer.state = 0;

	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
