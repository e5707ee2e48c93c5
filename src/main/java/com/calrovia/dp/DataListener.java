package com.calrovia.dp;

import com.calrovia.dp.bean.DeviceBinding;

import java.util.List;

/** What the sync engine reports to the app. */
public interface DataListener {
	/** 2 when a sync is done, 3 when it failed. */
	void onSyncStateChanged(int state);

	/** The code of a downloaded section that has been stored. */
	void onDataReceived(int code);

	/** 1 when an upload succeeded, 2 when it failed. */
	void onUploadStateChanged(int state);

	void onRecordsReceived(List<?> records);

	void onBindingChanged(DeviceBinding binding);

	void onSettingsChanged(List<?> settings);
}
