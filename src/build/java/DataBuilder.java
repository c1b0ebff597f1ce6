/*
 * Builds the launcher's data files from a fixed description and writes them into the directory
 * named on the command line. `main` runs `describe`, which fills the one shared `Data` store. Each
 * `Data` call returns an index, and later calls take that index to refer to the texts, images,
 * fonts, sprites, tunes, script entries and widget trees. `Data.write` then turns the collected
 * lists into the archives, the catalogue, the script and the screens. The archives and catalogue
 * are little-endian (through `Le`), and the script and screens are big-endian (through
 * `DataOutputStream`). Two orders matter: `bitmapFont` has to come after every `text` call, and
 * `append` has to come straight after the `entry` it extends.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the launcher's data into the build's output: the catalogue /iris_map, the script
 * /iris_com, the screens /iris_con and the archives /i, /s, /so, /t and /m, in the formats that
 * ResourceCache, ScriptEntry, Widget and PackedArchive read. The description comes first; the
 * encoders follow it.
 * <p>
 * Usage: java DataBuilder.java OUTPUT_DIRECTORY
 */
public final class DataBuilder {

    // ---------------------------------------------------------------- the description

    static final int WIDTH = 176;
    /**
     * Centred texts use x 88, which is half of WIDTH's 176, so they sit on the screen's middle
     * column.
     */
    static final int HEIGHT = 220;

    // anchor bits of a widget's layout flags and of text drawing
    static final int HCENTER = 1, VCENTER = 2, RIGHT = 8;

    // widget kinds (Iris.Widget)
    static final int BOX = 0, TEXT = 1, IMAGE = 2, ICON = 3, MENU = 4, ITEM = 5, OPTION = 6,
            HIGHLIGHT = 7, SCENE = 8, SCENE_TEX = 9, BAR = 10;
    // box styles
    static final int FILL = 0, HORZ_GRAD = 1, OUTLINE = 4, ROUNDED = 5;

    // key mask indexes (Iris.KeyCodes.keyMasks)
    static final int KEY_RIGHT_SOFT = 6, KEY_1 = 8, KEY_2 = 9, KEY_3 = 10, KEY_7 = 14,
            KEY_LEFT_4 = 17, KEY_RIGHT_6 = 18, KEY_UP_2 = 20, KEY_DOWN_8 = 21, KEY_SELECT_5 = 22,
            KEY_SELECT = 3;
    // condition operators: 0 <, 1 <=, 2 ==, 3 !=, 4 >=, 5 >; key conditions: 0 pressed, 1 held
    static final int LE = 1, EQ = 2, NE = 3, GT = 5;
    /**
     * RELEASED shares the number 2 with EQ, and `cTap` passes it as the operator of a plain
     * condition.
     */
    static final int PRESSED = 0, HELD = 1, RELEASED = 2;

    // JAD attribute indexes (Iris.JadAttributes)
    static final int JAD_VERSION = 0, JAD_FULL_VERSION = 3, JAD_MORE_GAMES = 7;

    /**
     * Sizes the per-game arrays, the menu's item count and the scene's texture count. `letters`
     * and `gameColours` hold exactly four entries, so raising this needs more of both.
     */
    static final int GAMES = 4;

    /**
     * The one store that every describing call adds to; `write` later serialises all of it.
     */
    final Data d = new Data();

    /**
     * Call order sets every index. For example, the third `d.text` call returns 2 << 16, and the
     * fifth `d.image` call returns section-2 index 4.
     */
    void describe() throws Exception {
        // texts: one section-1 slot, row 0 English, row 1 German
        int tLoading = d.text("Loading...", "Laden...");
        int tTitle = d.text("Game Club", "Spieleklub");
        int[] tGame = new int[GAMES], tDesc = new int[GAMES];
        String[] letters = { "A", "B", "C", "D" };
        for (int g = 0; g < GAMES; g++) {
            tGame[g] = d.text("Game " + letters[g], "Spiel " + letters[g]);
            tDesc[g] = d.text("Game " + letters[g] + ": five trial plays, then the full version waits for you.",
                    "Spiel " + letters[g] + ": fünf Probespiele, danach wartet die Vollversion auf dich.");
        }
        int tPlays = d.text("Plays left: %*", "Spiele übrig: %*");
        int tSoundOn = d.text("Sound: on", "Ton: an");
        int tSoundOff = d.text("Sound: off", "Ton: aus");
        int tLanguage = d.text("English", "Deutsch");
        int tPress = d.text("Press 5 to play", "5 drücken zum Spielen");
        int tHints = d.text("1 sound, 2 and 3 music, 7 language, right soft key exit",
                "1 Ton, 2/3 Musik, 7 Sprache, rechte Softtaste Ende");
        int tVersion = d.text("Ver %*", "Vers %*");
        int tWelcome = d.text("Welcome back", "Willkommen zurück");
        int tMainMenu = d.text("Main menu", "Hauptmenü");
        int tMoreGames = d.text("More games", "Mehr Spiele");
        int tOk = d.text("OK", "OK");
        int tTap = d.text("Tap an item, then OK", "Eintrag tippen, dann OK");

        // images: solid-colour placeholders
        int iLogo = d.image(20, 20, 0xE04040);
        // Every `image` call stores its own payload, even with the same size and colour. So logo 0
        // and arrows 1 to 4 take section-2 indexes 0 through 4.
        int iArrowLeft = d.image(8, 16, 0xC0C0C0), iArrowLeftLit = d.image(8, 16, 0xFFFF40);
        int iArrowRight = d.image(8, 16, 0xC0C0C0), iArrowRightLit = d.image(8, 16, 0xFFFF40);
        int[] gameColours = { 0x4080FF, 0x40C040, 0xFF8040, 0xC040C0 };
        int[] iGame = new int[GAMES], iCardFront = new int[GAMES], iCardBack = new int[GAMES];
        for (int g = 0; g < GAMES; g++) {
            // Three images per game, interleaved: game 0 gets section-2 indexes 5, 6 and 7, game 1
            // gets 8, 9 and 10, and game 3 gets 14, 15 and 16.
            iGame[g] = d.image(24, 24, gameColours[g]);
            iCardFront[g] = d.image(48, 64, gameColours[g]);
            iCardBack[g] = d.image(48, 64, 0x303030);
        }

        // the bitmap font, in a white and a yellow variant; the sprite font and the icon
        int fontSlot = d.bitmapFont(new Font("DejaVu Sans", Font.PLAIN, 10));
        // Stores the label's UTF-8 bytes in archive t as section-4 index 0.
        int labelSlot = d.string(spriteFontLabel());
        // The sprite font becomes section-3 index 0, and the icon sprite after it becomes index 1.
        int spriteFontSlot = d.spriteFont(new Font("DejaVu Sans Mono", Font.BOLD, 10), spriteFontLabel());
        int iconSlot = d.iconSprite(16, new int[] { 0xFF4040, 0xFFC040, 0x40FF40, 0x40C0FF });

        // tunes
        d.tune(new int[] { 60, 64, 67, 72 });
        d.tune(new int[] { 72, 67, 64, 60 });

        // script kind 6: sprites; kind 0: fonts
        int sprFont = d.entry(6, 0, spriteFontSlot);
        int sprIcon = d.entry(6, 0, iconSlot);
        // Used as the last property of text widgets. The font entry ends with the pairs
        // 0x000000/0xFFFFFF and 0x000000/0xFFE040, in that order.
        int white = 0, yellow = 1;
        // Kind-0 index 0. It refers to the bitmap font through `fontSlot`.
        int font = d.entry(0, 0, 0, 0, fontSlot, 1, 2, 2, 2, 0x000000, 0xFFFFFF, 0x000000, 0xFFE040);
        // Kind-0 index 1. It refers to the stored label through `labelSlot` and to the kind-6
        // sprite through `sprFont`.
        int spriteFont = d.entry(0, 0, 1, labelSlot, sprFont, 0, 1);

        // kind 5: the games (save slot with the plays, Full-Version-URL, code)
        int[] game = new int[GAMES];
        for (int g = 0; g < GAMES; g++)
            game[g] = d.entry(5, 0, 1 + g, JAD_FULL_VERSION + g, g);

        // kind 2: timers and moving values
        int marquee = d.entry(2, 0, 1, 600, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        int blink = d.entry(2, 0, 0, 0, 1, 500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        int moving = d.entry(2, 0, 0, 0, 0, 0, 1, -20, 20, 1, 0, 0, 0, 0, 0, 0, 0, 0);
        // All params are zero; both arrow highlights use it as their effect.
        int still = d.entry(2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // kind 1: values
        int vSelection = d.entry(1, 0, 4, 0);
        int vChoice = d.entry(1, 0, 4, 0);
        int vFinished = d.entry(1, 0, 2, 2);
        int vSound = d.entry(1, 0, 2, 1);
        int vRow = d.entry(1, 0, 1, 0);
        int[] vPlays = new int[GAMES];
        for (int g = 0; g < GAMES; g++)
            vPlays[g] = d.entry(1, 0, 1, 1 + g);
        int vVersion = d.entry(1, 0, 0, JAD_VERSION);
        int vPointer = d.entry(1, 0, 6, 0);

        // kind 4: conditions
        int cFinished = d.condition(vFinished, EQ, "true");
        // Each `key` call first adds its own kind-1 mask value, so these take kind-1 indexes from
        // 11 upward, interleaved with the kind-4 conditions.
        int cLeft = d.key(KEY_LEFT_4, PRESSED), cLeftHeld = d.key(KEY_LEFT_4, HELD);
        int cRight = d.key(KEY_RIGHT_6, PRESSED), cRightHeld = d.key(KEY_RIGHT_6, HELD);
        int cSelect = d.key(KEY_SELECT_5, PRESSED);
        int cSoundOn = d.condition(vSound, EQ, "true"), cSoundOff = d.condition(vSound, EQ, "false");
        int cKey1 = d.key(KEY_1, PRESSED), cKey2 = d.key(KEY_2, PRESSED), cKey3 = d.key(KEY_3, PRESSED);
        int cKey7 = d.key(KEY_7, PRESSED), cExit = d.key(KEY_RIGHT_SOFT, PRESSED);
        int cUp = d.key(KEY_UP_2, PRESSED), cDown = d.key(KEY_DOWN_8, PRESSED);
        int cRowNot1 = d.condition(vRow, NE, "1"), cRow1 = d.condition(vRow, EQ, "1");
        // An empty comparison text is written as a zero length.
        int cTap = d.condition(vPointer, RELEASED, "");
        // Select acts on the focused item of a menu, the selected game or choice: a condition reads
        // save bytes and engine flags, not script variables, so it cannot ask which item is selected
        int[] cLaunch = new int[GAMES], cTrialOver = new int[GAMES];
        for (int g = 0; g < GAMES; g++) {
            // Java evaluates the inner `condition` before `all` runs, so the combination's
            // `append` extends its own entry and not the comparison's. For any play count, exactly
            // one of `cLaunch[g]` and `cTrialOver[g]` holds on Select.
            cLaunch[g] = d.all(cSelect, d.condition(vPlays[g], GT, "0"));
            cTrialOver[g] = d.all(cSelect, d.condition(vPlays[g], LE, "0"));
        }
        // Key 1 toggles the sound: it turns sound on only while off and off only while on, so one
        // key press matches at most one of the pair.
        int cSoundOnKey = d.all(cKey1, cSoundOff), cSoundOffKey = d.all(cKey1, cSoundOn);
        // Key 7 toggles `vRow` between 1 and any other value, in the same way as the sound pair.
        int cToRow1 = d.all(cKey7, cRowNot1), cToRow0 = d.all(cKey7, cRow1);

        // kind 3: commands
        int eMenu = d.command(1, 1, 0);
        // a menu steps back on 0 and on on 1; the scene steps the other way
        int eBack = d.command(7, 0), eForward = d.command(7, 1);
        int eSoundOn = d.command(3, 1), eSoundOff = d.command(3, 0);
        int eShow = d.command(6, 1), eHide = d.command(6, 0);
        int eTune0 = d.command(4, 0), eTune1 = d.command(4, 1);
        // Each row change runs command 5 and then `eMenu`. The inner command is created first, so
        // the sequence's link shorts point at existing kind-3 indexes.
        int eRow1 = d.sequence(d.command(5, 1), eMenu), eRow0 = d.sequence(d.command(5, 0), eMenu);
        int eExit = d.command(8, 0);
        // Both `eMoreGames` and `eBuy` use command 2 with a JAD attribute index: 7 here, and 3 to
        // 6 for the games.
        int eMoreGames = d.command(2, JAD_MORE_GAMES);
        // Node 11's OK box runs this on a tap, passing KEY_SELECT (3) as the argument.
        int eSelect = d.command(9, KEY_SELECT);
        int[] eLaunch = new int[GAMES], eBuy = new int[GAMES];
        for (int g = 0; g < GAMES; g++) {
            // Launch passes the game's kind-5 entry index, while buy passes the full-version
            // attribute index.
            eLaunch[g] = d.command(0, game[g]);
            eBuy[g] = d.command(2, JAD_FULL_VERSION + g);
        }

        // node 0: loading
        d.node(0, w(BOX, 0, 0, WIDTH, HEIGHT, 0, props(FILL, 0xFF101830)).add(
                w(TEXT, 88, 90, WIDTH, 14, HCENTER, props(tLoading, 0, 0, font, white)),
                w(BAR, 18, 110, 140, 12, 0, props(0, 0, 0xFFFFFFFF, 0xFF30C030, 1, 1))
                        .on(cFinished, eMenu)));

        // node 1: the main menu. The card scene takes the keys and drags and keeps the selection
        // in vSelection; the menu follows that value, its highlights run for their flashes.
        Widget menu = w(MENU, 0, 94, WIDTH, 56, 0, props(1, 1, 1, 2, GAMES, vSelection, vSelection));
        // The scene gets one SCENE_TEX per game; Left runs the forward command and Right the back
        // command, as the comment above `eBack` describes.
        Widget scene = w(SCENE, 38, 24, 100, 68, 0, props(GAMES, vSelection, vSelection))
                .on(cLeft, eForward).on(cLeftHeld, eForward).on(cRight, eBack).on(cRightHeld, eBack);
        for (int g = 0; g < GAMES; g++) {
            // Each item sits one screen width to the right of the previous: game 2's item and
            // children start at x 352.
            int x = WIDTH * g;
            // Both events of an item test Select; the play-count half decides between launching
            // and buying.
            menu.add(w(ITEM, x, 94, WIDTH, 56, 0, props()).on(cLaunch[g], eLaunch[g]).on(cTrialOver[g], eBuy[g]).add(
                    w(BOX, x + 4, 96, 168, 52, 0, props(ROUNDED, 0xFFFFFFFF)),
                    w(IMAGE, x + 10, 100, 24, 24, 0, props(iGame[g], 0, 255)),
                    w(TEXT, x + 40, 99, 130, 14, 0, props(tGame[g], 0, 0, font, yellow)),
                    w(TEXT, x + 40, 113, 130, 14, 0, props(tPlays, 0, 0, font, white, vPlays[g])),
                    w(TEXT, x + 8, 131, 160, 14, 0, props(tDesc[g], 0, 0, font, white)).effect(marquee)));
            // Texture layouts are all zero. Only the front and back image indexes vary.
            scene.add(w(SCENE_TEX, 0, 0, 0, 0, 0, props(iCardFront[g], iCardBack[g])));
        }
        // The right arrow's x of 174 with RIGHT anchoring places its right edge near the screen
        // edge; the first prop, 0 or 1, tells the two arrows apart.
        menu.add(w(HIGHLIGHT, 2, 122, 8, 16, VCENTER, props(0, iArrowLeft, iArrowLeftLit)).effect(still),
                w(HIGHLIGHT, 174, 122, 8, 16, RIGHT | VCENTER, props(1, iArrowRight, iArrowRightLit)).effect(still),
                w(OPTION, 0, 94, WIDTH, 56, 0, props()).add(
                        w(BOX, 2, 95, 172, 54, 0, props(OUTLINE, 0xFFFFD040))));
        // The two sound texts share one position and switch each other through opposite show and
        // hide events, so only the one matching `vSound` is shown.
        Widget main = w(BOX, 0, 0, WIDTH, HEIGHT, 0, props(HORZ_GRAD, 0xFF203060, 0xFF000010)).add(
                w(IMAGE, 4, 4, 20, 20, 0, props(iLogo, 0, 255)),
                w(TEXT, 88, 6, 120, 14, HCENTER, props(tTitle, 1, 0, font, yellow)),
                w(ICON, 156, 4, 16, 16, 0, props(sprIcon, 0, -1, 0)),
                w(BOX, 36, 22, 104, 72, 0, props(OUTLINE, 0xFF8080FF)),
                scene,
                menu,
                w(BOX, 0, 152, WIDTH, 68, 0, props(FILL, 0x80000000)),
                w(TEXT, 4, 153, 80, 14, 0, props(tSoundOn, 0, 0, font, yellow))
                        .on(cSoundOn, eShow).on(cSoundOff, eHide),
                w(TEXT, 4, 153, 80, 14, 0, props(tSoundOff, 0, 0, font, white))
                        .on(cSoundOn, eHide).on(cSoundOff, eShow),
                w(TEXT, 172, 153, 80, 14, RIGHT, props(tLanguage, 0, 0, font, white)),
                w(TEXT, 88, 166, WIDTH, 14, HCENTER, props(tPress, 0, 0, font, yellow)).effect(blink),
                w(TEXT, 4, 180, 168, 28, 0, props(tHints, 0, 1, font, white)),
                w(TEXT, 4, 207, 100, 13, 0, props(tVersion, 0, 0, spriteFont, 1, vVersion)),
                w(BOX, 130, 212, 8, 6, 0, props(FILL, 0xFFFF8040)).effect(moving));
        // Root-level events handle the keys that act anywhere on the screen; the scene and the
        // menu handle movement and Select.
        main.on(cSoundOnKey, eSoundOn).on(cSoundOffKey, eSoundOff).on(cKey2, eTune0).on(cKey3, eTune1)
                .on(cToRow1, eRow1).on(cToRow0, eRow0).on(cExit, eExit);
        d.node(1, main);

        // nodes 2 to 10: nothing reaches them
        for (int n = 2; n <= 10; n++)
            d.node(n, w(BOX, 0, 0, 0, 0, 0, props(3, 0)));

        // node 11: back from a game; a drop menu taken by taps or Up/Down, and an OK button
        d.node(11, w(BOX, 0, 0, WIDTH, HEIGHT, 0, props(FILL, 0xFF102010)).add(
                w(TEXT, 88, 16, WIDTH, 14, HCENTER, props(tWelcome, 0, 0, font, yellow)),
                w(MENU, 20, 44, 136, 58, 0, props(0, 0, 0, 0, 2, vChoice, vChoice)).on(cUp, eBack).on(cDown, eForward).add(
                        w(ITEM, 20, 44, 136, 26, 0, props()).on(cSelect, eMenu).add(
                                w(BOX, 20, 44, 136, 26, 0, props(FILL, 0xFF305030)),
                                w(TEXT, 88, 50, 136, 14, HCENTER, props(tMainMenu, 0, 0, font, white))),
                        w(ITEM, 20, 76, 136, 26, 0, props()).on(cSelect, eMoreGames).add(
                                w(BOX, 20, 76, 136, 26, 0, props(FILL, 0xFF305030)),
                                w(TEXT, 88, 82, 136, 14, HCENTER, props(tMoreGames, 0, 0, font, white))),
                        w(OPTION, 20, 44, 136, 26, 0, props()).add(
                                w(BOX, 20, 44, 136, 26, 0, props(OUTLINE, 0xFFFFFF00)))),
                w(BOX, 48, 120, 80, 24, 0, props(ROUNDED, 0xFFFFFFFF)).on(cTap, eSelect).add(
                        w(TEXT, 88, 125, 80, 14, HCENTER, props(tOk, 0, 0, font, white))),
                w(TEXT, 88, 160, WIDTH, 14, HCENTER, props(tTap, 0, 0, font, white))));
    }

    /** The characters of the sprite font, in frame order. */
    static String spriteFontLabel() {
        // Nineteen characters, one sprite frame each. `describe` calls this twice, so the stored
        // string and the sprite frames match.
        return " .0123456789VERSers";
    }

    // ---------------------------------------------------------------- screens

    static Widget w(int kind, int x, int y, int width, int height, int flags, int[] props) {
        // The layout order x, y, width, height, flags is the order in which `Widget.write` emits
        // the five shorts.
        return new Widget(kind, new int[] { x, y, width, height, flags }, props);
    }

    static int[] props(int... values) {
        // A call with no arguments yields an empty array, which is written as a props count of 0.
        return values;
    }

    /** An element of a screen, written as Widget's EVENT_INIT reads it, depth first. */
    static final class Widget {
        final int kind;
        final int[] layout;
        final int[] props;
        /**
         * Stays -1 without `effect`, which `writeShort` emits as 0xFFFF.
         */
        int resourceId = -1;
        /**
         * Each pair holds a kind-4 condition index and a kind-3 command index.
         */
        final List<int[]> events = new ArrayList<>();
        final List<Widget> children = new ArrayList<>();

        Widget(int kind, int[] layout, int[] props) {
            this.kind = kind;
            this.layout = layout;
            this.props = props;
        }

        /**
         * Children are written in the order they were added; the method returns this so calls
         * chain.
         */
        Widget add(Widget... added) {
            for (Widget child : added)
                children.add(child);
            return this;
        }

        /** Runs the command when the condition holds. */
        Widget on(int condition, int command) {
            events.add(new int[] { condition, command });
            return this;
        }

        /** The kind-2 entry for its timer, blink or moving offset. */
        Widget effect(int timer) {
            // A later call replaces the earlier entry; a widget carries at most one effect.
            resourceId = timer;
            return this;
        }

        /**
         * Layout fields are written big-endian. The props, event and child counts are written as
         * single bytes, so each list must stay at or below 255 to be read back whole.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeByte(kind);
            for (int value : layout)
                out.writeShort(value);
            out.writeByte(props.length);
            for (int value : props)
                out.writeInt(value);
            out.writeShort(resourceId);
            out.writeByte(events.size());
            for (int[] event : events) {
                // Indexes are written as shorts, so condition and command indexes above 65535
                // would not fit.
                out.writeShort(event[0]);
                out.writeShort(event[1]);
            }
            out.writeByte(children.size());
            // Recursion gives depth-first order: a parent's fields, then each child's whole
            // subtree in turn.
            for (Widget child : children)
                child.write(out);
        }
    }

    // ---------------------------------------------------------------- resources and script

    /** Collects the catalogue's sections, the archives' payloads, the script and the screens. */
    static final class Data {
        /**
         * Archive indexes matching ARCHIVES' order: IMAGES goes to "i", SPRITES to "s", SOUNDS to
         * "so", TEXTS to "t" and FONTS to "m".
         */
        static final int IMAGES = 0, SPRITES = 1, SOUNDS = 2, TEXTS = 3, FONTS = 4;
        static final String[] ARCHIVES = { "i", "s", "so", "t", "m" };

        final List<List<byte[]>> archives = new ArrayList<>();
        /**
         * Six catalogue sections of locators. Section 1 stays empty because texts are reached
         * through the row locators instead.
         */
        final List<List<Integer>> sections = new ArrayList<>();
        /**
         * Row 0 holds English and row 1 German, filled in step so the same index names both.
         */
        final List<List<String>> rows = new ArrayList<>();
        /**
         * Seven script kinds, each a list of already encoded entries.
         */
        final List<List<byte[]>> script = new ArrayList<>();
        /**
         * Twelve screen slots; `write` serialises every one, so all must be set first.
         */
        final Widget[] nodes = new Widget[12];
        /**
         * Sorted and free of duplicates, so glyph order follows character codes and `last` gives
         * the highest.
         */
        final TreeSet<Character> characters = new TreeSet<>();

        Data() {
            for (int i = 0; i < ARCHIVES.length; i++)
                archives.add(new ArrayList<>());
            for (int i = 0; i < 6; i++)
                sections.add(new ArrayList<>());
            for (int i = 0; i < 2; i++)
                rows.add(new ArrayList<>());
            for (int i = 0; i < 7; i++)
                script.add(new ArrayList<>());
            // Digits and this punctuation always get glyphs, even when no text uses them.
            for (char c : "0123456789.-?! ".toCharArray())
                characters.add(c);
        }

        /** Stores a payload in an archive; returns its locator, payload << 16 | archive. */
        int store(int archive, byte[] payload) {
            archives.get(archive).add(payload);
            // For example, the third payload of archive 3 gives 2 << 16 | 3 = 131075.
            return (archives.get(archive).size() - 1) << 16 | archive;
        }

        int resource(int section, int archive, byte[] payload) {
            sections.get(section).add(store(archive, payload));
            // Returns the position within the section, not the locator; widgets and entries refer
            // to this position.
            return sections.get(section).size() - 1;
        }

        /** A text in both rows; returns its section-1 locator, name << 16 | slot 0. */
        int text(String english, String german) {
            rows.get(0).add(english);
            rows.get(1).add(german);
            // Case-changed forms are added too, so the font holds glyphs for upper- and lower-case
            // renderings.
            for (String s : new String[] { english, german, english.toUpperCase(), german.toUpperCase(),
                    english.toLowerCase(), german.toLowerCase() })
                for (char c : s.toCharArray())
                    characters.add(c);
            return (rows.get(0).size() - 1) << 16;
        }

        int image(int width, int height, int rgb) throws IOException {
            // TYPE_INT_RGB has no alpha, so each image is a fully opaque rectangle of one colour.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, width, height);
            g.dispose();
            return resource(2, IMAGES, png(image));
        }

        int string(String s) {
            return resource(4, TEXTS, s.getBytes(StandardCharsets.UTF_8));
        }

        void tune(int[] notes) throws Exception {
            // At 96 ticks per quarter note, each note starts 48 ticks after the last and ends 44
            // ticks after it starts. Four notes end at 3 * 48 + 44 = 188.
            Sequence sequence = new Sequence(Sequence.PPQ, 96);
            Track track = sequence.createTrack();
            for (int i = 0; i < notes.length; i++) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), i * 48L));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 48L + 44));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Written as a type-0 MIDI file; the section-0 index is not returned.
            MidiSystem.write(sequence, 0, out);
            resource(0, SOUNDS, out.toByteArray());
        }

        /**
         * Section 5: the glyph image as a palette PNG, then the glyph table of every character
         * that the texts use (call it after the texts).
         */
        int bitmapFont(Font font) throws IOException {
            FontMetrics metrics = metrics(font);
            int width = 0;
            for (char c : characters)
                width += metrics.charWidth(c);
            int height = metrics.getAscent() + metrics.getDescent();
            BufferedImage image = glyphImage(width, height, new int[] { 0xFFFFFF });
            Graphics2D g = pen(image, font, 0xFFFFFF);
            Le table = new Le();
            int x = 0;
            for (char c : characters) {
                // Drawing at y = ascent puts each baseline so the glyph fills the height ascent +
                // descent.
                g.drawString(String.valueOf(c), x, metrics.getAscent());
                // Each table row is four shorts (code, x, y 0, width), so eight bytes per
                // character.
                table.short16(c).short16(x).short16(0).short16(metrics.charWidth(c));
                x += metrics.charWidth(c);
            }
            g.dispose();
            byte[] png = png(image);
            Le out = new Le().short16(png.length).bytes(png);
            // The payload is the PNG length and PNG, then the character count, the highest code,
            // the height and the table.
            out.short16(characters.size()).short16(characters.last()).short16(height).bytes(table.toBytes());
            return resource(5, FONTS, out.toBytes());
        }

        /** Section 3: a sprite whose frames are the label's glyphs, one module each. */
        int spriteFont(Font font, String label) throws IOException {
            FontMetrics metrics = metrics(font);
            int height = metrics.getAscent() + metrics.getDescent();
            int width = metrics.stringWidth(label);
            BufferedImage image = glyphImage(width, height, new int[] { 0x40E0FF });
            Graphics2D g = pen(image, font, 0x40E0FF);
            // One module per label character, each as wide as that character.
            int[][] modules = new int[label.length()][];
            int x = 0;
            for (int i = 0; i < label.length(); i++) {
                g.drawString(label.substring(i, i + 1), x, metrics.getAscent());
                modules[i] = new int[] { x, 0, metrics.charWidth(label.charAt(i)), height };
                x += modules[i][2];
            }
            g.dispose();
            // Passes one palette of two colours and duration 0, so no animation is written.
            return sprite(image, new int[][] { { 0x000000, 0xFF9020 } }, modules, 0);
        }

        /** Section 3: squares of the given colours, one frame each, shown in turn. */
        int iconSprite(int size, int[] colours) throws IOException {
            // Four 16-pixel colours give a 64 by 16 image whose palette holds each square's
            // colour.
            BufferedImage image = glyphImage(size * colours.length, size, colours);
            Graphics2D g = image.createGraphics();
            int[][] modules = new int[colours.length][];
            for (int i = 0; i < colours.length; i++) {
                g.setColor(new Color(colours[i]));
                g.fillRect(i * size, 0, size, size);
                modules[i] = new int[] { i * size, 0, size, size };
            }
            g.dispose();
            // No palettes and duration 4, so the frames animate in turn.
            return sprite(image, new int[0][], modules, 4);
        }

        /**
         * The sprite layout Iris.Sprite reads; frame i is module i at 0, 0. With a duration, one
         * animation shows the frames in turn.
         */
        int sprite(BufferedImage image, int[][] palettes, int[][] modules, int duration) throws IOException {
            Le out = new Le();
            byte[] png = png(image);
            out.short16(png.length).bytes(png);
            // With no palettes, the colour count is written as 0 and no colours follow.
            out.short16(palettes.length).short16(palettes.length == 0 ? 0 : palettes[0].length);
            for (int[] palette : palettes)
                for (int colour : palette)
                    out.int32(colour);
            out.short16(modules.length);
            for (int[] module : modules)
                out.short16(1).short16(module[0]).short16(module[1]).short16(module[2]).short16(module[3]);
            out.short16(modules.length);
            for (int i = 0; i < modules.length; i++)
                out.short16(1).short16(i).short16(0).short16(0);
            // The animation count is 0 or 1. Only with a duration does the frame list follow, each
            // entry being frame, duration, 0, 0.
            out.short16(duration == 0 ? 0 : 1);
            if (duration != 0) {
                out.short16(modules.length);
                for (int i = 0; i < modules.length; i++)
                    out.short16(i).short16(duration).short16(0).short16(0);
            }
            return resource(3, SPRITES, out.toBytes());
        }

        static FontMetrics metrics(Font font) {
            // A 1 by 1 scratch image provides the Graphics2D needed to measure the font.
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            FontMetrics metrics = g.getFontMetrics(font);
            g.dispose();
            return metrics;
        }

        /** Draws glyphs in one palette colour, with no smoothing that the palette lacks. */
        static Graphics2D pen(BufferedImage image, Font font, int colour) {
            Graphics2D g = image.createGraphics();
            g.setFont(font);
            g.setColor(new Color(colour));
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            return g;
        }

        /** A palette image: entry 0 transparent, then the colours. */
        static BufferedImage glyphImage(int width, int height, int[] colours) {
            // One extra entry at index 0. It stays all zero, alpha included, which makes undrawn
            // pixels transparent.
            int size = colours.length + 1;
            byte[] r = new byte[size], g = new byte[size], b = new byte[size], a = new byte[size];
            for (int i = 1; i < size; i++) {
                // The byte casts keep only each channel's low 8 bits.
                r[i] = (byte) (colours[i - 1] >> 16);
                g[i] = (byte) (colours[i - 1] >> 8);
                b[i] = (byte) colours[i - 1];
                a[i] = (byte) 0xFF;
            }
            return new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                    new IndexColorModel(8, size, r, g, b, a));
        }

        static byte[] png(BufferedImage image) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        /** A script entry of a kind with its link flag and params; returns its index. */
        int entry(int kind, int linked, int... params) {
            // Entries are big-endian: the link byte, a count byte, then the params as ints. More
            // than 255 params would wrap the count.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeByte(linked);
                out.writeByte(params.length);
                for (int value : params)
                    out.writeInt(value);
            } catch (IOException e) {
                // ByteArrayOutputStream does not fail on write, so this wraps a checked exception
                // the code does not otherwise expect.
                throw new IllegalStateException(e);
            }
            script.get(kind).add(bytes.toByteArray());
            return script.get(kind).size() - 1;
        }

        /** Appends to the last entry of a kind: its links, or its text. */
        void append(int kind, byte[] tail) {
            // Always extends the newest entry of the kind, so callers must append before adding
            // another entry of that kind.
            List<byte[]> entries = script.get(kind);
            byte[] head = entries.get(entries.size() - 1);
            byte[] whole = new byte[head.length + tail.length];
            System.arraycopy(head, 0, whole, 0, head.length);
            System.arraycopy(tail, 0, whole, head.length, tail.length);
            entries.set(entries.size() - 1, whole);
        }

        static byte[] shorts(int... values) {
            // Big-endian pairs, high byte first: 300 becomes 0x01, 0x2C.
            byte[] bytes = new byte[values.length * 2];
            for (int i = 0; i < values.length; i++) {
                bytes[i * 2] = (byte) (values[i] >> 8);
                bytes[i * 2 + 1] = (byte) values[i];
            }
            return bytes;
        }

        static byte[] text(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            // A two-byte big-endian length precedes the UTF-8 bytes; an empty string gives just 00
            // 00.
            byte[] whole = new byte[bytes.length + 2];
            System.arraycopy(shorts(bytes.length), 0, whole, 0, 2);
            System.arraycopy(bytes, 0, whole, 2, bytes.length);
            return whole;
        }

        /** Kind 4: the kind-1 value compared with the text by the operator. */
        int condition(int value, int op, String compared) {
            // The link flag is 0, and the params are 0, the value index and the operator; the
            // comparison text follows.
            int index = entry(4, 0, 0, value, op);
            append(4, text(compared));
            return index;
        }

        /** Kind 4 on a key mask: pressed reads the key flags, held the repeat flags. */
        int key(int mask, int op) {
            // The kind-1 entry (5, mask) is created before the condition, and the condition then
            // compares it with an empty text.
            return condition(entry(1, 0, 5, mask), op, "");
        }

        /** Kind 4: holds when all the conditions hold. */
        int all(int... conditions) {
            // Link flag 1 marks a combination. The count param is followed by the condition
            // indexes as shorts.
            int index = entry(4, 1, conditions.length);
            append(4, shorts(conditions));
            return index;
        }

        /** Kind 3: a command and its arguments. */
        int command(int command, int... args) {
            // Params are the command number and then its arguments; every plain command ends with
            // an empty text.
            int[] params = new int[args.length + 1];
            params[0] = command;
            System.arraycopy(args, 0, params, 1, args.length);
            int index = entry(3, 0, params);
            append(3, text(""));
            return index;
        }

        /** Kind 3: runs the commands in order. */
        int sequence(int... commands) {
            // Link flag 1 marks a sequence, whose command indexes follow as shorts in run order.
            int index = entry(3, 1, commands.length);
            append(3, shorts(commands));
            return index;
        }

        void node(int id, Widget root) {
            // Valid ids are 0 to 11; a repeated id replaces the earlier root.
            nodes[id] = root;
        }

        void write(File dir) throws IOException {
            // each row's section-1 payload: the count, then each text's length and UTF-8 bytes
            int[] rowLocators = new int[rows.size()];
            // This must run before the archive loop, because `store` adds the row payloads to
            // archive t. After one `string` payload, row 0 gets locator 1 << 16 | 3.
            for (int r = 0; r < rows.size(); r++) {
                Le names = new Le().short16(rows.get(r).size());
                for (String name : rows.get(r)) {
                    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                    names.short16(bytes.length).bytes(bytes);
                }
                rowLocators[r] = store(TEXTS, names.toBytes());
            }

            // archives: a count with one extra end offset, the offsets, the payloads
            for (int a = 0; a < ARCHIVES.length; a++) {
                Le out = new Le();
                List<byte[]> payloads = archives.get(a);
                out.short16(payloads.size() + 1);
                int offset = 0;
                for (byte[] payload : payloads) {
                    out.int32(offset);
                    offset += payload.length;
                }
                out.int32(offset);
                for (byte[] payload : payloads)
                    out.bytes(payload);
                save(dir, ARCHIVES[a], out.toBytes());
            }

            // catalogue: row and slot counts, each row's section-1 locator, six sections
            Le map = new Le();
            // Row count 2, then slot count 1.
            map.byte8(rows.size()).byte8(1);
            for (int locator : rowLocators)
                map.int32(locator);
            for (int s = 0; s < 6; s++) {
                List<Integer> locators = sections.get(s);
                // Section 1 is written with count 1 and no locators; the other sections list their
                // locators.
                map.short16(s == 1 ? 1 : locators.size());
                if (s != 1)
                    for (int locator : locators)
                        map.int32(locator);
            }
            save(dir, "iris_map", map.toBytes());

            // script: each kind, its count and its entries
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int kind = 0; kind < 7; kind++) {
                // Kinds 0 to 6 each get their number byte and entry count, even when they have no
                // entries.
                out.writeByte(kind);
                out.writeShort(script.get(kind).size());
                for (byte[] entry : script.get(kind))
                    out.write(entry);
            }
            save(dir, "iris_com", bytes.toByteArray());

            // screens: the count, then each node's length and its elements
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // A count of 12, as a single byte.
            out.writeByte(nodes.length);
            for (Widget node : nodes) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                node.write(new DataOutputStream(body));
                // Each node's length precedes its body, so a reader can skip a node without
                // parsing it.
                out.writeInt(body.size());
                out.write(body.toByteArray());
            }
            save(dir, "iris_con", bytes.toByteArray());
        }

        static void save(File dir, String name, byte[] data) throws IOException {
            // Replaces any existing file of that name.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(data);
            }
        }
    }

    /** Little-endian fields, as Utils.readLittleEndian and PackedArchive read them. */
    static final class Le {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Le byte8(int value) {
            // Only the value's low 8 bits are written.
            out.write(value);
            return this;
        }

        Le short16(int value) {
            // Low byte first: 0x1234 becomes 34 12.
            return byte8(value).byte8(value >> 8);
        }

        Le int32(int value) {
            // 0x12345678 becomes 78 56 34 12.
            return short16(value).short16(value >> 16);
        }

        Le bytes(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs the output directory as the first argument.
        File dir = new File(args[0]);
        // Creates missing parent directories; the return value is not checked.
        dir.mkdirs();
        DataBuilder builder = new DataBuilder();
        builder.describe();
        // Writes only after `describe` has filled every list and node.
        builder.d.write(dir);
    }
}
