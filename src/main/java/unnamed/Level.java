/*
 * Runs a bytecode script interpreter in which each Level instance is one scripted game object with
 * its own program counter, flag register, local variables, position and bounding box, while static
 * arrays hold the shared globals, the object table, the draw order and the script bytes.
 * startScript loads a script and builds object 0. Each frame, updateObjects runs every live
 * object's execute until that object yields, skips objects outside the view plus their range, and
 * then bubble-sorts the draw order by depth plus worldY. Drawing commands queue sprites and text
 * into one of three SpriteBatch buffers, and updateObjects and renderAll rotate the buffer indices
 * so that logic fills one batch while another is drawn. Level loading, camera placement, key
 * input, sound, vibration and record-store saves are script commands too.
 */
package unnamed;

import MyGame.CGame;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Extends TileMap, so objects read map fields such as mapCols, tileCount and collisionFlags
 * directly.
 */
public class Level extends TileMap {
	/**
	 * Offset of the next script byte to run; every read helper advances it.
	 */
	private int pc;
	/**
	 * Result register set by compare, arithmetic and collision commands; the condition bits of
	 * each opcode test it to decide whether to skip a command.
	 */
	private int flag;

	/**
	 * Global script variables shared by every object; getVar indices 0-59 and 120-127 land here.
	 */
	public static int[] variables = new int[60];

	/**
	 * Loaded script bytes shared by all objects; extended commands 0x0F and 0x10 also read and
	 * write it as a data table.
	 */
	public static byte[] scriptData;
	/**
	 * Number of used slots in objects and order, counting slots that have been set to null;
	 * resetObjects sets it to 1.
	 */
	public static int objectCount;
	public static Level[] objects;
	/**
	 * Permutation of object indices that gives both the run order and the draw order;
	 * updateObjects sorts it in place.
	 */
	public static short[] order;

	/**
	 * Holds 100 little-endian 16-bit slots that are saved and loaded with the record store.
	 */
	public static byte[] persistentData = new byte[200];
	public static Random random = new Random();
	/**
	 * Maximum number of bubble-sort passes for the current frame; updateObjects resets it to 0, so
	 * the order is only resorted when a command raises it.
	 */
	public static short sortPasses;

	/**
	 * Set by camera commands during a frame so that updateObjects requests one full tile redraw
	 * afterwards.
	 */
	private static boolean cameraMoved;
	private static int stringCount = 0;
	private static int stringBase = 0;

	/**
	 * Reads one signed byte. When the current opcode has its indirect bit set, the byte is a
	 * variable index and that variable's value is returned instead; for example, byte 5 with
	 * indirect set returns variables[5].
	 */
	private int readByte() {
		byte result = scriptData[pc++];

		if (indirect) {
			return getVar(result);
		}

		return result;
	}

	/**
	 * Little-endian signed 16-bit read: the high byte keeps its sign and the low byte is masked.
	 * Bytes 0x34, 0xFF give -256 | 52 = -204. With indirect set the result becomes a variable
	 * index, and getVar uses only its low 8 bits.
	 */
	private int readShort() {
		int result = (scriptData[pc + 1] << 8) | (scriptData[pc] & 0xFF);
		pc += 2;

		if (indirect) {
			return getVar(result);
		}

		return result;
	}

	/**
	 * Same little-endian read as readShort, but it always returns the literal and ignores the
	 * indirect bit; the high byte is still sign-extended.
	 */
	private int readUShort() {
		int result = (scriptData[pc + 1] << 8) | (scriptData[pc] & 0xFF);
		pc += 2;
		return result;
	}


	/**
	 * Reads bytes as chars until a zero terminator and then steps past that terminator. The first
	 * byte is taken before any test, so a string always has at least one character.
	 */
	private String readString() {
		StringBuffer temp = new StringBuffer();
		do {
			temp.append((char) scriptData[pc++]);
		} while (scriptData[pc] != 0);

		pc++;
		return temp.toString();
	}

	// 0-59: globals, 60-119: own locals, 120-127: globals 25-32, 128+: locals of the target object
	private int getVar(int type) {

		// Masking turns a signed byte into 0-255, so byte -128 becomes 128 and addresses
		// localVars[0] of the target object.
		int intType = type & 0xFF;

		if (intType < 60)
		{
			return variables[intType];
		} else if (intType < 120)
		{
			return localVars[intType - 60];
		} else if (intType < 128)
		{
			return variables[intType - 120 + 25];
		} else
		{
			// An unusable targetIndex, such as -1 after a failed overlap test, throws here; the
			// exception is caught and the read yields 0.
			try {
				return objects[targetIndex].localVars[intType - 128];
			} catch (Exception e) {
				System.out.println("getVar: invalid other");
			}
		}

		return 0;
	}

	/**
	 * Uses the same index ranges as getVar; a write to a missing target object is logged and
	 * dropped.
	 */
	private void setVar(int type, int value) {
		int intType = type & 0xFF;

		if (intType < 60)
		{
			variables[intType] = value;
		} else if (intType < 120)
		{
			localVars[intType - 60] = value;
		} else if (intType < 128)
		{
			variables[intType - 120 + 25] = value;
		} else
		{
			try {
				objects[targetIndex].localVars[intType - 128] = value;
			} catch (Exception e) {
				System.out.println("setVar: invalid other");
			}
		}
	}


	/**
	 * Current sprite. Placement commands set it to -1 so the next setSprite always rebuilds the
	 * bounds, and updateObjects does not cull an object whose spriteId is -1.
	 */
	private int spriteId;
	/**
	 * Pixel position; worldX -1 marks a freshly spawned object that has not been placed yet. depth
	 * is added to worldY to form the draw-order key.
	 */
	public int worldX, worldY, depth;

	/**
	 * Position in fixed point with 7 fractional bits; worldX and worldY are these values shifted
	 * right by 7.
	 */
	public int fixedX, fixedY;

	/**
	 * Pixel rectangle of the current sprite. setSprite sets it and move shifts it, and both view
	 * culling and the overlap tests use it.
	 */
	public int boundLeft, boundRight, boundTop, boundBottom;

	/**
	 * Bounds used for view culling. They are copied from the live bounds each frame unless range
	 * is -2, and extended command 0x50 sets them directly in tiles.
	 */
	private int prevLeft, prevRight, prevTop, prevBottom;

	/**
	 * Object found by the last overlap test, or slot chosen by spawnObject; variable indices 128
	 * and above address its locals.
	 */
	private int targetIndex;
	/**
	 * Single return address for the call and key-jump commands; -1 means no call is pending, and
	 * command 0x15 then ends the object.
	 */
	private int callReturn;
	/**
	 * When true, updateObjects clears this slot on its next pass instead of running the object.
	 */
	public boolean removed;

	/**
	 * Set to 1 when the last draw call passed the screen test; extended command 0x51 copies it
	 * into flag.
	 */
	private byte visible;
	private int spriteWidth, spriteHeight;

	// number of argument bytes of each command, skipped when its condition fails
	public static final byte[] paramSizes = { 0, 1, 0, 1, 1, 4, 2, 4, 1, 1, 2,
			2, 2, 0, 0, 3, 3, 3, 2, 5, 2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3 };

	/**
	 * commandCode holds the low 5 bits of the opcode, or the extended code after 0x1F. After
	 * decoding, opcode keeps only the two condition bits.
	 */
	private int commandCode, opcode;
	private boolean indirect;

	private int jumpTarget;

	/**
	 * Twenty per-object variables, reached through indices 60 and up for this object and 128 and
	 * up for the target object.
	 */
	private int[] localVars = new int[20];

	/**
	 * objectId of the object that spawned this one; extended command 0x44 tests overlap against
	 * it.
	 */
	private int creatorId;
	private int objectId;

	/**
	 * Rotating start point for the overlap scan of command 0x08, so repeated scans move on through
	 * the objects instead of finding the same first hit each time.
	 */
	private int scanIndex;

	/**
	 * Animation state for command 0x13: the first sprite of the running animation, the frames left
	 * on the current sprite, and the sprite offset of the current frame.
	 */
	private int lastRepeatKey;
	private int repeatCount;
	private int repeatOffset;

	/**
	 * Culling margin in tiles; -1 turns culling off and -2 keeps the culling bounds fixed.
	 */
	private int range;
	/**
	 * Cell size for this object's tile coordinates: the map tile size by default, or a fraction of
	 * the screen after extended command 0x13.
	 */
	private int tileW, tileH;
	/**
	 * Screen offset that centres the grid when the cell size does not divide the screen evenly.
	 */
	private int anchorX, anchorY;
	/**
	 * Collision flag of the tile under the object. tileTypeAhead holds the same value, or the flag
	 * of the tile below when the object sits on the bottom pixel row of its tile.
	 */
	private int tileType;
	private int tileTypeAhead;
	/**
	 * Pixel offset inside the current cell; move keeps it within 0..tileW-1 and 0..tileH-1.
	 */
	private int subTileX, subTileY;
	private int tileX, tileY;
	private int screenX, screenY;
	/**
	 * worldY after the last snap by extended command 0x07, so a repeat call at the same height
	 * does nothing; it is set to -1 after a slope step.
	 */
	private int lastSlideY;

	/**
	 * Mode 0 places the object in the world and culls it against the view; modes 1-3 fix it to the
	 * screen on a grid of 8, 16 or 15 cells.
	 */
	private int anchorMode;

	/**
	 * Records what is loaded: [0] script number, [1] tile set, [2] overlay, [3] sprite sheet and
	 * [4] map, the last four as name hashes. All start at -1 so the first level load reads
	 * everything, and an unchanged entry skips its reload.
	 */
	private static int[] loadedHashes;

	/**
	 * Indices into renderers for three rotating batches. Logic fills currentBuffer, updateObjects
	 * swaps it with savedBuffer, and renderAll swaps savedBuffer with drawBuffer and draws that
	 * batch.
	 */
	private static int savedBuffer;
	private static int currentBuffer;
	private static int drawBuffer;
	private static SpriteSheet sprites;
	/**
	 * Resource names set by string commands and used when extended command 0x02 loads a level; "*"
	 * means none, or the default.
	 */
	private static String tileSetName, overlayName, spriteSheetName, mapName, backgroundMapName, backgroundName, paletteName;
	/**
	 * Length of objects and order: the script header byte plus 100.
	 */
	private static int objectCapacity;
	private static TextRenderer textRenderer;
	private static int spriteSlot;

	private static SpriteBatch[] renderers;

	/**
	 * Single loop mark: command 0x0D saves pc here and command 0x0E returns to it.
	 */
	private int savedPc;

	/**
	 * Starts an object at script offset aPC with no call pending, no target, a zero flag and the
	 * map's cell size.
	 */
	public Level(int aPC, int idValue) {
		pc = aPC;

		flag = 0;
		repeatOffset = 0;
		spriteId = 0;
		removed = false;
		targetIndex = -1;
		range = 0;
		worldX = 0;
		worldY = 0;

		tileW = TileMap.tileW;
		tileH = TileMap.tileH;
		anchorX = 0;
		anchorY = 0;
		scanIndex = 0;

		callReturn = -1;
		objectId = idValue;
	}

	/**
	 * Slot 0 gets a new object at offset 0, so each level's script starts there, and order starts
	 * as the identity 0, 1, 2 and so on. objectCapacity must already have been set by
	 * loadScriptData.
	 */
	public static void resetObjects() {
		objectCount = 1;
		objects = new Level[objectCapacity];
		objects[0] = new Level(0, 0);
		order = new short[objectCapacity];

		for (short i = 0; i < objectCapacity; i++) {
			order[i] = i;
		}
	}

	public static boolean startScript(String mapString) {
		// A one-slot table is built first because loadScriptData reads objects[index] to reach
		// getResourceAsStream; resetObjects then replaces it with a table of the size the script
		// header gives.
		objects = new Level[1];

		objects[0] = new Level(0, 0);
		loadScriptData(0, 0);
		TileMap.viewX = 0;
		TileMap.viewY = 0;

		resetObjects();

		textRenderer = new TextRenderer();

		loadedHashes = new int[5];
		for (int i = 0; i < loadedHashes.length; i++) {
			loadedHashes[i] = -1;
		}

		renderers = new SpriteBatch[3];
		for (int i = 0; i < renderers.length; i++) {
			renderers[i] = new SpriteBatch();
		}

		savedBuffer = 0;
		currentBuffer = 1;
		drawBuffer = 2;

		// Runs the first logic frame at once, so object 0 has executed before GameCanvas.logic is
		// turned on.
		updateObjects();

		GameCanvas.logic = true;

		return true;
	}

	/**
	 * Scripts 0-4 come from the first file and scripts 5 and up from the second, with 5 taken off
	 * the number; for example, level 7 reads entry 2 of allscripts2.bin. Each entry holds a 16-bit
	 * length, a capacity byte and then the script bytes.
	 */
	public static boolean loadScriptData(int level, int index) {
		System.gc();

		InputStream in = null;

		int fileNumber = 1;

		if (level > 4) {
			fileNumber++;
			level = level - 5;
		}

		if ((in = objects[index].getClass().getResourceAsStream(
				"/allscripts" + fileNumber + ".bin")) == null) {
			System.err.println("getRessourceAsStream() failed.");
			return false;
		}

		try {
			// the file starts with a table of 16-bit offsets, one per script
			in.skip(((level * 2) * 1));
			// The offset is read little-endian, with the high byte signed as in readShort.
			byte piece1 = (byte) in.read();
			int offset = ((byte) in.read() << 8) | (piece1 & 0xFF);

			// Offsets count from the file start, and level * 2 + 2 bytes are already consumed.
			// skip may stop short, at the end of a stream's buffer: it is repeated while it moves.
			long rest = offset - 2 - ((level * 2));
			long skipped;
			while (rest > 0 && (skipped = in.skip(rest)) > 0) {
				rest -= skipped;
			}

			byte piece = (byte) in.read();
			int scriptLength = ((byte) in.read() << 8) | (piece & 0xFF);
			// The header byte is read as signed, so stored values of 128-255 give a capacity below
			// 100.
			objectCapacity = (byte) in.read() + 100;

			scriptData = new byte[scriptLength];

			// Bytes past the end of the stream come back as -1, which the cast stores as 0xFF.
			for (int i = 0; i < scriptLength; i++) {
				scriptData[i] = (byte) in.read();
			}

			in.close();
			in = null;

		} catch (IOException ex) {
			System.err.println("reading script data failed.");
			return false;
		}

		System.gc();
		return true;
	}

	/**
	 * Runs one logic frame. Each object, taken in draw order, is cleared if removed, skipped if
	 * outside the view, or executed until it yields; an object whose execute returns true loses
	 * its slot. The draw order is then resorted and the filled batch is handed over for drawing.
	 */
	public static void updateObjects() {
		short objectID;

		short objectA = 0;
		short objectB = 0;

		// Empties the batch that this frame's draw commands fill.
		renderers[currentBuffer].clear();

		sortPasses = 0;
		cameraMoved = false;

		for (int i = 0; i < objectCount; i++) {

			objectID = order[i];

			if (objects[objectID] != null) {

				if (objects[objectID].removed) {
					objects[objectID] = null;
				} else {

					// Only objects with a range other than -1 that have been placed and have a
					// sprite are culled; all others always run.
					if (objects[objectID].range != -1
							&& objects[objectID].worldX != -1
							&& objects[objectID].spriteId != -1) {

						// With range -2 the culling bounds stay as set, for example by extended
						// command 0x50, so the object runs only while that area is in view.
						if (objects[objectID].range != -2) {
							objects[objectID].prevLeft = objects[objectID].boundLeft;
							objects[objectID].prevRight = objects[objectID].boundRight;
							objects[objectID].prevTop = objects[objectID].boundTop;
							objects[objectID].prevBottom = objects[objectID].boundBottom;
						}

						int marginY = 0;
						int marginX = 0;

						// Example: range 2 with 16-pixel tiles widens the view test by 32 pixels
						// on each side.
						if (objects[objectID].range > 0) {
							marginX = objects[objectID].range * TileMap.tileW;
							marginY = objects[objectID].range * TileMap.tileH;
						}

						// objects outside the view plus their range are not run
						if (objects[objectID].prevRight < TileMap.viewX - marginX
								|| objects[objectID].prevLeft > TileMap.viewX
										+ TileMap.screenWidth + marginX
								|| objects[objectID].prevBottom < TileMap.viewY - marginY
								|| objects[objectID].prevTop > TileMap.viewY
										+ TileMap.screenHeight + marginY) {

							continue;

						}

					}

					if (objects[objectID].execute()) {
						objects[objectID] = null;
					}
				}
			}
		}

		// More than 99 requested passes means a full sort: up to 9999 passes, which end early once
		// a pass makes no swap.
		if (sortPasses > 99) {
			sortPasses = 9999;
		}

		// bubble sort of the draw order by depth + worldY, skipping empty slots
		boolean sorted = false;

		for (int pass = 0; pass < sortPasses && !sorted; pass++) {

			sorted = true;

			// Each null slot passed by the two skip loops also advances j, so the outer loop does
			// not visit it again.
			for (int j = 0; j < objectCount - 1; j++) {

				int k = j;
				boolean skipped;

				do {
					skipped = false;
					if (k > objectCount - 1) {
						break;
					}

					objectA = order[k];
					if (objects[objectA] == null) {
						skipped = true;
						k++;
						j++;
					}
				} while (skipped);

				if (k > objectCount - 1) {
					break;
				}

				// m is the next non-null slot after k. Only neighbouring live objects are
				// compared, so null slots never change position.
				int m = k + 1;

				do {
					skipped = false;
					if (m > objectCount - 1) {
						break;
					}

					objectB = order[m];
					if (objects[objectB] == null) {
						skipped = true;
						m++;
						j++;
					}
				} while (skipped);

				if (m > objectCount - 1) {
					break;
				}

				// The sort key is depth (spawn layer times 1000) plus worldY, so within a layer
				// objects lower on the screen draw later.
				int depthA = objects[objectA].depth + objects[objectA].worldY;
				int depthB = objects[objectB].depth + objects[objectB].worldY;

				if (depthA > depthB) {

					order[k] = objectB;
					order[m] = objectA;

					sorted = false;
				}
			}
		}

		if (cameraMoved) {
			TileRenderer.redrawAll();
		}

		// The swap hands the filled batch to savedBuffer for renderAll and takes the previously
		// saved batch for the next frame.
		int temp = savedBuffer;
		savedBuffer = currentBuffer;
		currentBuffer = temp;
	}

	/**
	 * Runs this object's script from pc until a command ends the run. It returns true when the
	 * object should be deleted (command 0x00, command 0x15 with no call pending, or quit) and
	 * false when the object yields. pc, flag and the other fields persist, so the next frame
	 * resumes right after the yielding command.
	 */
	public boolean execute() {
		// Cell size used by the placement commands; it is reloaded from tileW on each run and
		// updated whenever extended command 0x13 changes tileW.
		int subWidth = tileW, subHeight = tileH;

		while (true) {
			// bits 0-4: command, bit 5: arguments are variables, bits 6-7: condition on the flag
			opcode = scriptData[pc++];
			commandCode = (opcode & 0x1F);
			indirect = ((opcode & 0x20) != 0);
			// Condition bits: 0x80 runs the command only when flag is nonzero, 0xC0 only when flag
			// is zero, and 0x40 compares flag with an inline word.
			opcode &= 0xC0;

			if (opcode != 0x00) {
				if (opcode == 0x80) {
					if (flag == 0) {
						// A skipped command's arguments are stepped over using paramSizes, so a
						// conditional command's argument length must match that table.
						pc += paramSizes[commandCode];
						continue;
					}
				} else if (opcode == 0xC0) {
					if (flag != 0) {
						pc += paramSizes[commandCode];
						continue;
					}
				} else if (opcode == 0x40) {
					// Condition word: bit 15 selects a variable, bit 14 negates, and bits 0-13
					// hold the value or the variable index. Example: 0x7FFF has the negate bit and
					// sign-extends to -1, so the command runs when flag is not -1.
					short n = (short) readUShort();
					int negate = n & 0x4000;
					short compareValue;

					if ((n & 0x8000) != 0)
					{
						// getVar uses only the low 8 bits, so only the low byte of the 14-bit
						// field selects the variable.
						compareValue = (short) getVar(n & 0x3FFF);
					} else
					{
						// sign-extend the 14-bit constant
						compareValue = (short) ((short) (n << 2) >> 2);
					}

					if (negate == 0) {
						if (flag != compareValue) {
							pc += paramSizes[commandCode];
							continue;
						}
					} else if (flag == compareValue) {
						pc += paramSizes[commandCode];
						continue;
					}
				}
			}

			switch (commandCode) {
			// Ends the object; updateObjects then clears its slot.
			case 0x00:
				System.gc();
				return true;
			case 0x01:
				// Sets and draws a sprite, then yields until the next frame.
				setSprite(readByte());
				drawSprite();
				return false;
			// Yields without drawing anything.
			case 0x02:
				return false;
			case 0x03:
				// Draws a sprite and keeps running, which lets one object draw several sprites in
				// a frame.
				setSprite(readByte());
				drawSprite();
				break;
			case 0x04: {
				// The variable index is read raw, so the indirect bit does not apply to it; flag
				// takes the incremented value.
				byte var = scriptData[pc++];
				flag = getVar(var) + 1;
				setVar(var, flag);
				break;
			}
			case 0x05:
				// Places the object at a cell, centred in it. Example with 16-pixel cells: tile 3
				// gives worldX 3*16+8 = 56 and fixedX 56<<7. spriteId -1 makes the next setSprite
				// rebuild the bounds.
				spriteId = -1;
				tileX = readShort();
				tileY = readShort();

				subTileX = subWidth >> 1;
				subTileY = subHeight >> 1;

				worldX = tileX * subWidth + subTileX;
				worldY = tileY * subHeight + subTileY;

				fixedX = (worldX << 7);
				fixedY = (worldY << 7);

				updateTileInfo();
				break;
			case 0x06:
				// Moves by signed steps of 1/64 cell; with 16-pixel cells, 4 steps make one pixel.
				move(readByte(), readByte());
				break;
			case 0x07: {
				// Probes the collision flag at an offset from an anchor point on the sprite
				// bounds; the offsets are given in 1/64-cell steps and converted to pixels here.
				int offsetX = tileToFixedX(readByte()) >> 7;
				int offsetY = tileToFixedY(readByte()) >> 7;
				int sprite = readByte();
				int anchor = readByte();

				// Anchor 5 measures from the object's own position, so the sprite is left
				// unchanged for it.
				if (sprite != -1 && anchor != 5) {
					setSprite(sprite);
				}

				int x;
				int y;

				switch (anchor) {
				case 0:
					x = ((boundLeft + boundRight) >> 1) + offsetX;
					y = ((boundTop + boundBottom) >> 1) + offsetY;
					break;
				case 1:
					x = offsetX + boundLeft;
					y = offsetY + boundBottom;
					break;
				case 2:
					x = offsetX + boundRight;
					y = offsetY + boundBottom;
					break;
				case 3:
					x = ((boundLeft + boundRight) >> 1) + offsetX;
					y = offsetY + boundTop;
					break;
				case 4:
					x = ((boundLeft + boundRight) >> 1) + offsetX;
					y = offsetY + boundBottom;
					break;
				case 5:
					x = offsetX + worldX;
					y = offsetY + worldY;
					break;
				default:
					x = worldX;
					y = worldY;
					break;
				}

				// flag receives the collision flag at that point, or 64 when the point is off the
				// map.
				flag = tileTypeAt(x, y);

				break;
			}
			case 0x08: {
				int sprite = readByte();
				if (sprite != -1) {
					setSprite(sprite);
				}

				flag = 0;
				targetIndex = -1;

				// Visits at most objectCount slots, starting after the last hit, and stops on the
				// first overlap, which becomes the target for variable indices 128 and up.
				for (int n = 0; n < objectCount; n++) {

					scanIndex++;

					if (scanIndex >= objectCount) {
						scanIndex = 0;
					}

					// Edges are inclusive, so rectangles that only touch count as overlapping.
					if (objects[scanIndex] != null
							&& objects[scanIndex] != this
							&& !objects[scanIndex].removed
							&& objects[scanIndex].boundLeft <= boundRight
							&& objects[scanIndex].boundRight >= boundLeft
							&& objects[scanIndex].boundTop <= boundBottom
							&& objects[scanIndex].boundBottom >= boundTop) {

						flag = 1;
						targetIndex = scanIndex;
						break;
					}
				}
				break;
			}
			case 0x0A:
				// Jumps to an absolute offset; readShort honours the indirect bit, so the target
				// can come from a variable.
				jumpTarget = readShort();
				pc = jumpTarget;
				break;
			case 0x0C: {
				// Moves horizontally only if the tile at the leading edge, at mid height, has a
				// flag below 64; in that case flag is cleared. Otherwise flag holds the blocking
				// flag and the object stays where it is.
				setSprite(readByte());
				int deltaX = readByte();
				// Example with 16-pixel cells: deltaX -8 gives -8*16*2 >> 7 = -2, so the probe is
				// two pixels left of boundLeft.
				int offset = tileToFixedX(deltaX) >> 7;
				int x;

				if (offset < 0) {
					x = boundLeft + offset;
				} else {
					x = boundRight + offset;
				}

				int type = tileTypeAt(x, (boundTop + boundBottom) / 2);

				if (type < 64) {
					move(deltaX, 0);
					flag = 0;
					break;
				}

				flag = type;
				break;
			}
			case 0x0D:
				savedPc = pc;
				break;
			case 0x0E:
				pc = savedPc;
				break;
			case 0x0F: {
				// Calls a routine while a key is held; a negative key number tests that the key is
				// not held. On a match callReturn keeps the continuation, so a later command 0x15
				// returns here.
				int key = readByte();
				jumpTarget = readShort();
				int state = 1;

				if (key < 0) {
					state = 0;
					key = -key;
				}

				if (GameCanvas.keyinstate[key] == state) {
					callReturn = pc;
					pc = jumpTarget;
				}
				break;
			}
			case 0x10: {
				int key = readByte();
				jumpTarget = readShort();
				int state = 1;

				if (key < 0) {
					state = 0;
					key = -key;
				}

				// The press event is consumed whether or not it matched, so only one check sees
				// it.
				if (GameCanvas.keypressed[key] == state) {
					callReturn = pc;
					pc = jumpTarget;
				}
				GameCanvas.keypressed[key] = 0;
				break;
			}
			case 0x11: {
				int key = readByte();
				jumpTarget = readShort();
				int state = 1;

				if (key < 0) {
					state = 0;
					key = -key;
				}

				// Release events are consumed the same way as press events.
				if (GameCanvas.keyreleased[key] == state) {
					callReturn = pc;
					pc = jumpTarget;
				}
				GameCanvas.keyreleased[key] = 0;
				break;
			}
			// Animates frameCount frames of spritesPerFrame sprites each, showing each frame for
			// delay runs; the mask bits, lowest first, choose which sprites of a frame are drawn.
			// The object yields afterwards, with bounds that cover all drawn sprites.
			case 0x13: {
				int minX = 0;
				int maxX = 0;
				int minY = 0;
				int maxY = 0;

				int firstSprite = readByte();
				int frameCount = readByte();
				int spritesPerFrame = readByte();
				boolean setStartrect = false;
				int delay = readByte();

				// A new animation, or a delay that has run out, reloads the counter; only a new
				// animation restarts at the first frame.
				if (firstSprite != lastRepeatKey || repeatCount <= 0) {
					repeatCount = delay;

					if (firstSprite != lastRepeatKey) {
						repeatOffset = 0;
					}
				}

				int mask = readByte();
				lastRepeatKey = firstSprite;

				// Example: first sprite 10, 2 sprites per frame and 3 frames give an offset
				// cycling through 0, 2 and 4, so frames start at sprites 10, 12 and 14.
				int index = repeatOffset + firstSprite;

				repeatCount--;
				if (repeatCount == 0) {
					repeatOffset += spritesPerFrame;
				}

				if (repeatOffset >= frameCount * spritesPerFrame) {
					repeatOffset = 0;
				}

				// draw the sprites of the frame selected by the mask bits and join their bounds
				for (int m = 0; m < spritesPerFrame; m++) {

					if ((mask & 0x01) == 1) {

						setSprite(index);
						drawSprite();

						if (!setStartrect) {
							minX = boundLeft;
							maxX = boundRight;
							minY = boundTop;
							maxY = boundBottom;
							setStartrect = true;
						} else {
							if (minX > boundLeft) {
								minX = boundLeft;
							}

							if (maxX < boundRight) {
								maxX = boundRight;
							}

							if (minY > boundTop) {
								minY = boundTop;
							}

							if (maxY < boundBottom) {
								maxY = boundBottom;
							}
						}

					}

					index++;
					mask = mask >> 1;
				}

				// If the mask selects no sprite, the bounds collapse to 0, 0, 0, 0.
				boundLeft = minX;
				boundRight = maxX;
				boundTop = minY;
				boundBottom = maxY;

				return false;
			}
			case 0x14:
				// Only one return address is kept, so a call made inside a call overwrites the
				// outer return address.
				jumpTarget = readShort();
				callReturn = pc;
				pc = jumpTarget;
				break;
			case 0x15:
				// Returns from a call, or ends the object when no call is pending.
				if (callReturn == -1) {
					return true;
				}
				pc = callReturn;
				callReturn = -1;
				break;
			case 0x16:
				flag = readByte();
				break;
			case 0x17: {
				byte var = scriptData[pc++];
				flag = getVar(var) - 1;
				setVar(var, flag);
				break;
			}
			case 0x18:
				setVar(scriptData[pc++], readByte());
				break;
			case 0x19: {
				byte var = scriptData[pc++];
				// flag also takes the result, so a following conditional command can test it.
				flag = getVar(var) + readByte();
				setVar(var, flag);
				break;
			}
			case 0x1A: {
				byte var = scriptData[pc++];
				flag = getVar(var) - readByte();
				setVar(var, flag);
				break;
			}
			case 0x1B:
				// The compares set flag to 1 or 0; the variable index is read raw, while the
				// operand goes through readByte so it can itself come from a variable.
				if (getVar(scriptData[pc++]) < readByte()) {
					flag = 1;
				} else {
					flag = 0;
				}
				break;
			case 0x1C:
				if (getVar(scriptData[pc++]) > readByte()) {
					flag = 1;
				} else {
					flag = 0;
				}
				break;
			case 0x1D:
				if (getVar(scriptData[pc++]) == readByte()) {
					flag = 1;
				} else {
					flag = 0;
				}
				break;
			case 0x1E:
				setVar(scriptData[pc++], readShort());
				break;
			case 0x1F:
				// extended commands, the real command code follows
				commandCode = scriptData[pc++];
				switch (commandCode) {
				case 0x00: {
					// The sound index is read before the music check, so pc steps past it either
					// way; the player is created on first use.
					int sound = readByte();
					if (!CGame.musicEnabled) {
						break;
					}
					if (CGame.midiPlayer == null) {
						CGame.midiPlayer = new MidiPlayer(CGame.songFiles);
					}
					CGame.midiPlayer.play(sound);
					break;
				}
				case 0x01:
					spawnObject(readShort(), 0);
					break;
				case 0x02: {
					// Loads a new level. It drops every object and the tile buffer to free memory,
					// reloads only the resources whose hash differs from loadedHashes, loads the
					// script, and restarts with a fresh object 0 at offset 0.
					GameCanvas.gameState = 2;
					objectCount = 0;
					// A one-slot table keeps loadScriptData's objects[0] lookup working while the
					// old objects are released.
					objects = new Level[1];
					objects[0] = new Level(0, 0);
					order = null;
					TileRenderer.buffer = null;
					TileRenderer.bufferGraphics = null;
					System.gc();

					if (spriteSheetName != null) {
						int spriteHash = spriteSheetName.hashCode();
						if (spriteHash != loadedHashes[3]) {
							sprites = null;
							System.gc();
							sprites = new SpriteSheet(spriteSheetName);
							textRenderer.load(spriteSlot, sprites);
							loadedHashes[3] = spriteHash;
						}
					}

					if (TileMap.hasBackground) {
						// The palette image is loaded and stored first so the background can be
						// recoloured with it; the hashes of both names tag the made image.
						int paletteHash = paletteName.hashCode();
						int backgroundHash = backgroundName.hashCode();
						TileMap.backgroundImage = null;
						if (TileMap.hasPalette) {
							TileMap.loadImage(paletteName);
							TileMap.storePalette();
						}
						TileMap.loadImage(backgroundName);
						if (TileMap.hasPalette) {
							TileMap.applyPalette();
						}
						TileMap.makeImage(2, paletteHash, backgroundHash);
						TileMap.loadMap(backgroundMapName, 1, 0);
						TileMap.backgroundCols = TileMap.backgroundImage.getWidth() / TileMap.tileW;
					}

					// "*" selects the tile set name as map
					String mapFile;
					if (mapName != null && !mapName.equals("*")) {
						mapFile = mapName;
					} else {
						mapFile = tileSetName;
					}

					int tileSetHash = tileSetName.hashCode();
					int overlayHash = overlayName.hashCode();
					int mapHash = mapFile.hashCode();

					// A change to any of tile set, overlay or map reloads all three together.
					if (tileSetHash != loadedHashes[1] || overlayHash != loadedHashes[2] || mapHash != loadedHashes[4]) {
						TileMap.tileImage = null;
						TileMap.overlayImage = null;
						System.gc();
						TileMap.loadImage(tileSetName);
						TileMap.storePalette();
						TileMap.makeImage(1, tileSetHash, 0);

						if (TileMap.loadMap(mapFile, 0, 0)) {
							TileMap.initMap();
						} else {
							System.err.println("Failed loading and initializing level data.");
						}

						// Half-screen sizes, also kept in fixed point, are used by the camera
						// commands.
						TileMap.halfScreenW = TileMap.screenWidth >> 1;
						TileMap.halfScreenH = TileMap.screenHeight >> 1;
						TileMap.halfScreenWFixed = TileMap.halfScreenW << 7;
						TileMap.halfScreenHFixed = TileMap.halfScreenH << 7;
						TileMap.tileSetCols = TileMap.tileImage.getWidth() / TileMap.tileW;
						loadedHashes[1] = tileSetHash;
						loadedHashes[4] = mapHash;

						if (overlayName.equals("*")) {
							TileMap.overlayCols = 0;
							TileMap.overlayTileCount = 0;
							loadedHashes[2] = overlayHash;
						} else {
							TileMap.loadImage(overlayName);
							TileMap.applyPalette();
							System.gc();
							TileMap.makeImage(0, tileSetHash, overlayHash);
							TileMap.overlayCols = TileMap.overlayImage.getWidth() / TileMap.tileW;
							TileMap.overlayTileCount = TileMap.overlayCols * TileMap.overlayImage.getHeight() / TileMap.tileH;
							loadedHashes[2] = overlayHash;
						}

						// A tile image only one pixel wide is discarded, leaving tileImage null.
						if (TileMap.tileImage != null && TileMap.tileImage.getWidth() == 1) {
							TileMap.tileImage = null;
						}
					}

					int script = readByte();
					// The script is reloaded only when its number differs from the one already
					// loaded.
					if (script != loadedHashes[0]) {
						if (!loadScriptData(script, 0)) {
							System.err.println("Loading scripts failed.");
							break;
						}
						loadedHashes[0] = script;
					}

					TileRenderer.createBuffer();
					resetObjects();
					// resetObjects has put a new object 0 at offset 0; range -1 keeps it from ever
					// being culled.
					objects[0].range = -1;
					// Sprites stay hidden until a camera command sets cameraPlaced again.
					TileMap.cameraPlaced = false;
					TileMap.drawSprites = false;
					return false;
				}
				case 0x03:
					overlayName = readString();
					TileRenderer.needsRedraw = true;
					break;
				case 0x04:
					tileSetName = readString();
					TileRenderer.needsRedraw = true;
					break;
				case 0x05:
					CGame.quit();
					return true;
				case 0x06: {
					// Spawns into a depth layer of the byte times 1000; 1000 sort passes make the
					// next updateObjects sort fully.
					int depthValue = readByte();
					spawnObject(readShort(), depthValue * 1000);
					sortPasses = 1000;
					break;
				}
				case 0x07: {
					// stand on a slope: move the object onto the surface of the tile
					if (tileType <= 4 && tileType > 0 && tileTypeAhead < 64
							|| tileTypeAhead <= 4 && tileTypeAhead > 0) {

						// Surface height for this column: each tile type adds to or mirrors half
						// the x offset. Example, type 4 with 16-pixel tiles at subTileX 6: 8 - 3 =
						// 5.
						int surfaceY = (subTileX >> 1);

						switch (tileType) {
						case 1:
							if (tileTypeAhead != 4 && tileTypeAhead < 64
									|| subTileY != tileH - 1) {
								surfaceY += (tileH >> 1);
								break;
							}
							surfaceY = tileH;
							break;
						case 2:
							break;
						case 3:
							if (tileTypeAhead != 2 && tileTypeAhead < 64
									|| subTileY != tileH - 1) {
								surfaceY = (tileH - surfaceY) - 1;
								break;
							}
							surfaceY = tileH;
							break;
						case 4:
							surfaceY = (tileH >> 1) - surfaceY;
							break;
						default:
							surfaceY = subTileY + 1;
							if (tileTypeAhead == 5) {
								surfaceY = subTileY;
							}
							break;
						}

						// Shifts fixedY by the difference; move(0, 0) then recomputes worldY, the
						// bounds and the tile info.
						fixedY += (surfaceY - subTileY) << 7;

						move(0, 0);
						lastSlideY = -1;
						break;
					}

					// Off a slope the object is snapped at most once per height.
					if (worldY == lastSlideY) {
						break;
					}

					// snap to the bottom row of the current tile
					int snap = worldY - ((worldY - (subHeight >> 1)) / subHeight * subHeight + subHeight - 1);
					// Example with tileH 16 and worldY 40: (40-8)/16*16+15 = 47, so snap is -7 and
					// worldY becomes 47.
					fixedY -= (snap << 7);

					move(0, 0);
					lastSlideY = worldY;
					break;
				}
				case 0x08:
					spriteSheetName = readString();
					break;
				case 0x09:
					flag = isBlocked(readByte());
					break;
				case 0x0B:
					// Stores the position in 1/64-cell steps; for example, worldX 56 with 16-pixel
					// cells gives 224.
					setVar(scriptData[pc++], fixedToTileX(fixedX));
					break;
				case 0x0C:
					setVar(scriptData[pc++], fixedToTileY(fixedY));
					break;
				case 0x0D:
					TileRenderer.mode = scriptData[pc++];
					break;
				case 0x0F: {
					byte var = scriptData[pc++];
					// Reads the byte at base + offset of the script data; base is always a
					// literal, while the offset may come from a variable.
					int base = readUShort();
					int offset = readByte();
					setVar(var, scriptData[base + offset]);
					break;
				}
				case 0x10: {
					byte var = scriptData[pc++];
					int base = readUShort();
					int offset = readByte();
					scriptData[base + offset] = (byte) getVar(var);
					break;
				}
				case 0x11:
					setVar(scriptData[pc++], flag);
					break;
				case 0x12:
					// Raw signed byte, so -1 and -2 select the special culling modes.
					range = scriptData[pc++];
					break;
				case 0x13:
					// Example on a 176-pixel-wide screen: mode 1 gives 22-pixel cells with anchorX
					// 0, and mode 3 gives 11-pixel cells with anchorX (176-165) >> 1 = 5.
					anchorMode = readByte();
					switch (anchorMode) {
					case 0:
						tileW = TileMap.tileW;
						tileH = TileMap.tileH;
						anchorX = 0;
						anchorY = 0;
						break;
					case 1:
						tileW = TileMap.screenWidth >> 3;
						tileH = TileMap.screenHeight >> 3;
						anchorX = TileMap.screenWidth - (tileW << 3) >> 1;
						anchorY = TileMap.screenHeight - (tileH << 3) >> 1;
						break;
					case 2:
						tileW = TileMap.screenWidth >> 4;
						tileH = TileMap.screenHeight >> 4;
						anchorX = TileMap.screenWidth - (tileW << 4) >> 1;
						anchorY = TileMap.screenHeight - (tileH << 4) >> 1;
						break;
					case 3:
						tileW = TileMap.screenWidth / 15;
						tileH = TileMap.screenHeight / 15;
						anchorX = TileMap.screenWidth - tileW * 15 >> 1;
						anchorY = TileMap.screenHeight - tileH * 15 >> 1;
						break;
					default:
						break;
					}
					// subWidth and subHeight follow the new grid, so the remaining commands of
					// this run use it.
					subWidth = tileW;
					subHeight = tileH;
					break;
				case 0x14: {
					// Script line numbers are 2 above the textLines index; after drawing, the
					// fixed position is rebuilt from worldX, which drops any sub-pixel fraction.
					int line = readByte() - 2;

					drawText(readByte(), readByte(), line, -9999, -9999);

					fixedX = worldX << 7;
					fixedY = worldY << 7;
					break;
				}
				case 0x15: {
					int line = readByte() - 2;
					int extra = readByte();
					drawText(readByte(), readByte(), line, extra, -9999);
					fixedX = worldX << 7;
					fixedY = worldY << 7;
					break;
				}
				case 0x16: {
					int first = readByte();
					int second = readByte();
					int third = readByte();

					drawText(readByte(), readByte(), first, second, third);
					fixedX = worldX << 7;
					fixedY = worldY << 7;
					break;
				}
				case 0x17:
					// Clearing the sign bit keeps the remainder in 0..n-1 for a positive n; for
					// example, n 6 gives 0 to 5.
					setVar(scriptData[pc++], (random.nextInt() & 0x7FFFFFFF) % readByte());
					break;
				case 0x18:
					// The remainder can be negative here, but only zero matters, so flag is 1 with
					// about a 1 in n chance.
					if (random.nextInt() % readByte() == 0) {
						flag = 1;
					} else {
						flag = 0;
					}
					break;
				case 0x19:
					setVar(scriptData[pc++], tileX);
					break;
				case 0x1A:
					setVar(scriptData[pc++], tileY);
					break;
				case 0x1F:
					// Reads 60 mapping bytes, one for each key index.
					for (int i = 0; i < 60; i++) {
						GameCanvas.setKeyMapping(i, readByte());
					}
					break;
				case 0x22:
					System.out.println(readString());
					break;
				case 0x23:
					GameCanvas.clearKeys();
					break;
				case 0x24:
					spriteSlot = readShort();
					break;
				case 0x26:
					writeRecordStore();
					break;
				case 0x27:
					readRecordStore();
					break;
				case 0x28: {
					byte var = scriptData[pc++];
					int i = readByte() * 2;
					// Slot i holds a 16-bit little-endian value at bytes 2i and 2i+1; the high
					// byte is signed, so values come back in the range -32768 to 32767.
					setVar(var, (persistentData[i] & 0xFF) + (persistentData[i + 1] << 8));
					break;
				}
				case 0x29: {
					int value = getVar(scriptData[pc++]);
					int i = readByte() * 2;
					// Keeps the low 16 bits; for example, 300 is stored as bytes 44 and 1.
					persistentData[i++] = (byte) value;
					persistentData[i] = (byte) (value >> 8);
					break;
				}
				case 0x2A: {
					byte var = scriptData[pc++];
					setVar(var, getVar(var) * readByte());
					break;
				}
				case 0x2B: {
					byte var = scriptData[pc++];
					int divisor = readByte();
					// Division by zero is ignored and leaves the variable unchanged.
					if (divisor == 0) {
						break;
					}
					setVar(var, getVar(var) / divisor);
					break;
				}
				case 0x2D:
					if (readByte() == 0) {
						CGame.musicEnabled = false;
					} else {
						CGame.musicEnabled = true;
					}
					break;
				case 0x2E:
					if (readByte() == 0) {
						CGame.sfxEnabled = false;
					} else {
						CGame.sfxEnabled = true;
					}
					break;
				case 0x2F:
					// Passes its two arguments to vibrate in the order they are read.
					vibrate(readByte(), readShort());
					break;
				case 0x30:
					flag = 0;
					if (CGame.vibraSupported) {
						flag = 1;
					}
					break;
				case 0x31: {
					flag = 0;
					// flag becomes 1 or 2 when the platform property contains one of two model
					// strings, and 0 otherwise; if both match, the second wins.
					String property = System.getProperty("microedition.platform");
					if (property.indexOf("3650") != -1) {
						flag = 1;
					}
					if (property.indexOf("SX1") != -1) {
						flag = 2;
					}
					break;
				}
				case 0x36:
					// Chooses the text lines that readRecordStore and writeRecordStore load and
					// save; set before either.
					stringBase = readByte() - 2;
					// stringBase and stringCount size the save buffer, so loading must use the
					// same values that were used when saving.
					stringCount = readByte();
					break;
				case 0x38: {
					byte var = scriptData[pc++];
					int line = readByte() - 2;
					int position = readByte();

					// Returns the character code at a position, or 0 at or past the cursor,
					// because the last character of a line is the cursor.
					if (TextRenderer.textLines[line].length() - 1 > position
							&& position >= 0) {
						setVar(var, TextRenderer.textLines[line].charAt(position));
					} else {
						setVar(var, 0);
					}
					break;
				}
				case 0x39: {
					// Unsigned, so Latin-1 160-255 stay characters rather than negative glyph indices.
					int character = readByte() & 0xFF;
					int line = readByte() - 2;
					int position = readByte();

					if (position < 0) {
						break;
					}

					StringBuffer temp = new StringBuffer(TextRenderer.textLines[line]);

					// the last character of a line is the cursor '|'
					int end = temp.length() - 1;

					// For a write at or past the cursor, the gap is padded with spaces, the
					// character is placed, and the cursor moves after it, with the width growing
					// by each added glyph. Example: "ab|" at position 4 with 'x' becomes "ab  x|".
					// Writing 0 there does nothing.
					if (end <= position) {
						if (character == 0) {
							break;
						}

						temp.setLength(position + 2);

						while (end < position) {
							temp.setCharAt(end++, ' ');

							TextRenderer.lineWidths[line] += TextRenderer.glyphWidths[TextRenderer.charToGlyph[32]
									- TextRenderer.charBase];
						}

						temp.setCharAt(position, (char) character);

						TextRenderer.lineWidths[line] += TextRenderer.glyphWidths[TextRenderer.charToGlyph[character]
								- TextRenderer.charBase];

						temp.setCharAt(position + 1, '|');
					} else {

						// Inside the text, the character is replaced, or deleted when the
						// character is 0.
						if (character != 0) {
							temp.setCharAt(position, (char) character);
						} else {
							temp.delete(position, position + 1);
						}

						// The width is adjusted only for lines whose lineYs entry equals
						// lineHeight; it swaps the old glyph's width, read from the
						// still-unchanged textLines entry, for the new one.
						if (TextRenderer.lineYs[line] == TextRenderer.lineHeight)
						{
							byte newWidth;

							if (character != 0) {
								newWidth = TextRenderer.glyphWidths[TextRenderer.charToGlyph[character]
										- TextRenderer.charBase];
							} else {
								newWidth = 0;
							}

							TextRenderer.lineWidths[line] += newWidth - TextRenderer.glyphWidths[TextRenderer.charToGlyph[TextRenderer.textLines[line].charAt(position)]
									- TextRenderer.charBase];
						}
					}

					TextRenderer.textLines[line] = temp.toString();
					break;
				}
				case 0x3A:
					// Re-centres the object horizontally in its current cell while keeping tileX;
					// spriteId -1 makes the bounds rebuild.
					spriteId = -1;
					subTileX = subWidth >> 1;
					worldX = tileX * subWidth + subTileX;
					fixedX = (worldX << 7);
					updateTileInfo();
					break;
				case 0x3B:
					// The shift applies after the sum, so the limit is (tile * tileW +
					// halfScreenW) << 7. Example with 16-pixel tiles and a half width of 88: tile
					// 2 gives (32 + 88) << 7.
					TileMap.camX_min = readByte() * TileMap.tileW + TileMap.halfScreenW << 7;
					break;
				case 0x3C:
					TileMap.camX_max = readByte() * TileMap.tileW - TileMap.halfScreenW << 7;
					break;
				case 0x3D:
					TileMap.camY_min = readByte() * TileMap.tileH + TileMap.halfScreenH << 7;
					break;
				case 0x3E:
					TileMap.camY_max = readByte() * TileMap.tileH - TileMap.halfScreenH << 7;
					break;
				case 0x3F:
					paletteName = readString();
					// "*" means no palette.
					if (paletteName.equals("*")) {
						TileMap.hasPalette = false;
					} else {
						TileMap.hasPalette = true;
					}
					break;
				case 0x40:
					backgroundName = readString();
					if (backgroundName.equals("*")) {
						TileMap.backgroundImage = null;
						TileMap.hasBackground = false;
					} else {
						TileRenderer.needsRedraw = true;
						TileMap.hasBackground = true;
					}
					break;
				case 0x41: {
					// Places the camera directly on a tile without scrolling. The target is
					// clamped and copied to the camera, motion is cleared, and the view corner is
					// derived from the centre; cameraPlaced lets objects draw again.
					int cameraTileX = readByte();
					int cameraTileY = readByte();
					TileMap.camX_to = cameraTileX * TileMap.tileW << 7;
					TileMap.camY_to = cameraTileY * TileMap.tileH << 7;
					TileMap.clampCamera();
					TileMap.camX = TileMap.camX_to;
					TileMap.camY = TileMap.camY_to;
					TileMap.xd = 0;
					TileMap.yd = 0;
					// viewX is the top-left pixel of the view: the camera centre minus half the
					// screen, converted back to pixels.
					TileMap.viewX = TileMap.camX - TileMap.halfScreenWFixed >> 7;
					TileMap.viewY = TileMap.camY - TileMap.halfScreenHFixed >> 7;
					TileMap.cameraPlaced = true;
					cameraMoved = true;
					break;
				}
				case 0x44: {
					// Does the same overlap test as command 0x08, but only against the object that
					// spawned this one.
					int sprite = readByte();
					if (sprite != -1) {
						setSprite(sprite);
					}

					flag = 0;
					targetIndex = -1;

					if (objects[creatorId] != null
							&& !objects[creatorId].removed
							&& objects[creatorId].boundLeft <= boundRight
							&& objects[creatorId].boundRight >= boundLeft
							&& objects[creatorId].boundTop <= boundBottom
							&& objects[creatorId].boundBottom >= boundTop) {

						flag = 1;
						targetIndex = creatorId;
					}
					break;
				}
				case 0x48: {
					byte var = scriptData[pc++];
					flag = getVar(var) & readByte();
					setVar(var, flag);
					break;
				}
				case 0x4E:
					mapName = readString();
					break;
				case 0x4F:
					// Adds an unsigned byte to sortPasses, so the sort at the end of this frame
					// runs that many more passes.
					sortPasses += readByte() & 0xFF;
					break;
				case 0x50:
					// Sets the culling area in tiles; with range -2, updateObjects keeps this area
					// instead of copying the live bounds.
					prevLeft = readByte() * TileMap.tileW;
					prevRight = readByte() * TileMap.tileW;
					prevTop = readByte() * TileMap.tileH;
					prevBottom = readByte() * TileMap.tileH;
					break;
				case 0x51:
					flag = visible;
					break;
				case 0x52:
					// follow this object with the camera
					TileMap.camX_to = worldX << 7;
					TileMap.camY_to = worldY - 32 << 7;
					TileMap.clampCamera();
					// The camera moves here only in render mode 1. A small move within the scroll
					// limits sets only camX and camY; a larger jump or a pending redraw also sets
					// the view corner and requests a full redraw.
					if (TileRenderer.mode == 1) {
						if (Math.abs(TileMap.camX - TileMap.camX_to) <= TileMap.scrollLimitX << 7
								&& Math.abs(TileMap.camY - TileMap.camY_to) <= TileMap.scrollLimitY << 7
								&& !TileRenderer.needsRedraw) {
							TileMap.camX = TileMap.camX_to;
							TileMap.camY = TileMap.camY_to;
						} else {
							TileMap.camX = TileMap.camX_to;
							TileMap.camY = TileMap.camY_to;
							TileMap.viewX = TileMap.camX - TileMap.halfScreenWFixed >> 7;
							TileMap.viewY = TileMap.camY - TileMap.halfScreenHFixed >> 7;
							cameraMoved = true;
						}
					}
					TileMap.cameraPlaced = true;
					break;
				case 0x56: {
					int line = readByte() - 2;

					// Empties the line so that only the cursor remains.
					TextRenderer.textLines[line] = "|";
					TextRenderer.lineWidths[line] = 0;
					break;
				}
				case 0x57: {
					int target = readByte() - 2;
					int source = readByte() - 2;

					TextRenderer.textLines[target] = TextRenderer.textLines[source];
					TextRenderer.lineWidths[target] = TextRenderer.lineWidths[source];
					break;
				}
				case 0x58: {
					byte var = scriptData[pc++];
					int line = readByte() - 2;

					// Stores the line's pixel width in 1/64-cell steps, the unit that move uses.
					setVar(var, fixedToTileX(TextRenderer.lineWidths[line] << 7));
					break;
				}
				case 0x59:
					spriteId = -1;
					// Places the object at a position given in 1/64-cell steps and derives the
					// tile and the offset within it; with 16-pixel cells, 100 steps is 25 pixels,
					// which is tile 1 at offset 9.
					fixedX = tileToFixedX(readShort());
					fixedY = tileToFixedY(readShort());
					worldX = (fixedX >> 7);
					worldY = (fixedY >> 7);
					tileX = worldX / subWidth;
					tileY = worldY / subHeight;
					subTileX = (worldX - (tileX * subWidth));
					subTileY = (worldY - (tileY * subHeight));
					updateTileInfo();
					break;
				case 0x5A:
					backgroundMapName = readString();
					break;
				case 0x5B:
					flag = GameCanvas.lastkey;
					setVar(scriptData[pc++], flag);
					break;
				default:
					// Unknown extended commands are logged and skipped without reading any
					// arguments.
					System.out.println("Debug-Info: Command \"0x1f" + Integer.toHexString(commandCode) + "\"\n");
					break;
				}
				break;

			default:
				System.out.println("Debug-Info: Command \"" + Integer.toHexString(commandCode) + "\"\n");

			}
		}
	}

	/**
	 * Converts 1/64-cell steps to fixed point as a*tileW*2, so 64 steps equal one cell: 64*tileW*2
	 * >> 7 = tileW pixels.
	 */
	private int tileToFixedX(int a) {
		return (a * tileW) << 1;
	}

	private int tileToFixedY(int a) {
		return (a * tileH) << 1;
	}

	/**
	 * Inverse of tileToFixedY, from fixed point back to 1/64-cell steps, truncating.
	 */
	private int fixedToTileY(int fixedPos) {
		return ((fixedPos >> 1) / tileH);
	}

	private int fixedToTileX(int fixedPos) {
		return ((fixedPos >> 1) / tileW);
	}

	/**
	 * Uses this object's cell size; indices before the map start or past its end read 64.
	 */
	public int tileTypeAt(int x, int y) {

		// Division truncates toward zero, and an x beyond the last column moves into the next row
		// instead of reading 64.
		int xTilePos = x / tileW;
		int yTileMap = y / tileH;

		int index = xTilePos + (yTileMap * mapCols);

		if (index >= tileCount || index < 0) {
			return 64;
		}

		return collisionFlags[index];
	}

	/**
	 * Rebuilds the bounds from the sheet's offset and size at the current position. Asking for the
	 * same sprite again returns early and keeps the bounds that move has shifted.
	 */
	private void setSprite(int spriteInt) {
		if (spriteId == spriteInt) {
			return;
		}

		spriteId = spriteInt;

		if (spriteInt < 0) {
			System.err.println("Negative value at setSprite (value: "
							+ spriteInt + ") in Command: " + commandCode);
			System.err.println("at ObjectID: " + objectId + " (xTile: " + tileX + " ; yTile: " + tileY);
		}

		int x = sprites.getOffsetX(spriteId);
		int y = sprites.getOffsetY(spriteId);
		spriteWidth = sprites.getWidth(spriteId);
		spriteHeight = sprites.getHeight(spriteId);

		boundLeft = worldX + x;
		boundTop = worldY + y;
		boundRight = (worldX+x+spriteWidth);
		boundBottom = (worldY+y+spriteHeight);
	}

	/**
	 * Nothing is shown while cameraPlaced is false. Mode 0 positions are culled against the view;
	 * other modes are fixed to the screen at the anchor and never culled.
	 */
	private boolean updateScreenPos() {
		visible = 0;
		if (!TileMap.cameraPlaced) {
			return false;
		}

		if (anchorMode == 0) {
			// Culling tests the bounds rather than the position, so a sprite that is partly on
			// screen still draws.
			screenX = worldX - TileMap.viewX;
			screenY = worldY - TileMap.viewY;

			if (boundLeft > TileMap.viewX + TileMap.screenWidth) {
				return false;
			}

			if (boundRight < TileMap.viewX) {
				return false;
			}

			if (boundTop > TileMap.viewY + TileMap.screenHeight) {
				return false;
			}

			if (boundBottom < TileMap.viewY) {
				return false;
			}
		} else {
			screenX = worldX + anchorX;
			screenY = worldY + anchorY;
		}

		visible = 1;
		return true;
	}

	/**
	 * Queues the current sprite at its screen position in this frame's batch, with the position
	 * cut to short.
	 */
	private void drawSprite() {
		if (!updateScreenPos()) {
			return;
		}

		if (spriteId < 0) {
			System.err.println("Negative value " + Integer.toString(spriteId) + " at bufferSprite");
			return;
		}

		renderers[currentBuffer].addSprite((short) spriteId, (short) screenX, (short) screenY);

		// Marks that something was queued; level loading clears this mark.
		drawSprites = true;
	}

	private void drawText(int alignX, int alignY, int lineOrNumber,
			int valueOrDigits, int zeroFill)
	{
		// The bounds collapse to the origin, so culling and collision treat the text as a
		// point.
		boundLeft = boundRight = worldX;
		boundTop = boundBottom = worldY;

		if (!updateScreenPos()) {
			return;
		}

		// Queues a text entry with all of its arguments narrowed to short.
		renderers[currentBuffer].addText((short) screenX, (short) screenY, (short) alignX,
				(short) alignY, (short) lineOrNumber, (short) valueOrDigits, (short) zeroFill);

		drawSprites = true;
	}

	/**
	 * Draws the batch that updateObjects last finished and puts the drawn batch back in
	 * savedBuffer; a second call with no logic frame in between draws the older batch.
	 */
	public static void renderAll(Graphics g)
	{
		int temp = drawBuffer;
		drawBuffer = savedBuffer;
		savedBuffer = temp;

		renderers[drawBuffer].drawAll(g, sprites);
	}

	/**
	 * Adds the steps in fixed point, then carries the whole-pixel change into the bounds,
	 * subTileX/Y and tileX/Y without rereading the sprite. Example with tileW 16: subTileX 14
	 * moved 3 pixels right becomes 17, which wraps to 1 with tileX one higher.
	 */
	public void move(int deltaX, int deltaY) {
		if (deltaX != 0) {
			fixedX += tileToFixedX(deltaX);
		}

		if (deltaY != 0) {
			fixedY += tileToFixedY(deltaY);
		}

		int shiftX = worldX;
		worldX = (fixedX >> 7);
		// shift is the old value minus the new one, so subtracting it adds the movement.
		shiftX -= worldX;
		boundLeft -= shiftX;
		boundRight -= shiftX;

		int shiftY = worldY;
		worldY = (fixedY >> 7);
		shiftY -= worldY;
		boundTop -= shiftY;
		boundBottom -= shiftY;

		subTileX = subTileX - shiftX;

		while (subTileX < 0) {
			subTileX = subTileX + tileW;
			tileX--;
		}
		while (subTileX >= tileW) {
			subTileX = subTileX - tileW;
			tileX++;
		}

		subTileY = subTileY - shiftY;

		while (subTileY < 0) {
			subTileY += tileH;
			tileY--;
		}

		while (subTileY >= tileH) {
			subTileY = subTileY - tileH;
			tileY++;
		}

		updateTileInfo();
	}

	public void updateTileInfo() {
		// An index of 0, or one outside the map, reads collisionFlags[0].
		int index = tileX + (tileY * TileMap.mapCols);

		if (index < tileCount && index > 0)
		{
			tileType = tileTypeAhead = TileMap.collisionFlags[index];
		}
		else
		{
			tileType = tileTypeAhead = TileMap.collisionFlags[0];
		}

		// on the bottom row of a tile the tile below decides
		if (subTileY == tileH - 1) {
			index = tileX + ((tileY + 1) * TileMap.mapCols);

			if (index < tileCount)
			{
				tileTypeAhead = TileMap.collisionFlags[index];
			}
			else
			{
				tileTypeAhead = TileMap.collisionFlags[0];
			}
		}
	}

	/**
	 * A positive direction returns 1 only when tileTypeAhead equals it. Otherwise, flags 64 and
	 * above block, and slope types 1-5 block when subTileY reaches the surface height at subTileX,
	 * lowered by a quarter tile; a negative direction never blocks on a slope.
	 */
	public int isBlocked(int tDirection) {
		int collisionValue = 0;

		if (tDirection > 0) {
			if (tDirection == tileTypeAhead) {
				return 1;
			}

			return 0;
		}

		if (tileTypeAhead == 0) {
			if (tileType == 0 || tileType > 5) {
				return 0;
			}
		}

		if (tileTypeAhead >= 64) {
			return 1;
		}

		if (tileTypeAhead <= 5) {

			if (tDirection < 0) {
				return 0;
			}

			// Example for type 1 with tileH 16 and subTileX 6: 3 + 8 - 4 = 7, so the object is
			// blocked once subTileY is 7 or more.
			collisionValue = subTileX >> 1;
			int offset = tileH >> 2;

			switch (tileType) {
			case 1:
				collisionValue += tileH >> 1;
				break;
			case 2:
				break;
			case 3:
				collisionValue = tileH - collisionValue - offset;

				if (collisionValue <= subTileY) {
					return 1;
				}

				return 0;
			case 4:
				collisionValue = (tileH >> 1) - collisionValue - offset;

				if (collisionValue <= subTileY) {
					return 1;
				}

				return 0;
			// Tile types other than 1-4 block fully.
			default:
				return 1;
			}

			collisionValue -= offset;

			if (collisionValue > subTileY)
			{
				return 0;
			}

			return 1;
		}
		return 0;
	}

	/**
	 * Reuses the highest null slot below objectCount, or else appends one while objectCount stays
	 * below objectCapacity - 1; with neither, nothing spawns and targetIndex stays -1. worldX -1
	 * keeps the new object from being culled, and targetIndex lets the spawner reach the new
	 * object's locals through indices 128 and up.
	 */
	public void spawnObject(int startPC, int depthValue) {
		targetIndex = -1;
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] == null) {
				targetIndex = i;
			}
		}

		if (targetIndex == -1) {
			if (objectCount >= (objectCapacity - 1)) {
				return;
			}

			targetIndex = objectCount;
			// An appended slot goes at the end of order; because updateObjects rereads
			// objectCount, the new object still runs in the current frame.
			order[targetIndex] = (short) targetIndex;
			objectCount++;
		}

		objects[targetIndex] = new Level(startPC, targetIndex);

		objects[targetIndex].worldX = -1;
		objects[targetIndex].creatorId = objectId;

		objects[targetIndex].depth = depthValue;
	}

	/**
	 * Vibrates only when vibraSupported and sfxEnabled are both set; an exception clears
	 * vibraSupported, turning later calls off.
	 */
	public void vibrate(int duration, int amplitude) {
		if (!CGame.vibraSupported) {
			return;
		}

		if (!CGame.sfxEnabled) {
			return;
		}

		try {
			DeviceControl.startVibra(duration, amplitude);
		} catch (Exception e) {
			CGame.vibraSupported = false;
		}
	}

	// record layout: 200 bytes of persistent data, then 100 bytes per text line (length in the last byte)
	public static boolean readRecordStore() {
		int numRecords;
		RecordStore recordStore;

		try {
			// Opens the store without creating it, so a missing store returns false.
			recordStore = RecordStore.openRecordStore("Elocom", false);
			numRecords = recordStore.getNumRecords();
		} catch (Exception error) {
			return false;
		}

		if (numRecords != 0) {
			try {

				if (TextRenderer.textLines == null) {
					System.out.println("Font MUST be completely loaded before rms access.");
				}

				byte tempInput[] = new byte[200 + (stringCount * 100)];

				// Only record 1 is read; if the stored record is longer than this buffer,
				// getRecord throws and nothing is copied.
				recordStore.getRecord(1, tempInput, 0);

				for (int i = 0; i < 200; i++) {
					persistentData[i] = tempInput[i];
				}

				for (int h = 0; h < stringCount; h++)
				{
					// The length byte is read as signed, matching writeRecordStore, which caps it
					// at 99.
					int length = tempInput[200 + (h * 100) + 99];
					StringBuffer str = new StringBuffer();
					str.setLength(length);
					for (int j = 0; j < length; j++) {
						str.setCharAt(j,(char) tempInput[200 + (h * 100) + j]);
					}

					TextRenderer.textLines[stringBase + h] = str.toString();
				}
			} catch (Exception err) {
				System.out.println("Can't get record");
			}
		}

		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			return true;
		} catch (Exception err) {
			System.out.println("getting close exception:" + err);
			return false;
		}
	}

	/**
	 * Packs persistentData and stringCount text lines into one record, replacing record 1 when
	 * exactly one record exists and adding a record otherwise. Errors are swallowed and true is
	 * returned in every case.
	 */
	public static boolean writeRecordStore() {
		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore("Elocom", true);
			int numRecords = rs.getNumRecords();

			if (TextRenderer.textLines == null) {
				System.out.println("Font MUST be completely loaded before rms access.");
			}
			int i, h;

			byte temp[] = new byte[200 + (stringCount * 100)];

			for (i = 0; i < 200; i++) {
				temp[i] = persistentData[i];
			}

			for (h = 0; h < stringCount; h++)
			{
				int length = TextRenderer.textLines[stringBase + h].length();

				// Lines are cut to 99 characters because the 100th byte holds the length, and each
				// char keeps only its low byte.
				if (length > 99) {
					length = 99;
				}

				for (i = 0; i < length; i++) {
					temp[200+(h*100)+i] = (byte)TextRenderer.textLines[stringBase+h].charAt(i);
				}

				temp[200 + (h * 100) + 99] = (byte) length;
			}
			if (numRecords == 1)
			{
				rs.setRecord(1, temp, 0, temp.length);
			}
			else
			{
				rs.addRecord(temp,0,temp.length);
			}

		} catch (Exception err) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception err1) {
			}

		}
		return true;
	}
}
