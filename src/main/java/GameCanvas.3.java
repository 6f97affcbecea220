import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state holds all game data, so values survive between canvas instances and every load
 * method overwrites the previous pass's data in place.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private static byte  state=0;
    private static byte  dialogState=0;

    private static boolean running=false;//is running
    private static Random rnd = new Random();

    /**
     * Per-key state for the frame, indexed by the KEY_NUM codes. key_ms is where input is
     * collected between frames, and endFrame copies it into keyState.
     */
    private static byte[] keyState=new byte[14];
    private static byte[] key_ms=new byte[14];

    private static byte keyFreeCount;
    private static int keyDown=-1;

    private static int drawCountdown=0;

    private static byte volume=50;
    private static boolean isCall;
    private static final byte KEY_NUM2=2;
    private static final byte KEY_NUM4=4;
    private static final byte KEY_NUM6=6;
    private static final byte KEY_NUM8=8;

    private static byte lifeCount;

    private static boolean tipShow;

    private static String[] labels=new String[3];

    private static int logostep;

    private static Image[] img=new Image[26];
    private static Image[] imgLogo;
    private static Image tippedImage;

   	private static char cStyle;
   	private static StringBuffer words=new StringBuffer();

    private static String[] mainWords=new String[3];
    private static String[] subWords=new String[2];

    static ActorData[] actors;
    private static Actor actor;
    private static Actor[] leader;
    private static Actor[] monsters;
    private static Actor tool;
    private static Actor boss;

   	private static Vector vStamps=new Vector();
   	private static Vector vBullets=new Vector();

   	private static int focusIndex;
   	private static int shakeCount=72;
   	private static int shakeTotal;
   	private static int hurtNum;

   	private static byte[][] skipTable=new byte[13][11];
   	private static boolean[] passFlags=new boolean[9];
   	private static int currentPass;
   	private static int[] passPos;
   	private static byte[][] background;
   	private static byte[][] map;
   	private static byte[][] wallMap;
   	private static byte[][] bgMap;
   	private static byte[][] devices;
   	private static int cameraX;
   	private static int cameraY;
   	// row and column of the start marker in the current map
   	private static byte[] startPos=new byte[2];
   	private static int monsterIndex=-1;
   	private static int triggerIndex=-1;
   	private static boolean bossLive;
   	private static boolean peaceBg;
   	private static int score;
   	private static byte[][] initActors;
   	private static byte[][][] doorGroup;
   	private static byte[][] triggerBtns;
   	private static byte[][] triggerActionTable;
   	private static byte[][] globalTransTable;

    /**
     * Call once per frame after game logic has read the keys. A -1 (release) in key_ms is copied
     * to keyState and then cleared, so a release is visible for exactly one frame.
     */
    public void endFrame() {
        for (int i = 0; i < 14; i++) {
            keyState[i] = key_ms[i];
            if (key_ms[i] == -1) {
                key_ms[i] = 0;
            }

        }

        keyDown = -1;
        // The count stops at 100, so the byte can never wrap past 127 to a negative value.
        if (keyFreeCount < 100) {
            keyFreeCount++;
        }

    }
    
    byte getKeyState(byte keyCode) {
    	
         return keyState[keyCode];
        
    }
    
	/**
	 * Only one direction is returned even if several keys are held. The priority is 2, then 8,
	 * then 4, then 6. If none is held, the result is -1.
	 */
	byte getDirection() {
        if (getKeyState(KEY_NUM2) >= 1) {
            return KEY_NUM2;
        }
        if (getKeyState(KEY_NUM8) >= 1) {
            return KEY_NUM8;
        }
        if (getKeyState(KEY_NUM4) >= 1) {
            return KEY_NUM4;
        }
        if (getKeyState(KEY_NUM6) >= 1) {
            return KEY_NUM6;
        }
        return (byte) -1;
    }

    /**
     * Only a state of exactly 1 counts here. Any other non-zero value in keyState is ignored.
     */
    boolean isAnyPressed() {
        for (int i = 0; i < keyState.length; i++) {
            if (keyState[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arrays must be cleared. Clearing only keyState would let the next endFrame copy the key
     * back from key_ms.
     */
    void clearKey(byte keycode) {

        keyState[keycode] = 0;
        key_ms[keycode] = 0;
    }

	void clearAllKeys() {
        for (int i = 0; i < 14; i++) {
            keyState[i] = 0;
            key_ms[i] = 0;
        }
        keyDown = -1;
    }
	
    /**
     * Both ends are inclusive, so (3, 5) gives 3, 4 or 5. "to" must not equal from - 1, or the
     * modulus becomes zero.
     */
    int randomBetween(int from, int to) {
        return from + Math.abs(rnd.nextInt()) % (to - from + 1);
    }


   void loadLogos() {
        imgLogo = new Image[4];
        // A failure on one logo skips the logos after it and leaves those entries null.
        try {
            for (int i = 0; i < imgLogo.length; i++) {
                imgLogo[i] = Image.createImage("/logo" + i + ".png");
            }
        } catch (IOException e) {
            System.out.println("initlogo error :" + e.getMessage());
        }
    }

   void updateLoading() {

        // At 3 per call, the step goes past 33 on the 12th call (36).
        logostep += 3;
        if (logostep > 33) {
            // The logos are released and collected before the bulk loads start, to free memory for
            // them.
            imgLogo = null;
            System.gc();
            loadActors();
            // skip.bin must be loaded before any pass or text is read, because it fills passPos,
            // which loadPass and loadWordsBin index.
            loadSkipTable();
            loadImages();
            loadTables();
            loadMainwords();
            loadFrtBin();
            loadSound();
            actor = new Actor(0);
            actor.initAction(4, 25);
            state = 3;
            try {
                cameraX = 0;
                cameraY = 0;
                img[11] = Image.createImage("/11.png");
                // The 176x208 buffer matches the 13x11 grid at 16 pixels per tile: 11*16 = 176
                // wide and 13*16 = 208 high.
                tippedImage = Image.createImage(176, 208);
                Graphics g = tippedImage.getGraphics();
                // pre-render the tile grid into the buffer image
                for (int i = skipTable.length - 1; i >= 0; i--) {
                    for (int j = skipTable[0].length - 1; j >= 0; j--) {
                        drawTile(g, 16 * j, 16 * i, skipTable[i][j], 0);
                    }
                }
            }catch (Exception e) {
            }
        }
    }
    
  private void loadActors()
	{
		try
		{
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/action0.bin" ) );
	            int cnt = in.readUnsignedShort();
		     System.out.println("------------------read actor-------------------");
		     System.out.println("actor num = "+cnt);
			actors = new ActorData[cnt];
			// Each actor's type is its index in the file. remapState runs only after read has
			// filled the entry.
			for( int i = 0; i < cnt; i++ )
			{
				 System.out.println("--------num "+i+" --------");
				actors[i] = new ActorData();
				actors[i].type = ( byte )i;
				actors[i].read( in );
				actors[i].remapState();
			}

			in.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

    private void loadTables() {
        // Each entry's first value equals the previous entry's first value plus its second, for
        // example {5, 4} then {9, 3}. Together the entries cover 0 to 64 with no gaps. Changing a
        // length means shifting every later start.
        globalTransTable =  new byte[][] { { 0, 5 }, { 5, 4 }, { 9, 3 }, { 12, 3 },
                { 15, 4 }, { 19, 6 }, { 25, 2 }, { 27, 4 }, { 31, 3 }, { 34, 1 },
                { 35, 5 }, { 40, 2 }, { 42, 3 }, { 45, 2 }, { 47, 3 }, { 50, 3 },
                { 53, 4 }, { 57, 3 }, { 60, 5 } };
        triggerActionTable = new byte[][] { { 0, 0 }, { 0, 1 }, { 0, 2 },
                { 0, 3 }, { 1, 0 }, { 1, 1 }, { 0, 4 }, { 1, 2 }, { 0, 8 },
                { 0, 9 }, { 1, 3 }, { 0, 10 }, { 0, 11 }, { 0, 12 }, { 0, 13 },
                { 1, 4 }, { 0, 15 }, { 0, 16 }, { 0, 17 }, { 1, 5 }, };

        // Row layout, as loadPass reads it: pass id, actor type, action, tile row, tile column, x
        // pixel offset, y pixel offset.
        initActors = new byte[][] { { 3, 7, 0, 11, 3, 0, 0 },{ 3, 7, 0, 11, 6, 0, 0 },{ 3, 7, 0, 21, 11, 0, 0 },
        		{ 3, 7, 1, 18, 3, 8, 0 }, { 3, 7, 1, 2, 6, 8, 8 },{ 3, 7, 1, 5, 18, 2, 8 },
                { 3, 7, 1, 4, 18, 8, 0 },{ 3, 7, 4, 12, 2, 0, 0 },
                { 4, 7, 0, 12, 4, 0, 0 }, { 4, 7, 0, 22, 14, 0, 0 },
                {4, 7, 0, 22, 18, 0, 0 }, 
                { 4, 7, 1, 10, 16, 8, 0 },{ 4, 7, 1, 19, 16, 8, 0 },{ 4, 7,
                        2, 4, 3, 0, 0 }, { 4, 7, 2, 2, 15, 0, 0 },
                { 4, 7, 2, 18, 5, 0, 0 }, { 4, 7, 3, 4, 19, 0, 0 },
                { 4, 7, 3, 11, 1, 0, 0 }, {4, 7, 3, 15, 18, 0, 0 }, {5, 7, 4, 3, 3, 0, 0 },
                {5, 7, 2, 3, 9, 0, 0 },
                {5, 7, 4, 6, 1, 0, 0 }, 
                 {5, 7, 1, 8, 6, 0, 0 },{5, 7, 1, 8, 12, 8, 0 },
                {5, 7, 4, 10, 3, 0, 0 },{5, 7, 1, 13, 13, 8, 8 },{5, 7, 1, 14, 3, 0, 8 },
                {5, 7, 0, 18, 7, 0, 0 },{5, 7, 0, 18, 12, 0, 0 },
                {5, 7, 1, 18, 16, 0, 8 },};
        // There is one group per pass, indexed by pass id, so there are nine groups for passes 0
        // to 8. In each row, [0] selects the actor type in loadPass, [2] is the action, [4] is the
        // tile row and [5] is the tile column.
        doorGroup = new byte[][][] {
                { { 0, 1, 2, 2, 18, 3, 18, 14 }, { 0, 1, 2, 4, 11, 8, 11, 17 },
                        { 0, 2, 3, 3, 10, 6, 6, 6, 10, 6, 10, 3 },
                        { 0, 2, 2, 4, 5, 1, 5, 4, 5, 1, 10, 1 },
                        { 0, 1, 2, 2, 5, 3, 5, 11, 16, 11 }, },
                { { 0, 1, 3, 4, 7, 4, 17, 4, 17, 9 },
                        { 0, 2, 2, 3, 15, 15, 15, 10, 15, 20, 15, 15, 11, 15 },
                        { 0, 1, 3, 3, 2, 17, 13, 17, 13, 20 }, },
                { { 0, 1, 3, 4, 9, 17, 17, 17, 17, 15, 19, 15 },
                        { 0, 1, 1, 5, 10, 8, 10, 4, 16, 4 },
                        { 0, 3, 2, 0, 2, 15, 2, 20, 9, 20, 9, 15 },
                        { 0, 3, 1, 0, 2, 10, 2, 3, 9, 3, 9, 10 }, },
                { { 4, 2, 0, 3, 14, 9, 17, 9, 14, 9, 12, 9, 12, 3 },
                        { 4, 1, 3, 5, 12, 19, 20, 19, 20, 15 },
                        { 4, 2, 2, 3, 13, 14, 7, 12, 13, 12, 13, 14, 13, 16, 18,
                                16 }, { 5, 2, 11, 5, 4, 6, 10, 2, 4, 2, 4, 6, 4, 9, 10, 9 },
                        {5, 3, 12, 0, 2, 16, 2, 20, 7, 20, 7, 16,} },
                { { 6, 1, 19, 5, 8, 17, 8, 20, 4, 20 },
                        { 6, 1, 19, 5, 18, 2, 14, 2, 14, 8 },
                        { 6, 1, 19, 5, 9, 14, 13, 14, 13, 19, 20, 19 },
                        { 4, 2, 2, 3, 10, 2, 6, 2, 10, 2, 10, 6, 4, 6 },
                        {5, 1, 10, 5, 21, 10, 13, 10, },
                        {5, 3, 12, 5, 4, 9, 4, 13, 8, 13, 8, 9,}, },
                { { 4, 1, 1, 5, 16, 2, 16, 7, 10, 7 },
                        { 4, 1, 0, 3, 3, 16, 16, 16, },
                        {5, 1, 13, 3, 7, 9, 12, 9, 12, 11,},
                        { 6, 1, 19, 5, 12, 20, 12, 18, 21, 18 },
                        {6, 2, 19, 4, 3, 7, 3, 2, 3, 7, 3, 15, 8, 15, } },
                { { 1, 1, 2, 5, 10, 3, 10, 12,}, { 1, 1, 0, 5, 15, 12, 5, 12, },
                        { 1, 1, 1, 5, 5, 10, 5, 4, 9, 4, },
                        { 1, 1, 1, 5, 20, 18, 20, 7 },
                        { 7, 4, 2, 5, 13, -1, 13, 21 },
                        { 7, 4, 1, 5, 13, 22, 13, 18, 0, 18 },
                        { 2, 0, 3, 0, 12, 1 }, { 2, 0, 0, 0, 15, 1 },
                        { 2, 0, 3, 0, 12, 20 }, { 2, 0, 0, 0, 15, 20 },
                        { 2, 0, 2, 0, 2, 17 }, { 2, 0, 1, 0, 2, 19 }, },
                { { 2, 0, 2, 0, 22, 3 }, { 2, 0, 1, 0, 22, 5 },
                        { 2, 0, 2, 0, 22, 16 }, { 2, 0, 1, 0, 22, 18 },
                        { 2, 0, 2, 0, 2, 3 }, { 2, 0, 1, 0, 2, 5 },
                        { 2, 0, 2, 0, 2, 13 }, { 2, 0, 1, 0, 2, 15 },
                        { 1, 1, 1, 5, 5, 11, 5, 7, 2, 7, }, { 1, 1, 2, 4, 10, 1, 10, 13, },
                       { 1, 1, 3, 5, 3, 5, 9, 5 , },
                        { 7, 4, 0, 5, 25, 4, 0, 4, }, { 7, 4, 0, 5, 25, 17,
                               11, 17, 11, 14, 0, 14 }, },
                {
                        { 3, 1, 19, 3, 5, 4, 16, 4, },
                       { 3, 1, 18, 5, 5, 10, 5, 17, 15, 17 },
                        { 3, 1, 17, 3, 9, 13, 9, 8, 4, 8, 4, 4 },
                        { 1, 1, 2, 3, 16, 1, 16, 10 }, { 1, 3, 3, 0, 15, 12, 19, 12, 19, 16, 15, 16 },
                        {7, 3, 2, 0, 15, 6, 15, 16, 8, 16, 8, 6, }, }, };


    }

    /**
     * skip.bin holds the 13x11 tile grid, then a signed short count, then that many short offsets.
     * Offsets 0 to 8 point into map.bin, one per pass. From 9 on, they point into the text file.
     */
    private void loadSkipTable() {
        try {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/skip.bin"));
            for (int i = 0; i < skipTable.length; i++) {
                for (int j = 0; j < skipTable[0].length; j++) {
                    skipTable[i][j] = in.readByte();
                }
            }

            short lens = in.readShort();
            System.out.println("skip length == " + lens);
            passPos = new int[lens];
            for (int i = 0; i < lens; i++) {
                passPos[i] = in.readShort();
            }
           
            in.close();
        } catch (Exception e) {
            System.out.println("dataskip read error1");
        }
    }

    void loadImages() {
        try {
            for (int i = 0; i<= 7; i++) {
                img[i] = Image.createImage(( "/" + i + ".png"));
                
            }
        } catch (IOException e) {

        }
    }

    /**
     * The text file is read as two-byte chars. The first two bytes are skipped. Each string ends
     * at '\r' or '$', and the two bytes after the terminator are skipped as well. The read order
     * labels, mainWords, subWords must match the file.
     */
    void loadMainwords() {

        InputStream is = getClass().getResourceAsStream("/w");
        DataInputStream in = new DataInputStream(is);
        try {

            in.skip(2);
            char c;

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < labels.length; i++) {
                sb.delete(0, sb.length());
                // If the file runs out before a terminator, readChar throws an EOFException, which
                // the catch below handles.
                while ((c = in.readChar()) != '\r' && c != '$') {
                    sb.append(c);
                }
                in.skip(2);
                labels[i] = sb.toString();
            }

            for (int i = 0; i < mainWords.length; i++) {
                sb.delete(0, sb.length());
                while ((c = in.readChar()) != '\r' && c != '$') {
                    sb.append(c);
                }
                in.skip(2);
                mainWords[i] = sb.toString();
            }
            for (int i = 0; i < subWords.length; i++) {
                sb.delete(0, sb.length());
                while ((c = in.readChar()) != '\r' && c != '$') {
                    sb.append(c);
                }
                in.skip(2);
                subWords[i] = sb.toString();
            }

            in.close();
        } catch (IOException e) {
        	e.printStackTrace();
            System.out.println("error in initMainwords");
        }

    }

    /**
     * Text id 0 reads from passPos[9]. The first char at that offset is stored as the text style
     * and is not part of the text.
     */
    void loadWordsBin(short wordid) {

        InputStream is = getClass().getResourceAsStream("/w");
        DataInputStream in = new DataInputStream(is);
        int offset =0;
        int center = 0;
        // The tip is hidden each time new text is loaded.
        tipShow=false;
        
        // text entries start at offset table slot 9
        offset=passPos[wordid + 9];
        
        System.out.println("wordid = "+wordid);
        
        try {

            in.skip(offset);
            cStyle = in.readChar();
            words.delete(0, words.length());
            char c;
            while ((c = in.readChar()) != '\r' && c != '$') {
                words.append(c);
            }
            in.close();
        } catch (IOException e) {
        	e.printStackTrace();
            System.out.println("error in readwords :" + wordid);
        }
        
        
    }

    /**
     * The pass id must be 0 to 8, because it indexes doorGroup and the first nine passPos entries.
     */
    void loadPass(int passid, boolean newgame) {
        
        // This call runs before any pass state below is reset or overwritten.
        saveOnlyExitData();

        // Images are released per pass range. Passes 0-2 keep 11-14, passes 3-5 keep 15-19, and
        // passes 6-8 keep 20-25. img[10] is kept only on passes 2, 5 and 8.
        if (passid <= 2) {
            for (int i = 15; i < 26; i++) {
                if (img[i] != null) {
                    img[i] = null;
                }
            }
            if (passid != 2 && img[10] != null) {
                img[10] = null;
            }

        } else if (passid <= 5) {
            for (int i = 11; i <= 14; i++) {
                if (img[i] != null) {
                    img[i] = null;
                }
            }
            for (int i = 20; i < 26; i++) {
                if (img[i] != null) {
                    img[i] = null;
                }
            }
            if (passid != 5 && img[10] != null) {
                img[10] = null;
            }

        } else {
            for (int i = 11; i < 20; i++) {
                if (img[i] != null) {
                    img[i] = null;
                }
            }
            if (passid != 8 && img[10] != null) {
                img[10] = null;
            }
        }
        vStamps.removeAllElements();

        currentPass = (byte) passid;
        
        // Everything from the previous pass is cleared first. A section missing from map.bin then
        // leaves its array null rather than holding stale data.
        tippedImage = null;
        background = null;
        map = null;
        wallMap = null;
        bgMap = null;
        triggerIndex = -1;
        leader = null;
        devices = null;
        triggerBtns = null;
        monsters = null;
        tool = null;
        boss = null;
        actor.next = null;
        monsterIndex = -1;
        hurtNum = -1;
        focusIndex = -1;
        bossLive = false;
        score = 0;
        isCall = false;
        dialogState = 0;
        shakeCount = 72;
        shakeTotal = shakeCount;

        try {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/map.bin"));

            int offset = passPos[passid];
            in.skip(offset);

            // map.bin at the pass offset holds a 23x22 background layer, then a 23x22 object
            // layer, then four sections. Each section starts with an unsigned byte count from 0 to
            // 255.
            background = new byte[23][22];

            map = new byte[23][22];
            for (int i = 0; i < background.length; i++) {
                for (int j = 0; j < background[0].length; j++) {
                    background[i][j] = in.readByte();
                }
            }

            // object layer: 100 marks the start cell, 50 the tool
            for (byte i = 0; i < map.length; i++) {
                for (byte j = 0; j < map[0].length; j++) {
                    map[i][j] = in.readByte();
                    if (map[i][j] == 100) {
                        actor.initAction(4, 24);
                        actor.setPosition(16 * j + 8, 16 * i + 8);
                        startPos[0] = i;
                        startPos[1] = j;
                    }
                    if (map[i][j] == 50) {

                        tool = new Actor(6);
                        tool.initAction(2, 7);
                        tool.setPosition(16 * j + 8, 16 * i + 8);
                    }
                }
            }

            int count = in.readUnsignedByte();
            if (count > 0) {
                wallMap = new byte[count][7];
                for (int i = 0; i < count; i++) {

                    for (int j = 0; j < wallMap[0].length; j++) {
                        wallMap[i][j] = in.readByte();
                    }
                }

            }
            count = in.readUnsignedByte();
            if (count > 0) {
                bgMap = new byte[count][7];
                for (int i = 0; i < count; i++) {
                    // Only the first three bytes of each bgMap row come from the file. The other
                    // four stay 0.
                    for (int j = 0; j < 3; j++) {
                        bgMap[i][j] = in.readByte();
                    }
                    
                }

            }
            count = in.readUnsignedByte();
            if (count > 0) {
                devices = new byte[count][5];
                leader = new Actor[count];
                for (int i = 0; i < count; i++) {

                    // Four bytes are read per device: actor type, direction, tile row and tile
                    // column. The fifth stays 0. A direction of 2 gives action 4*2+3 = 11.
                    for (int j = 0; j < 4; j++) {
                        devices[i][j] = in.readByte();
                    }
                    leader[i] = new Actor(devices[i][0]);
                    leader[i].initAction(2, 4 * devices[i][1] + 3);

                    int y = devices[i][2] * 16 + 8;
                    int x = devices[i][3] * 16 + 8;
                    leader[i].setPosition(x, y);
                }

            }
            count = in.readUnsignedByte();
            if (count > 0) {
                triggerBtns = new byte[count][8];
                for (int i = 0; i < count; i++) {

                    for (int j = 0; j < triggerBtns[0].length; j++) {
                        triggerBtns[i][j] = in.readByte();
                    }
                }
            }

            // Monsters come from doorGroup, not from map.bin. The count is fixed per pass by the
            // table.
            count = doorGroup[passid].length;
            
            if (count > 0) {

                monsters = new Actor[count];

                for (int i = 0; i < count; i++) {
                    switch (doorGroup[passid][i][0]) {
                    case 0:
                        monsters[i] = new Actor(5);
                        break;
                    case 1:
                        monsters[i] = new Actor(14);
                        break;

                    case 2:
                    case 3:
                        monsters[i] = new Actor(15);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        monsters[i] = new Actor(9);
                        break;
                    case 7:
                        monsters[i] = new Actor(12);
                        break;
                    default:
                        break;
                    }
                    monsters[i].initAction(4, doorGroup[passid][i][2]);
                    // frameCount is set from actionIndex, which is only valid after initAction.
                    monsters[i].frameCount = monsters[i].actionIndex;
                    int y = doorGroup[passid][i][4] * 16 + 8;
                    int x = doorGroup[passid][i][5] * 16 + 8;
                    monsters[i].setPosition(x, y);
                    
                    // This runs after the position is set, so the first update sees the monster's
                    // final place.
                    updateActor(i, true);
                }

            }
            

            // Props are placed at 16 * tile plus a pixel offset, not at the tile centre.
            int count2 = initActors.length;
            for (int i = 0; i < count2; i++) {
                if (initActors[i][0] == passid) {
                    Actor view = new Actor(initActors[i][1]);
                    view.initAction(4, initActors[i][2]);
                    view.setPosition(16 * initActors[i][4]
                            + initActors[i][5], 16 * initActors[i][3]
                            + initActors[i][6]);
                    vStamps.addElement(view);
                }
            }
            

            in.close();
        } catch (Exception e) {
            System.out.println("load pass error");
        }

        drawMap(passid, actor.x, actor.y);

        // The opening text (id 4) is shown only on a new game.
        if (newgame) {
            startWords(4);
        }
    }
    
}
