/*
 * Tests SaveCodec's defaults and normalize through the Json helper. They run under Robolectric
 * because org.json in the plain Android stub jar only throws. Each test feeds raw text to
 * normalize, parses the result back into maps, and checks the clamped, filled or refunded fields.
 * Numbers beyond int range are read as long.
 */
package com.dallanix.helldefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveCodecTest {

  private static Map<String, Object> parse(String text) {
    // Gives null for text that is not a JSON object.
    return Json.map(Json.tryParse(text));
  }

  @Test
  public void defaultsWriteAndReadBack() {
    String text = Json.stringify(SaveCodec.defaults());
    // No ".0" anywhere shows that whole numbers are written as integers.
    assertFalse(text, text.contains(".0"));
    Map<String, Object> back = parse(text);
    // Normalizing the defaults changes nothing.
    assertEquals(back, parse(SaveCodec.normalize(text)));
    assertEquals("weapon", back.get("tab"));
    assertEquals(true, Json.child(back, "settings").get("music"));
  }

  @Test
  public void normalizeClampsNumbers() {
    // The input packs out-of-range values into one save: gold over the cap, maxStage below stage,
    // a "NaN" string, a skill at 99, a padded decimal string and skipPct 500.
    Map<String, Object> o = parse(SaveCodec.normalize("{\"stage\":40,\"maxStage\":12,"
        + "\"gold\":8000000000000000001,\"kills\":8000000000000000,\"gems\":\"NaN\",\"skills\":{\"fire\":99,\"ice\":\" 3.9 \"},"
        + "\"perm\":{\"v\":1,\"skipPct\":500}}"));
    // Gold and kills exceed int, so longValue is used; Json.i would truncate them.
    assertEquals(9_000_000_000_000_000L, ((Number) o.get("gold")).longValue());
    assertEquals(40, Json.i(o, "stage", -1));
    assertEquals(40, Json.i(o, "maxStage", -1));
    assertEquals(8_000_000_000_000_000L, ((Number) o.get("kills")).longValue());
    assertEquals(0, Json.i(o, "gems", -1));
    // Fire is capped at 10. " 3.9 " is trimmed, parsed and truncated to 3.
    assertEquals(10, Json.i(Json.child(o, "skills"), "fire", -1));
    assertEquals(3, Json.i(Json.child(o, "skills"), "ice", -1));
    assertEquals(90, Json.i(Json.child(o, "perm"), "skipPct", -1));
  }

  @Test
  public void legacySkipChapterIsRefundedOnce() {
    // Without perm.v the old skipChapter 4 is refunded as gems and reset to 1. Normalizing again
    // returns the same text, so the refund is paid once.
    String first = SaveCodec.normalize("{\"gems\":5,\"skipChapter\":4}");
    Map<String, Object> o = parse(first);
    assertEquals(5 + PermanentMath.retiredSkipRefund(4), Json.i(o, "gems", -1));
    assertEquals(1, Json.i(o, "skipChapter", -1));
    assertEquals(first, SaveCodec.normalize(first));

    // With perm.v present, no refund is paid and skipChapter stays 4.
    Map<String, Object> kept = parse(SaveCodec.normalize("{\"gems\":5,\"skipChapter\":4,\"perm\":{\"v\":1}}"));
    assertEquals(5, Json.i(kept, "gems", -1));
    assertEquals(4, Json.i(kept, "skipChapter", -1));
  }

  @Test
  public void everyBoardHoldsSixteenCells() {
    // Weapon cells round to nearest (3.6 to 4, -0.4 to 0, -0.6 to -1). "x" becomes -1, and 500
    // becomes MAX_INDEX.
    Map<String, Object> o = parse(SaveCodec.normalize(
        "{\"boards\":{\"weapon\":[3.6,-0.4,-0.6,\"x\",500],\"char\":[1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1]}}"));
    Map<String, Object> boards = Json.child(o, "boards");
    // Short boards are padded, the 20-cell char board is cut, and the missing wall board is
    // filled, all to 16 cells.
    for (String k : SaveCodec.KINDS) assertEquals(k, 16, Json.arr(boards, k).size());
    List<Object> weapon = Json.arr(boards, "weapon");
    assertEquals(Arrays.<Object>asList(4, 0, -1, -1, GradeMath.MAX_INDEX, -1), weapon.subList(0, 6));
    assertEquals(-1, Json.arr(boards, "wall").get(0));
  }

  @Test
  public void badTabAndAutoTargetFallBack() {
    // "home" is not an accepted tab and falls back to "weapon". The number 7 falls back to "tab",
    // while "all" is kept.
    Map<String, Object> o = parse(SaveCodec.normalize("{\"tab\":\"home\",\"autoTarget\":7}"));
    assertEquals("weapon", o.get("tab"));
    assertEquals("tab", o.get("autoTarget"));
    assertEquals("all", parse(SaveCodec.normalize("{\"autoTarget\":\"all\"}")).get("autoTarget"));
  }

  @Test
  public void textThatIsNotAJsonObjectGivesNull() {
    // Trailing text after a valid object fails parsing. normalize gives null for non-JSON text, a
    // top-level array and null.
    assertNull(Json.tryParse("{\"gold\":1} trailing"));
    assertNull(Json.tryParse("not json"));
    assertNull(SaveCodec.normalize("not json"));
    assertNull(SaveCodec.normalize("[1]"));
    assertNull(SaveCodec.normalize(null));
  }
}
