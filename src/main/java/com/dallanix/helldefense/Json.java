/*
 * Small JSON helper for SaveCodec and the save bridge. Parsing and writing are handed to the
 * platform's org.json; parsed objects become LinkedHashMap and arrays ArrayList, so SaveCodec can
 * read them as plain maps and lists. Every getter accepts a null map and then returns its default,
 * because SaveCodec passes child maps that may be missing.
 */
package com.dallanix.helldefense;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private Json(){}

    /** 키 순서를 지키는 새 JSON 객체 맵. */
    static Map<String, Object> obj(){
        return new LinkedHashMap<>();
    }

    /** 맵·리스트·숫자·문자열·불리언을 JSON 텍스트로 쓴다. 정수는 "1.0" 이 아니라 "1" 로 쓴다. */
    static String stringify(Object v){
        return String.valueOf(toJson(v));
    }

    /** JSON 텍스트를 맵/리스트/값으로 읽는다. JSON 이 아니면 null. */
    static Object tryParse(String raw){
        try{
            JSONTokener t = new JSONTokener(raw);
            Object v = t.nextValue();
            if(t.more()) return null;
            return fromJson(v);
        }catch(JSONException e){
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object v){
        return (v instanceof Map) ? (Map<String, Object>)v : null;
    }

    static Map<String, Object> child(Map<String, Object> m, String k){
        return m == null ? null : map(m.get(k));
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Map<String, Object> m, String k){
        Object v = m == null ? null : m.get(k);
        return (v instanceof List) ? (List<Object>)v : null;
    }

    static int i(Map<String, Object> m, String k, int def){
        Object v = m == null ? null : m.get(k);
        return (v instanceof Number) ? ((Number)v).intValue() : def;
    }

    static boolean b(Map<String, Object> m, String k, boolean def){
        Object v = m == null ? null : m.get(k);
        return (v instanceof Boolean) ? (Boolean)v : def;
    }

    static String s(Map<String, Object> m, String k, String def){
        Object v = m == null ? null : m.get(k);
        return (v instanceof String) ? (String)v : def;
    }

    private static Object fromJson(Object v) throws JSONException {
        if(v instanceof JSONObject){
            JSONObject o = (JSONObject)v;
            Map<String, Object> m = obj();
            for(Iterator<String> it = o.keys(); it.hasNext();){
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if(v instanceof JSONArray){
            JSONArray a = (JSONArray)v;
            List<Object> l = new ArrayList<>();
            for(int n=0;n<a.length();n++) l.add(fromJson(a.get(n)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    private static Object toJson(Object v){
        if(v instanceof Map){
            JSONObject o = new JSONObject();
            for(Map.Entry<?, ?> e: ((Map<?, ?>)v).entrySet()){
                try{ o.put(String.valueOf(e.getKey()), toJson(e.getValue())); }
                catch(JSONException ignored){}
            }
            return o;
        }
        if(v instanceof List){
            JSONArray a = new JSONArray();
            for(Object x: (List<?>)v) a.put(toJson(x));
            return a;
        }
        return v == null ? JSONObject.NULL : v;
    }
}
