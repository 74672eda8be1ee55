package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] EMPTY_INTS = new int[0];
	public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
	public static volatile int gameState = 14;
	public static int nextState = -1;
	public static int frameCounter = 0;
	public static int margin = 10;
	public static boolean needsRedraw;
	public static int levelIndex;
	public static boolean paused;
	public static int score;
	public static int timer;
	public static boolean active;
	public static int keyState = 0;
	public static int[] blockOffsetsX;
	public static Image messageImage;
	public static int selectedIndex = -1;
	// Capacity of the message queue
	public static int queueCapacity = 5;
	public static int queueCount = 0;
	public static int[] queueImageIds = new int[queueCapacity];
	public static int[] queueDurations = new int[queueCapacity];
	public static int[] queueX = new int[queueCapacity];
	public static int[] queueY = new int[queueCapacity];
	public static int[] queueFlags = new int[queueCapacity];
	public static int[] queueColors = new int[queueCapacity];
	public static int[] queueTypes = new int[queueCapacity];
	// State restored once the message queue runs empty
	public static int returnState;
	public static int messageActive = 0;
	public static int messageType;
	public static int scrollValue;
	public static int lineSpacing = 5;
	public static int fontHeight = 17;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int textSpeed = 20;
	public static Image backgroundImage;
	public static int hintTimer = 0;
	public static long hintStartTime = 0L;
	public static int hintIndex = 0;
	public static boolean hintVisible;
	public static int marginX;
	public static int marginY;
	public static int titleTimer = 0;
	public static int titleHeight = 0;
	public static char[] titleChars = null;
	public static int[] titleLayout = null;
	public static int[] hintTitleLayout;
	public static int[] hintBodyLayout;
	public static char[] hintTitleChars;
	public static char[] hintBodyChars;
	public static int loadProgress = 0;
	public static String[] strings = new String[0];
	public static long levelStartTime;
	public static BoidsMIDlet midlet;
	public static GameCanvas instance;
	public static byte currentRoom;
	public static byte[] roomData;
	public static byte[][] roomBlocks;
	public static int roomDataLength;
	public static int levelOffset;
	public static int roomCount;
	public static int currentLevel = 0;
	public static boolean skipRequested;
	public static short[] variables;
	public static short[] globals;
	public static byte[] globalFlags;
	public static int objectCount = 0;
	public static short[][] objects = new short[10][];
	public static int objectCapacity = 10;
	public static int activeCount = 0;
	public static int[] activeObjects = EMPTY_INTS;
	public static byte[] objectFlags = new byte[10];
	public static short[] animationIds = new short[5];
	public static int[][] animationData = new int[5][];
	public static byte[][][][] tileGraphics;
	public static byte[][] tileSets;
	public static int tileSetCount;
	public static int entryPoint;
	public static int playerId;
	public static short[] lastPosition = {0, 0, 0};
	public static short viewWidth;
	public static short viewHeight;
	public static short visibleWidth;
	public static short visibleHeight;
	public static short halfVisibleWidth;
	public static short halfVisibleHeight;
	public static short viewTilesX;
	public static short viewTilesY;
	public static int screenHeight;
	public static int forcedHeight;
	public static int screenWidth;
	public static int forcedWidth;
	public static long[] timers = new long[10];
	public static int timerCount = 0;
	public static int[] eventSlots = EMPTY_INTS;
	public static int lastTriggerX = -1;
	public static int lastTriggerY = -1;
	public static int scrollSpeed = 10;
	public static int borderSize;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int scrollX1;
	public static int scrollY1;
	public static int scrollX2;
	public static int scrollY2;
	public static Graphics bufferGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static short mapWidth;
	public static short mapHeight;
	public static short mapPixelWidth;
	public static short mapPixelHeight;
	public static byte[][] tileMaps;
	public static boolean loading = false;
	public static boolean overlayVisible = false;
	public static int currentDataSet = 0;
	public static boolean compactLayout = false;
	public static short[] savedPosition = {-1, -1, 0};
	public static int levelCount;
	public static int messageTimer;
	public static boolean playing = false;

	// Recomputes the view and buffer sizes from the screen size
	private static void updateViewSize() {
		screenWidth = (short) (forcedWidth > 0 ? forcedWidth : instance.getWidth());
		// Rounds the width down to a multiple of 16 before taking off both margins. For example,
		// width 180 with marginX 0 gives 176, and the 4 pixels left over add borderSize.
		viewWidth = (short) ((screenWidth & ~0xf) - (marginX << 1));
		if (screenWidth - (marginX << 1) - viewWidth > 0) {
			viewWidth += borderSize;
		}
		screenHeight = (short) (forcedHeight > 0 ? forcedHeight : instance.getHeight());
		viewHeight = (short) ((screenHeight & ~0xf) - (marginY << 1));
		if (screenHeight - (marginY << 1) - viewHeight > 0) {
			viewHeight += borderSize;
		}
		viewTilesX = (short) (viewWidth >> 4);
		viewTilesY = (short) (viewHeight >> 4);
		bufferWidth = viewWidth + (borderSize << 1);
		bufferHeight = viewHeight + (borderSize << 1);
		visibleWidth = viewWidth;
		visibleHeight = viewHeight;
		if (visibleWidth > mapPixelWidth) {
			visibleWidth = mapPixelWidth;
		}
		if (visibleHeight > mapPixelHeight) {
			visibleHeight = mapPixelHeight;
		}
		halfVisibleWidth = (short) (visibleWidth >> 1);
		halfVisibleHeight = (short) (visibleHeight >> 1);
		if (globals != null) {
			globals[230] = viewWidth;
			globals[231] = viewHeight;
		}
		needsRedraw = true;
	}

	// Advances the message queue by the elapsed time
	private static void updateMessages(int elapsed) {
		// While a message is shown and no skip is pending, the timer does not run. Only a skip
		// ends the message.
		if (messageActive != 0 && !skipRequested) {
			redraw();
			return;
		}
		int expired = 0;
		messageTimer -= elapsed;
		// On expiry the timer is reset to 30000, so a head message queued without a new duration
		// still runs out.
		if (messageTimer < 0) {
			messageTimer = 30000;
			expired = 1;
		}
		if (skipRequested) {
			expired = 1;
			skipRequested = false;
		}
		if (expired != 0) {
			messageActive = 0;
			redraw();
			// Types 1 and 7 use the overlay, and the others hold an image that is released here.
			switch (messageType) {
				case 1:
				case 7:
					overlayVisible = false;
					break;
				default:
					messageImage = null;
					freeMemory();
					break;
			}
			// Drops the head of the queue by shifting every parallel array down one. All seven
			// arrays must move together.
			for (int index = 0; index < queueCount - 1; index++) {
				queueImageIds[index] = queueImageIds[index + 1];
				queueX[index] = queueX[index + 1];
				queueDurations[index] = queueDurations[index + 1];
				queueY[index] = queueY[index + 1];
				queueFlags[index] = queueFlags[index + 1];
				queueColors[index] = queueColors[index + 1];
				queueTypes[index] = queueTypes[index + 1];
			}
			queueCount--;
			if (queueCount > 0) {
				messageImage = loadImage(queueImageIds[0]);
				messageTimer = queueDurations[0];
				messageType = queueTypes[0];
				messageActive = 1;
			}
			if (queueCount == 0) {
				messageActive = 0;
				queueCount = 0;
				switch (messageType) {
					case 1:
					case 7:
						overlayVisible = false;
						break;
					case 2:
					case 6:
						break;
					default:
						messageImage = null;
						freeMemory();
						break;
				}
				// Once the queue is empty, the state saved before the messages is restored.
				nextState = returnState;
				messageType = -1;
			}
		} else {
			redraw();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {}
		}
	}

	// Counts the level records in resource 2
	private static int countLevels(int dataSet) {
		int size = resourceLength(2);
		int count = 0;
		// Each record spans its first byte plus 2. A first byte of 10 puts the next record 12
		// further on.
		for (int offset = 0; offset < size; offset += (readResource(2, offset, dataSet)[0] & 0xff) + 2) {
			count++;
		}
		return count;
	}

	private static boolean loadLevel(int level, int dataSet, boolean restore) {
		try {
			if (restore) {
				globals = new short[256];
				globalFlags = new byte[256];
				byte[] save;
				if ((save = readSaveData()) == null) {
					return false;
				}
				int offset = 0;
				// Save layout: byte 1 is the level, byte 2 the room and byte 3 the data set. These
				// override the arguments.
				currentLevel = level = save[1] & 0xff;
				currentRoom = save[2];
				currentDataSet = dataSet = save[3] & 0xff;
			}
			messageImage = null;
			gameState = 0;
			messageType = 8;
			animationIds = new short[5];
			animationData = new int[5][];
			short[][] carried = null;
			objectCount = 0;
			if (objects[playerId] != null) {
				resetObject(playerId, 1);
				objectFlags[playerId] |= 4;
				objectCount++;
				// Keep the items held in the player's slots 67..82
				carried = new short[16][];
				for (int prop = 67; prop <= 82; prop++) {
					short item;
					if ((item = getProperty(playerId, prop)) >= 0) {
						int count = propertyCount(item);
						int slot = prop - 67;
						carried[slot] = new short[count + 1];
						for (int j = 0; j <= count; j++) {
							carried[slot][j] = getProperty(item, j);
						}
					}
					setProperty(playerId, prop, -1);
				}
				// Starts at 1, so slot 0 survives.
				for (int obj = 1; obj < objectCapacity; obj++) {
					objects[obj] = null;
					objectFlags[obj] = 0;
				}
			} else {
				for (int obj = 0; obj < objectCapacity; obj++) {
					objects[obj] = null;
					objectFlags[obj] = 0;
				}
				loadSprites(dataSet);
				loadProgress = 5;
				redraw();
				loadTiles(dataSet);
				loadProgress = 10;
				redraw();
				playerId = createObject(256, 0, 0, 0);
				objectFlags[playerId] |= 4;
				tileMaps = null;
				tileGraphics = null;
				tileSets = null;
				tileSetCount = 0;
				freeMemory();
				globals[234] = (short) playerId;
				setProperty(playerId, 24, -1);
				initPlayer(true);
			}
			globals[230] = viewWidth;
			globals[231] = viewHeight;
			freeMemory();
			int offset = 0;
			int savedState = gameState;
			loadProgress = 20;
			redraw();
			openResource(2);
			levelCount = countLevels(dataSet);
			for (int skipped = 0; skipped < level; skipped++) {
				offset += (readResource(2, offset, dataSet)[0] & 0xff) + 2;
			}
			levelOffset = offset;
			byte[] header;
			if ((header = readResource(2, offset, dataSet)) == null) {
				return false;
			}
			roomCount = header[0];
			// Holds one block per room plus a final script block, run at offset 0 once the level
			// has loaded.
			roomBlocks = new byte[roomCount + 1][];
			for (int block = 1; block <= roomCount + 1; block++) {
				roomBlocks[block - 1] = readResource(2, levelOffset + block, dataSet);
				Thread.yield();
				freeMemory();
				// Progress runs from 20 to 50. With 3 rooms, the four blocks give 27, 35, 42 and
				// 50.
				loadProgress = 20 + 30 * block / (roomCount + 1);
				redraw();
			}
			clearEvents();
			freeMemory();
			loadLevelData(level, dataSet);
			loadProgress = 100;
			redraw();
			freeMemory();
			runScript(roomBlocks[roomBlocks.length - 1], 0);
			if (restore) {
				applySaveData(false);
				freeMemory();
			} else if (carried != null) {
				for (int slot = 0; slot < carried.length; slot++) {
					if (carried[slot] != null) {
						short item = createObject(carried[slot][0], carried[slot][3], carried[slot][4], carried[slot][5]);
						for (int j = 0; j < carried[slot].length; j++) {
							putProperty(item, j, carried[slot][j]);
						}
						setProperty(playerId, 67 + slot, item);
					}
				}
			}
			if (roomCount > 0) {
				int entry;
				// A fresh start in room 0 uses the room's start position. Otherwise entry -2 keeps
				// the player where it is.
				if (currentRoom == 0 && !restore) {
					savedPosition[0] = -1;
					entry = -1;
				} else {
					entry = -2;
				}
				enterRoom(currentRoom, entry, false, -1, -1);
			}
			gameState = savedState;
			// Holds the loader until the hint has timed out or is skipped.
			while (hintTimer > 0 && !skipRequested) {
				redraw();
				try {
					Thread.sleep(50L);
				} catch (Exception e) {}
				Thread.yield();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Picks a random hint and lays out its title and three lines
	private static void showHint(int mode) {
		queueCount = 0;
		messageActive = 0;
		loadProgress = 0;
		hintStartTime = System.currentTimeMillis();
		// The shift binds looser than the addition, so the high nibble is random(3) + 1 (the first
		// body line) and the low nibble picks the hint.
		hintIndex = random(3) + 1 << 4;
		hintIndex += random(12);
		hintTimer = 6000;
		hintVisible = true;
		// String ids are grouped in fours per hint: 264 + hint * 4 is the title, and +1 to +3 are
		// its body lines.
		hintTitleChars = getString(264 + ((hintIndex & 0xf) << 2)).toCharArray();
		hintTitleLayout = layoutText(hintTitleChars, '\0', screenWidth - 10, 100, 3);
		int firstLine = hintIndex >> 4;
		String part1 = new StringBuffer().append("- ").append(getString(264 + ((hintIndex & 0xf) << 2) + firstLine)).toString();
		String part2;
		// Screens at least 170 high that are not compact get a doubled separator between lines.
		if (screenHeight >= 170 && !compactLayout) {
			part2 = new StringBuffer().append(part1).append("\\\\- ").toString();
		} else {
			part2 = new StringBuffer().append(part1).append("\\- ").toString();
		}
		// The body lines rotate through 1..3 from firstLine. Starting at 2 gives the order 2, 3,
		// 1.
		int secondLine = firstLine == 3 ? 1 : firstLine + 1;
		String part3 = new StringBuffer().append(part2).append(getString(264 + ((hintIndex & 0xf) << 2) + secondLine)).toString();
		String part4;
		if (screenHeight >= 170 && !compactLayout) {
			part4 = new StringBuffer().append(part3).append("\\\\- ").toString();
		} else {
			part4 = new StringBuffer().append(part3).append("\\- ").toString();
		}
		int thirdLine = secondLine == 3 ? 1 : secondLine + 1;
		String full;
		hintBodyChars = (full = new StringBuffer().append(part4).append(getString(264 + ((hintIndex & 0xf) << 2) + thirdLine)).toString()).toCharArray();
		hintBodyLayout = layoutText(hintBodyChars, '\0', screenWidth - 10, screenHeight - 10, 3);
		if (mode == 11 || mode == 0) {
			queueMessage(0, 1000, 1, 1, mode, 0, -1, 0);
		}
	}

	private static void enterRoom(int room, int entry, boolean fade, int x, int y) {
		// These two values are cleared while the room is built and put back at the end.
		short savedGlobal = globals[235];
		int savedEntryPoint = entryPoint;
		globals[235] = -1;
		entryPoint = -1;
		clearEvents();
		if (room != currentRoom) {
			// A room change first plays a queued transition and blocks here until it ends, then
			// drops any queued messages.
			queueMessage(-1, 1, 3, 3, 1, -1, -1, 0);
			while (messageActive != 0) {
				needsRedraw = true;
				updateMessages(50);
				try {
					Thread.sleep(20L);
				} catch (Exception e) {}
			}
			queueCount = 0;
		}
		if (room >= 0 && room < roomCount) {
			stopMusic();
			if (fade) {
				loading = true;
				redraw();
			}
			roomData = null;
			if (fade) {
				playMusic(0);
			}
			roomData = roomBlocks[room];
			roomDataLength = roomData.length;
			freeMemory();
			int changed = 0;
			if (room != currentRoom) {
				changed = 1;
				// Exit script of the room being left
				runScript(roomBlocks[roomBlocks.length - 1], ((currentRoom << 1) + 2) * 5);
				for (int obj = objectCapacity - 1; obj >= 0; obj--) {
					short objectRoom;
					// Only objects in the room being left, without flag 4, get property 60 set.
					// Flag 4 marks the player, which crosses rooms.
					if (objects[obj] != null && objects[obj].length > 0 && (objectFlags[obj] & 4) == 0 && (objectRoom = getProperty(obj, 3)) == currentRoom) {
						putProperty(obj, 60, 1000);
					}
					cleanupObject(obj);
				}
				freeMemory();
			}
			// Room header: little-endian size, start position, direction and speed
			mapWidth = (short) ((roomData[0] & 0xff) + ((roomData[1] & 0xff) << 8));
			mapHeight = (short) ((roomData[2] & 0xff) + ((roomData[3] & 0xff) << 8));
			mapWidth <<= 3;
			mapHeight <<= 3;
			short startX = (short) ((roomData[4] & 0xff) + ((roomData[5] & 0xff) << 8));
			short startY = (short) ((roomData[6] & 0xff) + ((roomData[7] & 0xff) << 8));
			short startDirection = (short) roomData[8];
			// The speed byte is signed, so 3 gives 22 and -1 gives 6.
			scrollSpeed = 10 + (roomData[9] << 2);
			mapPixelWidth = (short) (mapWidth << 4);
			mapPixelHeight = (short) (mapHeight << 4);
			visibleWidth = viewWidth;
			visibleHeight = viewHeight;
			if (visibleWidth > mapPixelWidth) {
				visibleWidth = mapPixelWidth;
			}
			if (visibleHeight > mapPixelHeight) {
				visibleHeight = mapPixelHeight;
			}
			halfVisibleWidth = (short) (visibleWidth >> 1);
			halfVisibleHeight = (short) (visibleHeight >> 1);
			needsRedraw = true;
			if (entry < 0) {
				if (room == 0 && savedPosition[0] != -1 && (x < 0 || y < 0)) {
					setProperty(playerId, 4, savedPosition[0]);
					setProperty(playerId, 5, savedPosition[1]);
					// Turns the player to face the opposite of the saved direction out of 8. For
					// example, 1 becomes 5.
					setDirection(playerId, (savedPosition[2] + 4) % 8);
				} else {
					if (room == -1) {
						room = 0;
					}
					if (entry == -1) {
						savedPosition[0] = lastPosition[0];
						savedPosition[1] = lastPosition[1];
						savedPosition[2] = lastPosition[2];
						if (x < 0 && y < 0) {
							setProperty(playerId, 4, startX);
							setProperty(playerId, 5, startY);
							setDirection(playerId, startDirection);
						} else {
							setProperty(playerId, 4, x);
							setProperty(playerId, 5, y);
						}
					}
				}
				placeObject(playerId);
			} else {
				// A non-negative entry is used as the entry point only for this move, then the old
				// one is restored.
				int previousEntryPoint = entryPoint;
				entryPoint = (short) entry;
				moveToEntry(playerId, true, true);
				entryPoint = previousEntryPoint;
			}
			currentRoom = (byte) room;
			setProperty(playerId, 3, currentRoom);
			globals[233] = (short) currentRoom;
			globals[232] = (short) currentLevel;
			updateCamera(true);
			// The camera jumps straight to its target so the new room does not scroll in from the
			// old position.
			cameraX = targetX;
			cameraY = targetY;
			scrollX1 = cameraX - borderSize;
			scrollY1 = cameraY - borderSize;
			scrollX2 = scrollX1 - borderSize;
			scrollY2 = scrollY1 - borderSize;
			for (int index = timers.length - 1; index >= 0; index--) {
				timers[index] = -1L;
			}
			for (int index = eventSlots.length - 1; index >= 0; index--) {
				eventSlots[index] = -1;
			}
			timerCount = 0;
			// A sentinel x that no trigger position is expected to match.
			lastTriggerX = -32768;
			lastTriggerY = -1;
			buildMap(changed == 0);
			// Enter script of the new room
			runScript(roomBlocks[roomBlocks.length - 1], ((currentRoom << 1) + 1) * 5);
			freeMemory();
			levelStartTime = System.currentTimeMillis();
			int[] found;
			int length;
			// Of the objects found with property 37 equal to 1, only the nearest by Manhattan
			// distance is triggered.
			if ((length = (found = findObjects(currentRoom, 0, 0, mapPixelWidth, mapPixelHeight, 16, true, 0, 288, true)).length) > 0) {
				// Trigger the nearest object whose property 37 is set
				int bestDistance = Integer.MAX_VALUE;
				int nearest = -1;
				short playerX = getProperty(playerId, 4);
				short playerY = getProperty(playerId, 5);
				for (int index = 0; index < length; index++) {
					int obj;
					if (getProperty(obj = found[index], 37) == 1) {
						short objectX = getProperty(obj, 4);
						short objectY = getProperty(obj, 5);
						int distance;
						if ((distance = Math.abs(playerX - objectX) + Math.abs(playerY - objectY)) < bestDistance) {
							nearest = obj;
							bestDistance = distance;
						}
					}
				}
				if (nearest >= 0) {
					triggerAction(nearest, 45, false, playerId);
				}
			}
			updateObjects(false);
			for (int index = 0; index < activeCount; index++) {
				int obj;
				positionObject(obj = activeObjects[index], getProperty(obj, 4), getProperty(obj, 5), getProperty(obj, 9), getProperty(obj, 9));
			}
			checkRoomEvents(currentLevel, currentRoom, currentDataSet);
			checkRoomItems(currentLevel, currentRoom, currentDataSet);
			updateStatus(-1);
			globals[235] = savedGlobal;
			entryPoint = savedEntryPoint;
			loading = false;
			titleTimer = 1500;
			// Title ids step by 2 per level, so level 1 room 1 reads string 200.
			titleChars = getString(197 + currentLevel * 2 + currentRoom).toCharArray();
			titleLayout = layoutText(titleChars, '\0', screenWidth - 10, screenWidth, 0);
			titleHeight = titleLayout[6];
			return;
		}
	}

	// Moves to a room of the given level; -1 advances to the next level
	private static void gotoLevel(int level, int room) {
		if (level == currentLevel) {
			enterRoom(room, -1, true, -1, -1);
			return;
		}
		if (level == -1) {
			currentLevel++;
		} else {
			currentLevel = level;
		}
		// Going past the last level ends play and queues the closing message instead of loading.
		if (currentLevel >= levelCount) {
			playing = false;
			playMusic(2);
			queueCount = 0;
			queueMessage(2, 1000, 1, 0, 17, -1, -1, 0);
			return;
		}
		currentRoom = (byte) room;
		// A negative room falls back to room 0.
		if (currentRoom < 0) {
			currentRoom = 0;
		}
		playMusic(0);
		showHint(0);
	}
}
