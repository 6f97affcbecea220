import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	private static byte
	state = 0,
	dialogState = 0;
	
	private static int
	frame = 0;
	
	private static boolean
	isDown = false;
	
	private static int
	charIndex = -1;
	
	private static boolean
	messageAcknowledged;
	
	private static Image
	backbuffer;
	
	private static StringBuffer
	reads = new StringBuffer();
	
	static AnimationData[]
	sprites;
	
	private static Sprite
	player;
	
	private static Sprite[]
	values;
	
	private static Sprite[]
	actors;
	
	private static Sprite
	player2;
	
	private static Vector
	objects = new Vector<>();
	
	private static int
	targetIndex,
	offsetX, offsetY,
	maxStamina = 72,
	stamina,
	bossIndex;
	
	private static byte[][]
	cells = new byte[13][11];
	
	private static boolean[]
	flg = new boolean[9];
	
	private static int
	level;
	
	private static byte[][]
	map, groundMap, mapObjects, items, collisionMap;
	
	private static int
	curX, curY,
	scrollX, scrollY,
	mapWidth = 13,
	mapHeight = 15;
	
	private static byte[]
	door = new byte[2];
	
	private static int
	activeFollower = -1,
	activeItem = -1;
	
	private static boolean
	alarmed;
	
	private static int
	mirrorTimer;
	
	private static byte[][][]
	levelData;
	
	void drawMap(int tick, int playerX, int playerY) {
		int recordX = curX;
		int recordY = curY;
		// curX is the first tile row shown and comes from playerY, while curY is the first column
		// and comes from playerX. For example, playerY = 200 gives 200/16 - 7 = 5.
		curX = playerY / 16 - mapHeight / 2;
		curY = playerX / 16 - mapWidth / 2;
		// Clamp the window so that all mapHeight x mapWidth tiles stay inside map.
		if (curX < 0) {
			curX = 0;
		} else if (curX + mapHeight > map.length) {
			curX = map.length - mapHeight;
		}
		if (curY < 0) {
			curY = 0;
		} else if (curY + mapWidth > map[0].length) {
			curY = map[0].length - mapWidth;
		}
		// The backbuffer is rebuilt only when the tile window moves or on the first call.
		// Otherwise the cached tiles are reused.
		if (curX != recordX || curY != recordY || backbuffer == null) {
			Graphics g = null;
			if (backbuffer == null) {
				backbuffer = Image.createImage(mapWidth * 16, mapHeight * 16);
				g = backbuffer.getGraphics();
				for (int j = 0; j < mapHeight; j++) {
					for (int k = 0; k < mapWidth; k++) {
						drawIcon(g, k * 16, j * 16, map[j + curX][k + curY], tick / 3);
					}
				}
			} else {
				// shift the buffer by one tile row and redraw the uncovered row
				if (curX != recordX) {
					Image image = Image.createImage(mapWidth * 16, 16);
					Graphics gg = image.getGraphics();
					g = backbuffer.getGraphics();
					int m = 16;
					int h = 16;
					int row = curX + mapHeight - 1;
					// When scrolling down, strips are copied from the top. When scrolling up, they
					// are copied from the bottom. This order keeps each strip from being
					// overwritten before it is moved.
					if (curX < recordX) {
						h = -16;
						m = (mapHeight - 2);
						m *= 16;
						row = curX;
					}
					for (int j = 0; j < mapHeight - 1; j++) {
						gg.drawImage(backbuffer, 0, -m, 0);
						g.drawImage(image, 0, m - h, 0);
						m += h;
					}
					// Undo the last step so m points at the uncovered row: (mapHeight-1)*16 going
					// down, 0 going up.
					m -= h;
					for (int i = 0; i < mapWidth; i++) {
						// recordY is used because the buffer still holds the old column window
						// until the column shift below runs.
						drawIcon(g, i * 16, m, map[row][i + recordY], tick / 3);
					}
				}
				// shift the buffer by one tile column and redraw the uncovered column
				if (curY != recordY) {
					Image image = Image.createImage(16, mapHeight * 16);
					Graphics gg = image.getGraphics();
					g = backbuffer.getGraphics();
					int m = 16;
					int h = 16;
					int col = curY + mapWidth - 1;
					if (curY < recordY) {
						h = -16;
						m = (mapWidth - 2) * 16;
						col = curY;
					}
					for (int j = 0; j < mapWidth - 1; j++) {
						gg.drawImage(backbuffer, -m, 0, 0);
						g.drawImage(image, m - h, 0, 0);
						m += h;
					}
					m -= h;
					for (int j = 0; j < mapHeight; j++) {
						// Rows use the new curX, because the row shift above has already been
						// applied.
						drawIcon(g, m, j * 16, map[j + curX][col], tick / 3);
					}
				}
				
			}
			// Objects with field 6 equal to 0 are baked into the backbuffer. Their pixel position
			// is tile*16 plus the stored offset, minus the window origin.
			for (int k = 0; k < mapObjects.length; k++) {
				if (mapObjects[k][6] == 0) {
					int targetPosX = mapObjects[k][3] * 16 + mapObjects[k][4] - curY * 16;
					int targetPosY = mapObjects[k][2] * 16 + mapObjects[k][5] - curX * 16;
					sprites[mapObjects[k][0]].drawFrame(g, targetPosX, targetPosY, mapObjects[k][1], (byte) 0);
				}
			}
		}
		// 88 and 104 are half of the 176x208 screen, so this centres the player. The clamps keep
		// the buffer covering the screen; with a 208-wide buffer, scrollX stays in [-32, 0].
		scrollX = 88 - playerX + 16 * curY;
		scrollY = 104 - playerY + 16 * curX;
		if (scrollX > 0) {
			scrollX = 0;
		} else if (scrollX + mapWidth * 16 < 176) {
			scrollX = 176 - mapWidth * 16;
		}
		if (scrollY > 0) {
			scrollY = 0;
		} else if (scrollY + mapHeight * 16 < 208) {
			scrollY = 208 - mapHeight * 16;
		}
		if (door[0] >= curX && door[0] < curX + mapHeight && ((door[1] + 1) >= curY || (door[1] - 1) < curY + mapWidth)) {
			Graphics g = backbuffer.getGraphics();
			// The door frame alternates red and yellow on odd and even frames. It is three tiles
			// wide, centred on door[1].
			if ((frame % 2) == 0) {
				g.setColor(0xff0000);//red
			} else {
				g.setColor(0xffff00);//yellow
			}
			g.drawRoundRect((door[1] - 1 - curY) * 16, (door[0] - curX) * 16, 16 * 3, 16, 16, 8);
		}
	}
	
	/**
	 * animationIndex / 8 is the facing group (0-3) and % 8 is the action phase. 32 is the item
	 * pose, and 33-36 are the exhausted poses, one per group. Key codes 2, 4, 6 and 8 map to group
	 * code/2 - 1.
	 */
	void handlePlayerState() {
		int row = player.y / 16;
		int col = player.x / 16;
		if (mirrorTimer > 0) {
			mirrorTimer--;
		}
		// On a tile with groundMap 0, the player survives only on an overlapping type-7 object
		// whose animation is at least 2.
		if (groundMap[row][col] == 0) {
			// the player falls unless standing on a supporting object
			int supported = 0;
			for (int k = 0; objects != null && k < objects.size(); k++) {
				Sprite object = (Sprite) objects.elementAt(k);
				if (object.type == 7 && object.animationIndex >= 2 && rectsOverlap(player.x, player.y, player.getBodyBox(), object.x, object.y, object.getHitBox())) {
					supported = 1;
					break;
				}
			}
			if (supported == 0) {
				player.effect = new Sprite(9);
				player.effect.setAnimation(4, 21);
				player.effect.setPosition(col * 16, row * 16);
				state = 22;
				targetIndex = 10;
				return;
			}
		}
		if (player.timer > 0) {
			player.timer--;
			player.updateFrame(1, true);
			if (player.animationIndex == 32) {
				// The timer starts at 12 and is decremented first. So maxStamina rises from 78
				// (timer 11) to 144 (timer 0).
				maxStamina = 144 - player.timer * 6;
				stamina = maxStamina;
			} else if (player.animationIndex >= 33 && player.animationIndex <= 36) {
				stamina++;
				if (player.animationIndex == 33) {
					player.effect.layer = (byte) (player.layer - 1);
				}
				if (player.effect.animationDone) {
					player.effect.setAnimation(4, player.effect.animationIndex);
					player.effect.setPosition(player.x + offsetX * 2, player.y - 20);
					if (player.animationIndex == 36) {
						player.effect.y += 8;
					}
				} else {
					player.effect.updateFrame(1, false);
					player.effect.y += 5;
					if (player.animationIndex == 34) {
						player.effect.x -= 3;
					} else if (player.animationIndex == 35) {
						player.effect.x += 3;
					}
				}
			} else if (player.animationIndex < 32 && player.animationIndex % 8 == 6) {
				// At timer 4 the effect is spawned. Below 4, the player is pushed 16 pixels per
				// tick in the facing direction until moveActor fails or the timer runs out.
				if (player.timer == 4) {
					player.effect = new Sprite(1);
					player.effect.setAnimation(4, player.animationIndex / 8 + 10);
					if (player.animationIndex / 8 == 3) {
						player.effect.layer = (byte) (player.layer - 1);
					}
					player.effect.setPosition(player.x - offsetX, player.y - offsetY);
				}
				if (player.timer < 4) {
					boolean findation = moveActor(player, (player.animationIndex / 8 + 1) * 2, 16, (byte) -1);
					player.effect.updateFrame(1, true);
					player.effect.setPosition(player.x - offsetX, player.y - offsetY);
					if (!findation || player.timer <= 0) {
						player.setAnimation(4, player.nextAnimation);
						player.timer = 0;
						player.effect = null;
					}
				}
			}
			return;
		}
		if (targetIndex >= 0) {
			if (player.animationIndex == 37) {
				if (actors[targetIndex].effect != null) {
					player.updateFrame(1, true);
				} else {
					player.effect = new Sprite(9);
					player.effect.setAnimation(2, 21);
					player.effect.setPosition(player.x, player.y);
					state = 22;
					player.effect.timer = 10;
				}
			} else if (targetIndex == actors.length && level == 5 || levelData[level][targetIndex][0] == 5 || levelData[level][targetIndex][0] == 6) {
				Sprite chest = new Sprite();
				if (targetIndex == actors.length) {
					chest = player2;
				} else {
					chest = actors[targetIndex];
				}
				if (chest.effect == null) {
					player.effect = new Sprite(9);
					player.effect.setAnimation(2, 24);
					player.effect.setPosition(player.x, player.y - 27);
					state = 22;
					player.effect.timer = 10;
				}
			}
			return;
		}
		// Phase 7 and pose 32 keep their current animation until they finish.
		if (player.animationIndex == 32 || player.animationIndex < 32 && player.animationIndex % 8 == 7) {
			// these animations keep running until they finish
		} else if (player.animationIndex >= 33 && player.animationIndex <= 36) {
			player.effect = null;
			player.nextAnimation = (player.animationIndex - 33) * 8;
		} else if (stamina <= 0) {
			stamina = 0;
			if (player.animationIndex < 32) {
				if (player.animationIndex % 8 >= 3 && player.animationIndex % 8 <= 5) {
					updateFollowers(true);
					if (state != 20) {
						return;
					}
				}
				// Exhausted pose 33 + group lasts 15 ticks, recovering one stamina per tick.
				player.nextAnimation = 33 + player.animationIndex / 8;
				player.timer = 15;
				player.effect = new Sprite(1);
				player.effect.setAnimation(4, 2);
				player.effect.setPosition(player.x + offsetX * 2, player.y - 20);
				if (player.animationIndex / 8 == 3) {
					player.effect.y += 8;
				}
			}
		} else if (charIndex == 2 || charIndex == 4 || charIndex == 6 || charIndex == 8) {
			// While mirrored on level 8, 10 - key swaps 2 with 8 and 4 with 6. For example, key 4
			// then moves as group 2 instead of 1.
			if (mirrorTimer > 0 && level == 8) {
				charIndex = 10 - charIndex;
			}
			if (player.animationIndex % 8 < 3) {
				player.nextAnimation = (charIndex / 2 - 1) * 8 + 2;
			} else if (player.animationIndex % 8 < 6) {
				player.nextAnimation = (charIndex / 2 - 1) * 8 + 5;
			}
			if (player.effect == null && player.animationIndex / 8 != 3) {
				player.effect = new Sprite(1);
				player.effect.setAnimation(4, 3);
				player.effect.setPosition(player.x, player.y);
			}
		} else if (player.animationIndex % 8 == 2 || player.animationIndex % 8 == 5) {
			byte dir = (byte) ((player.animationIndex / 8 + 1) * 2);
			if (mirrorTimer > 0 && level == 8) {
				dir = (byte) (10 - dir);
			}
			// Leaving phase 2 or 5 drops back two phases once the held direction key is released.
			if (getKeyState(dir) <= 0) {
				player.nextAnimation = player.animationIndex - 2;
			}
		} else {
			byte dir = getDirection();
			if (dir != -1) {
				if (mirrorTimer > 0 && level == 8) {
					dir = (byte) (10 - dir);
				}
				if (player.animationIndex % 8 < 3) {
					player.nextAnimation = (dir / 2 - 1) * 8 + 1;
				} else if (player.animationIndex % 8 < 6) {
					player.nextAnimation = (dir / 2 - 1) * 8 + 4;
				}
			} else if (player.animationIndex % 8 < 3) {
				player.nextAnimation = player.animationIndex / 8 * 8;
			} else if (player.animationIndex % 8 < 6) {
				player.nextAnimation = player.animationIndex / 8 * 8 + 3;
			}
		}
		if (getKeyState((byte) 5) == 1 && player.animationIndex < 32) {
			if (player.animationIndex % 8 < 3) {
				for (byte k = 0; k < values.length; k++) {
					// collisionMap is indexed by follower number here. Field 4 must be below 2 for
					// a pickup.
					if (collisionMap[k][4] < 2 && rectsOverlap(player.x, player.y, player.getHitBox(), values[k].x, values[k].y, values[k].getBodyBox())) {
						if (bossIndex == k && !alarmed && level == 2) {
							alarmed = true;
							startScript(5);
						} else if (bossIndex == k && level == 5) {
							player2 = new Sprite(9);
							player2.setAnimation(4, 19);
							player2.setPosition(player.x, player.y);
							player2.setFrameSequence(12);
							player2.extra[6] = -10;
							player2.extra[7] = -10;
							player2.extra[8] = 20;
							player2.extra[9] = 20;
							player2.timer = 8;
						} else if (bossIndex == k && level == 8) {
							player2 = new Sprite(6);
							player2.setAnimation(4, 2);
							player2.setPosition(randomBetween(curY * 16, (curY + 13) * 16), curX * 16);
							player2.setFrameSequence(12);
							player2.extra[6] = 0;
							player2.extra[7] = 5;
							player2.extra[8] = 10;
							player2.extra[9] = 10;
							player2.extra[4] = 2;
							player2.extra[10] = 5;
							player2.timer = 5;
						}
						activeFollower = k;
						collisionMap[activeFollower][4] = 0;
						values[activeFollower].timer = 0;
						player.nextAnimation = player.animationIndex / 8 * 8 + 3;
						// The follower keeps its animation block of four and takes the player's
						// facing group as the offset within it.
						values[k].setAnimation(2, values[k].animationIndex / 4 * 4 + player.animationIndex / 8);
						values[k].setPosition(player.x, player.y - 5);
						break;
					}
				}
			} else if (player.animationIndex % 8 < 6) {
				player.nextAnimation = player.animationIndex / 8 * 8;
				updateFollowers(true);
				if (state != 20) {
					return;
				}
			}
		} else if (activeItem >= 0 && getKeyState((byte) 11) == 1) {
			if (items[activeItem][0] == 0) {
				// Item type 0 is refused while a previous boost (maxStamina above 72) is still
				// decaying.
				if (maxStamina > 72) {
					messageAcknowledged = false;
					reads.delete(0, reads.length()).append("暂时无法使用");
					dialogState = 2;
				} else {
					// Setting field 6 to 3 marks the item as used.
					items[activeItem][6] = 3;
					activeItem = -1;
					player.nextAnimation = player.animationIndex;
					player.setAnimation(4, 32);
					player.effect = new Sprite(1);
					player.effect.setAnimation(4, 5);
					player.effect.setPosition(player.x + 10, player.y - 34);
					player.timer = 12;
				}
				return;
			} else if (items[activeItem][0] == 1) {
				items[activeItem][6] = 3;
				activeItem = -1;
				player.nextAnimation = player.animationIndex;
				int f = player.animationIndex;
				if (player.animationIndex < 32) {
					f = player.animationIndex / 8 * 8 + 7;
				} else if (player.animationIndex > 32) {
					// Exhausted poses 33-36 map back to phase 7 of their facing group.
					f = (player.animationIndex - 33) * 8 + 7;
				}
				player.setAnimation(4, f);
				player.effect = new Sprite(1);
				player.effect.setAnimation(4, 0);
				player.effect.setPosition(player.x - offsetX * 3, player.y - offsetY * 3);
				if (player.animationIndex / 8 == 3) {
					player.effect.layer = (byte) (player.layer - 1);
					player.effect.y -= 20;
				}
				player.effect.timer = 12;
				return;
			}
		}
		if (player.animationIndex < 32 && player.animationIndex % 8 == 7 && !player.animationDone) {
			player.updateFrame(1, false);
		} else if (player.animationIndex != player.nextAnimation) {
			player.setAnimation(player.kind, player.nextAnimation);
			// offsetX and offsetY place effects relative to the player for each facing group and
			// its exhausted pose.
			if (player.animationIndex / 8 == 0 || player.animationIndex == 33) {
				offsetX = 0;
				offsetY = -3;
			} else if (player.animationIndex / 8 == 1 || player.animationIndex == 34) {
				offsetX = -7;
				offsetY = 0;
			} else if (player.animationIndex / 8 == 2 || player.animationIndex == 35) {
				offsetX = 7;
				offsetY = 0;
			} else if (player.animationIndex / 8 == 3 || player.animationIndex == 36) {
				offsetX = 0;
				offsetY = 3;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
			if (activeFollower >= 0 && values[activeFollower].type != 6) {
				values[activeFollower].setAnimation(2, values[activeFollower].animationIndex / 4 * 4 + player.animationIndex / 8);
			}
		} else {
			player.updateFrame(1, true);
		}
		if (player.animationIndex < 32 && dialogState == 0) {
			// Phase 0 regains 1 stamina per frame and phase 1 every other frame. Phases 2 and 5
			// cost 3 and 4. Nothing changes while a dialog is open.
			switch (player.animationIndex % 8) {
				case 0:
					stamina++;
					break;
				case 1:
					if (frame % 2 == 0) {
						stamina++;
					}
					break;
				case 2:
					stamina -= 3;
					break;
				case 5:
					stamina -= 4;
					break;
				default:
					break;
			}
			// A boosted maximum decays by one every third frame back toward 72.
			if (maxStamina > 72 && frame % 3 == 0) {
				maxStamina--;
			}
		}
		if (stamina > maxStamina) {
			stamina = maxStamina;
		}
		if (player.effect != null) {
			if (player.effect.animationIndex == 5 && player.animationIndex != 32) {
				player.effect = null;
			} else if (player.effect.animationIndex == 3) {
				if (player.animationIndex >= 32) {
					player.effect = null;
				} else if (player.animationIndex % 8 == 2 || player.animationIndex % 8 == 5) {
					player.effect.updateFrame(1, true);
					if (player.animationIndex / 8 == 0) {
						player.effect.setPosition(player.x, player.y);
					} else if (player.animationIndex / 8 == 1) {
						player.effect.setPosition(player.x + 7, player.y);
					} else if (player.animationIndex / 8 == 2) {
						player.effect.setPosition(player.x - 7, player.y);
					}
				} else if (player.effect.animationDone) {
					player.effect = null;
				} else {
					player.effect.updateFrame(1, false);
				}
			} else if (player.effect.animationIndex == 0) {
				if (player.effect.timer > 0) {
					player.effect.updateFrame(1, true);
					player.effect.timer--;
				} else if (player.effect.animationDone) {
					player.effect = null;
				} else {
					player.effect.updateFrame(1, false);
				}
			} else if (player.effect.kind == 4 && player.effect.animationIndex == 9) {
				if (player.effect.animationDone) {
					player.effect = null;
				} else {
					player.effect.updateFrame(1, false);
				}
			}
		}
		int speed = 0;
		if (player.animationIndex < 32) {
			// The speed for each phase is in pixels per tick. It is one less while carrying a
			// type-6 follower.
			switch (player.animationIndex % 8) {
				case 1:
					speed = 4;
					break;
				case 2:
					speed = 8;
					break;
				case 4:
					speed = 3;
					break;
				case 5:
					speed = 5;
					break;
				default:
					break;
			}
		}
		if (speed > 0 && activeFollower >= 0 && values[activeFollower].type == 6) {
			speed--;
		}
		// (group + 1) * 2 turns the facing group back into key codes 2, 4, 6 or 8.
		moveActor(player, (player.animationIndex / 8 + 1) * 2, speed, (byte) -1);
		if (activeFollower >= 0) {
			int y1 = player.y - 5;
			// The carried follower bobs by ±2 pixels except in phase 3.
			if (player.animationIndex % 8 != 3) {
				y1 += randomBetween(-2, 2);
			}
			values[activeFollower].setPosition(player.x, y1);
		}
	}
}
