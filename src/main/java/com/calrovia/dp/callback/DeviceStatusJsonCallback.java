/*
 * Reports a ServerThread's device-status upload to the data processor's listener by the body's
 * responseCode. A 500 writes status 0 for the current command and sends
 * onUploadStateChanged(0x02), and any other code sends 0x01. Every path resets state to 0.
 */
package com.calrovia.dp.callback;

import com.calrovia.cloud.callback.ResponseCallback;

import org.json.JSONObject;

class DeviceStatusJsonCallback extends ResponseCallback {
	final ServerThread outer;

	DeviceStatusJsonCallback(ServerThread thread) {
		outer = thread;
	}

	@Override
	public void onJson(int responseStatus, JSONObject data) {
		super.onJson( responseStatus,  data);
		if (data.optInt("responseCode") == 500) {
			outer.commandStore.updateStatus(outer.command, 0);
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
		// A transport error writes status 0 but, unlike a 500 body, sends no onUploadStateChanged
		// notification.
		super.onError(error, errorMsg);
		outer.commandStore.updateStatus(outer.command, 0);
		outer.state = 0;
	}
}
