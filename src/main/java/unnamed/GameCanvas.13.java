package unnamed;

import com.nokia.mid.sound.Sound;

import emulator.BoidsMIDlet;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static Display display;
	public static final int[] EMPTY_INTS = new int[0];

	public static final int[] palette = new int[] {
			0xffffff,
			0xfffb65,
			0xfa82f9,
			0x24fcce,
			0x54fc54,
			0x50fcf8,
			0xf85450,
	};

	public static byte[] bufferBytes;
	public static byte[][] rawBlocks;
	public static byte[][] blockTable;
	public static short[] shortBufferA;
	public static short[][] frameData = new short[10][];
	public static byte[][][][] tileData;
	public static byte[][] tileData2;
	public static int backgroundX;

	public static int nextState = -1;

	public static boolean paused2;

	public static int cameraX2;
	public static int animationTick = 0;

	public static Image backgroundImage;

	public static int selected = -1;
	public static int speed = 5;
	public static int menuIndex = 0;


	public static int animFrame2;

	public static int cameraY3;

	public static int cursorX3;
	public static int cursorY3;

	public static int lastY;

	public static int bonusCount;

	public static int cellSize = 45;

	// game state
	public static boolean hintsEnabled;
	public static String lastMessage;

	public static Sound clickSound;

	public static int loadProgress = 0;
	public static String[] labels = new String[0];

	// io
	public static InputStream resourceStream;
	public static int pendingLevel;
	public static int lastResourceIndex = -1;
	public static int dataOffset = 0;

	// cache
	public static byte[][] byteGrid;
	public static long[] recordTimes;
	public static int gridIndex;
	public static int maxRecords = 20;

	// images
	public static Image[] tileImages2;
	public static long[] imageTimes;
	public static int imageCount;
	public static int maxCachedImages = 20;

	public static byte[][] animFrames;

	// stamp stored with cached entries
	public static long flags2;

	// flags
	public static boolean flags[] = {
			false, false,
	};

	// resource loading
	public static volatile boolean isLoading = false;
	public static byte mapId;

	public static boolean resaveOnRelease = false;
	public static boolean softDeletable = false;

	public static byte[] soundData;

	public static Graphics frameGraphics;
	public static Graphics backGraphics;

	// tiles
	public static Image[] tileImages;
	public static int frameIndex;
	public static int borderPad;
	public static byte[] compressedA;
	public static byte[] compressedB;

	// ui resources
	public static Image buttonImageB;
	public static Image blankImage;
	public static Image logoImage;
	public static int[][] cellRects;
	public static short[] cellOffsets;

	/**
	 * Graphics.TOP | Graphics.LEFT.
	 */
	public static int anchorFlags = 0x14;

	// entry offsets of the open resource
	public static int[] keyMap;

	/**
	 * Reads entry offset of resource recordIndex, or returns null when maxPhase is not 0 or any
	 * read fails. A different open resource is reopened afterwards.
	 */
	private static byte[] readRecord(int recordIndex, int offset, int maxPhase) {
		byte[] result = null;
		System.gc();

		if (maxPhase == 0) {
			try {
				boolean restored = false;
				// Captured before the reload so the previously open resource can be reopened when
				// this read is done.
				int prevLevel = pendingLevel;

				if (resourceStream == null || lastResourceIndex == -1 || recordIndex != pendingLevel) {
					closeResource();
					loadResource(recordIndex);
					restored = true;
				}

				int start = keyMap[offset];
				int end = keyMap[offset + 1];

				// The stream only moves forward, so an entry lying before the current position
				// needs the resource reopened from the start.
				if (start < lastResourceIndex) {
					closeResource();
					loadResource(recordIndex);
				}

				resourceStream.skip(start - lastResourceIndex);
				result = new byte[end - start];
				int read = 0;
				while (read < result.length) {
					read += resourceStream.read(result, read, result.length - read);
				}

				// From here on lastResourceIndex is the stream position in bytes, which the next
				// skip is measured from.
				lastResourceIndex = end;

				if (restored) {
					closeResource();
					if (prevLevel >= 0) {
						loadResource(prevLevel);
					}
				}
			} catch (Exception ex) {
			}
		}

		System.gc();
		return result;
	}

	private static int readIntLe(byte[] buf, int offset) {
		return (buf[offset] & 0xff)
				+ ((buf[offset + 1] & 0xff) << 8)
				+ ((buf[offset + 2] & 0xff) << 16)
				+ ((buf[offset + 3] & 0xff) << 24);
	}

	private static int readIntBe(byte[] buf, int offset) {
		return (buf[offset + 3] & 0xff)
				+ ((buf[offset + 2] & 0xff) << 8)
				+ ((buf[offset + 1] & 0xff) << 16)
				+ ((buf[offset] & 0xff) << 24);
	}

	private static Image decodeImage(byte[] data) {
		try {
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e) {
			return null;
		}
	}

	private static void closeStore(RecordStore store) {
		if (store == null) {
			return;
		}

		// Each open of a record store must be matched by a close, so it keeps closing until the
		// store reports it is no longer open.
		boolean done = false;
		while (!done) {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException n) {
				done = true;
			}
			catch (Exception x) {
			}
		}
	}

	private static void loadImages(int start, int end) {
		loadResource(6);
		int cnt = findIndex(6);

		tileImages2 = new Image[cnt];
		imageTimes = new long[cnt];
		imageCount = 0;

		repaintNow();

		// Everything is preloaded only when it fits the cache; otherwise entries load on demand
		// through ensureImage.
		if (cnt <= maxCachedImages) {
			for (int k = 0; k < cnt; k++) {
				loadImage2(k);
				if (k % 3 == 0) {
					// The byte cast means start..end must stay within 0..127. For start 10, end
					// 50, cnt 6, k 0 this gives 10 + 40 * 1 / 6 = 16.
					loadProgress = (byte) (start + ((end - start) * (k + 1)) / cnt);
					repaintNow();
				}
			}
		}

		repaintNow();
		closeResource();
	}

	private static synchronized void ensureImage(int index) {
		// Evicts the loaded entry with the smallest stamp until there is room, so a larger flags2
		// means more recently loaded.
		while (imageCount >= maxCachedImages) {
			long oldest = Long.MAX_VALUE;
			int evict = -1;

			for (int k = imageTimes.length - 1; k >= 0; --k) {
				if (tileImages2[k] != null) {
					if (oldest > imageTimes[k]) {
						oldest = imageTimes[k];
						evict = k;
					}
				}
			}

			--imageCount;
			tileImages2[evict] = null;
		}

		loadImage2(index);
	}

	private static void loadImage2(int id) {
		byte[] data = readRecord(6, id, dataOffset);

		if (data.length > 0) {
			++imageCount;
			tileImages2[id] = decodeImage(data);
			imageTimes[id] = flags2;
		}
	}

	private static void loadRecords(int start, int end) {
		loadResource(10);
		int cnt = findIndex(10);

		int arraySize = cnt;
		byteGrid = new byte[arraySize][];
		recordTimes = new long[arraySize];
		gridIndex = 0;

		if (arraySize <= maxRecords) {
			for (int k = 0; k < arraySize; k++) {
				loadRecord(k);
				loadProgress = (byte) (start + ((end - start) * k) / arraySize);
				repaintNow();
			}
		}

		closeResource();
	}
	private static synchronized void ensureRecord(int index) {
		while (gridIndex >= maxRecords) {
			long oldest = Long.MAX_VALUE;
			int evict = -1;

			for (int k = recordTimes.length - 1; k >= 0; --k) {
				if (byteGrid[k] != null) {
					if (oldest > recordTimes[k]) {
						oldest = recordTimes[k];
						evict = k;
					}
				}
			}

			--gridIndex;
			byteGrid[evict] = null;

			// Record 1 backs clickSound, so evicting it drops the sound too.
			if (evict == 1) {
				clickSound = null;
			}
		}

		loadRecord(index);
	}

	private static void loadRecord(int index) {
		if (byteGrid == null) {
			byteGrid = new byte[index + 1][];
			recordTimes = new long[index + 1];
		}

		if (byteGrid.length < index + 1) {
			byteGrid = (byte[][]) resizeArray(byteGrid, index + 1);
			recordTimes = (long[]) resizeArray(recordTimes, index + 1);
		}

		++gridIndex;
		byteGrid[index] = readRecord(10, index, dataOffset);
		recordTimes[index] = flags2;
	}

	private static boolean loadSprites(int page, int quality, int asyncMode) {
		// A negative quality counts as 0. Page 1, quality 1 gives index 3, which is 2; -1 means no
		// patch.
		int spriteIdx = sectionTypesA[page * 2 + Math.max(quality, 0)];
		boolean update = logoImage == null || spriteIdx != lastSpriteIndex;

		if (update) {
			byte[] extra = null;

			if (spriteIdx != -1) {
				lastSpriteIndex = spriteIdx;
				extra = readRecord(8, spriteIdx + 5, asyncMode);
			}

			loadResource(4);

			try {
				byte[] sprite = readRecord(4, 0, asyncMode);

				if (extra != null) {
					// The first two bytes of the patch give the target offset. The bytes from
					// index 4 on overwrite the image data before it is decoded.
					int off = (extra[1] << 8) + extra[0];
					System.arraycopy(extra, 4, sprite,
							off,
							extra.length - 4);
				}

				logoImage = decodeImage(sprite);
				collectGarbage();
			}
			catch (Exception e) {
				return false;
			}

			int w = logoImage.getWidth();
			int h = logoImage.getHeight();

			// The image is cut into 16-pixel cells: 128 by 64 gives 8 by 4 = 32 cells.
			int cellW = w >> 4;
			int cellH = h >> 4;

			cellOffsets = new short[cellW * cellH];

			for (int i = 0; i < cellOffsets.length; ++i) {
				// Column goes in the high byte and row in the low byte: i = 10 with cellW 8 gives
				// 0x0201.
				cellOffsets[i] = (short) (((byte) (i % cellW) << 8) + (byte) (i / cellW));
			}

			int cnt = findIndex(4);

			// Entry 0 is the image, so only entries 1 to cnt - 1 are rectangle tables.
			cellRects = new int[--cnt][];

			for (int k = 1; k < cnt + 1; ++k) {
				byte[] data = readRecord(4, k, asyncMode);

				int[] rects = new int[data.length >> 2];
				cellRects[k - 1] = rects;

				for (int i = 1; i < data.length; i += 4) {
					rects[i - 1 >> 2] = readIntBe(data, i);
				}
			}

			closeResource();
		}

		return true;
	}

	// each page uses three entries of resource 7: the tile sheet, the row height followed by
	// the tile table, and one more data block
	private static boolean loadTiles(int page, int quality, int asyncMode) {
		int tileIdx = sectionTypesB[page * 2 + Math.max(quality, 0)];
		// Mode -2 always reloads but keeps the current tile sheet.
		boolean update = tileImages == null || tileIdx != lastTileIndex || asyncMode == -2;

		if (update) {
			byte[] extra = null;

			if (tileIdx != -1) {
				lastTileIndex = tileIdx;
				extra = readRecord(8, tileIdx, asyncMode);
			}

			loadResource(7);

			// -2 skips the tile sheet and only reloads the row height
			if (asyncMode != -2) {
				Image source;
				try {

					// [page * 3 + 0] = tile sheet
					byte[] spritePage = readRecord(7, page * 3, asyncMode);
					if (extra != null) {
						int off = (extra[1] << 8) + extra[0];
						System.arraycopy(extra, 4, spritePage,
								off,
								extra.length - 4);
					}

					source = decodeImage(spritePage);
				}
				catch (Exception e) {
					return false;
				}

				int w = source.getWidth();
				int h = source.getHeight();
				frameIndex = w >> 4;
				tileImages = new Image[h >> 4];

				int y = 0;
				for (int k = 0; k < tileImages.length; ++k) {
					// borderPad still holds the row height from the previous load here; it is read
					// only after the sheet is sliced.
					Image img = Image.createImage(w, borderPad);
					img.getGraphics().drawImage(source, 0, -y, anchorFlags);
					tileImages[k] = img;

					y += borderPad;
				}
			}

			// [page * 3 + 1] = row height, then the tile table
			byte[] border = readRecord(7, page * 3 + 1, Math.max(asyncMode, 0));
			borderPad = border[0];


			if (asyncMode != -2) {
				compressedB = new byte[border.length - 1];
				System.arraycopy(border, 1, compressedB, 0, compressedB.length);

				compressedA = new byte[compressedB.length >> 1];
				for (int i = 0; i < compressedA.length; ++i) {
					// Row of each tile: with 8 tiles per row, i = 17 gives row 2.
					compressedA[i] = (byte) (i / frameIndex);
				}

				// [page * 3 + 2] = further data block
				soundData = readRecord(7, page * 3 + 2, Math.max(asyncMode, 0));
			}
			closeResource();
		}
		return true;
	}

	private static void flushRepaint() {
		// paused2 stays set until a repaint actually goes through.
		if (paused2 && repaintNow()) {
			paused2 = false;
		}
	}

	private static void vibrate(int ms) {
		if (!hintsEnabled) {
			return;
		}

		try {
			// vibrate returns false on devices that cannot vibrate, which turns further hints off.
			hintsEnabled = display.vibrate(ms);
		}
		catch (Exception x) {
		}
	}

	private static void stopVibrate() {
		if (!hintsEnabled) {
			return;
		}

		try {
			hintsEnabled = display.vibrate(0);
		}
		catch (Exception x) {
		}
	}


	private static boolean repaintNow() {
		// No repaint happens while loading; the caller gets false.
		if (!isLoading) {
			((Canvas) instance).repaint();
			((Canvas) instance).serviceRepaints();
			return true;
		}
		return false;
	}

	public final synchronized void startGame() {
		instance = BoidsMIDlet.canvas;

		if (gameThread == null) {
			// Retries until this canvas is shown, so the thread only starts once it is visible.
			while (display.getCurrent() != this) {
				display.setCurrent(this);
			}

			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static int[] sectionTypesA = new int[] {
			0, -1, -1,
			2, 2, 2,
			-1, -1, -1,
			3, 1, 1,
			1
	};

	public static int[] sectionTypesB = new int[] {
			0, -1, -1,
			2, 2, 2,
			-1, -1, -1,
			3, 1, 1,
			1
	};

	public static int lastSpriteIndex = -1;
	public static int lastTileIndex = -1;

	public static volatile Thread gameThread = null;

	public static synchronized void releaseResources() {
		stopVibrate();

		gameThread = null;
		buttonImageB = null;
		blankImage = null;
		backgroundImage = null;
		backGraphics = null;
		frameGraphics = null;
		labels = null;
		tileImages = null;
		logoImage = null;
		cellRects = null;
		cellOffsets = null;

		if (tileImages2 != null) {
			for (int k = tileImages2.length - 1; k >= 0; --k) {
				tileImages2[k] = null;
			}

			imageCount = 0;
		}

		if (byteGrid != null) {
			for (int k = byteGrid.length - 1; k >= 0; --k) {
				byteGrid[k] = null;
			}

			gridIndex = 0;
		}

		softDeletable = false;
		tileData = null;
		tileData2 = null;
		backgroundX = 0;
		frameData = null;
		animFrames = null;

		collectGarbage();
		collectGarbage();
		collectGarbage();
		collectGarbage();

		// Keeps only record 1: the store is deleted and recreated, so the kept data becomes record
		// 1 of a fresh store.
		if (resaveOnRelease) {
			try {
				RecordStore store = RecordStore.openRecordStore("game", false);
				byte[] data = store.getRecord(1);
				closeStore(store);

				RecordStore.deleteRecordStore("game");

				store = RecordStore.openRecordStore("game", true);
				store.addRecord(data, 0, data.length);
				closeStore(store);
			}
			catch (Exception x) {
			}
		}
	}

	public static synchronized void requestExit() {
		nextState = 21;
		gameThread = null;
	}
}
