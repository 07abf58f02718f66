/*
 * Transliterates Latin keyboard letters into Georgian Mkhedruli characters one char at a time,
 * using a lookup table built once when the class loads. Characters without a mapping pass through
 * unchanged.
 */
package ge.com.ttc.transit.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UnicodeConvertorUtil {
    /**
     * Keys are case-sensitive: capitals such as T, J and R map to different letters than their
     * lowercase forms, and capitals with no entry pass through.
     */
    private static final Map<Character, Character> enGeo;
    static {
        // Double-brace initialization creates an anonymous HashMap subclass, which is then wrapped
        // read-only so callers cannot change the table.
        Map<Character, Character> map = new HashMap<Character, Character>() {{
            put('a', '\u10D0');
            put('b', '\u10D1');
            put('g', '\u10D2');
            put('d', '\u10D3');
            put('e', '\u10D4');
            put('v', '\u10D5');
            put('z', '\u10D6');
            put('T', '\u10D7');
            put('i', '\u10D8');
            put('k', '\u10D9');
            put('l', '\u10DA');
            put('m', '\u10DB');
            put('n', '\u10DC');
            put('o', '\u10DD');
            put('p', '\u10DE');
            put('J', '\u10DF');
            put('r', '\u10E0');
            put('s', '\u10E1');
            put('t', '\u10E2');
            put('u', '\u10E3');
            put('f', '\u10E4');
            put('q', '\u10E5');
            put('R', '\u10E6');
            put('y', '\u10E7');
            put('S', '\u10E8');
            put('C', '\u10E9');
            put('c', '\u10EA');
            put('Z', '\u10EB');
            put('w', '\u10EC');
            put('W', '\u10ED');
            put('x', '\u10EE');
            put('j', '\u10EF');
            put('h', '\u10F0');
        }};
        enGeo = Collections.unmodifiableMap(map);
    }

    /**
     * source must not be null. Each mapped letter is replaced, while digits, spaces and unmapped
     * capitals such as A are copied as they are, e.g. "a1 A" becomes the Georgian letter for a
     * followed by "1 A".
     */
    public static String enToGeo(String source) {
        char[] chars = source.toCharArray();
        StringBuilder retValue = new StringBuilder();

        for (char key : chars) {
            if (containsKey(key)) {
                retValue.append(enGeo.get(key));
            } else {
                retValue.append(key);
            }
        }

        return retValue.toString();
    }

    /**
     * Boxes the char and compares it with every key in turn, giving the same answer as a direct
     * containsKey on the map.
     */
    private static boolean containsKey(char key) {
        for (Character k : enGeo.keySet()) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
