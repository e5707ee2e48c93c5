/*
 * Reports a ServerThread's device-status upload to the data processor's listener by HTTP status. A
 * 500 or a transport error writes status 0 for the current command and sends 0x02. Any other
 * status sends 0x01, and every path resets state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.JsonCallback;

class DeviceStatusCallback extends JsonCallback {
	final ServerThread outer;

	DeviceStatusCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onString(int statusCode, String body) {
		super.onString(statusCode, body);
		if (statusCode == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
			// listener may be null, so each notification is guarded and skipped when it is absent.
			if (outer.dataProcessor.listener != null) {
				outer.dataProcessor.listener.onUploadStateChanged(0x02);
			}
			outer.state = 0;
		} else {
			if (outer.dataProcessor.listener != null) {
				outer.dataProcessor.listener.onUploadStateChanged(0x01);
			}
			outer.state = 0;
		}
	}

	@Override
	public void onError(Throwable error, String errorMsg) {
		outer.commandStore.updateStatus(outer.command, 0);
		if (outer.dataProcessor.listener != null) {
			outer.dataProcessor.listener.onUploadStateChanged(0x02);
		}
		outer.state = 0;
	}
}
