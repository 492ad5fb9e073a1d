/*
 * Base class for anything that walks on the 20-pixel tile grid. Callers enqueue target cells into
 * a 16-slot ring buffer. advance, called once per tick, pops one target when idle and slides the
 * pixel position toward it in 5-pixel ticks, while the cell coordinates jump to the target at
 * once. Subclasses supply drawAt, and drawOnScreen adds the speech bubble and its icon.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public abstract class GridActor {
	private int objectId;
	private int pixelX;
	private int pixelY;
	private int cellX;
	private int cellY;
	private int stepX;
	private int stepY;
	private int stepTicks;
	private int[] queueX;
	private int[] queueY;
	private int queueHead;
	private int queueTail;
	private int direction;
	private MessageBubble bubble;
	/**
	 * Link the map uses to chain actors into per-row draw buckets; it is cleared again after
	 * drawing.
	 */
	public GridActor next;

	public GridActor() {
		this.queueX = new int[16];
		this.queueY = new int[16];
		this.queueHead = 0;
		this.queueTail = 0;
		this.direction = 0;
		this.bubble = new MessageBubble();
	}

	public final void assignId(int objectId, int x, int y) {
		this.objectId = objectId;
		placeAt(x, y);
	}

	public final void placeAt(int cellX, int cellY) {
		this.cellX = cellX;
		this.cellY = cellY;
		this.pixelX = cellX * 20;
		this.pixelY = cellY * 20;
		this.stepTicks = 0;
		// Setting tail to head empties the move queue, so placing an actor drops its pending
		// steps.
		this.queueTail = this.queueHead;
	}

	public final void enqueueMove(int cellX, int cellY) {
		final int nextTail;
		// One slot stays empty to tell a full queue from an empty one, so at most 15 moves can
		// wait. When the queue is full, the newest entry is overwritten instead.
		if ((nextTail = (this.queueTail + 1 & 15)) != this.queueHead) {
			this.queueX[this.queueTail] = cellX;
			this.queueY[this.queueTail] = cellY;
			this.queueTail = nextTail;
		} else {
			this.queueX[this.queueTail - 1 & 15] = cellX;
			this.queueY[this.queueTail - 1 & 15] = cellY;
		}
	}

	public final int getObjectId() {
		return this.objectId;
	}

	public final int getStepTicks() {
		return this.stepTicks;
	}

	public final int getPixelX() {
		return this.pixelX;
	}

	public final int getPixelY() {
		return this.pixelY;
	}

	public final int getCellX() {
		return this.cellX;
	}

	public final int getCellY() {
		return this.cellY;
	}

	public abstract void drawAt(int x, int y);

	/** One pixel-step tick toward the next queued cell, then a bubble tick. */
	public final void advance() {
		if (this.stepTicks > 0) {
			--this.stepTicks;
			this.pixelX += this.stepX;
			this.pixelY += this.stepY;
		} else if (this.queueHead != this.queueTail) {
			// A step covers 20 pixels. The pixel position is preset one cell back from the target,
			// then moved 5 pixels now and on each of the next three ticks while stepTicks counts
			// from 3 down to 0.
			this.stepTicks = 4;

			int nx = this.queueX[this.queueHead];
			int ny = this.queueY[this.queueHead];

			if (this.cellY - ny > 0) {
				this.stepY = -5;
				this.cellY = ny;
				this.pixelY = ny * 20 + 20;
				this.direction = 2;
			} else if (this.cellY - ny < 0) {
				this.stepY = 5;
				this.cellY = ny;
				this.pixelY = ny * 20 - 20;
				this.direction = 3;
			} else {
				this.stepY = 0;
			}

			// Horizontal checks run after vertical ones, so a diagonal step faces left (1) or
			// right (0) rather than up (2) or down (3).
			if (this.cellX - nx > 0) {
				this.stepX = -5;
				this.cellX = nx;
				this.pixelX = nx * 20 + 20;
				this.direction = 1;
			} else if (this.cellX - nx < 0) {
				this.stepX = 5;
				this.cellX = nx;
				this.pixelX = nx * 20 - 20;
				this.direction = 0;
			} else {
				this.stepX = 0;
			}

			--this.stepTicks;
			this.pixelX += this.stepX;
			this.pixelY += this.stepY;
			this.queueHead = this.queueHead + 1 & 15;
		}
		this.bubble.tick();
	}

	public final int getDirection() {
		return this.direction;
	}

	public void showBubble(TextLayout text) {
		this.bubble.start(text, 3);
	}

	/** Renders the speech bubble above {@code (x,y)} and its icon below it. */
	public final void drawOnScreen(int x, int y) {
		int height = GameScreen.getFontHeight();
		this.bubble.draw(x - 38, y - height - 2, 76, height, false);

		if (this.bubble.getIndex() >= 0) {
			GameScreen.drawImageRegion(GameScreen.smileyIcons, this.bubble.getIndex() << 4, 0, 16, 16, Sprite.TRANS_NONE, x, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
