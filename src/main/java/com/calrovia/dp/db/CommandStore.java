package com.calrovia.dp.db;

import android.content.Context;

import com.calrovia.dp.bean.Command;

import java.util.UUID;

/**
 * The queue of commands for ServerThread. Status 0 is pending, 1 running, 2 done. A saved command
 * keeps its row, so next() takes pending commands in the order they were added, and a failed one
 * set back to 0 is taken again before the ones added after it.
 */
public class CommandStore {
	private final Context context;

	public CommandStore(Context context) {
		this.context = context;
	}

	public Command add(Command command) {
		command.id = UUID.randomUUID().toString();
		command.status = 0;
		DatabaseManager.getInstance(context).save(command);
		return command;
	}

	public Command next() {
		return DatabaseManager.getInstance(context).findFirst(Command.class, "status = ?",
				new String[] { "0" });
	}

	public void updateStatus(Command command, int status) {
		command.status = status;
		DatabaseManager.getInstance(context).save(command);
	}
}
