package MILE;

/**
 * The game's constant tables: object kinds, prices, UI rectangles and sprite frames.
 */
final class Tables {
    // Object kind rows: {x, y, shape flags, width, height, tile ids row by row}.
    private static final int[] DESK = {2, 3, 8, 5, 2, 0, 1, 1, 1, 2, 6, 7, 7, 7, 8};
    private static final int[] BIG = {
        2, 1, 8, 5, 4, 0, 1, 1, 1, 2, 3, 4, 4, 4, 5, 3, 4, 4, 4, 5, 6, 7, 7, 7, 8
    };
    private static final int[] SPARE = {0, 5, 0, 1, 1, 9};

    static final int[][] layouts = {
        DESK, BIG, BIG, SPARE, BIG, {5, 5, 0, 2, 1, 10, 12}, BIG, {9, 5, 0, 1, 1, 9},
        {7, 5, 0, 1, 1, 9}, BIG, BIG, BIG, BIG, BIG, BIG, BIG,
        BIG, BIG, BIG, BIG, BIG, BIG, BIG, BIG,
        BIG, BIG, BIG, BIG, BIG, BIG, SPARE, SPARE
    };
    // The reception desk (5) comes with each new game, which places it before the starting budget
    // is set, so it costs nothing.
    static final int[][] costs = {
        {5000}, {2000, 4000, 8000, 16000}, {10000}, {1000}, {10000}, {0}, {10000}, {1000},
        {1000}, {20000}, {10000}, {10000}, {10000}, {10000}, {3000, 6000, 12000, 24000}, {10000},
        {10000}, {20000}, {10000}, {5000}, {20000}, {4000, 8000, 16000, 32000},
        {5000, 10000, 20000, 40000}, {30000}, {5000}, {10000}, {5000}, {20000}, {30000}, {30000},
        {1000}, {1000}
    };
    static final int[] tiers = {
        0, 0, 1, 0, 1, 0, 1, 0, 0, 2, 1, 1, 1, 1, 0, 1,
        1, 2, 1, 0, 2, 0, 0, 3, 0, 1, 0, 2, 3, 3, 0, 0
    };
    static final int[] objectNames = {
        197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212,
        213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228
    };
    static final int[] placementLimits = {
        1, 1, 1, -1, 1, -1, 1, -1, -1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1
    };

    // Animated tile rows: {frame count, /au tile of each frame}.
    static final int[][] frames = {
        {2, 0, 8}, {1, 0}, {1, 1}, null, {1, 2}, null, {1, 3}, null,
        null, {1, 4}, {1, 5}, {1, 6}, {1, 7}, {1, 0}, {1, 0}, {1, 1},
        {1, 2}, {1, 3}, {1, 4}, {1, 0}, {1, 1}, {1, 0}, {1, 0}, {1, 2},
        {1, 3}, {1, 4}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, null, null
    };
    static final int[] variants = {13};
    static final int[][] columns = {{13, 13, 13}};
    static final int[][] rows = {{13, 13, 13}};

    // {x, y, w, h} in /bd.
    static final int[][] uiRects = {
        {0, 0, 4, 4}, {72, 0, 8, 20}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 4, 4},
        {8, 8, 4, 4}, {24, 0, 8, 9}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {12, 0, 4, 4}, {0, 0, 0, 0}, {0, 0, 0, 0}, {80, 0, 8, 27},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 28, 15, 24}, {0, 0, 0, 0}, {20, 8, 4, 4}
    };

    // Anim rows: {frame count, parts per frame, unused, part ids}.
    // Frame rows: {x, y, w, h, offset x, offset y}.
    static final int[][] iconAnims = {{1, 1, 0, 0}, {1, 1, 0, 1}, {1, 1, 0, 2}, {1, 1, 0, 3}};
    static final int[][] iconFrames = {
        {32, 0, 10, 9, 0, 0}, {42, 0, 10, 9, 0, 0}, {52, 0, 9, 7, 0, 0}, {61, 0, 9, 7, 0, 0}
    };
    static final int[][] staffAnims = new int[83][];
    static final int[][] staffFrames = {{0, 0, 12, 12, 6, 48}, {12, 0, 20, 36, 10, 36}};
    static final int[] staffRanges = {0, 0};
    static final int[] specialAnim = {1, 2, 0, 1, 0};
    static final int[][] specialFrames = {{0, 0, 12, 12, 6, 48}, {12, 0, 20, 36, 10, 36}};
    static final int[] specialRanges = {0, 0};
    static final int[][] bodyAnims = new int[44][];
    static final int[][] bodyFrames = {
        {0, 0, 20, 48, 10, 48}, {20, 0, 20, 48, 10, 48}, {40, 0, 20, 48, 10, 48},
        {60, 0, 20, 48, 10, 48}, {80, 0, 20, 48, 10, 48}
    };
    static final int[][] wideAnims = {{1, 1, 0, 0}, {1, 1, 0, 1}, {1, 1, 0, 2}};
    static final int[][] wideFrames = {
        {0, 0, 28, 48, 14, 48}, {28, 0, 28, 48, 14, 48}, {56, 0, 28, 48, 14, 48}
    };
    static final int[] effectFrames = {0, 1, 2, 3};

    static final int[][] detailTiles = {{0, 1}, {2, 3}, {4, 5}};
    static final int[] chairOffsets = {0, 1, 1, 1, 2, 1};
    static final int[] arrivalOffsets = {0, 2, 1, 2, 2, 2};
    static final int[] indicatorOffsets = {12, -1};
    static final int[] indicatorColors = {-16711936, -16711936};

    static {
        // One figure for every staff-sheet anim; body anims take the frame of their kind's range.
        for (int i = 0; i < staffAnims.length; i++) {
            staffAnims[i] = new int[] {1, 2, 0, 1, 0};
        }
        for (int i = 0; i < bodyAnims.length; i++) {
            bodyAnims[i] = new int[] {1, 1, 0, i < 10 ? 0 : i < 20 ? 1 : i < 28 ? 2 : i < 36 ? 3 : 4};
        }
    }
}
