package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] EMPTY_INTS = new int[0];
	public static final int[] palette = { 16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512 };
	public static int nextState = -1;
	public static int margin = 10;
	public static boolean needsRedraw;
	public static boolean paused = false;
	public static int levelIndex;
	public static int score;
	public static int clipY2;
	public static int timer;
	public static int cameraX2;
	public static int[] blockOffsetsX;
	public static int[] blockOffsetsY;
	public static int selected = -1;
	public static int buildCount = 0;
	public static int ammo;
	public static int cameraY2;
	public static int cooldown;
	public static int cursorX3;
	public static Image barIcon;
	public static int focusId = -1;
	public static String midiMimeType = "audio/midi";
	public static int coins;
	public static int baseHeight;
	public static int level = 0;
	public static String levelLabel;
	public static String[] labels = new String[0];
	public static long flags2;
	public static BoidsMIDlet midlet;
	public static GameCanvas instance;
	public static byte mapId;
	public static int level2 = 0;
	public static short[] cellIds;
	public static short[][] spriteData = new short[10][];
	public static int spriteCapacity = 10;
	public static int objectCount = 0;
	public static int[] activeObjects = EMPTY_INTS;
	public static byte[] flags3 = new byte[10];
	public static byte[][][][] tileData2;
	public static int backgroundX;
	public static int currentSlot;
	public static int currentSprite;
	public static int[] angleTable;
	public static long[] spriteTimes = new long[10];
	public static int borderPad;
	public static int[] enemyTypes = { 287, 289, 274, 284, 281, 282 };
	public static int[] enemyThresholds = { 40, 60, 64, 74, 80, 86 };
	public static int[] itemRefs = { 278, 279, 277, 276, 275 };
	public static int cursorX2;
	public static int cursorY2;
	public static int frameWidth;
	public static int frameHeight;
	public static Image[] tileImages2;
	public static long[] imageTimes;

	private static void updateSprites(final int scale) {
		final byte[] abyte0 = flags3;
		final long[] along = spriteTimes;
		// a negative step skips releasing, triggers and movement
		final boolean flag = scale < 0;
		final int k2 = level2;
		final int j2 = flag ? -scale : scale;
		final int i3 = spriteCapacity;
		currentSlot = 0;
		while (currentSlot < i3) {
			final int j3 = currentSlot;
			if (isSpriteIdle(j3, true)) {
				abyte0[j3] &= ~1;
				along[j3] = -1L;
			} else {
				cellIds[235] = (short) j3;
				if (flag || !releaseSprite(j3)) {
					// An action or release may have changed level2, so stop at once and leave the
					// remaining slots and the sort for the next tick.
					if (level2 != k2) {
						return;
					}
					loadObject(j3);
					final int k3 = getProperty(j3, 4);
					final int l4 = getProperty(j3, 9) >> 1;
					final int k4 = getProperty(j3, 5);
					final int l5 = getProperty(j3, 10) >> 1;
					// The on-screen test uses half of slots 9 and 10. At x 100 with width 20 the
					// sprite covers 90..110 and is visible when 110 > cursorX2 and 90 < cursorX2 +
					// frameWidth.
					final boolean flag2 = getProperty(j3, 3) == mapId && k3 + l4 > cursorX2 && k3 - l4 < cursorX2 + frameWidth && k4 + l5 > cursorY2 && k4 - l5 < cursorY2 + frameHeight;
					final boolean flag3 = (abyte0[j3] & 0x1) != 0x0;
					final boolean flag4 = getProperty(j3, 32) > 0;
					if (flag2) {
						if (!flag3) {
							int[] aint2 = activeObjects;
							// Grows with five spare entries when full. Bit 0 of flags3 keeps a
							// slot from being appended twice.
							if (objectCount >= aint2.length) {
								aint2 = activeObjects = (int[]) resizeArray(aint2, objectCount + 5);
							}
							aint2[objectCount++] = j3;
							abyte0[j3] |= 0x1;
						}
					}
					else {
						abyte0[j3] &= ~1;
						if (flag3 && flag4) {
							setFocus(j3, false);
						}
					}
					if (flag4) {
						if (flag2) {
							// A focusable sprite takes focus only when nothing holds it and the
							// current sprite is itself visible.
							if (focusId == -1 && (abyte0[currentSprite] & 0x1) != 0x0) {
								setFocus(j3, true);
							}
						}
						else if (focusId == j3) {
							setFocus(j3, false);
						}
					}
					// state before this tick, to detect when a redraw is needed
					final short l3 = getProperty(j3, 3);
					final short j = getProperty(j3, 4);
					final short i = getProperty(j3, 5);
					final short k = getProperty(j3, 9);
					final short l = getProperty(j3, 10);
					final short i2 = getProperty(j3, 21);
					final short l2 = (getProperty(j3, 37) < 4) ? getProperty(j3, 8) : getProperty(currentSprite, 8);
					if (!flag) {
						if (getProperty(j3, 38) != 1001) {
							// Slot 55 counts down at a tenth of the step, and action 54 fires once
							// it goes below zero.
							if (getProperty(j3, 54) != -1 && adjustSlot(j3, 55, -j2 / 10) < 0) {
								tryAction(j3, 54, true, -1);
							}
							if (getProperty(j3, 45) != -1 || (getProperty(j3, 51) == 1 && getProperty(j3, 63) != -1)) {
								final short l6 = getProperty(j3, 3);
								final int k5 = getProperty(j3, 6) + 2;
								final int i6 = getProperty(j3, 7) + 2;
								// The search box is the sprite size plus 2, centred on its
								// position. At x 50 with width 10 it spans 44..56.
								final int i1 = getProperty(j3, 4) - (k5 >> 1);
								final int k1 = getProperty(j3, 5) - (i6 >> 1);
								angleTable = findSpritesInRect(l6, i1, k1, i1 + k5, k1 + i6, getProperty(j3, 46), false, -1, -1, true);
								if (angleTable.length > 0) {
									final int j4 = angleTable[0];
									if (getProperty(j3, 63) != -1) {
										updateIdleUnit(j3);
									}
									adjustSlot(j3, 48, -j2);
									if (getProperty(j3, 48) < 0) {
										tryAction(j3, 45, false, j4);
										adjustSlot(j3, 48, getProperty(j3, 47));
									}
								}
								else {
									// Resetting to 0 makes the next contact fire on the very next
									// tick with a positive step.
									storeProperty(j3, 48, 0);
								}
							}
							if ((getProperty(j3, 49) != -1 || (getProperty(j3, 51) != 1 && getProperty(j3, 63) != -1))
									&& ((flags3[j3] & 0x1) != 0x0 || !flag4)) {
								int i7 = getProperty(j3, 4) - (getProperty(j3, 6) >> 1);
								int l7 = getProperty(j3, 5) - (getProperty(j3, 7) >> 1);
								final short word0 = getProperty(j3, 6);
								final short word2 = getProperty(j3, 7);
								final short l1;
								int j1;
								// A negative slot 51 gives a centred square whose side is -51 * 16
								// plus the larger size. A value of -2 with an 8x8 sprite gives
								// side 40, starting 20 left of and above the centre.
								if ((l1 = getProperty(j3, 51)) < 0) {
									j1 = (-l1 << 4) + Math.max((int)word0, (int)word2);
									final int j5 = j1 >> 1;
									i7 -= j5 - (word0 >> 1);
									l7 -= j5 - (word2 >> 1);
								}
								else {
									// Otherwise the square is shifted by slot 17, either by inset
									// or by the full side less borderPad. Value 3 and unlisted
									// values leave it at the sprite's corner.
									final int inset = (l1 >> 1 << 4) + (Math.max((int)word0, (int)word2) >> 1);
									j1 = (l1 << 4) + Math.max((int)word0, (int)word2) + 2;
									final int k6 = j1 - borderPad;
									switch (getProperty(j3, 17)) {
										case 0: {
											i7 -= inset;
											l7 -= k6;
											break;
										}
										case 1: {
											l7 -= k6;
											break;
										}
										case 2: {
											l7 -= inset;
											break;
										}
										case 4: {
											i7 -= inset;
											break;
										}
										case 5: {
											i7 -= k6;
											break;
										}
										case 6: {
											i7 -= k6;
											l7 -= inset;
											break;
										}
										case 7: {
											i7 -= k6;
											l7 -= k6;
											break;
										}
										default:
											break;
									}
								}
								final short reach = getProperty(j3, 50);
								angleTable = findSpritesInRect(getProperty(j3, 3), i7 - 1, l7 - 1, i7 + j1, l7 + j1, reach, false, -1, -1, true);
								if (angleTable.length > 0) {
									final int l8 = angleTable[0];
									if (getProperty(j3, 63) != -1) {
										updateIdleUnit(j3);
									}
									adjustSlot(j3, 53, -j2);
									if (getProperty(j3, 53) < 0) {
										tryAction(j3, 49, false, l8);
										adjustSlot(j3, 53, getProperty(j3, 52));
									}
								}
								else {
									storeProperty(j3, 53, 0);
								}
							}
						}
						final short l1 = getProperty(j3, 38);
						if (getProperty(j3, 42) != -1 || l1 != -1) {
							if (l1 != 1001 && getProperty(j3, 22) >= 0) {
								adjustSlot(j3, 22, -j2);
							}
							final short j1 = getProperty(j3, 12);
							final short targetY = getProperty(j3, 13);
							// Negative targets are snapped: position and target both take the
							// negated values, so (-30, -40) places the sprite at (30, 40) without
							// stepping. Zero targets also end up here and stay 0.
							if (j1 > 0 || targetY > 0 || (j1 == -1 && targetY == -1)) {
								// off-screen sprites update at a quarter of the rate
								int i8 = flag2 ? j2 : (j2 >> 2);
								if (getProperty(j3, 44) >= 0) {
									adjustSlot(j3, 44, -i8);
								}
								// At most three catch-up runs per tick, each reloading slot 44
								// from slot 43, so a large step cannot loop without bound.
								for (int k7 = 3; getProperty(j3, 44) < 0; --k7) {
									if (k7 <= 0) {
										break;
									}
									if (getProperty(j3, 42) != -1) {
										tryAction(j3, 42, false, -1);
									}
									if (l1 != -1) {
										updateUnit(j3, j2);
										if (getProperty(j3, 56) != -1 && getProperty(j3, 4) == getProperty(j3, 12) && getProperty(j3, 5) == getProperty(j3, 13)) {
											tryAction(j3, 56, false, -1);
										}
										// The current sprite changed map, so return before any
										// other slot updates against the old one.
										if (j3 == currentSprite && getProperty(j3, 3) != l3) {
											return;
										}
									}
									adjustSlot(j3, 44, getProperty(j3, 43));
								}
							}
							else {
								storeProperty(j3, 4, -j1);
								storeProperty(j3, 5, -targetY);
								storeProperty(j3, 12, -j1);
								storeProperty(j3, 13, -targetY);
							}
						}
					}
					if (getProperty(j3, 8) != -1) {
						boolean flag5 = true;
						// A frame timer of 10000 or more holds the frame for one tick. For
						// example, 10050 becomes 50 and is not counted down this tick.
						if (getProperty(j3, 20) >= 10000) {
							adjustSlot(j3, 20, -10000);
							flag5 = false;
						}
						if (flag5) {
							adjustSlot(j3, 20, -j2);
							if (getProperty(j3, 20) < 0) {
								try {
									short frame = getProperty(j3, 18);
									if (frame < 0) {
										frame = 0;
									}
									final short anim = getProperty(j3, 37);
									final short imageIndex = (anim < 4) ? getProperty(j3, 8) : getProperty(currentSprite, 8);
									if (imageIndex < backgroundX) {
										if (tileImages2[imageIndex] == null) {
											ensureImage(imageIndex);
										}
										else {
											// Images used this tick are stamped with flags2, but
											// the current sprite's image gets the wall clock
											// instead.
											imageTimes[imageIndex] = flags2;
											if (j3 == currentSprite) {
												imageTimes[imageIndex] = System.currentTimeMillis();
											}
										}
										final byte[][][] image = tileData2[imageIndex];
										byte[] array4;
										int frameCount;
										// Frames are byte pairs indexed by slot 19 times 2. The
										// second byte times 8 is the frame's duration, so 25 gives
										// 200.
										if (image.length > anim && image[anim].length > frame
												&& (frameCount = (array4 = image[anim][frame]).length) > 0) {
											boolean flag6 = true;
											while (flag6) {
												// Past the last frame a normal step wraps to 0 and
												// runs the end actions. A negative step holds the
												// last frame, except for animation 1, which wraps.
												if (adjustSlot(j3, 19, 1) << 1 >= frameCount) {
													if (!flag) {
														storeProperty(j3, 19, 0);
														if (getProperty(j3, 57) != -1 && !flag) {
															tryAction(j3, 57, false, -1);
														}
														if (getProperty(j3, 38) == 1001) {
															if ((getProperty(j3, 2) & 0xC) != 0x0) {
																if (getProperty(j3, 38) == 1003 || getProperty(j3, 34) == 1000 || getProperty(j3, 17) < 4 || !hasFlag(2000)) {
																	int target = getProperty(j3, 12);
																	// A slot 12 of 1001 is stored as 1000 in slot 60.
																	// Any value other than -1 there releases the sprite
																	// on the next tick.
																	final boolean toPlayer = target == 1001;
																	if (toPlayer) {
																		target--;
																		if (getProperty(j3, 32) > 0) {
																			playSound(7);
																			setAttribute(currentSprite, 37, 7);
																			storeProperty(currentSprite, 62, 0);
																		}
																	}
																	storeProperty(j3, 60, target);
																	if ((toPlayer || target == currentSprite) && !hasFlag(2035) && coins < baseHeight && findItemIndex(284) >= 0) {
																		setUnlocked(2035, true);
																		showMessage(currentSprite, 54, -1, 1);
																	}
																}
																else {
																	setAttribute(j3, 37, 8);
																	applyProperty(j3, 62, 8);
																	applyProperty(j3, 2, 2);
																	storeProperty(j3, 38, -1);
																	storeProperty(j3, 63, -1);
																	storeProperty(j3, 31, 0);
																	storeProperty(j3, 41, 1);
																	storeProperty(j3, 54, 14);
																	storeProperty(j3, 55, 3000);
																	final short word3 = allocateSprite(261, mapId, cursorX2 + nextRandom2(2) * frameWidth, cursorY2 + nextRandom2(2) * frameHeight);
																	if (word3 >= 0) {
																		storeProperty(word3, 54, 14);
																		storeProperty(word3, 55, 3000);
																	}
																}
															}
															else {
																storeProperty(j3, 60, 1000);
															}
														}
													}
													else if (getProperty(j3, 37) != 1) {
														adjustSlot(j3, 19, -1);
													}
													else {
														storeProperty(j3, 19, 0);
													}
													// A queued slot 62 is applied here. Values of 1000
													// and up go to slot 38, lower values become the
													// animation, and the queue is then cleared.
													if (getProperty(j3, 62) != -1) {
														if (getProperty(j3, 62) >= 1000) {
															storeProperty(j3, 38, getProperty(j3, 62));
														}
														else {
															setAttribute(j3, 37, getProperty(j3, 62));
														}
														storeProperty(j3, 62, -1);
													}
												}
												final int l9 = getProperty(j3, 19) << 1;
												flag6 = !isLoaded(j3);
												if (!flag6 && l9 >= 0) {
													storeProperty(j3, 20, (array4[l9 + 1] & 0xFF) << 3);
												}
											}
										}
									}
								}
								catch (Exception exception) {
								}
							}
						}
					}
					// Redraw when the sprite is visible and a tracked value changed or it has just
					// become visible. setBounds gets the bounds from before this tick.
					if (flag2 && (l3 != getProperty(j3, 3) || j != getProperty(j3, 4) || i != getProperty(j3, 5) || k != getProperty(j3, 9) || l != getProperty(j3, 10) || i2 != getProperty(j3, 21) || l2 != ((getProperty(j3, 37) < 4) ? getProperty(j3, 8) : getProperty(currentSprite, 8)) || !flag3) && l2 != -1) {
						setBounds(j3, j, i, k, l);
					}
				}
			}
			currentSlot++;
		}
		// The early returns above skip this sort.
		sortVisibleSprites(false);
	}

	/**
	 * Returns true only when the slot was freed. A slot 60 other than -1 marks the sprite for
	 * release.
	 */
	private static boolean releaseSprite(final int id) {
		if (id < 0) {
			return false;
		}
		if (spriteData[id] == null || spriteData[id].length == 0) {
			return false;
		}
		final short word0 = getProperty(id, 60);
		if (word0 != -1) {
			activateItem(id, true);
			if (id == focusId) {
				setFocus(id, false);
			}
			final short word2;
			if ((word2 = getProperty(id, 59)) != -1) {
				tryAction(id, 59, true, -1);
				// Slot 59 is written back so it keeps its value after its action runs.
				storeProperty(id, 59, word2);
			}
			if (getProperty(id, 2) == 16 && word0 == currentSprite) {
				cacheSprite(id);
			}
			// The actions above may clear slot 60, which cancels the release.
			if (getProperty(id, 60) == -1) {
				return false;
			}
			// Only sprites released with the current sprite in slot 60 award a kill, and the
			// current sprite itself never does.
			if (id != currentSprite && word0 == currentSprite) {
				spawnEnemy(id);
			}
			setBounds(id, getProperty(id, 4), getProperty(id, 5), getProperty(id, 9), getProperty(id, 10));
			flags3[id] &= 0xFFFFFFFE;
			freeSprite(id);
			return true;
		}
		return false;
	}

	private static void spawnEnemy(final int n) {
		addScore(getProperty(n, 23));
		adjustSlot(currentSprite, 64, 1);
		cacheSprite(-2);
		final boolean flag = getProperty(n, 32) > 0;
		final boolean flag2 = !hasFlag(1999);
		final int level3 = level;
		final short word0;
		// A sprite carrying a stored object in slot 61 only moves that object and no new roll
		// happens. Items with a prefix or suffix are wrapped this way below.
		if ((word0 = getProperty(n, 61)) >= 0) {
			moveObject(word0, true, true);
			return;
		}
		// roll against the threshold table for a follow-up spawn
		int i = enemyThresholds.length - 1;
		final int n2;
		// The roll spans twice the last threshold, so only rolls below 86, about half, spawn
		// anything.
		if ((n2 = nextRandom2(enemyThresholds[i] << 1)) < enemyThresholds[i]) {
			// Picks the first threshold above the roll, so the table must stay ascending. A roll
			// of 62 stops at 60 and selects index 2, type 274, and any roll under 40 selects index
			// 0.
			while (i >= 0 && n2 < enemyThresholds[i]) {
				--i;
			}
			++i;
			int n3;
			switch (n3 = enemyTypes[i]) {
				case 274: {
					if (getProperty(currentSprite, 66) == 10) {
						n3 = 287;
					}
					break;
				}
				case 281: {
					if (!flag2 && level3 >= 7 && getProperty(currentSprite, 84) <= 0 && findItemIndex(n3) < 0
							&& findSpritesInRect(mapId, cursorX2, cursorY2, cursorX2 + frameWidth, cursorY2 + frameHeight, 16, false, 0, n3, true).length <= 0) {
						break;
					}
					n3 = 287;
					break;
				}
				case 282: {
					if (!flag2 && level3 >= 4 && getProperty(currentSprite, 83) <= 0 && findItemIndex(n3) < 0
							&& findSpritesInRect(mapId, cursorX2, cursorY2, cursorX2 + frameWidth, cursorY2 + frameHeight, 16, false, 0, n3, true).length <= 0) {
						break;
					}
					n3 = 287;
					break;
				}
				case 289: {
					if (flag2) {
						n3 = 287;
						break;
					}
					final short word1 = getProperty(currentSprite, 79);
					final short word2 = getProperty(word1, 24);
					if (word2 < 7 && findItemIndex(n3) < 0) {
						break;
					}
					n3 = 287;
					break;
				}
				default:
					break;
			}
			// When flag 1999 is set, half of the 287 results become 290.
			if (n3 == 287 && !flag2 && nextRandom2(2) == 0) {
				n3 = 290;
			}
			final short word3 = moveObject(n3, true, true);
			if (n3 == 274) {
				final int level4 = level;
				int i2;
				// Slot 15 gets level + 2 plus a roll below max(((level + 10) >> 1) - level, 1),
				// clamped to 3..10. Level 4 gives 6..8, and level 0 gives 2..6, clamped to 3..6.
				if ((i2 = nextRandom2(Math.max((level4 + 10 >> 1) - level4, 1)) + 2 + level4) < 3) {
					i2 = 3;
				}
				if (i2 > 10) {
					i2 = 10;
				}
				storeProperty(word3, 15, i2);
			}
			if (n3 != 285 && n3 != 291) {
				storeProperty(word3, 54, 14);
				storeProperty(word3, 55, 3000);
			}
		}
		if (flag2) {
			return;
		}
		// build a dropped item from the base, prefix and suffix tables
		boolean b = false;
		// n5 is 0 or -1. With -1 the tables are filtered against a level one higher, and the level
		// requirement written into the item is lowered by the same one.
		final int n5 = -nextRandom2(2);
		final int level5 = level3 - n5;
		int n6 = 16;
		int n7 = 0;
		// One roll in five yields an item. When the source has slot 32 above zero the roll is
		// halved, which doubles the odds to 10 in 25.
		int i3 = nextRandom2(itemRefs.length * 5);
		if (flag) {
			i3 >>= 1;
		}
		if (i3 < itemRefs.length) {
			final int n8 = itemRefs[i3];
			// Each itemRefs entry owns three consecutive base rows. Rows whose first value minus 2
			// exceeds level5 are skipped, walking down from a random start.
			final int n10 = i3 * 3;
			final int[] array = { 0, 0, 0, 0, 0, 0 };
			int n9 = n10 + nextRandom2(3);
			while (n9 >= n10) {
				if (spawnTables[0][n9][0] - 2 > level5) {
					n9--;
					continue;
				}
				final int n11 = n10 + nextRandom2(n9 - n10 + 1);
				for (int k = 0; k < spawnTables[0][n11].length; k++) {
					array[k] = spawnTables[0][n11][k];
				}
				n7 = n11 - n10;
				break;
			}
			if (array[0] > 0) {
				int n12 = nextRandom2(167);
				if (flag) {
					n12 >>= 1;
				}
				if (n12 < spawnTables[1].length) {
					for (int k = n12; k >= 0; k--) {
						if (spawnTables[1][k][0] - 2 <= level5) {
							final int n13 = nextRandom2(k + 1);
							array[0] = Math.max(array[0], spawnTables[1][n13][0]);
							for (int m = 1; m < spawnTables[1][n13].length; m++) {
								array[m] += spawnTables[1][n13][m];
							}
							// Item flag layout: bit 4 always set, prefix row plus one from bit 9,
							// suffix row plus one from bit 12. Prefix row 2 with suffix row 0
							// gives 0x1610.
							n6 = 0x10 | (n13 + 1) << 9;
							b = true;
							break;
						}
					}
				}
				// With a prefix applied, the suffix roll always lands inside the table. Without
				// one, it lands only when below the table length out of 100.
				int n14 = nextRandom2(b ? spawnTables[2].length : 100);
				if (flag) {
					n14 >>= 1;
				}
				if (n14 < spawnTables[2].length) {
					for (int k = n14; k >= 0; k--) {
						if (spawnTables[2][k][0] - 2 <= level5) {
							final int n15 = nextRandom2(k + 1);
							array[0] = Math.max(array[0], spawnTables[2][n15][0]);
							for (int m = 1; m < spawnTables[2][n15].length; m++) {
								array[m] += spawnTables[2][n15][m];
							}
							n6 |= (n15 + 1) << 12;
							b = true;
							break;
						}
					}
				}
				array[0] += n5;
				final short word4 = allocateSprite(n8, -2, 0, 0);
				adjustSlot(word4, 35, n7);
				storeProperty(word4, 34, n6 | getProperty(word4, 34));
				for (int l = 0; l < array.length; ++l) {
					storeProperty(word4, 24 + l, array[l]);
				}
				// An item with a prefix or suffix is held inside a 293 object through slot 61 and
				// only comes out when that object is released.
				if (b) {
					final short word5;
					storeProperty(word5 = moveObject(293, true, true), 54, 14);
					storeProperty(word5, 55, 3000);
					storeProperty(word5, 61, word4);
					return;
				}
				final short word6;
				storeProperty(word6 = moveObject(word4, true, true), 54, 14);
				storeProperty(word6, 55, 3000);
			}
		}
	}
}
