package app.sprite;

import Iris.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵表
 * <p>
 * Sprite as SpriteFrame uses it: its animations are SpriteFrame's tiles, their steps its frames.
 * Positions handed in as 8-bit fixed point are shifted back to pixels.
 */
class SpriteSheet extends Sprite {

	final int frameDuration(int tile, int frame) {
		return this.steps[tile][frame * 4 + 1];
	}

	final void draw(Graphics graphics, int tile, int frame, int x, int y,
			int anchor, int unusedA, int unusedB) {
		bindGraphics(graphics);
		this.drawStep(tile, frame, x, y, anchor);
	}

	/**
	 * Draws the tile's first frame, still.
	 */
	final void drawTile(Graphics graphics, int tile, int x, int y, int anchor) {
		this.draw(graphics, tile, 0, x, y, anchor, 0, 0);
	}

	final void drawFrame(Graphics graphics, int frame, int x, int y,
			int anchor, int unusedA, int unusedB) {
		bindGraphics(graphics);
		this.drawFrame(frame, x, y, anchor);
	}

	/**
	 * Moves the point to where module placement slot of the tile's frame is drawn.
	 */
	final int[] mapPoints(int tile, int frame, int[] point, int anchor,
			int slot) {
		int at = frame * 4;
		int frameIndex = this.steps[tile][at];
		point[0] += this.steps[tile][at + 2];
		point[1] += this.steps[tile][at + 3];
		this.toOrigin(point, frameIndex, anchor);
		point[0] += this.frames[frameIndex][slot * 3 + 1];
		point[1] += this.frames[frameIndex][slot * 3 + 2];
		return point;
	}

	final void fillDrawBuffer(int[] buffer, int tile, int frame, int fixedX,
			int fixedY, int anchor, int unusedA, int unusedB) {
		this.getStepBox(buffer, tile, frame, fixedX >> 8, fixedY >> 8, anchor);
	}

	/**
	 * The box that covers every frame of the tile.
	 */
	final void fillTileBuffer(int[] buffer, int tile, int fixedX, int fixedY) {
		int[] box = new int[4];
		for (int i = 0; i < this.frameCounts[tile]; ++i) {
			this.getStepBox(box, tile, i, fixedX >> 8, fixedY >> 8, 0);
			if (i == 0) {
				System.arraycopy(box, 0, buffer, 0, 4);
				continue;
			}
			int right = Math.max(buffer[0] + buffer[2], box[0] + box[2]);
			int bottom = Math.max(buffer[1] + buffer[3], box[1] + box[3]);
			buffer[0] = Math.min(buffer[0], box[0]);
			buffer[1] = Math.min(buffer[1], box[1]);
			buffer[2] = right - buffer[0];
			buffer[3] = bottom - buffer[1];
		}
	}

	final void fillBuffer(int[] buffer, int frame, int fixedX, int fixedY,
			int anchor, int unusedA, int unusedB) {
		this.getFrameBox(buffer, frame);
		place(buffer, fixedX >> 8, fixedY >> 8, anchor);
	}
}
