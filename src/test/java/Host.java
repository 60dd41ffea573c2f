import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs CJCMIDlet in MicroEmulator with no window, as the host starts it, and sends it keys.
 */
final class Host {
    static final String MANIFEST = "target/classes/META-INF/MANIFEST.MF";
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts the MIDlet with the given suite attributes and answers the first-start question.
     */
    static void start(String properties) throws Exception {
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--propertiesjad", properties, "CJCMIDlet"});
        awaitScreen(9);
        pressTo(2, FIRE);
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet);
    }

    /**
     * Presses and releases each key in turn, a few frames apart.
     */
    static void press(int... keyCodes) throws Exception {
        DisplayAccess display = access().getDisplayAccess();
        for (int i = 0; i < keyCodes.length; i++) {
            display.keyPressed(keyCodes[i]);
            display.keyReleased(keyCodes[i]);
            Thread.sleep(400);
        }
    }

    static void pressTo(int screen, int... keyCodes) throws Exception {
        press(keyCodes);
        awaitScreen(screen);
    }

    static Object menu(String field) throws Exception {
        Field f = MenuController.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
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

    static void awaitScreen(int screen) throws Exception {
        for (int i = 0; i < 100 && (screen() != screen || ((Integer) menu("messageCount")).intValue() != 0); i++) {
            Thread.sleep(50);
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + " instead of " + screen);
        }
    }
}
