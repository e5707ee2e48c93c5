/*
 * Handles a ServerThread's delete-body reply by HTTP status. Exactly 500 or a transport error
 * writes status 0 for its current command, and every path resets its state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.JsonCallback;
import com.calrovia.dp.debug.DebugLog;

class DeleteBodyCallback extends JsonCallback {
	final ServerThread outer;

	DeleteBodyCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onString(int statusCode, String body) {
		// Any status other than 500, even another error code, takes the else branch.
		if (statusCode == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;
		} else {
			outer.state = 0;
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		DebugLog.log("ServerThread:删除体重失败");
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
