package com.calrovia.dp.callback;

import com.calrovia.cloud.JsonCallback;
import com.calrovia.dp.debug.DebugLog;

/**
 * Judges by the body's responseCode. A 500 or a transport failure sets the command's status to 0, and
 * any other code logs success.
 */
class BodyUploadCallback extends JsonCallback {
	final ServerThread outer;

	BodyUploadCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onString(int statusCode, String body) {
		if (statusCode == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;
			DebugLog.log("ServerThread:上传体重失败");
		} else {
			outer.state = 0;
			DebugLog.log("ServerThread:上传体重成功");
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
		DebugLog.log("ServerThread:上传体重失败");
	}
}
