/*
 * Handles a ServerThread's blood-pressure save reply by HTTP status. Exactly 500 or a transport
 * error writes status 0 for its current command. Only the transport error is logged, and every
 * path resets state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.JsonCallback;
import com.calrovia.dp.debug.DebugLog;

class SaveBloodPressureCallback extends JsonCallback {
	final ServerThread outer;

	SaveBloodPressureCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onString(int statusCode, String body) {
		if (statusCode == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			outer.state = 0;
		} else {
			outer.state = 0;
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		DebugLog.log("SAVE_BPDATA: 保存数据失败");
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
