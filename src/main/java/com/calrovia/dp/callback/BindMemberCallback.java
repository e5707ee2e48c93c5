/*
 * Handles a ServerThread's bind-member upload reply. A body responseCode of 500 or a transport
 * error writes status 0 for its current command, and every path resets its state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.dp.debug.DebugLog;

import org.json.JSONObject;

class BindMemberCallback extends ResponseCallback {
	final ServerThread outer;

	BindMemberCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onJson(int responseStatus, JSONObject data) {
		super.onJson( responseStatus,  data);
		// Reads the body's responseCode, not responseStatus. An absent code reads as 0 and counts
		// as success.
		if (data.optInt("responseCode") == 500) {
			DebugLog.log("绑定成员上传失败");
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;
		} else {
			DebugLog.log("绑定成员上传成功");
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
