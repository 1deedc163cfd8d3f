/*
 * Pure rules for camp phases, held as two int codes. The rebirth and enter helpers give the next
 * phase, and the other helpers decide by phase whether entering is allowed, demons appear or the
 * shop is open. The skip entry stage and its starting gold are worked out through PermanentMath.
 */
package com.dallanix.helldefense;

/**
 * 캠프 단계 흐름. WAITING: 환생 직후 대기. BATTLE: 스테이지 전투 중(악마 등장).
 * 상점은 두 단계 모두 열려 있다.
 */
public final class CampFlow {
    public static final int WAITING = 0;
    public static final int BATTLE = 1;

    private CampFlow() {}

    /** 환생 직후 단계 — 대기. */
    static int afterRebirth() { return WAITING; }
    /** 입장 직후 단계 — 전투. */
    static int afterEnter() { return BATTLE; }
    /** 악마가 등장하는 단계. */
    static boolean demonsCome(int phase) { return phase == BATTLE; }
    /** 상점이 열려 있는 단계 — 대기·전투 둘 다. */
    static boolean shopOpen(int phase) { return phase == WAITING || phase == BATTLE; }
    /** 입장(전투 개시)이 가능한 단계 — 대기 중일 때만. */
    static boolean canEnter(int phase) { return phase == WAITING; }
    /** 스킵 비율에 따른 입장 단계. */
    static int entryStage(int maxStage, int skipPct) {
        return PermanentMath.skipTarget(maxStage, skipPct);
    }
    /** 스킵 입장 단계의 시작 골드. 기본 골드가 없으면 0,
     *  있으면 '골드 강화 승수'를 적용한다. */
    static long entryGold(int maxGlobal, int skipPct, int goldLvl) {
        // Base gold is looked up for the stage the skip lands on, not for maxGlobal itself. A
        // non-positive base returns 0 without applying the gold multiplier, and a positive result
        // is rounded to the nearest whole gold.
        long base = PermanentMath.skipStartGold(entryStage(maxGlobal, skipPct));
        if (base <= 0) return 0L;
        return Math.round(base * PermanentMath.multiplier("gold", goldLvl));
    }
}
