package app.battle.task;

import app.io.PacketBuffer;

/**
 * Battle task that reads its data from a packet and then plays one step per update.
 */
public interface Task {

    void start(PacketBuffer buffer);

    /**
     * Returns true while steps remain; false means the task is finished and has reset itself.
     */
    boolean update();

    void reset();
}
