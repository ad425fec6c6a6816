import javax.microedition.lcdui.List;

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
}
