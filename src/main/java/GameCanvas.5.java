import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

	private static byte dialogState = 0;
	private static boolean running = false;
	private static int nextTrack = -1;
	private static boolean active;
	private static boolean layoutReady;
	private static char inputChar;
	private static StringBuffer dialogText = new StringBuffer();
	private static boolean messageWait;
	static AnimationData[] sprites;
	private static Sprite player;
	private static Sprite[] followers;
	private static Sprite[] ghosts;
	private static Sprite boss;
	private static int offsetX;
	private static int offsetY;
	private static int bossIndex;
	private static boolean[] flags = new boolean[9];
	private static int level;
	private static byte[][] blockMap;
	private static byte[][] grid;
	private static byte[][] chests;
	private static int cursorRow;
	private static int cursorCol;
	private static int scrollX;
	private static int scrollY;
	private static byte[] doorPos = new byte[2];
	private static int activeFollower = -1;
	private static int activeItem = -1;
	private static boolean retry;
	private static boolean hasJade;
	private static boolean bossDefeated;
	private static boolean alarmed2;
	private static byte[][] triggers;
      	/*0  row
         1  column
         2  width in tiles
         3  height in tiles
         4  enabled 
         5  remaining uses 
         6  required pose
         7  script to start */

	static final byte MSG_NONE = 0;
	static final byte MSG_SHOW = 1;
	static final byte MSG_CHOICE = 2;

	/**
	 * Returns true when the move is allowed and false when it is blocked or leaves the actor in
	 * place. Speed 0 always counts as allowed. A follower index of -1 means the player.
	 */
	boolean moveActor(Sprite actor, int dir, int speed, byte followerIdx) {
		if (speed == 0) {
			return true;
		}
		int newX = actor.x;
		int newY = actor.y;
		int col = newX / 16;
		int row = newY / 16;
		int adjX = 0;
		int adjY = 0;
		// Tile type 2 slows the actor by 2, but never below 1.
		if (this.blockMap[row][col] == 2) {
			speed -= 2;
			if (speed <= 0)
				speed = 1;
		}
		// Direction 2 decreases y, 8 increases y, 4 decreases x and 6 increases x. Any other value
		// leaves the position unchanged but still runs the checks below.
		switch (dir) {
		case 2:
			newY -= speed;
			break;
		case 4:
			newX -= speed;
			break;
		case 6:
			newX += speed;
			break;
		case 8:
			newY += speed;
			break;
		default:
			break;
		}
		boolean collided = false;
		// Here "collided" becomes true when the target is walkable. Followers test only their
		// centre tile.
		if (followerIdx >= 0) {
			if (this.isWalkable(newY / 16, newX / 16)) {
				collided = true;
			}
		} else {
			adjX = this.offsetX;
			adjY = this.offsetY;
			// The player tests two corners, 7 px either side horizontally or 5 px vertically,
			// shifted by the offsets. If both corners are blocked, the move is refused.
			if (dir != 4 && dir != 6) {
				int edgeRow = (newY + adjY) / 16;
				int leftCol = (newX - 7) / 16;
				int rightCol = (newX + 7) / 16;
				boolean leftFree = this.isWalkable(edgeRow, leftCol);
				boolean rightFree = this.isWalkable(edgeRow, rightCol);
				if (leftFree && rightFree) {
					collided = true;
				} else if (leftFree && !rightFree) {
					// This snaps against the blocked column. For example, newX 30 gives columns 1
					// and 2. If column 2 is blocked, x becomes 25; if column 1 is blocked, x
					// becomes 39.
					newX = rightCol * 16 - 7;
					collided = true;
				} else if (!leftFree && rightFree) {
					newX = rightCol * 16 + 7;
					collided = true;
				}
			} else {
				int topRow = (newY - 5) / 16;
				int bottomRow = (newY + 5) / 16;
				int edgeCol = (newX + adjX) / 16;
				boolean topFree = this.isWalkable(topRow, edgeCol);
				boolean bottomFree = this.isWalkable(bottomRow, edgeCol);
				if (topFree && bottomFree) {
					collided = true;
				} else if (topFree && !bottomFree) {
					newY = bottomRow * 16 - 5;
					collided = true;
				} else if (!topFree && bottomFree) {
					newY = bottomRow * 16 + 5;
					collided = true;
				}
			}
		}
		if (collided) {
			if (this.grid != null) {
				for (int i = this.grid.length - 1; i >= 0 && collided; --i) {
					// Entries with a nonzero [5] or [6] are already in use and are skipped.
					// Followers only react to type 2.
					if (this.grid[i][5] != 0 || this.grid[i][6] != 0) {
						continue;
					}
					int objX = this.grid[i][2] * 16 + this.grid[i][3];
					int objY = this.grid[i][1] * 16 + this.grid[i][4];
					byte[] size = sprites[4].getSize(this.grid[i][0]);
					if ((followerIdx == -1 || this.grid[i][0] == 2)
							&& this.rectsOverlap(actor.x, actor.y, actor.getRangeHigh(), objX, objY, size)) {
						if (this.grid[i][0] == 2) {
							// Followers 0 and 1 take the else branch only while extra[4] is not 4
							// and randomBetween(0, 9) returns below 3.
							if ((followerIdx != 0) && (followerIdx != 1) || actor.extra[4] == 4
									|| (randomBetween(0, 9) >= 3)) {
								if (followerIdx == -1) {
									// Frames from 32 up, and pose 6, never trigger this.
									if ((actor.frameIndex < 32) && (actor.frameIndex % 8 != 6)) {
										boolean plagiarize = false;
										if ((actor.frameIndex % 8 == 2) || (actor.frameIndex % 8 == 5)) {
											if (randomBetween(0, 9) < 6) {
												plagiarize = true;
											}
										} else if (randomBetween(0, 9) < 3) {
											plagiarize = true;
										}
										if (plagiarize) {
											this.grid[i][5] = 6;
											this.grid[i][6] = 3;
											if ((actor.frameIndex % 8 >= 3) && (actor.frameIndex % 8 <= 5)) {
												this.updateFollowers(false);
												actor.elapsed = actor.frameIndex / 8 * 8;
											} else {
												actor.elapsed = actor.frameIndex;
											}
											actor.setFrame(4, (dir / 2 - 1) * 8 + 6);
											actor.flags = 10;
										}
									}
								}
							} else {
								// The message is shown once, only on levels up to 2, and only
								// while the actor lies inside the 176x208 view.
								if ((!this.retry) && (!this.active) && (this.level <= 2)) {
									int viewX = actor.x - this.cursorCol * 16 + this.scrollX;
									int viewY = actor.y - this.cursorRow * 16 + this.scrollY;
									if ((viewX > 0) && (viewX < 176) && (viewY > 0) && (viewY < 208)) {
										this.retry = true;
										this.inputChar = 'N';
										this.layoutReady = false;
										this.dialogText.delete(0, this.dialogText.length())
												.append("\u8be5\u6b7b\u7684\u9999\u8549\u76ae\uff0c\u5bb3\u6211\u6454\u8de4\uff01");
										this.dialogState = MSG_SHOW;
										this.messageWait = false;
									}
								}
								// Setting extra[4] to 4 keeps this actor out of the else branch
								// from now on.
								actor.extra[4] = 4;
								actor.flags = 4;
								actor.next = new Sprite(1);
								actor.next.setFrame(4, 9 + dir / 2);
								actor.next.setPosition(newX + adjX, newY + adjY);
								if (dir == 8) {
									actor.next.layer = (byte) (actor.layer - 1);
								}
							}
						} else if (followerIdx == -1) {
							// The previously held item is dropped two rows above the new one, in
							// the same column.
							if (this.activeItem >= 0) {
								this.grid[this.activeItem][6] = 2;
								this.grid[this.activeItem][1] = (byte) (this.grid[i][1] - 2);
								this.grid[this.activeItem][2] = this.grid[i][2];
								this.grid[this.activeItem][5] = 5;
							}
							this.activeItem = i;
							this.grid[this.activeItem][6] = 1;
							// Each bonus message appears only the first time its item type is
							// taken.
							if (this.grid[i][0] == 0 && !this.hasJade || this.grid[i][0] == 1
									&& !this.bossDefeated) {
								if (this.grid[i][0] == 0) {
									this.hasJade = true;
									this.dialogText.delete(0, this.dialogText.length()).append(
											"\u5f97\u5230\u7389\u7c73\uff0c\u53ef\u4ee5\u589e\u5f3a\u4f53\u529b");
								} else {
									this.bossDefeated = true;
									this.dialogText.delete(0, this.dialogText.length()).append(
											"\u5f97\u5230\u7ea2\u85af\uff0c\u53ef\u4ee5\u653e\u5c41");
								}
								this.dialogText.append("\uff0c\u6309#\u53f7\u952e\u4f7f\u7528");
								this.dialogState = MSG_CHOICE;
								this.layoutReady = false;
							}
						}
					}
				}
			}
			// From level 6 on, a ghost with partIndex 12 blocks the move.
			if (this.level >= 6) {
				for (int i = 0; i < this.ghosts.length; ++i) {
					if (this.ghosts[i].partIndex == 12
							&& this.rectsOverlap(newX, newY, actor.getRangeHigh(),
									this.ghosts[i].x, this.ghosts[i].y, this.ghosts[i].getRangeLow())) {
						collided = false;
						break;
					}
				}
			}
			if (collided) {
				// An unchanged position counts as blocked, so a snap that cancels the step reports
				// false.
				if (actor.x == newX && actor.y == newY)
					return false;
				actor.setPosition(newX, newY);
				if (followerIdx == -1) {
					this.drawMap(this.level, actor.x, actor.y);
				}
				return true;
			}
		}
		return false;
	}

	// tiles below 20 and tile 100 can be walked on
	boolean isWalkable(int row, int col) {
		return row >= 0 && row < this.blockMap.length && col >= 0
				&& col < this.blockMap[0].length
				&& (this.blockMap[row][col] < 20 || this.blockMap[row][col] == 100);
	}

	/**
	 * Rects are {x offset, y offset, width, height}. Zero width or height never overlaps. Touching
	 * edges count as overlapping.
	 */
	boolean rectsOverlap(int sx, int sy, byte[] aHigh, int tx, int ty, byte[] bLow) {
		if (aHigh[2] == 0 || aHigh[3] == 0 || bLow[2] == 0 || bLow[3] == 0) {
			return false;
		}
		int relX = sx - tx;
		int relY = sy - ty;
		if (!((((relX + (aHigh[0])) <= (bLow[0] + bLow[2]))) && (((relY + (aHigh[1])) <= (bLow[1] + bLow[3]))))) {
			return false;
		}
		if (!((((relX + (aHigh[0]) + aHigh[2]) >= bLow[0])) && (((relY + (aHigh[1]) + aHigh[3]) >= bLow[1])))) {
			return false;
		}
		return true;
	}

	/**
	 * Strict comparisons exclude points on the border.
	 */
	boolean pointInRect(int px, int py, int bx, int by, byte[] rect) {
		int relX = px - bx;
		int relY = py - by;
		if (!((((relX > rect[0])) && (((relX < rect[0] + rect[2])))))) {
			return false;
		}
		if (!((((relY > rect[1])) && (((relY < rect[1] + rect[3])))))) {
			return false;
		}
		return true;
	}

	/**
	 * Requires activeFollower >= 0 and always resets it to -1, except on the boss door exit, which
	 * also resets it.
	 */
	void updateFollowers(boolean checkEncounter) {
		int mapCol;
		int mapRow;
		if (this.bossIndex == this.activeFollower && this.boss != null) {
			this.boss = null;
		}
		if (this.followers[this.activeFollower].partIndex == 6) {
			this.followers[this.activeFollower].partIndex = this.chests[this.activeFollower][0];
			this.followers[this.activeFollower].data = sprites[this.followers[this.activeFollower].partIndex];
			this.followers[this.activeFollower].setFrame(2,
					4 * this.chests[this.activeFollower][1] + 3);
		} else {
			this.followers[this.activeFollower]
					.setFrame(2, this.followers[this.activeFollower].frameIndex / 4 * 4 + 3);
		}
		mapRow = (this.player.y - this.offsetY) / 16;
		mapCol = (this.player.x - this.offsetX) / 16;
		int nowLevel = this.blockMap[mapRow][mapCol];
		// On a blocked tile, the follower is put at the player's raw position without the offsets.
		if (nowLevel >= 20 && nowLevel != 100) {
			this.followers[this.activeFollower]
					.setPosition(this.player.x, this.player.y);
		} else {
			this.followers[this.activeFollower]
					.setPosition(this.player.x - this.offsetX, 
							this.player.y - this.offsetY);
		}
		// The door spans its column plus or minus one, on the door row only.
		if (mapRow == this.doorPos[0] && mapCol >= this.doorPos[1] - 1
				&& mapCol <= this.doorPos[1] + 1) {
			if (this.activeFollower == this.bossIndex) {
				this.startScript(10);
				this.activeFollower = -1;
				return;
			}
			// A state of 2 marks the follower as delivered. The count covers states below 2, and
			// no message is shown when it is 0.
			this.chests[this.activeFollower][4] = 2;
			int freeCount = 0;
			for (int i = this.followers.length - 1; i >= 0; --i) {
				if (this.chests[i][4] >= 2)
					continue;
				freeCount++;
			}
			if (freeCount > 0) {
				this.saveProgress();
				this.dialogState = MSG_SHOW;
				this.messageWait = false;
				this.inputChar = 'M';
				this.dialogText.delete(0, this.dialogText.length()).append("\u8fd8\u6709")
						.append(freeCount).append("\u4e2a\u59d0\u59b9\u5728\u53d7\u82e6\uff0c\u4f60\u53bb\u80cc\u6765\u5427");
				this.layoutReady = false;
			}
		} else if (mapRow != this.chests[this.activeFollower][2]
				|| mapCol != this.chests[this.activeFollower][3]) {
			this.chests[this.activeFollower][4] = 1;
			this.followers[this.activeFollower].flags = 40;
			if (checkEncounter && !this.alarmed2) {
				this.alarmed2 = true;
				this.startScript(2);
			}
		}
		this.activeFollower = -1;
	}

	void checkTriggers() {
		if (this.dialogState != MSG_NONE || this.triggers == null) {
			return;
		}
		for (int i = 0; i < this.triggers.length; ++i) {
			if (this.triggers[i][4] == 0) {
				continue;
			}
			int cx = this.triggers[i][1] * 16;
			int cy = this.triggers[i][0] * 16;
			// Sizes of 8 or more tiles do not fit in a byte.
			byte[] box = { 0, 0, (byte) (this.triggers[i][2] * 16),
					(byte) (this.triggers[i][3] * 16) };
			if (!this.pointInRect(this.player.x + this.offsetX,
					this.player.y + this.offsetY, cx, cy, box)) {
				continue;
			}
			boolean ok = false;
			// Pose 0 needs frame%8 of 1 or 2. Pose 1 needs 0 to 5. Pose 2 needs 3 to 5 while the
			// boss is carried.
			if (this.triggers[i][6] == 0
					&& this.player.frameIndex < 32
					&& this.player.frameIndex % 8 <= 2
					&& this.player.frameIndex % 8 != 0) {
				ok = true;
			} else if (this.triggers[i][6] == 1 && this.player.frameIndex < 32
					&& this.player.frameIndex % 8 <= 5) {
				ok = true;
			} else if (this.triggers[i][6] == 2 && this.player.frameIndex < 32
					&& this.player.frameIndex % 8 >= 3
					&& this.player.frameIndex % 8 <= 5
					&& this.bossIndex == this.activeFollower) {
				ok = true;
			}
			if (ok) {
				// A use count of 0 means unlimited. A positive count disables the trigger when it
				// reaches 0.
				if (this.triggers[i][5] > 0) {
					this.triggers[i][5]--;
					if (this.triggers[i][5] == 0) {
						this.triggers[i][4] = 0;
					}
				}
				this.startScript(this.triggers[i][7]);
				// Every branch returns, so at most one trigger fires per call.
				switch (this.level) {
				case 1:
					for (int j = 0; j < this.triggers.length; ++j) {
						if (this.triggers[j][4] == 1)
							this.triggers[j][4] = 0;
					}
					return;
				case 2:
				case 5:
				case 8:
					// Triggers 0 to 2 form a group. bossIndex is taken from the other two: i=0
					// gives 1 or 2. i=3 needs at least six triggers.
					if (i < 3) {
						for (int j = 0; j < 3; ++j) {
							if (this.triggers[j][4] == 1)
								this.triggers[j][4] = 0;
						}
						if (this.bossIndex == -1) {
							this.bossIndex = (i + randomBetween(1, 2)) % 3;
						}
						return;
					}
					if (i == 3) {
						this.triggers[4][4] = 0;
						this.triggers[5][4] = 1;
					}
					return;
				case 4:
					for (int k = 0; k < this.triggers.length; ++k) {
						if (this.triggers[k][4] == 1)
							this.triggers[k][4] = 0;
					}
					return;
				case 6:
				case 7:
					for (int l = 0; l < this.triggers.length; ++l) {
						this.triggers[l][4] = 0;
					}
					return;
				default:
					return;
				}
			}
		}
	}

}
