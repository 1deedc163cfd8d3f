/*
 * Pure equipment grade logic built on one int index, with tier = index / STEPS and step = index %
 * STEPS. The index drives display names, one-step merging up to MAX_INDEX, per-kind skin lookup
 * through upper-bound tables, and stat curves. Names and weapon kind are read through the skin
 * index, so each name table must stay as long as its bound table.
 */
package com.dallanix.helldefense;

/** 장비 등급 순수 로직. 등급 index = tier × STEPS + step.
 *  TIERS를 넘는 tier는 EX급으로 표시하고, step 9는 "최강"으로 표시한다. */
public final class GradeMath {
    private GradeMath() {}

    static final String[] TIERS = {"F","E","D","C","B","A","S","SS","SSS"};
    static final int STEPS = 10;
    /**
     * With 9 tiers of 10 steps this is 89. At or above it, merged returns -1 and canMerge returns
     * false.
     */
    static final int MAX_INDEX = TIERS.length * STEPS - 1; // 이 등급에서는 더 병합할 수 없다 (= SSS급 최강)

    static String tierName(int tier) {
        if (tier < 0) return "?";
        if (tier < TIERS.length) return TIERS[tier] + "급";
        // Tiers past the table become EX levels: tier 9 shows as EX급 and tier 10 as EX2급.
        int ex = tier - TIERS.length + 1;
        return ex == 1 ? "EX급" : "EX" + ex + "급";
    }

    static String stepName(int step) {
        if (step < 0) return "?";
        // Steps show one-based, so step 0 reads 1강, while the last step reads 최강.
        return step >= STEPS - 1 ? "최강" : (step + 1) + "강";
    }

    static String name(int index) {
        if (index < 0) return "-";
        return tierName(index / STEPS) + " " + stepName(index % STEPS);
    }

    static String shortName(int index) {
        if (index < 0) return "-";
        int step = index % STEPS;
        // Gives the same text as name but with every 급 removed. Example: index 57 is tier 5 step
        // 7, giving A 8강.
        return tierName(index / STEPS).replace("급", "") + " " + (step >= STEPS - 1 ? "최강" : (step + 1) + "강");
    }

    static int tierOf(int index) { return index / STEPS; }
    static int stepOf(int index) { return index % STEPS; }

    /**
     * A negative index or one at MAX_INDEX yields -1, so callers must check for it before using
     * the result.
     */
    static int merged(int index) { return index >= 0 && index < MAX_INDEX ? index + 1 : -1; }
    static boolean canMerge(int index) { return index >= 0 && index < MAX_INDEX; }

    /** 등급 index → 외형 스킨 경계표(각 값 이하의 index가 해당 스킨).
     *  표를 넘는 index는 마지막 스킨을 재사용한다. */
    private static final int[] HOME_UP_TO = {4,9,19,29,39,49,59,69,79,84,89};
    private static final String[] HOME_NAMES = {"돗자리","텐트","비닐하우스","컨테이너","오두막","작은 집","2층 벽돌집","기와집","돌담 성채","철벽 요새","황금 궁궐"};
    private static final int[] WALL_UP_TO = {9,19,29,39,49,59,69,79,84,89};
    private static final String[] WALL_NAMES = {"잡초 더미","나뭇가지 울타리","모래주머니","철조망 바리케이드","통나무 방벽","벽돌 담장","콘크리트 방호벽","강철 성벽","레이저 방어막","황금 결계"};
    private static final int[] WEAPON_UP_TO = {4,9,19,29,39,49,59,69,79,89};
    private static final String[] WEAPON_NAMES = {"물총","짱돌","새총","화살","권총","소총","기관총","미사일","플라즈마총","레이저 캐논"};
    private static final int[] WEAPON_KIND = {0,1,2,3,4,5,6,7,8,9};
    private static final int[] CHAR_UP_TO = {9,19,29,39,49,59,69,79,89};
    private static final String[] CHAR_NAMES = {"잠옷 입은 백수","편의점 알바생","체육부 학생","보안요원","특전사 군인","특수요원","사이보그 사수","천재 공학자","전설의 수호신"};

    static int skinOf(int[] upTo, int index) {
        if (index < 0) index = 0;
        // Returns the first bucket whose bound covers the index. Negatives count as 0, and indexes
        // past the last bound reuse the last skin. Example: wall index 25 passes 9 and 19 and
        // stops at 29, giving skin 2.
        for (int i = 0; i < upTo.length; i++) if (index <= upTo[i]) return i;
        return upTo.length - 1;
    }
    static int homeSkin(int index) { return skinOf(HOME_UP_TO, index); }
    static int wallSkin(int index) { return skinOf(WALL_UP_TO, index); }
    static int weaponSkin(int index) { return skinOf(WEAPON_UP_TO, index); }
    static int charSkin(int index) { return skinOf(CHAR_UP_TO, index); }

    static String homeName(int index) { return HOME_NAMES[homeSkin(index)]; }
    static String wallName(int index) { return WALL_NAMES[wallSkin(index)]; }
    static String weaponName(int index) { return WEAPON_NAMES[weaponSkin(index)]; }
    static String charName(int index) { return CHAR_NAMES[charSkin(index)]; }
    static int weaponKind(int index) { return WEAPON_KIND[weaponSkin(index)]; }

    /** kind별 아이템 이름. 알 수 없는 kind는 무기 이름을 쓴다. */
    static String itemName(String kind, int index) {
        if ("home".equals(kind)) return homeName(index);
        if ("wall".equals(kind)) return wallName(index);
        if ("char".equals(kind)) return charName(index);
        return weaponName(index);
    }

    /** 집 체력: 300 × 1.3^index. */
    static long homeHp(int index) { return Math.round(300 * Math.pow(1.3, Math.max(0, index))); }
    /** 성벽 방어율: 등급당 0.045, 최대 0.72. */
    static double wallDefense(int index) { return Math.min(0.72, Math.max(0, index) * 0.045); }
    /** 무기 공격력: 10 × 1.45^index, 최소 1. */
    static long weaponDamage(int index) { return index < 0 ? 0 : Math.max(1, Math.round(10 * Math.pow(1.45, index))); }
    /** 인간 능력치 배율: 1.4 + 0.063 × index, 최대 7.0. */
    static double charRate(int index) { return index < 0 ? 0 : Math.min(7.0, 1.4 + 0.063 * index); }
    /**
     * Each count equals the length of its bound table, so it is one past the highest skin index
     * skinOf can return for that kind.
     */
    static int homeSkinCount() { return HOME_NAMES.length; }
    static int wallSkinCount() { return WALL_NAMES.length; }
    static int weaponSkinCount() { return WEAPON_NAMES.length; }
    static int charSkinCount() { return CHAR_NAMES.length; }
}
