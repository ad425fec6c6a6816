/*
 * Shows the game's prebuilt buffer image and turns key presses into game actions: left and right
 * change volume, up and down seek, and pressedKey holds the current action until release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {

    Game game = null;

    public GameScreen(Game game) {
        this.game = game;
    }

    protected void paint(Graphics g) {
        g.drawImage(game.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Set before the switch, so unmapped keys also request a redraw.
        game.needsRedraw = true;
        int gameAction = getGameAction(keyCode);
        game.pressedKey = gameAction;

        switch (gameAction) {
            case LEFT:
                game.changeVolume(0);
                break;
            case RIGHT:
                game.changeVolume(1);
                break;
            case DOWN:
                // Seek keys reset lastSeekTime to 0.
                game.lastSeekTime = 0;
                game.seek(1);
                break;
            case UP:
                game.lastSeekTime = 0;
                game.seek(0);
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the action, even while another key stays held.
        game.pressedKey = 0;
    }
}
