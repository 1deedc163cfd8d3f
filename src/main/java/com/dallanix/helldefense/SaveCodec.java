/*
 * Builds the default save state and rebuilds any parsed save into a fixed schema by reading each
 * known key, coercing it to a number, boolean or allowed string, and clamping it to a range.
 * normalize parses raw text and hands the map to normalizeMap. normalizeMap fills a fresh output
 * map, so keys it does not write are dropped. It uses number() and clampLong for every numeric
 * field, permMap for the upgrade block and normalizeBoard for each board. The refund step depends
 * on skipChapter being read first and on perm.v, which permMap always writes as 1.
 */
package com.dallanix.helldefense;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 세이브 JSON 스키마의 기본값과 정규화기.
 *
 * <p>입력 JSON은 normalize()를 거쳐 손상되거나 빠진 값만 기본값으로 채우고, 숫자는 범위로 클램프한다.
 * 영구 강화 스키마(perm.v)가 없는 세이브는 1회에 한해 레거시 skipChapter 값을 젬으로 환불하고
 * skipChapter를 1로 되돌린다.
 */
public final class SaveCodec {

    static final String KEY_STATE    = "state.v1";

    /**
     * The order and names here set the keys of both boards and summons, in defaults and in
     * normalizeMap alike.
     */
    static final String[] KINDS = {"weapon", "char", "wall", "home"};

    private SaveCodec(){}

    /**
     * Returns a new map on each call, so callers may change it without affecting later defaults.
     */
    static Map<String, Object> defaults(){
        Map<String, Object> d = Json.obj();
        d.put("v", 1);
        d.put("gold", 0L);
        d.put("gems", 0);
        d.put("stage", 1);
        d.put("maxStage", 1);
        d.put("skipChapter", 1);
        d.put("waiting", false);
        d.put("rebirths", 0);
        d.put("kills", 0L);
        Map<String, Object> boards = Json.obj();
        Map<String, Object> summons = Json.obj();
        // Each kind gets its own list from emptyBoard, so editing one board never changes another.
        for(String k: KINDS){ boards.put(k, emptyBoard()); summons.put(k, 0); }
        d.put("boards", boards);
        d.put("summons", summons);
        Map<String, Object> s = Json.obj();
        s.put("sound", true); s.put("music", true); s.put("vibrate", true);
        d.put("settings", s);
        d.put("tab", "weapon");
        d.put("autoSummon", false);
        d.put("autoMerge", false);
        d.put("autoSkill", false);
        d.put("autoTarget", "tab");
        Map<String, Object> sk = Json.obj();
        sk.put("fire", 0); sk.put("ice", 0); sk.put("repair", 0);
        d.put("skills", sk);
        // Passing null makes number() return 0 for every stat, so each level and skipPct starts at
        // 0.
        d.put("perm", permMap(null));
        return d;
    }

    /** 영구 강화 레벨 맵을 STATS 정의대로 정규화(레벨은 0..9999999, skipPct는 0..90으로 clamp). */
    static Map<String, Object> permMap(Map<String, Object> src){
        Map<String, Object> m = Json.obj();
        for(String s: PermanentMath.STATS){
            // Values are floored and then clamped, so 12.7 becomes 12, -3 becomes 0 and a
            // non-numeric string becomes 0.
            m.put(s, (int)clampLong(number(src, s), 0, PermanentMath.MAX_LEVEL));
        }
        m.put("skipPct", (int)clampLong(number(src, "skipPct"), 0, PermanentMath.SKIP_MAX));
        // Writing v = 1 marks the save as migrated, so the skipChapter refund in normalizeMap runs
        // at most once per save.
        m.put("v", 1);
        return m;
    }

    private static List<Object> emptyBoard(){
        List<Object> b = new ArrayList<>();
        // -1 marks an empty cell, and 16 cells is the same length that normalizeBoard enforces.
        for(int i=0;i<MergeMath.SLOTS;i++) b.add(MergeMath.EMPTY);
        return b;
    }

    /** 임의 JSON 문자열/객체를 위 스키마로 정규화해 직렬화(값은 클램프). JSON 객체가 아니면 null. */
    static String normalize(String raw){
        // Text that is not a JSON object gives null, so the caller keeps the stored state or
        // falls back to the defaults.
        Map<String, Object> in = Json.map(raw == null ? null : Json.tryParse(raw));
        return in == null ? null : Json.stringify(normalizeMap(in));
    }

    static Map<String, Object> normalizeMap(Map<String, Object> in){
        // Missing numeric keys read as 0 and then clamp up to their minimum, so a missing stage
        // becomes 1.
        Map<String, Object> s = in == null ? Json.obj() : in;
        Map<String, Object> o = Json.obj();
        o.put("v", 1);
        o.put("gold", clampLong(number(s, "gold"), 0, 9_000_000_000_000_000L));
        int stage = (int)clampLong(number(s, "stage"), 1, 1_000_000);
        int maxStage = (int)clampLong(number(s, "maxStage"), 1, 1_000_000);
        // Keeps maxStage at or above stage: stage 40 with maxStage 12 saves maxStage 40.
        if(maxStage < stage) maxStage = stage;
        o.put("stage", stage);
        o.put("maxStage", maxStage);
        // Read before the perm check, because the refund amount is computed from this value.
        int skipChapter = (int)clampLong(number(s, "skipChapter"), 1, 10_000);
        o.put("skipChapter", skipChapter);
        o.put("rebirths", (int)clampLong(number(s, "rebirths"), 0, 1_000_000));
        o.put("kills", clampLong(number(s, "kills"), 0, 9_000_000_000_000_000L));
        o.put("waiting", Json.b(s, "waiting", false));

        // 영구 강화 스키마 v1을 이미 거친 세이브인지.
        Map<String, Object> permIn = Json.child(s, "perm");
        // A save is treated as legacy when perm is absent or perm.v is below 1.
        boolean grandfathered = permIn != null && Json.i(permIn, "v", 0) >= 1;
        long gems = clampLong(number(s, "gems"), 0, 1_000_000_000L);
        if(!grandfathered){
            // 레거시 skipChapter를 젬으로 환불하고 값을 초기화한다.
            gems = Math.min(1_000_000_000L, gems + PermanentMath.retiredSkipRefund(skipChapter));
            // Replaces the value written a few lines earlier, so a refunded chapter is not
            // refunded again.
            o.put("skipChapter", 1);
        }
        o.put("gems", (int)gems);

        o.put("perm", permMap(permIn));

        Map<String, Object> boardsIn = Json.child(s, "boards");
        Map<String, Object> summonsIn = Json.child(s, "summons");
        Map<String, Object> boards = Json.obj();
        Map<String, Object> summons = Json.obj();
        for(String k: KINDS){
            boards.put(k, normalizeBoard(Json.arr(boardsIn, k)));
            summons.put(k, (int)clampLong(number(summonsIn, k), 0, 10_000_000));
        }
        o.put("boards", boards);
        o.put("summons", summons);

        Map<String, Object> sin = Json.child(s, "settings");
        Map<String, Object> st = Json.obj();
        st.put("sound", Json.b(sin, "sound", true));
        st.put("music", Json.b(sin, "music", true));
        st.put("vibrate", Json.b(sin, "vibrate", true));
        o.put("settings", st);

        String tab = Json.s(s, "tab", "weapon");
        // Only weapon, wall and char are accepted, and any other value falls back to weapon.
        if(!("weapon".equals(tab)||"wall".equals(tab)||"char".equals(tab))) tab = "weapon";
        o.put("tab", tab);
        o.put("autoSummon", Json.b(s, "autoSummon", false));
        o.put("autoMerge", Json.b(s, "autoMerge", false));
        o.put("autoSkill", Json.b(s, "autoSkill", false));
        String at = Json.s(s, "autoTarget", "tab");
        if(!("all".equals(at)||"tab".equals(at))) at = "tab";
        o.put("autoTarget", at);

        Map<String, Object> skIn = Json.child(s, "skills");
        Map<String, Object> sk = Json.obj();
        for(String k: new String[]{"fire","ice","repair"}){
            // Skill levels are limited to 0..10, and a missing skills map gives 0 for each skill.
            sk.put(k, (int)clampLong(number(skIn, k), 0, 10));
        }
        o.put("skills", sk);
        return o;
    }

    /**
     * Always returns 16 cells. Short input is padded with -1 and long input is cut off. A
     * non-number or a negative value becomes -1. Other values are rounded and capped at
     * GradeMath.MAX_INDEX, so 3.6 becomes 4, -0.4 rounds to 0 and stays, and -0.6 rounds to -1 and
     * becomes empty.
     */
    static List<Object> normalizeBoard(List<Object> in){
        List<Object> b = new ArrayList<>();
        for(int i=0;i<MergeMath.SLOTS;i++){
            int v = MergeMath.EMPTY;
            if(in != null && i < in.size()){
                Object o = in.get(i);
                if(o instanceof Number){
                    long n = Math.round(((Number)o).doubleValue());
                    if(n >= 0) v = (int)Math.min(GradeMath.MAX_INDEX, n);
                }
            }
            b.add(v);
        }
        return b;
    }

    private static double number(Map<String, Object> m, String k){
        if(m == null) return 0;
        Object o = m.get(k);
        if(o instanceof Number) return ((Number)o).doubleValue();
        // A numeric string is trimmed and parsed, so " 1e3 " reads as 1000 and "NaN" reaches
        // clampLong as NaN.
        if(o instanceof String){ try{ return Double.parseDouble(((String)o).trim()); }catch(NumberFormatException e){ return 0; } }
        return 0;
    }

    private static long clampLong(double v, long min, long max){
        // NaN becomes the minimum, and infinities become Long bounds when cast, which then clamp
        // to min or max.
        if(Double.isNaN(v)) return min;
        long n = (long)Math.floor(v);
        if(n < min) return min; if(n > max) return max; return n;
    }
}
