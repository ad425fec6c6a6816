import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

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
        // With the system class loader the emulator loads the same Game class as the tests. That
        // lets the cast below and the field reads reach the running MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        // Every test starts from the root song list, which the game shows on start.
        shown(List.class, "/ (1 files)");
    }

    @After
    public void closePlayer() {
        // This stops the sound so it does not play on into the next test's MIDlet.
        if (game.player != null) {
            game.player.close();
        }
    }

    /** Waits until MicroEmulator shows a screen of this type and, unless null, this title. */
    <T extends Displayable> T shown(Class<T> type, String title) throws InterruptedException {
        Displayable current = null;
        // 100 tries 50 ms apart give five seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            current = Display.getDisplay(game).getCurrent();
            if (type.isInstance(current) && (title == null || title.equals(current.getTitle()))) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        fail("shown: " + current + (current == null ? "" : " titled " + current.getTitle()));
        // fail always throws, so this return is never reached.
        return null;
    }

    /** Waits up to five seconds for the condition, and tells whether it came. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // The condition is asked once more after the loop, so one that came during the last wait
        // still counts.
        return condition.getAsBoolean();
    }

    /** Picks an entry of the shown song list, as the select key does. */
    void select(String entry) throws InterruptedException {
        List list = shown(List.class, null);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The entry is selected first so that the command finds it as the list's
                // selection.
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no " + entry + " in " + list.getTitle());
    }

    /** The commands that a screen offers; MicroEmulator keeps them in a package-private list. */
    static Vector commands(Displayable d) throws Exception {
        // getDeclaredMethod finds the non-public method, and setAccessible lets it be called from
        // outside its package.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }
}
