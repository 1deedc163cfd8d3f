/*
 * Maps a 1-based global stage number to a chapter and a slot, and derives enemy strength, pacing
 * and rewards from it. The stat formulas combine a per-stage exponential growth term with a
 * chapter multiplier from chapterBoost or attackBoost. A boss multiplier is applied after
 * rounding, so bosses scale whole numbers. isBoss, waveCount, goldPerKill and gemsPerBoss all
 * depend on slot or chapter.
 */
package com.dallanix.helldefense;

/**
 * 디펜스 스테이지의 장(chapter)-막(slot) 표기와 적/보상 수식.
 *
 * <p>글로벌 스테이지 N은 장 ((N-1) / 10) + 1, 막 ((N-1) % 10) + 1이다. 각 장의 마지막 막(10)이 보스.
 */
public final class StageMath {

    /** 장당 막 수. 마지막 막이 보스 관문. */
    static final int PER_CHAPTER = 10;

    private StageMath(){}

    /** 장+막 → 글로벌 스테이지 번호(1-기준). */
    static int global(int ch, int slot){
        // Values below 1 are raised to 1 and the slot is capped at 10, so global(3,7) = 27 and
        // global(0,15) = 10.
        int c = Math.max(1, ch), s = Math.max(1, slot);
        if(s > PER_CHAPTER) s = PER_CHAPTER;
        return (c-1)*PER_CHAPTER + s;
    }
    /** 글로벌 스테이지 → 장 번호(1-기준). */
    static int chapter(int stage){ int s = Math.max(1, stage); return ((s-1) / PER_CHAPTER) + 1; }
    /** 글로벌 스테이지 → 장 내 막 번호(1-기준). */
    static int slot(int stage){ int s = Math.max(1, stage); return ((s-1) % PER_CHAPTER) + 1; }
    /** 장의 마지막 막(보스 관문)인지. */
    static boolean isBoss(int stage){ return slot(stage) == PER_CHAPTER; }

    /** "3-보스" / "3-7" 표기. */
    static String label(int stage){
        int ch = chapter(stage), g = slot(stage);
        return g == PER_CHAPTER ? (ch + "-보스") : (ch + "-" + g);
    }

    /** 다음 스테이지 번호. */
    static int next(int stage){ return Math.max(1, stage) + 1; }

    /** 클리어한 스테이지에서 도달한 스테이지 = 다음 스테이지. */
    static int reachedAfterClear(int stage){ return next(stage); }

    /** 장 누적 체력 배율: 2장 3.7, 3장 8.4, 4장+ 8.4×1.42^(장-3), 장 내 막마다 +5%. */
    static double chapterBoost(int stage){
        // Covers stages 1 to 9 and also any stage at or below 0.
        if(stage < PER_CHAPTER) return 1.0;            // 1장은 기준
        if(stage == PER_CHAPTER) return 1.9;           // 1장 보스
        int ch = chapter(stage), g = slot(stage);
        double base = ch == 2 ? 3.7 : (ch == 3 ? 8.4 : 8.4 * Math.pow(1.42, ch - 3));
        // Stage 45 is chapter 5, slot 5: 8.4 × 1.42² ≈ 16.94, times 1.2 ≈ 20.33.
        return base * (1 + (g - 1) * 0.05);
    }

    /** 보스 체력 배율: 1장 보스 ×12, 그 외 ×5. */
    static int bossFactor(int stage){
        return chapter(stage) == 1 ? 12 : 5;
    }

    /** 장 누적 공격력 배율: 2장 1.65, 3장 2.3, 4장+ 장마다 +0.55. */
    static double attackBoost(int stage){
        if(stage < PER_CHAPTER) return 1.0;
        if(stage == PER_CHAPTER) return 1.35;
        int ch = chapter(stage), g = slot(stage);
        double base = ch == 2 ? 1.65 : (ch == 3 ? 2.3 : 2.3 + (ch - 3) * 0.55);
        // 장 내 막당 증가분: 2장 0.03, 3장+ 0.04.
        double g2 = ch == 2 ? 0.03 : 0.04;
        // Stage 25 is chapter 3, slot 5: 2.3 + 4 × 0.04 = 2.46.
        return base + (g - 1) * g2;
    }

    static long enemyHp(int stage){
        int st = Math.max(1, stage);
        double base = 28 * Math.pow(1.072, st - 1) * chapterBoost(st);
        long hp = Math.max(1, Math.round(base));
        // Stage 10: 28 × 1.072⁹ ≈ 52.35, times 1.9 ≈ 99.5, which rounds to 99, and the chapter 1
        // boss factor of 12 gives 1188.
        return isBoss(st) ? hp * bossFactor(st) : hp;
    }

    /** 적 공격력(보스 ×3). */
    static long enemyAtk(int stage){
        int st = Math.max(1, stage);
        double base = 4 * Math.pow(1.05, st - 1) * attackBoost(st);
        long atk = Math.max(1, Math.round(base));
        return isBoss(st) ? atk * 3 : atk;
    }

    /** 적 이동 속도: 26에서 스테이지마다 +0.55(최대 +34), 보스는 ×0.55. */
    static double enemySpeed(int stage){
        // The +34 cap is reached from stage 63 on, giving 60; a boss there moves at 60 × 0.55 =
        // 33.
        double speed = 26 + Math.min(34, (stage - 1) * 0.55);
        return isBoss(stage) ? speed * 0.55 : speed;
    }

    /** 한 스테이지의 웨이브 수 — 막 번호가 높을수록 많고, 보스는 1. */
    static int waveCount(int stage){
        if(isBoss(stage)) return 1;
        // Slots 1 to 9 give 6 to 14 waves.
        return 5 + slot(stage);
    }

    /** 적 처치 골드(성장 1.085 + 보스 ×12). */
    static long goldPerKill(int stage){
        // Stage 10: 10 × 1.085⁹ ≈ 20.8, which rounds to 21, and the boss multiplier gives 252.
        long v = Math.max(1, Math.round(10 * Math.pow(1.085, Math.max(0, stage-1))));
        return isBoss(stage) ? v * 12 : v;
    }

    /** 보스 처치 젬 = 1 + floor(장 / 3). */
    static int gemsPerBoss(int stage){ return 1 + chapter(stage) / 3; }

    /** 웨이브당 1.5초 기준의 클리어 시간. */
    static double clearSeconds(int stage){ return waveCount(stage) * 1.5; }
}
