/**
 * Holds the state of one game entity: a typed attribute array, a flags word, a countdown timer and
 * two event bit masks that setFlag fills and swapMasks publishes. getValue, readByte and readShort
 * let script bytes supply either a literal operand or a value looked up through getValue. update
 * moves the entity in 16.16 fixed point by velocity and gravity and stops it at limits. It then
 * resolves solid and tile collisions, keeps it inside view or world bounds, checks contacts with
 * others, stores the new position and counts down the timer. The per-type tables are references
 * taken from Game in the constructor, so every sprite of a type shares them.
 */
public final class Sprite {
	/**
	 * Static read cursor shared by every sprite; readByte and readShort advance it, and a negative
	 * offset continues from where the last read stopped.
	 */
	public static int pos;
	byte[] spriteTable;
	public int typeId;
	public int flags;
	public short[] attributes;
	public int timer;
	/**
	 * Dereferenced without a null check by getValue keys -30 to -35 and by the contact checks in
	 * update, so it must be set before those run.
	 */
	public Animation owner;
	/**
	 * Three byte counters; counterIndex picks the one getValue returns for key -29.
	 */
	public byte[] counters;
	public int counterIndex;
	/**
	 * Published event bits; setFlag writes into backMask, and the bits appear here only after
	 * swapMasks.
	 */
	public byte[] mask;
	private byte[] backMask;
	public int pixelX;
	short[] tileWidths;
	byte[] tileHandles;
	short[] maskSize;
	short[] tileCodes;
	short[] tileHeights;
	byte[] tileFlags;
	byte[] tileKinds;

	public Sprite(int aSpriteType) {
		this.typeId = aSpriteType;
		// 23 is 0x17, setting bits 0, 1, 2 and 4.
		this.flags = 23;
		// A negative category leaves attributes null, and update and non-negative getValue keys
		// require it to be set.
		byte myTypeId = Game.typeIndex[aSpriteType];
		if (myTypeId >= 0) {
			this.attributes = new short[Game.attributeCounts[myTypeId]];
			this.attributes[S_TYPE_ID] = myTypeId;
			this.attributes[S_CAT_TYPE] = -1;
			// Slot 10 is reset only for categories 1 and up, so those categories need at least 11
			// attribute slots.
			if (myTypeId >= 1) {
				this.attributes[S_ID] = -1;
			}
		}
		this.counters = new byte[3];
		this.mask = new byte[Game.maskBytes];
		this.backMask = new byte[Game.maskBytes];
		this.tileCodes = Game.tileCodesTable[this.typeId];
		this.tileFlags = Game.tileFlagsTable[this.typeId];
		this.tileHeights = Game.tileHeightsTable[this.typeId];
		this.tileKinds = Game.tileKindsTable[this.typeId];
		this.tileWidths = Game.tileWidthsTable[this.typeId];
		this.tileHandles = Game.tileHandlesTable[this.typeId];
		this.maskSize = Game.maskSizeTable[this.typeId];
		this.spriteTable = Game.spriteTableData;
	}

	public final void setFlag(int bitIndex) {
		// Bit n lands in byte n >> 3 at position n & 7; for example 118 goes to byte 14, bit 6.
		backMask[bitIndex >> 3] = (byte) (backMask[bitIndex >> 3] | 1 << (bitIndex & 7));
		// Also raises 0x20 in flags; clearFlags does not reset it.
		flags |= 0x20;
	}

	public final void clearFlags() {
		// Zeroes only the back buffer; the published mask keeps its bits until the next swap.
		int maskBytes = Game.maskBytes;
		for (int index = 0; index < maskBytes; ++index)
			backMask[index] = 0;
	}

	public final void swapMasks() {
		// Swapping references publishes the bits raised since the last swap. The previous mask
		// becomes the back buffer with its old bits still set until clearFlags.
		byte[] temp = mask;
		mask = backMask;
		backMask = temp;
	}

	// Negative keys select shared or built-in values, other keys read an attribute slot.
	public final int getValue(int key) {
		if (key < 0) {
			// Maps key -1 to index 0, so keys -1 to -27 read valueTable; key -28 gives index 27
			// and returns typeId.
			int index = -key - 1;
			if (index < 27)
				return Game.valueTable[index];
			switch (index) {
			case 27:
				return typeId;
			case 28:
				return counters[counterIndex];
			case 29:
				return owner.typeId;
			case 30:
				return owner.variant;
			case 31:
				return owner.frame;
			case 32:
				return owner.seqOffset;
			case 33:
				return owner.looping ? 1 : 0;
			case 34:
				return owner.flags;
			case 35:
				return timer;
			case 36:
				return Game.viewX;
			case 37:
				return Game.viewY;
			case 38:
				return Game.viewX + Game.viewW;
			case 39:
				return Game.viewY + Game.viewH;
			case 40:
				// Reads 1 until update sets 0x400000, which it does once the sprite is found
				// inside the view; case 41 does the same for the world bit 0x2000000.
				return (flags & 0x400000) == 0 ? 1 : 0;
			case 41:
				return (flags & 0x2000000) == 0 ? 1 : 0;
			case 42:
				return 1;
			case 43:
				return Game.tick;
			}
			// Keys below -44 fall through to -1.
			return -1;
		}
		// Non-negative keys index attributes directly; a key at or past its length throws
		// ArrayIndexOutOfBoundsException.
		return attributes[key];
	}

	public final int readByte(byte[] script, int offset, boolean adjust) {
		if (offset >= 0)
			pos = offset;
		int result = script[pos++];
		// A byte of 0xFF is an escape: the next signed byte is a getValue key, so bytes FF E4 read
		// key -28 and return typeId.
		if (result == -1) {
			int index = script[pos++];
			return getValue(index);
		}
		result &= 0xFF;
		// The unsigned byte 0..255 becomes -127..128 when adjust is set; 0x7F reads as 0.
		if (adjust)
			result -= 127;
		return result;
	}

	public final int readShort(byte[] script, int offset, boolean adjust) {
		if (offset >= 0)
			pos = offset;
		// Big-endian with the high byte sign-extended, so the result is -1 only when both bytes
		// are 0xFF, which triggers the same one-byte key escape.
		int result = (script[pos++] << 8) | (script[pos++] & 0xFF);
		if (result == -1) {
			int index = script[pos++];
			return getValue(index);
		}
		result &= 0xFFFF;
		// Adjust maps 0..65535 to -32767..32768.
		if (adjust)
			result -= 32767;
		return result;
	}

	public final void update(int index, int steps) {
		if (attributes[S_TYPE_ID] == Game.C_PLAYER)
			Game.handleSpecial(this, index);
		// 0x40000e00 covers the x (0x200), y (0x400) and z (0x800) velocity bits and the y gravity
		// bit 0x40000000.
		if ((flags & 0x40000e00) != 0) {
			// Bit 1 negates the x velocity and bit 4 negates the y velocity.
			short rawDirection = attributes[F_DIRECTION];
			// Positions are 16.16 fixed point: integer part in the ABS slots, fraction in the LO slots.
			int oldX = (attributes[F_ABSX] << 16) | (attributes[F_OLD_X_LO] & 0xFFFF);
			int oldY = (attributes[F_ABSY] << 16) | (attributes[F_OLD_Y_LO] & 0xFFFF);
			int oldZ = (attributes[F_ABSZ] << 16) | (attributes[F_OLD_Z_LO] & 0xFFFF);
			int newX = oldX, newY = oldY, newZ = oldZ;
			int dx, dy, dz;
			if ((flags & 0x200) != 0) {
				dx = (attributes[F_DX] << 16) | (attributes[F_DX_LO] & 0xFFFF);
				if ((rawDirection & 1) != 0)
					dx = -dx;
				// timeScale treats 256 as unity: dx 0x20000 (2.0 px) with timeScale 128 moves
				// 0x10000, one pixel.
				newX += (dx * Game.timeScale) >> 8;
			}
			dy = 0;
			if ((flags & 0x40000400) != 0) {
				dy = (attributes[F_DY] << 16) | (attributes[F_DY_LO] & 0xFFFF);
				if ((rawDirection & 4) != 0)
					dy = -dy;
				if ((flags & 0x40000000) != 0) {
					int gravity = (attributes[F_GRAVITY_HI] << 16)
							| (attributes[F_GRAVITY_LO] & 0xFFFF);
					dy += (gravity * Game.timeScale) >> 8;
					// Falling speed is capped at limit << 17, which is 2 * limit pixels per step
					// in 16.16.
					if (dy > (Game.limit << 17))
						dy = Game.limit << 17;
				}
				newY += (dy * Game.timeScale) >> 8;
			}
			if ((flags & 0x800) != 0) {
				dz = (attributes[F_DZ] << 16) | (attributes[F_DZ_LO] & 0xFFFF);
				if ((flags & 0x4000) != 0) {
					int gravity = (attributes[F_GZ_HI] << 16)
							| (attributes[F_GZ_LO] & 0xFFFF);
					// A z gravity opposing dz (signs differ, so the xor is negative) is scaled by
					// timeScale, and one with the same sign is added unscaled. dz is stored at
					// once, while dy is stored near the end.
					if ((dz ^ gravity) < 0)
						gravity = (gravity * Game.timeScale) >> 8;
					dz += gravity;
					attributes[F_DZ] = (short) (dz >> 16);
					attributes[F_DZ_LO] = (short) dz;
				}
				newZ += (dz * Game.timeScale) >> 8;
			}
			// Bits 0x1000, 0x2000 and 0x4000 enable stopping on x, y and z. x and y stop on
			// reaching limitX or limitY in the direction of travel, and z stops on crossing zero.
			if ((flags & 0x7000) != 0) {
				int limitX = attributes[F_LIMIT_X] << 16;
				int limitY = attributes[F_LIMIT_Y] << 16;
				boolean overLimit = false;
				if ((flags & 0x1000) != 0) {
					if ((newX > oldX && newX >= limitX)
							|| (newX < oldX && newX <= limitX))
						overLimit = true;
				}
				if (!(overLimit) && (flags & 0x2000) != 0) {
					if ((newY > oldY && newY >= limitY)
							|| (newY < oldY && newY <= limitY))
						overLimit = true;
				}
				if (!(overLimit) && (flags & 0x4000) != 0) {
					if ((oldZ < 0 && newZ >= 0) || (oldZ > 0 && newZ <= 0))
						overLimit = true;
				}
				// Once any axis stops, every enabled axis snaps to its limit, loses its velocity
				// and its movement bit, and the limit event is raised once.
				if (overLimit) {
					if ((flags & 0x1000) != 0) {
						flags &= ~0x1200;
						attributes[F_DX] = 0;
						attributes[F_DX_LO] = 0;
						newX = limitX;
					}
					if ((flags & 0x2000) != 0) {
						flags &= ~0x2400;
						attributes[F_DY] = 0;
						attributes[F_DY_LO] = 0;
						newY = limitY;
					}
					if ((flags & 0x4000) != 0) {
						flags &= ~0x4800;
						attributes[F_DZ] = 0;
						attributes[F_DZ_LO] = 0;
						newZ = 0;
					}
					setFlag(F_TRIGGER_LIMIT);
				}
			}
			// 0x990000 covers the solid (0x10000), tile (0x80000), view (0x100000) and world
			// (0x800000) checks, which work on pixel positions offset by the tile box.
			if ((flags & 0x990000) != 0) {
				short tileLeft = attributes[F_TILE_LEFT];
				short tileTop = attributes[F_TILE_TOP];
				short tileW = attributes[F_TILE_WIDTH];
				short tileH = attributes[F_TILE_HEIGHT];
				int oldPx = (oldX >> 16) + tileLeft;
				int oldPy = (oldY >> 16) + tileTop;
				int newPx = (newX >> 16) + tileLeft;
				int newPy = (newY >> 16) + tileTop;
				int adjX = newPx, adjY = newPy;
				if ((flags & 0x40010000) != 0) {
					// resolveSolid returns its corrected position through the shared Game.resultX
					// and Game.resultY.
					if (Game.resolveSolid(this, index, oldPx, oldPy, tileW, tileH,
							adjX, adjY)) {
						adjX = Game.resultX;
						adjY = Game.resultY;
					}
				}
				if ((flags & 0x80000) != 0) {
					if ((flags & 0x200) != 0) {
						if (Game.blockedX(Game.collisionMap, oldPx, oldPy, tileW, tileH, adjX)) {
							adjX = Game.hitX;
							setFlag(F_SOLID_HIT);
							if (newPx > oldPx)
								setFlag(F_WALL_RIGHT);
							else
								setFlag(F_WALL_LEFT);
						}
					}
					if ((flags & 0x40000400) != 0) {
						// The y test runs at the already corrected x, so each axis is resolved in
						// turn.
						if (Game.blockedY(Game.collisionMap, adjX, oldPy, tileW, tileH, adjY)) {
							adjY = Game.hitY;
							setFlag(F_SOLID_HIT);
							if (newPy > oldPy)
								setFlag(F_WALL_DOWN);
							else
								setFlag(F_WALL_UP);
						}
					}
				}
				// With 0x400000 set the sprite is clamped into the view. Otherwise 0x400000 is set
				// once the old box is fully inside, or merely overlapping when 0x200000 is set.
				if ((flags & 0x100000) != 0) {
					if ((flags & 0x400000) != 0) {
						if (Game.clampToView(this, adjX, adjY, tileW, tileH, Game.viewX, Game.viewY,
								Game.viewW, Game.viewH, 84, (flags & 0x200000) != 0)) {
							adjX = Game.resultX;
							adjY = Game.resultY;
						}
					} else if ((flags & 0x200000) != 0) {
						if (oldPx + tileW > Game.viewX
								&& oldPx < (Game.viewX + Game.viewW) - 1
								&& oldPy + tileH > Game.viewY
								&& oldPy < (Game.viewY + Game.viewH) - 1) {
							setFlag(F_VIEW_INSIDE);
							flags |= 0x400000;
						}
					} else if (oldPx > Game.viewX && oldPx + tileW < (Game.viewX + Game.viewW) - 1
							&& oldPy > Game.viewY
							&& oldPy + tileH < (Game.viewY + Game.viewH) - 1) {
						setFlag(F_VIEW_INSIDE);
						flags |= 0x400000;
					}
				}
				// The same rule for the world rectangle, using bits 0x2000000 and 0x1000000 and
				// the adjusted position.
				if ((flags & 0x800000) != 0) {
					if ((flags & 0x2000000) != 0) {
						if (Game.clampToView(this, adjX, adjY, tileW, tileH, 0, 0, Game.worldW,
								Game.worldH, Game.M_WORLD, (flags & 0x1000000) != 0)) {
							adjX = Game.resultX;
							adjY = Game.resultY;
						}
					} else if ((flags & 0x1000000) != 0) {
						if (adjX + tileW > 0 && adjX < Game.worldW - 1
								&& adjY + tileH > 0 && adjY < Game.worldH - 1) {
							setFlag(F_WORLD_INSIDE);
							flags |= 0x2000000;
						}
					} else if (adjX > 0 && adjX + tileW < Game.worldW - 1
							&& adjY > 0 && adjY + tileH < Game.worldH - 1) {
						setFlag(F_WORLD_INSIDE);
						flags |= 0x2000000;
					}
				}
				// Only axes that were corrected are rebuilt, dropping their fraction: adjX 50 with
				// tileLeft 4 gives newX 46 << 16.
				if (newPx != adjX)
					newX = ((adjX - tileLeft) << 16);
				if (newPy != adjY)
					newY = ((adjY - tileTop) << 16);
				// For gravity sprites a corrected y zeroes dy and raises the floor event if the
				// stored dy was nonzero. An uncorrected y move with zero stored dy raises the
				// ceiling event instead.
				if ((flags & 0x40000000) != 0) {
					if (newPy != adjY) {
						if (attributes[F_DY] != 0)
							setFlag(F_LAND_FLOOR);
						dy = 0;
					} else if (adjY != oldPy && attributes[F_DY] == 0)
						setFlag(F_LAND_CEIL);
				}
			}
			// Contacts are tested once per animation frame: the frame must be current and differ
			// from F_ANIM_INDEX, which is set to it on a hit.
			if ((flags & 0x40000) != 0) {
				if (owner.cachedFrame >= 0 && owner.cachedFrame == owner.currentFrameIndex()
						&& owner.cachedFrame != attributes[F_ANIM_INDEX]) {
					short threshold = attributes[F_THRESHOLD];
					if (threshold != 0) {
						int centerX = owner.drawX + (owner.drawWidth >> 1);
						int centerY = owner.drawY + (owner.drawHeight >> 1);
						int targetX = (oldX >> 16) + centerX;
						int targetY = (oldY >> 16) + centerY;
						int nextX = (newX >> 16) + centerX;
						int nextY = (newY >> 16) + centerY;
						if (Game.hitOther(this, index, threshold, targetX, targetY, nextX, nextY)) {
							newX = (Game.resultX - centerX) << 16;
							newY = (Game.resultY - centerY) << 16;
							attributes[F_ANIM_INDEX] = (short) owner.cachedFrame;
						}
					}
				}
			}
			if ((flags & 0x40000000) != 0) {
				// Undoes the direction negation made before gravity, so dy is stored in its
				// original orientation.
				if ((rawDirection & 4) != 0)
					dy = -dy;
				attributes[F_DY] = (short) (dy >> 16);
				attributes[F_DY_LO] = (short) dy;
			}
			int posX = newX >> 16;
			int posY = newY >> 16;
			int posZ = newZ >> 16;
			if ((flags & 0x4000000) != 0)
				Game.moveNotify(this, index, posX - (oldX >> 16), posY - (oldY >> 16));
			attributes[F_ABSX] = (short) posX;
			attributes[F_ABSY] = (short) posY;
			attributes[F_ABSZ] = (short) posZ;
			// The shorts keep the low 16 bits, the fraction, for the next step.
			attributes[F_OLD_X_LO] = (short) newX;
			attributes[F_OLD_Y_LO] = (short) newY;
			attributes[F_OLD_Z_LO] = (short) newZ;
			if (index == Game.focusSprite)
				Game.followCamera(posX + Game.cameraOffsetX, posY + posZ + Game.cameraOffsetY, 0);
		}
		if ((flags & 0x20000) != 0) {
			if (owner.cachedFrame >= 0 && owner.cachedFrame == owner.currentFrameIndex()
					&& owner.cachedFrame != attributes[F_ANIM_INDEX]) {
				short allowed = attributes[F_IMPACT];
				if (allowed != 0) {
					int hitX = attributes[F_ABSX] + owner.drawX;
					int hitY = attributes[F_ABSY] + owner.drawY;
					if (Game.checkHit(this, index, allowed, hitX, hitY, owner.drawWidth,
							owner.drawHeight))
						attributes[F_ANIM_INDEX] = (short) owner.cachedFrame;
				}
			}
		}
		// Only a positive timer counts down; crossing zero clamps it to 0 and raises the timer
		// event once, so timer 5 with steps 8 ends at 0.
		if (timer > 0) {
			timer -= steps;
			if (timer <= 0) {
				timer = 0;
				setFlag(F_TIMER_FLAG);
			}
		}
	}

	/**
	 * Slot indexes into attributes.
	 */
	private static final int S_TYPE_ID = 0;
	private static final int S_CAT_TYPE = 1;
	private static final int S_ID = 10;
	/**
	 * F_ constants from here to F_WORLD_INSIDE, and F_TIMER_FLAG, are bit indexes for setFlag; the
	 * rest are attribute slots.
	 */
	private static final int F_TRIGGER_LIMIT = 118;
	private static final int F_SOLID_HIT = 79;
	private static final int F_WALL_LEFT = 80;
	private static final int F_WALL_RIGHT = 81;
	private static final int F_WALL_UP = 82;
	private static final int F_WALL_DOWN = 83;
	private static final int F_LAND_FLOOR = 117;
	private static final int F_LAND_CEIL = 116;
	private static final int F_VIEW_INSIDE = 89;
	private static final int F_WORLD_INSIDE = 95;
	private static final int F_TIMER_FLAG = 2;
	private static final int F_TILE_LEFT = 6;
	private static final int F_TILE_TOP = 7;
	private static final int F_TILE_WIDTH = 8;
	private static final int F_TILE_HEIGHT = 9;
	private static final int F_DX = 18;
	private static final int F_DX_LO = 21;
	private static final int F_DY = 19;
	private static final int F_DY_LO = 22;
	private static final int F_DZ = 20;
	private static final int F_DZ_LO = 23;
	private static final int F_GRAVITY_HI = 24;
	private static final int F_GRAVITY_LO = 25;
	private static final int F_ABSX = 11;
	private static final int F_ABSY = 12;
	private static final int F_ABSZ = 13;
	private static final int F_OLD_X_LO = 14;
	private static final int F_OLD_Y_LO = 15;
	private static final int F_OLD_Z_LO = 16;
	private static final int F_DIRECTION = 17;
	private static final int F_LIMIT_X = 27;
	private static final int F_LIMIT_Y = 28;
	private static final int F_ANIM_INDEX = 37;
	private static final int F_THRESHOLD = 36;
	private static final int F_IMPACT = 35;
	private static final int F_GZ_HI = 29;
	private static final int F_GZ_LO = 30;
}
