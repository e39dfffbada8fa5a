import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the formats MineCanvas and BombLevel
 * read: res.png (texts, sprite table, shared part lists, object types, screen size and key map,
 * sprite sets and levels), resimg.png (the image records) and the sounds. Run it from the
 * project root with: java tools/MakeResources.java
 *
 * The art and sounds are plain placeholders: every image is one flat colour, and the sounds are
 * silent.
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";

    // ---- images: one flat colour each, {width, height, rgb} ----
    static final int LOGO = 0, UI = 1, GROUND = 2, ROCK = 3, TREE = 4, ENEMY = 5, VILLAGER = 6, BOMB = 7,
            CURSOR = 8, BLAST = 9, DECOY = 10, SNIPER = 11, SWITCH = 12, MARK = 13, FACE = 14, VEHICLE = 15;
    static final int[][] IMAGES = {
        {96, 48, 0xE0A030}, {16, 16, 0x804000}, {24, 24, 0x60A040}, {24, 24, 0x707070},
        {24, 24, 0x206020}, {16, 20, 0xC03030}, {16, 20, 0x3060D0}, {12, 12, 0x202020},
        {24, 24, 0xFFFF00}, {24, 24, 0xFF8000}, {12, 12, 0xFFFFFF}, {16, 20, 0x9040C0},
        {12, 12, 0x00C0C0}, {24, 24, 0xFF0000}, {24, 24, 0xD0B090}, {24, 16, 0x505080},
    };

    // ---- texts, by the index the code reads them at ----
    static final String[] TEXTS = {
        // 0 main menu
        "继续游戏\n新游戏\n设置\n帮助\n关于\n退出",
        // 1 in-game menu
        "重新开始\n关卡目标\n设置\n帮助\n关于\n退出",
        // 2 about
        "地雷战\n版本 1.0\n埋下地雷，守住村子。\n图片和声音都是占位素材。",
        // 3 help; lines starting with # are headings
        "#游戏目标\n在敌人必经的路上埋下地雷，消灭敌军，保护老乡。\n#操作\n方向键或2、4、6、8移动光标。\n5或确认键选择、放置。\n"
            + "*键隐藏或打开道具菜单。\n3或左软键取消。\n右软键打开游戏菜单。\n战斗中按1、3、7、9引爆遥控雷。\n#道具\n"
            + "土雷、石雷、铁雷、擎天、跳雷、延时、诡雷和遥控是八种地雷；小鸡能引开敌人；狙击手守在树上；机关能把几颗地雷连在一起。",
        // 4 status lines: 0 splash countdown, 1 title, 2 no save, 3 level fails to load, 4 unused,
        // 5 save fails
        "载入中 %0\n按5键继续\n没有找到存档，从第一关开始。\n关卡载入失败。\n\n存档失败。",
        // 5 panel labels: line 0 sits over the left soft key, which answers no; line 1 over the
        // right soft key, which answers yes; line 3 is the single continue label
        "否\n是\n\n继续",
        // 6 load prompt
        "读取存档吗？",
        // 7 unused
        "",
        // 8 settings rows, two characters each: the on/off word follows them
        "音效　\n血条　\n跟随　\n地图　",
        // 9 item tips by cursor mode
        "土雷：十字形爆炸，威力小。\n小鸡：引开附近的敌人。\n狙击：放在树上，射击走近的工兵和军官。\n机关：敌人踩上就引爆关联的地雷。\n"
            + "石雷：方形爆炸，威力中等。\n铁雷：大十字形爆炸。\n擎天：菱形爆炸，威力很大。\n跳雷：五乘五的大范围爆炸。\n"
            + "延时：踩中后过一会儿才爆炸。\n诡雷：工兵排雷时爆炸。\n遥控：战斗中按1、3、7、9引爆。",
        // 10 unit menu
        "说明\n回收\n解除关联\n返回",
        // 11 start the round
        "开始战斗吗？",
        // 12 tutorial prompt
        "要先玩教学关吗？",
        // 13 retry
        "任务失败，重试吗？",
        // 14 opening cutscene
        "敌军要来扫荡村子了。\n乡亲们拿起了地雷。\n在路上埋好地雷，守住村子！",
        // 15 ending
        "敌军被打退了，村子保住了。\n谢谢游玩！",
        // 16 quit prompt
        "确定退出吗？",
        // 17 unit menu from level 14 on
        "说明\n回收\n解除关联\n返回",
    };

    // ---- sprite table, shared part lists, object types ----
    static List<int[]> sprites = new ArrayList<>();
    static List<int[]> lists = new ArrayList<>();
    static List<Object[]> types = new ArrayList<>();
    static int groundTile;

    /** A sprite: the top-left w x h region of an image. */
    static int sprite(int image, int w, int h) {
        sprites.add(new int[]{image, w, h});
        return sprites.size() - 1;
    }

    /** One part: a sprite drawn centred at (dx, dy) from the frame's point. */
    static int part(int sprite, int dx, int dy) {
        return sprite << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** A frame of several parts, kept in the shared lists. */
    static int frame(int... parts) {
        lists.add(parts);
        return 0x80000000 | (lists.size() - 1);
    }

    static int[] repeat(int frame, int count) {
        int[] sequence = new int[count];
        java.util.Arrays.fill(sequence, frame);
        return sequence;
    }

    /** An object type: packed flags word and its frame sequences. */
    static int type(int delay, int behaviour, int speed, int hitW, int hitH, int[][] sequences) {
        types.add(new Object[]{delay | behaviour << 4 | speed << 10 | hitW << 16 | hitH << 24, sequences});
        return types.size() - 1;
    }

    static int[][] walker(int sprite, int count) {
        int[][] sequences = new int[count][];
        for (int i = 0; i < count; i++) {
            sequences[i] = repeat(part(sprite, 0, 0), 4);
        }
        return sequences;
    }

    public static void main(String[] args) throws IOException {
        int logo = sprite(LOGO, 96, 48);
        int corner = sprite(UI, 4, 4), edgeH = sprite(UI, 6, 2), edgeV = sprite(UI, 2, 6), dot = sprite(UI, 5, 5);
        int[] digits = new int[10];
        for (int d = 0; d < 10; d++) {
            // flat bars whose height grows with the digit, so counts can be told apart
            digits[d] = sprite(UI, 3, 2 + d);
        }
        groundTile = sprite(GROUND, 24, 24);
        int rock = sprite(ROCK, 24, 24), tree = sprite(TREE, 20, 24);
        int enemy = sprite(ENEMY, 16, 20), villager = sprite(VILLAGER, 16, 20), vehicle = sprite(VEHICLE, 24, 16);
        int bomb = sprite(BOMB, 12, 12), blast = sprite(BLAST, 24, 24), decoy = sprite(DECOY, 12, 12);
        int sniper = sprite(SNIPER, 16, 20), switcher = sprite(SWITCH, 12, 12), face = sprite(FACE, 24, 24);
        int barH = sprite(CURSOR, 24, 2), barV = sprite(CURSOR, 2, 24), square = sprite(CURSOR, 6, 6);
        int redH = sprite(MARK, 24, 2), redV = sprite(MARK, 2, 24), marker = sprite(MARK, 12, 12);
        int bombIcon = sprite(BOMB, 8, 8), decoyIcon = sprite(DECOY, 8, 8), sniperIcon = sprite(SNIPER, 8, 8);
        int switchIcon = sprite(SWITCH, 8, 8);

        // The cursor is drawn 12 px below its cell's centre, so its parts sit 12 px up.
        int[] outline = {part(barH, 0, -23), part(barH, 0, -1), part(barV, -11, -12), part(barV, 11, -12)};
        int[] refused = {part(redH, 0, -23), part(redH, 0, -1), part(redV, -11, -12), part(redV, 11, -12)};
        int[][] cursor = new int[15][];
        int[] icons = {bombIcon, decoyIcon, sniperIcon, switchIcon, bombIcon, bombIcon, bombIcon, bombIcon,
            bombIcon, bombIcon, bombIcon};
        for (int mode = 0; mode <= 10; mode++) {
            int[] parts = java.util.Arrays.copyOf(outline, 5);
            parts[4] = part(icons[mode], 0, -12);
            cursor[mode] = new int[]{frame(parts)};
        }
        cursor[11] = new int[]{frame(outline)};
        cursor[12] = new int[]{frame(refused)};
        cursor[13] = new int[]{part(square, 0, -12)};
        cursor[14] = new int[]{part(marker, 0, -12)};

        // Object types. Sequence counts follow what Unit.setState can select for each type.
        int tCursor = type(2, 0, 0, 0, 0, cursor);
        int tFace = type(0, 0, 0, 0, 0, walker(face, 4));
        int b = part(bomb, 0, 0), x = part(blast, 0, 0);
        int tBomb = type(2, 2, 0, 0, 0, new int[][]{{b}, {b}, {b, b, b, b}, {x, x, x}, {b, b, b, x, x, x}});
        int tDecoy = type(2, 5, 1, 0, 0, walker(decoy, 13));
        int tSniper = type(2, 6, 0, 0, 0, walker(sniper, 4));
        int tSwitch = type(2, 11, 0, 0, 0, walker(switcher, 4));
        int[] walkers = {
            type(2, 1, 2, 2, 2, walker(enemy, 19)), type(2, 3, 2, 2, 2, walker(enemy, 19)),
            type(2, 4, 2, 2, 2, walker(enemy, 19)), type(2, 8, 2, 2, 2, walker(enemy, 19)),
            type(2, 7, 2, 2, 2, walker(enemy, 19)), type(2, 9, 2, 2, 2, walker(villager, 19)),
            type(2, 10, 2, 2, 2, walker(enemy, 19)), type(2, 12, 2, 2, 2, walker(enemy, 19)),
            type(2, 13, 3, 2, 2, walker(vehicle, 19)), type(2, 14, 2, 2, 2, walker(vehicle, 19)),
            type(2, 15, 2, 2, 2, walker(vehicle, 19)),
        };
        // obstacle tiles: type 0 blocks the whole cell
        int tRock = type(0, 0, 0, 0, 0, new int[][]{{part(rock, 0, 0)}});
        int tTree = type(0, 0, 0, 0, 0, new int[][]{{part(tree, 0, 0)}});

        // Sprite sets 0-8 (table 4): image ids, then frames. Set 2 is the UI set.
        List<Object[]> sets = new ArrayList<>();
        int logoFrame = part(logo, 0, 0);
        for (int set = 0; set < 9; set++) {
            sets.add(new Object[]{new short[]{LOGO}, new int[]{logoFrame}});
        }
        int[] edges = {part(corner, 2, 2), part(corner, -2, 2), part(corner, -2, -2), part(corner, 2, -2),
            part(edgeH, 3, 0), part(edgeH, 3, -4), part(edgeV, 0, 3), part(edgeV, -4, 3),
            part(corner, 2, 2), part(corner, -2, 2), part(corner, -2, 2)};
        int[] number = new int[11];
        for (int d = 0; d < 10; d++) {
            number[d] = part(digits[d], 0, 0);
        }
        number[10] = part(dot, 0, 0);
        sets.set(2, new Object[]{new short[]{UI}, new int[]{
            frame(edges),
            frame(part(dot, 0, -4), part(dot, -4, -4), part(dot, 4, -4), part(dot, 0, -4)),
            frame(part(dot, 0, 0), part(dot, 0, 0)),
            frame(number),
            part(dot, 0, 0),
            frame(part(dot, 0, 0), part(dot, 0, 0), part(dot, 0, 0), part(dot, 0, 0), part(dot, 0, 0)),
        }});

        byte[][] levels = new byte[20][];
        for (int index = 0; index < 20; index++) {
            levels[index] = level(index, new byte[]{(byte) tCursor, (byte) tFace, (byte) tBomb, (byte) tDecoy,
                (byte) tSniper, (byte) tSwitch}, walkers, tRock, tTree);
        }

        byte[] resimg = images();
        byte[] header = header(new int[IMAGES.length], new int[sets.size()], new int[levels.length]);
        int[] setOffsets = new int[sets.size()];
        int[] levelOffsets = new int[levels.length];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < sets.size(); i++) {
            setOffsets[i] = header.length + body.size();
            DataOutputStream out = new DataOutputStream(body);
            shorts(out, (short[]) sets.get(i)[0]);
            ints(out, (int[]) sets.get(i)[1]);
        }
        for (int i = 0; i < levels.length; i++) {
            levelOffsets[i] = header.length + body.size();
            body.write(levels[i]);
        }
        try (FileOutputStream file = new FileOutputStream(OUT + "res.png")) {
            file.write(header(imageOffsets, setOffsets, levelOffsets));
            file.write(body.toByteArray());
        }
        try (FileOutputStream file = new FileOutputStream(OUT + "resimg.png")) {
            file.write(resimg);
        }
        write(OUT + "background.mid", midi());
        write(OUT + "peoole.mid", midi());
        write(OUT + "bomb1.wav", wav());
    }

    static int[] imageOffsets = new int[IMAGES.length];

    /** The image records: a 2-byte length, then a PNG of one flat colour. */
    static byte[] images() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < IMAGES.length; i++) {
            BufferedImage image = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < IMAGES[i][1]; y++) {
                for (int x = 0; x < IMAGES[i][0]; x++) {
                    image.setRGB(x, y, IMAGES[i][2]);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            imageOffsets[i] = bytes.size();
            out.writeShort(png.size());
            out.write(png.toByteArray());
        }
        return bytes.toByteArray();
    }

    /** Everything before the sprite sets, in the order the MineCanvas constructor reads it. */
    static byte[] header(int[] images, int[] sets, int[] levels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // six offset tables (0-2 empty), and bit 23 for the extra block
        out.writeInt(6 << 24 | 1 << 23);
        for (int table = 0; table < 3; table++) {
            out.writeShort(0);
        }
        ints(out, images);
        ints(out, sets);
        ints(out, levels);
        out.writeUTF("");
        out.writeShort(TEXTS.length);
        for (String text : TEXTS) {
            out.writeUTF(text);
        }
        // no global event words
        out.writeShort(0);
        out.writeShort(sprites.size());
        for (int[] s : sprites) {
            // image, source x and y (plus 2048), then transform 0, width and height
            out.writeInt(s[0] << 24 | 2048 << 12 | 2048);
            out.writeInt(s[1] << 12 | s[2]);
        }
        out.writeShort(lists.size());
        for (int[] list : lists) {
            ints(out, list);
        }
        out.writeByte(types.size());
        for (Object[] type : types) {
            out.writeInt((Integer) type[0]);
            int[][] sequences = (int[][]) type[1];
            out.writeByte(sequences.length);
            for (int[] sequence : sequences) {
                ints(out, sequence);
            }
        }
        // extra block: a skipped byte, the screen of MicroEmulator's default device, and the key
        // map that turns the device's codes back after keyPressed takes their absolute value
        out.writeByte(0);
        out.writeShort(176);
        out.writeShort(220);
        out.writeByte(7);
        for (int key = 1; key <= 7; key++) {
            out.writeByte(key);
            out.writeByte(-key);
        }
        return bytes.toByteArray();
    }

    // ---- levels ----
    // Start cell and intro length per index, as BombLevel.loadLevel fixes them.
    static final int[] START_X = {4, 4, 4, 7, 5, 6, 4, 4, 6, 8, 7, 4, 5, 10, 3, 3, 3, 5, 5, 3};
    static final int[] START_Y = {8, 14, 8, 6, 8, 7, 6, 4, 8, 7, 9, 7, 7, 12, 4, 4, 4, 4, 4, 4};
    static final int[] INTRO = {25, 25, 25, 28, 28, 28, 21, 25, 25, 28, 25, 28, 28, 30, 10, 10, 10, 10, 10, 25};
    static final int COLUMNS = 34, ROWS = 16, GOAL = COLUMNS - 1;

    // Walkers by behaviour, each the index into the walkers array. A walker given event 1 gets
    // kind 1 (the soldiers' leader, or the guard of villager 0); events 2 and 3 pair a second
    // villager (kind 2) with its guard (kind 3).
    static final int SOLDIER = 0, GUNNER = 1, SCOUT = 2, OFFICER = 3, SAPPER = 4, VILLAGER_ = 5, GUARD = 6,
            TRAITOR = 7, MOTORCYCLE = 8, TRUCK = 9, ARMOUR = 10;
    static final int LEAD = 1 << 8, KIND_2 = 2 << 8, KIND_3 = 3 << 8;

    // Per level: the walkers, front to back, and the kinds the item menu offers with their
    // counts. Kind names and the count order are the ones MineCanvas and MapCursor use.
    static final int[][] WALKERS = {
        {TRAITOR, TRAITOR, SOLDIER | LEAD, GUNNER, SOLDIER},
        {VILLAGER_, GUARD | LEAD, VILLAGER_ | KIND_2, GUARD | KIND_3},
        {TRAITOR, TRAITOR, SOLDIER | LEAD, SOLDIER, SOLDIER},
        {MOTORCYCLE, SOLDIER | LEAD, OFFICER, GUNNER},
        {VILLAGER_, GUARD | LEAD, VILLAGER_ | KIND_2, GUARD | KIND_3, SOLDIER | LEAD, GUNNER},
        {SAPPER, SAPPER, SAPPER},
        {VILLAGER_, GUARD | LEAD, SOLDIER | LEAD, GUNNER, SCOUT},
        {SAPPER, SAPPER, SOLDIER | LEAD, SOLDIER},
        {SAPPER, SAPPER, SAPPER, OFFICER | LEAD, SOLDIER},
        {ARMOUR, ARMOUR},
        {TRAITOR, MOTORCYCLE, SOLDIER | LEAD, GUNNER, SCOUT, OFFICER},
        {TRAITOR, TRAITOR, TRUCK, SOLDIER | LEAD, GUNNER},
        {MOTORCYCLE, MOTORCYCLE, MOTORCYCLE},
        {TRAITOR, MOTORCYCLE, SAPPER, SOLDIER | LEAD, OFFICER, ARMOUR},
        {TRAITOR, TRAITOR},
        {TRAITOR, TRAITOR},
        {TRAITOR, TRAITOR},
        {VILLAGER_, GUARD | LEAD},
        {VILLAGER_},
        {TRAITOR, TRAITOR, SOLDIER | LEAD, GUNNER, SCOUT, OFFICER},
    };
    static final String[] MENUS = {
        "土雷 6,石雷 3", "土雷 4,石雷 2,小鸡 2,遥控 2", "土雷 5,石雷 3,铁雷 1", "石雷 5,铁雷 4,擎天 2",
        "土雷 4,石雷 3,小鸡 2,狙击 1", "狙击 1,诡雷 3,跳雷 2,机关 1", "土雷 4,石雷 3,小鸡 1,延时 2",
        "狙击 1,诡雷 2,石雷 3,土雷 3", "狙击 2,诡雷 3,跳雷 1,石雷 2", "铁雷 2,擎天 1,跳雷 2",
        "土雷 4,石雷 4,铁雷 2,延时 2", "石雷 3,跳雷 2,延时 2,遥控 2", "擎天 3,铁雷 2,延时 2",
        "土雷 4,石雷 4,铁雷 3,擎天 2,跳雷 2,延时 2,诡雷 2,遥控 2,小鸡 1,狙击 1,机关 1", "土雷 2", "石雷 1,铁雷 1",
        "土雷 1,诡雷 1,狙击 1", "石雷 1,机关 1", "遥控 1",
        "土雷 4,石雷 4,铁雷 2,擎天 1,跳雷 1,延时 1,诡雷 1,遥控 1,小鸡 1,狙击 1,机关 1",
    };
    static final String COUNT_ORDER = "土雷,小鸡,狙击,机关,石雷,铁雷,擎天,跳雷,延时,诡雷,遥控";
    static final String[] BRIEFINGS = {
        "L#00敌军从西边过来了。\nR#01在路上埋好地雷，一个也别放过！",
        "L#00两个老乡被押着走过来了。\nR#01干掉看守，别伤着老乡。",
        "R#01敌军又来了，全部消灭！",
        "L#00这次有摩托车开路。\nR#01用威力大的地雷。",
        "L#00敌军押着老乡来了。\nR#01死了两个老乡就输了。",
        "L#00工兵来排雷了。\nR#01诡雷和狙击手对付他们。",
        "R#01救出老乡，消灭敌军。",
        "L#00工兵在前面开路。\nR#01别让他们挖出三颗雷。",
        "L#00更多的工兵。\nR#01别让他们挖出四颗雷。",
        "L#00战车来了。\nR#01只有大地雷炸得动它。",
        "R#01敌人的大部队，守住！",
        "L#00卡车运兵来了。\nR#01遥控雷留着关键时刻用。",
        "L#00摩托车队冲过来了。\nR#01全部干掉！",
        "L#00最后一战。\nR#01把所有的地雷都用上！",
        null, null, null, null, null,
        "R#01再守一次村子。",
    };
    // the tutorial cell that level 16's sniper goes on (BombLevel.loadLevel's tutorialSteps)
    static final int[] LEVEL_16_TREE = {7, 8};

    static byte[] level(int index, byte[] fixedTypes, int[] walkers, int rock, int tree) throws IOException {
        int row = START_Y[index];
        // ground everywhere, rocks along the top and bottom rows
        int[][] map = new int[ROWS][COLUMNS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                map[r][c] = 1;
                if (r == 0 || r == ROWS - 1) {
                    map[r][c] |= 1 << 8;
                }
            }
        }
        // trees (layer 1 value 6) two rows above the path, inside the placement columns
        int treeRow = row - 2 > 0 ? row - 2 : row + 2;
        for (int c = START_X[index] + 4; c <= INTRO[index]; c += 6) {
            map[treeRow][c] |= 6 << 8;
        }
        if (index == 16) {
            map[LEVEL_16_TREE[1]][LEVEL_16_TREE[0]] |= 6 << 8;
        }
        // walkers left of the start cell, two to a column on the path row and the one beside it
        int side = row + 1 < ROWS - 1 ? row + 1 : row - 1;
        for (int i = 0; i < WALKERS[index].length; i++) {
            int walker = WALKERS[index][i];
            int c = START_X[index] - 1 - i / 2;
            int r = i % 2 == 0 ? row : side;
            // layer 2: 7 and up name the walkers (spriteIndex[1][code - 1]); layer 3: the event
            map[r][c] |= (7 + (walker & 0xff)) << 16 | (walker >> 8) << 24;
        }

        String[] offered = MENUS[index].split(",");
        String menu = "";
        String[] order = COUNT_ORDER.split(",");
        int[] counts = new int[order.length];
        for (String item : offered) {
            String[] kindAndCount = item.split(" ");
            menu += kindAndCount[0] + "\n";
            counts[java.util.Arrays.asList(order).indexOf(kindAndCount[0])] = Integer.parseInt(kindAndCount[1]);
        }
        menu += "回收\n开始";
        String countLines = "";
        for (int count : counts) {
            countLines += (countLines.isEmpty() ? "" : "\n") + count;
        }
        // waypoints, one number to a line: the middle of the map, then the goal on the far edge
        String waypoints = "16\n" + row + "\n" + GOAL + "\n" + row;
        String briefing = BRIEFINGS[index];
        String[] strings = briefing == null ? new String[]{waypoints, menu, countLines}
                : new String[]{waypoints, menu, countLines, briefing};
        // event words: trigger 0 shows string 3 (action 0), then the goals overlay (action 4)
        int[] events = briefing == null ? new int[0] : new int[]{0 << 28 | 0 << 20 | 3 << 10, 0 << 28 | 4 << 20};

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("level " + index);
        shorts(out, new short[]{GROUND, ROCK, TREE, ENEMY, VILLAGER, BOMB, CURSOR, BLAST, DECOY, SNIPER, SWITCH,
            MARK, FACE, VEHICLE});
        strings(out, strings);
        ints(out, events);
        // mapInfo: square grid, layer shifts 0, 8, 16, 24 (layer 4 unused), 24 px steps and tiles
        out.write(new byte[]{0, 0, 8, 16, 24, 0, 24, 0, 24, 0, 24, 24});
        for (int mask : new int[]{0xff, 0xff, 0xff, 0x7f, 0}) {
            out.writeInt(mask);
        }
        // tileInfo: ground value 1 draws the ground sprite and blocks no quarter
        out.writeShort(1);
        out.writeShort(groundTile);
        out.writeShort(0);
        // spriteIndex[0]: obstacle tiles by layer 1 value (6 is the tree); [1]: the fixed types,
        // then the walkers by layer 2 value
        byte[] tiles = {(byte) rock, (byte) rock, (byte) rock, (byte) rock, (byte) rock, (byte) tree};
        out.writeShort(tiles.length);
        out.write(tiles);
        out.writeShort(fixedTypes.length + walkers.length);
        out.write(fixedTypes);
        for (int walker : walkers) {
            out.writeByte(walker);
        }
        // event lists 1-3 for the walkers: the shared default script, then the kind they take
        out.writeShort(3);
        for (int kind = 1; kind <= 3; kind++) {
            out.writeShort(0);
            ints(out, new int[]{0x105001a1, 0x29200320, 0x89500192, 1 << 28 | 3 << 20 | kind});
        }
        out.writeByte(COLUMNS);
        out.writeByte(ROWS);
        for (int[] cells : map) {
            for (int cell : cells) {
                out.writeInt(cell);
            }
        }
        return bytes.toByteArray();
    }

    static void ints(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    static void shorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (short value : values) {
            out.writeShort(value);
        }
    }

    static void strings(DataOutputStream out, String[] values) throws IOException {
        out.writeShort(values.length);
        for (String value : values) {
            out.writeUTF(value);
        }
    }

    // ---- sounds: silent placeholders ----
    static byte[] midi() {
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xff, 0x2f, 0};
    }

    static byte[] wav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit samples are unsigned: 128 is silence
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(data);
        }
    }
}
