/*
 * Applies the rules of a 16-slot hero board held as an int array of grades, with EMPTY marking
 * free slots. Every mutator changes the array in place and first checks indices and slot contents,
 * returning -1, false or "" without touching the board when an action is invalid. drop picks move,
 * merge or swap from the target slot's contents. GradeMath supplies which grades can merge and the
 * grade they produce.
 */
package com.dallanix.helldefense;

/**
 * 4×4(16칸) 영웅 보드 규칙 — 합치기 엔진.
 * 슬롯값은 등급(0..MAX)이고 EMPTY(-1)는 빈 칸이다.
 */
public final class MergeMath {

  private MergeMath() {}

  static final int SLOTS = 16;
  static final int EMPTY = -1;

  /** 빈 4×4 보드. */
  static int[] emptyBoard() {
    int[] board = new int[SLOTS];
    for (int i = 0; i < SLOTS; i++) board[i] = EMPTY;
    return board;
  }

  /** 보드의 첫 빈 슬롯 인덱스 — 없으면 -1(꽉 참). */
  static int firstEmpty(int[] board) {
    // The length check makes a short array report -1 once its entries run out.
    for (int i = 0; i < SLOTS; i++) if (i < board.length && board[i] == EMPTY) return i;
    return -1;
  }

  /** 채워진 슬롯 수. */
  static int filled(int[] board) {
    int n = 0;
    for (int i = 0; i < SLOTS && i < board.length; i++) if (board[i] != EMPTY) n++;
    return n;
  }

  /**
   * 보드에 새 유닛을 소환(첫 빈 칸). 배치된 슬롯 인덱스를 반환, 꽉 찼으면 -1.
   * 음수 등급은 0 으로 올린다.
   */
  static int summon(int[] board, int grade) {
    int slot = firstEmpty(board);
    if (slot < 0) return -1;
    board[slot] = Math.max(0, grade);
    return slot;
  }

  /**
   * 같은 등급(합칠 수 있는 등급) 두 슬롯을 합친다 — to 칸이 등급 상승, from 칸은 비워진다.
   * 성공하면 새 등급, 불가능하면 -1(보드 불변).
   */
  static int merge(int[] board, int from, int to) {
    // Indices are checked against SLOTS only, so the board must hold at least 16 entries.
    if (from == to || from < 0 || to < 0 || from >= SLOTS || to >= SLOTS) return -1;
    final int a = board[from];
    final int b = board[to];
    if (a == EMPTY || b == EMPTY || a != b) return -1;
    if (!GradeMath.canMerge(a)) return -1;

    // For example, grade 2 in slots 3 and 7: slot 7 becomes GradeMath.merged(2) and slot 3 is
    // emptied.
    final int next = GradeMath.merged(a);
    board[to] = next;
    board[from] = EMPTY;
    return next;
  }

  /** from 유닛을 빈 to 칸으로 이동. */
  static boolean move(int[] board, int from, int to) {
    if (from == to || from < 0 || to < 0 || from >= SLOTS || to >= SLOTS) return false;
    if (board[from] == EMPTY || board[to] != EMPTY) return false;

    board[to] = board[from];
    board[from] = EMPTY;
    return true;
  }

  /** from 유닛과 to 유닛의 위치 교체(둘 다 채워진 칸일 때). */
  static boolean swap(int[] board, int from, int to) {
    if (from == to || from < 0 || to < 0 || from >= SLOTS || to >= SLOTS) return false;
    final int a = board[from];
    final int b = board[to];
    if (a == EMPTY || b == EMPTY) return false;

    board[from] = b;
    board[to] = a;
    return true;
  }

  /**
   * 드롭 액션 실행 — 빈 칸이면 이동·같은 등급이면 합치기·다른 등급이면 교체.
   * 적용된 액션 이름(move|merge|swap)을 반환, 무효면 빈 문자열.
   */
  static String drop(int[] board, int from, int to) {
    if (from == to || from < 0 || to < 0 || from >= SLOTS || to >= SLOTS) return "";
    final int a = board[from];
    if (a == EMPTY) return "";

    final int b = board[to];
    // An empty target moves the unit, an equal grade tries a merge (which can still fail on
    // canMerge and return ""), and any other grade swaps.
    if (b == EMPTY) return move(board, from, to) ? "move" : "";
    if (a == b) return merge(board, from, to) > -1 ? "merge" : "";
    return swap(board, from, to) ? "swap" : "";
  }

  /** 등급이 같은 유닛 한 쌍을 상위 등급으로 합친다. 합치기를 했으면 true(꽉 차 있어도 가능). */
  static boolean autoMergeOnce(int[] board) {
    // Grades are scanned from 0 up to just below MAX_INDEX, so the lowest mergeable pair is merged
    // first and the top grade is never paired. The merged unit lands in the later slot.
    for (int grade = 0; grade < GradeMath.MAX_INDEX; grade++) {
      int first = -1;
      for (int i = 0; i < SLOTS; i++) {
        if (board[i] != grade) continue;
        if (first < 0) { first = i; continue; }

        board[first] = EMPTY;
        board[i] = GradeMath.merged(grade);
        return true;
      }
    }
    return false;
  }

  /** 같은 등급 쌍의 개수. */
  static int mergeablePairs(int[] board) {
    int pairs = 0;
    final int[] count = new int[GradeMath.MAX_INDEX + 1];
    for (int i = 0; i < SLOTS; i++) {
      // Values outside 0..MAX_INDEX, including EMPTY, are skipped so they cannot index outside
      // count.
      if (board[i] < 0 || board[i] > GradeMath.MAX_INDEX) continue;
      count[board[i]]++;
    }
    // For example, three grade-1 units and two grade-2 units give 1 + 1 = 2 pairs; an odd leftover
    // unit is not counted.
    for (int g = 0; g <= GradeMath.MAX_INDEX; g++) pairs += count[g] / 2;
    return pairs;
  }

  /** 보드의 최고 등급(없으면 -1). */
  static int best(int[] board) {
    int best = -1;
    // EMPTY equals the starting -1 and never beats it, so an empty board returns -1.
    for (int i = 0; i < SLOTS; i++) if (board[i] > best) best = board[i];
    return best;
  }

  /**
   * 자동 전투에 동원할 방어 유닛 수.
   * 기본 1명 + 4유닛마다 추가(최대 3명).
   */
  static int defenderCount(int[] charBoard) {
    // 0–3 units give 1 defender, 4–7 give 2, and 8 or more give 3.
    return Math.min(2, filled(charBoard) / 4) + 1;
  }

  /** 보드 등급 합(빈 칸은 0). */
  static long boardValue(int[] board) {
    long sum = 0L;
    // Grade 0 and EMPTY both add nothing.
    for (int i = 0; i < SLOTS; i++) if (board[i] > 0) sum += board[i];
    return sum;
  }
}
