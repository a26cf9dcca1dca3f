package rs.sydador.esir.middleware.system;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Transliteration between Serbian Cyrillic and Latin, and encoding of text for devices that only
 * know a single-byte code page (CP1250 for Latin, CP1251 for Cyrillic, or plain ASCII).
 */
public class Converter {

    /**
     * Both code pages are single byte: CP1250 holds the Serbian Latin letters with diacritics and
     * CP1251 holds the Serbian Cyrillic letters.
     */
    private static final Charset CP1250 = Charset.forName("windows-1250");
    private static final Charset CP1251 = Charset.forName("windows-1251");

    /**
     * Serbian Cyrillic letter to its Latin spelling; Љ, Њ and Џ become two letters.
     */
    private static final Map<Character, String> CYRILLIC_TO_LATIN = new HashMap<>();

    /**
     * Latin digraphs (lj, nj, dž in every case mix) to their single Cyrillic letter. They are
     * matched before single letters.
     */
    private static final Map<String, Character> LATIN_DIGRAPHS_TO_CYRILLIC = new HashMap<>();

    /**
     * Only single-letter Latin spellings land here; Lj, Nj and Dž go to LATIN_DIGRAPHS_TO_CYRILLIC
     * instead.
     */
    private static final Map<Character, Character> LATIN_TO_CYRILLIC = new HashMap<>();

    /**
     * Serbian Latin letters with diacritics to ASCII; đ becomes "dj".
     */
    private static final Map<Character, String> LATIN_TO_ASCII = new HashMap<>();

    /**
     * Every Cyrillic entry is exactly one char, which the static block relies on when it reads
     * charAt(0).
     */
    private static final String[][] ALPHABET = {
            {"А", "A"}, {"Б", "B"}, {"В", "V"}, {"Г", "G"}, {"Д", "D"}, {"Ђ", "Đ"}, {"Е", "E"}, {"Ж", "Ž"},
            {"З", "Z"}, {"И", "I"}, {"Ј", "J"}, {"К", "K"}, {"Л", "L"}, {"Љ", "Lj"}, {"М", "M"}, {"Н", "N"},
            {"Њ", "Nj"}, {"О", "O"}, {"П", "P"}, {"Р", "R"}, {"С", "S"}, {"Т", "T"}, {"Ћ", "Ć"}, {"У", "U"},
            {"Ф", "F"}, {"Х", "H"}, {"Ц", "C"}, {"Ч", "Č"}, {"Џ", "Dž"}, {"Ш", "Š"},
            {"а", "a"}, {"б", "b"}, {"в", "v"}, {"г", "g"}, {"д", "d"}, {"ђ", "đ"}, {"е", "e"}, {"ж", "ž"},
            {"з", "z"}, {"и", "i"}, {"ј", "j"}, {"к", "k"}, {"л", "l"}, {"љ", "lj"}, {"м", "m"}, {"н", "n"},
            {"њ", "nj"}, {"о", "o"}, {"п", "p"}, {"р", "r"}, {"с", "s"}, {"т", "t"}, {"ћ", "ć"}, {"у", "u"},
            {"ф", "f"}, {"х", "h"}, {"ц", "c"}, {"ч", "č"}, {"џ", "dž"}, {"ш", "š"},
    };

    static {
        for (String[] pair : ALPHABET) {
            char cyrillic = pair[0].charAt(0);
            String latin = pair[1];
            CYRILLIC_TO_LATIN.put(cyrillic, latin);
            // Đ, Ž and the other letters with diacritics are one char each, so only Lj, Nj and Dž
            // take the digraph branch.
            if (latin.length() == 1) {
                LATIN_TO_CYRILLIC.put(latin.charAt(0), cyrillic);
            } else {
                // "Lj" as well as "LJ" (all capitals) map to the capital letter
                LATIN_DIGRAPHS_TO_CYRILLIC.put(latin, cyrillic);
                // Lower-case digraphs get only their own spelling, so a mixed form such as "lJ" is
                // not a key and is read as two single letters.
                if (Character.isUpperCase(cyrillic)) {
                    LATIN_DIGRAPHS_TO_CYRILLIC.put(latin.toUpperCase(), cyrillic);
                }
            }
        }

        LATIN_TO_ASCII.put('Č', "C");
        LATIN_TO_ASCII.put('č', "c");
        LATIN_TO_ASCII.put('Ć', "C");
        LATIN_TO_ASCII.put('ć', "c");
        LATIN_TO_ASCII.put('Ž', "Z");
        LATIN_TO_ASCII.put('ž', "z");
        LATIN_TO_ASCII.put('Š', "S");
        LATIN_TO_ASCII.put('š', "s");
        LATIN_TO_ASCII.put('Đ', "Dj");
        LATIN_TO_ASCII.put('đ', "dj");
    }

    /**
     * Characters that are not Serbian Cyrillic letters are kept as they are.
     */
    public static String cyrillicToLatin(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String latin = CYRILLIC_TO_LATIN.get(c);
            // Latin letters, digits and punctuation have no entry and pass through unchanged.
            if (latin == null) {
                sb.append(c);
            } else if (latin.length() > 1 && isAllCapitalsContext(text, i)) {
                // Inside an all-capitals word Љ gives "LJ" rather than "Lj"
                sb.append(latin.toUpperCase());
            } else {
                // This covers single letters, and digraphs outside an all-capitals word: "Љубав"
                // gives "Ljubav", while "ЉУБАВ" gives "LJUBAV".
                sb.append(latin);
            }
        }
        return sb.toString();
    }

    /**
     * Serbian Latin to Cyrillic; lj, nj and dž are read as one letter each. Letters outside the
     * Serbian alphabet (q, w, x, y) and other characters are kept as they are.
     */
    public static String latinToCyrillic(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            // A digraph needs two characters, so the last character is only ever matched as a
            // single letter.
            if (i + 1 < text.length()) {
                // Every lj, nj or dž pair is taken as one letter and consumes two characters:
                // "Njiva" gives "Њива".
                Character digraph = LATIN_DIGRAPHS_TO_CYRILLIC.get(text.substring(i, i + 2));
                if (digraph != null) {
                    sb.append(digraph);
                    i += 2;
                    continue;
                }
            }
            char c = text.charAt(i);
            Character cyrillic = LATIN_TO_CYRILLIC.get(c);
            // Latin letters outside the Serbian alphabet (q, w, x, y) have no entry and are kept
            // as they are.
            sb.append(cyrillic != null ? cyrillic : c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Drops the diacritics of Serbian Latin letters (č, ć → c, ž → z, š → s, đ → dj).
     */
    public static String latinToLatinAscii(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String ascii = LATIN_TO_ASCII.get(c);
            if (ascii == null) {
                sb.append(c);
            } else if (ascii.length() > 1 && isAllCapitalsContext(text, i)) {
                sb.append(ascii.toUpperCase());
            } else {
                sb.append(ascii);
            }
        }
        return sb.toString();
    }

    /**
     * Characters the code page lacks become '?'.
     */
    public static byte[] utf8ToCp1250(String text) {
        // A null text throws NullPointerException.
        return text.getBytes(CP1250);
    }

    public static byte[] utf8ToCp1251(String text) {
        return text.getBytes(CP1251);
    }

    /**
     * Letters with diacritics that latinToLatinAscii has not stripped first become '?'.
     */
    public static byte[] utf8ToAscii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * True when the capital letter at index stands next to another capital letter, i.e. it is part
     * of a word written in capitals.
     */
    private static boolean isAllCapitalsContext(String text, int index) {
        // A lower-case letter is never in an all-capitals context.
        if (!Character.isUpperCase(text.charAt(index))) {
            return false;
        }
        // The neighbours are read only when they exist. A character that is not a letter, such as
        // in "Љ.", does not count as a capital, so a lone Љ gives "Lj".
        boolean nextUpper = index + 1 < text.length() && Character.isUpperCase(text.charAt(index + 1));
        boolean prevUpper = index > 0 && Character.isUpperCase(text.charAt(index - 1));
        return nextUpper || prevUpper;
    }
}
