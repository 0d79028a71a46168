// Stand-in helper, no product counterpart: minimal JSON reading and writing (org.json is not on
// the plain JDK). Objects are LinkedHashMaps, arrays Lists, numbers Long or Double.
package stubs;

import java.util.*;

/**
 * Reads JSON into LinkedHashMaps, ArrayLists, Long, Double and Boolean, ignoring any text after
 * the first value.
 */
final class Json {
    private final String s;
    private int i;
    private Json(String text) { s = text; }

    static Object parse(String text) { return new Json(text).value(); }

    private char next() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>(); List<Object> l = new ArrayList<>();
            if (next() == (c == '{' ? '}' : ']')) { i++; return c == '{' ? m : l; }
            do { if (c == '[') l.add(value()); else { next(); String k = string(); next(); i++; m.put(k, value()); } } while (next() == ',' && ++i > 0);
            i++;
            return c == '{' ? m : l;
        }
        if (c == '"') return string();
        int start = i;
        while (i < s.length() && "{}[],: \n\r\t".indexOf(s.charAt(i)) < 0) i++;
        String w = s.substring(start, i);
        return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w)
            : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(++i)) != '"'; ) {
            // Only the n, r, t and u escapes are translated; b and f stay letters, unlike standard
            // JSON, where they mean backspace and form feed.
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                else if ("nrt".indexOf(c) >= 0) c = "\n\r\t".charAt("nrt".indexOf(c));
            }
            b.append(c);
        }
        i++;
        return b.toString();
    }

    static String write(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        StringBuilder b = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (v instanceof List) {
            for (Object o : (List<?>) v) b.append(b.length() == 0 ? "[" : ",").append(write(o));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char c : v.toString().toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** An object of alternating keys and values, in order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}
