/*
 * Turns a stat name and level into a percent bonus, a multiplier and an upgrade cost, and computes
 * stage-skip prices, targets, starting gold and refunds. A stat name becomes an index into the
 * parallel PER_LEVEL, BASE_COST and GROWTH arrays. Levels are clamped to 0..MAX_LEVEL and skip
 * counts to 0..SKIP_MAX before use. All methods are static and keep no state.
 */
package com.dallanix.helldefense;

/**
 * 영구 능력치와 스테이지 건너뛰기 비용.
 * 5개 능력: 1~SOFT_LEVEL 까지는 레벨당 선형, 그 이후는 제곱근으로 둔화된다.
 * 방어력(def)만 후반부가 1-1/(1+late/DEF_SCALE) 곡선을 따라 완만히 수렴한다.
 * 비용은 SOFT_LEVEL 까지 기하급수, 이후는 제곱근 둔화(상한 MAX_COST).
 */
public final class PermanentMath {

  private PermanentMath() {}

  /**
   * The order here fixes the index into the parallel arrays below; index 3 (def) is the one that
   * gets the converging curve.
   */
  public static final String[] STATS = {"atk", "rate", "hp", "def", "gold"};
  /** 레벨 상한. */
  public static final int MAX_LEVEL = 9_999_999;
  public static final double DEFENSE_CAP = 0.9;
  /** 건너뛰기 비율(%)·구매 횟수 상한. */
  public static final int SKIP_MAX = 90;

  static final double[] PER_LEVEL = {3, 2, 4, 1.5, 5};
  static final int[] BASE_COST = {4, 6, 3, 4, 5};
  static final double[] GROWTH = {1.3, 1.3, 1.28, 1.3, 1.32};
  /** 이 레벨까지 선형 성장, 이후는 둔화 구간. */
  static final int SOFT_LEVEL = 20;
  /** 업그레이드 비용 상한. */
  static final long MAX_COST = 1_000_000_000L;
  /** 방어 곡선 척도 — 1-1/(1+late/DEF_SCALE). 클수록 후반이 천천히 오른다. */
  static final double DEF_SCALE = 300;
  /** 방어 후반 구간이 더할 수 있는 최대 보너스(%). */
  static final double DEF_TAIL = 20;
  /** 건너뛰기 기본 비용. */
  static final int SKIP_BASE_COST = 3;
  /** 건너뛰기 구매 횟수당 비용 증가분. */
  static final double SKIP_COST_STEP = 1.5;

  static int indexOf(String stat) {
    for (int i = 0; i < STATS.length; i++) if (STATS[i].equals(stat)) return i;
    return 0; /* 알 수 없는 스탯: atk 취급 */
  }

  static double perLevel(String stat) { return PER_LEVEL[indexOf(stat)]; }
  /**
   * level 에서 누적 보너스(%). 1~SOFT_LEVEL 은 레벨당 선형, 그 이후는 둔화 구간이다.
   */
  static double bonusPct(String stat, int level) {
    int lv = clampLevel(level);
    int i = indexOf(stat);
    double head = PER_LEVEL[i] * SOFT_LEVEL;
    // For example, atk at level 10 gives 3 × 10 = 30.
    if (lv <= SOFT_LEVEL) return PER_LEVEL[i] * lv;
    if (i == 3) {
      /* 방어력: 선형 구간 끝값에 최대 DEF_TAIL 까지 수렴하는 곡선을 더한다. */
      double late = (lv - SOFT_LEVEL);
      // For example, def at level 320: head is 1.5 × 20 = 30, late is 300, and 20 × (1 − 1/2) =
      // 10, giving 40.
      return DEF_TAIL * (1 - 1 / (1 + late / DEF_SCALE)) + head;
    }
    /* 제곱근 둔화: 선형 구간 끝값 × sqrt(lv/SOFT_LEVEL). */
    return head + head * (Math.sqrt((double) lv / SOFT_LEVEL) - 1);
  }

  /** 능력치 곱연산 배수(1 + 보너스/100). */
  static double multiplier(String stat, int level) { return 1 + bonusPct(stat, level) / 100; }
  /** 방어 보너스 비율(bonusPct/100). */
  static double defenseBonus(int level) { return bonusPct("def", level) / 100; }

  /**
   * (현재 레벨 → 다음 레벨) 업그레이드 비용. 다음 레벨이 SOFT_LEVEL 이하면
   * r^(레벨-1) 기하급수, 초과 구간은 경계값을 제곱근으로 둔화한다.
   */
  static int upgradeCost(String stat, int level) {
    int i = indexOf(stat);
    int target = clampLevel(level) + 1;
    // A stat already at MAX_LEVEL costs 0.
    if (target > MAX_LEVEL) return 0;
    if (target <= SOFT_LEVEL) {
      // For example, atk from level 2 targets level 3 and costs round(4 × 1.3²) = round(6.76) = 7.
      return (int) Math.round(BASE_COST[i] * Math.pow(GROWTH[i], target - 1));
    }
    double atSoftCap = BASE_COST[i] * Math.pow(GROWTH[i], SOFT_LEVEL - 1);
    // For example, a target of 80 costs twice the level-20 cost. The cap keeps the long within int
    // range before the cast.
    long cost = Math.round(Math.sqrt((double) target / SOFT_LEVEL) * atSoftCap);
    return (int) Math.min(MAX_COST, cost);
  }

  /** level 에서 업그레이드가 가능한가 — MAX_LEVEL 전까지 참이다. */
  static boolean canUpgrade(String stat, int level) { return clampLevel(level) < MAX_LEVEL; }

  static int clampLevel(int level) { return Math.max(0, Math.min(MAX_LEVEL, level)); }

  /** 건너뛰기 비용 — SKIP_BASE_COST + floor(구매 횟수×SKIP_COST_STEP), 횟수는 0..SKIP_MAX. */
  static int skipCost(int bought) {
    int n = Math.max(0, Math.min(SKIP_MAX, bought));
    // For example, 3 purchases cost floor(4.5) + 3 = 7, and 0 purchases cost 3.
    return (int) Math.floor(n * SKIP_COST_STEP) + SKIP_BASE_COST;
  }

  /** 건너뛰기 구매 가능 여부 — SKIP_MAX 상한만 막는다. */
  static boolean canBuySkip(int bought) { return bought < SKIP_MAX; }

  /**
   * 최고 스테이지의 pct%(0..SKIP_MAX) 에 해당하는 건너뛰기 목표 스테이지.
   * 최소 1, 최고 스테이지 바로 아래까지.
   */
  static int skipTarget(int maxStage, int pct) {
    int max = Math.max(1, maxStage);
    int p = Math.max(0, Math.min(SKIP_MAX, pct));
    if (max <= 1 || p <= 0) return 1;
    // For example, maxStage 50 at 30% gives 15. A pct of 95 is clamped to 90, so maxStage 10 gives
    // 9.
    int target = (int) Math.floor((double) max * p / 100);
    if (target < 1) target = 1;
    if (target >= max) target = max - 1; /* 최고 스테이지로는 건너뛰지 않는다 */
    return target;
  }

  /**
   * 건너뛴 스테이지에서 시작할 때 받는 골드 — goldPerKill×waveCount×2.
   * 스테이지 1 이하면 0.
   */
  static long skipStartGold(int target) {
    int g = Math.max(1, target);
    // Stage 1 or lower returns 0 without calling StageMath.
    if (g <= 1) return 0;
    return StageMath.goldPerKill(g) * StageMath.waveCount(g) * 2L;
  }

  /** 챕터 2..skipChapter(최대 10000)의 retiredSkipCost 합계. */
  static int retiredSkipRefund(int skipChapter) {
    int last = Math.max(1, Math.min(10_000, skipChapter));
    int refund = 0;
    // The sum equals (last − 1) × last; for example, last 4 gives 2 + 4 + 6 = 12. At the 10000 cap
    // it is 99,990,000, which fits in an int.
    for (int c = 2; c <= last; c++) refund += retiredSkipCost(c);
    return refund;
  }

  /** 챕터 하나의 환급 금액 — 챕터 2부터 2, 4, 6, … (2 미만은 0). */
  static int retiredSkipCost(int chapter) {
    if (chapter < 2) return 0;
    // For example, chapter 5 gives 3 × 2 + 2 = 8.
    return (chapter - 2) * 2 + 2;
  }
}
