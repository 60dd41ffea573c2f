import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that runs the menu: a frame thread of its own updates and paints MenuController, key
 * events are kept in keyStates, and the state that the menu shares lives here.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Frames are at least this many milliseconds apart, since the pause comes after each frame's
     * work.
     */
    private static final int FRAME_MS = 80;
    private static final int GAME_SCREEN = 11;
    private static final int PAUSE_SCREEN = 12;
    private static final int SOUND_QUESTION_SCREEN = 5;

    public static MIDlet midlet;
    public static KeyBindings keyBindings;
    /**
     * The phone's code for each key index of the menu; null until the keys are loaded.
     */
    public static int[] keyCodes;
    /**
     * Per key index: 1 held, 2 pressed since the last frame, 4 repeated since the last frame.
     */
    public static byte[] keyStates = new byte[20];
    /**
     * Control layouts, each the codes of up, down, left, right and fire: 0 arrow keys, 1 number keys.
     */
    public static int[][] controlLayouts = new int[2][5];
    /**
     * This aliases controlLayouts[0], so applyKeys, which copies into that array, also refreshes
     * the current layout.
     */
    public static int[] currentLayout = controlLayouts[0];
    public static BitmapFont fontBig;
    public static BitmapFont fontSmall;
    public static BitmapFont fontNum;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static int volumeLevel;
    public static boolean menuActionFlag;

    public String[] strings;

    private static Thread frameThread;
    /**
     * Set when hiding the canvas stopped the music; showing it again then asks before it plays on.
     */
    private static boolean musicInterrupted;
    private static boolean askForMusic;

    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
    }

    public void init() {
        MenuController.resetSettings();
        frameThread = new Thread(this);
        frameThread.start();
    }

    /**
     * The frame loop; the menu is updated here and never inside paint, since loading repaints and waits.
     */
    public void run() {
        long last = System.currentTimeMillis();
        // cleanup sets frameThread to null and a later init replaces it; either way this thread
        // leaves after the frame it is in.
        while (frameThread == Thread.currentThread()) {
            // showNotify only sets the flag; the question is pushed here so the menu stack changes
            // between updates on the frame thread.
            if (askForMusic) {
                askForMusic = false;
                MenuController.pushState(SOUND_QUESTION_SCREEN, 0);
            }
            long now = System.currentTimeMillis();
            // This passes the real elapsed milliseconds: a frame that sleeps 80 and works 15
            // passes about 95.
            MenuController.update((int) (now - last));
            last = now;
            if (frameThread != Thread.currentThread()) {
                // The menu ended the MIDlet: its display no longer services repaints.
                break;
            }
            repaint();
            // This waits for the paint to finish, so the next update never runs while
            // MenuController.paint does.
            serviceRepaints();
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void cleanup() {
        frameThread = null;
        MenuController.suspendSound();
    }

    /**
     * The menu paints a screen of 176 x 208; the rest of a larger canvas is cleared.
     */
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        MenuController.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Setting 3 marks the key held and pressed at once.
        setKeyState(keyCode, 3, 0);
    }

    protected void keyRepeated(int keyCode) {
        setKeyState(keyCode, 4, 0);
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared, so a press and release inside one frame still leaves bit 2
        // for the menu to see.
        setKeyState(keyCode, 0, 1);
    }

    private static void setKeyState(int keyCode, int set, int clear) {
        int[] codes = keyCodes;
        // Every index holding the code is changed, not only the first; key events before keyCodes
        // is set are dropped.
        for (int i = 0; codes != null && i < codes.length; i++) {
            if (codes[i] == keyCode) {
                keyStates[i] = (byte) ((keyStates[i] | set) & ~clear);
            }
        }
    }

    public static byte[] getKeyState() {
        return keyStates;
    }

    /**
     * Binds up, down, left, right and fire to the current control layout and lets go of every key.
     */
    public void applyKeys(KeyBindings bindings, byte[] keyState) {
        int[] arrows = {KeyBindings.keyUp(), KeyBindings.keyDown(), KeyBindings.keyLeft(), KeyBindings.keyRight(),
                        KeyBindings.keyFire()};
        int[] numbers = {KeyBindings.key2(), KeyBindings.key8(), KeyBindings.key4(), KeyBindings.key6(), KeyBindings.key5()};
        System.arraycopy(arrows, 0, controlLayouts[0], 0, 5);
        System.arraycopy(numbers, 0, controlLayouts[1], 0, 5);
        // keyCodes needs at least five entries; indices 0 to 4 take the layout's up, down, left,
        // right and fire.
        System.arraycopy(currentLayout, 0, keyCodes, 0, 5);
        // Every key is cleared so one held under the old layout does not stay held.
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }
    }

    public Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    /**
     * Reads the strings, one a line, and takes the first as the title.
     */
    public void loadExtra() throws IOException {
        InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/strings.txt"), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            // Lines end at '\n' and any '\r' is dropped, so CRLF files give the same strings.
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        reader.close();
        // The last line is added even without a newline, so strings always has an entry for
        // setTitle; a file ending in a newline gets a trailing empty string.
        lines.addElement(line.toString());
        strings = new String[lines.size()];
        lines.copyInto(strings);
        setTitle(strings[0]);
    }

    public void stopGame() {
        ((CJCMIDlet) midlet).exit();
    }

    public void hideNotify() {
        // Only music (soundType 0) playing with sound on marks the interruption; sound is paused
        // either way.
        if (soundOn && MenuController.soundType == 0) {
            musicInterrupted = true;
        }
        MenuController.pauseSound();
    }

    public void showNotify() {
        if (musicInterrupted) {
            musicInterrupted = false;
            askForMusic = true;
        }
    }

    // Stand-in for the game proper, which is not part of this program: the menu leaves for a view
    // that only says so, and the hooks that the game would fill do nothing.

    public void exitMenu(int screen) {
        MenuController.loadScreen(GAME_SCREEN);
    }

    public void paintGame(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (fontBig != null && strings != null) {
            // This needs at least 31 strings.
            String text = strings[30];
            // '-' binds before '>>', so this centres the text: a 176-pixel width and a 60-pixel
            // text give x 58.
            fontBig.drawString(g, text, getWidth() - fontBig.stringWidth(text) >> 1, getHeight() - fontBig.getFontHeight() >> 1,
                               false);
        }
    }

    public void menuCommand() {
        MenuController.loadScreen(PAUSE_SCREEN);
    }

    public void processMessage(int message) {
    }

    public void handleCustomCommand(int command, int arg) {
    }

    public static void paintScreen(Graphics g, int mode) {
    }

    public static void enterScreen(int screen) {
    }

    public static void leaveScreen(int screen) {
    }

    public static void screenLoaded(int screen) {
    }

    public static int runCustomOpcode(int group, int index) {
        return index;
    }

    public static boolean checkCustom(int condition) {
        return false;
    }
}
