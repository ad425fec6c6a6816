/*
 * Drives a freshly started Game through its commands, key presses and song list, one behaviour per
 * test, and checks the screens, fields and player state that result. Each test starts from the
 * root list that MIDletTestCase waits for, and uses its shown, await and select helpers to wait on
 * the emulator. Two checks look beneath the interface: runLoops inspects thread stacks for the
 * game's run loop, and lyricsDrawn reads pixels from the off-screen buffer. One test edits the
 * root files.txt on disk and writes it back afterwards.
 */
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One test a job of the MIDlet, each as the phone runs it. */
public class GameTest extends MIDletTestCase {

    @Test
    public void startListsRootSongs() throws Exception {
        List list = shown(List.class, "/ (1 files)");
        assertEquals(1, list.size());
        assertEquals("sample", list.getString(0));
        // A song entry carries no image; in the /t/ listing below, only the first three entries
        // have one.
        assertNull(list.getImage(0));
        // resuming after a pause, as after a call, starts no second run loop
        int loops = runLoops();
        game.pauseApp();
        game.startApp();
        // The pause gives a wrongly started second loop time to enter run before the count is
        // taken again.
        Thread.sleep(200);
        assertEquals(loops, runLoops());
    }

    /** The threads of all Games started so far that are in the run loop. */
    static int runLoops() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                // An exact match on "Game" leaves out frames of nested classes, whose names carry
                // a $ suffix; each matching frame adds one, so a thread counts once for each
                // Game.run frame on its stack.
                if (stack[i].getClassName().equals("Game") && stack[i].getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void browseEntersFoldersAndGoesBack() throws Exception {
        game.basePath = "/t/";
        game.commandAction(game.cmdOpen, game.canvas);
        // "4 files" counts only the four song entries that follow the three entries with images.
        List list = shown(List.class, "/t/ (4 files)");
        String[] entries = {"...", "sub", "none", "words", "nowords", "notmidi", "missing"};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], list.getString(i));
            assertEquals(entries[i], i < 3, list.getImage(i) != null);
        }
        select("sub");
        list = shown(List.class, "/t/sub/ (0 files)");
        assertEquals("...", list.getString(0));
        select("...");
        shown(List.class, "/t/ (4 files)");
        // a folder without files.txt falls back to the root
        select("none");
        shown(List.class, "/ (1 files)");
        assertEquals("/", game.basePath);
        // a root files.txt with a line too short for ".kar" is an error, shown once
        File rootFiles = new File(Game.class.getResource("/files.txt").toURI());
        byte[] saved = Files.readAllBytes(rootFiles.toPath());
        Files.write(rootFiles.toPath(), "ab\n".getBytes());
        try {
            game.commandAction(game.cmdOk, game.canvas);
            shown(Alert.class, "Error");
        } finally {
            Files.write(rootFiles.toPath(), saved);
        }
    }

    @Test
    public void playShowsLyricsAsTheyAreSung() throws Exception {
        select("sample");
        shown(GameScreen.class, null);
        assertTrue(commands(game.canvas).contains(game.cmdStop));
        assertEquals(Player.STARTED, game.player.getState());
        // 38 syllables from the lyrics track; the first at beat 1, "/watch" at beat 7, 400 ms a beat
        assertEquals(38, game.words.length);
        // A marker character at the start of a syllable stays in the word text, as the backslash
        // does here.
        assertEquals("\\Sing", game.words[0]);
        assertEquals("/watch", game.words[5]);
        assertEquals(400, game.wordTimes[0], 2);
        assertEquals(2800, game.wordTimes[5], 10);
        // Waits up to five seconds for playback to move timeIndex past its starting value of 0.
        assertTrue(await(() -> game.timeIndex >= 1));
    }

    @Test
    public void stopShowsTitleScreenWithoutKeyPress() throws Exception {
        select("sample");
        shown(GameScreen.class, null);
        // Waiting for the lyrics first ensures the later check sees them disappear, rather than
        // passing because they were never drawn.
        assertTrue(await(() -> game.timeIndex >= 1 && lyricsDrawn()));
        game.commandAction(game.cmdStop, game.canvas);
        assertTrue(await(() -> !lyricsDrawn()));
        assertFalse(commands(game.canvas).contains(game.cmdStop));
    }

    /** Whether the rows of lyrics hold unsung text, drawn in dark grey. */
    boolean lyricsDrawn() {
        int w = game.screenWidth;
        int rows = game.bigFontHeight * 3;
        int[] pixels = new int[w * rows];
        // The band starts one big-font height above the vertical middle and is three font heights
        // tall; on a 320-pixel screen with a 20-pixel font it covers rows 140 to 199.
        game.bufferImage.getRGB(pixels, 0, w, 0, game.screenHeight / 2 - game.bigFontHeight, w, rows);
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns ARGB values, so the alpha byte is masked off before the colour is
            // compared.
            if ((pixels[i] & 0xffffff) == 0x282828) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void songListCancelReturnsToCanvas() throws Exception {
        List list = shown(List.class, "/ (1 files)");
        assertTrue(commands(list).contains(game.cmdCancel));
        game.commandAction(game.cmdCancel, list);
        shown(GameScreen.class, null);
    }

    @Test
    public void leftRightChangeVolumeWithinBounds() throws Exception {
        press(Canvas.LEFT);
        // Volume starts at 50 and moves in steps of 10: seven steps up from 40 would reach 110 but
        // stop at 100, and eleven steps down from 100 stop at 0 instead of -10.
        assertEquals(40, game.volumeLevel);
        for (int i = 0; i < 7; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(100, game.volumeLevel);
        for (int i = 0; i < 11; i++) {
            press(Canvas.LEFT);
        }
        assertEquals(0, game.volumeLevel);
    }

    @Test
    public void downUpSeekWhenPlayerReportsDuration() throws Exception {
        // Media times are in microseconds; the one-element array lets the proxy lambda change the
        // position it reports.
        final long[] mediaTime = {5000000};
        game.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> {
                if (method.getName().equals("setMediaTime")) {
                    mediaTime[0] = (Long) args[0];
                }
                if (method.getName().equals("getDuration")) {
                    return Long.valueOf(20000000);
                }
                // getMediaTime and setMediaTime both return the stored position; any other call
                // returns null.
                return method.getName().endsWith("MediaTime") ? Long.valueOf(mediaTime[0]) : null;
            });
        // DOWN moves the position from 5.0 s to 5.5 s, then UP moves it from 5.5 s to 3.0 s of the
        // 20 s duration, and neither key changes the volume.
        press(Canvas.DOWN);
        assertEquals(5500000, mediaTime[0]);
        press(Canvas.UP);
        assertEquals(3000000, mediaTime[0]);
        assertEquals(50, game.volumeLevel);
    }

    void press(int gameAction) {
        // Sends both halves of a real key stroke, using the key code the canvas maps to the game
        // action.
        game.canvas.keyPressed(game.canvas.getKeyCode(gameAction));
        game.canvas.keyReleased(game.canvas.getKeyCode(gameAction));
    }

    @Test
    public void randomPlaysSongOfCurrentFolder() throws Exception {
        // The root lists only one song, so the random pick has to be sample.
        game.commandAction(game.cmdRandom, game.canvas);
        shown(GameScreen.class, null);
        assertEquals(" sample.kar", game.songTitle);
        assertEquals(38, game.words.length);
    }

    @Test
    public void fontCyclesSizesWithItsLabel() throws Exception {
        String[] labels = {"Font Large", "Font Small", "Font Medium"};
        int[] sizes = {16, 8, 0};
        for (int i = 0; i < labels.length; i++) {
            // After each press the label names the size just set: in MIDP, Font.SIZE_LARGE is 16,
            // SIZE_SMALL is 8 and SIZE_MEDIUM is 0.
            game.commandAction(game.cmdFont, game.canvas);
            assertEquals(labels[i], game.cmdFont.getLabel());
            assertEquals(sizes[i], game.bigFont.getSize());
            assertTrue(commands(game.canvas).contains(game.cmdFont));
        }
        // Six commands after three relabellings show that changing a label does not leave extra
        // copies on the canvas.
        assertEquals(6, commands(game.canvas).size());
    }

    @Test
    public void lightTogglesWithItsLabel() throws Exception {
        // The light starts off, so the first toggle turns it on.
        game.commandAction(game.cmdLight, game.canvas);
        assertTrue(game.lightOn);
        assertEquals("Light On", game.cmdLight.getLabel());
        game.commandAction(game.cmdLight, game.canvas);
        assertFalse(game.lightOn);
        assertEquals("Light Off", game.cmdLight.getLabel());
        assertTrue(commands(game.canvas).contains(game.cmdLight));
        assertEquals(6, commands(game.canvas).size());
    }

    @Test
    public void helpShowsVersionAndKeys() throws Exception {
        game.commandAction(game.cmdHelp, game.canvas);
        Alert alert = shown(Alert.class, "Караоке");
        assertTrue(alert.getString().startsWith("Версия 0.1"));
        assertTrue(alert.getString().contains("Влево/Вправо - громкость"));
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        game.commandAction(game.cmdExit, game.canvas);
        // After exit the emulator no longer reports this game as its current MIDlet.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
