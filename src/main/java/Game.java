/*
 * Plays bundled MIDI karaoke songs while their lyrics scroll on screen, and turns each word grey
 * once its start time passes. The constructor builds the canvas, the command menu and an offscreen
 * image. startApp starts a single background thread whose run loop redraws that image and asks the
 * canvas to repaint. openDirectory reads dirs.txt and files.txt from the current resource folder
 * and then either lists them or picks a random song. loadSong parses the chosen .kar file into
 * parallel arrays of words and millisecond times before starting a MIDI player on the same
 * resource. The run loop, seek, changeVolume and commandAction share state through plain fields
 * such as playStartTime, timeIndex, lineStart and needsRedraw, with no locking between the UI
 * thread and the loop.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDlet, as its command listener and as the Runnable behind the render thread.
 */
public final class Game extends MIDlet implements CommandListener, Runnable {
    
    String version = "0.1";
    /**
     * Current resource folder; it starts and ends with '/', and openDirectory keeps that form when
     * it goes into or out of a folder.
     */
    String basePath = "/";
    String songTitle = "";
    /**
     * Start time of each lyric fragment in milliseconds of song time, at the same index as words;
     * loadSong fills it in file order and then cuts it down to one track.
     */
    double[] wordTimes = new double[0];
    /**
     * Lyric fragments. A fragment that starts with a backslash or slash begins a new display row,
     * and that first character is not drawn.
     */
    String[] words = new String[0];
    /**
     * 0 while nothing plays; -1 after loadSong has started the player but before the player
     * reports STARTED; otherwise the wall-clock millisecond that corresponds to song time zero.
     */
    long playStartTime = 0;
    /**
     * Index of the first word drawn on the top row.
     */
    int lineStart = 0;
    /**
     * Index of the first word after the second row, recorded during drawing; once timeIndex passes
     * it, the view scrolls.
     */
    int lineEnd = 0;
    /**
     * Index of the last word whose start time has passed, or -1 before the first word.
     */
    int timeIndex = -1;
    /**
     * changeVolume keeps this between 0 and 100 in steps of 10, and the value goes straight to
     * VolumeControl.setLevel.
     */
    int volumeLevel = 50;
    /**
     * run compares this with Canvas.DOWN and Canvas.UP and keeps seeking for as long as it holds
     * one of them.
     */
    int pressedKey = 0;
    /**
     * Song time in ms of the last seek; run allows the next seek 300 ms of song time later.
     */
    long lastSeekTime = 0;
    /**
     * Song time of the last refresh of the progress line; setting it to -2000 makes the next loop
     * pass redraw that line at once.
     */
    long lastInfoTime = 0;
    
    /**
     * run sets this once the player has started and loadSong clears it; Stop leaves it true, so
     * the title screen is still drawn.
     */
    boolean playing = false;
    /**
     * Set by anything that changes the lyrics area or the volume bars; run clears it after
     * redrawing.
     */
    boolean needsRedraw = true;
    boolean lightOn = false;
    
    int screenWidth;
    int screenHeight;
    int bigFontHeight;
    int smallFontHeight;
    /**
     * X position where the time text starts; the progress track ends there.
     */
    int timeX = 0;
    
    // команды
    Command cmdOpen = new Command("Open", Command.SCREEN, 1);
    Command cmdStop = new Command("Stop", Command.SCREEN, 2);
    Command cmdRandom = new Command("Random", Command.SCREEN, 3);
    /**
     * The label names the current font size; commandAction replaces this command with a new one
     * whenever the size changes.
     */
    Command cmdFont = new Command("Font Medium", Command.SCREEN, 4);
    Command cmdLight = new Command("Light off", Command.SCREEN, 5);
    Command cmdHelp = new Command("Help", Command.SCREEN, 6);
    Command cmdExit = new Command("Exit", Command.SCREEN, 7);
    Command cmdOk = new Command("OK", Command.SCREEN, 0);
    Command cmdCancel = new Command("Cancel", Command.SCREEN, 1);
    
    GameScreen canvas = null;
    /**
     * Offscreen image that run draws into; after each change the canvas is asked to repaint.
     */
    Image bufferImage = null;
    Graphics bufferGraphics = null;
    Font bigFont = null;
    Font smallFont = null;
    /**
     * Rebuilt on each openDirectory; commandAction reads the selected entry from it.
     */
    List songList = null;
    
    /**
     * Marks folder entries in the list; stays null if /dir.jpg cannot be loaded.
     */
    Image folderIcon = null;
    
    
    public Player player;
    /**
     * Stays null when the player offers no VolumeControl; every use checks for that first.
     */
    public VolumeControl volumeControl;
    static Random random = new Random();
    
    
    /**
     * Endless render loop. Each pass anchors song time once the player has started, handles a held
     * seek key, advances timeIndex, redraws the lyrics when needed and refreshes the progress line
     * once a second, then sleeps 20 ms.
     */
    public final void run() {
        while (true) {
            try {
                // освобождаем ресурсы
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                // ждём реального старта проигрывателя
                if (playStartTime == -1 && player.getState() == Player.STARTED) {
                    // Anchoring the clock here, not when start() is called, stops the words from
                    // running ahead while the player is still starting up.
                    playStartTime = System.currentTimeMillis();
                    playing = true;
                    needsRedraw = true;
                }
                
                // Nothing below runs until a song has started playing.
                if (playing) {
                    // сдвиг времени
                    long nowTime = System.currentTimeMillis() - playStartTime;
                    // A held key seeks at most once every 300 ms of song time; DOWN jumps forward
                    // and UP jumps back.
                    if ((pressedKey == Canvas.DOWN || pressedKey == Canvas.UP) &&
                         nowTime - lastSeekTime > 300) {
                        if (pressedKey == Canvas.DOWN) {
                            seek(1);
                        } else if (pressedKey == Canvas.UP) {
                            seek(0);
                        }
                         // seek() re-anchors playStartTime, so the time is taken after it
                         lastSeekTime = System.currentTimeMillis() - playStartTime;
                    }
                    // если нужно, переходим на новую строчку
                    while (words.length > 0
                            && timeIndex + 1 < wordTimes.length
                            && nowTime > wordTimes[timeIndex + 1]) {
                        // Catches up over every word whose start time has passed, so a forward
                        // seek can pass several words in one pass. Example: with times 0, 400 and
                        // 900 and nowTime 950, timeIndex moves from -1 to 2.
                        timeIndex++;
                        // переход на последнее слово и строку
                        if (timeIndex > lineEnd) {
                            // When the sung word goes past the first word of the third row, that
                            // row becomes the top row, so the display moves on two rows at once;
                            // lineEnd is recomputed at the next redraw.
                            lineStart = lineEnd;
                        }
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        // Rows are laid out afresh from lineStart on every redraw, so a font
                        // change or a seek needs no other layout state.
                        int visibleRows = 3;
                        // Only the area above the bottom info line is cleared; the progress line
                        // there is redrawn on its own timer.
                        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                        bufferGraphics.setColor(0xffdcb1);
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight-smallFontHeight);
                        bufferGraphics.setFont(bigFont);
                        if (words.length > 0) {
                            // i walks forward through the words across all three rows.
                            int i = lineStart;
                            // выводим строки
                            for (int y=0; y<visibleRows; y++) {
                                // Number of characters in this row that have already been sung and
                                // are drawn grey; it stays 0 while the row's first word has not
                                // been reached.
                                int sungLength = 0;
                                // строка начинается с чистого слова
                                currentLine = words[i].charAt(0)=='\\' || words[i].charAt(0)=='/' ? words[i].substring(1,words[i].length()) : words[i];
                                // сколько спето у строки
                                if (i <= timeIndex) {
                                    sungLength = currentLine.length();
                                }
                                // i now points at the word that follows the row's first word.
                                i++;
                                // остальное лепим вручную
                                while (i < words.length
                                && (bigFont.stringWidth(currentLine)+bigFont.stringWidth(words[i])) < screenWidth
                                && words[i].charAt(0)!='\\' && words[i].charAt(0)!='/') {
                                    // Words are joined without any separator, so the only spaces
                                    // are those inside the fragments. A word is added only while
                                    // the row stays narrower than the screen and the word does not
                                    // start a new row.
                                    currentLine = currentLine + words[i];
                                    // сколько спето у строки
                                    if (i <= timeIndex) {
                                        sungLength = currentLine.length();
                                    }
                                    i++;
                                }
                                // мы запоминаем конец второй строки
                                if (y == 1) {
                                    // i now points at the first word of the third row, and run
                                    // compares timeIndex with it to decide when to scroll.
                                    lineEnd = i;
                                }
                                // центрированный вывод
                                int x1 = screenWidth/2 - bigFont.stringWidth(currentLine)/2;
                                int x2 = x1 + bigFont.substringWidth(currentLine, 0, sungLength);
                                if (sungLength > 0) {
                                    bufferGraphics.setColor(150,150,150);
                                    // Rows sit at the middle minus one font height, at the middle,
                                    // and at the middle plus one font height.
                                    bufferGraphics.drawSubstring(currentLine, 0, sungLength, x1,
                                        screenHeight/2-bigFontHeight+y*bigFontHeight, Graphics.LEFT|Graphics.TOP);
                                }
                                if (sungLength < currentLine.length()) {
                                    bufferGraphics.setColor(0x282828);
                                    bufferGraphics.drawSubstring(currentLine, sungLength, currentLine.length()-sungLength, x2,
                                        screenHeight/2-bigFontHeight+y*bigFontHeight, Graphics.LEFT|Graphics.TOP);
                                }
                                // Stops early when the words run out, leaving the remaining rows
                                // blank.
                                if (i == words.length) {
                                    break;
                                }
                            }
                        } else {
                            // песню не загрузили
                            bufferGraphics.setColor(150,150,150);
                            // With no lyrics loaded, the version title appears in place of the
                            // rows.
                            bufferGraphics.drawString("Karaoke "+version, screenWidth/2,
                                screenHeight/2, Graphics.HCENTER|Graphics.TOP);
                        }
                        // title
                        bufferGraphics.setColor(0,0,0);
                        bufferGraphics.setFont(smallFont);
                        // The song title goes at the top left in the small font.
                        bufferGraphics.drawString(songTitle, 0, 0, Graphics.LEFT|Graphics.TOP);
                        // volume level
                        bufferGraphics.setColor(100,100,100);
                        // Each bar is taller than the one before it. The first volumeLevel/10 bars
                        // are dark and the rest light. Example: level 50 draws dark bars 0 to 4
                        // and light bars 5 to 10.
                        for (int i=0; i<volumeLevel/10; i++) {
                            bufferGraphics.fillRect(screenWidth-smallFontHeight*5+smallFontHeight*i/2,
                                smallFontHeight*2-smallFontHeight*2*i/20-smallFontHeight/2,
                                smallFontHeight/3,smallFontHeight*2*i/20 + 4);
                        }
                        if (volumeLevel < 100) {
                            bufferGraphics.setColor(210,210,210);
                            for (int i=volumeLevel/10; i<11; i++) {
                                bufferGraphics.fillRect(screenWidth-smallFontHeight*5+smallFontHeight*i/2,
                                    smallFontHeight*2-smallFontHeight*2*i/20-smallFontHeight/2,
                                    smallFontHeight/3,smallFontHeight*2*i/20 + 4);
                            }
                        }
                        bufferGraphics.setColor(0,0,0);
                        canvas.repaint();
                        // Cleared only after the whole frame is drawn, so a request made during
                        // drawing by another thread can be lost.
                        needsRedraw = false;
                    }
                    // Runs once per second of song time, or at once after lastInfoTime has been
                    // set to -2000, whether or not needsRedraw is set.
                    if (nowTime - lastInfoTime > 1000) {
                        lastInfoTime = nowTime;
                        bufferGraphics.setColor(0xFFDCB1);
                        bufferGraphics.fillRect(0,screenHeight-smallFontHeight,screenWidth,screenHeight);
                        bufferGraphics.setColor(0,0,0);
                        if (words.length > 0) {
                            // The song length is taken as the start of the last lyric, not as the
                            // player's duration, so the bar is full once the last word starts.
                            long maxTime = (long)wordTimes[wordTimes.length-1];
                            if (nowTime > maxTime) {
                                nowTime = maxTime;
                            }
                            // текущая позиция
                            long percent = nowTime * 100 / maxTime; 
                            // время в минутах/секундах
                            long curMin = nowTime / (60 * 1000);
                            // Example: nowTime 75000 and maxTime 200000 give percent 37 and the
                            // text 1:15/3:20. Seconds are not zero-padded, so 65 s shows as 1:5.
                            long curSec = (nowTime - curMin*60*1000) / 1000;
                            // максимум по минутам/секундам =)
                            long totalMin = (maxTime)/(60*1000);
                            long totalSec = (maxTime-totalMin*60*1000) / 1000;
                            // рисуем дорожку
                            bufferGraphics.fillRect(5,screenHeight-smallFontHeight/2-smallFontHeight/8,timeX-5,smallFontHeight/4);
                            // The marker is 8 px wide and centred at 5 plus percent of the track
                            // width minus 10.
                            bufferGraphics.fillRect((int)(5+percent*(timeX-10)/100-4),screenHeight-smallFontHeight/2-smallFontHeight/4,8,smallFontHeight/2);
                            // тектовое время
                            bufferGraphics.drawString(" "+curMin+":"+curSec+"/"+totalMin+":"+totalSec, timeX, screenHeight-smallFontHeight, Graphics.LEFT|Graphics.TOP);
                        }
                        canvas.repaint();
                    }
                    
                }
                // отпускаем ресурсы
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
                // Priority returns to maximum between passes; an exception anywhere in a pass is
                // swallowed and the loop carries on.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Row text being built during a redraw; it is kept as a field but used only inside run.
     */
    String currentLine = "";
    
    // увеличение/уменьшение громкости
    public final void changeVolume(int up) {
        // Any argument other than 1 lowers the level. Example: 100 plus a step is clamped back to
        // 100, and 0 minus a step is clamped to 0.
        volumeLevel = up == 1 ? volumeLevel+10 : volumeLevel-10;
        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        if (volumeLevel > 100) {
            volumeLevel = 100;
        }
        if (volumeControl != null) {
            volumeControl.setLevel(volumeLevel);
        }
        needsRedraw = true;
    }
                        
    // перемотка песни
    public final void seek(int forward) {
        // все равно песня не загрузилась
        if (wordTimes == null) {
            return;
        }
        try {
            // Media times are in microseconds, so the step of 500000 is half a second; a backward
            // seek jumps five steps (2.5 s) and a forward seek one step.
            long nowTime = player.getMediaTime();
            long seekStep = 500000;
            long max = player.getDuration();
            // getDuration returns a negative value when the duration is unknown, and in that case
            // the player is left where it is.
            if (max > 0) {
                if (forward == 0) {
                    // назад, текст выводится заново
                    player.setMediaTime(nowTime - seekStep*5);
                    // After a backward seek, display indices restart before the first word. The
                    // run loop then advances timeIndex again up to the new position.
                    lineStart = 0;
                    lineEnd = 0;
                    timeIndex = -1;
                    // прорисовка линии прогресса
                    lastInfoTime = -2000;
                } else {
                    // вперед на n секунд
                    player.setMediaTime(nowTime + seekStep);
                }
                // Re-anchors song time to the position the player actually reached, which may
                // differ from the one requested. Example: a media time of 30000000 µs gives
                // playStartTime = now - 30000, so run then computes a nowTime of 30000 ms.
                playStartTime = System.currentTimeMillis() - player.getMediaTime()/1000;
            }
        } catch (Exception e) {
        }
        // Set even when seeking failed, so the volume bars and lyrics are still redrawn.
        needsRedraw = true;
    }
    
    // список каталогов
    private void openDirectory(String dir) {
        String[] folders = null;
        String[] files = null;
        songList = null;
        // Drops the old list before a new one is built.
        System.gc();
        // строим путь
        if (dir != null) {
            // A null dir keeps basePath. '?' also keeps it and plays a random song. '...' goes up
            // one level, and any other name goes into that subfolder.
            if (!dir.equals("?")) {
                // Example: for '/pop/rock/' and '...', the search for '/' starts at the
                // second-to-last character, finds the slash after 'pop' and keeps '/pop/'.
                basePath = dir.equals("...") ? basePath.substring(0, basePath.lastIndexOf('/',basePath.length()-2)+1) : basePath+dir+"/";
            } 
        }
        // читаем список папок
        folders = new String[0];
        try {
            // If dirs.txt is missing, the stream is null, the first read throws, and the catch
            // leaves the folder list empty.
            InputStream inputStream = getClass().getResourceAsStream(basePath+"dirs.txt");
            StringBuffer buffer = new StringBuffer();
            int b;
            do {
                b = inputStream.read();
                // Carriage returns are skipped, so files with CRLF and with LF line ends both
                // split on LF.
                if (b == '\r') {
                    continue;
                }
                char c = decodeChar(b);
                // The end of the stream also ends the current line, so a file without a final
                // newline still yields its last name; empty lines are dropped.
                if (c == '\n' || b == -1 ) {
                    if (buffer.length() > 0) {
                        String[] temp = folders;
                        // The array grows by one for each name, copying the old entries into the
                        // new array.
                        folders = new String[folders.length+1];
                        System.arraycopy(temp, 0, folders, 0, temp.length);
                        folders[temp.length] = buffer.toString();
                    }
                    buffer = new StringBuffer();
                    continue;
                }
                buffer.append(c);
            } while (b!=-1);
            inputStream.close();
            System.gc();
        } catch (Exception e) {
            folders = new String[0];
        }
        // читаем список файлов
        files = new String[0];
        try {
            // If files.txt is missing, the read throws and the catch below shows an error alert.
            InputStream inputStream = getClass().getResourceAsStream(basePath+"files.txt");
            StringBuffer buffer = new StringBuffer();
            int b;
            do {
                b = inputStream.read();
                if (b == '\r') {
                    continue;
                }
                char c = decodeChar(b);
                if (c == '\n' || b == -1) {
                    if (buffer.length() > 0) {
                        String[] temp = files;
                        files = new String[files.length+1];
                        System.arraycopy(temp, 0, files, 0, temp.length);
                        files[temp.length] = buffer.toString();
                        // Drops the last four characters, such as '.kar'; the callers of loadSong
                        // append '.kar' again.
                        files[temp.length] = files[temp.length].substring(0,files[temp.length].length()-4);
                    }
                    buffer = new StringBuffer();
                    continue;
                }
                buffer.append(c);
            } while (b!=-1);
            inputStream.close();
            System.gc();
            if (dir != null && dir.equals("?")) {
                // выбиваем рандомный файл
                int i = randomIndex(files.length);
                loadSong(basePath+files[i]+".kar");
            } else {
                // выводим список
                songList = new List(basePath+" ("+files.length+" files)", List.IMPLICIT);
                if (basePath.length() > 1) {
                    // The '...' entry gets the folder image so that commandAction treats it as a
                    // folder.
                    songList.append("...", folderIcon);
                }
                if (folders.length > 0) {
                    for (int i=0; i<folders.length; i++) {
                        songList.append(folders[i], folderIcon);
                    }
                }
                for (int i=0; i<files.length; i++) {
                    // Files get no image, which is how commandAction tells them apart from
                    // folders.
                    songList.append(files[i], null);
                }
                songList.addCommand(cmdCancel);
                songList.setCommandListener(this);
            }
            Display.getDisplay(this).setCurrent(songList);
        } catch (Exception e) {
            // On any failure the path falls back to the root and the root listing is shown, unless
            // this was the root listing itself.
            showError("Ошибка чтения списка файлов в "+basePath+"files.txt");
            // The recursion ends because the second call has a null dir and a root basePath.
            if (dir != null || basePath.length() > 1) {
                basePath = "/";
                openDirectory(null);
            }
        }
    }

    /**
     * Working state of readVarLength, kept in fields.
     */
    int vltValue;
    int vltByte;
    int vltCount;
    /**
     * Bytes consumed from the current track chunk; loadSong resets it at the start of each track.
     */
    int bytesRead = 0;
    
    /**
     * Reads a MIDI variable-length number, 7 bits per byte with the high bit meaning more follows,
     * e.g. 0x81 0x00 gives 128. bytesRead counts every byte consumed, which the track loop
     * compares with the chunk length.
     */
    private int readVarLength(InputStream in) {
        vltCount = 0;
        bytesRead++;
        try {
            // A first byte below 0x80 is the whole value.
            vltValue = in.read();
            if ((vltValue & 0x80) != 0) {
                vltValue &= 0x7F;
                do {
                    vltValue = (vltValue << 7) + ((vltByte = in.read()) & 0x7F);
                    bytesRead++;
                    vltCount++;
               } while ((vltByte & 0x80) != 0 && vltCount<10);
               // At most 10 continuation bytes are read; more than five only prints a message.
               if (vltCount>5) {
                   System.out.println("error: vlt = "+vltCount);
               }
            }
        } catch (Exception e) {
        }
        return vltValue;
    }
    
    // загрузка файла
    private void loadSong(String fileName) {
        try {
            playing = false;
            words = new String[0];
            wordTimes = new double[0];
            // Makes the progress line redraw in the first loop pass of the new song.
            lastInfoTime = -2000;
            // stop
            playStartTime = 0;
            try {
                if (player != null) {
                    player.stop();
                    player.close();
                }
            } catch (Exception e) {
            }
            // Stop is removed until the new player is running.
            canvas.removeCommand(cmdStop);
            // parse file
            songTitle = " "+fileName.substring(fileName.lastIndexOf('/')+1, fileName.length());
            System.gc();
            InputStream inputStream = getClass().getResourceAsStream(fileName);
            int trackCount, ticksPerQuarter;
            double curTime = 0;
            long delta = 0;
            int curTrack = 0;
            int maxWords, maxTrack, tempoPos = 0;
            // Start index in words of each track's lyrics, followed by one end marker after the
            // last track.
            int[] wordTracks = new int[32];
            int wordTrackIndex = -1;
            int runningStatus = 0;
            int[] tempoArray;
            // After 'MThd', a read can never return more than 255, so the five comparisons with
            // 999 only skip the four length bytes and the high format byte; the last check rejects
            // a format above 2.
            if (inputStream.read()!='M' || inputStream.read()!='T' || inputStream.read()!='h' ||
                inputStream.read()!='d' || inputStream.read()>999 || inputStream.read()>999 ||
                inputStream.read()>999 || inputStream.read()>999 || inputStream.read()>999 ||
                inputStream.read() > 2) {
                inputStream.close();
                showError("Неверный формат файла "+fileName);
                return;
            }
            // Both values are big-endian 16-bit.
            trackCount = inputStream.read()*256 + inputStream.read();
            ticksPerQuarter = inputStream.read()*256 + inputStream.read();
            // Pairs of tick position and microseconds per quarter note. Index 1 holds the default
            // tempo of 500000 at tick 0, and tempo events from track 0 are appended after it.
            tempoArray = new int[2];
            tempoArray[1] = 500000;
            try {
                while (curTrack < trackCount) {
                    wordTrackIndex++;
                    // Records where this track's words begin in the shared arrays.
                    wordTracks[wordTrackIndex] = words.length;
                    curTime = 0;
                    delta = 0;
                    int lastDelta = 0;
                    // tempoPos points at the tick entry of the next tempo change; each track
                    // starts again at the first change after the default.
                    tempoPos = 2;
                    // first 4 byte - chunk type, then size
                    inputStream.read();
                    inputStream.read();
                    inputStream.read();
                    inputStream.read();
                    bytesRead = 0;
                    // Big-endian 32-bit chunk length; bytesRead counts up towards it.
                    int trackLength = inputStream.read()*256*256*256+inputStream.read()*256*256+inputStream.read()*256+inputStream.read();
                    while (bytesRead < trackLength) {
                        // delta is the absolute tick of the event within this track.
                        delta = delta + readVarLength(inputStream);
                        // Passes every tempo change that lies before this event, adding the time
                        // of each stretch at the tempo that was in force during it.
                        while (tempoPos<tempoArray.length && delta>tempoArray[tempoPos]) {
                            // calc midi time
                            curTime += (tempoArray[tempoPos]-lastDelta)*(tempoArray[tempoPos-1]/ticksPerQuarter)/1000;
                            lastDelta = tempoArray[tempoPos];
                            tempoPos += 2;
                        }
                        // сколько до дельты + обрабатываем полученную дельту
                        curTime += ((delta-lastDelta)*(tempoArray[tempoPos-1]/ticksPerQuarter))/1000;
                        lastDelta = (int)delta;
                        int eventType = inputStream.read();
                        bytesRead++;
                        // A read of -1 means the stream has ended, and this track's loop stops.
                        if (eventType == -1) {
                            break;
                        }
                        // Channel messages are told apart by the high nibble of the status byte.
                        switch (eventType >> 4) {
                            case 11: // 0xB controller
                                inputStream.read();
                                inputStream.read();
                                bytesRead += 2;
                                // runningStatus keeps the last status nibble for the
                                // default branch below.
                                runningStatus = eventType >> 4;
                                break;
                            case 8: // note off
                            case 9: // note on
                            case 10: // 0xA polyphonic pressure
                            case 14: // 0xE pitch wheel
                                inputStream.read();
                                inputStream.read();
                                bytesRead += 2;
                                runningStatus = eventType >> 4;
                                break;
                            case 12: // 0xC program change
                            case 13: // 0xD channel pressure
                                inputStream.read();
                                bytesRead++;
                                runningStatus = eventType >> 4;
                                break;
                            default: // system message/tempo or running status
                                switch (eventType) {
                                    case 0xff: // meta event
                                        int b = inputStream.read();
                                        bytesRead++;
                                        // Meta type 0x51 sets the tempo: one length byte, then a
                                        // three-byte value in microseconds per quarter note.
                                        if (b == 0x51) {
                                            inputStream.read();
                                            int uspb = inputStream.read()*256*256+inputStream.read()*256+inputStream.read();
                                            // Only track 0 adds to the tempo map. tempoPos also
                                            // moves past the new entry, so this track does not
                                            // pass that change a second time.
                                            if (curTrack == 0) {
                                                int[] tempoArray1 = tempoArray;
                                                tempoArray = new int[tempoArray.length+2];
                                                System.arraycopy(tempoArray1, 0, tempoArray, 0, tempoArray1.length);
                                                tempoArray[tempoArray1.length] = (int)delta;
                                                tempoArray[tempoArray1.length+1] = uspb;
                                                tempoPos += 2;
                                            }
                                            // The type byte was counted already; this adds the
                                            // length byte and the three data bytes.
                                            bytesRead += 4;
                                            break;
                                        } else {
                                            int textSize = readVarLength(inputStream);
                                            bytesRead += textSize;
                                            StringBuffer text = new StringBuffer();
                                            for (int i=0; i<textSize; i++) {
                                                text.append(decodeChar(inputStream.read()));
                                            }
                                            // Meta types 1 (text) and 5 (lyric) become words
                                            // stamped with the current time in ms; words from
                                            // every track go into the same arrays.
                                            if ((b == 1 || b == 5) && text.length()>0) {
                                                // WRITE LINE
                                                double[] ca = wordTimes;
                                                wordTimes = new double[wordTimes.length+1];
                                                System.arraycopy(ca, 0, wordTimes, 0, ca.length);
                                                wordTimes[ca.length] = curTime;
                                                String[] sa = words;
                                                words = new String[words.length+1];
                                                System.arraycopy(sa, 0, words, 0, sa.length);
                                                words[sa.length] = text.toString();
                                            }
                                        }
                                        break;
                                    case 0xf0:
                                    case 0xf7:
                                        // Sysex data is skipped using its variable-length size.
                                        int syslen = readVarLength(inputStream);
                                        bytesRead += syslen;
                                        for (int i=0; i<syslen; i++) {
                                            inputStream.read();
                                        }
                                        break;
                                    default:
                                        // данные по предыдущему статусу, первый байт уже прочитан
                                        switch (runningStatus) {
                                            case 0xc:
                                            case 0xd:
                                                break;
                                            default:
                                                inputStream.read();
                                                bytesRead++;
                                        }
                                }
                        }
                    }
                    // Moves on to the next track chunk.
                    curTrack++; // next track
                }
                // граница последнего трека
                wordTrackIndex++;
                // The end marker lets the size of the last track be computed like the others.
                wordTracks[wordTrackIndex] = words.length;
                // long track
                maxTrack = 0; maxWords = 0;
                // Keeps the track with the most words, with ties going to the earlier track.
                // Entries after the end marker are 0, so the differences there are never positive.
                for (int tm=0; tm <wordTracks.length-1; tm++) {
                    if (wordTracks[tm+1] - wordTracks[tm] > maxWords) {
                        maxWords = wordTracks[tm+1] - wordTracks[tm];
                        maxTrack = tm;
                    }
                }
                if (maxWords > 0) {
                    double[] ca = wordTimes;
                    wordTimes = new double[maxWords];
                    System.arraycopy(ca, wordTracks[maxTrack], wordTimes, 0, maxWords);
                    String[] sa = words;
                    words = new String[maxWords];
                    System.arraycopy(sa, wordTracks[maxTrack], words, 0, maxWords);
                }
            } catch (Exception e1) {
                // ошибки разбора игнорируем
            }
            inputStream.close();
            System.gc();
            try {
                // The player reads the file again from a new stream, because the stream used for
                // parsing has been read to the end and closed.
                player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
                player.realize();
                player.prefetch();
                volumeControl = (VolumeControl)player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volumeLevel);
                }
                // Display indices are reset only once the new player is ready.
                timeIndex = -1;
                lineStart = 0;
                lineEnd = 0;
                // A new Stop command object is added, and commandAction compares against whatever
                // this field holds.
                cmdStop = new Command("Stop", Command.SCREEN, 2);
                canvas.addCommand(cmdStop);
                player.start();
                // -1 tells run to anchor song time when the player state becomes STARTED.
                playStartTime = -1;
                // Without words the error alert is shown and returns to the canvas when dismissed;
                // with words the canvas is shown directly.
                if (words.length == 0) {
                    //создаем информационный алерт о том что в миди файле нет трека
                    showError("В файле "+fileName+" отсутствует трек Words со словами песни, мелодия будет запущена без текста");
                } else {
                    Display.getDisplay(this).setCurrent(canvas);
                }
            } catch (Exception e2) {
                //создаем информационный алерт об ошибке при запуске
                showError("Ошибка при запуске проигрывателя");
            }
        } catch (Exception e) {
            showError("Ошибка чтения файла "+fileName);
        }
    }
    
    // перевод байта windows-1251 в символ
    private static char decodeChar(int C) {
        // End of stream becomes a space; callers test for b == -1 themselves.
        if (C == -1) return ' ';
        if (C == 10) return '\n';
        // Printable ASCII maps to itself.
        if (C > 31 && C < 127) return (char) C;
        // In windows-1251, bytes 168 and 184 are the capital and small letter io.
        if (C == 168) return '\u0401';
        if (C == 184) return '\u0451';
        // Bytes 192 to 255 map in order onto U+0410 to U+044F; for example, 192 becomes U+0410.
        // Any other byte becomes a space.
        if (C > 191) return (char) (C-192+1040);
        return ' ';
    }
    
    private void showError(String text) {
        Alert alert = new Alert("Error", text, null, AlertType.ERROR);
        // The alert stays until the user dismisses it, and the display then returns to the canvas.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, canvas);
    }
    
    /**
     * Each command is tested with a separate if; the commands are distinct objects, so at most one
     * branch runs for one call.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == cmdExit) {
            exit();
        }
        if (c == cmdOpen) {
            openDirectory(null);
        }
        if (c == cmdHelp) {
            // The help text lists the key bindings and how to add songs together with dirs.txt and
            // files.txt.
            Alert alert = new Alert("Караоке", "Версия "+version+" \r\nhttp://midlet-home.example\r\n(с) Developer, developer@mail.example \r\n"+
                "Влево/Вправо - громкость \r\n"+
                "Вниз/Вверх - вперед/назад (если телефон поддерживает) \r\n"+
                "Random - случайная песня из текущего каталога \r\n"+
                "В мидлет можно добавлять новые песни (файлы с расширением .kar, например, с сайта www.karaoke.ru), для этого переименуйте файл Karaoke.jar в Karaoke.zip, добавьте в архив песни и переименуйте обратно. В каждый каталог в архиве нужно также добавить текстовые файлы dirs.txt со списком подкаталогов и files.txt со списком песен. Некоторые телефоны понимают только английские имена файлов.", null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert);
        }
        if (c == cmdRandom) {
            openDirectory("?");
        }
        // An entry with an image is a folder or '...' and is opened as a path step; any other
        // entry is a song name, and '.kar' is appended to it.
        if (c == List.SELECT_COMMAND) {
            if (songList.getImage(songList.getSelectedIndex()) != null) {
                openDirectory(songList.getString(songList.getSelectedIndex()));
            } else {
                loadSong(basePath+songList.getString(songList.getSelectedIndex())+".kar");
            }
        }
        if (c == cmdOk) {
            openDirectory(null);
        }
        if (c == cmdStop) {
            // Exceptions, such as when no player exists yet, are ignored so the lyrics are still
            // cleared.
            try {
                canvas.removeCommand(cmdStop);
                player.stop();
            } catch (Exception e) {}
            // Clearing the words and asking for a redraw makes the run loop show the title
            // screen instead of lyrics.
            words = new String[0];
            wordTimes = new double[0];
            // Clearing the words makes run draw the title screen on its next pass.
            needsRedraw = true;
        }
        if (c == cmdLight) {
            if (lightOn) {
                lightOn = false;
                // flashBacklight(0) ends any flash, while 16777215 ms asks for the backlight for
                // about 16777 seconds.
                Display.getDisplay(this).flashBacklight(0);
                canvas.removeCommand(cmdLight);
                // The command is replaced rather than relabelled, because an LCDUI Command's label
                // cannot be changed.
                cmdLight = new Command("Light Off", Command.SCREEN, 5);
                canvas.addCommand(cmdLight);
            } else {
                lightOn = true;
                Display.getDisplay(this).flashBacklight(16777215);
                canvas.removeCommand(cmdLight);
                cmdLight = new Command("Light On", Command.SCREEN, 5);
                canvas.addCommand(cmdLight);
            }
        }
        if (c == cmdFont) {
            int fontSize = bigFont.getSize();
            // The size cycles small to medium to large and back to small.
            fontSize = fontSize==Font.SIZE_SMALL ? Font.SIZE_MEDIUM : (fontSize == Font.SIZE_MEDIUM ? Font.SIZE_LARGE : Font.SIZE_SMALL);
            // Changing bigFont alone is enough, because run lays the rows out again on every
            // redraw.
            bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
            bigFontHeight = bigFont.getHeight();
            bufferGraphics.setFont(bigFont);
            canvas.removeCommand(cmdFont);
            if (fontSize == Font.SIZE_SMALL) {
                cmdFont = new Command("Font Small", Command.SCREEN, 4);
            } else if (fontSize == Font.SIZE_MEDIUM) {
                cmdFont = new Command("Font Medium", Command.SCREEN, 4);
            } else if (fontSize == Font.SIZE_LARGE) {
                cmdFont = new Command("Font Large", Command.SCREEN, 4);
            }
            canvas.addCommand(cmdFont);
            needsRedraw = true;
        }
        if (c == cmdCancel) {
            // Returns from the song list to the canvas without changing what is playing.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }
    
    // The run loop is started once; startApp is called again when the MIDlet resumes from a pause.
    Thread runThread = null;
    
    /**
     * Starts the render thread on the first call only, and shows the listing of the current folder
     * on every call.
     */
    protected final void startApp() {
        if (runThread == null) {
            runThread = new Thread(this);
            runThread.start();
        }
        openDirectory(null);
    }
        
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(boolean b) {
        // Ends the MIDlet through notifyDestroyed without stopping the player.
        exit();
    }
    
    private void exit() {
        notifyDestroyed();
    }
    
    /**
     * Takes the absolute value of a random int and returns its remainder by max. Example: -17 with
     * max 5 gives 17 - 15 = 2. A max of 0 throws ArithmeticException.
     */
    private static int randomIndex(int max) {
        int arg = random.nextInt();
        if (arg < 0) {
            arg = arg * -1;
        }
        return arg - (arg/max)*max;
    }
    
    /**
     * Builds the canvas and its menu, loads the folder icon if it is present, sizes the offscreen
     * buffer to the canvas and measures both fonts. timeX reserves room at the right for a string
     * such as ' 9:99 / 9:99', so the progress track runs from x = 5 to timeX.
     */
    public Game() {
        canvas = new GameScreen(this);
        // меню
        canvas.addCommand(cmdOpen);
        canvas.addCommand(cmdRandom);
        canvas.addCommand(cmdFont);
        canvas.addCommand(cmdLight);
        canvas.addCommand(cmdHelp);
        canvas.addCommand(cmdExit);
        canvas.setCommandListener(this);
        // иконка каталога
        try {
            folderIcon = Image.createImage("/dir.jpg");
        } catch (Exception e) { }
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        bufferImage = Image.createImage(screenWidth,screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bigFontHeight = bigFont.getHeight();
        smallFontHeight = smallFont.getHeight();
        timeX = smallFont.stringWidth(" 9:99 / 9:99");
        timeX = screenWidth - timeX;
        Display.getDisplay(this).setCurrent(canvas);
    }
}
