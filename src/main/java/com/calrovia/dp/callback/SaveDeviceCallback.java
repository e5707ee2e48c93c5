/*
 * Handles a ServerThread's save-device reply by the body's responseCode. A 500 or a transport
 * error writes status 0 for its current command, every path resets state to 0, and each outcome is
 * logged.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.callback.ResponseCallback;
import com.calrovia.dp.debug.DebugLog;

import org.json.JSONObject;

class SaveDeviceCallback extends ResponseCallback {
	final ServerThread outer;

	SaveDeviceCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onJson(int responseStatus, JSONObject data) {
		if (data.optInt("responseCode") == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;
			DebugLog.log("保存设备上传失败");
		} else {
			// On success the full body is also logged through toString.
			outer.state = 0;
			DebugLog.log("保存设备上传成功");
			DebugLog.log(data.toString());
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		DebugLog.log("ServerThread:保存设备保存失败");
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
