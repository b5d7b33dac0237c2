/*
 * Moves, draws and runs combat for one sprite on the tile map. Each frame act advances the sprite
 * by mode. Mode 0 walks one moveSpeed step and uses tryStep to claim tiles in map.tileOverlay,
 * where a blocked step becomes an attack (mode 1, run by updateAttack) or a skill key starts a
 * skill mode (3 and up). Attacks and skills finish through endAction, which resets to mode 0 and
 * returns the mode that ended. update runs per-frame state timers, draw picks a sheet region
 * through placeFrame or drawEffects and paints it through the Layer base, and the damage methods
 * set mode -1 on death before gainExp and dropLoot reward the hero.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ixvetro.Nokia.Ctrl.Layer;
import ixvetro.Nokia.Ctrl.LayerListener;

/**
 * Map-bound sprite for the hero (spriteKind 0), wild monsters (1-13), tamed monsters (spriteKind +
 * 100) and map objects or roles (51-100). Positions are in pixels on a 24-pixel tile grid, and
 * posY is the bottom pixel row of the sprite's tile.
 */
public class Monster extends Layer implements LayerListener {
	/**
	 * Sheet for poison and skill effects. draw and drawSkillEffect clip windows out of it by pixel
	 * column, and release clears it.
	 */
	public Image effectImage = null;
	/**
	 * Frame counter for stateBits bit 2 and bit 0. update ends either state when it reaches
	 * statusTimers >> 16, and poison deals damage every 10 ticks of it.
	 */
	private int animTick = 0;
	/**
	 * Frames into the current step or action. A walk step ends at 24 / moveSpeed frames (6 at
	 * speed 4), its parity picks the walking frame, and the skill modes in act end on it.
	 */
	public int stepCount;
	/**
	 * Left pixel of the sprite's tile column.
	 */
	public int posX;
	public int posY;
	/**
	 * Pixels moved per frame. tryStep counts 24 / moveSpeed frames per tile, so a speed that does
	 * not divide 24 leaves the sprite off the grid.
	 */
	public int moveSpeed;
	/**
	 * Last direction code: -1 up, -2 down, -3 left, -4 right. tryStep lets a sprite enter a free
	 * tile only when it keeps this direction, so changing direction costs one frame.
	 */
	protected int moveDir;
	/**
	 * Sheet direction: 0 down, 1 up, 2 right, 3 left. Left reuses the right-facing columns,
	 * mirrored.
	 */
	public int facing;
	/**
	 * Pose offset added to the sheet column in drawEffects. updateAttack sets 2 and then 3 during
	 * a hero attack, and endAction resets it to 0.
	 */
	private int phase;
	/**
	 * 0 idle or walking, 1 attacking, 3 to 9 skill animations (2 + skill type), -1 dead. 10000 and
	 * up draws a split shadow and takes no action.
	 */
	public int mode;
	/**
	 * Bits 0-3 pick the weapon pose and bit 7 turns on weapon drawing. setLevel starts it at 0x81.
	 */
	public int weaponFlags;
	public int level;
	public int hp;
	public int gold;
	/**
	 * Static, so every sprite shares one map, and each constructor call replaces it.
	 */
	public static MapLayer map = null;
	/**
	 * Spent by skills and capped at 100 when a hit adds to it. update drains the hero and clamps
	 * it at 0.
	 */
	public int energy;
	public int skillPoints;
	/**
	 * Frame counter for the healing state (bit 4) or bit 1, compared to the low 16 bits of
	 * statusTimers.
	 */
	private int stateTimer = 0;
	public int exp;
	/**
	 * -1 means nothing is shown and 0 shows the dodge word. draw clears it once damageTimer passes
	 * 9.
	 */
	public int lastDamage = -1;
	/**
	 * Level-up ring. levelUp sets 17, and draw advances it through 24 and then back to 0, so
	 * values up to 16 draw nothing.
	 */
	public int glowFrame = 0;

	/**
	 * Attack frame timings per row, as {frame where phase becomes 2, last frame}. updateAttack
	 * uses row 0 unless the hero has stateBits bit 4 set, in which case it uses row 7 -
	 * skills[2].counter, so that count must stay within 2..7.
	 */
	public static final int[][] attackTimings = { { 5, 11 }, { 3, 6 }, {
			2, 5 }, { 2, 4 }, { 1, 3 }, { 1, 2 } };

	/**
	 * Indexed by spriteKind, with entry 0 empty for the hero.
	 */
	public static final String[] monsterNames = { "", "\u8840\u5ae1\u866b",
			"\u7403\u8759\u8760", "\u6bd2\u8747\u8702", "\u53cc\u89d2\u602a",
			"\u6bdb\u8c5a\u602a", "\u5b88\u62a4\u8005", "\u7075\u7ffc\u86c7",
			"\u8840\u7329\u4eba", "\u6bd2\u7075\u6cd5\u5e08", "\u725b\u5934\u517d",
			"\u9ab7\u9ac5\u7532\u5175", "\u6697\u9ed1\u8005", "\u9ed1\u9f99" };

	/**
	 * One generator shared by all sprites. Callers take Math.abs(nextInt()) % n for rolls in
	 * 0..n-1.
	 */
	public static final Random random = new Random();

	/**
	 * Frame {width, height} per sprite. Indices 0-12 are spriteKind for the hero and monsters, and
	 * tamed kinds subtract 100 first. Index 13 is spriteKind 67, 14 is kinds 51-66 except 59, and
	 * 15 is spriteKind 59.
	 */
	private static final int[][] frameSizes = { { 24, 28 }, { 27, 22 },
			{ 27, 22 }, { 27, 26 }, { 27, 27 }, { 27, 30 }, { 27, 26 },
			{ 27, 26 }, { 27, 28 }, { 27, 30 }, { 27, 26 }, { 27, 25 },
			{ 27, 30 }, { 43, 40 }, { 27, 28 }, { 27, 28 } };
	/**
	 * All entries are 4, so every kind crosses a tile in 6 frames.
	 */
	private static final int[] defaultMoveSpeeds = { 4, 4, 4, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 4, 4 };
	/**
	 * Grows with each level-up and loot message. The text is appended here and never cleared.
	 */
	public String messageLog = "";
	/**
	 * High 16 bits hold the length of the bit 2 or poison state (checked against animTick). Low 16
	 * bits hold the length of the healing or bit 1 state (checked against stateTimer).
	 */
	public int statusTimers;

	/**
	 * Frames since the last damage, counted up to 10 by update. draw raises the damage number by
	 * this many pixels.
	 */
	private int damageTimer;

	/**
	 * Hero only: 30 rows of {id << 16 | count, bonus word}, kept packed by removeItem.
	 */
	public int[][] inventory=null;
	/**
	 * Bit 0 poison, bit 1 draws a red marker, bit 2 is a timed state, bit 3 repeats skill 5, and
	 * bit 4 heals over time.
	 */
	public int stateBits;
	/**
	 * Hero only: three slots as {id << 16, bonus word}. Slot 0 adds attack and slots 1 and 2 add
	 * defense.
	 */
	public int[][] equipment= null;
	/**
	 * Outcome of the last critical roll in computeDamage.
	 */
	public boolean hasCritical = false;
	/**
	 * Six words, each with the key code in the high half and a skill index in the low half. The
	 * low half of hotkeys[5] is the item used by key '6'.
	 */
	public int[] hotkeys;
	/**
	 * HP added every 10 frames while bit 4 is set. useItem sets it from the item used.
	 */
	public int hpPerTick;
	/**
	 * Column index into the object sheet for spriteKind 51 and up, read as
	 * roleFrameIndex[spriteKind - 51].
	 */
	public static int[] roleFrameIndex = { 6, 4, 6, 4, 5, 0, 3, 2, 7, 1, 1, 1,
			1, 0, 0, 0 };
	protected int spriteKind;
	/**
	 * Hero only: seven skills, built in setLevel with types 1 to 7.
	 */
	public Skill[] skills;

	/**
	 * Only spriteKind below 50 indexes defaultMoveSpeeds, so those kinds must stay within its 14
	 * entries. Any other kind keeps moveSpeed 0, and tryStep divides by moveSpeed.
	 */
	public Monster(int spriteKind, int order, MapLayer m, Image image, boolean hero,
			int _level) {
		// The layer covers the screen width and the screen height less 21 pixels.
		super("SP_" + spriteKind, Layer.LAYER_OBJECT, "SP", MainGameCanvas.screenWidth,
				MainGameCanvas.screenHeight - 21, order, false);
		this.spriteKind = spriteKind;
		map = m;
		this.content = image;
		posX = 0;
		// 47 is the bottom pixel row of tile row 1.
		posY = 2 * 24 - 1;
		// Starts facing down.
		moveDir = -2;
		facing = 0;
		if (spriteKind < 50) {
			moveSpeed = defaultMoveSpeeds[spriteKind];
		}
		// Runs last because setLevel resets mode and energy and builds the hero's equipment before
		// it reads max HP.
		setLevel(_level, hero);
	}

	/**
	 * Advances one frame and returns the outcome. It returns 0 while a step goes on and -1 when
	 * blocked, idle or mid-attack. It returns 1 when a step starts an attack or an attack ends, an
	 * object code of -51 or lower when walking into an object, and the finished mode when a skill
	 * ends. It returns -1000000 when key '6' uses up its item.
	 */
	public int act(int direction, int spriteIndex) {
		if (mode >= 10000) {
			return -1;
		}
		// Saved so that any non-zero step result puts the sprite back on its tile.
		int x = posX, y = posY;
		int action = -1;
		int tile;
		switch (mode) {
		case 0:
			switch (direction) {
			case -4:
				posX += moveSpeed;
				if (spriteKind < 100) {
					if (posX > map.mapWidth - 24) {
						posX = map.mapWidth - 24;
					}
				} else {
					if (posX > map.mapWidth - 24) {
						posX = map.mapWidth - 24;
					}
				}
				facing = 2;
				// (posY - 23) / 24 is the tile row and (posX + 23) / 24 is the column under the
				// right edge, which is the tile being entered. Example: posX 0 moving 4 gives (4 +
				// 23) / 24 = 1.
				tile = (posY - 24 + 1) / 24 * (map.mapWidth / 24)
						+ (posX + 24 - 1) / 24;
				action = tryStep(direction, tile, spriteIndex);
				break;
			case -3:
				posX -= moveSpeed;
				if (posX < 0) {
					posX = 0;
				}
				facing = 3;
				// Moving left, the left edge posX / 24 lands in the tile being entered.
				tile = (posY - 24 + 1) / 24 * (map.mapWidth / 24) + posX / 24;
				action = tryStep(direction, tile, spriteIndex);
				break;
			case -2:
				posY += moveSpeed;
				if (posY > map.mapHeight - 1) {
					posY = map.mapHeight - 1;
				}
				facing = 0;
				// Moving down, the bottom row posY / 24 reaches the next tile first. Example: posY
				// 47 + 4 = 51 gives row 2.
				tile = posY / 24 * (map.mapWidth / 24) + posX / 24;
				action = tryStep(direction, tile, spriteIndex);
				break;
			case -1:
				posY -= moveSpeed;
				// When the frame top passes above the map, posY snaps to 23, the bottom row of
				// tile row 0.
				if (this.getDrawY() < 0) {
					posY = 23;
				}
				facing = 1;
				tile = (posY - 24 + 1) / 24 * (map.mapWidth / 24) + posX / 24;
				action = tryStep(direction, tile, spriteIndex);
				break;
			// Character codes of keys '1' to '5'. A skill starts only on a tile boundary, and
			// skillTypeForKey returns -1 when the key is unbound or energy is short.
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
				if (stepCount == 0) {
					int skill = this.skillTypeForKey(direction);
					if (skill > 0) {
						phase = 2;
						// Skill type 1 becomes mode 3, so modes 3 to 9 match skill types 1 to 7.
						mode = 2 + skill;
						this.markSkillTarget(skill);
					}
				}
				break;
			case '6':
				// Result 2 means the stack ran out. The caller then gets -1000000, and the hotkey
				// has already been cleared.
				if (useItem(hotkeys[hotkeys.length - 1] & 0xffff) == 2) {
					action = -1000000;
				}
				break;
			}
			this.setVisible(true, 1);
			// A blocked step, a turn or an attack undoes this frame's movement and restarts the
			// step count.
			if (action != 0) {
				posX = x;
				posY = y;
				stepCount = 0;
				if (action > 0) {
					// Bits 0-3 of weaponFlags pick the weapon pose and bit 7 enables weapon
					// drawing. Each attack here cycles the value 129 then 130 and back to 129.
					if (spriteKind == 0 || spriteKind == 13) {
						weaponFlags++;
						if (weaponFlags >= 128 + 3) {
							weaponFlags = 128 + 1;
						}
					}
					// Counts the first attack frame at once, so the attack timings start from 1.
					updateAttack(direction);
				}
			}
			break;
		// Each frame advances the attack until updateAttack returns 1.
		case 1:
			action = updateAttack(direction);
			break;
		// Skill lengths in frames: modes 3 to 5 end after 10 (stepCount > 9), mode 6 after 3, and
		// modes 7 and 8 after 11.
		case 3:
			stepCount++;
			if (stepCount > 9) {
				action = endAction();
			}
			break;
		case 4:
			stepCount++;
			if (stepCount > 9) {
				action = endAction();
			}
			break;
		case 5:
			stepCount++;
			if (stepCount > 9) {
				action = endAction();
			}
			break;
		case 6:
			stepCount++;
			if (stepCount > 2) {
				action = endAction();
			}
			break;
		case 7:
			stepCount++;
			if (stepCount > 10) {
				action = endAction();
			}
			break;
		case 8:
			stepCount++;
			if (stepCount > 10) {
				action = endAction();
			}
			break;
		case 9:
			// Mode 9 clears bit 2, steps phase each frame and ends after 5 frames.
			stateBits &= ~4;
			phase++;
			stepCount++;
			if (stepCount >= 5) {
				action = endAction();
			}
			break;
		}
		return action;
	}

	/**
	 * Counts frames of the current 24-pixel step. When the step completes, it frees the tile just
	 * left (-10 is empty). On the first frame of a step it checks the target tile. Free terrain
	 * below 14 is reserved with spriteIndex when the direction is unchanged. An object code is
	 * returned as it is. An occupant that this kind may attack sets mode 1 and returns 1. Anything
	 * else returns -1.
	 */
	private int tryStep(int direction, int tile, int spriteIndex) {
		stepCount++;
		// At speed 4 this is 6 frames, after which stepCount is 0 and the next call starts a new
		// tile.
		if (stepCount >= 24 / moveSpeed) {
			stepCount = 0;
			switch (direction) {
			case -4:
				// tile is the tile being entered, so tile - 1 is the tile to its left, the one
				// just left when moving right. The other cases work the same way by direction.
				map.tileOverlay[tile - 1] = -10;
				break;
			case -3:
				map.tileOverlay[tile + 1] = -10;
				break;
			case -2:
				// Subtracting one row of columns (mapWidth / 24) gives the tile above, the one
				// just left when moving down.
				map.tileOverlay[tile - map.mapWidth / 24] = -10;
				break;
			case -1:
				map.tileOverlay[tile + map.mapWidth / 24] = -10;
				break;
			}
		}
		if (stepCount == 1) {
			if (map.tileOverlay[tile] == -10) {
				// tileIndex 14 or more is blocked terrain. A direction change only turns the
				// sprite this frame.
				if (map.tileIndex[tile] >= 14
						|| direction != this.moveDir) {
					moveDir = direction;
					return -1;
				} else {
					map.tileOverlay[tile] = (byte) spriteIndex;
				}
			} else {
				moveDir = direction;
				// Objects are written as -spriteKind, which is at most -51 here.
				if (map.tileOverlay[tile] <= -51) {
					return map.tileOverlay[tile];
				} else {
					if (spriteKind > 0 && spriteKind < 50 && map.tileOverlay[tile] == -1) {
						mode = 1;
						if (map.tileOverlay[tile] > -1)
							map.targetBar = 0x100000
									| map.tileOverlay[tile];
						return 1;
					} else {
						if (spriteKind > 100 && map.tileOverlay[tile] > -1) {
							mode = 1;
							return 1;
						}
					}
					// 玩家
					if (spriteKind == 0 && map.tileOverlay[tile] > -1
							&& map.tileOverlay[tile] != MainGameCanvas.allyIndex) {
						mode = 1;
						if (map.tileOverlay[tile] > -1)
							map.targetBar = 0x100000
									| map.tileOverlay[tile];
						return 1;
					}
					// Untamed monsters attack the tamed ally and record who did it.
					if (spriteKind > 0
							&& spriteKind < 100
							&& map.tileOverlay[tile] == MainGameCanvas.allyIndex) {
						mode = 1;
						MainGameCanvas.allyAttackerIndex = spriteIndex;
						return 1;
					}

					// Any recorded attacker of the ally turns the blocked step into an attack,
					// whichever sprite is in the way.
					if (MainGameCanvas.allyAttackerIndex >= 0) {
						mode = 1;
						return 1;
					}
					return -1;
				}
			}
		}
		moveDir = direction;
		return 0;
	}

	/**
	 * Places the sprite and writes it into the tile overlay. For the hero it also scrolls the view
	 * so the hero sits half a screen of whole tiles from the left, clamped at the map edges.
	 * Example: on a layer 240 pixels wide the margin is 240 / 24 / 2 * 24 = 120, so posX 300
	 * scrolls to 180 unless the hero is near the right edge.
	 */
	public void setPosition(int x, int y, int index) {
		posX = x;
		posY = y;
		if (spriteKind == 0) {
			if (posX >= width / 24 / 2 * 24
					&& posX <= map.mapWidth - width / 24 / 2 * 24 - 24) {
				map.scrollX = posX - width / 24 / 2 * 24;
			} else if (posX < width / 24 / 2 * 24) {
				map.scrollX = 0;
			} else {
				map.scrollX = map.mapWidth - width;
			}
			if (y >= height / 24 / 2 * 24
					&& y <= map.mapHeight - height / 24 / 2 * 24 - 24) {
				map.scrollY = y - 24 + 1 - height / 24 / 2
						* 24;
			} else if (posY < height / 24 / 2 * 24) {
				map.scrollY = 0;
			} else {
				map.scrollY = map.mapHeight - height;
			}
			stepCount = 0;
		}

		// Objects are stored in the overlay as -spriteKind, which keeps them at -50 or less.
		if (spriteKind >= 50 && spriteKind <= 100) {
			map.replaceTile(posX, posY, (byte) -10, (byte) -spriteKind, true);
		} else {
			// Other sprites are stored as their array index, the value that tryStep and
			// getTileCost compare against allyIndex and -1.
			map.replaceTile(posX, posY, (byte) -10, (byte) index, true);
		}
		map.redraw(false);
	}

	/**
	 * The layer kind is set to image for painting and set back to object after super.paint. The
	 * order is glow ring, frame choice, base paint, then state marks and text on top.
	 */
	public void draw(Graphics g) {
		kind = Layer.LAYER_IMAGE;
		if (glowFrame > 16) {
			g.setClip(0, 0, width, height);
			g.setColor(4556544);
			// A 48x24 ellipse under the sprite, then eight coloured 30-degree arcs whose start
			// angle moves 45 degrees each frame over glowFrame 17 to 24.
			g.fillArc(posX - map.scrollX - 12, this.getDrawY() - map.scrollY
					+ 12, 24 * 2, 24, 0, 360);
			for (int i = 0; i < 8; i++) {
				g.setColor(i * 30, 87, (glowFrame - 16) * 30);
				g.fillArc(posX - map.scrollX - 12, this.getDrawY()
						- map.scrollY + 12, 24 * 2, 24, (i + glowFrame
						- 16 - 1) * 45, 30);
			}
			glowFrame++;
			if (glowFrame > 24) {
				glowFrame = 0;
			}
		}
		// Idle or dead sprites use the plain frame. Shadow modes lay out the split image, and only
		// its second half is left for super.paint below.
		if (mode <= 0) {
			placeFrame();
		} else if (mode >= 10000) {
			drawShadow(g);
		}
		// spriteKind 67 always uses the plain single-frame layout.
		if (spriteKind == 67) {
			placeFrame();
		}
		switch (mode) {
		// During an attack only the hero gets attack poses. Monster and tamed kinds keep the
		// walking frame, shifted by updateAttack's lunge.
		case 1:
			switch (spriteKind) {
			case 0:
				drawEffects(g);
				break;
			case 1:
			case 2:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
				placeFrame();
				break;
			case 3:
			case 4:
			case 6:
				placeFrame();
				break;
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// After the second skill frame the pose falls back to phase 0.
			if (stepCount >= 2) {
				phase = 0;
			}
			if (spriteKind != 67) {
				drawEffects(g);
			}
			break;
		}
		super.paint(g);
		kind = Layer.LAYER_OBJECT;

		// Bit 1 draws a small red rectangle with a half arc below it above the head.
		if ((stateBits & 2) == 2) {
			g.setColor(0xFF0000);
			g.fillRect(posX + 11 - map.scrollX, this.getDrawY() - 8
					- map.scrollY, 3, 6);
			g.fillArc(posX + 10 - map.scrollX - 1, this.getDrawY() - 8
					- map.scrollY + 3, 7, 5, -360, -180);
		}
		// draw poison effect
		if ((stateBits & 0x01) == 0x01 && spriteKind < 50) {
			// Poison flashes during the first 2 of every 10 animTick frames, each frame clipping a
			// different window of effectImage.
			if (animTick % 10 < 2) {

				if (animTick % 10 == 0) {
					int x1 = posX - map.scrollX;
					// Centres the effect image vertically on the frame.
					int y = this.getDrawY() + (this.getFrameHeight() - effectImage.getHeight()) / 2 - map.scrollY;
					g.setClip(x1 + 5, y, 17, clipHeight(y, 19));
					g.drawImage(effectImage, x1 - 264 + (5) - 1, y, Graphics.TOP
							| Graphics.LEFT);
				} else if (animTick % 10 == 1) {
					int x1 = posX - map.scrollX;
					int y = this.getDrawY() + (this.getFrameHeight() -  effectImage.getHeight()) / 2 - map.scrollY;
					g.setClip(x1, y, 27, clipHeight(y, 19));
					g.drawImage(effectImage, x1 - 282 - 1, y, Graphics.TOP
							| Graphics.LEFT);
				}

			}
		}
		g.setColor(0);
		// Levels show only for the hero and monsters, and only when the map's showLevels is on.
		// Objects show a name, drawn dark when mapState is 6.
		if (map.showLevels && spriteKind < 50) {
			g.drawString("LV." + level, posX + 12 - map.scrollX, this
					.getDrawY()
					- 12 - map.scrollY, Graphics.TOP | Graphics.HCENTER);
		} else if (spriteKind >= 50 && spriteKind <= 100) {
			// Objects show their name from roleNames, and spriteKind must be at least 51 here.
			String name = MainGameCanvas.roleNames[spriteKind-51];
			g.setColor(0xffffff);
			if (map.mapState == 6) {
				 g.setColor(0x0f1020);
			}
			g.drawString(name, posX + 12 - map.scrollX, this.getDrawY() - 12
					- map.scrollY, Graphics.TOP | Graphics.HCENTER);
		}
		// The damage number rises one pixel per frame of damageTimer. It is magenta on the hero
		// and red on others.
		if (lastDamage >= 0) {
			if (spriteKind == 0) {
				g.setColor(0xFF00FF);
			} else {
				g.setColor(0xFF0000);
			}
			g.drawString(lastDamage == 0 ? "闪躲" : lastDamage + "", posX + 12
					- map.scrollX, this.getDrawY() - 12 - map.scrollY
					- damageTimer, Graphics.TOP | Graphics.HCENTER);
			if (damageTimer > 9) {
				lastDamage = -1;
			}
		}
	}

	/**
	 * Releases each skill, then drops the references so a released sprite cannot be drawn or act
	 * again.
	 */
	public void release() {
		if (skills != null) {
			for (int i = 0; i < skills.length; i++) {
				skills[i].release();
			}
		}
		skills = null;
		equipment = null;
		inventory = null;
		hotkeys = null;
		effectImage = null;
	}

	/**
	 * Advances one attack frame and returns 1 when the attack ends. The hero changes pose at
	 * attackTimings[t]. Example with row 0: phase 2 at frame 5, phase 3 at frame 11, and the end
	 * at frame 12. Monsters and tamed kinds always use row 0: at frame 11 they lunge 10 pixels
	 * toward direction, and at frame 12 they step back and end.
	 */
	private int updateAttack(int direction) {
		int out = -1;
		stepCount++;
		int t = 0;
		if (spriteKind == 0 && (stateBits & 4) == 4) {
			t = 7 - skills[2].counter;
		}
		int k2 = spriteKind;
		// Tamed kinds animate as their base kind.
		if (spriteKind > 100) {
			k2 = spriteKind - 100;
		}
		switch (k2) {
		case 0:
			if (stepCount == attackTimings[t][0]) {
				phase = 2;
			} else if (stepCount == attackTimings[t][1]) {
				phase = 3;
			} else if (stepCount > attackTimings[t][1]) {
				// The returned mode is dropped, and the caller only sees out = 1.
				endAction();
				out = 1;
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			if (stepCount == attackTimings[t][1]) {
				posX = getTargetX(direction, 10, false);
				posY = getTargetY(direction, 10, false);

			} else if (stepCount > attackTimings[t][1]) {
				posX = getTargetX(direction, -10, false);
				posY = getTargetY(direction, -10, false);
				endAction();
				out = 1;
			}
			break;
		}
		return out;
	}

	/**
	 * Skill damage by the hero. The three equipment bonus words share a layout: bits 8-15 give the
	 * critical chance (summed as percent), bits 16-23 give HP percent, and bits 24-31 give extra
	 * energy on a hit. bonusDamage is passed as the base damage addition. Critical hits do 4/100
	 * of the damage, the same as the criticalPercent argument.
	 */
	public int attackWithSkill(Monster target, int bonusDamage) {
		int out = 0;
		int minAtk = getMinAttack();
		int maxAtk = getMaxAttack();
		int defense = getLevelDefense();
		out = computeDamage(minAtk, maxAtk, defense, level, target.level,
				bonusDamage, 0, (equipment[0][1] >> 8 & 0xff)
						+ (equipment[1][1] >> 8 & 0xff)
						+ (equipment[2][1] >> 8 & 0xff), 4);
		// A hit adds 4 to 8 energy plus the top bytes of the three bonus words. Example: roll 2
		// and no bonuses add 6, capped at 100.
		if (out > 0 && energy < 100) {
			energy += Math.abs(random.nextInt()) % 5
					+ 4 + (equipment[0][1] >> 8 * 3 & 0xff)
					+ (equipment[1][1] >> 8 * 3 & 0xff)
					+ (equipment[2][1] >> 8 * 3 & 0xff);
			energy = energy < 100 ? energy : 100;
		}
		target.hp -= out;
		target.lastDamage = out;
		target.damageTimer = 0;
		// The mode > -1 test makes death fire only once.
		if (target.hp <= 0 && target.mode > -1) {
			target.mode = -1;
		}
		return out;
	}

	/**
	 * Upper attack bound for a monster, reduced by the hero's skills[4] level while bit 0 (poison)
	 * is set and the hero, the only sprite with skills, is the target. Example: skill level 2
	 * takes 30%. Tamed monsters triple it.
	 */
	public int calcMaxAttack(Monster target) {
		// Example: level 5 gives 5 + 3 + 1 = 9, and poison with skill level 2 makes it 70 * 9 /
		// 100 = 6.
		int maxAtk = level + 3 + level % 2;

		if ((stateBits & 1) == 1 && target.skills != null) {
			maxAtk = (100 - (target.skills[4].level + 1) * 10) * maxAtk
					/ 100;
		}
		if (spriteKind > 100) {
			maxAtk *= 3;
		}
		return maxAtk;
	}

	/**
	 * Lower attack bound, level + 1, with the same poison and tamed scaling as calcMaxAttack.
	 * Example: level 5 gives 6, and 4 under 70%.
	 */
	public int calcMinAttack(Monster target) {
		int minAtk = level + 1;
		if ((stateBits & 1) == 1 && target.skills != null) {
			minAtk = (100 - (target.skills[4].level + 1) * 10) * minAtk / 100;
		}
		if (spriteKind > 100) {
			minAtk *= 3;
		}
		return minAtk;
	}

	/**
	 * Deals a normal hit and returns the damage. Against the hero the defense is getDefense and
	 * the low bytes of the three bonus words add to its dodge. Other targets use getLevelDefense
	 * with no dodge or critical hits. A target at or below 0 HP goes to mode -1 once.
	 */
	public int attackTarget(Monster target) {
		int out = 0;
		if (target.spriteKind == 0) {
			out = computeDamage(
					calcMinAttack(target),
					calcMaxAttack(target),
					target.getDefense(), level, target.level,
					0,
					((target.equipment[0][1] & 0xff)
							+ (target.equipment[1][1] & 0xff) + (target.equipment[2][1] & 0xff)),
					0, 0);
		} else {
			out = computeDamage(calcMinAttack(target),
					calcMaxAttack(target), target.getLevelDefense(),
					level, target.level, 0, 0, 0, 0);
		}
		target.hp -= out;
		target.lastDamage = out;
		target.damageTimer = 0;
		if (target.hp < 1 && target.mode > -1) {
			target.mode = -1;
		}
		return out;
	}

	/**
	 * The hit roll treats 'hit' as the target's chance to evade, capped at 80%. A higher-level
	 * target evades 10% per level and a lower one 1% less per level. Returns 0 on a dodge. defense
	 * / level is a percentage reduction capped at 80, so level must be non-zero. maxAtk must be at
	 * least minAtk, or the modulus is zero or negative.
	 */
	public int computeDamage(int minAtk, int maxAtk, int defense, int level,
			int targetLevel, int bonusDamage, int dodgePoint, int criticalChance, int criticalPercent) {
		int damage = 0;
		int hit, reduction;
		if (level >= targetLevel) {
			// Example: attacker 12 and target 10 gives 3, so only rolls of 1 or 2 dodge. Attacker
			// 10 and target 12 gives 25, so rolls 1 to 24 dodge.
			hit = 5 + targetLevel - level;
		} else {
			hit = 5 + (targetLevel - level) * 10;
		}
		hit += dodgePoint;
		hit = hit < 80 ? hit : 80;
		int rand = Math.abs(random.nextInt()) % 100 + 1;// 1-100
		if (hit > rand) {
			return 0;// 闪躲
		}
		// Rolls 0 to (maxAtk - minAtk) on top of minAtk.
		int attack = Math
				.abs(random.nextInt())
				% (maxAtk - minAtk + 1);

		// Example: defense 240 at level 10 gives 24, so damage is cut by 24%.
		reduction = defense / level < 80 ? defense / level : 80;
		int randValue = Math.abs(random.nextInt()) % 100 + 1;
		int critical = 0;
		if (criticalChance >= randValue) {
			critical = 1;
			hasCritical = true;
		} else {
			hasCritical = false;
		}
		// Example: min 6, max 9, roll 2, no bonus and reduction 24 give (2 + 6) * 76 / 100 = 6.
		damage = (attack + (minAtk + bonusDamage)) * (100 - reduction) / 100;
		if (critical == 1) {
			damage =  (criticalPercent)*damage/100;
		}
		return damage;
	}

	/**
	 * Lays out the whole content image centred on the tile. When mode % 4 is 2 or 3 it splits the
	 * image in two. The left half is painted here, shifted left by shift pixels, and the right
	 * half is laid out from width / 2 - shift for draw's super.paint to paint.
	 */
	private void drawShadow(Graphics g) {
		int width = ((Image) this.content).getWidth();
		int height = ((Image) this.content).getHeight();
		int shift = mode % 4;
		if (shift < 2) {
			int x1 = posX - map.scrollX - (width - 24) / 2;
			int y = this.getDrawY() - map.scrollY - (height - 24) / 2;
			setLayout(0, 0, width, height, x1, y, 0);
		} else { //draw two images
			int w2 = width / 2 + shift;
			int x1 = posX - map.scrollX - (width - 24) / 2 - shift;
			int y = this.getDrawY() - map.scrollY - (height - 24) / 2;
			setLayout(0, 0, w2, height, x1, y, 0);
			super.paint(g);
			setVisible(true, 1);
			w2 = width / 2 - shift;
			w2 += shift * 2;
			x1 = posX - map.scrollX - (width - 24) / 2 + width / 2;
			y = this.getDrawY() - map.scrollY - (height - 24) / 2;
			setLayout(width / 2 - shift, 0, w2, height, x1, y, 0);
		}
	}

	/**
	 * Picks the sheet frame. Each facing has i frames (6 for the hero, 2 for monsters), and
	 * stepCount parity alternates the walking frames. Facing 3 (left) reuses the right-facing
	 * frames mirrored (FLIP_HORIZONTAL).
	 */
	private void placeFrame() {
		int i = 6;
		if (spriteKind > 0 && spriteKind <= 13 || spriteKind > 100) {
			i = 2;
		}

		int w = this.getFrameWidth();
		int h = this.getFrameHeight();
		if (spriteKind >= 50 && spriteKind <= 100 && spriteKind!=67) {
			// Objects take one column of the object sheet, chosen by roleFrameIndex.
			int x1 = roleFrameIndex[spriteKind-51] * w;
			setLayout(x1, 0, w, h, posX - map.scrollX - (w - 24) / 2, this
					.getDrawY()
					- map.scrollY, 0);
		} else if (spriteKind == 67) {
			setLayout(0, 0, w, h, posX - map.scrollX - (w - 24) / 2, this
					.getDrawY()
					- map.scrollY, 0);
		} else if (facing == 3) {
			// (facing - 1) * i uses the right-facing group, which FLIP_HORIZONTAL mirrors to face
			// left.
			int x1 = stepCount % 2 * w + (facing - 1) * i * w;
			setLayout(x1, 0, w, h, posX - map.scrollX - (w - 24) / 2, this
					.getDrawY()
					- map.scrollY, DirectGraphics.FLIP_HORIZONTAL);
		} else {
			int x1 = stepCount % 2 * w + facing * i * w;
			setLayout(x1, 0, w, h, posX - map.scrollX - (w - 24) / 2, this
					.getDrawY()
					- map.scrollY, 0);
		}
		// When posY lies past the bottom of the view, the drawn height is cut to the layer height
		// less areaY.
		if (posY >= map.scrollY + height) {
			this.areaHeight = height - areaY;
		}
	}

	/**
	 * Attack poses start at column facing * 6 + phase. extPhase moves by two columns for each
	 * weapon pose pair in weaponFlags. frameSizes is indexed by spriteKind, so tamed kinds over 100
	 * must not reach this.
	 */
	private void drawEffects(Graphics g) {
		int extPhase = 0;
		if (phase > 0) {
			// Example: weaponFlags 0x82 gives (2 / 2) * 2 = 2 extra columns, and 0x81 gives 0.
			extPhase = ((weaponFlags & 0x0f) / 2) * 2;
		}
		if (facing == 3) {
			int x = (facing - 1) * 6 + phase + extPhase;
			setLayout(x * 24, 0, frameSizes[spriteKind][0], frameSizes[spriteKind][1],
					posX - map.scrollX, this.getDrawY() - map.scrollY,
					DirectGraphics.FLIP_HORIZONTAL);
		} else {
			int x = facing * 6 + phase + extPhase;
			setLayout(x * 24, 0, frameSizes[spriteKind][0], frameSizes[spriteKind][1],
					posX - map.scrollX, this.getDrawY() - map.scrollY, 0);
		}
		// draw addition effect, weapon,
		if ((weaponFlags & 0x0f) == 1) {
			switch (facing) {
			case 0: // 下
				if (phase == 2) {
					super.paint(g);
					this.setVisible(true, 1);
					setLayout(432, 0, 5, 17, posX - map.scrollX - 5, this
							.getDrawY()
							- map.scrollY - 4, 0);
				}
				break;
			case 1: // 上
				if (phase == 3) {
					super.paint(g);
					this.setVisible(true, 1);
					setLayout(437, 0, 3, 6, posX - map.scrollX + 19, this
							.getDrawY()
							- map.scrollY - 6, 0);
				}
				break;
			case 2: // 右
				if (phase == 2) {
					super.paint(g);
					this.setVisible(true, 1);
					setLayout(440, 0, 4, 5, posX - map.scrollX - 4, this
							.getDrawY()
							- map.scrollY - 2, 0);
				} else if (phase == 3) {
					super.paint(g);
					this.setVisible(true, 1);
					setLayout(437, 6, 8, 3, posX - map.scrollX + 24, this
							.getDrawY()
							- map.scrollY + 17, 0);
				}
				break;
			case 3: // 左
				if (phase == 2) {
					super.paint(g);
					this.setVisible(true, 1);
					setLayout(440, 0, 4, 5, posX - map.scrollX + 24, this
							.getDrawY()
							- map.scrollY - 2, DirectGraphics.FLIP_HORIZONTAL);
				} else if (phase == 3) {
					super.paint(g);
					this.setVisible(true, 1);
					setLayout(437, 6, 8, 3, posX - map.scrollX - 8, this
							.getDrawY()
							- map.scrollY + 17, DirectGraphics.FLIP_HORIZONTAL);
				}
				break;
			default:
			}
		}
		// With bit 7 set, phase 3 draws a 28-pixel-tall weapon beside the body. Pose 1 and the
		// other poses use different sheet columns or a mirror. Facing up draws none.
		if (weaponFlags >= 128) {
			int wp = weaponFlags & 0x0f;
			switch (facing) {
			case 0: // 下
				if (phase == 3) {
					super.paint(g);
					this.setVisible(true, 1);
					if (wp == 1) {
						setLayout(445, 0, 14, 28, posX - map.scrollX - 2, this
								.getDrawY()
								- map.scrollY, 0);
					} else {
						setLayout(445, 0, 14, 28, posX - map.scrollX + 2, this
								.getDrawY()
								- map.scrollY, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
				break;
			case 2: // 右
				if (phase == 3) {
					super.paint(g);
					this.setVisible(true, 1);
					if (wp == 1) {
						setLayout(459, 0, 16, 28, posX - map.scrollX + 16, this
								.getDrawY()
								- map.scrollY, 0);
					} else {
						setLayout(475, 0, 11, 28, posX - map.scrollX + 18,
								this.getDrawY() - map.scrollY, 0);
					}
				}
				break;
			case 3: // 左
				if (phase == 3) {
					super.paint(g);
					this.setVisible(true, 1);
					if (wp == 1) {
						setLayout(459, 0, 16, 28, posX - map.scrollX - 7, this
								.getDrawY()
								- map.scrollY, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						setLayout(475, 0, 11, 28, posX - map.scrollX - 5, this
								.getDrawY()
								- map.scrollY - 1, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
				break;
			default:
			}
		}

	}

	/**
	 * Returns the mode that ended so act can report which skill or attack finished.
	 */
	private int endAction() {
		int act = mode;
		stepCount = 0;
		phase = 0;
		mode = 0;
		return act;
	}

	/**
	 * Loops so that a large gain can cross several levels. Example: level 1 needs (1 + 3) * 3 =
	 * 12, so exp 15 becomes level 2 with 3 left over. Each level adds 5 skill points plus 3 per
	 * full 20 levels and refills HP.
	 */
	public void levelUp() {
		while (exp >= getExpNeeded()) {
			exp = Math.abs(getExpNeeded() - exp);// 溢出部分;
			level++;
			skillPoints = skillPoints + 5 + (level / 20) * 3;
			this.hp = getMaxHp();
			if (MainGameCanvas.flags[2] == 1) {
				this.skills[3].levelUp(this);
			}
			messageLog += "等级提升   ";
			glowFrame = 17;
		}
	}

	/**
	 * Adds the target's full getExpTable value to exp, then counts kills toward quests and rolls
	 * loot.
	 */
	public void gainExp(Monster target) {
		int myLevel = level;
		int targetLevel = target.level;
		int targetKind = target.spriteKind;
		int penalty;
		if (myLevel >= targetLevel) {
			penalty = (myLevel - targetLevel) * 30 <= 90 ? (myLevel - targetLevel) * 30
					: 95;
		} else {
			penalty = (targetLevel - myLevel) * 50 < 200 ? -((targetLevel - myLevel) * 50)
					: -200;
		}
		int scaledExp = getExpTable(targetLevel) * (100 - penalty) / 100 > 0 ? getExpTable(targetLevel)
				* (100 - penalty) / 100
				: 1;
		exp += getExpTable(targetLevel);
		if (exp >= getExpNeeded()) {
			levelUp();
		}
		// kill quests: count down the matching kills
		for (int slot = 0; slot < 15; slot += 5) {
			if ((MainGameCanvas.questSlots[slot] & 0xffff) == 1) {
				if (MainGameCanvas.questSlots[slot + 1] >> 16 == targetKind
						&& MainGameCanvas.questSlots[slot + 3] >> 16 == targetLevel) {
					if ((MainGameCanvas.questSlots[slot + 1] & 0xffff) > 0) {
						MainGameCanvas.questSlots[slot + 1]--;
					}
				} else if (MainGameCanvas.questSlots[slot + 2] >> 16 == targetKind
						&& (MainGameCanvas.questSlots[slot + 3] & 0xffff) == targetLevel
						&& (MainGameCanvas.questSlots[slot + 2] & 0xffff) > 0) {
					MainGameCanvas.questSlots[slot + 2]--;
				}
			}
		}
		dropLoot(target);
	}

	/**
	 * Rolls gold, potion, item 501 and equipment drops. skills[6].chance lowers each threshold.
	 * Example: with luck 0 gold drops when the roll exceeds 50.
	 */
	private int dropLoot(Monster target) {
		String s = "";
		if (Math.abs(random.nextInt() % 100) > 50 - skills[6].chance) {
			gold += target.gold;
			s = s + target.gold + "金币" + "   ";
		}
		if (Math.abs(random.nextInt() % 100) > 89 - skills[6].chance) {
			int itemId = target.level / 10 + 1;
			itemId = itemId > 5 ? 5 : itemId;
			addItem(new int[] { itemId << 16 | 1, 0 });
			s = s + skills[0].getItemName(itemId) + "   ";
		}
		if (Math.abs(random.nextInt() % 100) > 97 - skills[6].chance) {
			addItem(new int[] { 501 << 16 | 1, 0 });
			s = s + skills[0].getItemName(501) + "  ";
		}
		// equipment drops of the three types, level around the target's level
		for (int type = 1; type <= 3; type++) {
			// Equipment only drops from targets of level 43 or below.
			if (Math.abs(random.nextInt() % 100) > 94 - skills[6].chance
					&& target.level <= 43) {
				int sign;
				if (Math.abs(random.nextInt() % 100) > 50) {
					sign = 1;
				} else {
					sign = -1;
				}
				// The level offset is 0 on rolls over 50, ±1 on 26-50, ±2 on 11-25, ±3 on 4-10 and
				// ±4 on 1-3. A roll of 0 leaves 0, which the clamp turns into 1. The result is
				// clamped to 1..45.
				int itemLevel = Math.abs(random.nextInt() % 100);
				if (itemLevel > 50) {
					itemLevel = target.level;
				} else if (itemLevel > 25) {
					itemLevel = target.level + sign;
				} else if (itemLevel > 10) {
					itemLevel = target.level + sign * 2;
				} else if (itemLevel > 3) {
					itemLevel = target.level + sign * 3;
				} else if (itemLevel > 0) {
					itemLevel = target.level + sign * 4;
				}
				itemLevel = itemLevel < 1 ? 1 : itemLevel;
				itemLevel = itemLevel > 45 ? 45 : itemLevel;
				// Zero to three bonus points, each added to a random byte of the bonus word.
				int bonusCount = Math.abs(random.nextInt() % 4);
				int bonus = 0;
				for (int k = 0; k < bonusCount; k++) {
					bonus += 1 << (Math.abs(random.nextInt() % 4) * 8);
				}
				// The id is level + 100 * type. Example: type 2 at level 12 gives 212.
				addItem(new int[] { (itemLevel + 100 * type) << 16 | 1, bonus });
				s = s + skills[0].getItemName(itemLevel + 100 * type) + "   ";
			}
		}
		// quest item drops
		for (int slot = 0; slot < 15; slot += 5) {
			if ((MainGameCanvas.questSlots[slot] & 0xffff) == 2) {
				int questLevel = MainGameCanvas.questSlots[slot + 3] >> 16;
				for (int k = 1; k <= 2; k++) {
					if (MainGameCanvas.questSlots[slot + k] != 0
							&& target.level == questLevel) {
						addItem(new int[] {
								MainGameCanvas.questSlots[slot + k] >> 16 << 16 | 1, 0 });
						s = s
								+ skills[0]
										.getItemName(MainGameCanvas.questSlots[slot + k] >> 16)
								+ "   ";
					}
					questLevel = MainGameCanvas.questSlots[slot + 3] & 0xffff;
				}
			}
		}
		if (s.length() > 0) {
			messageLog = messageLog + "获得 " + s;
		}
		return 0;
	}

	/**
	 * Uses one of the first non-empty stack with this id. It starts healing over time (bit 4, 150
	 * frames, hpPerTick from the item). It returns 2 when the stack empties, with the matching key
	 * '6' binding cleared and the row removed, 1 otherwise, and 0 when the item is not held.
	 */
	public int useItem(int id) {
		int i = 0;
		for (i = 0; i < inventory.length; i++) {
			if ((inventory[i][0] & 0xffff) == 0) {
				continue;
			}
			if (inventory[i][0] >> 16 == id) {
				break;
			}
		}
		// i==length表示没有物体
		if (i == inventory.length) {
			return 0;
		}
		if ((inventory[i][0] & 0xffff) > 0) {
			inventory[i][0]--;
			stateBits |= 0x01 << 4;
			stateTimer = 0;
			statusTimers &= ~0xffff;
			statusTimers |= 150;

			hpPerTick = skills[0].getHealPerTick(inventory[i][0] >> 16);

			if ((inventory[i][0] & 0xffff) == 0) {
				// 同时删除快捷键
				if (inventory[i][0] >> 16 == (hotkeys[5] & 0xffff)) {
					hotkeys[5] = 0;
				}
				removeItem(inventory[i][0] >> 16, 0);
				return 2;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the type of the skill bound to the key (high half of hotkeys[i]), or -1 when the key
	 * is not bound or energy is below that skill's energy cost.
	 */
	public int skillTypeForKey(int key) {
		// 如果类型为-1，表示无效
		int type = -1;
		for (int i = 0; i < hotkeys.length; i++) {
			if ((hotkeys[i] >> 16) != key) {
				continue;
			}
			// The low half indexes skills, and the cost comes from the skill of the same type.
			type = skills[hotkeys[i] & 0xffff].type;
			if (energy < skills[indexOfSkill(type)].energyCost) {
				type = -1;
			}
			break;
		}
		return type;
	}

	/**
	 * Runs per-frame timers. Tamed sprites only count damageTimer. The hero loses 2 energy on tick
	 * 9 while idle. Bit 2 and poison run on animTick, with poison dealing the player's
	 * skills[1].damage every 10 frames and restoring the normal image at the end. Healing runs
	 * before bit 1, so bit 1's timer waits while healing. A sprite at 0 HP or less goes to mode
	 * -1.
	 */
	public void update(Monster player, int tick, Monster[] monsters,
			MainGameCanvas canvas) {
		if (damageTimer < 10) {
			damageTimer++;
		}
		if (spriteKind >= 100) {
			return;
		}

		if (spriteKind == 0 && mode == 0 && tick == 9) {
			energy -= 2;
		}
		if (energy < 0) {
			energy = 0;
		}
		if ((stateBits & 4) == 4) {
			animTick++;
			if (animTick == statusTimers >> 16) {
				animTick = 0;
				stateBits &= ~4;
			}
		} else if ((stateBits & 0x01) == 0x01) {
			animTick++;
			if (animTick % 10 == 0) {
				hp -= player.skills[1].damage;
				lastDamage = player.skills[1].damage;
				damageTimer = 0;
			}
			if (animTick == statusTimers >> 16) {
				stateBits &= ~(0x01);
				animTick = 0;
				content = canvas.spriteImages[spriteKind - 1];
			}

		}
		if ((stateBits & (0x01 << 4)) == (0x01 << 4)) {

			stateTimer++;
			if (stateTimer % 10 == 0) {
				hp += hpPerTick;
				if (hp > getMaxHp()) {
					hp = getMaxHp();
				}
			}
			// Healing also stops early once HP is full.
			if (stateTimer == (statusTimers & 0x00FFFF) || hp == getMaxHp()) {
				stateTimer = 0;
				stateBits &= ~(0x01 << 4);
			}

		} else if ((stateBits & 0x02) == (0x02)) {
			if (stepCount == 0) {
			}
			stateTimer++;
			if (stateTimer == (statusTimers & 0x00FFFF)) {
				stateBits &= ~0x02;
				stateTimer = 0;
			}
		}
		// While bit 3 is set, every tenth frame (tick 9) costs 5 energy and repeats skill 5.
		if ((stateBits & (0x01 << 3)) == (0x01 << 3)) {
			if (tick == 9) {
				energy -= 5;
				if (energy <= 0) {
					stateBits &= ~(0x01 << 3);
				} else {
					player.useSkill(5, monsters, false, canvas);
				}
			}
		}
		if (hp <= 0 && mode > -1) {
			mode = -1;
		}
	}

	/**
	 * Applies a skill to every monster in its area. When checked, it first needs enough energy,
	 * which is spent only if the skill level is above 0. Skill 3 also needs item 501 and no
	 * current ally, and it uses one 501. Sprites of kind 50 or more, which are objects and tamed
	 * monsters, are skipped.
	 */
	public void useSkill(int skillIndex, Monster[] monsters, boolean checked,
			MainGameCanvas canvas) {
		if (checked) {
			if (energy - skills[skillIndex].energyCost < 0) {
				return;
			}

			if (skills[skillIndex].level > 0) {
				energy -= skills[skillIndex].energyCost;
			}
			if (skillIndex == 3) {
				int index = -1;
				for (int i = 0; i < inventory.length; i++) {
					if (inventory[i][0] >> 16 == 501) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					return;
				} else {
					if (MainGameCanvas.allyIndex >= 0) {
						return;
					}
					inventory[index][0]--;
					if ((inventory[index][0] & 0xffff) <= 0) {
						removeItem(inventory[index][0] >> 16, 0);
					}
				}
			}

		}

		// Maps moveDir to an offset: up -1, down +1, left -2, right +2. Example: -3 gives -(-1 +
		// -1) * (-2 + 1) = -2.
		int facingOffset = -(this.moveDir % 2 + moveDir / 2)
				* (moveDir % 2 * 2 + 1);
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i] == null) {
				continue;
			}
			if (monsters[i].spriteKind >= 50) {
				continue;
			}
			// A radius of 0 means the skill hits only the adjacent tile in front. Otherwise it is
			// a square pixel radius.
			if (skills[skillIndex].radius == 0) {
				// Left and right compare posX one tile ahead (offset / 2 * 24) within a row. Up
				// and down compare posY one tile ahead within a column.
				if ((this.posX + facingOffset / 2 * 24 == monsters[i].posX
						&& Math.abs(this.posY - monsters[i].posY) < 24 && Math
						.abs(facingOffset) == 2)
						|| ((this.posY + facingOffset * 24) == monsters[i].posY
								&& Math.abs(this.posX - monsters[i].posX) < 24 && Math
								.abs(facingOffset) == 1)) {
					applySkill(skillIndex, monsters[i], i, canvas);
				}
			} else {
				// 带范围的技能
				if (Math.abs(monsters[i].posX - this.posX) < skills[skillIndex].radius
						&& Math.abs(monsters[i].posY - this.posY) < skills[skillIndex].radius) {
					applySkill(skillIndex, monsters[i], i, canvas);
				}
			}

		}

	}

	/**
	 * monsterIndex is the monster's index in the array. A successful tame stores it as
	 * MainGameCanvas.allyIndex.
	 */
	private void applySkill(int skillIndex, Monster m, int monsterIndex,
			MainGameCanvas canvas) {
		int percent = 0;
		switch (skillIndex) {
		case 0:
			m.lastDamage = attackWithSkill(m, skills[skillIndex].damage);
			m.damageTimer = 0;
			break;
		case 1:
			// 毒
			m.statusTimers = m.statusTimers & 0xffff;
			m.statusTimers = skills[skillIndex].poisonTime << 16 | m.statusTimers;
			m.stateBits |= 0x01;
			m.animTick = 0;
			m.hp -= skills[skillIndex].damage;
			m.content = canvas.spritePoisonImages[m.spriteKind - 1];
			break;
		case 2:
			m.hp -= skills[skillIndex].damage;
			m.lastDamage = skills[skillIndex].damage;
			m.damageTimer = 0;
			break;
		case 3:
			percent = 0;

			// Taming only works on levels up to 10 per skill level. The chance is 100 at or below
			// 20% HP, else 120 minus the HP percent, less 10 per level above the hero. Example: at
			// 50% HP, 70 against a roll of 0 to 100.
			if (m.level <= skills[3].level * 10) {
				if (m.hp <= (m.getLevelHp(m.level) * 20) / 100) {
					percent = 100;
				} else {
					percent = 120 - m.hp * 100 / (m.getLevelHp(m.level));
				}
				if (m.level > this.level) {
					percent -= (m.level - this.level) * 10;
				}
			}
			// 自己人
			if (m.mode >= 0 && percent >= (Math.abs(random.nextInt() % 101))) {
				m.spriteKind = m.spriteKind + 100;
				m.hp = (m.getLevelHp(m.level) * 20) / 100;
				MainGameCanvas.allyIndex = monsterIndex;
				// Keeps bits 4 to 7 and clears the lower status bits, including poison.
				m.stateBits = m.stateBits & 0xf0;
				m.content = null;
				m.content = canvas.spriteImages[m.spriteKind - 100 - 1];
				damageTimer = 10;
			}
			break;
		case 4:
			m.lastDamage = attackWithSkill(m, skills[skillIndex].damage);
			// Skills 4 and 5 add level * 10 damage against their own lists of kinds.
			if (m.spriteKind == 3 || (m.spriteKind >= 5 && m.spriteKind <= 9)) {
				m.hp -= (skills[skillIndex].level * 10);
				m.lastDamage += (skills[skillIndex].level * 10);
			}
			m.damageTimer = 0;
			break;
		case 5:
			m.lastDamage = attackWithSkill(m, skills[skillIndex].damage);
			if (m.spriteKind == 4 || (m.spriteKind >= 1 && m.spriteKind <= 2)
					|| (m.spriteKind >= 10 && m.spriteKind <= 12)) {
				m.hp -= (skills[skillIndex].level * 10);
				m.lastDamage += (skills[skillIndex].level * 10);
			}
			m.damageTimer = 0;
			break;
		}
		if (m.hp <= 0 && m.mode > -1) {
			m.mode = -1;
		}
	}

	/**
	 * Resets level, energy, state and mode. The hero gets empty equipment before getMaxHp reads
	 * it, a 30-row inventory with 10 of item 1 and one each of 101, 201 and 301, skills of types 1
	 * to 7, and 300 gold. A monster gets getLevelHp and randomGold.
	 */
	public void setLevel(int _level, boolean hero) {
		level = _level;
		energy = 0;
		stateBits = 0x00;
		mode = 0;
		weaponFlags = 0x81;
		if (hero) {
			exp = 0;
			equipment = new int[3][2];
			hp = getMaxHp();
			inventory = new int[30][2];
			addItem(new int[] { 0x01 << 16 | 10, 0 });
			addItem(new int[] { 101 << 16 | 1, 0 });
			addItem(new int[] { 201 << 16 | 1, 0 });
			addItem(new int[] { 301 << 16 | 1, 0 });

			skills = new Skill[7];
			hotkeys = new int[6];

			// 初始化技能
			skills[0] = new Skill(1);
			skills[1] = new Skill(2);
			skills[2] = new Skill(3);
			skills[3] = new Skill(4);
			skills[4] = new Skill(5);
			skills[5] = new Skill(6);
			skills[6] = new Skill(7);

			gold = 300;
		} else {
			hp = this.getLevelHp(_level);
			gold = randomGold();
		}
	}

	/**
	 * Adds an item to the inventory: stacks it onto the same item or puts it
	 * into the first free slot. Items with ids 100-400 never stack.
	 * 
	 * @return 0 when added, 1 when the stack is full, 2 when no slot is free
	 */
	public int addItem(int[] item) {
		int result = 0;
		for (int i = 0; i < inventory.length; i++) {
			// A row is skipped when it holds a non-stacking id, is empty or holds another id, and
			// an empty row takes the item at once. Because removeItem keeps rows packed, free rows
			// sit after all stacks.
			if ((inventory[i][0] >> 16 >= 100 && inventory[i][0] >> 16 <= 400)
					|| inventory[i][0] >> 16 == 0
					|| item[0] >> 16 != inventory[i][0] >> 16) {
				if (inventory[i][0] >> 16 == 0) {
					for (int j = 0; j < item.length; j++) {
						inventory[i][j] = item[j];
					}
					return 0;
				}
				result = 2;// 没有找到空格
				continue;
			}
			// 不能超过100个相同的道具
			if ((inventory[i][0] & 0xffff) < 100) {
				inventory[i][0] += (item[0] & 0xffff);
				result = 0;
			} else {
				result = 1;// 提示
			}
			break;
		}

		return result;
	}

	/**
	 * Clears the first row with this id (any row when pos is 0, otherwise only row pos), then
	 * shifts every later row up one and zeroes the last row.
	 */
	public void removeItem(int id, int pos) {
		// 移动其位置,先删除，再移动
		int slot = 0;
		try {
			for (int j = 0; j < inventory.length; j++) {
				slot = j;
				if (inventory[j][0] >> 16 == id) {

					if (pos == 0 || pos == j) {
						for (int k = 0; k < inventory[j].length; k++) {
							inventory[j][k] = 0;
						}
						break;
					}
				}
			}

			for (int i = slot; i < (inventory.length - 1); i++) {
				for (int j = 0; j < inventory[i].length; j++) {
					inventory[i][j] = inventory[i + 1][j];
				}
			}
			for (int i = 0; i < inventory[0].length; i++) {
				inventory[inventory.length - 1][i] = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the index of the first skill of this type, or -1 when there are no skills or none
	 * match.
	 */
	public int indexOfSkill(int type) {
		if (skills != null) {
			for (int i = 0; i < this.skills.length; i++) {
				if (skills[i].type == type) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * At each tile boundary a monster picks one of -1 to -4 at random. The shift clears the sign
	 * bit so the modulus is non-negative. The hero keeps its direction.
	 */
	public int chooseDirection() {

		if (spriteKind > 0 && stepCount == 0) {
			int index = (random.nextInt() << 1) >>> 1;
			index = -(index % 4 + 1);
			moveDir = index;
		}

		return moveDir;
	}

	/**
	 * With object set, moving right adds 24 so a left-edge position probes the next tile.
	 */
	public int getTargetX(int direction, int step, boolean object) {
		int x = posX;
		if (direction == -3) {
			x -= step;
		} else if (direction == -4) {
			if (object) {
				x += step + 24;
			} else {
				x += step;
			}
		}
		return x;
	}

	public int getTargetY(int direction, int step, boolean object) {
		int y = posY;
		if (direction == -2) {
			y += step;
		} else if (direction == -1) {
			if (object) {
				// With object set, moving up subtracts 23 more to reach the row above. Example:
				// posY 47, step 8 gives 16, row 0.
				y += (0 - 24 + 1) - step;
			} else {
				y += 0 - step;
			}
		}
		return y;
	}

	/**
	 * Tests whether a point lies within the leash area of sprite id. spriteData has 6 bytes per
	 * sprite, with the tile x and y at offsets 1 and 2. The area is 5 tiles, or the whole map for
	 * tamed monsters.
	 */
	public boolean isInRange(int x, int y, int id) {
		int width, height;
		if (spriteKind > 100) {
			width = map.mapWidth / 24;
			height = map.mapHeight / 24;
		} else {
			width = 5;
			height = 5;
		}

		// Example: anchor tile (2, 3) allows x from 48 to 168 for an untamed monster.
		byte x1 = map.spriteData[id * 6 + 1], y1 = map.spriteData[id * 6 + 2];
		boolean result = x - x1 * 24 <= width * 24 && x - x1 * 24 >= 0
				&& y - y1 * 24 - 1 <= height * 24 && y - y1 * 24 - 1 >= 0;
		return result;
	}

	/**
	 * Movement cost for path choice. 0 is free, 1 means an attack target and 14 means blocked.
	 * currentPos -1 is the hero. The tamed monster (allyIndex) treats the hero as blocked. Other
	 * monsters must stay in their gate's range.
	 */
	public int getTileCost(int index, int currentPos) {
		int x = getTargetX(index, moveSpeed, true);
		int y = getTargetY(index, moveSpeed, true);
		byte id = map.tileAt(x, y, true);
		// Terrain is read from the base layer and sprites from the overlay.
		if (map.tileAt(x, y, false) >= 14) {
			return 14;// 不可以行走怪物边界
		}

		if (currentPos == -1) {// 主角
			if (id == -10) {
				return 0;
			}
			if (id == MainGameCanvas.allyIndex && MainGameCanvas.allyIndex >= 0) { // 同伴
				return 14;
			}
			return 1;
		} else if (currentPos == MainGameCanvas.allyIndex) { // 同伴
			if (id == -1) {
				return 14;
			} else {
				if (id == -10) {
					return 0;
				} else {
					return 1;
				}
			}

		}
		if (id == -10) { // 悬空
			if (isInRange(x, y, currentPos)) {
				return 0;
			}
			// 出了可移动范围
			return 14;
		} else { // 有对象
			if (id == -1 || id == MainGameCanvas.allyIndex) {
				return 1;
			}
			return 14;
		}
	}

	/**
	 * 3 * level plus 0 to 2 * level - 1. Example: level 5 gives 15 to 24.
	 */
	public int randomGold() {
		return 3 * level + Math.abs(random.nextInt() % (level * 2));
	}

	/**
	 * Level * 10 plus the cost values of the armor and shoes slots. When both belong to the same
	 * group of five ids, ((id - 1) % 100) / 5, it rises by 30%. Example: 112 and 214 are both
	 * group 2.
	 */
	public int getDefense() {
		int out = level * 10;
		if (equipment[1][0] != 0) { // 盔甲
			out = out + skills[0].getCost(equipment[1][0] >> 16);
		}
		if (equipment[2][0] != 0) { // 鞋子
			out = out + skills[0].getCost(equipment[2][0] >> 16);
		}
		// 相同属性加成
		if (equipment[1][0] != 0 && equipment[2][0] != 0
				&& ((equipment[1][0] >> 16) - 1) % 100 / 5 == ((equipment[2][0] >> 16) - 1)
						% 100 / 5) {
			out = out * 130 / 100;
		}
		return out;
	}

	/**
	 * 30 + 10 (L - 1) + L (L - 1) / 2. Example: level 5 gives 30 + 40 + 10 = 80.
	 */
	public int getLevelHp(int level) {
		return 30 + (level - 1) * 10
				+ (1 + ((level - 1)))
				* (level - 1) / 2;
	}

	/**
	 * (30 + 12L + 50 * flags[2]) scaled by 100 plus twice each HP byte, as a percent. Example:
	 * level 5 with no bonuses and flags[2] 0 gives 90.
	 */
	public int getMaxHp() {
		int result = 0;
		result = (30 + (level * 12) + MainGameCanvas.flags[2]
				* 50)
				* ((equipment[0][1] >> 16 & 0xff) * 2
						+ (equipment[1][1] >> 16 & 0xff) * 2
						+ (equipment[2][1] >> 16 & 0xff) * 2 + 100) / 100;
		return result;
	}

	/**
	 * level + 2 plus the weapon's value, raised 30% when all three items share a five-id group.
	 */
	public int getMaxAttack() {
		int out = level - 1 + 3;
		// 武器
		if (equipment[0][0] != 0) {
			out = out + skills[0].getMaxAttack(equipment[0][0] >> 16);
		}
		if (equipment[0][0] != 0 && equipment[1][0] != 0 && equipment[2][0] != 0
				&& (((equipment[0][0] >> 16) - 1) % 100 / 5) == (((equipment[1][0] >> 16) - 1)
						% 100 / 5)
				&& ((((equipment[2][0] >> 16) - 1) % 100 / 5) == (((equipment[0][0] >> 16) - 1)
						% 100 / 5))) {
			out = out * 130 / 100;
		}
		return out;
	}

	/**
	 * (level - 1) / 2 + 1 plus the weapon's value, with the same 30% set bonus.
	 */
	public int getMinAttack() {
		int out = (level - 1) / 2 + 1;
		// 武器
		if (equipment[0][0] != 0) {
			out = out + skills[0].getMinAttack(equipment[0][0] >> 16);
		}
		if (equipment[0][0] != 0 && equipment[1][0] != 0 && equipment[2][0] != 0
				&& (((equipment[0][0] >> 16) - 1) % 100 / 5) == (((equipment[1][0] >> 16) - 1)
						% 100 / 5)
				&& ((((equipment[2][0] >> 16) - 1) % 100 / 5) == (((equipment[0][0] >> 16) - 1)
						% 100 / 5))) {
			out = out * 130 / 100;
		}
		return out;
	}

	/**
	 * Example: level 4 needs (4 + 3) * 10 = 70, and from level 13 it is 15 times the table value.
	 */
	public int getExpNeeded() {
		int out;
		if (level <= 12) {
			out = (level + 3) * getExpTable(level);
		} else {
			out = 15 * getExpTable(level);
		}

		return out;
	}

	/**
	 * Levels 1 to 4 give 3, 5, 7 and 10. Odd levels from 5 give 3 + (level / 2 + 3) * (level / 2),
	 * so 5 gives 13 and 7 gives 21. Even levels give 6 gives 17. Levels below 1 give 0.
	 */
	public int getExpTable(int level) {
		int out = 0;
		if (level >= 1 && level <= 3) {
			out = 3 + (level - 1) * 2;
		} else if (level == 4) {
			out = 10;
		} else if (level >= 5) {
			if (level % 2 == 0) {
				out = 3 + (2 + (level / 2)) * ((level - 1) / 2) + level / 2
						+ 1;
			} else {
				out = 3 + (2 + ((level / 2) + 1)) * (level / 2);
			}
		}
		return out;
	}

	public int getLevelDefense() {

		return level * 12;
	}

	/**
	 * Kinds not covered here, such as 50 or 68 to 100, keep 24 x 28.
	 */
	public int getFrameWidth() {
		int w = 24;
		if (spriteKind >= 51 && spriteKind <= 66 && spriteKind != 59) {
			w = frameSizes[14][0];
		} else if (spriteKind == 59) {
			w = frameSizes[15][0];
		} else if (spriteKind == 67) {
			w = frameSizes[13][0];
		} else if (spriteKind < 50) {
			w = frameSizes[spriteKind][0];
		} else if (spriteKind > 100) {
			w = frameSizes[spriteKind - 100][0];
		}
		return w;
	}

	public int getFrameHeight() {
		int h = 28;
		if (spriteKind >= 51 && spriteKind <= 66 && spriteKind != 59) {
			h = frameSizes[14][1];
		} else if (spriteKind == 59) {
			h = frameSizes[15][1];
		} else if (spriteKind == 67) {
			h = frameSizes[13][1];
		} else if (spriteKind < 50) {
			h = frameSizes[spriteKind][1];
		} else if (spriteKind > 100) {
			h = frameSizes[spriteKind - 100][1];
		}
		return h;
	}

	/**
	 * Top pixel row of the frame. Example: the hero (height 28) at posY 47 draws from row 20.
	 */
	public int getDrawY() {
		int h = 28;
		int y = posY;
		if (spriteKind >= 51 && spriteKind <= 66 && spriteKind != 59) {
			h = frameSizes[14][1];
		} else if (spriteKind == 59) {
			h = frameSizes[15][1];
		} else if (spriteKind == 67) {
			h = frameSizes[13][1];
		} else if (spriteKind < 50) {
			h = frameSizes[spriteKind][1];
		} else if (spriteKind > 100) {
			h = frameSizes[spriteKind - 100][1];
		}
		y = posY - h + 1;
		return y;
	}

	/**
	 * Returns 1 when other is the hero and this sprite is tamed, or when other is the hero or a
	 * tamed sprite within 48 pixels across and under 48 pixels down. Otherwise it returns 0.
	 */
	public int canSee(int index, Monster other) {
		boolean can = false;

		if (other.spriteKind == 0) {
			if (spriteKind > 100) {
				can = true;   
			} else {
				if (Math.abs(other.posX - posX) <= 48
					&& Math.abs(other.posY - posY) < 48) {
				can = true;
				}
			}
		} else if (other.spriteKind > 100) {
			if (Math.abs(other.posX - posX) <= 48
					&& Math.abs(other.posY - posY) < 48) {
				can = true;
			}
		}
		return can ? 1 : 0;
	}

	// marks the target of a skill: the tile in front, or the first monster in the 3x3 area around
	private void markSkillTarget(int type) {
		if (type < 3) {
			int x = getTargetX(moveDir, 8, true);
			int y = getTargetY(moveDir, 8, true);
			byte id = map.tileAt(x, y, true);
			if (id > -1) {
				map.targetBar = 0x100000
						| id;
			}
		} else if (type < 5) {
			// From an aligned tile, 8 pixels left and 31 up lands in the tile up and to the left,
			// so the loop covers the 3x3 tiles around the sprite, row by row.
			int x = getTargetX(-3, 8, true);
			int y = getTargetY(-1, 8, true);
			for (int i1 = 0; i1 < 3; i1++) {
				for (int i2 = 0; i2 < 3; i2++) {
					byte id = map.tileAt(x + i2 * 24,
							y + i1 * 24, true);
					if (id > -1 && id < 50) {
						map.targetBar = 0x100000 | id;
						return;
					}
				}
			}
		}
	}

	/**
	 * Draws the current skill's animation from effectImage, from its third frame on. Array x holds
	 * column edges in that sheet, so x[k + 1] - x[k] is a frame width. segment is |facing offset +
	 * 1|: up 0, left 1, down 2, right 3. Modes 6 and 9 draw nothing here.
	 */
	protected void drawSkillEffect(Graphics g, MainGameCanvas main) {
		int index = 0, segment = 0;
		// x[i],i从[0,x.length-1]
		// id 0:0-20, 1:20-40, 2:40-55, 3:55-90, 4:90-125, 5:125-166
		// 6:166-188 7:188-208 8:208-232 9:232-239 10:239-262
		int[] x = { 0, 20, 40, 55, 90, 125, 166, 188, 208, 232, 239, 262 };
		if (stepCount < 2) {
			return;
		}
		if (mode < 3) {
			return;
		}
		segment = ((-(moveDir % 2 + moveDir / 2) * (moveDir % 2 * 2 + 1) + 1));
		segment = Math.abs(segment);
		switch (mode) {
		case 3:
			index = 0;
			int x1 = getTargetX(moveDir, 12, true) / 24 * 24 + 12 - map.scrollX;
			int y = getTargetY(moveDir, 12, true) / 24 * 24 + 12 - map.scrollY;
			for (int i = -1; i < 2; i++) {
				for (int j = -1; j < 2; j++) {
					boolean current = false;
					// The number of cells grows with skills[0].level. Example: level 2 draws cells
					// 0, 1 and 8 of the nine.
					if (index <= skills[0].level / 2) {
						current = true;
					} else if (index + (skills[0].level - skills[0].level / 2) >= 9) {
						current = true;
					}
					index++;
					if (current) {
						int height = 0;
						height = clipHeight(y + (i * 24 / 2) + i * 4
								- (stepCount - 1) * i * 4 - 32, 32);
						// Each piece moves outward 2 pixels across and 4 down per frame, and
						// stepCount parity alternates two 20-pixel frames.
						g.setClip(x1 + (j * 24 / 2) - (stepCount - 1) * j * 2
								- 6, y + (i * 24 / 2) + i * 4 - (stepCount - 1)
								* i * 4 - 32, 20, height);
						g.drawImage(effectImage, x1 + (j * 24 / 2)
								- (stepCount - 1) * j * 2
								- 6- ((0+ stepCount % 2) * 20), y
								+ (i * 24 / 2) + i * 4 - (stepCount - 1) * i
								* 4, Graphics.LEFT | Graphics.VCENTER);
					}
				}
			}
			break;
		case 4:
			index = 2;
			y = posY;
			y -= 24 / 2;
			y -= map.scrollY;
			x1 = posX;
			x1 += 24 / 2;
			x1 -= map.scrollX;

			int width = x[index + 1] - x[index];
			int height = x[index + 1] - x[index];
			// The bolt moves 3 pixels per frame along the facing line.
			if (segment == 0 || segment == 2) {
				x1 -= width >> 1;
				y += (segment - 1) * 3 * (stepCount - 2) + (segment - 2) * 8;
			} else if (segment == 1 || segment == 3) {
				x1 += (segment - 2) * 3 * (stepCount - 2) + (segment - 3) * 3;
				y -= height >> 1;
			}
			g.setClip(x1, y, width, clipHeight(y, 32));
			g.drawImage(effectImage, x1 - x[index], y, Graphics.TOP
					| Graphics.LEFT);

			break;
		case 5:
			index = 3;
			// A 6-frame cycle of three 2-frame patterns, each placing four copies around the
			// sprite. Parity switches between the columns at x[3] and x[4].
			if (((stepCount - 2) % 6 < 2)) {
				for (int i = 0; i < 4; i++) {
					x1 = posX - map.scrollX;
					y = posY - map.scrollY;
					if (i == 0 || i == 2) {
						y += (i - 1) * 24;
					} else if (i == 1 || i == 3) {
						x1 += (i - 2) * 24;
					}
					width = x[index + 1] - x[index];
					g.setClip(x1 - ((width - 24) >> 1), y - 32, width,
							clipHeight(y - 32, 32));
					g.drawImage(effectImage, x1 - x[index + ((stepCount - 2) % 2)]
							- ((width - 24) >> 1), y, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else if ((stepCount - 2) % 6 < 4) { // 中
				for (int i = 0; i < 4; i++) {
					x1 = posX - map.scrollX;
					y = posY - map.scrollY;
					int line = 4;
					if (i == 0) {
						y -= line * 2;
						x1 -= line * 5;
					} else if (i == 2) {
						y += line * 2;
						x1 += line * 5;
					} else if (i == 1) {
						x1 -= line * 2;
						y += line * 5;
					} else if (i == 3) {
						x1 += line * 2;
						y -= line * 5;
					}
					width = x[index + 1] - x[index];
					g.setClip(x1 - ((width - 24) >> 1), y - 32, width,
							clipHeight(y - 32, 32));
					g.drawImage(effectImage, x1 - x[index + ((stepCount - 2) % 2)]
							- ((width - 24) >> 1), y, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else { // 小
				for (int i = 0; i < 4; i++) {
					x1 = posX - map.scrollX;
					y = posY - map.scrollY;
					int line = 4;
					if (i == 0) {
						x1 -= line * 2;
						y -= line * 5;
					} else if (i == 2) {
						x1 += line * 2;
						y += line * 5;
					} else if (i == 1) {
						x1 -= line * 5;
						y += line * 2;
					} else if (i == 3) {
						x1 += line * 5;
						y -= line * 2;
					}
					width = x[index + 1] - x[index];
					g.setClip(x1 - ((width - 24) >> 1), y - 32, width,
							clipHeight(y - 32, 32));
					g.drawImage(effectImage, x1 - x[index + ((stepCount - 2) % 2)]
							- ((width - 24) >> 1), y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			break;
		case 7:
			index = 6;
			x1 = getTargetX(moveDir, 12, true) / 24 * 24 + 12 - map.scrollX;
			y = getTargetY(moveDir, 12, true) / 24 * 24 + 12 - map.scrollY;

			int x2 = x1, y2 = y;
			if (segment == 0) {
				x2 -= 24 / 2;
				y2 += 24 / 2;
			} else if (segment == 1) {
				y2 += 24;
			} else if (segment == 2) {
				x2 -= 24 / 2;
				y2 += 24 / 2;
			} else if (segment == 3) {
				x2 -= 24;
				y2 += 24;
			}

			// Column 6 slides 3 pixels a frame diagonally until frame 6, then column 7 shows until
			// frame 8, then column 8.
			if (stepCount < 6) {
				x2 = x2 + 14 - (stepCount - 2) * 3;
				y2 = y2 - 14 + (stepCount - 2) * 3;
				width = x[index + 1] - x[index];
				height = effectImage.getHeight();
				g.setClip(x2, y2 - height, width, clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - x[index], y2, Graphics.BOTTOM | Graphics.LEFT);
			} else if (stepCount < 8) {
				width = x[index + 2] - x[index + 1];
				height = effectImage.getHeight();
				g.setClip(x2, y2 - height, width, clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - x[index + 1], y2, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				width = x[index + 3] - x[index + 2];
				height = effectImage.getHeight();
				g.setClip(x2, y2 - height, width, clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - x[index + 2], y2, Graphics.BOTTOM | Graphics.LEFT);
			}
			break;
		case 8:
			index = 9;
			x1 = getTargetX(moveDir, 12, true) / 24 * 24 + 12 - map.scrollX;
			y = getTargetY(moveDir, 12, true) / 24 * 24 + 12 - map.scrollY;
			x2 = x1;
			y2 = y;
			if (segment == 0) {
				x2 -= 24 / 2;
				y2 += 24;
			} else if (segment == 1) {
				x2 -= 24 / 2;
				y2 += 24;
			} else if (segment == 2) {
				x2 -= 24 / 2;
				y2 += 24;
			} else if (segment == 3) {
				x2 -= 24 / 2;
				y2 += 24;
			}

			// Until frame 6, three copies of column 9 (centre, left and right, about one and a
			// half widths apart) fall 6 pixels a frame. After that column 10 is shown.
			if (stepCount < 6) {
				x2 = x2 +((0+24 / 2 / 2));
				y2 = y2 - 30 + (stepCount - 2) * 6;
				width = x[index + 1] - x[index];
				height = effectImage.getHeight();
				int offset = width + (width >> 1) - (stepCount);
				// 第一个图
				g.setClip(x2, y2 - height, width, clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - x[index], y2, Graphics.BOTTOM | Graphics.LEFT);
				// 向左
				g.setClip(x2 - offset, y2 - height, width,
						clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - offset - x[index], y2, Graphics.BOTTOM | Graphics.LEFT);
				// 向右
				g.setClip(x2 + offset, y2 - height, width,
						clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 + offset - x[index], y2, Graphics.BOTTOM | Graphics.LEFT);

			} else if (stepCount < 8) {
				index = 10;
				width = x[index + 1] - x[index + 0];
				height = effectImage.getHeight();
				g.setClip(x2, y2 - height, width, clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - x[index], y2, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				index = 10;
				width = x[index + 1] - x[index + 0];
				height = effectImage.getHeight();
				g.setClip(x2, y2 - height, width, clipHeight(y2 - height, 32));
				g.drawImage(effectImage, x2 - x[index], y2, Graphics.BOTTOM | Graphics.LEFT);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops a clip at the layer's bottom edge. Example: layer height 200, y 190 and image height
	 * 32 give 10.
	 */
	public int clipHeight(int y, int imgHeight) {
		if (y + imgHeight > this.height) {
			return this.height - y;
		}
		return imgHeight;
	}

}
