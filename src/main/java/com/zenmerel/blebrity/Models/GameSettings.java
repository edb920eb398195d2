/*
 * Sugar ORM persisted record with one flag saying whether recording is enabled.
 */
package com.zenmerel.blebrity.Models;

import com.orm.SugarRecord;

public class GameSettings extends SugarRecord<GameSettings> {
	public boolean isRecordingEnabled;

	public GameSettings() {}

	public GameSettings(boolean isEnabled) {
		this.isRecordingEnabled = isEnabled;
	}
}
