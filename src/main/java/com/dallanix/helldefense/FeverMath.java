/*
 * Pure fever rules working on two doubles the caller holds: the gauge, filled by kills and capped
 * at MAX, and the seconds left, counted down by tick. Once activatable is true, the caller resets
 * both through the start helpers. Rate and gold multipliers apply only while left is positive, and
 * tap damage and tap cooldown are computed apart from fever.
 */
package com.dallanix.helldefense;

/** 피버 게이지 순수 수식. 처치 시 충전(+PER_KILL, 보스는 +PER_BOSS), 가득 차면 발동 → SECONDS초
 *  동안 속도 RATE_MULT배, 골드 GOLD_MULT배, 탭 공격 가능. */
public final class FeverMath {
    private FeverMath() {}

    static final int MAX = 100;
    static final int PER_KILL = 14;
    static final int PER_BOSS = 50;
    static int charge(boolean boss) { return boss ? PER_BOSS : PER_KILL; }
    static final int SECONDS = 10;
    static final double RATE_MULT = 2.0;
    static final double GOLD_MULT = 1.5;
    static final double TAP_COOLDOWN = 0.13;
    static final long TAP_MIN_DAMAGE = 5L;
    static final double TAP_DAMAGE_MULT = 1.6;

    static double add(double gaugeBefore, boolean boss) {
        // A NaN or infinite gauge resets to 0 and a negative one clamps to 0 before charging.
        // Example: 90 plus a normal kill gives min(100, 104) = 100.
        double gauge = Double.isFinite(gaugeBefore) ? Math.max(0, gaugeBefore) : 0;
        return Math.min(MAX, charge(boss) + gauge); // 게이지는 가득(100)에서 넘치지 않음
    }

    static boolean ready(double gauge) { return (Double.isFinite(gauge) ? gauge : 0) >= MAX; }
    static boolean activatable(double gauge, double left) { return ready(gauge) && !on(left); }
    /** 지속 중 판정 = left>0. */
    static boolean on(double left) { return left > 0; }
    static double gaugeAfterStart() { return 0; }
    static double leftAfterStart() { return SECONDS; }
    /**
     * Both inputs clamp to non-negative, so a negative dt cannot extend fever and the result never
     * drops below 0. Example: left 0.05 with dt 0.1 gives 0.
     */
    static double tick(double left, double dt) { return Math.max(0, Math.max(0, left) - Math.max(0, dt)); }
    static double rateMult(double left) { return on(left) ? RATE_MULT : 1; }
    static double goldMult(double left) { return on(left) ? GOLD_MULT : 1; }

    static long gold(long base, double left) { return on(left) ? Math.round(base * GOLD_MULT) : base; }
    static long tapDamage(long playerDamage) {
        long base = Math.max(0, playerDamage);
        // Negative player damage counts as 0 and so hits the floor of 5. Example: 10 damage gives
        // round(16.0) = 16.
        return Math.max(TAP_MIN_DAMAGE, Math.round(base * TAP_DAMAGE_MULT));
    }
    static boolean canTap(double cooldown) { return !(cooldown > 0); }
    static double cooldownAfter() { return TAP_COOLDOWN; }
}
