/*
 * Pure economy and rebirth formulas. Summon price grows linearly with the number of past summons
 * of each kind. The rebirth unlock check, chapter count and gem reward are all derived from the
 * highest global stage reached.
 */
package com.dallanix.helldefense;

/** 경제·환생 순수 수식. */
public final class EconomyMath {
    private EconomyMath() {}

    /** 소환 횟수에 비례하는 단가: base + 소환 횟수 × step.
     *  kind: char / weapon / home, 그 밖의 kind는 wall 단가를 쓴다. */
    static final int CHAR_BASE = 16; static final double CHAR_STEP = 0.7;
    static final int HOME_BASE = 18; static final double HOME_STEP = 0.75;
    static final int WALL_BASE = 14; static final double WALL_STEP = 0.65;
    static final int WEAPON_BASE = 12; static final double WEAPON_STEP = 0.6;
    /** 더 이상 쓰지 않는 구 소환 단가표. */
    @Deprecated static final int[] RETIRED_SUMMON_START_INDEX = {4, 10, 20, 30, 40, 50};
    @Deprecated static final int[] RETIRED_SUMMON_COST = {2, 5, 12, 30, 70, 150};

    /**
     * A null or unrecognised kind falls through to wall pricing, and a negative summon count is
     * clamped to 0. Example: char with 10 summons gives round(16 + 10 × 0.7) = 23.
     */
    static long summonCost(String kind, int summons) {
        int base = WALL_BASE; double step = WALL_STEP;
        if ("weapon".equals(kind)) { base = WEAPON_BASE; step = WEAPON_STEP; }
        else if ("char".equals(kind)) { base = CHAR_BASE; step = CHAR_STEP; }
        else if ("home".equals(kind)) { base = HOME_BASE; step = HOME_STEP; }
        return Math.round(base + (summons < 0 ? 0 : summons) * step);
    }

    /** 환생이 해금되는 글로벌 단계. */
    static final int REBIRTH_UNLOCK = StageMath.global(2, 1);

    /** 환생 시 얻는 젬: 정복 챕터 수 × 5 + 남은 단계 ÷ 2.
     *  5단계 이상 도달했다면 최소 1젬을 보장한다. */
    static int gemsForRebirth(int maxGlobal) {
        if (maxGlobal < 1) return 0;
        int c = maxGlobal / StageMath.PER_CHAPTER; // 정복 챕터 수(10글로벌단계 = 1챕터)
        int r = maxGlobal % StageMath.PER_CHAPTER; // 마지막 정복 이후 남은 글로벌단계 수
        // Integer division drops odd remainders: maxGlobal 23 gives 2 chapters and remainder 3, so
        // 2 × 5 + 3 / 2 = 11 gems.
        int gems = c * 5 + r / 2;
        if (gems < 1 && maxGlobal >= 5) gems = 1; // 5단계 이상 도달 시 최소 1젬
        return Math.max(0, gems);
    }

    /** 정복한 챕터 수(10글로벌단계마다 1챕터). */
    static int clearedChapters(int maxGlobal) { return maxGlobal < 1 ? 0 : maxGlobal / StageMath.PER_CHAPTER; }

    /** 환생 해금 조건 — REBIRTH_UNLOCK 이상 도달. */
    static boolean rebirthUnlocked(int maxGlobal) { return maxGlobal >= REBIRTH_UNLOCK; }
}
