import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Whole game screen: paint draws whatever the static state selects and key events become per-index
 * press records. All coordinates assume a 176x208 screen.
 */
public class GameCanvas extends FullCanvas implements Runnable{

    /* 系统主状态 */
    private static byte state        = 0;//系统总状态
    private static byte dialogState  = 0;//绘图时的对话框状态

    /* 系统辅助变量 */
    private static byte cursor     = 0;//菜单中使用的光标
    private static int  frame        = 0;//控制动画过程的计数器
    private static boolean musicEnabled = true;//声音开关

    /* 按键处理状态 */
    private static boolean running = false;
    private static byte[]  keyState = new byte[14];//按键状态
    private static byte[]  keyTimer = new byte[14];//按键的持续状态
    private static byte    idleTicks = 0;//按下按键后的帧数，用于双击识别

    /* 键入处理状态 */
    private static int     lastKey  = -1; // 上一次按的键
    private static int     charIndex  = -1; // 双击时识别出的按键索引

    /* 音乐系统 */
    private static byte volume          = 50;//音量

    /* 绘图资源 */
    private static Font          font           = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String[]      mainMenuItems  = {"游戏开始", "选择关卡", "游戏帮助", "游戏选项", "关于游戏", "退出游戏"};
    private static String[]      pauseMenuItems = {"返回游戏", "系统菜单", "退出游戏"};
    private static String[]      labels         = new String[3];
    /**
     * Sixteen intro particles: 0..11 in the upper 84 px, 12..15 lower.
     */
    private static int[]         
    		counters       = new int[16],     //开场粒子X坐标
    		spriteY        = new int[16];     //开场粒子Y坐标
    private static int fadeStep         = 0;  //过场与载入的进度步数

    private static Image[]       images      = new Image[26];//界面图像资源
    private static Image[] 		backgrounds = null;//开场背景图像
    private static Image 		backBuffer  = null;//背景图像
    private static char        	inputChar;
    private static StringBuffer dialogText = new StringBuffer();
    private static String[]    	messages = new String[3];
    private static String[]    	caption = new String[2];
    static AnimationData[] sprites = null;
    private static Sprite player = null; //玩家角色
    private static Sprite[] followers = null;
    private static Sprite[] enemies = null; //敌方角色
    private static Sprite boss = null; //Boss

    private static int targetIndex = 0;
    private static int baseY = 72;
    private static int counter = 0;

    /*警告*/
    private static boolean alerted = false;
    
    /**
     * 13 rows by 11 columns of 16 px tiles cover the 208x176 screen.
     */
    private static byte[][] collision = new byte[13][11];
    /* 关卡 */
    private static boolean flags[] = new boolean[9];//关卡状态标志
    private static int level = 0;

    private static byte[][] collisionMap;//场景中的动画对象数据

    private static byte[][] grid; // 场景元素数据
    /* 场景 */
    private static int cursorRow;
    private static int cursorCol;
    private static int scrollX;
    private static int scrollY;
    /**
     * Row index into grid.
     */
    private static int activeItem = -1; //当前持有物(-1表示未持有)
    private static byte[][] levelSpawns;

    public void paint(Graphics g) {
        // 裁剪有效剪切区域
        g.setClip(0, 0, 176, 208);
        g.setFont(font);

    /* 任务调度器 主流程 */
        switch (state) {
        case 1:
            // Only frames up to 1, 11 and 21 clear and draw a backdrop; other frames below 31
            // paint nothing here.
            if (frame <= 1){
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(backgrounds[0], 88, 104, Graphics.HCENTER|Graphics.VCENTER);
            } else {

                if (frame == 11){
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(backgrounds[1], 88, 104, Graphics.HCENTER|Graphics.VCENTER);

                } else if (frame == 21){
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(backgrounds[3], 88, 104, Graphics.HCENTER|Graphics.VCENTER);
                    /* 随机初始化粒子坐标 */
                    int len = 84;
                    for (int i = 0; i < 12; ++i){

                        counters[i] = (short)random(0, 176);
                        spriteY[i] = (short)random(0, len);
                    }
                    for (int i = 12; i < 16; ++i){
                        /* 第二组位置低一些，不符合时重新取值 */
                        counters[i] = (short)random(0, 176);
                        spriteY[i] = (short)random(0, len * 2);
                        // i-- retries the same slot until its y is at least 104, so the last four
                        // particles sit below the first twelve.
                        if (spriteY[i] < 104){
                            i--;
                        }
                    }
                    fadeStep = 0;

                } else if (frame > 30 && frame <40){
                    paintScene(g);
                } else if (frame > 40){

                    /* 开场结束，进入载入 */
                    state = 2;
                    // state changes inside paint, so the loading screen first appears on the next
                    // repaint, with the bar restarted from zero.
                    fadeStep = 0;
                }
            }
            break; //开场动画

        case 2:
            {
                final int deltaY = 40;
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                g.drawString("载入中...", 88, 104, Graphics.HCENTER|Graphics.TOP);
                g.setColor(0xE4DC04);
                g.drawRoundRect(37, 208 - deltaY, 101, 6, 2, 2);

                // Each step is a 2 px bar on a 3 px pitch from x 39, so 33 steps fill the 101 px
                // frame, the last ending at x 137. Red 0xFA - 7i and green 0x96 + 3i stay within
                // 0..255 only up to i = 35, so fadeStep must not exceed 36 or setColor throws.
                for (int i = 0; i < fadeStep; ++i){
                    g.setColor(0xFA - i*7, 0x96 + i*3, i*3);
                    g.fillRect(39 + 3* i, 208 - deltaY+2, 2, 3);
                }

                break; // 载入进度条
            }

        case 3:
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            g.drawImage(images[2], 88, 203, Graphics.HCENTER|Graphics.BOTTOM);
            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP);
            sprites[1].drawParts(g, 70, 120, 16+frame%2);
            sprites[1].drawParts(g, 115, 110, 16+frame%2);
            // 17 - frame%2 runs opposite to 16 + frame%2, so this figure alternates out of phase
            // with the others.
            sprites[1].drawParts(g, 130, 95, 17-frame%2);
            sprites[1].drawParts(g, 120, 70, 16+frame%2);
            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("是否打开音乐", 88, 85, Graphics.HCENTER|Graphics.TOP);
            g.drawString("打开", 2, 207, Graphics.LEFT|Graphics.BOTTOM);
            g.drawString("关闭", 174, 207, Graphics.RIGHT|Graphics.BOTTOM);
            break;
        case 4:
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            g.drawImage(images[2], 88, 203, Graphics.HCENTER|Graphics.BOTTOM);
            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP);
            sprites[1].drawParts(g, 70, 120, 16+frame%2);
            sprites[1].drawParts(g, 115, 110, 16+frame%2);
            sprites[1].drawParts(g, 130, 95, 17-frame%2);
            sprites[1].drawParts(g, 120, 70, 16+frame%2);
            // Hidden every third frame, so the prompt blinks.
            if (frame % 3 != 0){
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                g.drawString("按任意键开始", 88, 85, Graphics.HCENTER|Graphics.TOP);
            }
            break;

        case 5:
            switch (level){
            case 0:
            case 3:
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // The shrinking panel is continuous with the fixed one: step 0 gives y 5, height
                // 198, step 4 gives y 45, height 118, and step 5 is the 55/98 panel below.
                if (fadeStep < 5){
                    drawPanel(g, -5, 5 + fadeStep*10, 190, 198 - 20*fadeStep, 0xFFFFFF, true, false);
                } else if (fadeStep == 5){
                    drawPanel(g, -5, 55, 190, 98, 0xFFFFFF, true, false);
                    // messages[level / 3] maps levels 0, 3, 6 to entries 0, 1, 2; caption holds
                    // only two entries, which is why level 6 stops at this page.
                    drawText(g, messages[level / 3], 2, 60, 172, 88, 0);
                } else if (level != 6){
                    //头像与说明文字
                    drawPanel(g, 0, 50, 40, 40, 0x000000, true, false);
                    g.setClip(4, 54, 32, 32);
                    g.drawImage(images[4], 4, 54, 0);
                    drawPanel(g, 0, 90, 176, 70, 0xFFFFFF, true, false);
                    drawText(g, caption[level / 3], 5, 95, 166, 60, 0);
                }
                return;
            default:
                // Every path of this inner switch returns; a break instead would fall through into
                // the main menu drawing of case 6.
                return;
            }

        case 6:
            /* 画背景图 */

            g.drawImage(backBuffer, scrollX, scrollY, 0);

            /* 画菜单 */
            drawPanel(g, 45, 75, 86, 120, 0xFFFFFF, true, true);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x6030);
            for (byte i = 0; i < mainMenuItems.length; ++i){
                if (i != cursor){
                    // Multiplying before dividing spreads six rows at y 84, 102, 120, 139, 157,
                    // 175.
                    g.drawString(mainMenuItems[i], 88, 84 + (110*i)/mainMenuItems.length, Graphics.HCENTER| Graphics.TOP);
                }
            }
            // The selected item is drawn last, outlined, on its own row; cursor must lie within
            // 0..5 here.
            drawOutlinedText(g, mainMenuItems[cursor], 88, 84 +(110*cursor)/mainMenuItems.length, 0x5030B8, 0xC69C10, Graphics.HCENTER| Graphics.TOP);

            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP );
            break;

        case 7:
            {
                drawPanel(g, 0, 0, 176, 208, 0x0, true, false);
                StringBuffer sb = new StringBuffer();
                sb.delete(0, sb.length()).append(labels[0]).append(labels[1]).append(labels[2]);
                drawTextPage(g, sb.toString(), 8, 10, 160, 188, 0xFFFFFF, false);
                sb = null;
                break; // 游戏帮助
            }
        case 8:
            drawPanel(g, 0, 0, 176, 208, 0x0, true, false);
            drawTextPage(g, labels[2], 10, 10, 156, 188, 0xFFFFFF, false);
            break;

        case 9:
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xFAE389);
                // cursor 0 highlights the sound line at y 38, 1 the volume line at y 63.
                g.fillRect(30, 38+25*cursor, 116, 30);
                g.setColor(0);
                if (musicEnabled) {
                    g.drawString("声音： 开", 88, 45, Graphics.HCENTER|Graphics.TOP);
                } else {
                    g.drawString("声音： 关", 88, 45, Graphics.HCENTER|Graphics.TOP);
                }
                g.drawString("音量", 88, 75, Graphics.HCENTER|Graphics.TOP);

                // volume 50 gives 4 grey bars, 100 fills all 9, 10 or less none. Bars stand 10 px
                // apart, each 5 px taller, all ending at y 175.
                byte vol = (byte)(volume/10-1);
                for (int i = 0; i < 9; ++i){
                    int volCol = 0xFFFFFF;
                    if (vol > 0) {
                        volCol = 0x8E8E8E;
                        vol--;
                    }
                    g.setColor(volCol);
                    g.fillRect(43+10*i, 160-5*i, 10, 15+5*i);
                    g.setColor(0x0);
                    g.drawRoundRect(43+10*i+2, 160-5*i+2, 5, 15+5*i-5, 1, 1);

                }

                break; // 游戏选项
            }

        case 10:
            /* 画背景图 */
            g.drawImage(backBuffer, scrollX, scrollY, 0);

            /* 画菜单 */
            drawPanel(g, 45, 75, 86, 120, 0xFFFFFF, true, true);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x6030);
            for (int i = 0; i < pauseMenuItems.length; ++i){
                if (i != cursor){
                    g.drawString(pauseMenuItems[i], 88, 95 + (110*i)/pauseMenuItems.length, Graphics.HCENTER| Graphics.TOP);
                }
            }
            // Same layout for three entries: y 95, 131, 168.
            drawOutlinedText(g, pauseMenuItems[cursor], 88, 95 +(110*cursor)/pauseMenuItems.length, 0x5030B8, 0xC69C10, Graphics.HCENTER| Graphics.TOP);
            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP );

            break; // 游戏菜单

        case 20:
            {
                g.drawImage(backBuffer, scrollX, scrollY, 0);
                // Pixel origin of the view in map space; every map item subtracts it. Tiles are 16
                // px.
                final int screenX = cursorCol*16 - scrollX;
                final int screenY = cursorRow*16 - scrollY;

                //绘制元素Part1
                for (int i = 0; grid != null && i < grid.length; ++i){
                    if (grid[i][6] == 0 || (grid[i][0] == 2 && grid[i][5] > 0)){
                        // Grid rows hold [1] tile row, [2] tile column, [3]/[4] pixel offsets x/y;
                        // collisionMap below uses [2]/[3] for row/column and [4]/[5] for offsets,
                        // so the two layouts differ by one column.
                        final int tx = grid[i][2]*16 + grid[i][3] - screenX;
                        final int ty = grid[i][1]*16 + grid[i][4] - screenY;

                        sprites[4].drawRegion(g, tx, ty, grid[i][0], (byte) 0);
                    }
                }

                //绘制攻击范围
                if ((level >= 3 && level <= 5) || (boss != null)){
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x390101);
                    // enemies must be non-null whenever levels 3..5 are played or a boss exists.
                    // Only enemies at part 9 show a range, an ellipse offset by extra[6],[7] and
                    // sized extra[8],[9].
                    for (int i = 0; i < enemies.length; ++i){
                        if (enemies[i].partIndex == 9){
                            final int ox = enemies[i].x + enemies[i].extra[6];
                            final int oy = enemies[i].y + enemies[i].extra[7];
                            g.fillArc(ox-screenX, oy-screenY, enemies[i].extra[8], enemies[i].extra[9], 0, 360);
                        }

                    }

                    if (boss != null){
                        final int ox = boss.x + boss.extra[6];
                        final int oy = boss.y + boss.extra[7];
                        g.fillArc(ox-screenX, oy-screenY, boss.extra[8], boss.extra[9], 0, 360);
                    }
                }

                drawScene(g);

                // 绘制第一个标记为2的元素，在地形之上
                for (int i = 0; grid != null && i < grid.length; ++i){
                    if (grid[i][6] == 2){
                        final int tx = grid[i][2]*16 + grid[i][3] - screenX;
                        final int ty = grid[i][1]*16 + grid[i][4] - screenY;
                        sprites[4].drawRegion(g, tx, ty, grid[i][0], (byte) 0);
                        break;
                    }
                }

                //绘制NPC和怪
                for (int i = 0; i < collisionMap.length; ++i){
                    if (collisionMap[i][6] == 1){
                        final int tx = collisionMap[i][3]*16 + collisionMap[i][4] - screenX;
                        final int ty = collisionMap[i][2]*16 + collisionMap[i][5] - screenY;
                        sprites[collisionMap[i][0]].drawRegion(g, tx, ty, collisionMap[i][1], (byte) 0);
                    }
                }
                //绘制Boss本体
                if ((null != boss) && (level == 8)){
                    boss.paint(g, screenX, screenY);
                }
                g.setClip(0, 0, 176, 208);
                /* 界面信息：左上角状态条和持有物 */
                g.drawImage(images[7], 1, 0, 0);
                g.setColor(0xFFFDEA);
                g.drawRect(5+20, 2, baseY/2+3, 9);
                if (counter <= 72){
                    // Up to 72 the bar grows 1 px per 2 units, filling the 36 px inside the frame
                    // of width baseY/2+3.
                    g.setClip(26, 2, counter/2, 10);
                    g.drawImage(images[6], 26, 4, 0);
                } else {
                    g.drawImage(images[6], 26, 4, 0);
                    // Past 72 the base image is drawn in full and every 12 counter units add a 6
                    // px segment from x 62, copied from image columns 30..35 (drawn at 32+6p,
                    // clipped at 62+6p); the remainder adds 1 px per 2 units. Counter 100:
                    // segments at 62 and 68, then 2 px at 74.
                    final int w = (counter-72)/12;
                    int p = 0;
                    for (p = 0; p < w; ++p){
                        g.setClip(62+6*p, 2, 6, 10);
                        g.drawImage(images[6], 32+6*p, 4, 0);
                    }
                    p = ((counter-72)/2)%6;
                    if (p > 0){
                        g.setClip(62+6*(w), 2, p, 10);
                        g.drawImage(images[6], 32+6*w, 4, 0);
                    }
                }

                if (activeItem >= 0){
                    sprites[4].drawRegion(g, 4, 2, grid[activeItem][0], (byte) 0);
                }

                /* 界面信息：文本窗 */
                switch (dialogState){
                case 1:
                    {
                        final int top = 168;
                        final int hgt = 208 - top;
                        drawPanel(g, 0, top, 176, hgt, 0xFFFFFF, true, false);
                        g.setClip(4, top+4, 32, 32);

                        // 根据说话者选择头像
                        int pg = 0;
                        if (inputChar == 'M')       pg = 1;
                        else if (inputChar == 'N')  pg = 2;
                        else if (inputChar == 'T')  pg = 3;
                        else if (inputChar == 'S')  pg = 4;

                        // images[4] is a sheet of 32 px portraits, three per row; shifting the
                        // sheet inside the 32x32 clip picks one. 'S' gives pg 4, column 1 row 1,
                        // so the sheet is drawn at (-28, 140).
                        g.drawImage(images[4], 4 -32*(pg%3), top+4 -(pg/3)*32, 0);
                        drawTextPage(g, dialogText.toString(), 40, 172, 126, hgt - 10, 0, false);
                        break;
                    }

                case 2:
                    {
                        final int h2 = 45;
                        drawPanel(g, 5, 40, 166, h2, 0xFFFFFF, true, false);
                        drawTextPage(g, dialogText.toString(), 10, 45, 156, h2 - 9, 0, false);
                        break;
                    }

                default:
                    break;
                }

                if (alerted){
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    g.drawRect(0, 0, 175, 207);
                    g.drawRect(1, 1, 174, 206);
                    // Cleared right after drawing, so the double border shows for a single paint
                    // each time it is set.
                    alerted = false;
                }

                break; // 关卡场景
            }

        case 21:
            {
                g.drawImage(backBuffer, scrollX, scrollY, 0);
                if (player.frameIndex == 32){
                    final int Sx = cursorCol*16 - scrollX;
                    final int Sy = cursorRow*16 - scrollY;
                    player.paint(g, Sx, Sy);
                    break;
                }
                if (level == 9){
                    drawPanel(g, 35, 20, 106, 158, 0xFFFFFF, true, true);
                    // Clip band and image move together by frame%3, so the same image rows 26..50
                    // show while the band shakes.
                    g.setClip(0, 60 + frame%3, 176, 25);
                    g.drawImage(images[3], 88 + random(-2, 2), 34 + frame%3, Graphics.HCENTER | Graphics.TOP);
                    sprites[3].drawParts(g, 50, 148, 3);
                    sprites[3].drawParts(g, 40, 168, 7);
                    sprites[3].drawParts(g, 50, 188, 11);
                    sprites[13].drawParts(g, 80, 143, 3);
                    sprites[13].drawParts(g, 80, 168, 7);
                    sprites[13].drawParts(g, 80, 193, 11);
                    sprites[8].drawParts(g, 110, 148, 3);
                    sprites[8].drawParts(g, 120, 168, 7);
                    sprites[8].drawParts(g, 110, 188, 11);

                    sprites[1].drawParts(g, 85 + random(-2, 3), 135 - fadeStep*3 + random(-3, 3), 16 + frame%2);
                    break;
                }
                drawPanel(g, 35, 20, 106, 158, 0xFFFFFF, true, true);
                g.setClip(0, 60 + frame%3, 176, 25);
                g.drawImage(images[3], 88 + random(-2, 2), 34 + frame%3, Graphics.HCENTER | Graphics.TOP);

                // 按章节选择人物动画组
                int figs = 3;
                // Chapter level/3 selects figure set 3, 8 or 13; level 4, for example, uses set 8
                // with parts 6 and 15.
                if (level/3 == 1){
                    figs = 8;
                } else if (level/3 == 2){
                    figs = 13;
                }
                sprites[figs].drawParts(g, 82, 163, 4*(level%3)+2);
                sprites[0].drawRegion(g, 74, 140, 34, (byte) 0);
                sprites[figs].drawParts(g, 82, 163, 13+level%3*2);
                sprites[1].drawParts(g, 85 + random(-2, 3), 135 - fadeStep*3 + random(-3, 3), 16 + frame%2);
                break;
            }

        case 22:
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            if (targetIndex >= 0){
                if (player.partner.partIndex == 9 && player.partner.mode == 4 && player.partner.frameIndex == 21){
                    player.partner.paint(g, cursorCol*16 - scrollX, cursorRow*16 - scrollY);
                    break;
                }
                // Drawn on even frames only, so the player blinks.
                if (frame%2 == 0){
                    player.paint(g, cursorCol*16 - scrollX, cursorRow*16 - scrollY);
                }
                break;
            }
            g.setColor(0x8E8E8E);
            g.fillRect(35, 20, 106, 158);
            g.setClip(0, 60, 176, 26);
            g.drawImage(images[3], 88, 60, Graphics.HCENTER | Graphics.TOP);
            if (level <= 2){
                sprites[0].drawRegion(g, 35 + fadeStep - 50, 146 + frame/2%2, 40, (byte) 0);
                sprites[5].drawRegion(g, 35 + fadeStep - 60, 136, 2 + frame/2%3, (byte) 0);
                sprites[5].drawRegion(g, 35 + fadeStep, 136, 2 + frame/2%3, (byte) 0);
            } else if (level <= 5){
                int rise = 0;
                // rise climbs 0..49 and drops to 0 for two frames, while lineRise holds 50 on
                // those two frames.
                if (frame%52 < 50){
                    rise = frame%52;
                }
                sprites[0].drawParts(g, 88, 168 - rise, 22);
                sprites[9].drawParts(g, 87, 168 - rise, 21);
                sprites[7].drawRegion(g, 72, 20, 6, (byte) 0);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                int lineRise = 50;
                if (frame%52 < 50){
                    lineRise = frame%52;
                }
                g.drawLine(88, 20, 88, 130 - lineRise);
                sprites[9].drawParts(g, 88, 145 - lineRise, 38 + frame%3);
            } else {
                sprites[0].drawRegion(g, 35 + fadeStep - 50, 146 + frame/2%2, 40, (byte) 0);
                sprites[14].drawRegion(g, 35 + fadeStep - 60, 130, 2 + frame/2%3, (byte) 0);
                sprites[14].drawRegion(g, 35 + fadeStep, 130, 2 + frame/2%3, (byte) 0);
            }
            // 画对话框主体
            g.setClip(0, 0, 35, 208);
            // Repainting the background over the strips left and right of the panel hides sprites
            // that start at x 35 + fadeStep - 60 until they slide into it.
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            g.setClip(141, 0, 35, 208);
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            drawPanel(g, 35, 20, 106, 158, 0xFF00, false, true);

            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("继续此关", 1, 207, Graphics.LEFT|Graphics.BOTTOM);
            g.drawString("返回菜单", 175, 207, Graphics.RIGHT|Graphics.BOTTOM);
            break; // 对话窗

        case 25:

            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("按右软键返回", 88, 100, Graphics.HCENTER|Graphics.TOP);
            break;
        case 26:
            {
                // 关卡选项
                g.drawImage(backBuffer, scrollX, scrollY, 0);
                drawPanel(g, 45, 75, 86, 120, 0xFFFFFF, true, true);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x715326);
                int i = 0;
                // A chapter is coloured only if every level before it is unlocked; from the first
                // locked level on, all labels are grey.
                for (; i < 3 && flags[i]; ++i){
                    drawCharacterLabel(g, i, false);
                }
                if (i == 3){
                    g.setColor(0x506888);
                    for (; i < 6 && flags[i]; ++i){
                        drawCharacterLabel(g, i, false);
                    }
                    if (i == 6){
                        g.setColor(0xAFB8A2);
                        for (; i < 9 && flags[i]; ++i){
                            drawCharacterLabel(g, i, false);
                        }
                    }
                }
                if (i < 9){
                    g.setColor(0xB4B4B4);
                    for (; i < 9; ++i){
                        drawCharacterLabel(g, i, false);
                    }
                }

                // Redraws the current entry highlighted over its plain label.
                drawCharacterLabel(g, cursor, true);

                g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP );
                break;
            }

        default:
        	break;
        }
    }

    public void keyPressed(int keyCode) {
        int keyIndex = -1;

        charIndex = -1;

        // 键码映射为按键索引：0-9数字键，10星号，11井号，12/13软键；方向键和确认键与数字键2/4/6/8/5共用索引
        switch (keyCode){
        case (-7):
            keyIndex = 13;
            break;
        case (-6):
            keyIndex = 12;
            break;
        case (-5):
        case (53):
            keyIndex = 5;
            break;
        case (-4):
        case (54):
            keyIndex = 6;
            break;
        case (-3):
        case (52):
            keyIndex = 4;
            break;
        case (-2):
        case (56):
            keyIndex = 8;
            break;
        case (-1):
        case (50):
            keyIndex = 2;
            break;
        case (35):
            keyIndex = 11;
            break;
        case (42):
            keyIndex = 10;
            break;
        case (48):
            keyIndex = 0;
            break;
        case (49):
            keyIndex = 1;
            break;
        case (51):
            keyIndex = 3;
            break;
        case (55):
            keyIndex = 7;
            break;
        case (57):
            keyIndex = 9;
            break;
        default:
            break;
        }

        if (keyIndex > -1){

                // The same key again while idleTicks < 4 counts as a double press. lastKey returns
                // to -1 so a third press starts a new pair rather than another double; charIndex
                // was cleared above so it reflects only this press.
                if (keyIndex == lastKey && idleTicks < 4){

                    // 发生有效双击，记下按键并初始化lastKey
                    charIndex = keyIndex;
                    lastKey   = -1;
                } else {

                    // 记下本次下键事件
                    lastKey  = keyIndex;
                    idleTicks = 0;
                }
            keyState[keyIndex] = 1;
            keyTimer[keyIndex] = 2;
        }
        
    }

    public void keyReleased(int keyCode) {
        int keyIndex = -1;
        // This mapping must stay identical to the one in keyPressed, or a release would land on a
        // different index than its press. Unmapped codes are ignored.
        switch (keyCode){
        case (-7):
            keyIndex = 13;
            break;
        case (-6):
            keyIndex = 12;
            break;
        case (-5):
        case (53):
            keyIndex = 5;
            break;
        case (-4):
        case (54):
            keyIndex = 6;
            break;
        case (-3):
        case (52):
            keyIndex = 4;
            break;
        case (-2):
        case (56):
            keyIndex = 8;
            break;
        case (-1):
        case (50):
            keyIndex = 2;
            break;
        case (35):
            keyIndex = 11;
            break;
        case (42):
            keyIndex = 10;
            break;
        case (48):
            keyIndex = 0;
            break;
        case (49):
            keyIndex = 1;
            break;
        case (51):
            keyIndex = 3;
            break;
        case (55):
            keyIndex = 7;
            break;
        case (57):
            keyIndex = 9;
            break;
        default:
            break;
        }
        

        if (keyIndex > -1){
            // If the press is still recorded as 1, the state is kept and only the timer becomes
            // -1, so the release does not overwrite the pending press; otherwise the key is marked
            // released.
            if (keyState[keyIndex] == 1){
                keyTimer[keyIndex] = -1;
            } else {
                keyState[keyIndex] = -1;
                keyTimer[keyIndex] = 0;
            }
        }
    }
}
