/*
 * Plain JUnit tests, with no Robolectric, of the pure rule classes StageMath, MergeMath,
 * FeverMath, EconomyMath, GradeMath, PermanentMath and CampFlow, each checked against hand-worked
 * values. Boards come from the board helper, which lays given grades over an empty board. Several
 * tests change one board through a chain of calls, so their assertions must stay in order.
 * Expected values are often written as the product of their factors, so each step of a curve shows
 * in the test.
 */
package com.dallanix.helldefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's rule classes, each rule and branch checked against values worked out by hand. */
public class RulesTest {

  /**
   * Only the leading cells are overwritten; passing more grades than the board holds makes
   * arraycopy throw.
   */
  private static int[] board(int... grades) {
    int[] b = MergeMath.emptyBoard();
    System.arraycopy(grades, 0, b, 0, grades.length);
    return b;
  }

  @Test
  public void stagesMapToChapterSlotAndBossLabels() {
    // Chapter 3 slot 7 gives stage 27, and label(27) turns it back into "3-7". The second
    // assertion fixes (0, 15) at stage 10.
    assertEquals(27, StageMath.global(3, 7));
    assertEquals(10, StageMath.global(0, 15));
    assertEquals("3-7", StageMath.label(27));
    // Stage 30 is the tenth stage of chapter 3 and gets the boss label. Stage 11 is chapter 2,
    // slot 1.
    assertEquals("3-보스", StageMath.label(30));
    assertTrue(StageMath.isBoss(10));
    assertFalse(StageMath.isBoss(11));
    assertEquals(2, StageMath.chapter(11));
    assertEquals(1, StageMath.slot(11));
  }

  @Test
  public void enemyStrengthFollowsTheChapterCurves() {
    // Stage 45 expects 8.4 × 1.42 × 1.42 × 1.2, which is about 20.3.
    assertEquals(1.0, StageMath.chapterBoost(5), 1e-9);
    assertEquals(1.9, StageMath.chapterBoost(10), 1e-9);
    assertEquals(3.7 * 1.1, StageMath.chapterBoost(13), 1e-9);
    assertEquals(8.4 * 1.42 * 1.42 * 1.2, StageMath.chapterBoost(45), 1e-9);
    assertEquals(2.46, StageMath.attackBoost(25), 1e-9);
    assertEquals(1.65 + 0.03 * 4, StageMath.attackBoost(15), 1e-9);
    assertEquals(2.3 + 0.55 * 2, StageMath.attackBoost(41), 1e-9);
    // Stage 20 rounds 28 × 1.072^19 × 3.7 × 1.45 first and only then multiplies by 5, so the
    // rounding order is part of the rule.
    assertEquals(1188, StageMath.enemyHp(10));
    assertEquals(28, StageMath.enemyHp(1));
    assertEquals(5 * Math.round(28 * Math.pow(1.072, 19) * 3.7 * 1.45), StageMath.enemyHp(20));
    // Stage 10 attack is 3 × round(4 × 1.05^9 × 1.35).
    assertEquals(3 * Math.round(4 * Math.pow(1.05, 9) * 1.35), StageMath.enemyAtk(10));
    // Speed climbs from 26 at stage 1 to 60 at stage 69, then drops to 33 at stage 70.
    assertEquals(26.0, StageMath.enemySpeed(1), 1e-9);
    assertEquals(60.0, StageMath.enemySpeed(69), 1e-9);
    assertEquals(33.0, StageMath.enemySpeed(70), 1e-9);
  }

  @Test
  public void wavesAndRewardsDependOnSlotAndChapter() {
    // Slots 1 and 9 give 6 and 14 waves, while boss stage 10 has a single wave.
    assertEquals(6, StageMath.waveCount(1));
    assertEquals(14, StageMath.waveCount(9));
    assertEquals(1, StageMath.waveCount(10));
    // Boss stage 10 pays 252 gold per kill against 10 at stage 1. Bosses of chapters 2 and 3 pay 1
    // and 2 gems.
    assertEquals(10, StageMath.goldPerKill(1));
    assertEquals(252, StageMath.goldPerKill(10));
    assertEquals(1, StageMath.gemsPerBoss(20));
    assertEquals(2, StageMath.gemsPerBoss(30));
    assertEquals(21.0, StageMath.clearSeconds(9), 1e-9);
  }

  @Test
  public void summonFillsTheFirstFreeSlotUntilTheBoardIsFull() {
    // The summon fills index 1, the only free cell, and stores the grade -4 as 0.
    int[] b = board(3, MergeMath.EMPTY, 5);
    assertEquals(1, MergeMath.summon(b, -4));
    assertEquals(0, b[1]);
    // A fresh int array is all grade 0 with no EMPTY cell, so it counts as full.
    int[] full = new int[MergeMath.SLOTS];
    assertEquals(-1, MergeMath.summon(full, 0));
    // firstEmpty also accepts arrays shorter than SLOTS.
    assertEquals(-1, MergeMath.firstEmpty(new int[] {1, 2}));
  }

  @Test
  public void mergeRaisesTheTargetAndEmptiesTheSource() {
    // Merging the two grade-2 cells at 3 and 7 raises cell 7 to 3, empties cell 3 and returns the
    // new grade.
    int[] b = board(0, 0, 0, 2, 0, 0, 0, 2);
    assertEquals(3, MergeMath.merge(b, 3, 7));
    assertEquals(MergeMath.EMPTY, b[3]);
    assertEquals(3, b[7]);
    // Each of these returns -1: grades 0 and 3 differ, the source and target are the same cell,
    // the source cell 3 is now empty, and index 16 is past the end.
    assertEquals(-1, MergeMath.merge(b, 0, 7));
    assertEquals(-1, MergeMath.merge(b, 0, 0));
    assertEquals(-1, MergeMath.merge(b, 3, 7));
    assertEquals(-1, MergeMath.merge(b, 0, 16));
    // Two MAX_INDEX grades cannot merge, and the failed call leaves the board unchanged.
    int[] top = board(GradeMath.MAX_INDEX, GradeMath.MAX_INDEX);
    assertEquals(-1, MergeMath.merge(top, 0, 1));
    assertEquals(GradeMath.MAX_INDEX, top[0]);
  }

  @Test
  public void dropMovesMergesOrSwapsByTheTarget() {
    // Trace on 1,1,2. Cells 1 and 2 hold different grades, so they swap, giving 1,2,1. The two 1s
    // at cells 0 and 2 then merge into a 2 at cell 2. That 2 moves to empty cell 5, and a second
    // drop from the now empty cell 2 returns "".
    int[] b = board(1, 1, 2);
    assertEquals("swap", MergeMath.drop(b, 1, 2));
    assertArrayEquals(new int[] {1, 2, 1}, new int[] {b[0], b[1], b[2]});
    assertEquals("merge", MergeMath.drop(b, 0, 2));
    assertEquals("move", MergeMath.drop(b, 2, 5));
    assertEquals(2, b[5]);
    assertEquals(MergeMath.EMPTY, b[2]);
    assertEquals("", MergeMath.drop(b, 2, 5));
    assertEquals("", MergeMath.drop(board(GradeMath.MAX_INDEX, GradeMath.MAX_INDEX), 0, 1));
    // Cell 5 is occupied, so move fails. Cell 2 is empty, so swap fails.
    assertFalse(MergeMath.move(b, 1, 5));
    assertFalse(MergeMath.swap(b, 1, 2));
  }

  @Test
  public void autoMergeTakesTheLowestPairAndCountsRemainingPairs() {
    // The board holds grade 1 at cells 2, 4 and 5 and grade 2 at cells 1, 3 and 6, giving 2 pairs.
    // The auto merge takes grade 1 and joins cells 2 and 4, leaving cell 5 alone.
    int[] b = board(4, 2, 1, 2, 1, 1, 2);
    assertEquals(2, MergeMath.mergeablePairs(b));
    assertTrue(MergeMath.autoMergeOnce(b));
    assertEquals(MergeMath.EMPTY, b[2]);
    assertEquals(2, b[4]);
    assertEquals(1, b[5]);
    // The two top grades cannot merge, yet mergeablePairs still counts them as one pair.
    int[] none = board(1, 2, 3, GradeMath.MAX_INDEX, GradeMath.MAX_INDEX);
    assertFalse(MergeMath.autoMergeOnce(none));
    assertEquals(1, MergeMath.mergeablePairs(none));
  }

  @Test
  public void boardSummariesSkipEmptySlots() {
    // best is -1 on an empty board. boardValue sums the grades, so 3 + 7 + 0 = 10.
    assertEquals(-1, MergeMath.best(MergeMath.emptyBoard()));
    assertEquals(7, MergeMath.best(board(3, 7, 0)));
    assertEquals(10, MergeMath.boardValue(board(3, 7, 0)));
    // Three, four and twelve grade-0 units give 1, 2 and 3 defenders.
    assertEquals(1, MergeMath.defenderCount(board(0, 0, 0)));
    assertEquals(2, MergeMath.defenderCount(board(0, 0, 0, 0)));
    assertEquals(3, MergeMath.defenderCount(board(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
  }

  @Test
  public void feverChargesActivatesAndRunsOut() {
    // 90 caps at 100. NaN and -5 still give finite results that are not negative: 50 and 14.
    assertEquals(100, FeverMath.add(90, false), 1e-9);
    assertEquals(50, FeverMath.add(Double.NaN, true), 1e-9);
    assertEquals(14, FeverMath.add(-5, false), 1e-9);
    // Activation needs a full meter and a second argument of 0.
    assertTrue(FeverMath.activatable(100, 0));
    assertFalse(FeverMath.activatable(100, 1));
    assertFalse(FeverMath.activatable(99, 0));
    // Ticking 0.05 by 0.1 floors at 0, and a negative step leaves the meter at 5.
    assertEquals(0, FeverMath.tick(0.05, 0.1), 1e-9);
    assertEquals(5, FeverMath.tick(5, -1), 1e-9);
    // A non-zero fever argument turns 10 gold into 15 and doubles the rate.
    assertEquals(15, FeverMath.gold(10, 1));
    assertEquals(10, FeverMath.gold(10, 0));
    assertEquals(2.0, FeverMath.rateMult(3), 1e-9);
    assertEquals(1.0, FeverMath.rateMult(0), 1e-9);
  }

  @Test
  public void tapsHitHarderWithAFloorAndWaitForTheCooldown() {
    // Tap damage 10 becomes 16, and a negative input still deals 5.
    assertEquals(16, FeverMath.tapDamage(10));
    assertEquals(5, FeverMath.tapDamage(-3));
    assertTrue(FeverMath.canTap(0));
    // The cooldown value set right after a tap still blocks the next tap.
    assertFalse(FeverMath.canTap(FeverMath.cooldownAfter()));
  }

  @Test
  public void summonCostsGrowPerKindAndRebirthPaysGems() {
    // Costs differ by kind at the same count (char 23, home 26). Negative counts and a null kind
    // still return a cost.
    assertEquals(23, EconomyMath.summonCost("char", 10));
    assertEquals(12, EconomyMath.summonCost("weapon", -5));
    assertEquals(26, EconomyMath.summonCost("home", 10));
    assertEquals(14, EconomyMath.summonCost(null, 0));
    // Rebirth pays 11 gems at 23 and nothing at 1 or 0. It unlocks at 11, not 10.
    assertEquals(11, EconomyMath.gemsForRebirth(23));
    assertEquals(2, EconomyMath.gemsForRebirth(5));
    assertEquals(0, EconomyMath.gemsForRebirth(1));
    assertEquals(0, EconomyMath.gemsForRebirth(0));
    assertTrue(EconomyMath.rebirthUnlocked(11));
    assertFalse(EconomyMath.rebirthUnlocked(10));
  }

  @Test
  public void gradeNamesTiersAndMerging() {
    // Index 57 reads "A급 8강", and shortName drops the 급. Index 9 is the top of tier F, and index 0
    // is its first.
    assertEquals("A급 8강", GradeMath.name(57));
    assertEquals("A 8강", GradeMath.shortName(57));
    assertEquals("F급 최강", GradeMath.name(9));
    assertEquals("F급 1강", GradeMath.name(0));
    // tierName takes a tier number rather than a grade index, so 9 is EX here while name(9) is
    // tier F.
    assertEquals("EX급", GradeMath.tierName(9));
    assertEquals("EX2급", GradeMath.tierName(10));
    assertEquals("-", GradeMath.name(-1));
    // Index 88 merges to 89, and 89 has no next grade.
    assertEquals(89, GradeMath.merged(88));
    assertEquals(-1, GradeMath.merged(89));
    assertFalse(GradeMath.canMerge(-1));
  }

  @Test
  public void gradeSkinsNamesAndStats() {
    // Skins cap at 9 for index 999, and a negative index gives skin 0.
    assertEquals(2, GradeMath.wallSkin(25));
    assertEquals(9, GradeMath.wallSkin(999));
    assertEquals(0, GradeMath.charSkin(-5));
    // An unknown kind "x" still gets a name instead of failing.
    assertEquals("물총", GradeMath.itemName("x", 0));
    assertEquals("전설의 수호신", GradeMath.itemName("char", 95));
    assertEquals("황금 궁궐", GradeMath.itemName("home", 89));
    assertEquals("모래주머니", GradeMath.itemName("wall", 25));
    assertEquals(9, GradeMath.weaponKind(80));
    // A negative index still gives 300 home HP, index -1 deals 0 damage, and an index past the
    // range still gives a finite rate.
    assertEquals(300, GradeMath.homeHp(-2));
    assertEquals(0.72, GradeMath.wallDefense(20), 1e-9);
    assertEquals(0, GradeMath.weaponDamage(-1));
    assertEquals(7.0, GradeMath.charRate(200), 1e-9);
  }

  @Test
  public void permanentBonusesAreLinearThenSlowDown() {
    // Attack gives 30 at level 10 but only 120 at level 80, not 240, so growth slows after a
    // point. An unknown key behaves like atk, and negative levels give 0.
    assertEquals(30, PermanentMath.bonusPct("atk", 10), 1e-9);
    assertEquals(120, PermanentMath.bonusPct("atk", 80), 1e-9);
    assertEquals(40, PermanentMath.bonusPct("def", 320), 1e-9);
    assertEquals(30, PermanentMath.bonusPct("unknown", 10), 1e-9);
    assertEquals(0, PermanentMath.bonusPct("hp", -3), 1e-9);
    // multiplier returns a factor (1.5), not a percent.
    assertEquals(1.5, PermanentMath.multiplier("gold", 10), 1e-9);
  }

  @Test
  public void upgradeCostsGrowAndStopAtTheCap() {
    assertEquals(7, PermanentMath.upgradeCost("atk", 2));
    // Level 79 costs round(2 × 4 × 1.3^19). At MAX_LEVEL the cost is 0 and upgrading is refused.
    double soft = 4 * Math.pow(1.3, 19);
    assertEquals(Math.round(2 * soft), PermanentMath.upgradeCost("atk", 79));
    assertEquals(0, PermanentMath.upgradeCost("atk", PermanentMath.MAX_LEVEL));
    assertFalse(PermanentMath.canUpgrade("atk", PermanentMath.MAX_LEVEL));
  }

  @Test
  public void skipsCostTargetPayAndRefund() {
    // Skip costs at levels 0, 3 and 500 are 3, 7 and 138.
    assertEquals(3, PermanentMath.skipCost(0));
    assertEquals(7, PermanentMath.skipCost(3));
    assertEquals(138, PermanentMath.skipCost(500));
    // The expected targets match the percent of the stage, rounded down, with a floor of 1: 30% of
    // 50 is 15, and 95% of 10 is 9.5, which becomes 9.
    assertEquals(15, PermanentMath.skipTarget(50, 30));
    assertEquals(9, PermanentMath.skipTarget(10, 95));
    assertEquals(1, PermanentMath.skipTarget(1, 50));
    assertEquals(1, PermanentMath.skipTarget(50, 0));
    // Entry gold for stage 15 is two full stages of kill gold, goldPerKill(15) × waveCount(15) ×
    // 2.
    assertEquals(0, PermanentMath.skipStartGold(1));
    assertEquals(StageMath.goldPerKill(15) * StageMath.waveCount(15) * 2,
        PermanentMath.skipStartGold(15));
    // A legacy skip chapter 4 refunds 12 gems, and chapter 1 refunds none.
    assertEquals(12, PermanentMath.retiredSkipRefund(4));
    assertEquals(0, PermanentMath.retiredSkipRefund(1));
  }

  @Test
  public void campPhasesGateEntryDemonsAndShop() {
    // The phases are plain ints, read only through the CampFlow predicates.
    int waiting = CampFlow.afterRebirth();
    int battle = CampFlow.afterEnter();
    assertTrue(CampFlow.canEnter(waiting));
    assertFalse(CampFlow.canEnter(battle));
    assertFalse(CampFlow.demonsCome(waiting));
    assertTrue(CampFlow.demonsCome(battle));
    assertTrue(CampFlow.shopOpen(waiting) && CampFlow.shopOpen(battle));
    // With 30% of stage 50 the target is 15, and entry pays that stage's start gold. The third
    // argument 10 multiplies it by 1.5, the same factor as multiplier("gold", 10).
    assertEquals(0, CampFlow.entryGold(1, 50, 0));
    assertEquals(PermanentMath.skipStartGold(15), CampFlow.entryGold(50, 30, 0));
    assertEquals(Math.round(PermanentMath.skipStartGold(15) * 1.5), CampFlow.entryGold(50, 30, 10));
  }
}
