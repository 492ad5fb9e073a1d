/*
 * Plays a battle script one task at a time: submit copies the packet into a private buffer, closes
 * the menu and marks the machine busy. poll, run each frame from BattleScreen.update, updates the
 * current task until it returns false, then reads the next byte as an index into handlers and
 * starts that task on the same buffer. A bad index or an empty buffer clears it and reopens the
 * battle menu.
 */
package app.battle;

import app.battle.task.AnimationTask;
import app.battle.task.AttackTask;
import app.battle.task.CaptureMapTask;
import app.battle.task.DataTask;
import app.battle.task.DefeatTask;
import app.battle.task.ElementsTask;
import app.battle.task.EffectTask;
import app.battle.task.FinishTask;
import app.battle.task.FleeTask;
import app.battle.task.ReplacePetTask;
import app.battle.task.Task;
import app.io.PacketBuffer;

public final class BattleStateMachine {
	/**
	 * Array position is the task code read from the script, so reordering changes what each byte
	 * runs.
	 */
	private static Task[] handlers = new Task[] {
			new AttackTask(),
			new AnimationTask(),
			new ElementsTask(),
			new ReplacePetTask(),
			new CaptureMapTask(),
			new DefeatTask(),
			new DataTask(),
			new FleeTask(),
			new EffectTask(),
			new FinishTask()
	};
	private static int handlerIndex = 0;
	private static PacketBuffer buffer = new PacketBuffer(10240);
	/** Whether a task is currently running */
	private static boolean busy = false;

	public static void submit(PacketBuffer source, int length) {
		buffer.clear();
		buffer.writeFrom(source, length);
		BattleScreen.setIdle();
		// The last-used task is reset rather than started, so the script's first byte is read once
		// its update returns false.
		handlers[handlerIndex].reset();
		busy = true;
	}

	public static void poll() {
		if (busy) {
			if (!(busy = handlers[handlerIndex].update())) {
				if (buffer.remaining() > 0) {
					int next = buffer.readByte();
					if (next >= 0 && next < handlers.length) {
						handlerIndex = next;
						handlers[handlerIndex].start(buffer);
						busy = true;
					} else {
						buffer.clear();
						BattleScreen.openBattleMenu();
					}
				} else {
					buffer.clear();
					BattleScreen.openBattleMenu();
				}
			}
		}
	}

	public static void reset() {
		busy = false;
		buffer.clear();
		handlers[handlerIndex].reset();
	}
}
