/*
 * Builds small MIDI files from hex strings before any test runs, writes them into the test folder
 * /t/, and then opens them through the song list. One file has three tracks with tempo changes and
 * varied event kinds, one has notes but no text, and one is not MIDI; the listed song "missing" is
 * never written.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The .kar parser's rules and the error paths of loading a song, on songs made here. */
public class SongParserTest extends MIDletTestCase {

    @BeforeClass
    public static void writeSongs() throws Exception {
        // This is the folder that holds /t/files.txt on the class path, so Game can load the
        // written songs as /t/ resources.
        File dir = new File(SongParserTest.class.getResource("/t/files.txt").toURI()).getParentFile();
        // 96 ticks a beat; 120 bpm, then 240 bpm from tick 192
        String tempo = "00FF510307A120" + "8140FF510303D090";
        // program change, note on, running status, controller, pitch wheel, a text, running
        // status after it, channel pressure and its running status
        String notes = "00C005" + "00903C64" + "103E64" + "00B00764" + "00E00040"
            + "00" + meta(1, "hi") + "103C00" + "00D020" + "0825";
        // a track name, a sysex, then a text and two lyrics
        String lyrics = "00" + meta(3, "Words") + "00F0037E7FF7" + "60" + meta(1, "\\Раз")
            + "8140" + meta(5, " два") + "8140" + meta(5, "/Ёлка");
        // The tempo values are 500000 and 250000 microseconds per beat, and the delta 8140 is the
        // two-byte value 1*128+64 = 192 ticks.
        write(dir, "words.kar", midi(1, new String[] {tempo, notes, lyrics}));
        write(dir, "nowords.kar", midi(0, new String[] {"00903C64" + "60803C00"}));
        write(dir, "notmidi.kar", "RIFF not a song".getBytes("US-ASCII"));
    }

    @Test
    public void keepsTimedWordsOfTheLongestTrack() throws Exception {
        play("words");
        shown(GameScreen.class, null);
        // Only the texts of the lyrics track become words; the track name and the "hi" text in the
        // notes track are left out.
        assertArrayEquals(new String[] {"\\Раз", " два", "/Ёлка"}, game.words);
        // 96 ticks at 120 bpm; 96 more, then 96 at 240 bpm; then 192 at 240 bpm
        assertEquals(500, game.wordTimes[0], 5);
        assertEquals(1250, game.wordTimes[1], 5);
        assertEquals(1750, game.wordTimes[2], 5);
    }

    @Test
    public void badSongsShowTheirAlerts() throws Exception {
        play("notmidi");
        assertEquals("Неверный формат файла /t/notmidi.kar", shown(Alert.class, "Error").getString());
        play("missing");
        assertEquals("Ошибка чтения файла /t/missing.kar", shown(Alert.class, "Error").getString());
        play("nowords");
        assertTrue(shown(Alert.class, "Error").getString().startsWith("В файле /t/nowords.kar отсутствует трек Words"));
        // A song without words still plays after its alert.
        assertEquals(Player.STARTED, game.player.getState());
    }

    @Test
    public void randomInFolderWithoutSongsFallsBackToRoot() throws Exception {
        game.basePath = "/t/sub/";
        game.commandAction(game.cmdRandom, game.canvas);
        shown(List.class, "/ (1 files)");
        assertEquals("/", game.basePath);
    }

    void play(String song) throws Exception {
        game.basePath = "/t/";
        game.commandAction(game.cmdOpen, game.canvas);
        shown(List.class, "/t/ (4 files)");
        select(song);
    }

    static String meta(int type, String text) throws Exception {
        byte[] bytes = text.getBytes("windows-1251");
        // The length is written as one byte, so it is a valid MIDI length only below 128; the
        // zero-padded width keeps any leading zero bytes of the text.
        return String.format("FF%02X%02X%0" + bytes.length * 2 + "X", type, bytes.length, new BigInteger(1, bytes));
    }

    static byte[] midi(int format, String[] tracks) {
        // Division 0060 sets 96 ticks per beat; each track gets an end-of-track event, and its
        // chunk length is half its number of hex digits.
        StringBuilder hex = new StringBuilder(String.format("4D546864000000060%03X%04X0060", format, tracks.length));
        for (int i = 0; i < tracks.length; i++) {
            String track = tracks[i] + "00FF2F00";
            hex.append(String.format("4D54726B%08X", track.length() / 2)).append(track);
        }
        // The first byte, 4D, is nonzero and has its top bit clear, so toByteArray returns exactly
        // the encoded bytes, with no added sign byte and no dropped zeros.
        return new BigInteger(hex.toString(), 16).toByteArray();
    }

    static void write(File dir, String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(bytes);
        out.close();
    }
}
