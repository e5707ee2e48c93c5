/*
 * Handles a ServerThread's bind-member result reply. A body responseCode of 500 or a transport
 * error writes status 0 for its current command, and every path resets its state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.dp.debug.DebugLog;

import org.json.JSONObject;

class BindMemberResultCallback extends ResponseCallback {
	final ServerThread outer;

	BindMemberResultCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onJson(int responseStatus, JSONObject response) {
		// This onJson skips super and logs nothing. A missing responseCode reads as 0 and takes
		// the else branch.
		if (response.optInt("responseCode") == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;
		} else {
			outer.state = 0;
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		super.onError(error, errorMsg);
		DebugLog.log("ServerThread:绑定成员绑定成员失败");
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
