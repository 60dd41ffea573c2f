import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs CJCMIDlet in MicroEmulator with no window, as the host starts it, and sends it keys. Nothing
 * here rests on a fixed sleep: each helper waits for what it needs, up to BOUND_MS.
 */
final class Host {
    static final String MANIFEST = "target/classes/META-INF/MANIFEST.MF";
    /**
     * These are the codes the tests send; number keys are sent as their characters, such as '2'.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final long BOUND_MS = 10000;

    interface Reading {
        Object read() throws Exception;
    }

    /**
     * Starts the MIDlet with the given suite attributes and answers the first-start question.
     */
    static void start(String properties) throws Exception {
        // The tests read the MIDlet's static fields directly, so its classes must come from the
        // test's class loader.
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--propertiesjad", properties, "CJCMIDlet"});
        // Screen 9 is the first-start question; fire answers it, and the main menu is screen 2.
        awaitScreen(9);
        pressTo(2, FIRE);
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet);
    }

    /**
     * Presses and releases each key in turn: each is sent once the screen is past its first frame,
     * in which the menu ignores keys, and is done once the frame thread has taken its "pressed" bit.
     */
    static void press(int... keyCodes) throws Exception {
        DisplayAccess display = access().getDisplayAccess();
        for (int keyCode : keyCodes) {
            // Keys sent during a screen's first frame are ignored, so sending earlier would lose
            // them.
            assertSoon(false, () -> menu("firstFrame"));
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
            // The host hands key events on in order from one queue; this runs after both.
            AtomicBoolean delivered = new AtomicBoolean();
            display.getDisplay().callSerially(() -> delivered.set(true));
            assertSoon(true, delivered::get);
            // A cleared bit 2 means a frame has consumed the press, so the next key lands in a
            // later frame.
            assertSoon(false, () -> pressed(keyCode));
        }
    }

    private static boolean pressed(int keyCode) {
        for (int i = 0; i < GameCanvas.keyCodes.length; i++) {
            if (GameCanvas.keyCodes[i] == keyCode && (GameCanvas.keyStates[i] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    static void pressTo(int screen, int... keyCodes) throws Exception {
        press(keyCodes);
        awaitScreen(screen);
    }

    /**
     * Reads the value until it equals the expected one or the bound has passed, then asserts it.
     */
    static void assertSoon(Object expected, Reading reading) throws Exception {
        long end = System.currentTimeMillis() + BOUND_MS;
        Object value;
        // After the bound the last value read is the one asserted; expected must not be null.
        while (!expected.equals(value = reading.read()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, value);
    }

    static Object field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        // This reaches private fields; only static ones can be read, as the owner object is null.
        f.setAccessible(true);
        return f.get(null);
    }

    static Object menu(String field) throws Exception {
        return field(MenuController.class, field);
    }

    static int screen() throws Exception {
        return ((Integer) menu("currentScreen")).intValue();
    }

    static int selected() throws Exception {
        return ((Integer) menu("currentTextIndex")).intValue();
    }

    static String item(int i) throws Exception {
        return ((String[]) menu("textPool"))[i];
    }

    static List<String> items() throws Exception {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < ((Integer) menu("textCount")).intValue(); i++) {
            items.add(item(i));
        }
        return items;
    }

    /**
     * Waits until the screen is current, past the frame that loaded it and its loading queue worked
     * off. The order of the reads matters: loadScreen sets firstFrame before currentScreen and fills
     * the queue before the frame ends.
     */
    static void awaitScreen(int screen) throws Exception {
        // The parts are joined into one string so a timeout shows which of them was unmet.
        assertSoon("screen " + screen, () -> "screen " + screen()
                   + (((Boolean) menu("firstFrame")).booleanValue() ? " first frame" : "")
                   + (((Integer) menu("messageCount")).intValue() != 0 ? " loading" : ""));
    }
}
