/*
 * Runs a menu system driven by a binary script of command words. The first update call fetches the
 * canvas and reads the script, then every frame samples key states, fires key bindings and
 * countdown timers through handleAction, and works off one queued loading step; paint draws the
 * resulting screen, or the background and a progress bar while steps remain. loadScreen interprets
 * one screen's commands, which clear and refill the shared static tables of text items, bindings,
 * timers, background layers and loading steps, and its end-of-setup command wraps the text and
 * computes the layout. Actions move the selection, scroll, or open screens; other codes go to
 * handleCommand, which changes sound, vibration and control layout and stores them in a record
 * store. All state is static, so every call has to come from the same thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Controls the game's menu system. Each menu screen is a list of encoded commands read from "Menus.bin".
 */
public final class MenuController {
private static String statusText = null;
/**
 * Name of the record store that loadSettings reads and saveSettings writes.
 */
private static String recordName = "";
/**
 * Indexed by the image id stored for each layer in imageIds; a type-3 loading step loads the file
 * for one layer slot.
 */
private static String[] imageFileNames = new String[] {"iplay.png", "logo.png", "cjc_logo.png", "cjc_metal.png", "bullet.png"};
/**
 * Encoded data: an int[] per menu screen.
 */
private static int[][] menuScript;
/**
 * Screen size is fixed at 176 by 208 by each screen-setup command and stays 0 until the first one
 * runs.
 */
private static int screenWidth;
private static int screenHeight;
/**
 * Should the current screen be reloaded every frame?
 */
private static boolean loopEnabled = false;
/**
 * RGB fill color used by drawBackground, taken from the first operand word of the screen-setup
 * command.
 */
private static int backgroundColor;
/**
 * 0 draws the menu, 1 lets the canvas paint the game, and any other value is passed to
 * GameCanvas.paintScreen; set by command 0xC0000.
 */
private static int screenMode;
/**
 * Values substituted for "[n]" tags in menu strings.
 */
private static String[] menuLabels;
/**
 * Write position into menuLabels; each 0xA0000 command resets it to 0 before filling the labels
 * again.
 */
private static int labelCount;
/**
 * Wrapped title lines; null means no title, and computeLayout then reserves no title space.
 */
private static String[] titleLines;
private static String[] optionLines;
private static boolean optionCentered;
/**
 * 0 puts the option lines at the top of the list area, 1 centers them in it, 2 puts them just
 * above bottomY.
 */
private static int optionAlign;
/**
 * Only hides the option lines in drawMenu; computeLayout still reserves their space, so the list
 * does not move when this flips.
 */
private static boolean showOptionText = true;
/**
 * Selectable menu items, each paired with an action and its argument.
 */
private static int textCount;
/**
 * Item arrays hold 50 entries; textActions and textArgs are the action and argument handleAction
 * runs when an item is chosen.
 */
private static String[] textPool;
private static int[] textActions;
private static int[] textArgs;
/**
 * Index of the selected item; lineStarts turns it into the body lines to highlight.
 */
private static int currentTextIndex;
/**
 * Plain body text; when set, drawMenu shows it instead of the selectable items.
 */
private static String[] bodyLines;
private static boolean bodyCentered;
/**
 * Key bindings of the current screen: key index, action, argument, label and hold action.
 */
private static int bindingCount;
/**
 * Indexes into the 20-entry key state table; 12 and 13 are the keys whose labels appear in the
 * bottom panel.
 */
private static short[] bindingKeys;
private static boolean[] bindingRepeats;
private static short[] bindingActions;
private static short[] bindingArgs;
/**
 * String index of the panel label for each binding, -1 for none.
 */
private static int[] bindingLabels;
private static short[] bindingHoldActions;
private static short[] bindingHoldArgs;
/**
 * Set once a binding on key 12 or 13 exists; reserves a bottom row of panelFont height plus 2
 * pixels for the labels.
 */
private static boolean hasPanel = false;
/**
 * Action timers, executed when they run out.
 */
private static int timerCount;
/**
 * Remaining milliseconds of each of the two timer slots; timerResets holds the full duration used
 * to restart repeating ones.
 */
private static int[] timers;
private static int[] timerResets;
private static short[] timerTypes;
private static short[] timerArgs;
private static boolean[] timerRepeats;
/**
 * Eight slots of item indexes recorded by command 0x140000, so command 0x150000 can later rewrite
 * those items in place.
 */
private static int[] savedTextSlots = new int[8];
/**
 * Index of the last item added, or -1 after a conditional add whose condition failed.
 */
private static int lastTextIndex = -1;
/**
 * Background layers.
 */
private static Image[] images = new Image[8];
/**
 * Packed layer flags: low 10 bits a vertical position in thousandths, bits 0x7fc00 the draw mode
 * (0 plain, 1024 tiled, 2048 selection marker), 0x80000 pushes menu text down, 0x100000 uses the
 * thousandths position, 0x200000 centers vertically, 0x400000 centers horizontally, 0x800000 makes
 * the layer visible.
 */
private static int[] imageFlags = new int[8];
/**
 * -1 marks an empty slot; a layer command naming the id already loaded keeps the image instead of
 * loading it again.
 */
private static int[] imageIds = new int[8];
/**
 * A kept layer survives dropImages(false), which every full screen change runs.
 */
private static boolean[] imageKeep = new boolean[8];
/**
 * Largest push-down height among the layers; topOffset already includes it, so changes are applied
 * to topOffset as differences.
 */
private static int imageHeight = 0;
/**
 * Queue of loading steps worked off one per frame.
 */
private static int messageCount = 0;
/**
 * While set, update does nothing but watch for a new press of key 12, and paint shows only the
 * background and a prompt.
 */
private static boolean waitingForKey = false;
/**
 * Set when a push-down layer is queued, so paint hides the menu text until the queue is done and
 * the final offsets are known.
 */
private static boolean layoutPending = false;
/**
 * Queue arrays hold 10 steps; messages keeps an optional text per step that label set 3 can show.
 */
private static String[] messages;
private static int[] messageTypes;
private static int[] messageArgs;
/**
 * Turned on by any queued step whose type is not 0, and turned off by each screen-setup command.
 */
private static boolean showProgress;
/**
 * Progress inside the current step, 0 to 10000, fed by setProgress.
 */
private static int progressValue = 0;
/**
 * Next step to run; the queue ends on the frame it moves past messageCount.
 */
private static int messageIndex = 0;
/**
 * Screen opened once the queue finishes; -1 for none.
 */
private static int nextScreen = -1;
/**
 * Set by every full screen change; update skips bindings and timers while it is set and clears it
 * at the end of the frame, so input acts from the second frame of a screen on.
 */
private static boolean firstFrame = true;
/**
 * Set while the current screen is run again without resetting its data.
 */
private static boolean reloading = false;
/**
 * -1 means the script has not been read; update reads it and opens screen 0 in that case.
 */
private static int currentScreen = -1;
private static int requestedScreen = -1;
/**
 * Screen picked by 0xF0000 commands and opened by commands 10, 13 and 14.
 */
private static int defaultTarget = -1;
/**
 * Eight return targets; action 7 opens the one named by its argument, pushState fills entry 0, and
 * command 24 falls back to entry 1.
 */
private static int[] actionTargets = new int[8];
/**
 * First body line of each item plus one entry past the last item, hence 51 entries for 50 items.
 */
private static int[] lineStarts;
/**
 * Lines drawn in the list area: either bodyLines itself or the wrapped items built by
 * buildTextLines.
 */
private static String[] bodyLinesArray;
/**
 * First list line drawn; paging and selection moves change it and then call updateScrollFlags.
 */
private static int scrollOffset;
private static int lineCount;
/**
 * Number of list lines that fit, returned by computeLayout.
 */
private static int visibleLines;
private static boolean canScrollDown = false;
private static boolean canScrollUp = false;
/**
 * True once settings were read or written; condition 7 tests it.
 */
private static boolean hasSettings = false;
private static BitmapFont titleFont;
private static BitmapFont optionFont;
private static BitmapFont bodyFont;
private static BitmapFont panelFont;
private static GameCanvas gameCanvas;
/**
 * Paddings are pixels here; command 0x180000 converts them from percent of the font heights.
 */
private static int padTop;
private static int padMid;
private static int padBottom;
/**
 * Horizontal center between the 10 pixel margins on both sides.
 */
private static int centerX;
private static int listHeight;
private static int titleY;
private static int baseOffset;
/**
 * Pixels above the title, starting from imageHeight at each screen setup and shifted when
 * push-down layers change.
 */
private static int topOffset;
private static int bottomY;
private static int listY;
private static int optionsY;
/**
 * Layer whose image is drawn on both sides of the selected item instead of a box; -1 for none.
 */
private static int markerSlot = -1;
/**
 * 0 while MIDI playback was last chosen, 1 for other files, -1 before any sound.
 */
public static int soundType = -1;
public static int soundIndex;
private static Player player = null;
/**
 * Indexed by playSound; with a loop count of -1 the player repeats without end, so every MIDI file
 * but index 0 loops and all others play once.
 */
private static String soundFiles[] = new String[] {"/CJC-theme.mid", "/CJC-hiphop.mid", "/CJC-pop.mid", "/CJC-metal.mid",
                                                   "/CJC_siren.mid", "/CJC_siren2.mid", "/shotgun.amr", "/machinegun.amr",
                                                   "/pistol.amr", "/explosion.amr", "/scream.amr"};

/**
 * Runs one frame of the menu: input, timers and the loading queue.
 */
public static void update(int processTime) {
    // First call only: takes the canvas, picks the first control layout and turns sound and
    // vibration off, after which loadSettings can restore the stored sound switch and layout.
    if (gameCanvas == null) {
        gameCanvas = CJCMIDlet.canvas;
        GameCanvas.currentLayout = GameCanvas.controlLayouts[0];
        GameCanvas.soundOn = false;
        GameCanvas.vibrateOn = false;
        hasSettings = loadSettings();
    }

    // Whenever the current screen is -1, we aren't initialized. Load up the menu script.
    if (currentScreen == -1) {
        // Script format: a short screen count, then for each screen a short word count followed by
        // that many ints. A read error is ignored and leaves the screens read so far.
        try {
            InputStream menuScriptInputStream = gameCanvas.getClass().getResourceAsStream("Menus.bin");
            DataInputStream dataInputStream = new DataInputStream(menuScriptInputStream);
            short screenCount = dataInputStream.readShort();
            menuScript = new int[screenCount][];
            for (int i2 = 0; i2 < screenCount; i2++) {
                menuScript[i2] = new int[dataInputStream.readShort()];
                for (int j = 0; j < menuScript[i2].length; j++) {
                    menuScript[i2][j] = dataInputStream.readInt();
                }
            }
            dataInputStream.close();
        } catch (Throwable e) {
        }
        // Opening screen 0 sets currentScreen, so the script is read only once.
        loadScreen(0);
    }
    if (loopEnabled) {
        // A looping screen runs its commands after the setup again every frame, keeping its setup
        // data.
        reloadScreen();
    }

    // Back up keystates and keep only the "held" bit in the canvas table.
    byte[] keyState = new byte[20];

    // Bit value 2 marks a new press and 4 a hold; masking the canvas table down to bit 1 consumes
    // those events, so each one is seen in exactly one frame.
    for (int i = 0; i < 20; i++) {
        keyState[i] = GameCanvas.keyStates[i];
        GameCanvas.keyStates[i] &= 1;
    }

    // Nothing else runs while waiting, the loading queue included.
    if (waitingForKey) {
        if ((keyState[12] & 2) != 0) {
            waitingForKey = false;
        }
        return;
    }

    // Apply this screen's keys.
    for (int i = 0; i < bindingCount && !firstFrame; i++) {
        // A binding fires on a new press; with repeat set it fires on every frame the key is held
        // as well.
        if ((keyState[bindingKeys[i]] & 3) != 0 && (bindingRepeats[i] || (keyState[bindingKeys[i]] & 2) != 0)) {
            handleAction(bindingKeys[i], bindingActions[i], bindingArgs[i]);
        }
        // The hold action runs when the canvas flags a hold on the key, in addition to the normal
        // action.
        if (!firstFrame && (keyState[bindingKeys[i]] & 4) != 0 && bindingHoldActions[i] != 0) {
            handleAction(bindingKeys[i], bindingHoldActions[i], bindingHoldArgs[i]);
        }
    }

    for (int i = 0; i < timerCount && !firstFrame; i++) {
        // A timer fires only on the frame its value crosses from zero or above to below zero: with
        // 100 ms left and processTime 150 it becomes -50 and fires, and the next frame gives -200,
        // where -200 + 150 is still negative. A timer that does not repeat stays negative and
        // never fires again.
        timers[i] -= processTime;

        if (timers[i] < 0 && timers[i] + processTime >= 0) {
            handleAction(-1, timerTypes[i], timerArgs[i]);

            // Restarting is skipped when the action opened a new screen, whose setup has already
            // cleared the timers.
            if (!firstFrame && timerRepeats[i]) {
                timers[i] = timerResets[i];
            }
        }
    }

    if (messageCount != 0) {
        int index = messageIndex;
        // The index is clamped for the lookups below.
        if (index < 0) {
            index = 0;
        }
        // When messageIndex equals messageCount no step runs; that extra frame only finishes the
        // queue. With two steps, frames run steps 0 and 1, and a third frame ends the queue.
        if (messageIndex < messageCount) {
            try {
                switch (messageTypes[index]) {
                // Type 1 hands its argument to the canvas; type 0 steps, queued for layers that
                // need no load, do nothing but still take a frame.
                case 1:
                    gameCanvas.processMessage(messageArgs[index]);
                    break;

                case 2:
                    switch (messageArgs[index]) {
                    // keyCodes follows the same 20-entry order as the key state table, which is
                    // why bindings name the soft keys as 12 and 13.
                    case 0:
                        // Load up the key bindings and save them to the global table.
                        (GameCanvas.keyBindings = new KeyBindings()).load("/keys.cfg");
                        (GameCanvas.keyCodes = new int[20])[0] = KeyBindings.keyUp();
                        GameCanvas.keyCodes[1] = KeyBindings.keyDown();
                        GameCanvas.keyCodes[2] = KeyBindings.keyLeft();
                        GameCanvas.keyCodes[3] = KeyBindings.keyRight();
                        GameCanvas.keyCodes[4] = KeyBindings.keyFire();
                        GameCanvas.keyCodes[5] = KeyBindings.key1();
                        GameCanvas.keyCodes[6] = KeyBindings.key2();
                        GameCanvas.keyCodes[7] = KeyBindings.key3();
                        GameCanvas.keyCodes[8] = KeyBindings.key4();
                        GameCanvas.keyCodes[9] = KeyBindings.key5();
                        GameCanvas.keyCodes[10] = KeyBindings.key6();
                        GameCanvas.keyCodes[11] = KeyBindings.key7();
                        GameCanvas.keyCodes[12] = KeyBindings.keySoftLeft();
                        GameCanvas.keyCodes[13] = KeyBindings.keySoftRight();
                        GameCanvas.keyCodes[14] = KeyBindings.key8();
                        GameCanvas.keyCodes[15] = KeyBindings.key9();
                        GameCanvas.keyCodes[16] = KeyBindings.key0();
                        GameCanvas.keyCodes[17] = KeyBindings.keyStar();
                        GameCanvas.keyCodes[18] = KeyBindings.keyPound();
                        GameCanvas.keyCodes[19] = KeyBindings.keyBack();
                        try {
                            gameCanvas.applyKeys(GameCanvas.keyBindings, GameCanvas.getKeyState());
                        } catch (Throwable e) {
                        }
                        break;

                    // A font that fails to load stays a BitmapFont whose loaded field action 8
                    // checks before asking for a key press.
                    case 1:
                        try {
                            (GameCanvas.fontBig = new BitmapFont()).loadFont("/fontbig.png", "/fontbig.bin", "/fontbig.prop", null);
                        } catch (Exception e) {
                        }
                        break;

                    case 2:
                        try {
                            (GameCanvas.fontSmall = new BitmapFont()).loadFont("/fontsmall.png", "/fontsmall.bin", "/fontsmall.prop", "/fontsmallb.png");
                        } catch (Exception e) {
                        }
                        break;

                    case 3:
                        try {
                            (GameCanvas.fontNum = new BitmapFont()).loadFont("/fontnum.png", "/fontnum.bin", "/fontnum.prop", "/fontnumb.png");
                        } catch (Exception e) {
                        }
                        break;

                    case 4:
                        gameCanvas.loadExtra();
                        break;
                    }
                    break;

                case 3: {
                    // Type 3 loads the image file of the slot's id, chosen when the layer command
                    // ran.
                    int index_image = messageArgs[index];
                    images[index_image] = gameCanvas.loadImage(imageFileNames[imageIds[index_image]]);

                    // Images drawn high up push the menu text down.
                    int n = 0;
                    int l = imageFlags[index_image];
                    if ((l & 0x7fc00) == 2048) {
                        markerSlot = index_image;
                    }
                    // The push-down height is the image height, or with vertical centering
                    // (screenHeight + height) / 2, the bottom edge of the centered image: a 60
                    // pixel image on a 208 pixel screen gives 134.
                    if ((l & 0x80000) != 0) {
                        n = images[index_image].getHeight();
                        if ((l & 0x200000) != 0 && (l & 0x80000) != 0) {
                            n = screenHeight + n >> 1;
                        }
                    }
                    // The offset only grows here: with imageHeight 40 and a new height of 134,
                    // topOffset rises by 94.
                    if (n > imageHeight) {
                        setTopOffset(topOffset + n - imageHeight);
                        imageHeight = n;
                    }
                    break;
                }
                }
            } catch (Throwable e) {
            }
        }

        // When the queue ends the canvas is told the screen is loaded, and a target named by a
        // queued step opens next.
        if (++messageIndex > messageCount) {
            messageCount = 0;
            layoutPending = false;
            GameCanvas.screenLoaded(currentScreen);

            if (nextScreen != -1) {
                loadScreen(nextScreen);
            }
        } else {
            // Runs the commands after the setup again, so commands that read the queue position,
            // such as label set 3, see the new step.
            reloadScreen();
        }
    } else {
        layoutPending = false;
    }
    firstFrame = false;
}

/**
 * Draws the current menu screen, or the loading screen while the message queue is being worked off.
 */
public static void paint(Graphics g) {
    try {
        // Menu content is drawn only when no push-down layer is waiting and no key press is
        // awaited.
        if (!layoutPending && !waitingForKey) {
            switch (screenMode) {
            case 0:
                drawMenu(g);
                break;
            case 1:
                gameCanvas.paintGame(g);
                break;
            default:
                GameCanvas.paintScreen(g, screenMode);
                break;
            }

            // Draw the soft key labels.
            if (hasPanel && bodyFont != null) {
                // Right edge for the right-hand label and the row for both labels, on the last
                // panelFont line of the screen.
                int i = screenWidth - 2;
                int j = screenHeight - panelFont.getFontHeight();
                int k;

                if (bindingCount > 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);

                    for (int si = 0; si < bindingCount; si++) {
                        if ((k = bindingLabels[si]) != -1) {
                            // Key 12's label is drawn at the left edge, key 13's aligned to the
                            // right edge; labels on other keys are not drawn.
                            if (bindingKeys[si] == 12) {
                                panelFont.drawString(g, gameCanvas.strings[k], 2, j, false);
                            } else if (bindingKeys[si] == 13) {
                                int h = panelFont.stringWidth(gameCanvas.strings[k]);
                                panelFont.drawString(g, gameCanvas.strings[k], i - h, j, false);
                            }
                        }
                    }
                }
            }
        } else {
            drawBackground(g);

            if (waitingForKey) {
                int Y = screenHeight - (panelFont.getFontHeight() + 2);
                // String 65 is shown at the bottom left while waiting for the key press.
                panelFont.drawString(g, gameCanvas.strings[65], 2, Y, false);
            }
        }

        // Progress bar of the loading queue.
        if (messageCount != 0 && showProgress) {
            int max = messageCount;
            int progress = progressValue;
            int index = messageIndex;
            int x, w, h, start, stop, y, end;

            if (index < 0) {
                index = 0;
            }

            // Geometry for a 176 by 208 screen: x = 11, w = 154, h = 2080 >> 8 = 8, and y = 182 -
            // 4 = 178, so the bar is centered at 224/256 of the height.
            x = screenWidth >> 4;
            w = screenWidth - (x << 1);
            h = screenHeight * 10 >> 8;
            // Each step owns an equal slice of the bar: with 4 steps, step 1 spans 38 to 77, and
            // at progress 5000 the fill ends at 38 + 39 * 5000 / 10000 = 57. The fill starts at x,
            // so finished steps show full.
            start = index * w / max;
            stop = (index + 1) * w / max;
            y = (screenHeight * 224 >> 8) - (h >> 1);

            // On the final extra frame index equals max, so stop would pass the bar width and is
            // clamped: step 4 of 4 gives 154 and 192, both clamped to 154.
            if (start > w) {
                start = w;
            }
            if (stop > w) {
                stop = w;
            }

            end = start + (stop - start) * progress / 10000;

            g.setColor(0x00200000);
            g.fillRect(x, y, w, h);
            g.setColor(0x00C00000);
            g.fillRect(x, y, end, h);
            g.setColor(0x00400000);
            g.drawRect(x, y, end, h);
        }
    } catch (Throwable e) {
    }
}

/**
 * Lays out the screen and returns the number of body lines that fit.
 */
private static int computeLayout() {
    // For a width of 176 this gives 10 + 78 = 88.
    centerX = 10 + (screenWidth - 20 >> 1);
    // The list area starts below the offsets and paddings and ends 4 pixels above the bottom edge;
    // the steps below cut it further.
    listHeight = screenHeight - 4 - topOffset - padTop - padMid - padBottom;
    titleY = topOffset + padTop;
    bottomY = screenHeight - 2;
    listY = topOffset + padTop + padMid + padBottom;

    if (titleLines != null) {
        // A title takes its height plus a 6 pixel gap.
        listHeight -= getTitleHeight() + 6;
        listY += getTitleHeight() + 6;
    }

    if (hasPanel) {
        listHeight -= panelFont.getFontHeight() + 2;
        bottomY -= panelFont.getFontHeight() + 2;
    }

    // This default is used only when there are no option lines.
    optionsY = listY + padTop + padMid;
    if (optionLines != null) {
        switch (optionAlign) {
        case 0:
            optionsY = listY;
            break;

        case 1:
            optionsY = listY + (listHeight - getOptionsHeight() >> 1);
            break;

        case 2:
            optionsY = bottomY - getOptionsHeight();
            break;
        }

        // With options, the list starts 6 pixels below them and runs to bottomY.
        listY = optionsY + getOptionsHeight() + 6;
        listHeight = bottomY - listY;
    }

    // Each body line takes its font height plus 4 pixels: a 100 pixel list with a 12 pixel font
    // fits 100 / 16 = 6 lines. Callers check that bodyFont is set.
    return listHeight / (bodyFont.getFontHeight() + 4);
}

private static int getTitleHeight() {
    // Lines are 4 pixels apart and the last gap is dropped: two 16 pixel lines give 20 * 2 - 4 =
    // 36.
    return (titleFont.getFontHeight() + 4) * titleLines.length - 4;
}

private static int getOptionsHeight() {
    return (optionFont.getFontHeight() + 4) * optionLines.length - 4;
}

/**
 * Fills the screen with the background color and draws the background layers.
 */
private static void drawBackground(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(backgroundColor);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // Layers are drawn in slot order, so higher slots end up on top; only layers with the
    // visibility bit are drawn.
    for (int i = 0; i < 8; i++) {
        int flags;
        if (images[i] != null && ((flags = imageFlags[i]) & 0x800000) != 0) {
            int x = 0;
            int y = 0;
            int anchor;

            if ((flags & 0x400000) != 0) {
                x = screenWidth >> 1;
                anchor = Graphics.HCENTER;
            } else {
                anchor = Graphics.LEFT;
            }

            if ((flags & 0x100000) != 0) {
                // Vertical position in thousandths of the screen height.
                y = screenHeight * (flags & 0x3ff) / 1000;
                anchor |= Graphics.TOP;
            } else if ((flags & 0x200000) != 0) {
                y = screenHeight >> 1;
                anchor |= Graphics.VCENTER;
            } else {
                anchor |= Graphics.TOP;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // Only modes 0 and 1024 are drawn here; a marker layer in mode 2048 is drawn by
            // drawMenu next to the selection.
            switch (flags & 0x7fc00) {
            case 0:
                g.drawImage(images[i], x, y, anchor);
                break;

            case 1024: {
                // Tile the image over the whole screen.
                int width = images[i].getWidth();
                int height = images[i].getHeight();
                // Tiles start at the top-left corner and continue until both screen edges are
                // covered.
                for (int ty = 0; ty < screenHeight; ty += height) {
                    for (int tx = 0; tx < screenWidth; tx += width) {
                        g.drawImage(images[i], tx, ty, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            }
        }
    }
}

/**
 * Draws the background, then the centered title lines, the option lines, and either the plain body
 * text or the items with the selected one marked, followed by the scroll arrows.
 */
public static void drawMenu(Graphics g) {
    drawBackground(g);

    int k;
    g.setClip(0, 0, screenWidth, screenHeight);

    if (titleLines != null && titleFont != null) {
        int Y = titleY;
        for (int i = 0; i < titleLines.length; i++) {
            int h = titleFont.stringWidth(titleLines[i]);
            titleFont.drawString(g, titleLines[i], centerX - (h >> 1), Y, false);
            Y += titleFont.getFontHeight() + 4;
        }
    }
    if (optionLines != null && showOptionText) {
        int Y = optionsY;
        for (int i = 0; i < optionLines.length; i++) {
            if (optionCentered) {
                k = optionFont.stringWidth(optionLines[i]);
                optionFont.drawString(g, optionLines[i], centerX - (k >> 1), Y, false);
            } else {
                optionFont.drawString(g, optionLines[i], 8, Y, false);
            }
            Y += optionFont.getFontHeight() + 4;
        }
    }
    // Lines are drawn from scrollOffset on; drawing stops as soon as the next line would reach
    // past bottomY.
    int Y = listY;
    if (bodyLines != null) {
        for (int i = scrollOffset; i < lineCount; i++) {
            if (bodyCentered) {
                k = bodyFont.stringWidth(bodyLinesArray[i]);
                bodyFont.drawString(g, bodyLinesArray[i], centerX - (k >> 1), Y, false);
            } else {
                bodyFont.drawString(g, bodyLinesArray[i], 8, Y, false);
            }
            if ((Y += bodyFont.getFontHeight() + 4) + bodyFont.getFontHeight() > bottomY) {
                break;
            }
        }
    } else if (textCount != 0) {
        // n is the first line of the selected item and p the first line of the next one, which
        // exists for the last item through the extra lineStarts entry; o is its line count.
        int n = lineStarts[currentTextIndex];
        int p = lineStarts[currentTextIndex + 1];
        int o = p - n;
        for (int i = scrollOffset; i < lineCount; i++) {
            k = bodyFont.stringWidth(bodyLinesArray[i]);
            // At the first line of the selected item, which has to be on screen, marker images go
            // on both sides of that line, or without a marker layer a box spans all o lines
            // starting 4 pixels above.
            if (i == n) {
                int boxHeight = o * (bodyFont.getFontHeight() + 4);
                if (markerSlot != -1) {
                    g.drawImage(images[markerSlot], centerX - (k >> 1) - images[markerSlot].getWidth() - 1, Y,
                                  Graphics.TOP | Graphics.LEFT);
                    g.drawImage(images[markerSlot], centerX + (k >> 1) + 1, Y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawRect(10, Y - 4, screenWidth - 20, boxHeight);
                }
            }
            // Every line of the selected item is drawn with the selected flag.
            boolean selected = i >= n && i < p;
            bodyFont.drawString(g, bodyLinesArray[i], centerX - (k >> 1), Y, selected);
            if ((Y += bodyFont.getFontHeight() + 4) + bodyFont.getFontHeight() > bottomY) {
                break;
            }
        }
    }
    // Each arrow is two lines meeting at a point 4 pixels left of the right margin, at the top or
    // bottom of the list area.
    if (canScrollUp) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawLine(screenWidth - 2 - 8, listY + 8, screenWidth - 2 - 4, listY);
        g.drawLine(screenWidth - 2, listY + 8, screenWidth - 2 - 4, listY);
    }
    if (canScrollDown) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawLine(screenWidth - 2 - 8, listY + listHeight - 8, screenWidth - 2 - 4, listY + listHeight);
        g.drawLine(screenWidth - 2, listY + listHeight - 8, screenWidth - 2 - 4, listY + listHeight);
    }
}

/**
 * Sets the progress of the current loading step and repaints at once.
 *
 * @param progress Progress of current operation, 0 to 10000.
 */
public static void setProgress(int progress, boolean b) {
    // Values are clamped at 10000 only; the synchronous repaint lets the bar move during a load
    // that blocks the frame loop.
    progressValue = progress;
    if (progress >= 10000) {
        progressValue = 10000;
    }
    gameCanvas.repaint();
    gameCanvas.serviceRepaints();
}

/**
 * Remembers the current screen as the way back and opens screen 5.
 */
public static void pushState(int targetScreen, int firstLineIndex) {
    // Command 17 and action 7 with argument 0 open the saved screen again.
    actionTargets[0] = currentScreen;
    loadScreen(5);
}

private static void reloadScreen() {
    // With the flag set, loadScreen skips the leave and enter calls and the layer drop, and the
    // setup commands stay inactive.
    reloading = true;
    loadScreen(currentScreen);
}

/**
 * Runs the commands of the given screen.
 */
public static void loadScreen(int targetScreen) {
    // A full change notifies the canvas of the screens left and entered and drops every layer not
    // marked to keep.
    if (!reloading) {
        firstFrame = true;
        nextScreen = -1;

        GameCanvas.leaveScreen(currentScreen);
        GameCanvas.enterScreen(targetScreen);
        dropImages(false);
    }
    requestedScreen = targetScreen;
    int index = 0;

    if (requestedScreen != -1) {
        if (currentScreen != requestedScreen) {
            // A reload request for a screen other than the current one runs all of its commands.
            reloading = false;
        }
        currentScreen = requestedScreen;
        int[] action = menuScript[requestedScreen];
        int m = action.length;
        // Inactive commands only step over their operand words; on a reload everything before the
        // first end-of-setup word is passed over this way, so the setup data stays and only the
        // later commands run again.
        boolean active = !reloading;
        int skipState = 0;
        boolean exitLoop = true;

        try {
            while (index < m && exitLoop) {
                int word = action[index++];
                // The high 16 bits of a word pick the command and the low 16 bits are its operand:
                // 0x00050003 is command 0x50000 with operand 3. Further operands follow as whole
                // words.
                int opcode = word & 0xFFFF;

                switch (word ^ opcode) {
                case 0:
                    // End of the screen's setup: lay out the text.
                    if (bodyFont != null) {
                        if (textCount > 0) {
                            buildTextLines();
                        } else if (bodyLines != null) {
                            lineCount = (bodyLinesArray = bodyLines).length;
                        }
                        visibleLines = computeLayout();
                    }
                    updateScrollFlags();
                    active = true;
                    skipState = 0;
                    break;

                // Screen setup: operand bit 15 makes the screen loop, the low 15 bits pick the
                // font set, and it reads a color word plus one word it passes over. The tables are
                // allocated once and cleared by later setups.
                case 0x10000:
                    if (active) {
                        boolean loop = (opcode & 0x8000) != 0;
                        int fontSet = opcode & 0x7FFF;
                        int color = action[index++];
                        index++;

                        showProgress = false;
                        titleFont = null;
                        optionFont = null;
                        bodyFont = null;
                        gameCanvas = CJCMIDlet.canvas;
                        loopEnabled = false;
                        backgroundColor = 0;
                        screenMode = 0;

                        if (menuLabels == null) {
                            menuLabels = new String[5];
                        } else {
                            for (int j = 0; j < menuLabels.length; j++) {
                                menuLabels[j] = null;
                            }
                        }
                        labelCount = 0;

                        if (titleLines != null) {
                            for (int i = 0; i < titleLines.length; i++) {
                                titleLines[i] = null;
                            }
                            titleLines = null;
                        }
                        if (optionLines != null) {
                            for (int i = 0; i < optionLines.length; i++) {
                                optionLines[i] = null;
                            }
                            optionLines = null;
                        }
                        optionCentered = true;
                        optionAlign = 0;
                        showOptionText = true;

                        if (textPool == null) {
                            textPool = new String[50];
                            textActions = new int[50];
                            textArgs = new int[50];
                            lineStarts = new int[51];
                        } else {
                            for (int i = 0; i < 50; i++) {
                                textPool[i] = null;
                                textActions[i] = -1;
                                textArgs[i] = -1;
                            }
                        }
                        textCount = 0;
                        currentTextIndex = 0;

                        if (bodyLines != null) {
                            for (int i = 0; i < bodyLines.length; i++) {
                                bodyLines[i] = null;
                            }
                            bodyLines = null;
                        }
                        bodyCentered = false;

                        if (bindingKeys == null) {
                            bindingKeys = new short[32];
                            bindingRepeats = new boolean[32];
                            bindingActions = new short[32];
                            bindingArgs = new short[32];
                            bindingLabels = new int[32];
                            bindingHoldActions = new short[32];
                            bindingHoldArgs = new short[32];
                        } else {
                            for (int i = 0; i < 32; i++) {
                                bindingKeys[i] = -1;
                                bindingActions[i] = 0;
                                bindingArgs[i] = -1;
                                bindingLabels[i] = -1;
                                bindingRepeats[i] = false;
                                bindingHoldActions[i] = 0;
                                bindingHoldArgs[i] = -1;
                            }
                        }
                        bindingCount = 0;

                        hasPanel = false;

                        if (timerResets == null) {
                            timers = new int[2];
                            timerResets = new int[2];
                            timerTypes = new short[2];
                            timerArgs = new short[2];
                            timerRepeats = new boolean[2];
                        } else {
                            for (int i = 0; i < 2; i++) {
                                timers[i] = -1;
                                timerResets[i] = -1;
                                timerTypes[i] = -1;
                                timerArgs[i] = -1;
                                timerRepeats[i] = false;
                            }
                        }
                        timerCount = 0;

                        if (messages == null) {
                            messages = new String[10];
                            messageTypes = new int[10];
                            messageArgs = new int[10];
                        } else if (messageCount != 0) {
                            for (int i = 0; i < messageCount; i++) {
                                messages[i] = null;
                                messageTypes[i] = -1;
                                messageArgs[i] = -1;
                            }
                        }
                        messageCount = 0;
                        messageIndex = 0;
                        progressValue = 0;
                        nextScreen = -1;

                        scrollOffset = 0;
                        lineCount = 0;

                        screenWidth = 176;
                        screenHeight = 208;

                        padTop = 0;
                        padMid = 0;
                        // The bottom padding starts at 10 pixels; command 0x180000 replaces all
                        // three paddings.
                        padBottom = 10;

                        switch (fontSet) {
                        case 1:
                            titleFont = GameCanvas.fontBig;
                            optionFont = GameCanvas.fontBig;
                            bodyFont = GameCanvas.fontSmall;
                            panelFont = GameCanvas.fontSmall;
                            break;

                        case 2:
                            titleFont = GameCanvas.fontBig;
                            optionFont = GameCanvas.fontSmall;
                            bodyFont = GameCanvas.fontSmall;
                            panelFont = GameCanvas.fontSmall;
                            break;

                        default:
                            titleFont = GameCanvas.fontBig;
                            optionFont = GameCanvas.fontSmall;
                            bodyFont = GameCanvas.fontBig;
                            panelFont = GameCanvas.fontSmall;
                            break;
                        }

                        // Layers kept from the last screen still push the text down.
                        topOffset = imageHeight;
                        baseOffset = 0;

                        backgroundColor = color;
                        loopEnabled = loop;
                    } else {
                        // Passes over the color word and the word after it.
                        index += 2;
                    }
                    break;

                // Queues a loading step; operands are a string id (-1 for no text), type in the
                // high half and argument in the low half, and the screen to open when the queue
                // ends.
                case 0x20000:
                    if (active) {
                        int k = action[index++];
                        int l = action[index++];
                        int next = action[index++];

                        if (gameCanvas.strings != null && k != -1) {
                            addMessage(gameCanvas.strings[k], l >> 16, l & 0xFFFF, next);
                        } else {
                            addMessage(null, l >> 16, l & 0xFFFF, next);
                        }
                    } else {
                        index += 3;
                    }
                    break;

                case 0x30000:
                    if (active) {
                        // Operand bit 15 keeps the layer across screen changes and the low 15 bits
                        // are the image id; the word holds the slot in its top byte and the flags
                        // in the low 24 bits.
                        int imageId = opcode & 0x7FFF;
                        boolean keep = (opcode & 0x8000) != 0;
                        int packed = action[index++];
                        int flags = packed & 0xFFFFFF;
                        int slot = packed >> 24;

                        // The slot comes from a signed shift, so words with the top bit set give a
                        // negative slot and are ignored like slots above 7.
                        if (slot >= 0 && slot < 8) {
                            imageFlags[slot] = flags;
                            if ((flags & 0x80000) != 0) {
                                layoutPending = true;
                            }
                            imageKeep[slot] = keep;
                            // A new id drops the old image and runs a collection before a type-3
                            // step loads the new one; the same id only queues a type-0 step.
                            if (imageIds[slot] != imageId) {
                                imageIds[slot] = imageId;
                                images[slot] = null;
                                System.gc();
                                addMessage(null, 3, slot, -1);
                            } else {
                                addMessage(null, 0, slot, -1);
                            }
                        }
                    } else {
                        index++;
                    }
                    break;

                case 0x40000:
                    if (active) {
                        String str = gameCanvas.strings[action[index++]];
                        titleLines = titleFont.wrapText(expandTemplate(str, menuLabels), screenWidth - 20);
                    } else {
                        index++;
                    }
                    break;

                // Adds an item; the word holds the action in its high half and the argument in its
                // low half.
                case 0x50000:
                    if (active) {
                        int textId = action[index++];
                        int packed = action[index++];
                        lastTextIndex = addText(gameCanvas.strings[textId], packed >> 16, packed & 0xFFFF, menuLabels);
                    } else {
                        index += 2;
                    }
                    break;

                case 0x60000:
                    if (active) {
                        int packed = action[index++];
                        // Operand bit 15 sets repeat and the low 15 bits name the key; this
                        // binding has no panel label and no hold action.
                        setKeyBinding(opcode & 0x7FFF, packed >> 16, packed & 0xFFFF, -1, (opcode & 0x8000) != 0, 0, 0);
                    } else {
                        index++;
                    }
                    break;

                case 0x70000:
                    if (active) {
                        int duration = action[index++];
                        int packed = action[index++];
                        int timerArg = packed & 0xFFFF;
                        int timerType = packed >> 16;
                        // Operand bit 1 clear looks for a running timer with the same action,
                        // argument and duration and leaves it running, so rerunning a looping
                        // screen does not restart it; bit 0 makes the timer repeat.
                        boolean reuse = (opcode & 2) == 0;
                        boolean repeat = (opcode & 1) != 0;
                        int n1 = -1;

                        // An identical timer keeps running instead of being restarted.
                        if (reuse) {
                            for (int i = 0; i < timerCount; i++) {
                                if (timerTypes[i] == (short) timerType && timerArgs[i] == (short) timerArg
                                    && timerResets[i] == duration) {
                                    n1 = i;
                                    break;
                                }
                            }
                        }
                        // Only two timers exist; further ones are ignored.
                        if (n1 == -1 && timerCount < 2) {
                            timerResets[timerCount] = duration;
                            timerTypes[timerCount] = (short) timerType;
                            timerArgs[timerCount] = (short) timerArg;
                            timerRepeats[timerCount] = repeat;
                            timers[timerCount++] = duration;
                        }
                    } else {
                        index += 2;
                    }
                    break;

                case 0x80000:
                    if (active) {
                        String str = gameCanvas.strings[action[index++]];
                        optionLines = optionFont.wrapText(expandTemplate(str, menuLabels), screenWidth - 20);
                        // Operand bit 15 centers the lines and the low 15 bits give the alignment
                        // used by computeLayout.
                        optionCentered = (opcode & 0x8000) != 0;
                        optionAlign = opcode & 0x7FFF;
                    } else {
                        index++;
                    }
                    break;

                case 0x90000:
                    if (active) {
                        String str = gameCanvas.strings[action[index++]];
                        optionLines = optionFont.wrapText(expandTemplate(str, menuLabels), screenWidth - 20);
                        optionCentered = (opcode & 0x8000) != 0;
                        optionAlign = opcode & 0x7FFF;
                        // Unlike 0x80000, this lays the screen out at once instead of waiting for
                        // the end-of-setup word.
                        computeLayout();
                    } else {
                        index++;
                    }
                    break;

                case 0xA0000:
                    if (active) {
                        labelCount = 0;

                        // The operand picks a label set and takes no operand word; an unknown set
                        // leaves the labels empty.
                        switch (opcode) {
                        case 0:
                            menuLabels[labelCount++] = gameCanvas.getTitle();
                            break;

                        case 1:
                            menuLabels[labelCount++] = GameCanvas.soundOn ? gameCanvas.strings[40] : gameCanvas.strings[41];
                            // Label 1 is the whole seconds left on timer 0, and label 2 is string
                            // 16 when that is exactly 1 second, else string 17.
                            menuLabels[labelCount++] = Integer.toString(timers[0] / 1000);
                            if (timers[0] < 2000 && timers[0] >= 1000) {
                                menuLabels[labelCount++] = gameCanvas.strings[16];
                            } else {
                                menuLabels[labelCount++] = gameCanvas.strings[17];
                            }
                            break;

                        case 2:
                            // Set 2 fills all five label slots.
                            menuLabels[labelCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Name");
                            menuLabels[labelCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
                            menuLabels[labelCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                            menuLabels[labelCount++] = gameCanvas.strings[61];
                            menuLabels[labelCount++] = gameCanvas.strings[62];
                            break;

                        case 3: {
                            int i = messageIndex;
                            // Clamped so the final extra frame of the queue still shows the text
                            // of the last step.
                            if (i >= messageCount) {
                                i = messageCount - 1;
                            }
                            menuLabels[labelCount++] = messages[i];
                            break;
                        }

                        case 4: {
                            menuLabels[labelCount++] = GameCanvas.vibrateOn ? gameCanvas.strings[40] : gameCanvas.strings[41];

                            int volume = getVolumeLevel();
                            if (volume == 0) {
                                menuLabels[labelCount++] = gameCanvas.strings[41];
                            } else {
                                // Volume levels 0 to 5 become percent: level 4 shows 80%.
                                int percent = volume * 100 / 5;
                                menuLabels[labelCount++] = Integer.toString(percent) + "%";
                            }

                            int n;
                            // Finds the current layout's position; an unknown layout counts as 0,
                            // and the label is string n + 2.
                            for (n = 0; n < GameCanvas.controlLayouts.length && GameCanvas.currentLayout != GameCanvas.controlLayouts[n]; n++);
                            if (n >= GameCanvas.controlLayouts.length) {
                                n = 0;
                            }
                            menuLabels[labelCount++] = gameCanvas.strings[n + 2];
                            break;
                        }
                        }
                    }
                    break;

                case 0xB0000:
                    if (active) {
                        int l = action[index++];
                        if (l != 67) {
                            // Operand 1 centers the body lines.
                            setBodyText(gameCanvas.strings[l], menuLabels, opcode == 1);
                        } else {
                            // Text 67 is not read from the string table; a built string whose
                            // second line is the [0] label is used instead.
                            setBodyText(new StringBuffer().append((String) null).append("\n[0]").toString(), menuLabels, opcode == 1);
                        }
                    } else {
                        index++;
                    }
                    break;

                case 0xC0000:
                    if (active) {
                        screenMode = opcode;
                    }
                    break;

                case 0xD0000:
                    if (active) {
                        int packed = action[index++];
                        setKeyBinding(opcode & 0x7FFF, packed >> 16, packed & 0xFFFF, action[index++], (opcode & 0x8000) != 0, 0, 0);
                    } else {
                        index += 2;
                    }
                    break;

                case 0xE0000:
                    // Adds the item only when the operand's condition holds; otherwise
                    // lastTextIndex becomes -1, so a following 0x140000 records no item.
                    if (active && checkCondition(opcode)) {
                        int textId = action[index++];
                        int packed = action[index++];
                        lastTextIndex = addText(gameCanvas.strings[textId], packed >> 16, packed & 0xFFFF, menuLabels);
                    } else {
                        if (active) {
                            lastTextIndex = -1;
                        }
                        index += 2;
                    }
                    break;

                case 0xF0000:
                    if (active) {
                        // First target if the condition holds, second otherwise; -2 keeps the current one.
                        int n;
                        // m, the loop bound, is borrowed as a temporary here and set back to the
                        // script length below.
                        if ((m = action[index++]) == -2) {
                            m = defaultTarget;
                        }
                        if ((n = action[index++]) == -2) {
                            n = defaultTarget;
                        }
                        defaultTarget = checkCondition(opcode) ? m : n;
                        m = action.length;
                    } else {
                        index += 2;
                    }
                    break;

                case 0x100000:
                    // Runs an action when the operand's condition holds; the word holds the action
                    // and its argument.
                    if (active && checkCondition(opcode)) {
                        int packed = action[index++];
                        int lastScreenID = currentScreen;

                        handleAction(-1, packed >> 16, packed & 0xFFFF);
                        // Stop if the action loaded a new screen.
                        if (lastScreenID != currentScreen) {
                            exitLoop = false;
                        }
                    } else {
                        index++;
                    }
                    break;

                case 0x110000:
                    if (active) {
                        int a = action[index++];
                        // Stores a return target in the slot named by the operand.
                        if (opcode < actionTargets.length) {
                            actionTargets[opcode] = a;
                        }
                    } else {
                        index++;
                    }
                    break;

                case 0x120000:
                    if (active) {
                        int n1 = action[index++];
                        int n3 = action[index++];
                        // The second word holds a hold action and its argument, fired while the
                        // key is held.
                        setKeyBinding(opcode & 0x7FFF, n1 >> 16, n1 & 0xFFFF, -1, (opcode & 0x8000) != 0, n3 >> 16, n3 & 0xFFFF);
                    } else {
                        index += 2;
                    }
                    break;

                case 0x130000:
                    if (active) {
                        dropImages(true);
                    }
                    break;

                case 0x140000:
                    if (active && opcode >= 0 && opcode < 8) {
                        // Records the last added item in the slot named by the operand.
                        savedTextSlots[opcode] = lastTextIndex;
                    }
                    break;

                case 0x150000:
                    if (active) {
                        int n = action[index++];
                        int p = action[index++];
                        // Rewrites a recorded item's text, action and argument, then wraps all
                        // items again so lineStarts fits the new text.
                        if (savedTextSlots[opcode] != -1) {
                            int slot = savedTextSlots[opcode];
                            textPool[slot] = expandTemplate(gameCanvas.strings[n], menuLabels);
                            textActions[slot] = p >> 16;
                            textArgs[slot] = p & 0xFFFF;
                            buildTextLines();
                        }
                    } else {
                        index += 2;
                    }
                    break;

                case 0x160000:
                    if (active && checkCondition(opcode)) {
                        // Makes the next command inactive when the condition holds.
                        skipState = 2;
                    }
                    break;

                case 0x180000:
                    if (active) {
                        padTop = opcode;
                        int n = action[index++];
                        padMid = n >> 16;
                        padBottom = n & 0xFFFF;

                        // Paddings are given in percent of each font's height.
                        padTop = titleFont.getFontHeight() * padTop / 100;
                        padMid = optionFont.getFontHeight() * padMid / 100;
                        padBottom = bodyFont.getFontHeight() * padBottom / 100;
                    } else {
                        index++;
                    }
                    break;

                case 0x190000:
                    if (active) {
                        stopSound();
                    }
                    break;

                default:
                    // Any other command goes to the canvas with the index after the word; the
                    // returned index has to step over that command's operands.
                    index = GameCanvas.runCustomOpcode(word ^ opcode, index);
                    break;
                }

                // A skip instruction disables exactly the next command.
                if (skipState != 0) {
                    // Trace: the skip command sets state 2, which turns the next command inactive
                    // and sets state 1 before reading it; once that command has passed over its
                    // operands, state 1 turns commands active again.
                    if (skipState == 2) {
                        active = false;
                        skipState = 1;
                        continue;
                    }
                    active = true;
                    skipState = 0;
                }
            }
        } catch (Throwable e) {
        }
    }
    // Cleared on every path, so only a call through reloadScreen counts as a reload.
    reloading = false;
}

/**
 * Sets the top offset of the menu text and lays the screen out again.
 */
private static void setTopOffset(int value) {
    // A layout is only needed when the offset changes and a body font exists.
    if (value != topOffset) {
        topOffset = value;

        if (bodyFont != null) {
            visibleLines = computeLayout();
            updateScrollFlags();
        }
    }
}

/**
 * Replaces every "[n]" tag in the input string with args[n].
 */
private static String expandTemplate(String str, String args[]) {
    StringBuffer g = new StringBuffer("");

    int n;

    // A tag is '[' followed by digits and ']': with args[0] = "A", "x[0]y" gives "xAy". A '['
    // followed by another '[' is copied and the second one is then read as a tag start, so "[[0]"
    // gives "[A".
    for (int i = 0; i < str.length(); i++) {
        if (str.charAt(i) != '[') {
            g.append(str.charAt(i));
        } else if (str.charAt(i + 1) == '[') {
            g.append(str.charAt(i));
        } else {
            n = 0;
            int next = i;
            boolean searchAB = true;
            for (i++; str.charAt(i) != ']' && searchAB; i++) {
                // On a character that is not a digit, only the '[' is copied and scanning goes on
                // right after it, so "[a]" stays as it is.
                if ((str.charAt(i) - '0') >= 0 && (str.charAt(i) - '0') <= 9) {
                    n *= 10;
                    n += str.charAt(i) - '0';
                } else {
                    searchAB = false;
                    i = next - 1;
                    g.append(str.charAt(next));
                }
            }
            if (searchAB) {
                // The index ends on ']', which the outer loop steps over.
                g.append(args[n]);
            }
        }
    }
    return g.toString();
}

/**
 * Adds a selectable text item.
 *
 * @param str String to be added (can have tags in it).
 *
 * @param action Action run when the item is chosen.
 *
 * @param arg Argument of that action.
 *
 * @param labels The labels to use to expand this string.
 */
private static int addText(String str, int action, int arg, String labels[]) {
    textPool[textCount] = expandTemplate(str, labels);
    textActions[textCount] = action;
    textArgs[textCount] = arg;

    // Returns the item's index, which command 0x140000 can record.
    return textCount++;
}

/**
 * Sets the body text.
 *
 * @param str String to show (can have tags in it).
 *
 * @param labels The labels to use to expand the string.
 *
 * @param centered Whether to center the lines.
 */
private static void setBodyText(String str, String labels[], boolean centered) {
    bodyLines = bodyFont.wrapText(expandTemplate(str, labels), screenWidth - 20);
    bodyCentered = centered;
}

/**
 * Sets the label text of the binding for key 12.
 */
private static void setKeyLabel(int key, int label) {
    int k = -1;
    // Changes the first binding on key 12, whatever key is passed; the label is a string index
    // drawn in the panel.
    for (int i = 0; i < bindingCount && k == -1; i++) {
        if (bindingKeys[i] == 12) {
            k = i;
        }
    }
    if (k != -1) {
        bindingLabels[k] = label;
    }
}

/**
 * Sets (or adds, if not found) the binding for the given key.
 */
private static void setKeyBinding(int key, int action, int arg, int label, boolean repeat, int holdAction, int holdArg) {
    int i, j = -1;

    // A key that already has a binding gets it replaced; otherwise a new entry is added, and once
    // all 32 are used the binding is ignored.
    for (i = 0; i < bindingCount && j == -1; i++) {
        if (bindingKeys[i] == key) {
            j = i;
        }
    }

    if (j == -1 && bindingCount < 32) {
        j = bindingCount++;
    }
    if (j >= 0) {
        if (key == 13 || key == 12) {
            hasPanel = true;
        }
        // Keys, actions and arguments are stored as shorts.
        bindingKeys[j] = (short) key;
        bindingActions[j] = (short) action;
        bindingArgs[j] = (short) arg;
        bindingHoldActions[j] = (short) holdAction;
        bindingHoldArgs[j] = (short) holdArg;
        bindingLabels[j] = label;
        bindingRepeats[j] = repeat;
    }
}

/**
 * Drops background layers that are not kept and recomputes the top offset.
 *
 * @param all Drop all layers, kept ones too.
 */
private static void dropImages(boolean all) {
    int height = 0;
    int maxHeight = 0;
    // Recomputes the marker slot and the tallest push-down height from the layers left.
    markerSlot = -1;

    for (int i = 0; i < 8; i++) {
        if (all || !imageKeep[i]) {
            imageKeep[i] = false;
            images[i] = null;
            imageIds[i] = -1;
        }
        if (images[i] != null) {
            int flags = imageFlags[i];
            if ((flags & 0x80000) != 0) {
                height = images[i].getHeight();
                // Same push-down height rule as the type-3 loading step.
                if ((flags & 0x200000) != 0 && (flags & 0x80000) != 0) {
                    height = screenHeight + height >> 1;
                }
            }

            if ((flags & 0x7fc00) == 2048) {
                markerSlot = i;
            }

            if (height > maxHeight) {
                maxHeight = height;
            }

            if (height > imageHeight) {
                setTopOffset(topOffset + height - imageHeight);
                imageHeight = height;
            }
        }
    }
    // Shifts topOffset by the change of the tallest height: with topOffset 50 and imageHeight 40,
    // dropping every layer gives topOffset 10 and imageHeight 0.
    setTopOffset(topOffset - imageHeight + maxHeight);
    imageHeight = maxHeight;
}

/**
 * Adds a step to the loading queue.
 *
 * @param type Step type.
 *
 * @param arg Argument to use (if needed).
 *
 * @param next Screen to load once the queue is done.
 */
private static void addMessage(String message, int type, int arg, int next) {
    // Up to 10 steps fit in the queue.
    messages[messageCount] = message;
    messageTypes[messageCount] = type;
    messageArgs[messageCount++] = arg;

    // -1 keeps a target set by an earlier step.
    if (next != -1) {
        nextScreen = next;
    }

    // Type-0 steps alone never show the bar.
    if (type != 0) {
        showProgress = true;
    }
}

/**
 * Checks whether a given condition is met. Bit 0x8000 negates the result.
 */
private static boolean checkCondition(int condition) {
    boolean result = false;
    int not = condition & 0x8000;
    int i;

    // Conditions 0, 1, 4 and 6 always hold, 2 holds while the queue is empty, 3 never holds, 5
    // holds when the application property is present, 7 when settings exist, and the canvas
    // answers for the rest. With the negation bit, 0x8002 holds while steps remain.
    switch (i = condition ^ not) {
    case 0:
        result = true;
        break;

    case 1:
        result = true;
        break;

    case 2:
        if (messageCount == 0) {
            result = true;
        }
        break;

    case 3:
        break;

    case 4:
        result = true;
        break;

    case 5:
        try {
            if (GameCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                result = true;
            }
        } catch (Throwable e) {
        }
        break;

    case 6:
        result = true;
        break;

    case 7:
        if (hasSettings) {
            result = true;
        }
        break;

    default:
        result = GameCanvas.checkCustom(i);
        break;
    }

    if (not != 0) {
        result = !result;
    }
    return result;
}

/**
 * Wraps all text items into body lines and records the first line of each item.
 */
private static void buildTextLines() {
    String lines[];
    StringBuffer string = new StringBuffer();

    if (textCount > 0) {
        // For each i, wraps the text of the items before i and stores its line count as
        // lineStarts[i]; i = textCount gives the total. Items "A" on one line and "B C" wrapped to
        // two give 0, 1, 3.
        for (int i = 0; i <= textCount; i++) {
            lines = bodyFont.wrapText(string.toString(), screenWidth - 20);
            // The empty prefix is set to 0 instead of the line count wrapText gives for it.
            if (!string.toString().equals("")) {
                lineStarts[i] = lines.length;
            } else {
                lineStarts[i] = 0;
            }
            if (i < textCount) {
                string.append(textPool[i] + "\n");
            }
        }
        // Every item ends with a line break, which starts the next item on a new line.
        bodyLinesArray = bodyFont.wrapText(string.toString(), screenWidth - 20);
        lineCount = bodyLinesArray.length;
    }
}

/**
 * Runs a menu action.
 *
 * @param key Key that triggered the action, or -1.
 *
 * @param action Action to run.
 *
 * @param arg Argument of the action.
 */
public static void handleAction(int key, int action, int arg) {
    try {
        switch (action) {
        case 0:
        // 0 and 18 do nothing.
        case 18:
            break;

        case 1:
            moveSelectionUp();
            break;

        case 2:
            moveSelectionDown();
            break;

        case 3:
            // Runs the selected item's own action with the same key.
            handleAction(key, textActions[currentTextIndex], textArgs[currentTextIndex]);
            break;

        case 4:
            loadScreen(arg);
            break;

        case 5:
            // Pages down one screen of lines only while lines remain below the view.
            if (scrollOffset + visibleLines < lineCount) {
                scrollOffset += visibleLines;
            }
            updateScrollFlags();
            break;

        case 6:
            // Pages up one screen of lines, clamped at the first line.
            if ((scrollOffset -= visibleLines) < 0) {
                scrollOffset = 0;
            }
            updateScrollFlags();
            break;

        case 7:
            if (arg >= 0 && arg < actionTargets.length) {
                loadScreen(actionTargets[arg]);
            }
            break;

        case 8:
            // While the loading queue runs, only ask for a key press once the fonts are there.
            if (messageCount != 0) {
                if (bodyFont != null && panelFont != null && bodyFont.loaded && panelFont.loaded) {
                    waitingForKey = true;
                }
                break;
            }
            gameCanvas.exitMenu(currentScreen);
            break;

        case 9:
            gameCanvas.stopGame();
            break;

        case 21:
            gameCanvas.menuCommand();
            break;

        case 22:
            moveSelectionUp();
            // Sets the left soft key's label to string arg plus the new item's argument.
            setKeyLabel(12, arg + textArgs[currentTextIndex]);
            break;

        case 23:
            moveSelectionDown();
            setKeyLabel(12, arg + textArgs[currentTextIndex]);
            break;

        case 34:
            // Only sets a flag on the canvas.
            GameCanvas.menuActionFlag = true;
            break;

        default:
            handleCommand(key, action, arg);
            break;
        }
    } catch (Throwable e) {
    }
}

private static void handleCommand(int id, int command, int arg) {
    int i;

    switch (command) {
    case 10:
        // Picks a layout by index, applies the keys and saves; the default target opens even when
        // the index is out of range.
        if (arg >= 0 && arg < GameCanvas.controlLayouts.length) {
            GameCanvas.currentLayout = GameCanvas.controlLayouts[arg];
            handleCommand(-1, 12, 0);
            saveSettings();
        }
        loadScreen(defaultTarget);
        break;

    case 11:
        // Moves to the layout after the current one, wrapping to the first; an unknown layout also
        // wraps to the first. The current screen then opens again to show the change.
        for (i = 0; i < GameCanvas.controlLayouts.length && GameCanvas.currentLayout != GameCanvas.controlLayouts[i]; i++);
        if (++i >= GameCanvas.controlLayouts.length) {
            i = 0;
        }
        GameCanvas.currentLayout = GameCanvas.controlLayouts[i];
        handleCommand(-1, 12, 0);
        saveSettings();
        loadScreen(currentScreen);
        break;

    case 12:
        try {
            gameCanvas.applyKeys(GameCanvas.keyBindings, GameCanvas.getKeyState());
        } catch (Exception e) {
        }
        break;

    case 13:
    case 14:
        // 13 turns sound on and 14 off; both save and open the default target.
        GameCanvas.soundOn = (command == 13);
        saveSettings();
        loadScreen(defaultTarget);
        break;

    case 15:
        // Saves the current sound switch unchanged and opens the default target.
        if (GameCanvas.soundOn) {
            handleCommand(-1, 13, 0);
        } else {
            handleCommand(-1, 14, 0);
        }
        break;

    case 16:
        showOptionText = !showOptionText;
        break;

    case 17:
        if (arg == 0) {
            // Argument 0 plays the last chosen sound again, any other turns sound off; either way
            // the screen saved by pushState opens.
            playSound(soundIndex);
        } else {
            GameCanvas.soundOn = false;
        }
        loadScreen(actionTargets[0]);
        break;

    case 19: {
        int vol = getVolumeLevel();
        // Steps the volume through 0 to 5 and back to 0, where 0 turns sound off: from off the
        // next level is 1 and sound turns on.
        if (++vol > 5 || vol < 0) {
            vol = 0;
        }

        boolean confScreen = true;
        if (currentScreen == 18) {
            confScreen = false;
        }
        if (vol > 0 && vol <= 5) {
            GameCanvas.soundOn = true;
            GameCanvas.volumeLevel = vol;
        } else {
            GameCanvas.soundOn = false;
            GameCanvas.volumeLevel = 0;
        }
        // Screen 18 plays sound 6 as a sample of the new level, others play sound 0; with sound
        // off playback stops.
        if (confScreen && GameCanvas.soundOn) {
            playSound(0);
        } else if (!confScreen && GameCanvas.soundOn) {
            playSound(6);
        } else {
            stopSound();
        }

        saveSettings();
        break;
    }

    case 20:
        GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
        break;

    case 24:
        try {
            // A true result means the platform needs the application to exit before it can open
            // the address, so the game stops; a false result or an error opens return target 1.
            if (GameCanvas.midlet.platformRequest(GameCanvas.midlet.getAppProperty("UNITYGAMECATALOGURL"))) {
                gameCanvas.stopGame();
            } else {
                loadScreen(actionTargets[1]);
            }
        } catch (Exception e) {
            loadScreen(actionTargets[1]);
        }
        break;

    case 25:
        stopSound();
        break;

    default:
        gameCanvas.handleCustomCommand(command, arg);
        break;
    }
}

/**
 * Moves one entry up in the menu selection.
 */
private static void moveSelectionUp() {
    // Moving above the first item wraps to the last and scrolls so the list ends at the bottom of
    // the view, which is lineCount - visibleLines: 10 lines with 6 visible give 4, clamped at 0.
    if (--currentTextIndex < 0) {
        currentTextIndex = textCount - 1;
        scrollOffset = lineStarts[currentTextIndex] + (lineCount - lineStarts[currentTextIndex]) - visibleLines;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    } else if (lineStarts[currentTextIndex] < scrollOffset) {
        scrollOffset = lineStarts[currentTextIndex];
    }

    updateScrollFlags();
}

/**
 * Moves one entry down in the menu selection.
 */
private static void moveSelectionDown() {
    // Moving past the last item wraps to the first and the top of the list.
    if (++currentTextIndex >= textCount) {
        currentTextIndex = 0;
        scrollOffset = 0;
    } else if (lineStarts[currentTextIndex] >= visibleLines) {
        scrollOffset += lineStarts[currentTextIndex + 1] - lineStarts[currentTextIndex];
    }

    updateScrollFlags();
}

private static void updateScrollFlags() {
    // Drives the arrows drawn by drawMenu.
    canScrollUp = scrollOffset > 0;
    canScrollDown = scrollOffset + visibleLines < lineCount;
}

/**
 * Gets the current volume level, 0 while sound is off.
 */
private static int getVolumeLevel() {
    // With sound off the level reads as 0, whatever volumeLevel holds.
    if (GameCanvas.soundOn) {
        return GameCanvas.volumeLevel;
    }
    return 0;
}

public static final void resetSettings() {
    // Defaults: sound off, volume level 4, vibration on.
    GameCanvas.soundOn = false;
    GameCanvas.volumeLevel = 4;
    GameCanvas.vibrateOn = true;
}

/**
 * Stops and releases the player.
 */
private static void stopSound() {
    if (player != null) {
        try {
            // Stop, deallocate and close follow the player life cycle; on an error the reference
            // is still dropped so a new player can be made.
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            System.gc();
        } catch (Exception e) {
            player = null;
            System.gc();
        }
    }
}

public static void pauseSound() {
    // Only MIDI playback is stopped; other sounds play on.
    if (soundType == 0) {
        stopSound();
    }
}

public static void suspendSound() {
    if (soundType == 0) {
        stopSound();
    }
}

public static void playSound(int soundNum) {
    int loopCount = -1;
    soundType = 0;
    soundIndex = soundNum;

    if (soundFiles[soundIndex].endsWith("mid")) {
        soundType = 0;
        if (soundIndex == 0) {
            loopCount = 1;
        }
    } else if (soundFiles[soundIndex].endsWith("")) {
        soundType = 1;
        loopCount = 1;
    }
    // Nothing plays with sound off, but the chosen index is still kept for command 17.
    if (GameCanvas.soundOn) {
        stopSound();
        String fileName = soundFiles[soundIndex];
        int type = soundType;

        if (GameCanvas.soundOn && player == null) {
            try {
                String contenttype;
                if (type == 0) {
                    contenttype = "audio/midi";
                } else {
                    contenttype = "audio/amr";
                }

                // The old player was stopped above, so at most one player exists at a time.
                player = Manager.createPlayer(gameCanvas.getClass().getResourceAsStream(fileName), contenttype);
                player.setLoopCount(loopCount);
                player.prefetch();
                player.start();
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                // Level 5 gives 100, the top of the volume control's range.
                volumeControl.setLevel(20 * GameCanvas.volumeLevel);
            } catch (Exception e) {
                // A failed start releases any partly made player.
                stopSound();
                System.gc();
            }
        }
    }
}

private static boolean loadSettings() {
    try {
        // The record store is opened without creating it; a missing store returns false.
        RecordStore settingsStore = RecordStore.openRecordStore(recordName, false);

        // Record 1 holds the sound switch and the layout index as one byte; an empty store still
        // counts as having settings.
        if (settingsStore.getNumRecords() > 0) {
            byte[] data = settingsStore.getRecord(1);
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));

            GameCanvas.soundOn = dataIn.readBoolean();
            byte layoutIndex = dataIn.readByte();
            // An index beyond the layout table throws and makes the result false after the sound
            // switch was already set.
            GameCanvas.currentLayout = GameCanvas.controlLayouts[layoutIndex];
            dataIn.close();
        }

        settingsStore.closeRecordStore();
        return true;
    } catch (RecordStoreNotFoundException rsnfe) {
        return false;
    } catch (Exception e) {
        return false;
    }
}

private static void saveSettings() {
    ByteArrayOutputStream data = null;
    DataOutputStream dataOut = null;
    RecordStore settingsStore = null;
    boolean hasChanged = true;

    try {
        data = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(data);

        // Writes the same layout as loadSettings reads: the sound switch, then the current
        // layout's index, 0 if it is not found.
        dataOut.writeBoolean(GameCanvas.soundOn);
        int g;
        for (g = 0; g < GameCanvas.controlLayouts.length && GameCanvas.currentLayout != GameCanvas.controlLayouts[g]; g++);
        if (g >= GameCanvas.controlLayouts.length) {
            g = 0;
        }
        dataOut.writeByte((byte) g);

        byte[] res = data.toByteArray();

        settingsStore = RecordStore.openRecordStore(recordName, true);
        // Record 1 is rewritten when present; otherwise the first record added to a new store gets
        // id 1.
        if (settingsStore.getNumRecords() > 0) {
            settingsStore.setRecord(1, res, 0, res.length);
        } else {
            settingsStore.addRecord(res, 0, res.length);
        }
        dataOut.close();
        data.close();
        settingsStore.closeRecordStore();
        dataOut = null;
        data = null;
    } catch (Exception e) {
        // Closes whatever was opened; close calls on objects never made fail and are ignored.
        try {
            dataOut.close();
        } catch (Exception e2) {
        }
        try {
            data.close();
        } catch (Exception e2) {
        }
        try {
            settingsStore.closeRecordStore();
        } catch (Exception e2) {
        }
        hasChanged = false;
    }
    // A failed save leaves hasSettings as it was; a successful one sets it for good.
    hasSettings = hasSettings | hasChanged;
}
}
