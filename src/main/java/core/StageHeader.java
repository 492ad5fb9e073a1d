/*
 * Parses one record from a PacketBuffer, reading bytes, messages and shorts in the fixed order the
 * fields are assigned; the description is wrapped as a TextLayout of width 140, and mpCost and
 * lives stay mutable.
 */
package core;

import app.io.PacketBuffer;

public final class StageHeader {
	public final int slot;
	public final ColoredText name;
	public final int icon;
	public final TextLayout description;
	public final int startX;
	public final int targetMode;
	public final int power;
	public final int height;
	public int mpCost;
	public int lives;

	public StageHeader(PacketBuffer in) {
		this.slot = in.readByte();
		this.name = in.readMessage();
		this.icon = in.readByte();
		this.description = new TextLayout(in.readMessage(), 140);
		this.startX = in.readByte();
		this.targetMode = in.readByte();
		this.power = in.readShort();
		this.height = in.readShort();
		this.mpCost = in.readShort();
		this.lives = in.readShort();
	}
}
