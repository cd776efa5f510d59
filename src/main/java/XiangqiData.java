/**
 * Holds the game's fixed data as interface fields: difficulty labels, character names and portrait
 * paths, scene dialogue scripts, and a few numeric tables. Interface fields are implicitly public,
 * static and final, and they are filled once, in declaration order, when the interface is
 * initialized. Three fields get their values from the static builder methods below. The dialogue
 * scripts tie into the character arrays through a leading digit on each line, which picks a name
 * and portrait by shared index. No builder reads another field, so the declaration order does not
 * change any result.
 */
public interface XiangqiData {
    /**
     * Filled by buildFrameRegions during interface initialization, before any other field here.
     */
    int[][] frameRegions = buildFrameRegions();
    /**
     * Eight entries in which each label appears twice in a row, so indexes 2k and 2k+1 give the
     * same label. For example, 4 and 5 both give "高级", and 6 and 7 both give "大师级".
     */
    static final String[] levelNames = {
            "初级", "初级",
            "中级", "中级",
            "高级", "高级",
            "大师级", "大师级"};
    /**
     * Holds eight entries, the same count as levelNames, and buildIndexTable stores each index as
     * its own value.
     */
    int[] indexTable = buildIndexTable();

    /**
     * Parallel to characterNames: the same index selects a character's name and portrait, so both
     * arrays must keep the same order and length.
     */
    static final String[] iconPaths = {
            "/images/my/tangbohu.png", "/images/my/qiuxiang.png",
            "/images/my/sanxiang.png", "/images/my/duomingshusheng.png",
            "/images/my/huafuren.png", "/images/my/huataishi.png",
            "/images/my/huawen.png", "/images/my/ningwang.png",
            "/images/my/shiliujie.png", "/images/my/huawu.png"};

    /**
     * Ten names whose positions must match iconPaths and the leading digits in storyScripts. For
     * example, index 0 is 唐伯虎, paired with tangbohu.png, and every line starting with "0" uses it.
     */
    String[] characterNames = {
            "唐伯虎", "秋香", "三香", "夺命书生",
            "华夫人", "华太师", "华文", "宁王", "石榴姐", "华武"};

    /**
     * Each line starts with one digit that indexes characterNames and iconPaths for the speaker,
     * followed by the name shown; for example "4华夫人" uses entry 4. Index 2 is shared by 春香, 夏香 and
     * 冬香, so the shown name need not match characterNames. A single digit limits speakers to entries 0
     * through 9.
     */
    String[][] storyScripts = {
            {"4华夫人：华安！你今天第一天进府要守规矩。",
                    "4华夫人：我的两个蠢儿子就靠你教了。他们玩性太大，你快去指导他们。"},
            {"6华文：你就是来教我的那个华安吗？",
                    "0唐伯虎：正是在下，小小书童在此。",
                    "6华文：看你是不是有资格教我，棋盘伺候"},
            {"9华武：又来了个老师，这次是不是真有能力啊？",
                    "0唐伯虎：你是要看小的有没有本事了？",
                    "9华武：输了的话，叫你装大野猪。"},
            {"2春香：你是新来的书童华安吧，听夫人提起过你",
                    "0唐伯虎：姑娘真是客气。今日既然是偶遇何不来盘棋助兴呢？"},
            {"2夏香：华安，听说你赢了春香，和我来比试比试如何？",
                    "0唐伯虎：姐姐吩咐，小人只能从命。"},
            {"5华太师：华安，我的两个儿子现在怎么样了？",
                    "0唐伯虎：大人请放心，小的正在亲历亲为地教育两位公子。",
                    "5华太师：那就好，来，和老夫走一盘棋。"},
            {"6华文：华安！上次的那盘棋，我前思后想不该输你。今天再来。",
                    "0唐伯虎：你吩咐，我照办，但是公子输了的话可要乖乖读书。"},
            {"1秋香：你就是华安吗？",
                    "0唐伯虎：秋香姐，正是在下，小的有幸来到华府还要多多包涵。",
                    "1秋香：你别到处惹祸就好了，听说你棋艺很高。",
                    "0唐伯虎：见笑见笑，小人只是略有些棋力，秋香姐可否赏脸？"},
            {"4华夫人：华安，听说你现在很出名纳！",
                    "0唐伯虎：不敢不敢，只是走走象棋，博弈博弈！",
                    "4华夫人：我越看你越像一个人！唐伯虎！！！",
                    "0唐伯虎：（心里一颤）夫人真是爱开玩笑，我们先来一局。"},
            {"2冬香：华安，华安，快来与我对局！",
                    "0唐伯虎：是是是，只要不告诉夫人我一直赢就是了。",
                    "2冬香：我们这里就秋香最厉害了。"},
            {"8石榴姐：喂！臭小子！我们的春香是不是被你欺负了？",
                    "0唐伯虎：石榴姐真是误会了，只是一般的切磋罢了。",
                    "8石榴姐：那我们切磋一把，我倒要看看你的本事如何。"},
            {"2夏香：华安，最近有点不对劲呢！老爷和夫人一直在怀疑你",
                    "0唐伯虎：夏香姐别担心，小的不是那个唐伯虎，又怎么怕出事呢？"},
            {"5华太师：华安纳，最近宁王就要来了。老夫正好找你练棋",
                    "0唐伯虎：宁王又怎么会是太师，您的对手呢？"},
            {"1秋香：你是不是唐伯虎？",
                    "0唐伯虎：秋香，我。。。。。",
                    "1秋香：你最好不是，如果你是，你会死的。",
                    "0唐伯虎：。。。秋香姐。。。你。。。",
                    "1秋香：算了，不想这些烦心事了，我们走棋吧！"},
            {"4华夫人：哼哼哼，你就是唐伯虎吧！",
                    "0唐伯虎：夫人又在说笑了。",
                    "4华夫人：你不承认也罢！最近宁王要来了。",
                    "4华夫人：如果你真是唐伯虎赢了宁王我就答应你任何事。",
                    "0唐伯虎：夫人不是在开玩笑吧？"},
            {"7宁王：哈哈哈哈，这里没有人走得过老夫吗？",
                    "0唐伯虎：非也非也，小人乃华府小小书童大人可赢得了在下？",
                    "7宁王：一个小书童看你有多大能耐！"},
            {"3夺命书生：华府上下就没有人才吗？空有春夏秋冬，四香摆设！",
                    "0唐伯虎：我不怪你侮辱华府，但是你说秋香姐我就绕不了你！",
                    "3夺命书生：一介书童，十步吃了你帅！"},
            {"4华夫人：哈哈哈，你当真是唐伯虎！",
                    "0唐伯虎：华夫人可要记得以前答应的事哦！",
                    "4华夫人：那你说，你要如何？",
                    "0唐伯虎：我要娶秋香为妻！",
                    "4华夫人：既然你这么说，那我们棋盘上分高低，你赢了秋香就是你的了",
                    "0唐伯虎：多谢夫人！请！！！"}
    };
    /**
     * Initializing this constant runs buildTrigTable exactly once, as part of interface
     * initialization. The value is always true, because that method has no other return.
     */
    boolean trigTableBuilt = buildTrigTable();

    /**
     * Every row has four cells, and any cell not assigned keeps Java's default 0. For example,
     * frameRegions[0][2] is 38 and frameRegions[0][0] is 0.
     */
    static int[][] buildFrameRegions() {
        // The outer array has four rows, and each row below is allocated with four cells before
        // any cell is set.
        int[][] table = new int[4][];
        int[] row0 = new int[4];
        row0[2] = 38;
        row0[3] = 23;
        table[0] = row0;
        int[] row1 = new int[4];
        row1[2] = 12;
        row1[3] = 10;
        table[1] = row1;
        int[] row2 = new int[4];
        row2[1] = 10;
        row2[2] = 11;
        row2[3] = 13;
        table[2] = row2;
        int[] row3 = new int[4];
        row3[0] = 12;
        row3[2] = 26;
        row3[3] = 10;
        table[3] = row3;
        return table;
    }

    /**
     * Cell 0 is never assigned and keeps the default 0, so every index i from 0 to 7 holds i. For
     * example, table[5] is 5.
     */
    static int[] buildIndexTable() {
        int[] table = new int[8];
        table[1] = 1;
        table[2] = 2;
        table[3] = 3;
        table[4] = 4;
        table[5] = 5;
        table[6] = 6;
        table[7] = 7;
        return table;
    }

    // Builds a 64-step table of scaled cosine/sine pairs; the table is not kept, only true is returned.
    static boolean buildTrigTable() {
        // Row i stands for an angle of i × 5.625 degrees, which is 360/64. Each row holds the sine
        // and the negated cosine of that angle, both scaled by 1000 and rounded. The pairs start
        // pointing down at row 0 and turn a quarter circle every 16 rows.
        short[][] table = new short[64][];
        // Rows 0, 16, 32 and 48 fall on the quarter angles, where one component is exactly 0. Only
        // the nonzero cell is set, and the other cell stays at its default 0. For example, row 0
        // is {0, -1000}.
        short[] row0 = new short[2];
        row0[1] = -1000;
        table[0] = row0;
        // Row 2 is the angle 11.25 degrees: 1000·sin is about 195.1 and −1000·cos is about −980.8,
        // which are stored as 195 and −980.
        table[1] = new short[]{98, -995};
        table[2] = new short[]{195, -980};
        table[3] = new short[]{290, -957};
        table[4] = new short[]{383, -923};
        table[5] = new short[]{471, -882};
        table[6] = new short[]{556, -831};
        table[7] = new short[]{634, -773};
        // At row 8 the angle is 45 degrees, so both magnitudes equal 1000·√2/2, about 707.
        table[8] = new short[]{707, -707};
        table[9] = new short[]{773, -634};
        table[10] = new short[]{831, -556};
        table[11] = new short[]{882, -471};
        table[12] = new short[]{923, -383};
        table[13] = new short[]{957, -290};
        table[14] = new short[]{980, -195};
        table[15] = new short[]{995, -98};
        // Row 16 is 90 degrees, giving {1000, 0}.
        short[] row16 = new short[2];
        row16[0] = 1000;
        table[16] = row16;
        table[17] = new short[]{995, 98};
        table[18] = new short[]{980, 195};
        table[19] = new short[]{957, 290};
        table[20] = new short[]{923, 383};
        table[21] = new short[]{882, 471};
        table[22] = new short[]{831, 556};
        table[23] = new short[]{773, 634};
        table[24] = new short[]{707, 707};
        table[25] = new short[]{634, 773};
        table[26] = new short[]{556, 831};
        table[27] = new short[]{471, 882};
        table[28] = new short[]{383, 923};
        table[29] = new short[]{290, 957};
        table[30] = new short[]{195, 980};
        table[31] = new short[]{98, 995};
        // Row 32 is 180 degrees, giving {0, 1000}.
        short[] row32 = new short[2];
        row32[1] = 1000;
        table[32] = row32;
        table[33] = new short[]{-98, 995};
        table[34] = new short[]{-195, 980};
        table[35] = new short[]{-290, 957};
        table[36] = new short[]{-383, 923};
        table[37] = new short[]{-471, 882};
        table[38] = new short[]{-556, 831};
        table[39] = new short[]{-634, 882};
        table[40] = new short[]{-707, 707};
        table[41] = new short[]{-773, 634};
        table[42] = new short[]{-831, 556};
        table[43] = new short[]{-882, 471};
        table[44] = new short[]{-923, 383};
        table[45] = new short[]{-957, 290};
        table[46] = new short[]{-980, 195};
        table[47] = new short[]{-995, 98};
        // Row 48 is 270 degrees, giving {−1000, 0}.
        short[] row48 = new short[2];
        row48[0] = -1000;
        table[48] = row48;
        table[49] = new short[]{-995, -98};
        table[50] = new short[]{-980, -195};
        table[51] = new short[]{-967, -290};
        table[52] = new short[]{-923, -383};
        table[53] = new short[]{-882, -471};
        table[54] = new short[]{-831, -556};
        table[55] = new short[]{-773, -634};
        table[56] = new short[]{-707, -707};
        table[57] = new short[]{-634, -773};
        table[58] = new short[]{-556, -831};
        table[59] = new short[]{-471, -882};
        table[60] = new short[]{-383, -923};
        table[61] = new short[]{-290, -957};
        table[62] = new short[]{-195, -980};
        table[63] = new short[]{-90, -995};
        return true;
    }
}
