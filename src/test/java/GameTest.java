import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** One test a job of the MIDlet, each as the phone runs it. */
public class GameTest extends MIDletTestCase {

    @Test
    public void startListsRootSongs() throws Exception {
        List list = shown(List.class, "/ (1 files)");
        assertEquals(1, list.size());
        assertEquals("sample", list.getString(0));
        assertNull(list.getImage(0));
    }

    @Test
    public void stopShowsTitleScreenWithoutKeyPress() throws Exception {
        select("sample");
        shown(GameScreen.class, null);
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
        game.bufferImage.getRGB(pixels, 0, w, 0, game.screenHeight / 2 - game.bigFontHeight, w, rows);
        for (int i = 0; i < pixels.length; i++) {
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
        final long[] mediaTime = {5000000};
        game.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> {
                if (method.getName().equals("setMediaTime")) {
                    mediaTime[0] = (Long) args[0];
                }
                if (method.getName().equals("getDuration")) {
                    return Long.valueOf(20000000);
                }
                return method.getName().endsWith("MediaTime") ? Long.valueOf(mediaTime[0]) : null;
            });
        press(Canvas.DOWN);
        assertEquals(5500000, mediaTime[0]);
        press(Canvas.UP);
        assertEquals(3000000, mediaTime[0]);
        assertEquals(50, game.volumeLevel);
    }

    void press(int gameAction) {
        game.canvas.keyPressed(game.canvas.getKeyCode(gameAction));
        game.canvas.keyReleased(game.canvas.getKeyCode(gameAction));
    }
}
