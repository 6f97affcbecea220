import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	private boolean started = false;
	private static byte activeDialog = 0;
	private static boolean active = false;
	private static boolean scriptActive;
	private static int mapId;
	private static int dialogPhase;
	private static boolean flag;
	private static int[] x2Positions = new int[16];
	private static int[] y2Positions = new int[16];
	private static int animOffset;
	private static Image[] images = new Image[26];
	private static Image[] backgrounds;
	private static char inputChar;
	private static StringBuffer dialogText = new StringBuffer();
	private static short dialogTarget;
	private static short dialogLine;
	private static boolean dialogReady;
	static AnimationData[] sprites;
	private static Sprite player;
	private static Sprite[] followers;
	private static Sprite[] actors;
	private static Sprite item;
	private static Sprite boss;
	private static int cameraX;
	private static int cameraY;
	private static int bossIndex;
	private static boolean[] flags = new boolean[9];
	private static int level;
	private static byte[][] blockMap;
	private static byte[][] followerData;
	private static int t_offset2;
	private static int offset_x;
	private static int activeFollower = -1;
	private static byte[][][] levelData;
	private static byte[][] map;
	private static byte[][] dialogTable;

	/**
	 * Returns true only when the player is inside a cone facing `direction` from (ownerX, ownerY)
	 * and no block of type 20 or part-12 actor range cuts the line between them. Directions are 0
	 * up, 1 left, 2 right, 3 down.
	 */
	boolean canMove(int ownerX, int ownerY, int direction, byte projectileType) {
		int playerX = player.x;
		int playerY = player.y;
		int blockY = ownerY / 16;
		int blockX = ownerX / 16;

		// The reach along the facing axis is 60 for types 0, 1, 4 and 5, 80 for type 3, and 1 for
		// any other type.
		int expireTime = 1;
		int maxRange = 24;
		switch (projectileType) {
			case 0:
			case 1:
			case 4:
			case 5:
				expireTime = 60;
				break;
			case 3:
				expireTime = 80;
				break;
		}

		if (level >= 6) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].partIndex == 12) {
					byte[] range = actors[i].getRangeLow();
					if (hitsRect(ownerX, ownerY, playerX, playerY, actors[i].x + range[0], actors[i].y
							+ range[1],
							range[2], range[3])) {
						return false;
					}
				}
			}
		}

		switch (direction) {
			case 0:
				int rangeY = ownerY - playerY;
				int distX = Math.abs(playerX - ownerX);
				// The cone widens to maxRange at full reach. For example, with reach 60 and the
				// player 30 px ahead, the sideways offset may be at most 24*30/60 = 12. An offset
				// of 8 or less is always accepted.
				if (rangeY > 0 && rangeY <= expireTime && distX <= maxRange
						&& (distX * expireTime <= (maxRange * rangeY) || distX <= 8)) {

					// Scans the owner's block row and the next two ahead, each with one column
					// either side. The `> 0` bound stops before row 0, so that row is never
					// scanned.
					for (int j = 0; j < 3 && blockY - j > 0; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockX + k >= 0 && blockX + k < blockMap[0].length
									&& blockMap[blockY - j][blockX + k] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX + k) * 16, (blockY
											- j) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
			case 1:
				int rangeX = ownerX - playerX;
				int distY = Math.abs(ownerY - playerY);
				if (rangeX > 0 && rangeX <= expireTime && distY <= maxRange
						&& (distY * expireTime <= (maxRange * rangeX) || distY <= 8)) {

					for (int j = 0; j < 3 && blockX - j > 0; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockY + k >= 0 && blockY + k < blockMap.length
									&& blockMap[blockY + k][blockX - j] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX - j) * 16, (blockY
											+ k) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
			case 2:
				rangeX = playerX - ownerX;
				distY = Math.abs(ownerY - playerY);
				if (rangeX > 0 && rangeX <= expireTime && distY <= maxRange
						&& (distY * expireTime <= (maxRange * rangeX) || distY <= 8)) {

					for (int j = 0; j < 3 && blockX + j < blockMap[0].length; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockY + k >= 0 && blockY + k < blockMap.length
									&& blockMap[blockY + k][blockX + j] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX + j) * 16, (blockY
											+ k) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
			case 3:
				// 判定：目标在下方，纵向距离 1~expireTime，水平距离 ≤maxRange
				rangeY = playerY - ownerY;
				distX = Math.abs(playerX - ownerX);
				if (rangeY > 0 && rangeY <= expireTime && distX <= maxRange
						&& (distX * expireTime <= (maxRange * rangeY) || distX <= 8)) {

					for (int j = 0; j < 3 && blockY + j < blockMap.length; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockX + k >= 0 && blockX + k < blockMap[0].length
									&& blockMap[blockY + j][blockX + k] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX + k) * 16, (blockY
											+ j) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
		}

		return false;
	}

	/**
	 * Returns a facing of 0..3, or -1 when the frame is not a walking frame of a known part.
	 */
	byte directionOf(int partIndex, int frameIndex) {

		if (partIndex == 5 || partIndex == 14) {
			if (frameIndex < 8) {
				return (byte) (frameIndex % 4);
			}

			// Frame 8 gives (-1) % 4, which is -1 in Java.
			return (byte) ((frameIndex - 9) % 4);
		}
		if (partIndex == 9) {
			// Accepts frames 0..7 and 10..17.
			if (frameIndex <= 18 && (frameIndex % 10) < 8) {
				return (byte) ((frameIndex % 10) % 4);
			}
		} else if (partIndex == 12) {
			return (byte) frameIndex;
		} else if (partIndex == 15 && frameIndex < 20) {
			return (byte) (frameIndex % 4);
		}
		return -1;
	}

	// 线段 (x1,y1)-(x2,y2) 是否穿过一条水平边（horizontal 为 false 时为竖直边）
	boolean crossesEdge(int x1, int y1, int x2, int y2, int edge, int min, int max, boolean horizontal) {
		if (min > max) {
			int sum = min + max;
			min = sum - min;
			max = sum - min;
		}
		// Swapping x and y lets a vertical edge reuse the horizontal-edge formula.
		if (!horizontal) {
			int temp = y1;
			y1 = x1;
			x1 = temp;
			int temp2 = y2;
			y2 = x2;
			x2 = temp2;
		}
		if ((y1 - edge) * (y2 - edge) >= 0) {
			return false;
		}
		int cross = x1;
		if (x1 != x2) {
			// The result is truncated by integer division. For example, (0,0)-(10,20) against edge
			// 10 gives 10*10/20 + 0 = 5.
			cross = (edge - y1) * (x2 - x1) / (y2 - y1) + x1;
		}
		if (cross > min && cross < max) {
			return true;
		}
		return false;
	}

	/**
	 * A segment wholly inside the rectangle crosses no edge and returns false.
	 */
	boolean hitsRect(int ax1, int ay1, int ax2, int ay2, int rx, int ry, int rw, int rh) {

		if (crossesEdge(ax1, ay1, ax2, ay2, ry, rx, rx + rw, true))
			return true;

		if (crossesEdge(ax1, ay1, ax2, ay2, ry + rh, rx, rx + rw, true))
			return true;

		if (crossesEdge(ax1, ay1, ax2, ay2, rx, ry, ry + rh, false))
			return true;

		if (crossesEdge(ax1, ay1, ax2, ay2, rx, ry, ry + rh, false))
			return true;

		return false;
	}

	/**
	 * Type 6 slides 3 px per axis toward the target block and ignores walls. Other types step
	 * along their current facing, then pick a new facing for the next call.
	 */
	void moveActor(int actorIndex, int targetRow, int targetCol) {

		int targetY = actors[actorIndex].y;
		int targetX = actors[actorIndex].x;

		int actorBlockRow = targetY / 16;
		int actorBlockCol = targetX / 16;

		if (levelData[level][actorIndex][0] == 6) {
			int speed = 3;

			if (actorBlockRow < targetRow) {
				actors[actorIndex].y += speed;
			} else if (actorBlockRow > targetRow) {
				actors[actorIndex].y -= speed;
			}

			if (actorBlockCol < targetCol) {
				actors[actorIndex].x += speed;
			} else if (actorBlockCol > targetCol) {
				actors[actorIndex].x -= speed;
			}
		} else {
			byte direction = directionOf(actors[actorIndex].partIndex, actors[actorIndex].frameIndex);
			byte oldDir = direction;
			int speed = 0;

			switch (levelData[level][actorIndex][0]) {
				case 0:
				case 1:
				case 3:
				case 4:
					speed = 5;
					break;
				case 5:
					speed = 4;
					break;
			}

			int triggerExpireTime = 1;
			// Facing 0..3 becomes 2, 4, 6, 8. A facing of -1 gives 0.
			boolean canMove = stepActor(
					actors[actorIndex],
					(direction + 1) * 2, speed, levelData[level][actorIndex][0]);

			// This return happens after the step has already been applied.
			if (actors[actorIndex].extra[4] == 4) {
				return;
			}

			// The axis with the larger block distance wins. A tie goes to the vertical axis.
			if (Math.abs(actorBlockRow - targetRow) < Math.abs(actorBlockCol - targetCol)) {

				if (actorBlockCol > targetCol && isWalkable(actorBlockRow, actorBlockCol - 1)) {
					direction = 1;
				} else if (actorBlockCol < targetCol && isWalkable(actorBlockRow, actorBlockCol + 1)) {
					direction = 2;
				}
			} else if (actorBlockRow > targetRow && isWalkable(actorBlockRow - 1, actorBlockCol)) {
				direction = 0;

			} else if (actorBlockRow < targetRow && isWalkable(actorBlockRow + 1, actorBlockCol)) {
				direction = 3;
			}

			if (!canMove && direction == oldDir) {

				// 当怪物陷入困境时（无法移动且方向未改变）
				if (direction == 0 || direction == 3) {
					// 如果原方向是上/下，优先尝试左右方向

					if (actorBlockCol > targetCol && isWalkable(actorBlockRow, actorBlockCol - 1)) {
						direction = 1;
					} else if (actorBlockCol < targetCol && isWalkable(actorBlockRow, actorBlockCol + 1)) {
						direction = 2;
					} else {
						// 3 - d reverses the facing: 0 and 3 swap, 1 and 2 swap.
						direction = (byte) (3 - direction);
					}
				} else {
					// 如果原方向是左/右，优先尝试上下方向

					if (actorBlockRow > targetRow && isWalkable(actorBlockRow - 1, actorBlockCol)) {
						direction = 0;
					} else if (actorBlockRow < targetRow && isWalkable(actorBlockRow + 1, actorBlockCol)) {
						direction = 3;
					} else {
						direction = (byte) (3 - direction);
					}
				}
			}

			// The frame is rebased so the actor stays in its current animation set. For example,
			// type 0 keeps frames 0..3 and 9..12. Frames 4..8 are left alone.
			if (direction != oldDir) {

				int frameIndex = actors[actorIndex].frameIndex;
				// A pending elapsed value takes precedence over the frame shown now.
				if (actors[actorIndex].frameIndex != actors[actorIndex].elapsed) {
					frameIndex = actors[actorIndex].elapsed;
				}

				switch (levelData[level][actorIndex][0]) {
					case 0:
					case 1:
						if (frameIndex < 4) {
							actors[actorIndex].elapsed = direction;
						} else if (frameIndex > 8) {
							actors[actorIndex].elapsed = 9 + direction;
						}
						break;
					case 3:
						if (frameIndex >= 12 && frameIndex <= 15) {
							actors[actorIndex].elapsed = 12 + direction;
						} else if (frameIndex >= 16) {
							actors[actorIndex].elapsed = 16 + direction;
						}
						break;
					case 4:
					case 5:
						switch (levelData[level][actorIndex][0]) {
							case 4:
								if (frameIndex < 4) {
									actors[actorIndex].elapsed = direction;
								} else if (frameIndex < 8) {
									actors[actorIndex].elapsed = 4 + direction;
								}
								break;
							case 5:
								if (frameIndex < 14) {
									actors[actorIndex].elapsed = direction + 10;
								} else if (frameIndex < 18) {
									actors[actorIndex].elapsed = direction + 14;
								}
								break;
						}
						break;
				}
			}
		}
	}

	void startScript(int id) {
		// Out-of-range ids are ignored and leave the current script state as it is.
		if (id >= 0 && id < map.length) {
			scriptActive = true;
			mapId = id;
			dialogPhase = 0;
		}
	}

	void clearScript() {
		scriptActive = false;
		mapId = -1;
		dialogPhase = -1;
	}

	/**
	 * Needs a valid mapId from startScript. This method sets the even phases. It never moves phase
	 * 1 or 3 forward, so the script waits there.
	 */
	void runScript() {
		switch (map[mapId][1]) {

			case 0:

				if (dialogPhase == 0) {
					activeDialog = 1;

					inputChar = 'Z';
					dialogText.delete(0, dialogText.length()).append("这里有").append(followers.length)
							.append("个mm,我要把她们全都背回来");
					dialogReady = false;
					flag = false;

					dialogPhase = 1;

					// The camera starts on the player.
					t_offset2 = player.x;
					offset_x = player.y;
				} else if (dialogPhase >= 2 && dialogPhase <= 2 + followers.length) {
					// 镜头依次移到每个 mm，最后回到玩家
					if (dialogPhase < 2 + followers.length &&
							Math.abs(t_offset2 - followers[dialogPhase
									- 2].x) <= 6
							&& Math.abs(offset_x - followers[dialogPhase
									- 2].y) <= 6) {
						dialogPhase++;
						break;
					}
					if (dialogPhase == 2 + followers.length &&
							Math.abs(t_offset2 - player.x) <= 6 && Math.abs(offset_x - player.y) <= 6) {
						dialogPhase++;
						break;
					}
					Sprite currentSprite = new Sprite();

					currentSprite = player;
					if (dialogPhase < 2 + followers.length) {
						currentSprite = followers[dialogPhase - 2];
					}
					if (t_offset2 < currentSprite.x) {
						t_offset2 += 5;
					} else if (t_offset2 > currentSprite.x) {
						t_offset2 -= 5;
					}
					if (offset_x < currentSprite.y) {
						offset_x += 5;
					} else if (offset_x > currentSprite.y) {
						offset_x -= 5;
					}
					drawMap(level, t_offset2, offset_x);
				} else if (dialogPhase > 2 + followers.length) {

					clearScript();
				}
				break;
			case 1:
				if (followers[bossIndex].next != null) {
					if (followers[bossIndex].next.finished) {
						followers[bossIndex].next = null;
					} else {
						followers[bossIndex].next.advance(1, false);
					}
				}
				if (dialogPhase == 0) {

					followers[bossIndex].partIndex = 6;
					followers[bossIndex].data = sprites[followers[bossIndex].partIndex];
					followers[bossIndex].setFrame(2,
							followers[bossIndex].frameIndex % 4);

					followers[bossIndex].next = new Sprite(6);
					followers[bossIndex].next.setFrame(4, 1);
					followers[bossIndex].next.setPosition(player.x -
							cameraX, player.y - cameraY);
					activeDialog = 1;
					dialogReady = true;
					dialogTarget = (short) 6;
					dialogLine = (short) dialogTable[dialogTarget][0];
					showDialog(dialogLine);
					dialogPhase = 1;
				}

				if (dialogPhase == 2) {

					// Restores the follower's own part. Its frame row comes from
					// followerData[..][1] and its facing is kept.
					followers[bossIndex].partIndex = followerData[bossIndex][0];
					followers[bossIndex].data = sprites[followers[bossIndex].partIndex];
					followers[bossIndex].setFrame(2,
							(followerData[bossIndex][1] * 4) + (followers[bossIndex].frameIndex % 4));

					followers[bossIndex].next = new Sprite(6);
					followers[bossIndex].next.setFrame(4, 1);
					followers[bossIndex].next.setPosition(player.x -
							cameraX, player.y - cameraY);

					activeDialog = 1;
					dialogReady = true;
					dialogTarget = (short) 7;
					dialogLine = (short) dialogTable[dialogTarget][0];
					showDialog(dialogLine);
					dialogPhase = 3;
				}

				if (dialogPhase >= 4) {

					clearScript();
				}

				break;

			case 5:
			case 2:
			case 4:

				if (dialogPhase == 0) {
					if (boss != null) {
						boss = null;

					}
					// activeFollower must be a valid index here. It is reset to -1 below.
					if (followers[activeFollower].partIndex != 6) {

						followers[activeFollower].partIndex = 6;
						followers[activeFollower].data = sprites[followers[activeFollower].partIndex];

					}

					followers[activeFollower].setFrame(2, 0);
					followers[activeFollower].setPosition(item.x, item.y + 20);
					activeFollower = -1;

					// Rounds the frame down to a multiple of 8. For example, 13 becomes 8.
					player.elapsed = (player.frameIndex / 8) * 8;

					player.setFrame(4, player.elapsed);

					activeDialog = 1;
					dialogReady = true;

					if (map[mapId][1] == 2) {
						dialogTarget = (short) 5;

					} else if (map[mapId][1] == 4) {
						dialogTarget = (short) 14;

					} else {
						dialogTarget = (short) 18;

					}
					dialogLine = (short) dialogTable[dialogTarget][0];
					showDialog(dialogLine);

					dialogPhase = 1;

				} else if (dialogPhase == 2) {

					item.setFrame(2, 8);

					followers[bossIndex].setFrame(4, 0);
					followerData[bossIndex][4] = 3;

					setNextTrack(3, 1);

					saveProgress();

					clearScript();
				}
				break;

			case 3:
				if (followers[bossIndex].next != null) {
					if (followers[bossIndex].next.finished) {
						followers[bossIndex].next = null;
					} else {
						followers[bossIndex].next.advance(1, false);
					}
				}

				if (dialogPhase == 0) {
					if (followers[bossIndex].partIndex != 6) {

						followers[bossIndex].partIndex = 6;
						followers[bossIndex].data = sprites[followers[bossIndex].partIndex];

					}

					followers[bossIndex].setFrame(2, 0);

					followers[bossIndex].next = new Sprite(6);
					followers[bossIndex].next.setFrame(4, 1);

					followers[bossIndex].next.setPosition(followers[bossIndex].x,
							followers[bossIndex].y);

					activeDialog = 1;
					dialogReady = false;
					inputChar = 'S';

					dialogText.delete(0, dialogText.length()).append("呆子，看看我是谁!");

					flag = false;
					dialogPhase = 1;
				} else if (dialogPhase >= 2) {
					int mapLength = followerData.length;

					followers = null;
					followers = new Sprite[mapLength];

					for (int i = mapLength - 1; i >= 0; i--) {
						followers[i] = new Sprite(followerData[i][0]);

						followers[i].setFrame(2, followerData[i][1] * 4 + 3);
						// The tile column goes to x and the row to y, both centered in a 16 px
						// block. For example, column 5 gives 88.
						int data = followerData[i][2] * 16 + 8;

						int checkpoint = followerData[i][3] * 16 + 8;
						followers[i].setPosition(checkpoint, data);

						followerData[i][4] = 0;
					}
					// The next boss is picked only after every follower has been rebuilt.
					bossIndex = randomBetween(0, mapLength - 1);
					clearScript();
				}
				break;

		}
	}

	/**
	 * Draws the w by h region at (pivotX, pivotY) of image `id`, transformed, with its top-left at
	 * (toX, toY). The image is loaded once from "/id.png". The clip is left set to the target
	 * rectangle.
	 */
	static void drawTransformed(Graphics g, byte id, int toX, int toY, int pivotX, int pivotY, int w, int
			h, int rotationID) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage(new StringBuffer().append("/").append(id).append(".png")
						.toString());
			} catch (IOException e) {
			}
		}
		int sw;
		int temp;

		switch (rotationID) {
			case 0:
				sw = 0;
				break;
			case 1:
				sw = DirectGraphics.FLIP_HORIZONTAL;
				// The region is re-addressed in the transformed image. For example, with an image
				// width of 64, x 8 and w 16, the mirrored x is 64 - 24 = 40.
				pivotX = images[id].getWidth() - (pivotX + w); // pivot 随翻转移动到对侧
				break;
			case 2:
				sw = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
				pivotY = images[id].getHeight() - (pivotY + h); // pivot 随翻转移动到对侧
				break;
			case 3:
				sw = DirectGraphics.ROTATE_180;
				pivotX = images[id].getWidth() - (pivotX + w); // pivot 随翻转移动到对侧
				pivotY = images[id].getHeight() - (pivotY + h); // pivot 随翻转移动到对侧
				break;
			case 4:
				// Quarter turns swap the region's width and height.
				sw = DirectGraphics.ROTATE_270;
				temp = pivotY;
				pivotY = pivotX;
				pivotX = images[id].getHeight() - (temp + h);
				temp = w;
				w = h;
				h = temp;
				break;
			case 5:
				sw = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
				temp = pivotX;
				pivotX = pivotY;
				pivotY = temp;
				temp = w;
				w = h;
				h = temp;
				break;
			case 6:
				sw = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
				temp = pivotX;
				pivotX = images[id].getHeight() - (pivotY + h);
				pivotY = images[id].getWidth() - (temp + w);
				temp = w;
				w = h;
				h = temp;
				break;
			case 7:
				sw = DirectGraphics.ROTATE_90;
				temp = pivotX;
				pivotX = pivotY;
				pivotY = images[id].getWidth() - (temp + w);
				temp = w;
				w = h;
				h = temp;
				break;
			default:
				sw = 0;
				break;
		}

		DirectGraphics DG = DirectUtils.getDirectGraphics(g);
		// Clipping to the target hides every other part of the sheet.
		g.setClip(toX, toY, w, h);

		DG.drawImage(images[id], toX - pivotX, toY - pivotY, Graphics.TOP | Graphics.LEFT, sw);
	}

	void paintScene(Graphics g) {
		// Layout assumes a 176x208 screen.
		int mountainY = 104;
		int imgY = mountainY - 20;
		int imgW = backgrounds[2].getWidth();
		// backgrounds[2] holds two stacked halves of equal height.
		int imgH = backgrounds[2].getHeight() / 2;
		int imgX = (176 - imgW) / 2;
		int cycleW = imgW - 4;
		// ── 1. 天空渐变 ──
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		for (int y = 0; y < mountainY; y++) {
			// 越往下越亮，每种颜色画两行
			g.setColor(y, y, Math.min(255, y * 5));
			// Rows run from 104 to 311, so everything past 207 falls outside the clip.
			g.drawLine(0, y * 2 + mountainY, 176, y * 2 + mountainY);
			g.drawLine(0, y * 2 + mountainY + 1, 176, y * 2 + mountainY + 1);
		}

		// ── 2. 图片上半部分 ──
		g.setClip(imgX, imgY, imgW, imgH);
		// The top half is drawn first so the light lines land on it.
		g.drawImage(backgrounds[2], imgX, imgY, 0);

		// ── 3. 移动的光线 ──
		for (int i = 0; i < 2; i++) {
			int vis = 255 - i * 10;
			g.setColor(vis, vis, 140 - i * 30);
			g.drawLine(animOffset + i + imgX, imgY, animOffset + i + imgX, imgY + imgH - 5);
			g.drawLine(animOffset - i + imgX, imgY, animOffset - i + imgX, imgY + imgH - 5);
		}

		// ── 4. 图片下半部分叠在光线上 ──
		g.drawImage(backgrounds[2], imgX, imgY - imgH, 0);
		g.setClip(0, 0, 176, 208);

		// ── 5. 动画偏移 ──
		animOffset = ((animOffset + 14) % cycleW);
		g.setColor(255, 255, 255);
		for (int i = 0; i < 16; i++) {
			drawMarker(g, x2Positions[i], y2Positions[i], 1);
		}
		// One random marker each frame is drawn as a larger cross.
		int markerIndex = randomBetween(0, 15);
		drawMarker(g, x2Positions[markerIndex], y2Positions[markerIndex], 2);

	}

	void drawMarker(Graphics g, int gx, int gy, int sz) {
		if (sz == 1) {
			g.drawLine(gx, gy, gx, gy);
		} else if (sz == 2) {
			// 十字形准星
			g.drawLine(gx - sz, gy, gx + sz, gy);
			g.drawLine(gx, gy - sz, gx, gy + sz);
			// 中心小方块
			g.drawRect(gx - 1, gy - 1, sz, sz);
		}
	}

	/**
	 * `icon` is 1-based, and 0 draws a black tile. Sheet 11 is used by default, 15 for mode 1 and
	 * 20 for mode 2. The clip is left on the tile.
	 */
	void drawIcon(Graphics g, int x, int y, byte icon, int mode) {
		byte id = (byte) (icon - 1);
		int texId = 11;
		int cols = 7;

		if (mode == 1) {
			texId = 15;
			cols = 6;
		} else if (mode == 2) {
			texId = 20;
			cols = 7;
		}
		if (images[texId] == null) {
			try {
				images[texId] = Image.createImage(new StringBuffer().append("/").append(texId).append(".png")
						.toString());
			} catch (IOException e) {
			}
		}

		g.setClip(x, y, 16, 16);
		if (id < 0) {
			g.setColor(0);
			g.fillRect(x, y, 16, 16);
		} else {

			// Tiles are 16 px in row-major order. For example, id 9 with 7 columns is column 2,
			// row 1, so the sheet is shifted by -32, -16.
			g.drawImage(images[texId], x - (id % cols) * 16, y - (id / cols) * 16, 0);
		}

	}
}
