import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts a fresh Game in headless MicroEmulator for each test. */
public abstract class MIDletTestCase {

    Game game;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        shown(List.class, "/ (1 files)");
    }

    @After
    public void closePlayer() {
        if (game.player != null) {
            game.player.close();
        }
    }

    /** Waits until MicroEmulator shows a screen of this type and, unless null, this title. */
    <T extends Displayable> T shown(Class<T> type, String title) throws InterruptedException {
        Displayable current = null;
        for (int i = 0; i < 100; i++) {
            current = Display.getDisplay(game).getCurrent();
            if (type.isInstance(current) && (title == null || title.equals(current.getTitle()))) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        fail("shown: " + current + (current == null ? "" : " titled " + current.getTitle()));
        return null;
    }
}
