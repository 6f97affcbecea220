import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// Game canvas: per-sprite update and movement logic (choosing frames, following paths, chasing the player, collisions).
public class GameCanvas extends FullCanvas implements Runnable {

	static private byte state = 0;
	static private int frame = 0;
	static private boolean running = false;
    static private Image image;
    static private Sprite player;
    static private Sprite[] sprites;
    static private int targetIndex;
  
    static private boolean alerted = false;

    static private boolean[] flags = new boolean[9];
    static private int level;

    /**
     * Per level, one row per sprite: [0] type, [1] movement mode, [2] a value copied into elapsed
     * when a mode 4 path ends, [3] wait length in tens of ticks, then (y, x) tile pairs from [4];
     * mode 2 keeps a spot at [4],[5] and starts its pairs at [6].
     */
    static private byte[][][] levelData;
    
/**
 * bDir true sets up the sprite's extra state from its level row before the path logic runs; with
 * false only the path logic runs.
 */
void updateSprite(int index, boolean bDir)
    {
        if (sprites == null || sprites[index] == null)
            return;
        if (bDir)
        {
            sprites[index].flags = 0;
            int Len = 5;

            // ghost types need extra room for their phase offsets
            if (levelData[level][index][0] == 4
                    || levelData[level][index][0] == 5)
                Len = 11;
            else if (levelData[level][index][0] == 6){
                 Len = 12;
            }
            // The size must cover the highest index used. Types 4 and 5 write up to extra[9] and
            // updateRunner (type 4) also uses extra[10], so 11. Type 6 reads extra[11], so 12.
            // Other types only use extra[0..4].
            sprites[index].allocateExtra(Len);

            switch (levelData[level][index][1])
            {
            case 0:
                sprites[index].extra[2] = levelData[level][index][4];
                sprites[index].extra[3] = levelData[level][index][5];
                // The wait is stored as [3] * 10 in a byte, so [3] must stay at 12 or below; 13
                // gives 130, which wraps negative and counts as no wait.
                sprites[index].flags = (byte)(levelData[level][index][3] * 10);
                sprites[index].extra[4] = 1;
                break;
            case 2: // 2 ways ambush
                sprites[index].extra[2] = levelData[level][index][4];
                sprites[index].extra[3] = levelData[level][index][5];
                break;
            case 1:
            case 3:
            case 4:
                for (int i = 0; i < 4; i++)
                    sprites[index].extra[i] = levelData[level][index][4 + i];
                break;
            }
            
            // phase offsets for the ghost types
            if (levelData[level][index][0] == 4
                    || levelData[level][index][0] == 5)
            {
                sprites[index].extra[6] = -5;
                sprites[index].extra[7] = -5;
                sprites[index].extra[8] = 10;
                sprites[index].extra[9] = 10;
            } else if (levelData[level][index][0] == 6){
                sprites[index].extra[6] = -8;
                sprites[index].extra[7] = -8;
                sprites[index].extra[8] = 16;
                sprites[index].extra[9] = 16;
            }
        }
        // Path logic only runs when no wait is pending and extra[4] is below 2 (not chasing,
        // replaying or rewinding); otherwise the direction stays as it is.
        if (sprites[index].flags > 0 || sprites[index].extra[4] >= 2)
            return;

        // tile we are standing on
        int y = sprites[index].y / 16;
        int x = sprites[index].x / 16;
        
          // which way we are going... (type 6 keeps its own direction)
       byte curDir = directionOf(sprites[index].partIndex, sprites[index].frameIndex);
        if (levelData[level][index][0] == 6)
            curDir = sprites[index].extra[11];
            
        byte newDir = curDir;
        
        switch (levelData[level][index][1])
        {
        case 0:
        {
            // rotate
            newDir++;
            // Turns one step through 0..3, so direction 3 wraps to 0.
            newDir = (byte)(newDir % 4);
            sprites[index].flags = (byte)(levelData[level][index][3] * 10);
            sprites[index].extra[4] = 1;
        }
        break;
        case 3:
        {
            if (y == sprites[index].extra[2] && x == sprites[index].extra[3])
            {
                // Pairs follow the four header bytes: a row of length 10 holds 3 points. After the
                // last point the target wraps to the first, making a loop.
                int count = (levelData[level][index].length - 4) / 2;
                for (int i = 0; i < count; i++)
                    if (y == levelData[level][index][4 + i * 2] && x == levelData[level][index][5 + i * 2])
                    {
                        // move to next spot...
                        int nextPlace = (i + 1) % count;
                        sprites[index].extra[2] = levelData[level][index][4 + nextPlace * 2]; // Y
                        sprites[index].extra[3] = levelData[level][index][5 + nextPlace * 2]; // X
                        // extra[0..1] is the leg's start tile and extra[2..3] its target;
                        // computeDirection needs both.
                        sprites[index].extra[0] = (byte)y;
                        sprites[index].extra[1] = (byte)x;
                        newDir = computeDirection(sprites[index].extra[0], sprites[index].extra[1], sprites[index].extra[2], sprites[index].extra[3], newDir);
                        break;
                    }
            }
        }
        break;
        case 1:
        {
            if (y == sprites[index].extra[2] && x == sprites[index].extra[3])
            {
                sprites[index].extra[4] = 1;
                // Every arrival starts a wait. A middle point below overrides it with flags 1, so
                // the sprite pauses for one tick only.
                sprites[index].flags = (byte)(levelData[level][index][3] * 10);
                int count = (levelData[level][index].length - 4) / 2;
                // back at the start of the path: restore the first leg
                if (y == levelData[level][index][4] && x == levelData[level][index][5])
                {
                    for (int i = 0; i < 4; i++)
                        sprites[index].extra[i] = levelData[level][index][4 + i];
                    // This break leaves the switch, so the middle-point search is skipped.
                    break;
                }
                // at the end of the line turn around (ping pong)
                if (y == levelData[level][index][4 + (count - 1) * 2] && x == levelData[level][index][5 + (count - 1) * 2])
                {
                    // The end point needs count >= 2, since the way back reads point count - 2.
                    sprites[index].extra[0] = (byte)y;
                    sprites[index].extra[1] = (byte)x;
                    sprites[index].extra[2] = levelData[level][index][4 + (count - 2) * 2];
                    sprites[index].extra[3] = levelData[level][index][5 + (count - 2) * 2];
                    break;
                }
                // Middle points exist only with three or more. Coming from point i - 1 means going
                // on to i + 1, anything else means going back to i - 1.
                if (count >= 3)
                {
                    sprites[index].flags = 1;
                    // need from and now to in order to come up with next dest
                    byte fromy = sprites[index].extra[0];
                    byte fromx = sprites[index].extra[1];
                    for (int i = 1; i < count - 1; i++)
                        if (y == levelData[level][index][4 + i * 2] && x == levelData[level][index][5 + i * 2])
                        {
                            int nextPlace;
                            // keep going the way we came
                            if (fromy == levelData[level][index][4 + (i - 1) * 2] && fromx == levelData[level][index][5 + (i - 1) * 2])
                                nextPlace = i + 1;
                            else
                                nextPlace = i - 1;
                            sprites[index].extra[2] = levelData[level][index][4 + nextPlace * 2];
                            sprites[index].extra[3] = levelData[level][index][5 + nextPlace * 2];
                            break;
                        }
                    // Recorded after the search, so the next arrival knows where this leg came
                    // from.
                    sprites[index].extra[0] = (byte)y;
                    sprites[index].extra[1] = (byte)x;
                }
            }
            else if (y == sprites[index].extra[0] && x == sprites[index].extra[1])
            {
                // Back on the leg start after the wait (the arrival set extra[0..1] to this tile):
                // clear the wait state and turn toward the new target.
                sprites[index].extra[4] = 0;
                newDir = computeDirection(sprites[index].extra[0], sprites[index].extra[1], sprites[index].extra[2], sprites[index].extra[3], newDir);
            }
        }
        break;
        case 2:
        {
            if (y == sprites[index].extra[2] && x == sprites[index].extra[3])
            {
                sprites[index].extra[4] = 1;
                sprites[index].flags = (byte)(levelData[level][index][3] * 10);
                // Pairs start at [6] here, after the spot at [4],[5]; a row of length 14 holds 4
                // points.
                int count = (levelData[level][index].length - 6) / 2;
                if (y == levelData[level][index][4] && x == levelData[level][index][5])
                {
                    sprites[index].extra[0] = (byte)y;
                    sprites[index].extra[1] = (byte)x;
                    // pick a random destination
                    for (int i = 1; i < count - 1; i++)
                    {
                        // The spot at [4],[5] only gets a new target if it also appears as an
                        // interior path point. Values below 5 from randomBetween(0, 9) head for
                        // the previous point, others for the next.
                        if (y == levelData[level][index][6 + i * 2] && x == levelData[level][index][7 + i * 2])
                        {
                            int nextPlace;
                            if (randomBetween(0, 9) < 5)
                                nextPlace = i - 1;
                            else
                                nextPlace = i + 1;
                            sprites[index].extra[2] = levelData[level][index][6 + nextPlace * 2];
                            sprites[index].extra[3] = levelData[level][index][7 + nextPlace * 2];
                            break;
                        }
                    }
                    break;
                }
                // Arriving at the path's first point restores its first leg, as in mode 1.
                if (y == levelData[level][index][6] && x == levelData[level][index][7])
                {
                    for (int i = 0; i < 4; i++)
                        sprites[index].extra[i] = levelData[level][index][6 + i];
                    break;
                }
                // at the end of the line turn around
                if (y == levelData[level][index][6 + (count - 1) * 2] && x == levelData[level][index][7 + (count - 1) * 2])
                {
                    sprites[index].extra[0] = (byte)y;
                    sprites[index].extra[1] = (byte)x;
                    sprites[index].extra[2] = levelData[level][index][6 + (count - 2) * 2];
                    sprites[index].extra[3] = levelData[level][index][7 + (count - 2) * 2];
                    break;
                }
                if (count >= 3)
                {
                    sprites[index].flags = 1;
                    byte fromy = sprites[index].extra[0];
                    byte fromx = sprites[index].extra[1];
                    for (int i = 1; i < count - 1; i++)
                        if (y == levelData[level][index][6 + i * 2] && x == levelData[level][index][7 + i * 2])
                        {
                            int nextPlace;
                            if (fromy == levelData[level][index][6 + (i - 1) * 2] && fromx == levelData[level][index][7 + (i - 1) * 2])
                                nextPlace = i + 1;
                            else
                                nextPlace = i - 1;
                            sprites[index].extra[2] = levelData[level][index][6 + nextPlace * 2];
                            sprites[index].extra[3] = levelData[level][index][7 + nextPlace * 2];
                            break;
                        }
                    sprites[index].extra[0] = (byte)y;
                    sprites[index].extra[1] = (byte)x;
                }
            }
            else if (y == sprites[index].extra[0] && x == sprites[index].extra[1])
            {
                sprites[index].extra[4] = 0;
                newDir = computeDirection(sprites[index].extra[0], sprites[index].extra[1], sprites[index].extra[2], sprites[index].extra[3], newDir);
            }
        }
        break;
        case 4:
        {
            if (y == sprites[index].extra[2] && x == sprites[index].extra[3])
            {
                // One-way path. At the last point the sprite waits, takes [2] as elapsed and
                // resets to the first leg; anywhere else it heads for the point after the one it
                // is on.
                int count = (levelData[level][index].length - 4) / 2;
                // if at the end of the path then stop... for a while
                if (y == levelData[level][index][4 + (count - 1) * 2] && x == levelData[level][index][5 + (count - 1) * 2])
                {
                    sprites[index].extra[4] = 1;
                    sprites[index].flags = (byte)(levelData[level][index][3] * 10);
                    sprites[index].elapsed = levelData[level][index][2];

                    for (int i = 0; i < 4; i++)
                        sprites[index].extra[i] = levelData[level][index][4 + i];
                    break;
                }
                else
                {
                    // now move to the next...
                    byte fromy = sprites[index].extra[0];
                    byte fromx = sprites[index].extra[1];
                    for (int i = 0; i < count - 1; i++)
                        if (y == levelData[level][index][4 + i * 2] && x == levelData[level][index][5 + i * 2])
                        {
                            sprites[index].extra[2] = levelData[level][index][4 + (i + 1) * 2];
                            sprites[index].extra[3] = levelData[level][index][5 + (i + 1) * 2];
                            break;
                        }

                    sprites[index].extra[0] = (byte)y;
                    sprites[index].extra[1] = (byte)x;
                }
            }
            else if (y == sprites[index].extra[0] && x == sprites[index].extra[1])
            {
                sprites[index].extra[4] = 0;
                newDir = computeDirection(sprites[index].extra[0], sprites[index].extra[1], sprites[index].extra[2], sprites[index].extra[3], newDir);
            }
        }
        break;
        default:
            break;
        }

        // elapsed carries the frame to switch to: the direction plus a per-type offset (16 for
        // type 3, 10 for type 5). updateChaser and updateRunner call setFrame with it when it
        // differs from frameIndex.
        if (curDir != newDir)
        {
            switch(levelData[level][index][0])
            {
            case 0:
            case 1:
            case 7:
                sprites[index].elapsed = newDir;
                break;
            case 3:
                sprites[index].elapsed = newDir + 16;
                break;
            case 4:
                sprites[index].elapsed = newDir;
                break;
            case 5:
                sprites[index].elapsed = newDir + 10;
                break;
            case 6:
                sprites[index].elapsed = newDir; // no offset for this set
                break;
            default:
                break;
            }
        }

        return;
    }

/**
 * A row difference wins over a column difference, so a diagonal leg resolves to 0 or 3; legs
 * between path points should share a row or a column. 0 means toY smaller, 3 larger, 2 means toX
 * larger, and 1 covers the rest, including equal tiles.
 */
byte computeDirection(int fromY, int fromX, int toY, int toX, byte newDir)
    {
        byte lastDir = newDir;
        if (fromY == toY)
        {
            if (toX > fromX)
                newDir = 2;
            else
                newDir = 1;
        }
        else if (toY > fromY)
            newDir = 3;
        else
            newDir = 0;
        return newDir;
    }
    
    void updateByType(int index)
    {
		switch (levelData[level][index][0]) {
		case 6:
			moveChaser(sprites[index], index);
			break;
		case 1:
		case 0:
			updateChaser(sprites[index], index);
			break;
		case 4:
			updateRunner(sprites[index], index);
			break;
		case 7:
			moveRandom(sprites[index], index);
			break;
		case 2:
			moveAmbush(sprites[index], index);
			break;
		case 5:
			moveGhost(sprites[index], index);
			break;
		case 3:
			updateGhost(sprites[index], index);
			break;
		default:
			break;
		}
    }
    
    /**
     * extra[4] holds the state: 0 following the path, 1 waiting at a point, 2 chasing, 3 replaying
     * back to extra[2..3], 4 rewinding. flags is the tick countdown for whichever state is active.
     */
    void updateChaser(Sprite spy, int index)
	{
		int ranged = 3;
	    // Counted down before the frame checks, so the stop and frame 8 timers below depend on
	    // this line.
	    if (spy.flags > 0)
	        spy.flags--;
	    if (spy.frameIndex >= 4 && spy.frameIndex <= 7)
	    {
	        if (spy.flags <= 0)
	        {
	            spy.setFrame(4, 8);
	            spy.flags = 40;
	            spy.next = new Sprite(1);
	            spy.next.setFrame(4, 1);
	            spy.next.setPosition(spy.x, spy.y-20);
	        }
	        return;
	    }
	    else if (spy.frameIndex == 8)
	    {
	        spy.next.advance(1, true);
	        if (spy.flags <= 0)
	        {
	            spy.setFrame(4, spy.elapsed);
	            spy.next = null;
	        }
	        return;
	    }
	
	    // elapsed remembers the walking frame. Frame 4 + direction shows for 5 ticks, then frame 8
	    // for 40 ticks with a marker 20 pixels above, then the remembered frame returns.
	    if (player.next != null && player.next.frameIndex == 0 && (spy.frameIndex < 4 || spy.frameIndex > 8) && pointInRect(spy.x, spy.y - 16, player.next.x, player.next.y, player.next.getRangeHigh()))
	    {
	        spy.elapsed = spy.frameIndex;
	        spy.setFrame(4, 4 + directionOf(spy.partIndex, spy.frameIndex));
	        spy.flags = 5; // just stopping for a sec.
	        return;
	    }
	    else if (spy.frameIndex > 8)
	    {
	        byte dirSpy = directionOf(spy.partIndex, spy.frameIndex);
	        // Frames above 8 are the chase frames, set as 9 + direction. Touching the player sets
	        // targetIndex and state 22 and ends this update.
	        if (rectsOverlap(player.x, player.y, player.getRangeLow(), spy.x, spy.y, spy.getRangeLow()))
	        {
	            player.next = new Sprite(1);
	            player.next.setFrame(4, 6 + dirSpy);
	            player.next.flags = 6;
	            player.next.setPosition(player.x, player.y-10);
	            targetIndex = index;
	            state = 22;
	            return;
	        }
	    }
	
	    // The alert marker made on first sighting holds the update until its own 5-tick count runs
	    // out.
	    if (spy.extra[4] == 2 && spy.next != null && spy.next.partIndex == 1 && spy.next.kind == 4)
	    {
	        if (spy.next.frameIndex == 14)
	        {
	            if (spy.next.flags <= 0)
	                spy.next = null;
	            else
	                spy.next.flags--;
	            return;
	        }
	    }
	    byte curDir = directionOf(spy.partIndex, spy.frameIndex);
	    if (spy.extra[4] == 4)
	    {
	        spy.next.advance(1, true);
	        spy.next.setPosition(spy.x, spy.y);
	        if (spy.flags <= 0)
	        {
	            spy.extra[4] = 3; // replay
	            spy.next = null;
	        }
	    }
	    else
	    {
	        // track the player
	        int y = spy.y / 16;
	        int x = spy.x / 16;
	        int PlayerY = player.y / 16;
	        int PlayerX = player.x / 16;
	        // The first successful canMove only raises the alert and returns, so movement starts
	        // next tick. Each later one resets flags to 25, so the chase lasts 25 ticks after the
	        // last sighting before replay starts.
	        if (curDir != -1 && canMove(spy.x, spy.y, (int) curDir, levelData[level][index][0]))
	        {
	            
	            if (spy.extra[4] != 2)
	            {
	                alerted = true;
	                spy.next = new Sprite(1);
	                spy.next.setFrame(4, 14);
	                spy.next.setPosition(spy.x, spy.y);
	                spy.next.flags = 5;
	                spy.flags = 25;
	                spy.extra[4] = 2; // visible and chasing now...
	                return;
	            }
	            spy.flags = 25;
	            // isClear picks the chase frame 9 + direction, otherwise the walking frame.
	            if (isClear(spy.x, spy.y, levelData[level][index][0], curDir))
	            {
	                spy.elapsed = 9 + curDir;
	            }
	            else
	                spy.elapsed = curDir;
	            moveToward(index, PlayerY, PlayerX);
	        }
	        else
	        {
	            if (spy.frameIndex > 8)
	                spy.elapsed = curDir;
	            if (spy.extra[4] == 3)
	            {
	                if (y == spy.extra[2] && x == spy.extra[3])
	                    spy.extra[4] = 0; // done replaying you can reset
	                else
	                    moveToward(index, spy.extra[2], spy.extra[3]);
	            }
	            // need to wait a bit still
	            if (spy.extra[4] == 2)
	            {
	                if (spy.flags > 0)
	                    moveToward(index, PlayerY, PlayerX);
	                else
	                    spy.extra[4] = 3;
	            }
	        }
	        // This returns early while extra[4] is 2 or more, so paths only advance in states 0
	        // and 1.
	        updateSprite(index, false);
	    }
	    // if have a different frame change the position to center it in the tile
	    if (!(spy.elapsed == spy.frameIndex))
	    {
	    	byte dir = directionOf(spy.partIndex, spy.elapsed);
	        spy.setFrame(4, spy.elapsed);
	        if (dir != curDir)
	        {
	            // Re-centre only on a turn: x 37 is tile 2 and becomes 40, so the new direction
	            // starts from a tile centre.
	            int y = spy.y / 16;
	            int x = spy.x / 16;
	            spy.setPosition(x * 16 + 8, y * 16 + 8);
	        }
	    }
	    else if (spy.extra[4] == 1 || spy.extra[4] == 4) // stay on a fixed sub frame while waiting or rewinding
	    {
	        spy.subFrame = 1;
	        spy.currentFrame = spy.data.getFrame(spy.frameIndex, spy.subFrame);
	    }
	    else if (spy.extra[4] >= 2 && spy.frameIndex < 4)
	        spy.advance(2, true);
	    else
	        spy.advance(1, true);

	    if (spy.extra[4] == 0 || spy.extra[4] == 4)
	    {
	        if (spy.extra[4] == 4)
	            ranged = 16; // rewinding stop a little short.
	        // Only states 0 and 4 call moveActor here; states 2 and 3 move through moveToward. A
	        // false return while rewinding drops to replay.
	        if (!moveActor(spy, (spy.frameIndex + 1) * 2, ranged, (byte)0))
	        {
	            if (spy.extra[4] == 4)
	            {
	                spy.extra[4] = 3;
	                spy.next = null;
	                spy.flags = 0;
	            }
	        }
	    }
	}
	
	/**
	 * Uses the same extra[4] states as updateChaser, plus 5: winding up and firing a Sprite(10).
	 */
	void updateRunner(Sprite spy, int index)
	{
		int ranged = 4;
	    if (spy.frameIndex == 8)
	    {
	        spy.next.advance(1, true);
	        spy.extra[10] = 0;
	        spy.flags--;
	        if (spy.flags <= 0)
	        {
	            spy.setFrame(4, spy.elapsed);
	            spy.next = null;
	            spy.extra[4] = 3; // replay the track
	        }
	        return;
	    }
	    else
	    {
	        // Bob offset of 3 to 5 pixels from the frame counter. It lifts the check point and the
	        // alert marker; frame 8 zeroes it.
	        spy.extra[10] = (byte)(3 + (frame % 3));
	        if (player.next != null && player.next.frameIndex == 0 && pointInRect(spy.x, spy.y - spy.extra[10] - 24, player.next.x, player.next.y, player.next.getRangeHigh()))
	        {
	            spy.elapsed = spy.frameIndex;
	            // Frame 8 lasts 30 ticks here, counted down in the branch above, and then the
	            // runner replays its track.
	            spy.setFrame(4, 8);
	            spy.flags = 30;
	            spy.next = new Sprite(1);
	            spy.next.setFrame(4, 1);
	            spy.next.setPosition(spy.x, spy.y - 20);
	            return;
	        }
	
	        if (spy.next != null && spy.next.partIndex == 1 && spy.next.kind == 4)
	        {
	            if (spy.next.frameIndex == 14)
	            {
	                if (spy.next.flags <= 0)
	                    spy.next = null;
	                else
	                    spy.next.flags--;
	            }
	        }
	    }
	
	    if (spy.extra[4] == 5)
	    {
	        // Frame 9 is the wind-up. extra[5] starts at direction + 4, e.g. 6 ticks when facing
	        // 2. After that the runner takes frame direction + 4 and spawns the shot with frame
	        // direction.
	        if (spy.frameIndex == 9)
	        {
	            if (spy.extra[5] <= 0)
	            {
	                spy.setFrame(4, spy.elapsed);
	                spy.next = new Sprite(10);
	                spy.next.setFrame(4, spy.elapsed - 4);
	                spy.next.setPosition(spy.x, spy.y);
	                if (spy.elapsed - 4 == 0)
	                {
	                    // When facing 0, the shot goes one layer under the runner.
	                    spy.next.layer = (byte)(spy.layer - 1);
	                }
	            }
	            else
	            {
	                spy.advance(1, true);
	                spy.extra[5]--;
	            }
	        }
	        else
	        {
	            if (spy.next != null && spy.next.partIndex == 10)
	            {
	                if (spy.next.finished)
	                {
	                    spy.next = null;
	                    // Back from direction + 4 to the walking frame for the same direction,
	                    // still chasing.
	                    spy.elapsed = spy.frameIndex - 4;
	                    spy.extra[4] = 2;
	                }
	                else
	                {
	                    spy.next.advance(1, false);
	                    // targetIndex < 0 lets only the first hit register.
	                    if (targetIndex < 0 && rectsOverlap(spy.next.x, spy.next.y, spy.next.getRangeHigh(), player.x, player.y, player.getRangeLow())){
	                        player.setFrame(4, 37);
	                        targetIndex = index;
	                    }
	                }
	            }
	        }
	        return;
	    }
	    if (spy.flags > 0)
	        spy.flags--;
	
	    byte curDir = directionOf(spy.partIndex, spy.frameIndex);
	    // track the player
	    int y = spy.y / 16;
	    int x = spy.x / 16;
	    int PlayerY = player.y / 16;
	    int PlayerX = player.x / 16;
	    if (curDir != -1 && canMove(spy.x, spy.y, (int) curDir, levelData[level][index][0]))
	    {
	        // Refreshed on every sighting: the runner keeps chasing for 40 ticks after it loses
	        // sight.
	        spy.flags = 40;
	
	        if (spy.extra[4] != 2 && spy.extra[4] != 5)
	        {
	            alerted = true;
	            // next may already hold the marker or a shot; it is not replaced.
	            if (spy.next == null)
	            {
	                spy.next = new Sprite(1);
	                spy.next.setFrame(4, 14);
	                spy.next.setPosition(spy.x, spy.y - spy.extra[10]);
	                spy.next.flags = 5;
	            }
	        }
	        // With a clear line the runner fires instead of moving this tick.
	        if (isClear(spy.x, spy.y, levelData[level][index][0], curDir))
	        {
	            spy.extra[4] = 5;
	            spy.extra[5] = (byte)(curDir + 4);
	            spy.elapsed = curDir + 4;
	            spy.setFrame(4, 9);
	            return;
	        }
	        spy.extra[4] = 2;
	        moveToward(index, PlayerY, PlayerX);
	    }
	    else
	    {
	        if (spy.extra[4] == 3)
	        {
	            if (y == spy.extra[2] && x == spy.extra[3])
	                spy.extra[4] = 0; // done replaying you can reset
	            else
	            {
	                moveToward(index, spy.extra[2], spy.extra[3]);
	            }
	        }
	        else
	        {
	            if (spy.extra[4] == 2)
	            {
	                if (spy.flags > 0)
	                    moveToward(index, PlayerY, PlayerX);
	                else
	                    spy.extra[4] = 3;
	            }
	        }
	    }
	    updateSprite(index, false);
	    if (!(spy.elapsed == spy.frameIndex)) // the direction changed, re-center on the tile
	    {
	    	byte dir = directionOf(spy.partIndex, spy.elapsed);
	        spy.setFrame(4, spy.elapsed);
	        if (dir != curDir)
	        {
	            y = spy.y / 16;
	            x = spy.x / 16;
	            spy.setPosition(x * 16 + 8, y * 16 + 8);
	        }
	
	    }
	    else
	        spy.advance(1, true);
	    // Read again since the frame may have just changed.
	    curDir = directionOf(spy.partIndex, spy.frameIndex);
	    if (spy.extra[4] == 0)
	    {
	        // Only state 0 moves along the path here; ranged is 4, one more than the chaser's 3.
	        moveActor(spy, (curDir + 1) * 2, ranged, levelData[level][index][0]);
	    }
	}

}
