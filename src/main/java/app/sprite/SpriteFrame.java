/*
 * Places one sprite animation from a SpriteSheet, with its position stored in fixed point with 8
 * fraction bits and offset by every ancestor in the parent chain. advance steps ticks and frame
 * through the sheet's frame durations, and isFinished reports reaching the last tick of the last
 * frame. A negative ticks value switches the frame to static drawing of a single tile or a single
 * frame.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵帧管理类
 */
final class SpriteFrame {

	/**
	 * X坐标
	 */
	int fixedX;
	/**
	 * Y坐标
	 */
	int fixedY;
	/**
	 * 锚，对齐方式
	 */
	int anchor;
	/**
	 * 精灵表
	 */
	SpriteSheet sheet;
	/**
	 * Tile
	 */
	int tile;
	/**
	 * 帧
	 */
	int frame;
	int ticks;
	int[] drawBuffer;
	SpriteFrame parent;

	SpriteFrame() {
	}

	SpriteFrame(SpriteSheet aSpriteSheet, int x, int y, SpriteFrame parent) {
		// Eight fraction bits: x = 3 becomes 768.
		this.fixedX = x << 8;
		this.fixedY = y << 8;
		this.sheet = aSpriteSheet;
		this.drawBuffer = new int[4];
		this.parent = parent;
	}

	final void setTile(int aTile) {
		if (aTile != this.tile) {
			this.tile = aTile;
			this.frame = 0;
			this.ticks = 0;
		}
	}

	final boolean isFinished() {
		if (this.tile < 0) {
			return true;
		}
		// Frame counts are unsigned bytes; the last frame index is count - 1.
		if (this.frame != (this.sheet.frameCounts[this.tile] & 0xff) - 1) {
			return false;
		}
		int duration;
		// A zero duration means the frame holds, so being on the last frame already counts as
		// finished.
		if ((duration = this.sheet.frameDuration(tile, frame)) != 0
				&& this.ticks != duration - 1) {
			return false;
		}
		return true;
	}

	final int totalDuration(int aTile) {
		int result = 0;
		int count = this.sheet.frameCounts[aTile] & 0xff;
		for (int i = 0; i < count; ++i) {
			result += this.sheet.frameDuration(aTile, i);
		}
		return result;
	}

	final void draw(Graphics graphics) {
		if (this.sheet == null) {
			return;
		}
		int drawX = this.fixedX;
		int drawY = this.fixedY;
		// 累加所有父节点的偏移量
		for (SpriteFrame p = this.parent; p != null; p = p.parent) {
			drawX += p.fixedX;
			drawY += p.fixedY;
		}
		drawX = roundX(drawX);
		drawY = roundY(drawY);
		// Non-negative ticks means animated drawing; otherwise tile or frame is drawn alone.
		if (this.ticks >= 0) {
			this.sheet.draw(graphics, this.tile, this.frame, drawX, drawY,
					this.anchor, 0, 0);
		} else if (this.tile >= 0) {
			this.sheet.drawTile(graphics, this.tile, drawX, drawY, this.anchor);
		} else if (this.frame >= 0) {
			this.sheet.drawFrame(graphics, this.frame, drawX, drawY, this.anchor, 0,
					0);
		}
	}

	final int[] locate(int aSlot) {
		int[] point = new int[2];
		// Uses this frame's own position only, without the parents' offsets that draw adds.
		point[0] = this.fixedX >> 8;
		point[1] = this.fixedY >> 8;
		return this.sheet.mapPoints(this.tile, this.frame, point,
				this.anchor, aSlot);
	}

	final void advance() {
		if (this.sheet == null) {
			return;
		}
		if (this.ticks < 0) {
			return;
		}
		int duration;
		if ((duration = this.sheet.frameDuration(this.tile, this.frame)) == 0) {
			return;
		}
		// With duration 3, ticks becomes 1 and 2 and the frame holds; at 3 ticks resets and the
		// frame advances, wrapping to 0 after the last one.
		if (duration > ++this.ticks) {
			return;
		}
		this.ticks = 0;
		if (++this.frame >= (this.sheet.frameCounts[this.tile] & 0xff)) {
			this.frame = 0;
		}
	}

	final int[] getDrawBuffer() {
		if (this.drawBuffer == null) {
			this.drawBuffer = new int[4];
		}
		if (this.sheet != null) {
			if (this.ticks >= 0) {
				this.sheet.fillDrawBuffer(this.drawBuffer, this.tile,
						this.frame, this.fixedX, this.fixedY, this.anchor, 0, 0);
			} else if (this.tile >= 0) {
				this.sheet.fillTileBuffer(this.drawBuffer, this.tile,
						this.fixedX, this.fixedY);
			} else if (this.frame >= 0) {
				this.sheet.fillBuffer(this.drawBuffer, this.frame, this.fixedX,
						this.fixedY, this.anchor, 0, 0);
			}
		}
		return this.drawBuffer;
	}

	private static int roundX(int value) {
		// Arithmetic shift drops the fraction, rounding toward negative infinity: -1 becomes -1,
		// not 0.
		return value >> 8;
	}

	private static int roundY(int value) {
		return value >> 8;
	}
}
