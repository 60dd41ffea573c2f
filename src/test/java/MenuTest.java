/*
 * Drives the menu through the headless host by sending key codes and reading MenuController's
 * fields for items, selection and screen numbers. The tests run in name order and share one
 * started program. Each must therefore leave the menu on screen 2, the main menu, for the next
 * test. The last test ends the MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu as a user goes through it; each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        Host.start(Host.MANIFEST);
    }

    @Test
    public void a_startReachesMainMenuWithFontsAndStrings() throws Exception {
        assertTrue(GameCanvas.fontBig.loaded && GameCanvas.fontSmall.loaded && GameCanvas.fontNum.loaded);
        Host.assertSoon("CJC Menus", () -> ((String[]) Host.menu("titleLines"))[0]);
        Host.assertSoon(Arrays.asList("Play", "Options", "Help", "About", "More games", "Exit"), Host::items);
    }

    @Test
    public void b_keysMoveChooseAndGoBack() throws Exception {
        // Down, down, up leaves the selection on index 1, Options, which FIRE opens as screen 3.
        // SOFT_RIGHT goes back to the main menu, and SOFT_LEFT also chooses.
        Host.press(Host.DOWN, Host.DOWN, Host.UP);
        Host.assertSoon(1, Host::selected);
        Host.pressTo(3, Host.FIRE);
        Host.pressTo(2, Host.SOFT_RIGHT);
        Host.pressTo(3, Host.DOWN, Host.SOFT_LEFT);
        Host.pressTo(2, Host.SOFT_RIGHT);
    }

    @Test
    public void c_volumeChangeShowsNewValue() throws Exception {
        // In Options, moving to item 1 shows the volume, and each FIRE steps it from 80% to 100%
        // and then Off. The volume stays Off for the tests that follow.
        Host.pressTo(3, Host.DOWN, Host.FIRE);
        Host.press(Host.DOWN);
        Host.assertSoon("Volume: 80%", () -> Host.item(1));
        Host.press(Host.FIRE);
        Host.assertSoon("Volume: 100%", () -> Host.item(1));
        Host.press(Host.FIRE);
        Host.assertSoon("Volume: Off", () -> Host.item(1));
        Host.pressTo(2, Host.SOFT_RIGHT);
    }

    @Test
    public void d_aboutShowsSuiteNameAndVersion() throws Exception {
        // About is index 3, three DOWN presses from Play. FIRE opens screen 6, whose body holds
        // the suite name and version.
        Host.pressTo(6, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Host.assertSoon("CJC Menus", () -> ((String[]) Host.menu("bodyLinesArray"))[0]);
        Host.assertSoon("Version 1.0.0", () -> ((String[]) Host.menu("bodyLinesArray"))[1]);
        Host.pressTo(2, Host.SOFT_RIGHT);
    }

    @Test
    public void e_numberKeyLayoutMovesWithKeyTwo() throws Exception {
        Host.pressTo(3, Host.DOWN, Host.FIRE);
        // Item 2 of Options switches to the number-key layout, after which '2', '8' and '5' act as
        // up, down and fire.
        Host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        Host.assertSoon("Controls: Keypad", () -> Host.item(2));
        Host.pressTo(2, Host.SOFT_RIGHT);
        Host.press(Host.UP);
        Host.assertSoon(0, Host::selected);
        // Moving up from the first item wraps to the last, index 5, and moving down from there
        // wraps back to 0.
        Host.press('2');
        Host.assertSoon(5, Host::selected);
        Host.press('8');
        Host.assertSoon(0, Host::selected);
    }

    @Test
    public void f_hidingWhileMusicPlaysAsksOnReturn() throws Exception {
        // With the number layout, '8' and '5' open Options, and the next presses set the volume to
        // 20% so music is on before the pause.
        Host.pressTo(3, '8', '5');
        Host.press('2', '2', '5');
        Host.assertSoon("Volume: 20%", () -> Host.item(1));
        // When the canvas returns after its music was cut off, it pushes the sound question,
        // screen 5. Answering with '5' turns sound back on.
        Host.access().pauseApp();
        Host.access().startApp();
        Host.awaitScreen(5);
        Host.pressTo(3, '5');
        Host.assertSoon(true, () -> GameCanvas.soundOn);
        Host.pressTo(2, Host.SOFT_RIGHT);
    }

    @Test
    public void g_playLeavesForTheGameViewWhoseMenuKeyPauses() throws Exception {
        // Play opens screen 10, and SOFT_LEFT there leaves for the game view, screen 11. The menu
        // key pauses the game on screen 12, and '5' resumes it.
        Host.pressTo(10, '5');
        Host.pressTo(11, Host.SOFT_LEFT);
        Host.pressTo(12, Host.SOFT_RIGHT);
        Host.pressTo(11, '5');
        Host.pressTo(12, Host.SOFT_RIGHT);
        Host.pressTo(2, '8', '8', '5');
    }

    @Test
    public void h_exitAsksFirstThenEndsTheMidlet() throws Exception {
        // Moving up from Play wraps to Exit, and '5' opens the exit question, screen 8. There, '8'
        // and '5' pick the answer that returns to the main menu.
        Host.press('2');
        Host.assertSoon("Exit", () -> Host.item(Host.selected()));
        Host.pressTo(8, '5');
        Host.pressTo(2, '8', '5');
        // The thread is kept while the menu still runs so it can be joined after the exit.
        Thread frameThread = (Thread) Host.field(GameCanvas.class, "frameThread");
        // SOFT_RIGHT on the main menu also opens the exit question, and '5' confirms it. The frame
        // loop then ends and CJCMIDlet.canvas is cleared.
        Host.pressTo(8, Host.SOFT_RIGHT);
        Host.press('5');
        frameThread.join(Host.BOUND_MS);
        assertFalse(frameThread.isAlive());
        assertNull(CJCMIDlet.canvas);
    }
}
