/*
 * Loads seven tables of script entries from a data stream and serves them to the engine. Font
 * entries measure and draw text, value entries are read and written, timer entries drive counters,
 * blinking and two-axis motion, command entries run, and condition entries are evaluated each
 * tick. Almost all state is static and shared: `entries` holds the tables, `select` leaves its
 * result in `selected` for the caller to read at once, and `loadCurrent` sets the font fields that
 * measuring and drawing read. `load` must run before `reset`, `update`, `refresh` or any lookup,
 * and `release` drops the tables again.
 */
package Iris;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.GameCanvas;

/**
 * Each instance is one entry of one table; which of `params`, `timers`, `flags`, `values` and
 * `linkedEntries` it fills depends on `type` and on its first param.
 */
final class ScriptEntry
{

	/**
	 * `type` is the table index, which picks how `readParams` parses the entry and what `resolve`
	 * checks.
	 */
	private ScriptEntry(int type)
	{
		this.type = type;
	}

	/**
	 * Reports true for a null slot and also for any lookup that throws, such as an index out of
	 * range or tables not yet loaded.
	 */
	private static boolean isMissing(int kind, int idx)
	{
		try
		{
			return entries[kind][idx] == null;
		}
		catch(Throwable t)
		{
			return true;
		}
	}

	/**
	 * Returns true whenever the slot exists, even if it holds null, so callers that dereference
	 * `selected` may still need a null check; on failure `selected` keeps its previous value.
	 */
	private static boolean select(int kind, int idx)
	{
		try
		{
			selected = entries[kind][idx];
			return true;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	/**
	 * Tables are placed by the kind byte read from the stream, not by loop order, so they may
	 * arrive in any order.
	 */
	public static void load(DataInputStream stream){
		// Both counters are reset because `readParams` increments them while parsing.
		nDynamicEntries = 0;
		nTimerEntries = 0;
		entries = new ScriptEntry[7][];
		try
		{
			for(int i = 0; i < entries.length; i++)
			{
				byte kind = stream.readByte();
				entries[kind] = new ScriptEntry[stream.readShort()];
				for(int j = 0; j < entries[kind].length; j++)
				{
					entries[kind][j] = new ScriptEntry(kind);
					entries[kind][j].readParams(stream);
				}

			}

			// Resolving runs only after every table is read, because it looks across tables (fonts
			// into table 6, conditions into table 1).
			for(int k = 0; k < entries.length; k++)
			{
				for(int l = 0; l < entries[k].length; l++)
					try
					{
						// A failed entry is nulled so `isMissing` and `loadCurrent` treat it as
						// absent.
						if(!entries[k][l].resolve())
							entries[k][l] = null;
					}
					catch(Throwable throwable)
					{
						// Catching per entry lets the remaining entries still resolve.
						ErrorOverlay.setError(throwable);
					}

			}

		}
		catch(Throwable throwable)
		{
			ErrorOverlay.setError(throwable);
		}
		// Variables are kept if already allocated, so values survive a reload; the size is the
		// number of variable entries counted while parsing.
		if(variables == null)
			variables = new int[nDynamicEntries];
	}

	/**
	 * Variables and the timer count are kept; with `timedEntries` null, the timer helpers return
	 * at once.
	 */
	public static void release()
	{
		entries = null;
		timedEntries = null;
		selected = null;
		loaded = null;
		font = null;
	}

	public static void reset()
	{
		// The count is zeroed before `refresh(null)` so that refresh clears every condition's
		// flags and the evaluation order.
		clearTimers();
		nActiveEvents = 0;
		refresh(null);
	}

	public static void update(int delta)
	{
		// Timers advance before conditions are evaluated, so conditions see this tick's timer
		// values.
		tickTimers(delta);
		advanceTimers(delta);
		updateActive();
	}

	/**
	 * Reads a link flag byte, a param count byte and that many ints, then optional link indices
	 * and type-specific data; on error the entry stays with whatever fields were set.
	 */
	private void readParams(DataInputStream stream)
	{
		try
		{
			byte linkFlag = stream.readByte();
			params = new int[stream.readByte()];
			for(int i = 0; i < params.length; i++)
				params[i] = stream.readInt();

			// a non-zero flag means params[0] holds the number of linked entries that follow
			if(linkFlag != 0)
			{
				linkedEntries = new short[params[0]];
				for(int j = 0; j < linkedEntries.length; j++)
					linkedEntries[j] = stream.readShort();

			}
			switch(type)
			{
			// `params[0]` equal to 1 selects a sprite font, whose sprite is looked up later in
			// `resolve`; otherwise a bitmap font gets one image per palette variant.
			case 0:
				if(params[0] == 1)
				{
					values = new Object[2];
					if(params[1] != -1)
						values[1] = (String)ResourceCache.get(4, params[1]);
				} else
				{
					values = new Object[params[5]];
					FontData fontdata = (FontData)ResourceCache.get(5, params[2]);
					values[0] = Utils.embedPixelData(fontdata.data, 0, fontdata.data.length, null);
					int palette[] = new int[params[6]];
					// Palettes start after `params[6]` and its `params[6]` following ints; e.g.
					// with `params[6]` = 2, variant 1 reads `params[9..10]` and variant 2 reads
					// `params[11..12]`.
					int pos = 6 + params[6] + 1;
					for(int n = 1; n < values.length; n++)
					{
						for(int m = 0; m < palette.length; m++)
							palette[m] = params[pos++];

						values[n] = Utils.embedPixelData(fontdata.data, 0, fontdata.data.length, palette);
					}

				}
				break;

			case 1:
				switch(params[0])
				{
				default:
					break;

				case 3:
					if(timedEntries == null)
						timedEntries = new ScriptEntry[entries[type].length];
					timedEntries[nTimerEntries++] = this;
					timers = new int[1];
					break;

				case 4:
					// The read value is replaced by the next free slot in `variables`, which
					// `valueOf` and `setValue` index.
					params[1] = nDynamicEntries++;
					break;
				}
				break;

			case 2:
				// Initial velocities and steps are scaled to fixed point with 8 fractional bits.
				params[7] *= 256;
				params[8] *= 256;
				params[13] *= 256;
				params[14] *= 256;
				// Slots 0–3 hold cycle time, cycle count, target count and blink time; 4–8 and
				// 9–13 hold direction, position, velocity, hit flag and clamped value for the two
				// axes; 14 is the blink phase.
				timers = new int[15];
				timers[6] = params[7];
				// The starting direction follows the initial velocity's sign, or the step's sign
				// when there is no initial velocity.
				if(timers[6] == 0)
					timers[4] = Utils.sign(params[8]);
				else
					timers[4] = Utils.sign(params[7]);
				timers[11] = params[13];
				if(timers[11] == 0)
					timers[9] = Utils.sign(params[14]);
				else
					timers[9] = Utils.sign(params[13]);
				break;

			case 3:
				if(linkFlag != 0)
					break;
				values = new Object[1];
				byte textBytes[] = new byte[stream.readShort()];
				stream.readFully(textBytes);
				values[0] = new String(textBytes);
				break;

			case 4:
				// Flags are allocated before the link check so every condition, simple or
				// composite, has them for `refresh` and `evaluate`.
				flags = new boolean[2];
				if(linkFlag != 0)
					break;
				values = new Object[1];
				byte bytes[] = new byte[stream.readShort()];
				if(bytes.length > 0)
				{
					stream.readFully(bytes);
					values[0] = new String(bytes);
				} else
				{
					values[0] = null;
				}
				break;
			}

		}
		catch(Throwable throwable)
		{
			ErrorOverlay.setError(throwable);

		}
	}

	/**
	 * A false result makes `load` null the entry.
	 */
	private boolean resolve()
	{
		switch(type)
		{
		case 0:
			if(params[0] == 1)
			{
				Sprite sprite = getSprite(params[2]);
				values[0] = sprite;
				if(sprite == null)
					return false;
				if(values[1] != null)
				{
					sprite.label = (String)values[1];
					sprite.labelSet = true;
				}
				// Every frame of the sprite gets the same `setFrame` call with its index.
				for(int i = 0; i < sprite.frameCount; i++)
					sprite.setFrame(i, 0, -1, -1);

			}
			break;

		case 1:
		case 2:
		case 3:
		default:
			break;

		case 4:
			// A simple condition whose value source was dropped is dropped too.
			if(linkedEntries == null && isMissing(1, params[1]))
				return false;
			break;
		}
		return true;
	}

	/**
	 * Sets `loaded` and the metrics that `measureText` and `drawText` read; the sprite path leaves
	 * `font` and `spacing` from the previous bitmap font.
	 */
	private static boolean loadCurrent(int idx)
	{
		loaded = entries[0][idx];
		if(loaded == null)
			return false;
		if(loaded.params[0] == 1)
		{
			if(loaded.values[0] == null)
				return false;
			lineSpacing = loaded.params[4];
			((Sprite)loaded.values[0]).lineSpacing = lineSpacing;
		} else
		{
			font = (FontData)ResourceCache.get(5, loaded.params[2]);
			if(font == null)
				return false;
			spacing = loaded.params[3];
			lineSpacing = loaded.params[4];
			lineHeight = font.height;
		}
		return true;
	}

	/**
	 * Fills `lineWidths` per line, sets `textSize` to the widest line and the total height, and
	 * returns the width; the sprite path only returns the sprite's width.
	 */
	protected static int measureText(int fontIdx, String s, int start, int length){
		if(!loadCurrent(fontIdx))
			return 0;
		if(loaded.params[0] == 1)
		{
			Sprite sprite = (Sprite)loaded.values[0];
			sprite.setText(Utils.toUtf8Bytes(s));
			return Sprite.lastWidth;
		}
		if(textSize == null)
			textSize = new int[2];
		if(lineWidths == null)
			lineWidths = new int[32];
		int line = 0;
		textSize[0] = lineWidths[line] = 0;
		char chars[] = s.toCharArray();
		for(int pos = start; pos < start + length; pos++)
		{
			char c = chars[pos];
			int glyph[] = font.glyphs[c];
			// '|' starts a new line
			if(c == '|' && line < 31)
			{
				// Each glyph adds width plus spacing, so the trailing spacing is removed at each
				// line end; e.g. widths 5 and 6 with spacing 1 give 13 − 1 = 12.
				lineWidths[line] -= spacing;
				if(lineWidths[line] > textSize[0])
					textSize[0] = lineWidths[line];
				lineWidths[++line] = 0;
			} else
			if(c != 0 && c != '\001')
			{
				if(c == ' ')
					lineWidths[line] -= spacing;
				if(glyph != null)
					lineWidths[line] += glyph[2] + spacing;
			}
		}

		lineWidths[line] -= spacing;
		if(lineWidths[line] > textSize[0])
			textSize[0] = lineWidths[line];
		// E.g. 3 lines with height 10 and line spacing 2 give 3·10 + 2·2 = 34.
		textSize[1] = (line + 1) * lineHeight + line * lineSpacing;
		return textSize[0];
	}

	/**
	 * For bitmap fonts, copies the text while putting '|' in place of the spaces where lines
	 * break, then draws the result with `drawText`; `lineWidths[0]` serves as the running width of
	 * the current line.
	 */
	protected static void drawWrapped(Graphics g, int fontIdx, int variant, String s, int start, int length, int x, int y, int wrapWidth, int anchor)
	{
		if(!loadCurrent(fontIdx))
			return;
		if(loaded.params[0] == 1)
		{
			Sprite sprite = (Sprite)loaded.values[0];
			sprite.setVariant(variant);
			Sprite.bindGraphics(g);
			byte textBytes[] = Utils.toUtf8Bytes(s);
			sprite.drawBytes(textBytes, sprite.measureBytes(textBytes, wrapWidth), x, y, 0, 255, anchor);
			return;
		}
		if(length == 0)
			return;
		char out[] = new char[length * 2];
		if(lineWidths == null)
			lineWidths = new int[32];
		int segStart = start;
		int outLen = 0;
		int line = 0;
		int wordWidth = 0;
		int lastSpace = start;
		lineWidths[line] = 0;
		char chars[] = s.toCharArray();
		int pos;
		for(pos = start; pos < start + length; pos++)
		{
			char c = chars[pos];
			int glyph[] = font.glyphs[c];
			if(c == '|')
			{
				lineWidths[0] = 0;
				wordWidth = 0;
				// After an explicit break, no new break is allowed until a space is seen on the
				// new line.
				lastSpace = segStart;
			} else
			if(c != '\001' && c != 0 && glyph != null)
			{
				if(c == ' ')
				{
					lastSpace = pos;
					lineWidths[0] -= spacing;
					wordWidth = 0;
				} else
				{
					wordWidth += glyph[2] + spacing;
				}
				// break at the last space once the next glyph would pass the wrap width
				if(lineWidths[0] + glyph[2] > wrapWidth & lastSpace > segStart)
				{
					// Copies up to the last space and writes '|' in its place, dropping the space;
					// the part of the word measured before this glyph starts the new line. A word
					// with no earlier space on its line is never broken.
					System.arraycopy(chars, segStart, out, outLen, lastSpace - segStart);
					outLen += lastSpace - segStart;
					// The post-increment leaves `lastSpace` equal to `segStart`, so the next break
					// again needs a new space.
					segStart = lastSpace++ + 1;
					out[outLen++] = '|';
					lineWidths[0] = wordWidth - (glyph[2] + spacing);
				}
				lineWidths[0] += glyph[2] + spacing;
			}
		}

		if(pos > segStart)
		{
			System.arraycopy(chars, segStart, out, outLen, pos - segStart);
			outLen += pos - segStart;
		}
		// The 0 terminator counts in the length passed on; `measureText` skips it.
		out[outLen++] = 0;
		drawText(g, fontIdx, variant, new String(out), 0, outLen, x, y, anchor);
	}

	/**
	 * Sprite fonts draw through the sprite; bitmap fonts copy each glyph's region from the variant
	 * image, placing lines by the widths `measureText` computed.
	 */
	public static void drawText(Graphics g, int fontIdx, int variant, String s, int start, int length, int x, int y, int anchor)
	{
		if(isMissing(0, fontIdx) || s.length() <= 0)
			return;
		if(!loadCurrent(fontIdx))
			return;
		if(loaded.params[0] == 1)
		{
			Sprite sprite = (Sprite)loaded.values[0];
			sprite.setVariant(variant);
			sprite.draw(g, Utils.toUtf8Bytes(s), x, y, anchor);
			return;
		}
		Image image;
		// For bitmap fonts, variant picks a palette variant of the glyph image built in
		// readParams.
		if((image = (Image)loaded.values[variant]) == null)
			return;
		// The clip is saved and restored after drawing, including after an error.
		int savedClip[] = new int[4];
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
		try
		{
			// Called for its side effects: `lineWidths` and `textSize` feed the anchoring below.
			measureText(fontIdx, s, start, length);
			int line = 0;
			if((anchor & Graphics.BOTTOM) != 0)
				y -= textSize[1];
			else
			if((anchor & Graphics.VCENTER) != 0)
				y -= textSize[1] >> 1;
			int penX = x;
			boolean lineStart = true;
			char chars[] = s.toCharArray();
			for(int pos = start; pos < start + length; pos++)
			{
				char c = chars[pos];
				int glyph[] = font.glyphs[c];
				// Horizontal anchoring is applied per line using that line's width.
				if(lineStart)
				{
					penX = x;
					if((anchor & Graphics.RIGHT) != 0)
						penX -= lineWidths[line];
					else
					if((anchor & Graphics.HCENTER) != 0)
						penX -= lineWidths[line] >> 1;
					lineStart = false;
				}
				if(c == '|' && line < 31)
				{
					y += lineHeight + lineSpacing;
					line++;
					lineStart = true;
				} else
				{
					if(c == ' ')
						penX -= spacing;
					// These two characters are drawn 2 pixels lower, and `y` is restored after the
					// glyph.
					if(c == '\202' || c == '\203')
						y += 2;
					if(glyph != null)
					{
						int clipX = g.getClipX();
						int clipY = g.getClipY();
						int clipW = g.getClipWidth();
						int clipH = g.getClipHeight();
						// only draw glyphs lying fully inside the clip
						if(clipX <= penX & clipY <= y & clipX + clipW >= penX + glyph[2] & clipY + clipH >= y + lineHeight)
							try
							{
								g.drawRegion(image, glyph[0], glyph[1], glyph[2], lineHeight, 0, penX, y, 0);
							}
							catch(Throwable throwable)
							{
								ErrorOverlay.setError(throwable);
							}
						// The pen advances even when a glyph is skipped by the clip, so later
						// glyphs keep their places.
						penX += glyph[2] + spacing;
					}
					if(c == '\202' || c == '\203')
						y -= 2;
				}
			}

		}
		catch(Throwable throwable)
		{
			ErrorOverlay.setError(throwable);
		}
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	/**
	 * Value sources of kind 6 cannot activate a condition through `refresh`.
	 */
	private static boolean isActive(int idx)
	{
		if(!select(1, idx))
			return false;
		switch(selected.params[0])
		{
		case 6:
			return false;
		}
		return true;
	}

	/**
	 * Compares a value source against the operand string with op code `op`; for key sources `op`
	 * picks the flag set, and for slot sources it is the slot number.
	 */
	private static boolean evaluateCondition(int idx, int op, String s){
		if(!select(1, idx))
			return false;
		switch(selected.params[0])
		{
		case 1:
			return compareInt(valueOf(selected), op, s);

		case 3:
			return compareInt(selected.timers[0], op, s);

		case 2:
			switch(selected.params[1])
			{
			case 0:
				return compareBoolean(GameEngine.transitioning, op, s);

			case 1:
				return compareBoolean(GameEngine.soundEnabled, op, s);

			case 2:
				return compareBoolean(Widget.finished, op, s);

			case 3:
				return compareBoolean(GameEngine.instance.redraw, op, s);
			}
			break;

		case 5:
			{
				long mask = KeyCodes.keyMasks[selected.params[1]];
				long pressed = op != 0 ? GameEngine.extraFlags : GameEngine.flags;
				boolean hit = (pressed & mask) != 0;
				// Clearing the matched bits means each key press satisfies only one check.
				if(hit)
					GameEngine.clearFlags(mask);
				return hit;
			}

		case 6:
			if(GameEngine.matchesSlot(op) && GameEngine.currentNode.containsPoint(GameEngine.getSlotX(), GameEngine.getSlotY()))
			{
				GameEngine.clearPendingSlot();
				return true;
			}
			break;
		}
		return false;
	}

	private static boolean compareBoolean(boolean value, int op, String s)
	{
		// Only "true" in any letter case counts as true; null or any other text counts as false.
		// Only ops 2 (equal) and 3 (not equal) apply.
		boolean expected = s != null && s.toLowerCase().compareTo("true") == 0;
		if(op == 2)
			return value == expected;
		if(op == 3)
			return value != expected;
		return false;
	}

	/**
	 * Ops 0–5 are <, <=, ==, !=, >=, >; e.g. value 5, op 1 and "5" give true, and any other op
	 * gives false.
	 */
	private static boolean compareInt(int value, int op, String s)
	{
		int target = Utils.parseIntSafe(s);
		switch(op)
		{
		case 0:
			return value < target;

		case 1:
			return value <= target;

		case 2:
			return value == target;

		case 3:
			return value != target;

		case 4:
			return value >= target;

		case 5:
			return value > target;
		}
		return false;
	}

	public static int getValue(int idx)
	{
		if(select(1, idx))
			return valueOf(selected);
		else
			return 0;
	}

	/**
	 * Only save-byte and variable sources have numeric values; anything else, or null, reads as 0.
	 */
	private static int valueOf(ScriptEntry entry)
	{
		if(entry != null)
            switch(entry.params[0])
            {
            case 1:
                return GameEngine.getSaveByte(entry.params[1]);

            case 4:
                return variables[entry.params[1]];
            }
		return 0;
	}

	/**
	 * Only variable sources are writable; writes to other kinds are ignored.
	 */
	public static void setValue(int idx, int value)
	{
		if(select(1, idx))
			switch(selected.params[0])
			{
			case 4:
				variables[selected.params[1]] = value;
				break;
			}
	}

	public static String getString(int idx)
	{
		if(select(1, idx))
			try
			{
				switch(selected.params[0])
				{
				case 0:
					// Reads the application property named at this index of the attribute table;
					// for an absent property `getAppProperty` returns null.
					return GameEngine.midlet.getAppProperty(JadAttributes.attributeNames[selected.params[1]]);

				case 1:
					return "" + GameEngine.getSaveByte(selected.params[1]);

				case 4:
					return "" + variables[selected.params[1]];
				}
				return "?";
			}
			catch(Throwable t)
			{
				return "?";
			}
		return "?";
	}

	private static void clearTimers()
	{
		if(timedEntries == null)
			return;
		for(int i = 0; i < nTimerEntries; i++)
			timedEntries[i].timers[0] = 0;
	}

	/**
	 * These counters are the values that type 3 condition sources compare.
	 */
	private static void advanceTimers(int delta)
	{
		if(timedEntries == null)
			return;
		for(int j = 0; j < nTimerEntries; j++)
			timedEntries[j].timers[0] += delta;
	}

	/**
	 * Restarts the repeat cycle with a new target count if repeating is enabled, and restarts the
	 * blink timer if blinking is enabled; the blink phase itself is left as it is.
	 */
	public static void restartTimer(int idx, int count)
	{
		if(select(2, idx))
		{
			if(selected.params[0] != 0)
			{
				selected.timers[1] = 0;
				selected.timers[2] = count;
				selected.timers[0] = 0;
			}
			if(selected.params[2] != 0)
				selected.timers[3] = 0;
		}
	}

	public static int getElapsed(int idx)
	{
		try
		{
			// Returns the completed-cycle counter, or 0 when the entry is absent.
			return entries[2][idx].timers[1];
		}
		catch(Throwable t)
		{
			return 0;
		}
	}

	/**
	 * Call with true before drawing and false afterwards to undo the translation by the two axes'
	 * clamped values.
	 */
	public static void drawOffset(Graphics g, int idx, boolean apply){
		if(select(2, idx))
		{
			int offsets[] = selected.timers;
			int dx = offsets[8];
			int dy = offsets[13];
			if(!apply)
			{
				dx = -dx;
				dy = -dy;
			}
			g.translate(dx, dy);
		}
	}

	public static boolean isPhaseOn(int idx)
	{
		if(!select(2, idx) || selected.params[2] == 0)
			return true;
		// Missing entries and entries without blinking count as always on.
		return selected.timers[14] != 0;
	}

	private static void tickTimers(int delta){
		if(!select(2, 0))
			return;
		ScriptEntry timerEntries[] = entries[2];
		for(int k = 0; k < timerEntries.length; k++)
		{
			int conf[] = timerEntries[k].params;
			int state[] = timerEntries[k].timers;
			// Time builds up until it reaches `conf[1]`; then the count rises by one each tick
			// until it reaches the target, and one step past the target both reset. E.g. period
			// 100, target 3, delta 40: time 40, 80, 120, then counts 1, 2, 3 (time reset), and
			// later count 4 wraps to 0.
			if(conf[0] != 0 && state[2] > 0)
				if(state[0] >= conf[1])
				{
					state[1]++;
					if(state[1] == state[2])
						state[0] = 0;
					else
					if(state[1] > state[2])
					{
						state[1] = 0;
						state[0] = 0;
					}
				} else
				{
					state[0] += delta;
				}
			// blink phase toggles every conf[3] ticks
			if(conf[2] != 0)
			{
				state[3] += delta;
				if(state[3] >= conf[3])
				{
					// The remainder is kept, so e.g. 480 + 40 with period 500 leaves 20 and
					// toggles the phase.
					state[3] %= conf[3];
					if(state[14] == 0)
						state[14] = 1;
					else
						state[14] = 0;
				}
			}
			// Axis one uses `conf[4..9]` with `timers[4..8]`; axis two uses `conf[10..15]` with
			// `timers[9..13]`.
			if(conf[4] != 0)
				updateAnimation(conf, 4, state, 4);
			if(conf[10] != 0)
				updateAnimation(conf, 10, state, 9);
		}

	}

	private static void updateAnimation(int conf[], int base, int state[], int slot)
	{
		int min = conf[++base];
		int max = conf[++base];
		// Skips the initial velocity, which is used only in `readParams`.
		base++;
		int step = conf[++base];
		int bounce = conf[++base];
		int dirIdx = slot++;
		int posIdx = slot++;
		int velIdx = slot++;
		int hitIdx = slot++;
		int valIdx = slot;
		state[posIdx] += state[velIdx];
		if(step != 0)
		{
			if(bounce != 0 && state[dirIdx] < 0)
				step = -step;
			state[velIdx] += step;
			// Adding half the step on top of the velocity is the constant-acceleration position
			// update.
			state[posIdx] += step / 2;
		}
		// positions are fixed point with 8 fractional bits; clamp and flag when a bound is hit
		state[hitIdx] = 1;
		state[valIdx] = state[posIdx] / 256;
		// Only the output value is clamped, not the position; e.g. max 12, position 3584 (14.0)
		// and velocity 512 give 12, a direction flip and, without bounce, velocity −512.
		if(state[valIdx] < min)
			state[valIdx] = min;
		else
		if(state[valIdx] > max)
			state[valIdx] = max;
		else
			state[hitIdx] = 0;
		if(state[hitIdx] != 0)
		{
			state[dirIdx] = -state[dirIdx];
			// In bounce mode the velocity keeps its sign; only the direction flips, which reverses
			// the step applied next tick.
			if(bounce == 0)
				state[velIdx] = -state[velIdx];
		}
	}

	public static int getType(int idx)
	{
		try
		{
			if(!select(3, idx))
				return -1;
			else
				return selected.params[0];
		}
		catch(Throwable t)
		{
			// Also catches a null entry, reported as −1.
			return -1;
		}
	}

	public static void execute(int idx){
		if(!select(3, idx))
			return;
		short links[];
		// A linked command only runs its linked commands, in order, and ignores its own params.
		if((links = selected.linkedEntries) != null)
		{
			for(int n = 0; n < links.length; n++)
				execute(links[n]);

			return;
		}
		int command = selected.params[0];
		int arg = selected.params[1];
		switch(command)
		{
		case 10:
			String value = (String)selected.values[0];
			if(value != null && value.length() > 0)
				setValue(arg, Utils.parseIntSafe(value));
			break;

		case 11:
			if(GameEngine.instance.loader != null)
			{
				String text = (String)selected.values[0];
				int slot = selected.params[2];
				if(text != null && text.length() > 0)
				{
					Utils.parseIntSafe(text);
					return;
				}
				getValue(slot);
			}
			break;

		default:
			if(GameEngine.currentNode != null)
			{
				if(command == 1)
				{
					// Only the first track request is kept until the engine clears `pendingTrack`
					// back to −1.
					if(GameEngine.pendingTrack == -1)
						GameEngine.pendingTrack = (short)idx;
					return;
				}
				// The current node gets the first chance to handle the command; otherwise, or with
				// no node, it goes to the engine with all params.
				if(GameEngine.currentNode.handleCommand(command, arg))
					break;
			}
			GameEngine.instance.handleEvent(command, selected.params);
			break;
		}
	}

	/**
	 * Composite conditions can always be activated; simple ones only when their first param is 0
	 * and their source passes `isActive`.
	 */
	private static boolean hasActions(int idx)
	{
		if(!select(4, idx) || selected == null)
			return false;
		if(selected.linkedEntries != null)
			return true;
		if(selected.params[0] != 0)
			return false;
		else
			return isActive(selected.params[1]);
	}

	public static void refresh(int events[][])
	{
		ScriptEntry conditions[] = entries[4];
		// With no active conditions left, all flags and the order are cleared before new events
		// are applied.
		if(nActiveEvents == 0)
		{
			activeOrder = null;
			for(int i = 0; i < conditions.length; i++)
			{
				if(conditions[i] == null)
					continue;
				conditions[i].flags[0] = false;
				conditions[i].flags[1] = false;
			}

		}
		if(events == null)
			return;
		for(int j = 0; j < events.length; j++)
		{
			// Each event row's first element is the condition index.
			int condIdx = events[j][0];
			ScriptEntry entry = conditions[condIdx];
			if(!hasActions(condIdx))
				continue;
			boolean state[] = entry.flags;
			// The flag keeps duplicate events from being counted twice.
			if(!state[0])
			{
				state[0] = true;
				nActiveEvents++;
				// Dropping the order makes `updateActive` rebuild it to include the newly active
				// conditions.
				activeOrder = null;
				short links[];
				if((links = entry.linkedEntries) != null)
				{
					// Linked conditions are activated without the `hasActions` check, so a
					// composite's parts hold cached results.
					for(int l = 0; l < links.length; l++)
						if(conditions[links[l]] != null && !(state = conditions[links[l]].flags)[0])
						{
							state[0] = true;
							nActiveEvents++;
						}

				}
			}
		}

	}

	private static void updateActive()
	{
		if(isMissing(4, 0))
			return;
		ScriptEntry conditions[] = entries[4];
		// Composite conditions go last, so when they read their links with useCached, the simple
		// ones already hold this tick's result in flags[1]. The order is built once and stays
		// until refresh drops it, at a zero count or when it activates more conditions.
		if(activeOrder == null)
		{
			// simple conditions first, linked (composite) ones from the end
			short head = 0;
			// E.g. three simple and two composite conditions fill slots 0–2 forward and slots 4
			// then 3 from the end.
			short tail = (short)(nActiveEvents - 1);
			activeOrder = new short[nActiveEvents];
			for(int i = 0; i < conditions.length; i++)
			{
				ScriptEntry entry;
				if((entry = conditions[i]) != null && entry.flags[0])
					if(entry.linkedEntries == null)
						activeOrder[head++] = (short)i;
					else
						activeOrder[tail--] = (short)i;
			}

		}
		for(int j = 0; j < nActiveEvents; j++)
			evaluate(activeOrder[j], false);

	}

	/**
	 * With `useCached`, an active condition returns its last result instead of being recomputed;
	 * either way the result is stored in `flags[1]`.
	 */
	public static boolean evaluate(final int idx, boolean useCached){
		if(!select(4, idx) || selected == null)
			return false;
		if(useCached && selected.flags[0])
			return selected.flags[1];
		boolean result = false;
		// Copied because the recursive `evaluate` calls below reassign `selected`.
		final ScriptEntry entry = selected;
		if(entry.linkedEntries == null)
		{
			try
			{
				if(entry.params[0] != 0)
				{
					String s = (String)entry.values[0];
					if(s != null && s.length() == 2 && s.charAt(0) == 'M' && s.charAt(1) == '*' && GameEngine.currentNode != null && GameEngine.currentNode.kind == 5)
					{
						(new StringBuffer()).append("").append(GameEngine.currentNode.parent.indexOf(GameEngine.currentNode)).toString();
					}
					if(GameEngine.instance.secondaryLoader != null)
					{
						final GameCanvas canvas = GameEngine.instance.secondaryLoader;
						getValue(entry.params[1]);
						result = canvas.supportsPointer();
					}
				} else
				{
					result = evaluateCondition(entry.params[1], entry.params[2], (String)entry.values[0]);
				}
			}
			catch(Throwable throwable)
			{
				ErrorOverlay.setError(throwable);
			}
		} else
		if(entry.linkedEntries.length > 0)
		{
			// Composites are the AND of their links and stop at the first false; a composite with
			// no links yields false.
			result = true;
			for(int i = 0; i < entry.linkedEntries.length; i++)
				result = result && evaluate(entry.linkedEntries[i], true);

		}
		return entry.flags[1] = result;
	}

	public static int[] getParams(int idx)
	{
		try
		{
			// Table 5 entries are plain parameter lists handed to the caller.
			return entries[5][idx].params;
		}
		catch(Throwable throwable)
		{
			ErrorOverlay.setError(throwable);
		}
		return null;
	}

	public static Sprite getSprite(int idx)
	{
		// `params[0]` is the sprite's id in resource cache kind 3.
		if(!select(6, idx))
			return null;
		else
			return (Sprite)ResourceCache.get(3, selected.params[0]);
	}

	/**
	 * Indexed `[table][entry]`; slots dropped by `resolve` hold null.
	 */
	public static ScriptEntry entries[][];
	/**
	 * Type 3 value sources, whose `timers[0]` counters advance each update; only the first
	 * `nTimerEntries` are used.
	 */
	protected static ScriptEntry timedEntries[];
	protected static int nTimerEntries = 0;
	/**
	 * Storage for variable sources; each one's `params[1]` indexes it.
	 */
	protected static int variables[] = null;
	/**
	 * Active condition indices, simple ones first; null means it must be rebuilt.
	 */
	protected static short activeOrder[] = null;
	protected static short nActiveEvents = 0;
	protected static int nDynamicEntries = 0;
	/**
	 * Result of the latest `select`, which any later lookup overwrites.
	 */
	protected static ScriptEntry selected = null;
	/**
	 * Width and height from the latest bitmap `measureText`.
	 */
	public static int textSize[] = null;
	/**
	 * Per-line widths for up to 32 lines.
	 */
	public static int lineWidths[] = null;
	protected int type;
	/**
	 * Indices of linked entries in the same table; null when the entry is not linked.
	 */
	protected short linkedEntries[];
	protected int params[];
	/**
	 * `[0]` marks a condition active and `[1]` holds its last result.
	 */
	protected boolean flags[];
	protected int timers[];
	protected Object values[];
	static ScriptEntry loaded = null;
	static FontData font = null;
	/**
	 * Added after each glyph and removed after a line's last glyph and before each space.
	 */
	static int spacing = 0;
	static int lineSpacing = 0;
	static int lineHeight = 0;

}
