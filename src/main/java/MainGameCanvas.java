/*
 * Runs a whole tile-based action game on a full-screen MIDP canvas. The thread started by
 * startThread loops in run: under a shared lock it advances the current screen state, with
 * updateOpening and updateIntro for states 0 and 1 and updateGame for the rest, then repaints.
 * keyPressed calls processKey under the same lock, so key handling never interleaves with a frame
 * update. Each map's sprites are built from six-byte records in the map's spriteData, then chased,
 * wandered, drawn in y order and counted down to removal when they die. saveGame and loadGame move
 * the same fields, in the same order, through a record store as four-byte little-endian ints,
 * using the shared readPos cursor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import ixvetro.Nokia.Ctrl.Layer;
import ixvetro.Nokia.Ctrl.LayerManager;

/**
 * The int screenState drives the game, and setScreenState changes it. run calls the update for the
 * current state about every frameInterval milliseconds, and paint draws the layer stack with
 * renderScene on top.
 */
public class MainGameCanvas extends FullCanvas implements Runnable {
	private static final byte[][] byteTable = { { 19, 0, 45 }, { 20, 2, 45 } };

	public MainGameCanvas(TheMidlet midlet) {
		this.lock = null;
		// -255 means no key is held. keyReleased restores it, and tickTimer, getLastKey and
		// updateGame all read -255 as no key.
		keyCode = -255;
		keyTimer = 0;

		// Target length of one frame in milliseconds. run waits out whatever part of it the update
		// and repaint did not use, and tickTimer measures key repeat in frames of this length.
		frameInterval = 100;
		this.screenState = 0;
		animFrame = 0;
		fadeStep = 0;
		map = null;
		player = null;
		locationId = -1;
		heroImage = null;
		// One slot for each monster kind from 1 to 13, indexed as kind - 1. spriteOffsets holds 14
		// byte boundaries that bound these 13 images inside /csprite.png.
		spriteImages = new Image[13];
		spritePoisonImages = new Image[13];
		npcImage = null;
		bgImage = null;
		panelImage = null;
		effectImage = null;
		cellImage = null;
		// First layer order given to sprites. sortSpritesForDraw later switches the base between
		// 256 and 512.
		this.nextSpriteId = 256;
		tickCount = 0;
		menu = null;
		dialog = null;
		message = "";
		messageOffset = 0;
		selectedIndex = -1;
		this.storyStage = 0;
		this.pendingAction = 0;
		// Large enough that handleDialogResult cannot reach zero and advance the story before
		// startDialog sets the real count for a stage.
		this.tutorialCounter = 100;
		this.stepCounter = 0;
		this.lastSpriteIndex = -1;
		digitImage = null;
		redrawQuickBar = false;
		iconImage = null;
		titleImage = null;
		menuPending = true;
		// Two background tracks, /song0.mid and /song1.mid. MapLayer.mapMusic picks the index for
		// each map.
		this.bgms = new Skill[2];
		// -1 means no unmasking sequence is running. processKey and handlePlayerAction step it
		// through 0, 1 and then above 1.
		unmaskStep = -1;
		tickFlag = 0;
		// One row for each monster kind, indexed as kind - 1. patchPngChunk copies bytes from the
		// row three at a time into a PNG palette, reading as many bytes as the palette chunk's
		// length field says.
		this.spritePatches = (new byte[][] {
				{ 0, -2, 0, 0, 78, 0, 0, -16, 0, 0, 34, 0, 0, 119, 0, 0, 0, 0, 0, -81, 0, -1, -1, -1 },
				{ 0, 0, 0, 0, -81, 0, 0, -16, 0, 0, 55, 0, 0, 34, 0, 0, -48, 0, 0, -82, 0, -1, -1, -1 },
				{ 0, 0, 0, 0, 35, 0, 0, -2, 0, 0, -84, 0, 0, 60, 0, 0, 108, 0, 0, -35, 0, 0, -110, 0, 0, 116, 0, 0, -11,
						0, 0, 25, 0, 0, 62, 0, 0, 78, 0, 0, 115, 0, 0, 78, 0 },
				{ 0, 33, 0, 0, 0, 0, 0, -118, 0, 0, 100, 0, 0, -64, 0, 0, 82, 0, 0, -20, 0, 0, -82, 0, -1, -1, -1 },
				{ 0, 116, 0, 0, 0, 0, 0, -50, 0, 0, 73, 0, 0, -11, 0, 0, 17, 0, 0, 55, 0, 0, -2, 0, 0, -82, 0, -1, -1,
						-1 },
				{ 0, -119, 0, 0, 0, 0, 0, 48, 0, 0, 119, 0, 0, -48, 0, 0, 25, 0, -1, -1, -1 },
				{ 0, 85, 0, 0, 0, 0, 0, -83, 0, 0, -34, 0, 0, -95, 0, 0, 30, 0, 0, -125, 0, 0, -43, 0, 0, -94, 0, 0, 92,
						0, -1, -1, -1 },
				{ 0, 0, 0, 0, 102, 0, 0, -110, 0, 0, 60, 0, 0, -68, 0, 0, 78, 0, -1, -1, -1 },
				{ 0, 0, 0, 0, 79, 0, 0, 40, 0, 0, 115, 0, 0, -41, 0, 1, -106, 1, 0, 78, 0, -1, -1, -1 },
				{ 0, 0, 0, 0, 65, 0, 0, 119, 0, 0, 48, 0, 0, -64, 0, 0, -110, 0, 0, 60, 0, 0, -2, 0, -1, -1, -1 },
				{ 0, 0, 0, 0, -98, 0, 0, -41, 0, 0, 65, 0, 0, -5, 0, 0, 79, 0, 0, -86, 0, 0, -2, 0, 0, -2, 0 },
				{ 0, 0, 0, 0, -95, 0, 0, 55, 0, 0, 76, 0, 0, -41, 0, 0, 25, 0, 0, -73, 0, 0, 108, 0, 0, -22, 0, 0, 65, 0,
						0, -2, 0, 0, 95, 0, 0, 8, 0, 0, -2, 0 },
				{ 0, 0, 0, 0, 110, 0, 0, -93, 0, 0, 19, 0, 0, 43, 0, 0, -3, 0, 0, -82, 0, 0, -42, 0, 0, 66, 0, 0, -2, 0,
						0, -2, 0 } });

		// lock is created here but the thread is not started, so startThread must come after
		// construction, once lock and the other fields exist.
		screenManager = new LayerManager();
		gameThread = new Thread(this);
		lock = new Object();
		// setScreenState(0) also sets animFrame to 0. updateOpening does nothing on frame 0 and
		// builds its layers on frame 1.
		this.setScreenState(0);
		this.keyRepeatDelay = 300;
		this.midlet = midlet;
		// Static, so every object that reads MainGameCanvas.screenWidth and screenHeight sees the
		// size of the last canvas built.
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Each image is the slice of /M.png between two neighbouring imageOffsets entries. The
		// digit image, for example, is bytes 7938 to 8060, which is 122 bytes.
		this.digitImage = this.loadImage("/M.png", imageOffsets[3], imageOffsets[4]);
		this.iconImage = this.loadImage("/M.png", imageOffsets[5], imageOffsets[6]);
		this.titleImage = this.loadImage("/M.png", imageOffsets[7], imageOffsets[8]);
		// Start and end are both 0, so loadImage takes its whole-resource path and calls
		// Image.createImage on the resource name.
		this.highlightImage = this.loadImage("/yun.png", 0, 0);
		for (int i = 0; i < this.bgms.length; i++) {
			this.bgms[i] = new Skill("/song" + i + ".mid", "audio/midi");
			this.bgms[i].volume = 70;
			this.bgms[i].loaded = true;
		}
	}

	/**
	 * Builds the monster for record index. Byte 0 of the record is its kind, and byte 3 is passed
	 * to the Monster constructor. The normal image and the recoloured image for that kind load
	 * once and are then shared by every sprite of the kind. If anything throws, the slot stays
	 * null and spawnSprites skips it.
	 */
	private void loadSprite(int index) {
		try {
			byte kind = this.map.spriteData[index * 6];
			if (this.spriteImages[kind - 1] == null) {
				// For kind 1 this reads bytes 0 to 979 of /csprite.png. For kind 13 it reads bytes
				// 10924 to 13022.
				this.spriteImages[kind - 1] = this.loadImage("/csprite.png", spriteOffsets[kind - 1],
						spriteOffsets[kind]);
				if (this.spritePoisonImages[kind - 1] == null) {
					// The kind is passed on so that patchPngChunk picks palette row kind - 1.
					this.spritePoisonImages[kind - 1] = this.loadImageSlice("/csprite.png", 0,
							spriteOffsets[kind - 1], spriteOffsets[kind], kind);
				}
			}
			// The post-increment gives every sprite its own layer order, which is later passed to
			// screenManager.remove and setOrder.
			this.sprites[index] = new Monster(kind, this.nextSpriteId++, this.map, this.spriteImages[kind - 1],
					false, this.map.spriteData[index * 6 + 3]);
			this.sprites[index].effectImage = this.player.effectImage;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a little-endian int at readPos and moves readPos on by 4. writeInt uses the same
	 * cursor, so readPos must point at the start of the record before a full save or load
	 * sequence.
	 */
	public int readInt(byte[] data) {
		int value = 0;

		for (int i = 0; i < 4; ++i) {
			int b;
			// Java bytes are signed. Adding 256 turns -128..-1 into 128..255, so each byte adds
			// only its own 8 bits. For example, -1 becomes 255.
			if (data[i + this.readPos] < 0) {
				b = 256 + data[i + this.readPos];
			} else {
				b = data[i + this.readPos];
			}

			// The top byte shifts by 24, so a negative value written by writeInt comes back
			// intact. Bytes FE FF FF FF give 254 + 255<<8 + 255<<16 + 255<<24, which is -2.
			value += b << i * 8;
		}

		this.readPos += 4;
		return value;
	}

	/**
	 * Picks a step toward the player along the axis with the larger gap, falling back to the other
	 * axis when getTileCost returns 14, which the code treats as blocked. It then tries up to nine
	 * chooseDirection picks. It returns 57 if every try is blocked.
	 */
	private int findStepDirection(int index) {
		// Direction codes follow the player: -4 when the player is at the same or a larger x, -3
		// when at a smaller x, and -2 or -1 the same way for y.
		int dir;
		// Equal gaps take the vertical branch. For a sprite at (48,48) and the player at (96,72),
		// dx is 48 and dy is 24, so -4 is tried first.
		if (Math.abs(this.sprites[index].posX - this.player.posX) > Math
				.abs(this.sprites[index].posY - this.player.posY)) {
			if (this.player.posX >= this.sprites[index].posX) {
				dir = -4;
			} else {
				dir = -3;
			}

			if (this.sprites[index].getTileCost(dir, index) == 14) {
				if (this.player.posY >= this.sprites[index].posY) {
					dir = -2;
				} else {
					dir = -1;
				}
			}
		} else {
			if (this.player.posY >= this.sprites[index].posY) {
				dir = -2;
			} else {
				dir = -1;
			}

			if (this.sprites[index].getTileCost(dir, index) == 14) {
				if (this.player.posX >= this.sprites[index].posX) {
					dir = -4;
				} else {
					dir = -3;
				}
			}
		}

		int tries = 0;

		// The first pass tests the aimed direction. Each later pass tests a chooseDirection pick,
		// so nine directions are tested in all. The pick made on the last pass is not tested, and
		// 57 is returned.
		do {
			if (this.sprites[index].getTileCost(dir, index) != 14) {
				return dir;
			}

			dir = this.sprites[index].chooseDirection();
		} while (++tries <= 8);

		// Callers hand 57 straight to act as the direction.
		return 57;
	}

	/**
	 * Same as findStepDirection, except the goal is the tamed ally at allyIndex. allyIndex must be
	 * a valid index with a sprite present.
	 */
	private int findStepDirectionToAlly(int index) {
		// Same structure as findStepDirection, with the ally's position in place of the player's.
		// Blocking is still judged by the moving sprite's own getTileCost with its own index.
		int dir;
		if (Math.abs(this.sprites[index].posX - this.sprites[allyIndex].posX) > Math
				.abs(this.sprites[index].posY - this.sprites[allyIndex].posY)) {
			if (this.sprites[allyIndex].posX >= this.sprites[index].posX) {
				dir = -4;
			} else {
				dir = -3;
			}

			if (this.sprites[index].getTileCost(dir, index) == 14) {
				if (this.sprites[allyIndex].posY >= this.sprites[index].posY) {
					dir = -2;
				} else {
					dir = -1;
				}
			}
		} else {
			if (this.sprites[allyIndex].posY >= this.sprites[index].posY) {
				dir = -2;
			} else {
				dir = -1;
			}

			if (this.sprites[index].getTileCost(dir, index) == 14) {
				if (this.sprites[allyIndex].posX >= this.sprites[index].posX) {
					dir = -4;
				} else {
					dir = -3;
				}
			}
		}

		int tries = 0;

		do {
			if (this.sprites[index].getTileCost(dir, index) != 14) {
				return dir;
			}

			dir = this.sprites[index].chooseDirection();
		} while (++tries <= 8);

		return 57;
	}

	/**
	 * Mirror of findStepDirectionToAlly. It picks a direction for the ally to move toward
	 * sprites[index], and checks it with the ally's own getTileCost.
	 */
	private int findAllyStepDirection(int index) {
		// The roles are swapped: the ally is the one moving, sprites[index] is the goal, and every
		// tile check and fallback pick uses the ally's own getTileCost and chooseDirection.
		int dir;
		if (Math.abs(this.sprites[index].posX - this.sprites[allyIndex].posX) > Math
				.abs(this.sprites[index].posY - this.sprites[allyIndex].posY)) {
			if (this.sprites[index].posX >= this.sprites[allyIndex].posX) {
				dir = -4;
			} else {
				dir = -3;
			}

			if (this.sprites[allyIndex].getTileCost(dir, allyIndex) == 14) {
				if (this.sprites[index].posY >= this.sprites[allyIndex].posY) {
					dir = -2;
				} else {
					dir = -1;
				}
			}
		} else {
			if (this.sprites[index].posY >= this.sprites[allyIndex].posY) {
				dir = -2;
			} else {
				dir = -1;
			}

			if (this.sprites[allyIndex].getTileCost(dir, allyIndex) == 14) {
				if (this.sprites[index].posX >= this.sprites[allyIndex].posX) {
					dir = -4;
				} else {
					dir = -3;
				}
			}
		}

		int tries = 0;

		do {
			if (this.sprites[allyIndex].getTileCost(dir, allyIndex) != 14) {
				return dir;
			}

			dir = this.sprites[allyIndex].chooseDirection();
		} while (++tries <= 8);

		return 57;
	}

	/**
	 * Screen state 1. Frame 0 builds a white full-screen colour layer and two hidden image layers.
	 * Frames 1 to 34 widen the logo outward from its centre and slide the box. From frame 35 the
	 * images are released and the state becomes 7, the title menu.
	 */
	private void updateIntro() {
		try {
			if (this.animFrame == 0) {
				this.screenManager.clear();
				Layer background = new Layer("CLS", Layer.LAYER_COLOR, new Integer(16777215), this.getWidth(), this.getHeight(), 1,
						true);
				background.setLayout(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
				this.screenManager.add(background);
				// logoImage is reassigned two lines later. Only the MBox layer keeps this first
				// image, and logoImage then stands for the second one, whose size drives the
				// layout math.
				this.logoImage = this.loadImage("/M.png", imageOffsets[8], imageOffsets[9]);
				Layer box = new Layer("MBox", Layer.LAYER_IMAGE, this.logoImage, this.getWidth(), this.getHeight(), 4, false);
				box.setVisible(false, 1);
				this.screenManager.add(box);
				this.logoImage = this.loadImage("/M.png", imageOffsets[9], imageOffsets[10]);
				Layer logo = new Layer("LY1", Layer.LAYER_IMAGE, this.logoImage, this.getWidth(), this.getHeight(), 3, false);
				logo.setVisible(false, 1);
				this.screenManager.add(logo);
			} else if (this.animFrame < 35) {
				// The box slides 3 px left per frame until it stops at 0. With a 100 px wide logo
				// on frame 11, it sits at 50 - 30 = 20.
				int boxX = Math.max(this.logoImage.getWidth() / 2 - (this.animFrame - 1) * 3, 0);
				Layer logo = this.screenManager.get(3, true);
				if (logo != null) {
					// The source window starts 3(f-1) px left of the image centre and is 6(f-1) px
					// wide, so the logo opens evenly in both directions around screenWidth / 2.
					logo.setLayout(this.logoImage.getWidth() / 2 - (this.animFrame - 1) * 3, 0,
							(this.animFrame - 1) * 6, this.logoImage.getHeight(),
							screenWidth / 2 - (this.animFrame - 1) * 3,
							screenHeight > 129 ? 3 * (screenHeight - this.logoImage.getHeight()) / 4
									: screenHeight - this.logoImage.getHeight(),
							0);
					logo.setVisible(true, 1);
				}
				Layer box = this.screenManager.get(4, true);
				if (box != null) {
					box.setLayout(boxX, 0, 50, 56, 0, 0, 0);
					box.setVisible(true, 1);
				}
			} else {
				// setScreenState(7) already sets animFrame to 0, and run then raises it to 1
				// before the title menu's first update.
				this.openingTitle = null;
				this.logoImage = null;
				this.screenManager.clear();
				this.setScreenState(7);
				this.animFrame = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void spawnSprites() {
		this.map.targetBar = 0;
		// Each sprite record takes 6 bytes, so a pair of mapOffsets entries such as 120 and 180
		// gives 10 sprites. The loop below still indexes spriteData from record 0.
		int first = MapLayer.mapOffsets[1][this.map.mapState] / 6;
		int count = MapLayer.mapOffsets[1][this.map.mapState + 1] / 6 - first;
		this.sprites = new Monster[count];

		int i;
		// Clears the image cache of the previous map, then calls System.gc so its images can be
		// reclaimed before this map's are loaded.
		for (i = 0; i < this.spriteImages.length; ++i) {
			this.spriteImages[i] = null;
			this.spritePoisonImages[i] = null;
		}

		System.gc();
		// Sprite layer orders continue just above the player's.
		this.nextSpriteId = this.player.getOrder() + 1;

		for (i = 0; i < count; ++i) {
			byte kind = this.map.spriteData[i * 6];
			// Kinds below 50 are monsters built by loadSprite. All other kinds share the single
			// NPC image and take level and gold straight from the record.
			if (kind < 50) {
				this.loadSprite(i);
			} else {
				if (this.npcImage == null) {
					this.npcImage = this.loadImage("/M.png", imageOffsets[1], imageOffsets[2]);
				}

				this.sprites[i] = new Monster(kind, this.nextSpriteId++, this.map, this.npcImage, false, 1);
				this.sprites[i].level = this.map.spriteData[i * 6 + 3];
				// Gold is byte 4 shifted up 16 bits, combined with byte 5 as an unsigned value.
				// Bytes 1 and 1 give 65537. Byte 4 is not masked, so a negative byte 4 gives
				// negative gold.
				this.sprites[i].gold = this.map.spriteData[i * 6 + 4] << 16 | this.map.spriteData[i * 6 + 5] & 0xff;
			}

			if (this.sprites[i] != null) {
				// Record bytes 1 and 2 are the tile column and row. y is the bottom pixel row of
				// that tile, so row 2 gives (2 + 1) * 24 - 1 = 71, the same bottom-edge convention
				// used for the player.
				int x = this.map.spriteData[i * 6 + 1] * 24;
				int y = (this.map.spriteData[i * 6 + 2] + 1) * 24 - 1;
				this.sprites[i].setPosition(x, y, i);

				try {
					this.screenManager.add(this.sprites[i]);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Fun<CounstructSp> " + e.toString());
				}
			}
		}

		// On map 12 with flag 6 set, the first kind-57 sprite is taken off the map before play
		// starts: its tile is cleared and its layer is removed.
		if (flags[6] == 1 && this.map.mapState == 12) {
			for (i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null && this.sprites[i].spriteKind == 57) {
					this.map.replaceTile(this.sprites[i].posX, this.sprites[i].posY, (byte) -this.sprites[i].spriteKind,
							(byte) -10, true);
					this.screenManager.remove(this.sprites[i].getOrder(), true);
					this.sprites[i] = null;
					break;
				}
			}
		}

		// On map 11 with flag 6 not set, the first kind-13 sprite is removed the same way, except
		// that the index i is passed to replaceTile.
		if (flags[6] != 1 && this.map.mapState == 11) {
			for (i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null && this.sprites[i].spriteKind == 13) {
					this.map.replaceTile(this.sprites[i].posX, this.sprites[i].posY, (byte) i, (byte) -10, true);
					this.screenManager.remove(this.sprites[i].getOrder(), true);
					this.sprites[i] = null;
					break;
				}
			}
		}

		// The top 16 bits of entries 0, 5 and 10 of questSlots are compared with 11. Any match,
		// or flag 10, unlocks the kind-59 sprite on map 10.
		boolean unlocked = questSlots[0] >> 16 == 11 || questSlots[5] >> 16 == 11 || questSlots[10] >> 16 == 11
				|| flags[10] == 1;
		if (unlocked && this.map.mapState == 10) {
			for (i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null && this.sprites[i].spriteKind == 59) {
					this.map.replaceTile(this.sprites[i].posX, this.sprites[i].posY, (byte) -this.sprites[i].spriteKind,
							(byte) -10, true);
					this.screenManager.remove(this.sprites[i].getOrder(), true);
					this.sprites[i] = null;
					// return ends spawnSprites because nothing follows the loop.
					return;
				}
			}
		}

	}

	/**
	 * With target -1 this draws the player's panel. Any other target is read as a packed value: a
	 * frame count in the high 16 bits and a sprite index in the low 16 bits, used for the enemy
	 * bar at the top right.
	 */
	private void drawHud(Graphics g, int target) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16776960);
		if (target == -1) {
			g.drawRect(16, 1, 31, 5);
			g.drawRect(16, 8, 31, 5);
			g.setColor(16711680);
			// Bars are 30 px wide and scaled with integer division. 50 HP of 200 gives 1500 / 200
			// = 7 px. Energy is measured against a fixed 100.
			g.fillRect(17, 2, this.player.hp * 30 / this.player.getMaxHp(), 4);
			g.setColor(255);
			g.fillRect(17, 9, this.player.energy * 30 / 100, 4);
			g.setColor(0);
			g.fillRect(1, 1, 14, 14);
			g.setColor(16742730);
			g.fillRect(0, screenHeight - 23, screenWidth, 2);
			if (this.dialog == null) {
				g.setColor(16711680);
				// The experience bar spans screen width minus 12 at the threshold. A small or zero
				// exp gives a negative width, and fillRect then draws nothing.
				g.fillRect(2, screenHeight - 23,
						-10 + this.player.exp * (screenWidth - 2) / this.player.getExpNeeded(), 2);
				if (this.player.hotkeys != null) {
					// Quick-bar slots are 21 px apart. The last hotkeys entry gets no slot drawn.
					for (int slot = 0; slot < this.player.hotkeys.length - 1; ++slot) {
						g.setColor(16742730);
						g.fillRect(1 + slot * 21, screenHeight - 21, 2, 20);
						if (this.player.hotkeys[slot] != 0) {
							// The low 16 bits of a quick-bar entry are the skill index. The charge
							// line grows to 20 px as energy reaches the skill's energy cost.
							int skill = this.player.hotkeys[slot] & 0xffff;
							if (this.player.skills[skill] != null) {
								// Energy 50 against a cost of 25 gives a charge of 40. Anything 20
								// or over draws the full 20 px line up to screenHeight - 21.
								int charge = this.player.energy * 20 / this.player.skills[skill].energyCost;
								if (charge > 0) {
									g.setColor(255);
									g.drawLine(1 + slot * 21, screenHeight - 2, 1 + slot * 21,
											charge >= 20 ? screenHeight - 21 : screenHeight - 1 - charge);
									g.drawLine(2 + slot * 21, screenHeight - 2, 2 + slot * 21,
											charge >= 20 ? screenHeight - 21 : screenHeight - 1 - charge);
								}
							}
						}
					}
				}
			}

			// A 14 px clip with the hero image drawn at x = -4 shows a crop of its first frame as
			// the portrait.
			g.setClip(1, 1, 14, 14);
			g.drawImage(this.heroImage, -4, 0, Graphics.TOP | Graphics.LEFT);
		} else if (target >> 16 > 0 && this.sprites[target & 0xffff] != null) {
			// Each drawing uses up one frame of the count in the high half. A targetBar of 3<<16 |
			// 5 shows sprite 5's bar for three renders, and then target >> 16 is no longer above
			// 0.
			this.map.targetBar -= 65536;
			int index = target & 0xffff;
			g.drawRect(screenWidth - 47, 1, 31, 5);
			g.setColor(16711680);
			g.fillRect(screenWidth - 46, 2,
					this.sprites[index].hp * 30 / this.sprites[index].getLevelHp(this.sprites[index].level), 4);
			if (this.sprites[index].spriteKind < 50) {
				// Names exist only for monster kinds, indexed as kind - 1. NPC kinds of 50 and
				// above get no label.
				g.drawString(Monster.monsterNames[this.sprites[index].spriteKind - 1], screenWidth - 46, 7, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(screenWidth - 15, 1, 14, 14);
			g.setColor(0);
			g.fillRect(screenWidth - 15, 1, 14, 14);
			// The sprite's current image is drawn at -3,-3 under the 14 px clip, so the corner
			// icon shows a crop of its sheet.
			g.drawImage((Image) this.sprites[index].content, screenWidth - 15 - 3, -3, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void startDialog(int offset, String screen) {
		// Past stage 5 this sets flag 15, which turns off updateGame's tutorial dispatch of
		// pendingAction.
		if (this.storyStage > 5) {
			flags[15] = 1;
		}

		if (this.dialog == null) {
			this.dialog = new GamePanel(this.player, screen, this.heroImage, this.panelImage, this.digitImage,
					this.iconImage);
			if (screen.equals("交谈")) {
				// + binds tighter than |, so the text id is 1 << 20 combined with storyStage +
				// offset. Stage 1 with offset 7 gives 1048576 | 8.
				this.dialog.showText(1048576 | this.storyStage + offset, this.npcImage, 81, false);
			}

			this.flushDialog();
		}

		// Sets how many accepted keys handleDialogResult needs before the stage advances: six for
		// stage 0 and one for stages 1 to 5. Stages 3 to 5 also queue pendingAction 3 so that
		// updateGame opens the items or skills panel.
		switch (this.storyStage) {
		case 0:
			this.tutorialCounter = 6;
			break;
		case 1:
		case 2:
			this.tutorialCounter = 1;
			break;
		case 3:
		case 4:
		case 5:
			this.tutorialCounter = 1;
			this.pendingAction = 3;
			break;
		default:
			break;
		}

	}

	/**
	 * Judges a key against the current tutorial stage. It returns 0 for no change, 1 when the
	 * stage advanced (updateGame then reopens talk at state 10), 2 for a wrong key (the offset-7
	 * text at state 11), or 100. No updateGame branch matches 100, so it leaves the panel in
	 * charge.
	 */
	private int handleDialogResult(int key) {
		boolean equipped = true;
		int result = 0;
		switch (this.storyStage) {
		case 0:
			// Stage 0 counts only the four direction keys, -1 to -4. Six of them bring the counter
			// from 6 to 0, and the check at the end then moves to stage 1.
			if (!(key >= -4 && key <= -1)) {
				result = 2;
			} else {
				--this.tutorialCounter;
			}
			break;
		case 1:
			if (key == -6) {
				--this.tutorialCounter;
			} else {
				result = 2;
			}
			break;
		case 2:
			if (key == -7) {
				--this.tutorialCounter;
			} else {
				result = 2;
			}
			break;
		case 3:
			if (key == -6 || key == -5) {
				--this.tutorialCounter;
				this.player.hotkeys[5] = 3538945;
			} else {
				result = 2;
			}
			break;
		case 4:
			// Stage 4 waits until equipment slots 0, 1 and 2 all have a non-zero first entry. The
			// stage advances here and not through the counter, which stays at 1 because this case
			// never decrements it.
			if (key != -7 && key != -3 && key != -4) {
				if (this.player.equipment[0][0] == 0 || this.player.equipment[1][0] == 0
						|| this.player.equipment[2][0] == 0) {
					equipped = false;
				}

				if (equipped) {
					++this.storyStage;
					result = 1;
				} else {
					result = 100;
				}
			} else {
				result = 2;
			}
			break;
		case 5:
			if (key == -7) {
				result = 2;
			} else {
				result = 100;
			}

			// Stage 5 advances as soon as the entries before the last hotkeys slot add up to
			// something other than 0.
			int total = 0;

			for (int i = 0; i < this.player.hotkeys.length - 1; ++i) {
				total += this.player.hotkeys[i];
			}

			if (total != 0) {
				++this.storyStage;
				result = 1;
			}
			break;
		default:
			break;
		}

		// Shared exit for the counted stages. It fires once a case has brought tutorialCounter to
		// 0 or below.
		if (this.tutorialCounter <= 0) {
			++this.storyStage;
			result = 1;
		}

		return result;
	}

	/**
	 * This returns to the pre-game state. pendingAction 4 starts the scripted walk again. All
	 * story flags return to a new game's: flag 0 at 1, the rest at 0.
	 */
	private void resetGame() {
		this.selectedIndex = -1;
		this.map = null;
		this.player = null;
		// Removes each sprite layer by its order before screenManager.clear drops the rest.
		this.clearSprites();
		this.screenManager.clear();
		this.dialog = null;
		this.menu = null;
		this.menuPending = true;
		this.tutorialCounter = 100;
		this.storyStage = 0;
		this.unmaskStep = -1;
		this.pendingAction = 4;
		this.stepCounter = 0;
		// These are static, so they outlive the canvas state and must be cleared by hand between
		// games.
		allyIndex = -1;
		allyAttackerIndex = -1;

		for (int index = 0; index < flags.length; ++index) {
			flags[index] = 0;
		}
		flags[0] = 1;

		this.message = "";
		this.nextSpriteId = 256;
	}

	/**
	 * Edges are inclusive, so rectangles that share even one pixel overlap. Boxes at x 0 and x 24,
	 * both 24 wide, do not: right is 23 and left is 24.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int left = Math.max(x1, x2);
		int top = Math.max(y1, y2);
		int right = Math.min(x1 + w1 - 1, x2 + w2 - 1);
		int bottom = Math.min(y1 + h1 - 1, y2 + h2 - 1);
		if (right >= left && bottom >= top) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true once a key has been held for keyRepeatDelay. At 100 ms frames and a 300 ms
	 * delay, that is every third frame while the key stays down.
	 */
	private boolean tickTimer() {
		if (this.keyCode == -255) {
			return false;
		} else if (++this.keyTimer * this.frameInterval >= this.keyRepeatDelay) {
			this.keyTimer = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes value low byte first at readPos and moves readPos on by 4, the mirror of readInt. The
	 * caller's array must have room for every write.
	 */
	public void writeInt(byte[] data, int value) {
		for (int i = 0; i < 4; ++i) {
			data[i + this.readPos] = (byte) (value >> 8 * i);
		}

		this.readPos += 4;
	}

	// Whether the view may scroll in the given direction at this position.
	private boolean canScroll(int x, int y, int dir) {
		// Scrolling is allowed only while the position is at least half a screen, rounded down to
		// whole 24 px tiles, away from both map edges. For a 176 px wide screen that is 176 / 24 /
		// 2 * 24 = 72 px.
		if (x >= screenWidth / 24 / 2 * 24
				&& x <= this.map.mapWidth - screenWidth / 24 / 2 * 24 - this.player.getFrameWidth()
				&& (dir == -3 || dir == -4)) {
			return true;
		} else {
			return y >= screenHeight / 24 / 2 * 24
					&& y <= this.map.mapHeight - screenHeight / 24 / 2 * 24 - this.player.getFrameWidth()
					&& (dir == -1 || dir == -2);
		}
	}

	/**
	 * result 0 means no action. For the player (spriteKind 0), a result of 2 or more is a skill type
	 * offset by 2, and 1 is a plain attack on the tile hit. For other sprites, tile -1 means the
	 * player.
	 */
	private void handleSpriteStep(Monster monster, int dir, int result) {
		if (result > 0) {
			// The byte found in front of the mover holds a sprite index (0 or above) or -1 for the
			// player, and handleSpriteStep dispatches on it.
			byte hit = this.map.tileAt(monster.getTargetX(dir, 4, true), monster.getTargetY(dir, 4, true), true);
			if (monster.spriteKind == 0) {
				if (result > 1) {
					this.player.useSkill(this.player.indexOfSkill(result - 2), this.sprites, true, this);
				} else if (hit > -1 && this.sprites[hit] != null) {
					this.player.attackWithSkill(this.sprites[hit], 0);
				}
			} else if (monster.spriteKind > 100 && hit != -1) {
				if (hit > -1) {
					monster.attackTarget(this.sprites[hit]);
				}
			} else if (hit == allyIndex && allyIndex >= 0) {
				monster.attackTarget(this.sprites[hit]);
			} else if (hit == -1) {
				monster.attackTarget(this.player);
			}
		}
	}

	private Image loadImage(String resource, int start, int end) {
		Image img = null;
		try {
			// A range of zero or less loads the whole resource. Otherwise the bytes from start to
			// end are read and decoded. Any failure is printed and null is returned.
			if (end - start <= 0) {
				img = Image.createImage(resource);
			} else {
				InputStream stream = this.getClass().getResourceAsStream(resource);
				byte[] buf = new byte[end - start];
				stream.skip(start);
				new DataInputStream(stream).readFully(buf);
				stream.close();
				stream = null;
				img = Image.createImage(buf, 0, buf.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Runs once per play frame, before the player's own update. Each sprite updates, the moving
	 * kinds pick a behaviour, and then every sprite has its visibility and death countdown
	 * settled.
	 */
	private void updateSprites() {
		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null) {
				this.sprites[i].update(this.player, this.tickCount, null, this);
				// Kinds below 50, 71 to 73 and above 100 take part in movement. Other NPCs only
				// update and get visibility handling.
				if (!(this.sprites[i].spriteKind >= 50) || this.sprites[i].spriteKind >= 71 && this.sprites[i].spriteKind <= 73
						|| this.sprites[i].spriteKind > 100) {
					// A mode of 10000 or more is a timed state. Starting at 10000 it counts up
					// each frame, and the check after it reaches 10023 (the 24th frame) puts mode
					// back to 0 and restores the kind's normal image.
					if (this.sprites[i].mode >= 10000) {
						if (this.sprites[i].mode++ > 10022) {
							this.sprites[i].mode = 0;
							this.sprites[i].content = this.spriteImages[this.sprites[i].spriteKind - 1];
						}
					} else if (this.sprites[i].stepCount == 0 && this.sprites[i].canSee(i, this.player) == 1
							&& (!(this.sprites[i].spriteKind >= 50)
									|| this.sprites[i].spriteKind > 100 && this.player.mode == 0)) {
						int dir = this.findStepDirection(i);
						// Chasers below kind 100 move at speed 8, unless bit 1 of stateBits is
						// set.
						if (this.sprites[i].spriteKind < 100 && (this.sprites[i].stateBits & 2) == 0) {
							this.sprites[i].moveSpeed = 8;
						}

						this.sprites[i].act(dir, i);
					} else if (this.sprites[i] != null && this.sprites[i].stepCount == 0 && allyIndex >= 0
							&& i != allyIndex && this.sprites[allyIndex] != null
							&& this.sprites[i].canSee(i, this.sprites[allyIndex]) == 1) {
						int dir = this.findStepDirectionToAlly(i);
						this.sprites[i].act(dir, i);
					} else if (this.player.mode > 0 && this.player.mode < 1000 && allyIndex == i && allyIndex >= 0
							&& this.sprites[i].mode == 0 && this.sprites[i].stepCount == 0) {
						byte hit = this.map.tileAt(this.player.getTargetX(this.player.moveDir, 4, true),
								this.player.getTargetY(this.player.moveDir, 4, true), true);

						try {
							if (hit >= 0 && this.sprites[hit] != null) {
								int dir = this.findAllyStepDirection(hit);
								this.sprites[i].act(dir, i);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (this.sprites[i].spriteKind < 50 || this.sprites[i].spriteKind > 100) {
						// Wanderers move at speed 4. A step already under way is always continued,
						// but a new one starts only if the chosen tile is not blocked (cost 14).
						if ((this.sprites[i].stateBits & 2) == 0 && this.sprites[i].stepCount == 0) {
							this.sprites[i].moveSpeed = 4;
						}

						int dir = this.sprites[i].chooseDirection();
						if (this.sprites[i].stepCount > 0 || this.sprites[i].stepCount == 0
								&& this.sprites[i].getTileCost(dir, i) != 14) {
							int result = this.sprites[i].act(dir, i);
							this.handleSpriteStep(this.sprites[i], dir, result);
						}
					}
				}

				// Sprites are tested against the screen minus the bottom 33 px. A dead sprite off
				// screen gets mode -11, so the next handleSpriteDeath call brings it to -12 and
				// removes it at once. On screen, a negative mode counts down one step per frame.
				if (!rectsOverlap(this.sprites[i].posX, this.sprites[i].getDrawY(), this.sprites[i].getFrameWidth(),
						this.sprites[i].getFrameHeight(), this.map.scrollX, this.map.scrollY, screenWidth,
						screenHeight - 33)) {
					this.sprites[i].setVisible(false, 1);
					if (this.sprites[i].hp <= 0) {
						this.sprites[i].mode = -11;
						this.handleSpriteDeath(this.sprites[i], i);
					}
				} else {
					this.sprites[i].setVisible(true, 1);
					if (this.sprites[i].mode < 0) {
						this.handleSpriteDeath(this.sprites[i], i);
					}
				}
			}
		}

	}

	/**
	 * Screen state 0. Frame 0 does nothing, frame 1 builds the layers, frames 1 to 10 grow the
	 * progress bar, and frame 11 shows the title. After frame 15 it moves to state 1 with
	 * animFrame at -1, so run's increment lets updateIntro start at frame 0.
	 */
	private void updateOpening() {
		if (this.animFrame == 1) {
			try {
				Layer background = new Layer("BKCLS", Layer.LAYER_COLOR, new Integer(16777215), this.getWidth(), this.getHeight(), 1,
						true);
				background.setLayout(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
				this.screenManager.add(background);
				this.openingTitle = this.loadImage("/M.png", imageOffsets[10], imageOffsets[11]);
				this.logoImage = this.loadImage("/M.png", imageOffsets[11], imageOffsets[12]);
				Layer title = new Layer("M2", Layer.LAYER_IMAGE, this.openingTitle, this.getWidth(), this.getHeight(), 3, false);
				title.setLayout(0, 0, this.openingTitle.getWidth(), this.openingTitle.getHeight(),
						(this.getWidth() - this.openingTitle.getWidth()) / 2,
						(this.getHeight() - this.openingTitle.getHeight() - this.logoImage.getHeight()) / 2, 0);
				title.setVisible(false, 0);
				this.screenManager.add(title);
				Layer bar = new Layer("M1", Layer.LAYER_IMAGE, this.logoImage, this.getWidth(), this.getHeight(), 2, false);
				this.screenManager.add(bar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Layer progress = this.screenManager.get(2, true);
		if (this.animFrame < 11 && progress != null) {
			// The bar layer shows animFrame tenths of its image width, so frame 5 shows half of
			// it, placed just under the title.
			progress.setLayout(0, 0, this.logoImage.getWidth() * this.animFrame / 10, this.logoImage.getHeight(),
					(this.getWidth() - this.logoImage.getWidth()) / 2,
					(this.getHeight() - this.openingTitle.getHeight() - this.logoImage.getHeight()) / 2
							+ this.openingTitle.getHeight(),
					0);
			progress.setVisible(true, -1);
		} else if (this.animFrame == 11) {
			this.screenManager.get(3, true).setVisible(true, 1);
		} else if (this.animFrame > 15) {
			++this.screenState;
			this.openingTitle = null;
			this.logoImage = null;
			this.animFrame = -1;
		}

	}

	private boolean checkLocationChange() {
		// The player's tile is packed as column << 16 | row. posX 72 and posY 47 give column 3,
		// row 1, which is 196609.
		int cell = this.player.posX / 24 << 16 | this.player.posY / 24;

		// Each gateLinks row holds two map ids and then two packed cells. When this map and cell
		// match one side, the other side gives the destination. Scanning starts at row mapState /
		// 2.
		for (int link = this.map.mapState / 2; link < MapLayer.gateLinks.length; ++link) {
			for (int side = 0; side < 2; ++side) {
				if (MapLayer.gateLinks[link][side] == this.map.mapState
						&& MapLayer.gateLinks[link][side + 2] == cell) {
					this.locationId = MapLayer.gateLinks[link][-side + 1];
					this.cellCol = MapLayer.gateLinks[link][-side + 3] >> 16;
					this.cellRow = MapLayer.gateLinks[link][-side + 3] & 0xffff;
					// Gates into maps 0, 6, 9, 12 and 13 also set the respawn point that state 26
					// uses after a death, along with the current facing.
					if (this.locationId == 0 || this.locationId == 6 || this.locationId == 9 || this.locationId == 12
							|| this.locationId == 13) {
						this.savedLocation = this.locationId;
						this.savedCol = this.cellCol;
						this.savedRow = this.cellRow;
						this.savedFacing = this.player.chooseDirection();
					}

					return true;
				}
			}
		}

		return false;
	}

	public void renderScene(Graphics g) {
		int state = this.getScreenState();

		try {
			if (this.redrawQuickBar) {
				GamePanel.drawQuickBar(g, 2, screenHeight - 21, this.player, this.panelImage, this.digitImage,
						this.iconImage, true);
				this.redrawQuickBar = false;
			}

			// With a menu open, or in states 4 and 7, only the quick bar may be redrawn, because
			// those screens paint themselves through their layers.
			if (this.menu != null || state == 4 || state == 7) {
				return;
			}

			if (state == 3) {
				this.drawHud(g, -1);
				this.drawHud(g, this.map.targetBar);
				this.player.drawSkillEffect(g, this);
				if (this.selectedIndex >= 0 && this.sprites[this.selectedIndex] != null
						&& this.sprites[this.selectedIndex].spriteKind == 67) {
					if (this.sprites[this.selectedIndex].stepCount < 9) {
						this.sprites[this.selectedIndex].drawSkillEffect(g, this);
						++this.sprites[this.selectedIndex].stepCount;
					} else if (this.sprites[this.selectedIndex].stepCount == 9) {
						this.handlePlayerAction(this.player.chooseDirection());
					}
				}

				// The message scrolls left 3 px a frame from near the right edge. It is drawn
				// black one pixel up and left, then white, and is cleared once the offset passes
				// 400.
				if (this.message != "") {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.drawString(this.message, screenWidth - 8 - this.messageOffset, screenHeight - 34,
							Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(16777215);
					g.drawString(this.message, screenWidth - 8 - this.messageOffset + 1, screenHeight - 33,
							Graphics.BOTTOM | Graphics.LEFT);
					this.messageOffset += 3;
					if (this.messageOffset > 400) {
						this.message = "";
					}
				}

				if (allyIndex >= 0 && this.sprites != null && allyIndex < this.sprites.length
						&& this.sprites[allyIndex] != null) {
					// Centres the 15 px highlight over the ally's frame and sits it just above its
					// top.
					int x = this.sprites[allyIndex].posX - this.map.scrollX
							+ (this.sprites[allyIndex].getFrameWidth() - 15 >> 1);
					int y = this.sprites[allyIndex].posY - this.map.scrollY
							- this.sprites[allyIndex].getFrameHeight();
					// The highlight is 15 by 7 px. It alternates between two frames using the
					// ally's step parity.
					g.setClip(x, y - 7, 15, 7);
					g.drawImage(this.highlightImage, x - this.sprites[allyIndex].stepCount % 2 * 15, y, Graphics.BOTTOM | Graphics.LEFT);
				}

				// Map 16 is where initPlayer places a new game. The hint asks for the * key, which
				// processKey uses to skip the tutorial.
				if (this.map != null && this.map.mapState == 16) {
					g.setColor(16777215);
					g.drawString("按*键跳过", 126, 2, Graphics.RIGHT | Graphics.TOP);
				} else {
					g.setColor(16711680);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawString("欢迎试玩", 174, 20, Graphics.RIGHT | Graphics.TOP);
				}
			} else if (state >= 24 && state <= 26) {
				// Fades fill the screen with a translucent ARGB colour. In state 24 the alpha is
				// fadeStep * 16, which darkens to 0xF0 by step 15. In state 25 it starts at 0xF0
				// and falls by 16 per step. State 26 scales a different packed value.
				DirectGraphics direct = DirectUtils.getDirectGraphics(g);
				if (state == 24) {
					direct.setARGBColor(268435456 * this.fadeStep);
				} else if (state == 26) {
					direct.setARGBColor(285147136 * this.fadeStep);
				} else {
					direct.setARGBColor(-268435456 - 268435456 * this.fadeStep);
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				// Once a map has loaded (sceneState 3), the bottom 21 px with the quick bar is
				// left uncovered.
				if (this.sceneState < 3) {
					g.fillRect(0, 0, screenWidth, screenHeight);
				} else {
					g.fillRect(0, 0, screenWidth, screenHeight - 21);
				}

				if (state == 25) {
					g.setColor(16777215);
					g.drawString(MapLayer.placeNames[this.map.mapState], screenWidth / 2, 50,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateGame() {
		int state = this.getScreenState();

		try {
			// Music for the current map stops whenever the state is outside 3 to 7.
			if (soundOn && this.map != null && this.bgms[MapLayer.mapMusic[this.map.mapState]] != null
					&& (state > 7 || state < 3)) {
				this.bgms[MapLayer.mapMusic[this.map.mapState]].stopPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (state) {
		case 3:
			if (this.menu == null) {
				if (this.player == null) {
					return;
				}

				// In mode 0 between steps, a held key other than a digit acts. With no such key,
				// the player attacks when the tile in front holds a live monster (index 0 to 49).
				if (this.player.mode == 0) {
					if (this.player.stepCount == 0) {
						byte facing = this.map.tileAt(this.player.getTargetX(this.player.chooseDirection(), 4, true),
								this.player.getTargetY(this.player.chooseDirection(), 4, true), true);
						int key = this.getLastKey();
						if (key != -255 && (key < KEY_NUM0 || key > KEY_NUM9)) {
							this.handlePlayerAction(key);
						} else if (facing > -1 && facing < 50 && this.sprites[facing] != null
								&& this.sprites[facing].hp > 0) {
							this.handlePlayerAction(this.player.chooseDirection());
						}
					} else if (this.player.stepCount > 0 && this.player.getFrames() == 0) {
						this.handlePlayerAction(this.player.chooseDirection());
					}

					for (int i = 0; i < this.sprites.length; ++i) {
						if (this.sprites[i] != null && this.sprites[i].spriteKind > 100) {
							i = this.sprites.length;
						}
					}
				} else if (this.player.mode < 0) {
					if (allyIndex >= 0) {
						allyIndex = -1;
						allyAttackerIndex = -1;
					}

					this.handleSpriteDeath(this.player, -1);
				} else if (this.player.getFrames() == 0) {
					int result = this.player.act(this.player.chooseDirection(), -1);
					this.handleSpriteStep(this.player, this.player.chooseDirection(), result);
				}

				this.updateSprites();
				this.map.setVisible(true, 1);
				if (this.player.mode > -1) {
					this.player.setVisible(true, 1);
				}

				this.player.update(this.player, this.tickCount, this.sprites, this);
				if (this.player.messageLog != "") {
					this.message = this.player.messageLog;
					this.player.messageLog = "";
					this.messageOffset = 0;
				}

				// tickCount cycles 0 to 9 and is passed to every update call.
				if (++this.tickCount == 10) {
					this.tickCount = 0;
				}

				// Draw order is re-sorted once at the start of each player step, so that lower
				// sprites draw over higher ones.
				if (this.player.stepCount == 1) {
					this.sortSpritesForDraw();
				}
			}

			// While the tutorial is not done (flag 15 is 0), pendingAction opens the next scripted
			// screen. Code 4 is not cleared here; state 14 replaces it with 1 when the walk ends.
			if (flags[15] == 0) {
				if (this.pendingAction == 1) {
					this.setScreenState(10);
					this.pendingAction = 0;
				} else if (this.pendingAction == 2) {
					this.setScreenState(11);
					this.pendingAction = 0;
				} else if (this.storyStage >= 3 && this.storyStage <= 4 && this.pendingAction == 3) {
					this.setScreenState(12);
					this.pendingAction = 0;
				} else if (this.storyStage == 5 && this.pendingAction == 3) {
					this.setScreenState(13);
					this.pendingAction = 0;
				} else if (this.pendingAction == 4) {
					this.setScreenState(14);
				}
			}

			return;
		case 4:
			// Of the panels, only the map screen gets the held key on every frame. Other panels
			// see keys only through processKey.
			if (this.dialog.screen.equals("地图") && this.getLastKey() != -255) {
				this.dialog.handleKey(this.getLastKey(), 0);
			}

			this.dialog.updateFrame();
			return;
		case 5:
			// State 5 always passes to 6 on the next frame.
			this.setScreenState(state + 1);
			return;
		case 6:
			this.map.redraw(false);
			// If a panel result has picked another location, a fade-out loads it. Otherwise play
			// resumes.
			if (this.locationId != this.map.mapState) {
				this.setScreenState(24);
			} else {
				this.updateSpriteVisibility();
				this.setScreenState(3);
			}

			return;
		case 7:
			// sceneState 0 marks the title, so closing help there returns to state 7 and not to
			// play.
			this.sceneState = 0;
			if (this.menu == null) {
				this.menu = new MapLayer(this);
				this.menu.setItems(new String[] { "开始游戏", "继续游戏", "帮助", "关于", "退出游戏" });
			}

			this.menu.horizontal = true;
			return;
		case 8:
			// fadeStep 14 shortens the fade-out to two frames. sceneState 1 marks a new game,
			// which gets no loadGame.
			if (this.dialog.updateFrame() == 1) {
				this.screenManager.remove(this.dialog.getOrder(), true);
				this.dialog = null;
				this.setScreenState(24);
				this.fadeStep = 14;
				this.sceneState = 1;
			}
			break;
		case 9:
			if (this.dialog.updateFrame() == 1) {
				this.resetGame();
				this.setScreenState(7);
			}
			break;
		case 10:
			this.startDialog(0, "交谈");
			return;
		case 11:
			this.startDialog(7, "交谈");
			return;
		case 12:
			this.startDialog(0, "物品");
			this.setScreenState(4);
			return;
		case 13:
			this.startDialog(0, "技能");
			this.setScreenState(4);
			return;
		case 14:
			// Plays the fixed startMoves walk of five steps, taking the next move only between
			// steps. At the end it enters play with pendingAction 1, which opens the first
			// tutorial talk.
			if (this.stepCounter < startMoves.length) {
				if (this.player.stepCount == 0) {
					this.player.moveDir = startMoves[this.stepCounter++];
				}

				if (this.stepCounter == startMoves.length) {
					this.pendingAction = 1;
					this.setScreenState(3);
					this.sortSpritesForDraw();
					return;
				}

				this.handlePlayerAction(this.player.moveDir);
				this.updateSpriteVisibility();
				return;
			}
			break;
		case 24:
		case 25:
			// Both fades run 15 frames. Sprites for the new map are spawned on the first frame of
			// the fade-in.
			if (++this.fadeStep < 16) {
				this.updateSpriteVisibility();
				if (state == 25 && this.fadeStep == 1) {
					this.spawnSprites();
					this.redrawQuickBar = true;
				}

				return;
			}

			this.fadeStep = 0;
			if (state == 24) {
				this.logoImage = null;
				// Order matters. When continuing a saved game the old player layer goes,
				// initPlayer builds the map and player, loadGame overwrites locationId and the
				// cell, and only then is that map loaded.
				if (this.sceneState == 2 && this.player != null) {
					this.screenManager.remove(this.player.getOrder(), true);
					this.player = null;
				}

				this.clearSprites();
				this.initPlayer();
				if (this.sceneState == 2) {
					this.loadGame();
				}

				this.map.loadMap(this.locationId);
				// Uses the same placement as spawnSprites: the column times 24, and y at the
				// bottom pixel row of the cell.
				this.player.setPosition(this.cellCol * 24, (this.cellRow + 1) * 24 - 1, -1);
				this.setScreenState(state + 1);
				this.sceneState = 3;
				return;
			}

			this.setScreenState(3);
			// While the tutorial is unfinished, every arrival on a map queues the scripted walk
			// again.
			if (flags[15] == 0) {
				this.pendingAction = 4;
			}

			if (soundOn && this.map != null
					&& (this.map.mapState == 0 || this.map.mapState == 6 || this.map.mapState == 9
							|| this.map.mapState == 12 || this.map.mapState == 13)) {
				this.bgms[MapLayer.mapMusic[this.map.mapState]].startPlayer();
			}

			this.handlePlayerAction(this.player.chooseDirection());
			return;
		case 26:
			if (++this.fadeStep < 16) {
				this.updateSpriteVisibility();
				return;
			}

			// After the death fade, the player respawns at the saved point with full HP and no
			// energy, keeping four fifths of exp and gold. For example, 103 gold becomes 82.
			this.player.moveDir = this.savedFacing;
			this.locationId = this.savedLocation;
			this.cellCol = this.savedCol;
			this.cellRow = this.savedRow;
			this.fadeStep = 0;
			this.clearSprites();
			this.map.loadMap(this.locationId);
			this.player.setPosition(this.cellCol * 24, (this.cellRow + 1) * 24 - 1, -1);
			this.player.hp = this.player.getMaxHp();
			this.player.energy = 0;
			this.player.mode = 0;
			this.player.stateBits = 0;
			this.player.exp = 4 * this.player.exp / 5;
			this.player.gold = 4 * this.player.gold / 5;
			this.setScreenState(25);
			return;
		default:
			break;
		}

	}

	public void processKey(int key) {
		try {
			int state = this.getScreenState();
			// Keys are ignored during fade-outs, fade-ins and the scripted walk.
			if (state != 24 && state != 25 && state != 14) {
				// '*' skips the tutorial, but only after the scripted opening walk of four or more
				// steps and with no dialog open.
				if (key == KEY_STAR && this.storyStage <= 6 && this.dialog == null && this.stepCounter >= 4) {
					this.storyStage = 6;
					flags[15] = 1;
					flags[0] = 1;
				}

				// While the unmasking animation runs, every key is ignored until the sprite's
				// counter reaches 9. It then advances one unmasking step.
				if (this.unmaskStep >= 0 && this.unmaskStep < 2) {
					if (this.sprites[this.selectedIndex].stepCount < 9) {
						return;
					}

					++this.unmaskStep;
					this.handlePlayerAction(this.player.chooseDirection());
					return;
				}

				// Tutorial routing starts only after the fourth scripted step.
				if ((state == 3 || state == 4) && this.stepCounter >= 4) {
					if (this.dialog == null && this.menu == null && this.storyStage < 3 && this.storyStage >= 0) {
						this.pendingAction = this.handleDialogResult(key);
					} else if (this.dialog == null || this.storyStage < 3 || this.storyStage > 5
							|| !this.dialog.screen.equals("物品") && !this.dialog.screen.equals("技能")) {
						if (this.dialog == null && this.storyStage == 6 && flags[15] == 1) {
							this.savedLocation = this.locationId = 0;
							this.savedCol = this.cellCol = 3;
							this.savedRow = this.cellRow = 2;
							this.savedFacing = -2;
							this.player.moveDir = -2;
							key = -2;
							++this.storyStage;
							this.setScreenState(24);
						}
					} else {
						this.pendingAction = this.handleDialogResult(key);
						// Unless the check returned 100, the key reaching the panel's handleKey is
						// replaced by -7.
						if (this.pendingAction != 100) {
							key = -7;
						}
					}
				}

				if ((state == 7 || state == 9) && key == -7) {
					return;
				}

				if (this.dialog != null) {
					String screen = this.dialog.screen;
					int result = this.dialog.handleKey(key, this.getGameAction(key));
					// A positive result closes the panel and any menu. Then the opening panel
					// fades into a new game, talk with flag 10 set leads to the ending panel
					// (state 9), and about, or help from the title, return to the title.
					// Everything else goes back to play through state 5.
					if (result > 0) {
						this.screenManager.remove(this.dialog.getOrder(), true);
						this.dialog = null;
						if (this.menu != null) {
							this.screenManager.remove(this.menu.getOrder(), true);
							this.menu = null;
						}

						if (screen.equals("开场")) {
							this.setScreenState(24);
							this.fadeStep = 14;
							this.sceneState = 1;
						} else if (!screen.equals("交谈") || flags[10] != 1) {
							if (screen.equals("关于") || screen.equals("帮助") && this.sceneState == 0) {
								this.setScreenState(7);
							} else {
								this.redrawQuickBar = true;
								this.setScreenState(5);
								if (this.selectedIndex > -1 && this.sprites[this.selectedIndex] != null
										&& this.sprites[this.selectedIndex].spriteKind == 57) {
									// Closing talk with a kind-57 sprite while flag 6 is set
									// starts the unmasking. The sprite becomes kind 67 with image
									// slot 12, and stepCount 3 lets renderScene play its effect
									// for six frames before it replays the action.
									if (flags[6] == 1) {
										this.unmaskElder(this.selectedIndex);
										this.sprites[this.selectedIndex].mode = 5;
										if (this.spriteImages[12] == null) {
											this.spriteImages[12] = this.loadImage("/csprite.png", spriteOffsets[12],
													spriteOffsets[13]);
										}

										this.spritePoisonImages[12] = null;
										this.spritePoisonImages[12] = this.loadImageSlice("/csprite.png", 0,
												spriteOffsets[12], spriteOffsets[13], 13);
										this.sprites[this.selectedIndex].content = this.spriteImages[12];
										this.unmaskStep = 0;
										this.sprites[this.selectedIndex].stepCount = 3;
									}
								} else if (this.selectedIndex > -1 && this.sprites[this.selectedIndex] != null
										&& this.sprites[this.selectedIndex].spriteKind == 59) {
									// Removal of kind 59 here depends only on the quest slots'
									// high halves equalling 11, and its tile is rewritten with
									// whatever it already holds.
									boolean unlocked = questSlots[0] >> 16 == 11 || questSlots[5] >> 16 == 11
											|| questSlots[10] >> 16 == 11;
									if (unlocked && this.selectedIndex >= 0
											&& this.sprites[this.selectedIndex] != null) {
										byte tile = this.map.tileAt(this.sprites[this.selectedIndex].posX,
												this.sprites[this.selectedIndex].posY, true);
										this.map.replaceTile(this.sprites[this.selectedIndex].posX,
												this.sprites[this.selectedIndex].posY, tile, (byte) -10, true);
										this.screenManager.remove(this.sprites[this.selectedIndex].getOrder(), true);
										this.sprites[this.selectedIndex] = null;
										this.selectedIndex = -1;
									}
								}
							}
						} else {
							this.dialog = new GamePanel(this.player, "结束", this.heroImage, null, null, null);
							this.setScreenState(9);

							try {
								this.screenManager.add(this.dialog);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The selection is kept only for kind 67, which the unmasking chain still
						// reads.
						if (this.selectedIndex > -1 && this.sprites[this.selectedIndex] != null
								&& this.sprites[this.selectedIndex].spriteKind != 67) {
							this.selectedIndex = -1;
						}
					}

					// A result of 1000 or more teleports. location = result - 1000, and row
					// location / 4 of teleportPoints gives a packed column << 16 | row and a
					// facing. 1008 gives location 8 and row 2, and state 6 then sees the change
					// and fades.
					if (result >= 1000) {
						this.savedLocation = this.locationId = result - 1000;
						this.savedCol = this.cellCol = this.map.teleportPoints[this.locationId / 4][0] >> 16;
						this.savedRow = this.cellRow = this.map.teleportPoints[this.locationId / 4][0] & 0xffff;
						this.player.moveDir = this.savedFacing = this.map.teleportPoints[this.locationId / 4][1];
					}
				} else {
					if (this.menu != null) {
						this.menu.handleAction(key, this.getGameAction(key));
						if (this.screenManager != null) {
							this.updateSpriteVisibility();
						}

						return;
					}

					if (state != 3) {
						return;
					}

					// The left soft key -6 opens the system menu at the left, and -7 opens the
					// game menu at the right. Its sound label shows the current setting, and
					// picking it toggles.
					if (key == -6 && this.menu == null) {
						this.createMenu();
						String sound;
						if (this.player != null && soundOn) {
							sound = "开";
						} else {
							sound = "关";
						}

						this.menu.setItems(new String[] { "继续", "主菜单", "帮助", "音效" + sound, "保存", "退出" });
						this.menu.setBounds(2, 2, 60, 100);
					} else if (key == -7 && this.menu == null) {
						this.createMenu();
						this.menu.setItems(new String[] { "继续", "技能", "物品", "任务", "状态", "地图" });
						this.menu.setBounds(screenWidth - 60, 2, 60, 100);
					} else if (key == KEY_NUM0 && this.map != null) {
						this.map.showLevels = !this.map.showLevels;
					}

					// Number keys 1 to 5 without an assigned skill do nothing.
					if (key >= KEY_NUM1 && key <= KEY_NUM5 && this.player.skillTypeForKey(key) < 0) {
						return;
					}

					// While moving or acting, only mode 1 can be interrupted, by any key except
					// the direction the player already faces.
					if (this.player.stepCount != 0 || this.player.mode != 0) {
						if (this.player.mode != 1
								|| key >= -4 && key <= -1 && this.player.chooseDirection() == key) {
							return;
						}
					}

					this.player.stepCount = 0;
					this.player.mode = 0;
					this.handlePlayerAction(key);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onMenuSelected(Object source) {
		// saveGame writes from readPos, so the cursor is reset before any choice.
		this.readPos = 0;
		String choice = this.menu.currentText();
		if (this.menu != null) {
			this.screenManager.remove(this.menu.getOrder(), true);
		}

		this.menu = null;
		this.menuPending = true;
		if (choice.equals("主菜单")) {
			this.map.initBuffers(true);
			this.saveGame();

			for (int i = 0; i < this.bgms.length; ++i) {
				this.bgms[i].stopPlayer();
			}

			this.resetGame();
			this.setScreenState(7);
		} else if (choice.equals("音效开")) {
			soundOn = false;
			this.bgms[MapLayer.mapMusic[this.map.mapState]].stopPlayer();
		} else if (choice.equals("音效关")) {
			soundOn = true;
			if (this.map != null && (this.map.mapState == 0 || this.map.mapState == 6 || this.map.mapState == 9
					|| this.map.mapState == 12 || this.map.mapState == 13)) {
				this.bgms[MapLayer.mapMusic[this.map.mapState]].startPlayer();
			}
		} else if (choice.equals("保存")) {
			this.message = this.saveGame() ? "保存成功！" : "保存失败！";
		} else if (choice.equals("退出")) {
			this.map.initBuffers(true);
			this.midlet.quit();
		} else if (choice.equals("开始游戏")) {
			this.logoImage = null;
			this.dialog = new GamePanel(this.player, "开场", this.heroImage, null, null, null);
			this.setScreenState(8);
		} else if (choice.equals("继续游戏")) {
			try {
				// Opening with create false throws when no save exists. The exception is printed
				// and the title stays.
				RecordStore.openRecordStore("save100", false).closeRecordStore();
				this.sceneState = 2;
				this.setScreenState(24);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (choice.equals("退出游戏")) {
			this.midlet.quit();
		} else if (!choice.equals("继续") && !choice.equals("取消")) {
			this.logoImage = null;
			if (this.dialog == null) {
				this.dialog = new GamePanel(this.player, choice, this.heroImage, this.panelImage, this.digitImage,
						this.iconImage);
				this.setScreenState(4);
				if (choice.equals("交谈") && this.selectedIndex > -1) {
					this.dialog.showText(this.sprites[this.selectedIndex].spriteKind, this.npcImage,
							Monster.roleFrameIndex[this.sprites[this.selectedIndex].spriteKind - 51] * 27, true);
					this.updateSpriteVisibility();
				}
			}
		}

		this.flushDialog();
	}

	public boolean drawBackground(Graphics g) {
		g.setFont(font);
		// On the title it draws the full title image and the highlighted menu label. It always
		// returns false, so paint still draws every layer.
		if (this.getScreenState() == 7 && this.titleImage != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			if (this.menu != null) {
				g.drawString(this.menu.currentText(), 42, 108, Graphics.TOP | Graphics.HCENTER);
			}
		}

		return false;
	}

	// Sorts the player (-1) and the sprites by y and reassigns their draw order.
	private void sortSpritesForDraw() {
		// Slot 0 stands for the player as -1, followed by the index of every present sprite.
		int[] order = new int[this.sprites.length + 1];
		order[0] = -1;
		int count = 1;
		for (int i = 0; i < order.length - 1; ++i) {
			if (this.sprites[i] != null) {
				order[count++] = i;
			}
		}

		// Bubble sort by ascending posY, so lower sprites get later orders and are drawn over
		// higher ones.
		for (int i = 0; i < count; ++i) {
			for (int j = 0; j < count - i - 1; ++j) {
				int y1 = order[j] == -1 ? this.player.posY : this.sprites[order[j]].posY;
				int y2 = order[j + 1] == -1 ? this.player.posY : this.sprites[order[j + 1]].posY;
				if (y1 > y2) {
					int swap = order[j + 1];
					order[j + 1] = order[j];
					order[j] = swap;
				}
			}
		}

		// The new orders come from the base the player is not using, 512 or 256, so they don't
		// clash with orders in use while fewer than 256 layers are sorted. nextSpriteId ends just
		// past the new block.
		if (this.player.getOrder() < 512) {
			this.nextSpriteId = 512;
		} else {
			this.nextSpriteId = 256;
		}

		for (int i = 0; i < count; ++i) {
			if (order[i] == -1) {
				this.screenManager.setOrder(this.player.getOrder(), this.nextSpriteId);
			} else {
				this.screenManager.setOrder(this.sprites[order[i]].getOrder(), this.nextSpriteId);
			}
			++this.nextSpriteId;
		}
	}

	private void updateSpriteVisibility() {
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null) {
					// The same on-screen test as updateSprites, minus the bottom 33 px, but with
					// no death handling.
					if (!rectsOverlap(this.sprites[i].posX, this.sprites[i].getDrawY(),
							this.sprites[i].getFrameWidth(), this.sprites[i].getFrameHeight(), this.map.scrollX,
							this.map.scrollY, screenWidth, screenHeight - 33)) {
						this.sprites[i].setVisible(false, 1);
					} else {
						this.sprites[i].setVisible(true, 1);
					}
				}
			}
		}

		if (this.map != null) {
			this.map.setVisible(true, 1);
		}

		if (this.player != null) {
			this.player.setVisible(true, 1);
		}

	}

	public void release() {
		this.resetGame();
		if (this.screenManager != null) {
			this.screenManager.destroy();
		}

		int i;
		for (i = 0; i < this.spriteImages.length; ++i) {
			this.spriteImages[i] = null;
		}

		for (i = 0; i < this.spritePoisonImages.length; ++i) {
			this.spritePoisonImages[i] = null;
		}

		this.spritePoisonImages = null;
		this.highlightImage = null;
		this.map = null;
		this.gameThread = null;
		this.openingTitle = null;
		this.logoImage = null;
		this.screenState = -1;
		this.digitImage = null;
		this.panelImage = null;
		this.npcImage = null;
		this.iconImage = null;
		this.titleImage = null;
		this.bgImage = null;
		this.effectImage = null;
		this.heroImage = null;
		this.cellImage = null;
	}

	private void clearSprites() {
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null) {
					this.screenManager.remove(this.sprites[i].getOrder(), true);
				}

				this.sprites[i] = null;
			}
		}

		this.sprites = null;
		// lastSpriteIndex goes back to -1 with the array.
		this.lastSpriteIndex = -1;
	}

	private void handleSpriteDeath(Monster monster, int index) {
		int kind = monster.spriteKind;
		// Each call lowers a negative mode by one and blinks the sprite, which is hidden when mode
		// is a multiple of 3. From -1 it takes eleven calls to reach -12, where it is removed.
		--monster.mode;
		if (monster.mode % 3 != 0) {
			monster.setVisible(true, 1);
		} else {
			monster.setVisible(false, 1);
		}

		if (monster.mode == -12) {
			if (index > -1) {
				// Only kinds up to 100 give experience. The sprite's layer and all four corner
				// tiles of its cell are cleared, and the death of kind 13 opens the ending panel
				// (state 9).
				if (monster.spriteKind <= 100) {
					this.player.gainExp(monster);
				}

				this.screenManager.remove(this.sprites[index].getOrder(), true);
				// -100 marks that no attacker of the ally is remembered, unlike -1, which means no
				// ally.
				if (index == allyIndex) {
					allyIndex = -1;
					allyAttackerIndex = -100;
				} else if (index == allyAttackerIndex) {
					allyAttackerIndex = -100;
				}

				this.sprites[index] = null;
				this.map.replaceTile(monster.posX, monster.posY, (byte) index, (byte) -10, true);
				this.map.replaceTile(monster.posX + 24 - 1, monster.posY, (byte) index, (byte) -10, true);
				this.map.replaceTile(monster.posX, monster.getDrawY(), (byte) index, (byte) -10, true);
				this.map.replaceTile(monster.posX + 24 - 1, monster.getDrawY(), (byte) index, (byte) -10, true);
				if (kind == 13) {
					this.dialog = new GamePanel(this.player, "结束", this.heroImage, null, null, null);
					this.setScreenState(9);

					try {
						this.screenManager.add(this.dialog);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// The player reaching -12 starts the death fade, state 26.
				this.setScreenState(26);
			}
		}

	}

	public void startThread() {
		this.gameThread.start();
	}

	private void initPlayer() {
		// Runs only when no map exists. It builds the map and the player, adds them as layers, and
		// sets map 16, column 4, row 7, facing -1 as both the start point and the respawn point.
		if (this.map == null) {
			if (this.cellImage == null) {
				this.cellImage = this.loadImage("/cellImg.png", 0, 0);
			}

			this.map = new MapLayer(this.cellImage);
			this.map.showLevels = true;
			if (this.heroImage == null) {
				this.heroImage = this.loadImage("/M.png", 0, imageOffsets[1]);
			}

			this.player = new Monster(0, this.nextSpriteId++, this.map, this.heroImage, true, 1);
			if (this.effectImage == null) {
				this.effectImage = this.loadImage("/M.png", imageOffsets[4], imageOffsets[5]);
			}

			this.player.effectImage = this.effectImage;
			this.savedLocation = 16;
			this.locationId = 16;
			this.savedCol = 4;
			this.cellCol = 4;
			this.savedRow = 7;
			this.cellRow = 7;
			this.savedFacing = -1;
			this.player.moveDir = -1;

			try {
				this.screenManager.add(this.map);
				this.screenManager.add(this.player);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (this.panelImage == null) {
				this.panelImage = this.loadImage("/M.png", imageOffsets[2], imageOffsets[3]);
			}

			soundOn = true;
		}

	}

	/**
	 * A MapLayer created with this canvas serves as the popup menu. It is added as a layer so that
	 * paint draws it.
	 */
	private void createMenu() {
		this.menu = new MapLayer(this);

		try {
			this.screenManager.add(this.menu);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void flushDialog() {
		// Adds the current panel as a layer. If the add fails, the error is printed and the panel
		// stays off screen.
		if (this.dialog != null) {
			try {
				this.screenManager.add(this.dialog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the slice like loadImage, then rewrites its palette for the given kind before
	 * decoding. Any failure returns null without printing.
	 */
	public Image loadImageSlice(String resource, int unused, int start, int end, int kind) {
		try {
			byte[] buf = new byte[end - start];
			InputStream stream = this.getClass().getResourceAsStream(resource);
			stream.skip(start);
			new DataInputStream(stream).readFully(buf);
			stream.close();
			stream = null;
			this.patchPngChunk(buf, unused, kind);
			return Image.createImage(buf, 0, buf.length);
		} catch (Exception e) {
			return null;
		}
	}

	public int getLastKey() {
		return this.keyCode;
	}

	public int getScreenState() {
		return this.screenState;
	}

	// Replaces the PLTE palette of an in-memory PNG with the given kind's palette and rewrites the chunk CRC.
	public void patchPngChunk(byte[] data, int unused, int kind) {
		try {
			int chunk = 0;
			// The CRC starts from all ones and is inverted at the end, which gives the standard
			// CRC-32 result.
			int crc = -1;

			// If the chunk type is not within the first 180 bytes, chunk stays 0 and reading
			// data[chunk - 4] throws. The catch prints the error and the buffer stays unpatched.
			for (int i = 0; i < 180; ++i) {
				if (data[i + 0] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
					chunk = i;
					break;
				}
			}

			// The CRC covers the four type bytes and then the new palette bytes, as PNG requires.
			for (int i = 0; i < 4; ++i) {
				crc = this.crc32Update(data[chunk + i], crc);
			}

			int length = (data[chunk - 4] & -16777216) | (data[chunk - 3] & 16711680) | (data[chunk - 2] & 0xff00)
					| data[chunk - 1] & 255;

			for (int i = 0; i < length; i += 3) {
				data[chunk + 4 + i] = this.spritePatches[kind - 1][i];
				data[chunk + 4 + i + 1] = this.spritePatches[kind - 1][i + 1];
				data[chunk + 4 + i + 2] = this.spritePatches[kind - 1][i + 2];
				crc = this.crc32Update(data[chunk + 4 + i + 0], crc);
				crc = this.crc32Update(data[chunk + 4 + i + 1], crc);
				crc = this.crc32Update(data[chunk + 4 + i + 2], crc);
			}

			crc = ~crc;
			// The finished CRC is stored big-endian right after the chunk data.
			data[chunk + 4 + length + 0] = (byte) (crc >> 24);
			data[chunk + 4 + length + 1] = (byte) (crc >> 16);
			data[chunk + 4 + length + 2] = (byte) (crc >> 8);
			data[chunk + 4 + length + 3] = (byte) crc;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The player's act code selects the response. 0 is a normal step, which may scroll the map and
	 * change location. -67 starts the unmasking dialog chain. -51 to -66 open an NPC menu. -1000000
	 * goes to state 5.
	 */
	private void handlePlayerAction(int key) {
		int startX = this.player.posX;
		int startY = this.player.getDrawY();
		int result = this.player.act(key, -1);
		if (result == 0) {
			// The view scrolls if either the old or the new position is inside the scrolling band,
			// so the step that crosses the band's edge still moves the view.
			if (this.canScroll(this.player.posX, this.player.getDrawY(), key) || this.canScroll(startX, startY, key)) {
				this.map.handleAction(this.player.moveSpeed, this.getGameAction(key));
			}

			// Gates are checked only once a step is complete. A change of map sets both ally
			// indexes to -100.
			if (this.player.stepCount == 0 && this.checkLocationChange()) {
				this.setScreenState(24);
				allyAttackerIndex = -100;
				allyIndex = -100;
			}
		} else if (result == -67) {
			if (this.dialog == null) {
				this.dialog = new GamePanel(this.player, "交谈", this.heroImage, null, null, null);
			}

			// unmaskStep runs 0, then 1, then anything above 1. The steps are: show the first
			// text, show the second, then remove the sprite and clear its tile.
			if (this.unmaskStep == 0) {
				if (this.spriteImages[12] == null) {
					this.spriteImages[this.sprites[this.selectedIndex].spriteKind - 1] = this.loadImage("/csprite.png",
							spriteOffsets[12], spriteOffsets[13]);
				}

				this.spritePoisonImages[12] = null;
				this.spritePoisonImages[12] = this.loadImageSlice("/csprite.png", 0, spriteOffsets[12],
						spriteOffsets[13], 13);
				// The first and second unmasking texts use two consecutive ids, and each opens
				// state 4.
				this.dialog.showText(393218, this.spriteImages[12], 0, false);
				this.flushDialog();
				this.setScreenState(4);
			} else if (this.unmaskStep == 1) {
				this.dialog.showText(393219, this.spriteImages[12], 0, false);
				this.setScreenState(4);
			} else if (this.unmaskStep > 1 && (this.selectedIndex >= 0 && this.sprites[this.selectedIndex] != null)) {
				// The third step rewrites the sprite's tile, then removes its layer and the
				// selection.
				this.map.replaceTile(this.sprites[this.selectedIndex].posX, this.sprites[this.selectedIndex].posY,
						(byte) result, (byte) -10, true);
				this.screenManager.remove(this.sprites[this.selectedIndex].getOrder(), true);
				this.sprites[this.selectedIndex] = null;
				this.selectedIndex = -1;
			}
		} else {
			// A result from -51 to -66 is an NPC kind, negated. The menu starts at 68 px high and
			// grows or shrinks 14 px per item, so -53 with five items is 96 px.
			if (result > -67 && result <= -51) {
				this.createMenu();
				int height = 68;
				this.updateSpriteVisibility();
				if (result == -51) {
					this.menu.setItems(new String[] { "取消", "买", "卖", "传送" });
					height += 14;
				} else if (result == -52) {
					this.menu.setItems(new String[] { "取消", "卖" });
				} else if (result == -53) {
					this.menu.setItems(new String[] { "取消", "买", "卖", "传送", "交谈" });
					height += 28;
				} else if (result == -54) {
					this.menu.setItems(new String[] { "取消", "卖", "交谈" });
				} else if (result <= -55 && result >= -59) {
					this.menu.setItems(new String[] { "取消", "交谈" });
					height -= 14;
				} else if (result == -60) {
					this.menu.setItems(new String[] { "取消", "交谈", "学习" });
				} else if (result == -61) {
					this.menu.setItems(new String[] { "取消", "学习" });
					height -= 14;
				} else if (result != -62 && result != -63) {
					if (result <= -64 && result >= -66) {
						this.menu.setItems(new String[] { "取消", "交谈" });
						height -= 14;
					}
				} else {
					this.menu.setItems(new String[] { "取消", "交谈", "学习" });
				}

				// The first sprite of that kind becomes the selection, and the popup opens at its
				// screen position.
				for (int i = 0; i < this.sprites.length; ++i) {
					if (this.sprites[i] != null && this.sprites[i].spriteKind == -result) {
						this.selectedIndex = i;
						this.popupX = this.sprites[i].posX - this.map.scrollX;
						this.popupY = this.sprites[i].getDrawY() - this.map.scrollY;
						break;
					}
				}

				// The 40 px wide popup is pulled back from the right edge and kept above the
				// bottom 35 px.
				if (this.popupX + 40 > screenWidth) {
					this.popupX = screenWidth - 45;
				}

				if (this.popupY + height > screenHeight - 35) {
					this.popupY = screenHeight - 35 - height;
				}

				this.menu.setBounds(this.popupX, this.popupY, 40, height);
				return;
			}

			if (result == -1000000) {
				this.redrawQuickBar = true;
				this.setScreenState(5);
			}
		}
	}

	/**
	 * Turns the sprite into kind 67 at level 65 in both the live sprite and the map data, so it
	 * stays changed if the map is rebuilt from spriteData.
	 */
	private void unmaskElder(int index) {
		// The map tile changes from -57 to -67 along with the record's kind, level and gold bytes.
		this.map.replaceTile(this.sprites[index].posX, this.sprites[index].posY, (byte) -this.sprites[index].spriteKind,
				(byte) -67, true);
		this.map.spriteData[index * 6] = 67;
		this.sprites[index].spriteKind = 67;
		this.map.spriteData[index * 6 + 3] = 65;
		this.sprites[index].level = 65;
		// HP is reset to the full amount for level 65.
		this.sprites[index].hp = this.sprites[index].getLevelHp(this.sprites[index].level);
		this.map.spriteData[index * 6 + 4] = 1;
		this.map.spriteData[index * 6 + 5] = 1;
		this.sprites[index].effectImage = this.player.effectImage;
	}

	protected final void keyPressed(int key) {
		// Holding the lock makes processKey run between frame updates, never during one.
		synchronized (this.lock) {
			this.keyTimer = 0;
			this.keyCode = key;
			this.processKey(key);
		}
	}

	protected final void keyReleased(int key) {
		synchronized (this.lock) {
			this.keyCode = -255;
			this.keyTimer = 0;
		}
	}

	protected final void paint(Graphics g) {
		try {
			if (!this.drawBackground(g) && this.screenManager != null) {
				// Layers are painted by index from 0 up to size - 1, and renderScene then draws
				// the overlays on top.
				for (int i = 0; i < this.screenManager.size(); ++i) {
					Layer layer = this.screenManager.get(i, false);
					if (layer != null) {
						layer.paint(g);
					}
				}
			}

			this.renderScene(g);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// One byte step of the standard CRC-32 (polynomial 0xEDB88320).
	public int crc32Update(byte b, int crc) {
		// & binds tighter than ^, so the byte is first made unsigned from 0 to 255 and then mixed
		// into the low bits.
		int value = crc ^ b & 255;

		for (int i = 0; i < 8; ++i) {
			if ((value & 1) != 0) {
				// -306674912 is the polynomial from the comment above, written as a signed int.
				value = value >>> 1 ^ -306674912;
			} else {
				value >>>= 1;
			}
		}

		return value;
	}

	public final void run() {
		Thread current = Thread.currentThread();
		// The loop runs until gameThread no longer points at this thread. release sets it to null.
		while (current == this.gameThread) {
			try {
				long start = System.currentTimeMillis();
				synchronized (this.lock) {
					if (this.screenState == 0) {
						this.updateOpening();
					} else if (this.screenState == 1) {
						this.updateIntro();
					} else if (this.screenState >= 2) {
						this.tickTimer();
						this.updateGame();
					}

					// animFrame rises after every update. After setScreenState sets it to 0, the
					// next update therefore sees 1.
					++this.animFrame;
				}

				this.repaint();
				this.serviceRepaints();
				synchronized (this.lock) {
					if (this.screenManager != null) {
						this.screenManager.removeExpired();
					}
				}

				int elapsed = (int) (System.currentTimeMillis() - start);
				// A fast frame waits out the rest of frameInterval. A frame that ran over only
				// yields.
				if (elapsed < this.frameInterval) {
					synchronized (this) {
						this.wait(this.frameInterval - elapsed);
						continue;
					}
				}

				Thread.yield();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The record layout is position-only. Every field here must be written in exactly the order
	 * loadGame reads it: saved direction, location, column, row, then stats, flags, map flags,
	 * player numbers, sound, skills, items, inventory and equipment. Adding a field to one method
	 * and not the other shifts everything after it. Returns false if the store can't be opened or
	 * written.
	 */
	public boolean saveGame() {
		// A 1500-byte buffer holds every field as four bytes. questSlots alone takes 60 bytes and
		// flags 64.
		byte[] data = new byte[1500];
		this.writeInt(data, this.savedFacing);
		this.writeInt(data, this.savedLocation);
		this.writeInt(data, this.savedCol);
		this.writeInt(data, this.savedRow);

		int i;
		for (i = 0; i < questSlots.length; ++i) {
			this.writeInt(data, questSlots[i]);
		}

		for (i = 0; i < flags.length; ++i) {
			this.writeInt(data, flags[i]);
		}

		for (i = 0; i < MapLayer.mapFlags.length; ++i) {
			this.writeInt(data, MapLayer.mapFlags[i]);
		}

		this.writeInt(data, this.player.gold);
		this.writeInt(data, this.player.level);
		this.writeInt(data, this.player.hp);
		this.writeInt(data, this.player.exp);
		this.writeInt(data, this.player.skillPoints);
		// Sound is stored as 1 or 0. loadGame treats anything other than 1 as off.
		if (soundOn) {
			this.writeInt(data, 1);
		} else {
			this.writeInt(data, 0);
		}

		for (i = 0; i < this.player.skills.length; ++i) {
			this.writeInt(data, this.player.skills[i].level);
		}

		for (i = 0; i < this.player.hotkeys.length; ++i) {
			this.writeInt(data, this.player.hotkeys[i]);
		}

		for (i = 0; i < this.player.inventory.length; ++i) {
			for (int j = 0; j < this.player.inventory[i].length; ++j) {
				this.writeInt(data, this.player.inventory[i][j]);
			}
		}

		for (i = 0; i < this.player.equipment.length; ++i) {
			for (int j = 0; j < this.player.inventory[i].length; ++j) {
				this.writeInt(data, this.player.equipment[i][j]);
			}
		}

		try {
			// Deleting first means the new record is always record 1, which loadGame reads. On a
			// first save there is no store, and the error is printed and ignored.
			RecordStore.deleteRecordStore("save100");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			RecordStore store = RecordStore.openRecordStore("save100", true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		data = null;
		return true;
	}

	/**
	 * Clears the player's motion state, then reads record 1 field by field in saveGame's order. A
	 * missing store or short record leaves everything read so far in place and returns false.
	 */
	public boolean loadGame() {
		boolean loaded = true;

		try {
			RecordStore store = RecordStore.openRecordStore("save100", false);
			byte[] buffer = new byte[1360];
			byte[] record = store.getRecord(1);
			this.player.stepCount = 0;
			this.player.mode = 0;
			this.player.stateBits = 0;
			this.savedFacing = this.readInt(record);
			this.player.moveDir = this.savedFacing;
			this.savedLocation = this.readInt(record);
			this.locationId = this.savedLocation;
			this.savedCol = this.readInt(record);
			this.cellCol = this.savedCol;
			this.savedRow = this.readInt(record);
			this.cellRow = this.savedRow;

			int i;
			for (i = 0; i < questSlots.length; ++i) {
				questSlots[i] = this.readInt(record);
			}

			for (i = 0; i < flags.length; ++i) {
				flags[i] = this.readInt(record);
			}

			for (i = 0; i < MapLayer.mapFlags.length; ++i) {
				MapLayer.mapFlags[i] = this.readInt(record);
			}

			this.player.gold = this.readInt(record);
			this.player.level = this.readInt(record);
			this.player.hp = this.readInt(record);
			this.player.exp = this.readInt(record);
			this.player.skillPoints = this.readInt(record);
			if (this.readInt(record) == 1) {
				soundOn = true;
			} else {
				soundOn = false;
			}

			for (i = 0; i < this.player.skills.length; ++i) {
				// Only the skill level comes from the save. Max level, energy cost and required
				// level keep the current skill's values.
				this.player.skills[i].setStats(this.readInt(record), this.player.skills[i].maxLevel,
						this.player.skills[i].energyCost, this.player.skills[i].baseRequiredLevel);
			}

			for (i = 0; i < this.player.hotkeys.length; ++i) {
				this.player.hotkeys[i] = this.readInt(record);
			}

			for (i = 0; i < this.player.inventory.length; ++i) {
				for (int j = 0; j < this.player.inventory[i].length; ++j) {
					this.player.inventory[i][j] = this.readInt(record);
				}
			}

			for (i = 0; i < this.player.equipment.length; ++i) {
				for (int j = 0; j < this.player.inventory[i].length; ++j) {
					this.player.equipment[i][j] = 0;
					this.player.equipment[i][j] = this.readInt(record);
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			loaded = false;
		}

		return loaded;
	}

	public void setScreenState(int state) {
		// A negative state leaves screenState as it was, but animFrame is still reset.
		if (state >= 0) {
			this.screenState = state;
		}

		this.animFrame = 0;
	}

	Image openingTitle;
	Image logoImage;
	/**
	 * Shared by the game thread and the paint and key callbacks, and set to null-checked access in
	 * paint, run and updateSpriteVisibility.
	 */
	protected volatile LayerManager screenManager = null;
	protected volatile Thread gameThread = null;
	protected Object lock;
	private TheMidlet midlet;
	private int keyCode;
	private int keyTimer;
	private int keyRepeatDelay;
	private int frameInterval;
	/**
	 * 0 is the opening, 1 the intro, 3 play, 4 a panel, 5 and 6 a return to play, 7 the title, 8
	 * the opening panel, 9 the ending, 10 to 14 tutorial steps, 24 fade-out, 25 fade-in and 26 the
	 * death fade.
	 */
	private int screenState;
	int animFrame;
	private int tickCount;
	private int fadeStep;
	private MapLayer map;
	public Monster player;
	private int locationId;
	private Image heroImage;
	private Monster[] sprites;
	public Image[] spriteImages;
	public Image[] spritePoisonImages;
	private Image npcImage;
	private Image bgImage;
	private Image panelImage;
	private Image effectImage;
	private Image cellImage;
	private int nextSpriteId;
	private MapLayer menu;
	private GamePanel dialog;
	private String message;
	private Font font;
	private int messageOffset;
	/**
	 * 0 is the title, 1 a new game, 2 continuing a save, and 3 once a map has loaded.
	 */
	private int sceneState;
	private int savedLocation;
	private int savedFacing;
	private int cellCol;
	private int cellRow;
	private int savedCol;
	private int savedRow;
	private int popupX;
	private int popupY;
	private int storyStage;
	public int readPos;
	/**
	 * 1 and 2 open talk, 3 opens the items or skills panel, 4 runs the scripted walk, and 100 is
	 * handled by no updateGame branch.
	 */
	private int pendingAction;
	private int tutorialCounter;
	private int lastSpriteIndex;
	private Image digitImage;
	private boolean redrawQuickBar;
	private Image iconImage;
	private Image titleImage;
	private int selectedIndex;
	private boolean menuPending;
	private static boolean soundOn = true;
	private Skill[] bgms;
	private byte[][] spritePatches;
	private int stepCounter;
	private int unmaskStep;
	private Image highlightImage;
	int tickFlag;
	/**
	 * -1 means no ally. A gate change or the ally's death sets -100 instead.
	 */
	public static int allyIndex = -1;
	public static int allyAttackerIndex = -1;
	public static final String[] roleNames = new String[] { "商人", "铁匠", "商人", "铁匠", "族长", "村民", "长老", "王婆",
			"炎龙", "导师", "导师", "导师", "导师", "村民", "村民", "村民", "黑龙" };
	/**
	 * Saved and loaded with the game. spawnSprites and processKey compare the high 16 bits of
	 * entries 0, 5 and 10 with 11.
	 */
	public static int[] questSlots = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Flag 15 marks the tutorial as finished. Flags 6 and 10 change which sprites exist and what
	 * talk leads to. New games start with only flag 0 set.
	 */
	public static int[] flags = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Byte boundaries inside /M.png. Each image is the range between two neighbouring entries, and
	 * 0 to imageOffsets[1] is the hero sheet.
	 */
	private static final int[] imageOffsets = new int[] { 0, 3068, 5217, 7938, 8060, 10658, 11117, 13315, 17529, 18229,
			18737, 19702, 20224 };
	protected static final int[] spriteOffsets = new int[] { 0, 979, 1985, 2951, 3952, 4770, 5717, 6599, 7436, 8151,
			9012, 9751, 10924, 13022 };
	/**
	 * Moves of the scripted walk in state 14, used one per completed step.
	 */
	private static final int[] startMoves = new int[] { -3, -3, -1, -1, -1 };
	public static int screenWidth;
	public static int screenHeight;

}
