/*
 * Keeps the phone's key codes in one static table, fills it through load from a resource of
 * "name=code" lines, and hands each code back through a getter. Each getter reads a fixed index of
 * names: keyUp reads 0 and key9 reads 19. The order of names and the getters' indices must
 * therefore stay in step. Since the table is static, one load serves every caller, and a code
 * stays 0 until a line names it.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * The phone's key codes, read from a resource of "name=code" lines.
 */
public final class KeyBindings {
    /**
     * A name's position is the index of its code in codes, and the getters below depend on this
     * order.
     */
    private static final String[] names = {"up", "down", "left", "right", "fire", "softleft", "softright", "star", "pound",
                                           "back", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static int[] codes = new int[names.length];

    /**
     * Reads the codes of the resource; a name that it leaves out keeps its code.
     */
    public void load(String resource) throws IOException {
        InputStream is = getClass().getResourceAsStream(resource);
        StringBuffer line = new StringBuffer();
        int c;
        // Each byte is read and cast to a char, so the resource is taken as single-byte text. A
        // line ends at '\n' or at the end of the stream, so a last line without a newline is still
        // parsed.
        do {
            c = is.read();
            if (c == '\n' || c == -1) {
                String text = line.toString();
                int split = text.indexOf('=');
                // A line with no '=', or one that starts with it, gives a null name that equals no
                // entry, so it is skipped. For "fire = -5", split is 5 and the name is "fire".
                String name = split > 0 ? text.substring(0, split).trim() : null;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(name)) {
                        // trim also drops the '\r' of CRLF line ends, so " -5\r" parses as -5. A
                        // value that is not a whole number makes parseInt throw
                        // NumberFormatException, which ends the load but keeps the codes already
                        // set.
                        codes[i] = Integer.parseInt(text.substring(split + 1).trim());
                    }
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        } while (c != -1);
        is.close();
    }

    public static int keyUp() {
        return codes[0];
    }

    public static int keyDown() {
        return codes[1];
    }

    public static int keyLeft() {
        return codes[2];
    }

    public static int keyRight() {
        return codes[3];
    }

    public static int keyFire() {
        return codes[4];
    }

    public static int keySoftLeft() {
        return codes[5];
    }

    public static int keySoftRight() {
        return codes[6];
    }

    public static int keyStar() {
        return codes[7];
    }

    public static int keyPound() {
        return codes[8];
    }

    public static int keyBack() {
        return codes[9];
    }

    public static int key0() {
        return codes[10];
    }

    public static int key1() {
        return codes[11];
    }

    public static int key2() {
        return codes[12];
    }

    public static int key3() {
        return codes[13];
    }

    public static int key4() {
        return codes[14];
    }

    public static int key5() {
        return codes[15];
    }

    public static int key6() {
        return codes[16];
    }

    public static int key7() {
        return codes[17];
    }

    public static int key8() {
        return codes[18];
    }

    public static int key9() {
        return codes[19];
    }
}
