package com.calrovia.dp.callback;

import com.calrovia.dp.bean.PedometerRecord;

/** Turns a pedometer record into the record of its day, one per member and day. */
class RecordConverter {

	static PedometerRecord convert(PedometerRecord record) {
		long dayStart = TimeUtils.getDayStart(record.marTime);
		PedometerRecord day = new PedometerRecord();
		day.id = record.memberId + "_" + dayStart;
		day.memberId = record.memberId;
		day.deviceId = record.deviceId;
		day.dataType = record.dataType;
		day.steps = record.steps;
		day.marTime = dayStart;
		return day;
	}
}
