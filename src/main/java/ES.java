/*
 * Runs a timed driving game as a MIDlet. A GameView canvas repaints on its own thread every 50 ms,
 * and each paint switches on the shared state byte to draw one of these screens: loading/intro,
 * menu, help, credits, race, win, lose or end. keyPressed and keyReleased change that state and
 * drive the RoadScene car. The view's frame counter restarts at zero whenever state changes, so
 * each screen does its one-time drawing on frame 0 and animates on later frames. Stage, level and
 * the sound setting are kept in two record stores as two-byte little-endian records, and tune
 * bytes pass from MusicLoader through musicData to a Nokia Sound object.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ES extends MIDlet {

    /**
     * State codes held in state; they are not contiguous (READY is 18, WIN is 21), so code
     * switches on the names rather than on numeric ranges.
     */
    public static final byte
            STATE_INTRO = 0,
            STATE_MENU = 1,
            STATE_START = 2,
            STATE_READY = 18,
            STATE_PLAY = 3,
            STATE_END = 4,
            STATE_NEXT = 5,
            STATE_LOSE = 6,
            STATE_WIN = 21,
            STATE_HELP = 7,
            STATE_CREDITS = 8;
    /**
     * Current screen; both the paint thread and the key handlers read and change it, and GameView
     * resets its frame counter whenever it differs from the last painted value.
     */
    public int state = STATE_INTRO;
    /**
     * Set when a stage is about to begin; the first PLAY paint then saves progress, clears the
     * screen, sets up the road and draws the banners once, and clears the flag.
     */
    public boolean needsSetup = true;
    /**
     * True after leaving a race with the right soft key; a continued race then skips the
     * countdown, start music, time bonus and road regeneration, and the flag clears at frame 20 of
     * play.
     */
    public boolean resuming;
    public boolean unusedFlag = false;
    /**
     * Set once the loading pages finish; while false, INTRO ignores keys and drawIntro keeps
     * loading assets one per paint.
     */
    public boolean introShown = false;
    /**
     * Race timer in ticks; it drops by one every 15 paints, the race is lost once it goes below
     * zero, and it carries over from stage to stage.
     */
    public int timeLeft;
    /**
     * Bytes of the tune last copied by MusicLoader.play; playSound reads them, so play must run
     * first.
     */
    public byte[] musicData;
    public ImageCache sprites = new ImageCache();
    public RoadScene car = new RoadScene(this);
    public MusicLoader music = new MusicLoader(this);
    private Sound sound = null;
    /**
     * Indexed by level, which the menu cycles through 0..3.
     */
    public String[] levelNames = new String[]{"Easy", "Normal", "Hard", "Hell"};
    /**
     * Shown nine lines at a time starting at helpScroll; its 22 entries allow helpScroll 0..13
     * under the clamp in keyPressed.
     */
    public String[] instructionLines = new String[]{"Typical!", "You are in such", "a hurry and the", "traffic is really bad.", "It sill take", "a lot of skills", "to make it through", "the rush hour and", "the clock is ticking", "Better get going!", "Good luck and", "have a safe ride", "Increase the speed-", "press up arrow keys", "or press keys 2", "Turn left/right-press", "left/right arrow keys", "or press keys 4 or6", "Break-press", "down arrow keys", "or press key 8", ""};
    public String[] creditLines = new String[]{"Credits: ", "", "http://www.", "northgate.example", "http://www.", "brightway.example"};
    public boolean needsRedraw = false;
    /**
     * 1 means sound on and 0 off; drawMenu also uses it as an index into its Off/On labels, so it
     * has to stay 0 or 1.
     */
    public int soundOn = 1;
    public int level = 1;
    /**
     * Highlighted menu row 0..5; each row is 12 pixels tall, starting at y=24.
     */
    public int menuSelection = 0;
    public int helpScroll;
    /**
     * Zero-based stage index; a run ends when it is incremented past 19 to 20.
     */
    public int stage = 0;
    /**
     * Outputs of computePoint; read them right after each call, because the next call overwrites
     * them.
     */
    public int pointX;
    public int pointY;
    public GameView gameView = null;
    public Thread gameThread = null;

    /**
     * Reads stage from record 1 and level from record 2 of esDB, each as low byte plus high byte
     * shifted left by 8, the layout saveProgress writes. If the store is missing or a read fails,
     * stage falls back to 0 while level keeps its current value.
     */
    public void loadProgress() {
        byte[] recBuffer;
        String recordStoreName;
        RecordStore recordStore;
        recordStoreName = "esDB";
        recordStore = null;
        recBuffer = new byte[2];
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.getRecord(1, recBuffer, 0);
            stage = recBuffer[0] + (recBuffer[1] << 8);
            recordStore.getRecord(2, recBuffer, 0);
            level = recBuffer[0] + (recBuffer[1] << 8);
            recordStore.closeRecordStore();
        } catch (RecordStoreException exception) {
            System.out.println(new StringBuffer().append("GetLastStage():").append(exception.toString()).toString());
            stage = 0;
        }
    }

    /**
     * Reads the sound flag from record 1 of esgDB; if that fails, for example before any save,
     * soundOn keeps its default of 1.
     */
    public void loadSettings() {
        byte[] recBuffer;
        String recordStoreName;
        RecordStore recordStore;
        recordStoreName = "esgDB";
        recordStore = null;
        recBuffer = new byte[2];
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.getRecord(1, recBuffer, 0);
            soundOn = recBuffer[0] + (recBuffer[1] << 8);
            recordStore.closeRecordStore();
        } catch (RecordStoreException exception) {
            System.out.println(new StringBuffer().append("GetGameData():").append(exception.toString()).toString());
        }
    }

    /**
     * save progress game stage
     */
    public void saveProgress() {
        byte[] numberBuffer;
        String recordStoreName;
        RecordStore recordStore;
        recordStoreName = "esDB";
        recordStore = null;
        numberBuffer = new byte[2];
        // Deleting and recreating the store makes the two added records get IDs 1 and 2, the fixed
        // IDs loadProgress reads; the exception from a store that does not exist yet is ignored.
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception exception) {
        }
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Little-endian split: stage 3 is written as bytes 3 and 0.
            numberBuffer[0] = (byte) (stage & 255);
            numberBuffer[1] = (byte) (stage >> 8);
            recordStore.addRecord(numberBuffer, 0, 2);
            numberBuffer[0] = (byte) (level & 255);
            numberBuffer[1] = (byte) (level >> 8);
            recordStore.addRecord(numberBuffer, 0, 2);
            recordStore.closeRecordStore();
        } catch (RecordStoreException exception) {
            System.out.println(new StringBuffer().append("StoreStage():").append(exception.toString()).toString());
        }
    }

    /**
     * Uses the same delete-and-recreate scheme as saveProgress, so the sound flag is always record
     * 1 of esgDB.
     */
    public void saveSettings() {
        byte[] recBuffer;
        String recordStoreName;
        RecordStore recordStore;
        recordStoreName = "esgDB";
        recordStore = null;
        recBuffer = new byte[2];
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception ignored) {
        }
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recBuffer[0] = (byte) (soundOn & 255);
            recBuffer[1] = (byte) (soundOn >> 8);
            recordStore.addRecord(recBuffer, 0, 2);
            recordStore.closeRecordStore();
        } catch (RecordStoreException exception) {
            System.out.println(new StringBuffer().append("StoreGameData():").append(exception.toString()).toString());
        }
    }

    /**
     * Does nothing while sound is off; otherwise copies the named cached tune into musicData and
     * starts it. The tune must already be loaded by MusicLoader.load, which drawStagePage does
     * during loading for intro, start, win and lose.
     */
    public void playMusic(String soundname, int playMode) {
        if (soundOn == 1) {
            try {
                music.play(soundname);
                playSound(playMode);
            } catch (Exception exception) {
                System.out.println("no play midi");
            }
        }
    }

    public void playSound(int type) {
        // A single Sound object is reused: later calls stop the current tune and reinitialise it
        // with the new bytes. Type 1 is the Nokia tone format, and the argument to play is the
        // loop count passed in from playMusic.
        if (this.musicData != null) {
            try {
                if (sound == null) {
                    sound = new Sound(musicData, 1);
                } else {
                    sound.stop();
                    sound.init(musicData, 1);
                }
                sound.play(type);
            } catch (Exception e) {
                System.out.println("play sound");
            }

        }
    }

    /**
     * Graphics Methods
     */
    public void drawHatchedBox(Graphics graphics, int x, int y, int width, int height) {
        // Stroke style 1 is Graphics.DOTTED; shifting every other row one pixel right (z & 1)
        // staggers the dots into a hatch, and a solid black outline follows with style 0.
        graphics.setStrokeStyle(1);
        graphics.setColor(0x808080);
        for (int z = 0; z < height; z++) {
            graphics.drawLine(x + (z & 1), y + z, x + width, y + z);
        }

        graphics.setStrokeStyle(0);
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Draws a rectangle outline and a five-pixel highlight that travels along its border, 10
     * pixels per timeFactor step. position wraps at the perimeter 2w+2h; for the menu bar (w=119,
     * h=12, perimeter 262), frame 30 gives 300 % 262 = 38. The five pieces go black, gray, white,
     * gray, black, so the centre is brightest.
     */
    public void drawTimerBar(Graphics graphics, int timeFactor, int x, int y, int w, int h) {
        int segmentIndex = 0;
        int[] colors = {0x000000, 0x808080, 0xFFFFFF, 0x808080, 0x000000};
        int pointIndex = 0;
        int x1 = 0;
        int y1 = 0;
        int position = ((timeFactor * 10) % (w * 2 + h * 2));
        // timebar
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, w, h);
        // draw the light segment running around the timebar
        segmentIndex = 0;
        // Each pass draws a one-pixel piece between two consecutive border positions; computePoint
        // reports through pointX/pointY, so the first result is copied out before the second call.
        for (pointIndex = 0; pointIndex < 5; pointIndex++) {
            // calculate one point
            computePoint(x, y, w, h, position);
            x1 = pointX;
            y1 = pointY;
            // calculate the next point
            computePoint(x, y, w, h, position + 1);
            int x2 = pointX;
            int y2 = pointY;
            if (x1 != x2 && y1 != y2) {
                // at a corner keep the piece horizontal
                y2 = y1;
            }
            // draw a line between the two points determined
            graphics.setColor(colors[segmentIndex]);
            graphics.drawLine(x1, y1, x2, y2);
            segmentIndex++;
            position++;
        }
    }

    /**
     * Maps a distance along the border to a point, clockwise from the top-left: 0..w-1 runs along
     * the top, w..w+h down the right side, then leftwards along the bottom and up the left side.
     * With w=119 and h=12, 125 gives (x+119, y+6), while 140 exceeds 131, becomes 9 and gives
     * (x+110, y+h).
     */
    public void computePoint(int x, int y, int w, int h, int position) {

        if (position > w + h) {
            position -= w + h;
            if (position < w) {
                pointX = x + w - position;
                pointY = y + h;
            } else {
                pointX = x;
                pointY = y + h - (position - w);
            }
        } else if (position < w) {
            pointX = x + position;
            pointY = y;
        } else {
            pointX = x + w;
            pointY = y + (position - w);
        }
    }

    /**
     * Centres the text horizontally on x using the small system font's width; y is the top edge.
     * The font stays set on the Graphics for later drawString calls.
     */
    public void drawCenteredText(Graphics graphics, String text, int x, int y) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(text, x - graphics.getFont().stringWidth(text) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTitleBanner(Graphics graphics) {
        // In the coordinates paint translates by (4,-5), the clip (-4,5,128,128) covers the whole
        // 128x128 screen. The strip from y=125 is a black band ruled every 2 pixels in the banner
        // colour, and drawBanner labels sit on top of it.
        graphics.setClip(-4, 5, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 125, 120, 8);
        graphics.setColor(11581264);
        for (int k = 0; k < 4; k++) {
            graphics.drawLine(0, 125 + k * 2, 120, 125 + k * 2);
        }

        ImageCache.drawImageFile("10logo", graphics, 0, 133);
    }

    /**
     * A label takes 5 pixels per character plus 4 of padding; a left banner starts at x=0 and a
     * right one ends at x=120 (for "MENU", l=20, so it is filled from 96). The clip is reset at
     * the end because drawBitmapText leaves it narrowed to the last glyph cell.
     */
    public void drawBanner(Graphics graphics, String name, boolean left) {
        int l = name.length() * 5;
        graphics.setColor(11581264);
        if (left) {
            graphics.fillRect(0, 125, l + 4, 8);
            drawBitmapText(graphics, 2, 126, name);
        } else {
            graphics.fillRect(116 - l, 125, l + 4, 8);
            drawBitmapText(graphics, 118 - l, 126, name);
        }
        graphics.setClip(-4, 5, 128, 128);
    }

    /**
     * Glyphs come from one strip image, "0toz", of 5-pixel cells starting at '0'. Each character
     * clips to its 5x7 cell and draws the strip shifted left by its index times 5; 'A' has index
     * 17, so the strip starts 85 pixels left. Characters outside '0'..'Z', spaces included, draw
     * nothing but still take up a cell.
     */
    public void drawBitmapText(Graphics graphics, int x, int y, String text) {
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c >= '0' && c <= 'Z') {
                c -= '0';
                graphics.setClip(x + 5 * k, y, 5, 7);
                sprites.drawCachedImage("0toz", graphics, (x + 5 * k) - c * 5, y);
            }
        }

    }

    /**
     * Fills the play area above the banner strip with white and restores the caller's colour.
     */
    public void clearScreen(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 120, 125);
        graphics.setColor(color);
    }

    /**
     * Each call builds a new view and paint thread, then reads the saved sound setting.
     */
    public void startApp() {
        this.gameView = new GameView(Display.getDisplay(this));

        Display.getDisplay(this).
                setCurrent(this.gameView);
        this.gameThread = new Thread(this.gameView);
        this.gameThread.start();
        // load game settings as sound on, off
        loadSettings();
    }

    public void pauseApp() {
        gameView.onShow();
    }

    public void destroyApp(boolean flag) {
       gameView.onHide();
    }

    /**
     * Runs one loading step per intro frame. Frame 0 shows a logo and loads the progress image,
     * frames 0..3 also load the four tunes, and frames 1..26 each load one image from the list and
     * reveal more of the progress image. Frame 27 or later returns true to signal that loading is
     * done.
     */
    public boolean drawStagePage(Graphics graphics, int frame) {
        int currentPage = 0;
        // Its 26 entries line up with frames 1..26, the cutoff at 27 and the divisor 26 in
        // drawProgress.
        String[] filenames = new String[]{
            "option", "game", "lose", "goal",
            "indi9", "victory", "car1", "car2",
            "car3", "car4", "car5", "car6", "car7",
            "indi4", "indi6", "indi8", "indi2",
            "road0", "road1", "road2", "road3",
            "0toz", "road00", "road11", "road22", "road33"
        };
        String[] musicFiles = new String[]{
            "intro", "start", "win", "lose"};
        if (frame >= 0 && frame < 4) {
            this.music.load(musicFiles[frame]);
        }
        if (frame == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(-4, 5, 128, 128);
            ImageCache.drawImageFile("ldclogo", graphics, 0, 0);
            this.sprites.loadImage("manastone");
        } else if (frame >= 27) {
            return true;
        } else {
            this.sprites.loadImage(filenames[frame - 1]);
            drawProgress(graphics, frame);
        }
        return false;
    }

    public void drawProgress(Graphics g, int frame) {
        // Reveals the image from the top in proportion to loading: frame 13 shows 13*68/26 = 34
        // rows and frame 26 all 68.
        int height = frame * 68 / 26;
        g.setClip(0, 26, 120, height);
        sprites.drawCachedImage("manastone", g, 36, 26);
    }

    /**
     * Left-pads with zeros to at least digits characters, so 7 with digits 4 becomes "0007";
     * longer values are drawn in full.
     */
    public void drawNumber(Graphics graphics, int value, int digits, int x, int y) {
        String text = "" + value;
        int padding = digits - text.length();
        for (int n = 0; n < padding; n++) {
            text = "0" + text;
        }

        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres the text on the canvas inside a white box with a black border and 5 pixels of
     * padding, using the current font.
     */
    public void drawOverlayText(Graphics graphics, String text) {
        int width = gameView.getWidth();
        int height = graphics.getFont().getHeight();
        int y = (gameView.getHeight() - height) / 2;
        int textWidth = graphics.getFont().stringWidth(text);
        int x = (width - textWidth) / 2;
        graphics.setColor(0xffffff);
        graphics.fillRect(x - 5, y - 5, textWidth + 10, height + 10);
        graphics.setColor(0);
        graphics.drawRect(x - 5, y - 5, textWidth + 10, height + 10);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Canvas and paint loop for every screen; frame counts paints since the state last changed and
     * is the clock for all timed effects.
     */
    class GameView extends FullCanvas implements Runnable {

        private Display display;
        private int frame;
        /**
         * Starts at -1 so the first comparison in drawGame always differs.
         */
        private int lastTimeLeft;
        public int lastSignal;
        /**
         * State seen on the previous paint; -1 makes the first paint treat INTRO as a new state.
         */
        public int lastState;
        /**
         * Paints left in the current indicator flash; the indicator shows on odd values.
         */
        public int flashTimer;
        public int lastDistance;
        public int currentDistance;
        private boolean keyHeld;
        private final ES game;

        public GameView(Display display) {
            this.frame = 0;
            this.lastTimeLeft = -1;
            this.lastSignal = -1;
            this.lastState = -1;
            this.flashTimer = 0;
            this.lastDistance = -1;
            this.currentDistance = 0;
            this.keyHeld = false;
            this.display = display;
            game = ES.this;
        }

        /**
         * Repaints about every 50 ms plus paint time. serviceRepaints makes the paint finish
         * before the sleep, and an exception only logs a message, so the loop keeps running.
         */
        public void run() {
            while (true) {
                try {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(50L);
                } catch (Exception exception1) {
                    System.out.println("Exception occurr in painting");
                }
            }
        }

        public void onShow() {
        }

        public void onHide() {
        }

        public void onTick() {
        }

        /**
         * Called from paint on each state change; setting frame to 0 lets the new screen do its
         * one-time drawing on that same paint.
         */
        public void resetFrame() {
            this.keyHeld = true;
            this.frame = 0;
        }

        public void clearHeld() {
            this.keyHeld = false;
        }

        public void drawIntro(Graphics graphic) {
            // Keeps stage at 0 on the title screen. Loading advances one step per paint until
            // drawStagePage returns true; then the title page, banner and intro music are drawn
            // once, and introShown stops further calls.
            game.stage = 0;
            if (!this.game.introShown && this.game.drawStagePage(graphic, this.frame)) {
                graphic.setColor(0);
                graphic.fillRect(-4, 5, 128, 128);
                ImageCache.drawImageFile("frontpage1", graphic, 0, 0);
                ImageCache.drawImageFile("frontpage2", graphic, 60, 0);
                this.game.introShown = true;
                this.game.drawTitleBanner(graphic);
                this.game.drawBanner(graphic, "START", false);
                this.game.playMusic("intro", 1);
                clearHeld();
            }
        }

        public void drawCredits(Graphics graphics) {
            // Credits are drawn only when needsRedraw is set, which paint does on entry and
            // keyPressed does on every key, so they are not redrawn each frame.
            if (this.game.needsRedraw) {
                graphics.setClip(0, 0, 128, 128);
                ImageCache.drawImageFile("help", graphics, 0, 0);
                for (int l = 0; l < 6; l++) {
                    graphics.setColor(0);
                    this.game.drawCenteredText(graphics, game.creditLines[l], 60, 30 + l * 12);
                }

                this.game.needsRedraw = false;
                return;
            }
        }

        public void drawInstructions(Graphics instrGraphics) {
            // Shows nine instruction lines from helpScroll at 12-pixel spacing; keyPressed keeps
            // helpScroll at most length - 9, so index helpScroll + 8 stays in range.
            if (this.game.needsRedraw) {
                instrGraphics.setClip(0, 0, 128, 128);
                ImageCache.drawImageFile("help", instrGraphics, 0, 0);
                for (int l = 0; l < 9; l++) {
                    instrGraphics.setColor(0);
                    this.game.drawCenteredText(instrGraphics, game.instructionLines[game.helpScroll + l], 60, 10 + l * 12);
                }

                this.game.needsRedraw = false;
                return;
            }

        }

        public void drawMenu(Graphics graphic) {
            String[] soundtypes = new String[]{"Off", "On"};
            // The full menu is redrawn only on needsRedraw; the highlighted row sits at
            // menuSelection * 12 + 24, two pixels above its label.
            if (this.game.needsRedraw) {
                this.game.sprites.drawCachedImage("option", graphic, 0, 0);
                graphic.setColor(0x1a2d7);
                this.game.drawHatchedBox(graphic, 0, this.game.menuSelection * 12 + 24, 120, 12);
                graphic.setColor(0);
                this.game.drawCenteredText(graphic, "Start game", 60, 26);
                this.game.drawCenteredText(graphic, "Continue game", 60, 38);
                this.game.drawCenteredText(graphic, "Instructions", 60, 50);
                this.game.drawCenteredText(graphic, "Credits", 60, 62);
                this.game.drawCenteredText(graphic, new StringBuffer().append("Level-").append(game.levelNames[game.level]).toString(), 60, 74);
                this.game.drawCenteredText(graphic, new StringBuffer().append("Sound-").append(soundtypes[game.soundOn]).toString(), 60, 86);
                this.game.needsRedraw = false;
            }
            // Drawn on every paint, outside the redraw check, so the highlight animates with
            // frame.
            this.game.drawTimerBar(graphic, this.frame, 0, this.game.menuSelection * 12 + 24, 119, 12);
        }

        public void drawGame(Graphics gameGraph) {
            // Countdown over frames 0..19 of a new stage. Frame 0 shows the stage number; frames
            // 2, 6, 10, 14 and 18 redraw the road and car to erase the overlay; frames 4 and 8
            // show READY, and 12 and 16 show GO!!!. Odd frames draw nothing, and a resumed race
            // skips straight to driving.
            if (this.frame < 20 && !this.game.resuming) {
                if (this.frame == 0) {
                    this.game.drawOverlayText(gameGraph, new StringBuffer().append("STAGE ").append(this.game.stage + 1).toString());
                } else if (this.frame % 2 == 0) {
                    if (this.frame % 4 == 2) {
                        game.car.drawRoad(gameGraph, game.sprites);
                        game.sprites.drawCachedImage("car1", gameGraph, game.car.playerX, game.car.playerY);
                    } else if (this.frame >= 12) {
                        this.game.drawOverlayText(gameGraph, "GO!!!");
                    } else {
                        this.game.drawOverlayText(gameGraph, "READY");
                    }
                }
            } else if (this.game.resuming || this.frame >= 20) {
                // Frame 20 ends any resume, so a later resume needs the flag set again.
                if (this.frame == 20) {
                    this.game.resuming = false;
                }
                // Advances and draws the road scene on each paint; the timer loses one unit every
                // 15 paints, so at 50 ms per paint one unit lasts at least 0.75 s.
                game.car.update(gameGraph, game.sprites);
                if (this.frame % 15 == 0) {
                    this.game.timeLeft -= 1;
                }
                // The loss check runs only when the value changes, so LOSE is entered on the paint
                // where timeLeft first reaches -1.
                if (this.game.timeLeft != this.lastTimeLeft) {
                    if (this.game.timeLeft < 0) {
                        this.game.state = STATE_LOSE;
                        return;
                    }
                    this.lastTimeLeft = this.game.timeLeft;
                }
                gameGraph.setColor(0xff0000);
                this.game.drawNumber(gameGraph, this.game.timeLeft, 2, 106, 5);
                // Segment type 10 marks the goal and moves to WIN; any other non-zero type starts
                // a five-paint flash of the matching "indi" image. A type reacts only on the paint
                // where it first appears.
                int segmentType = this.game.car.currentSegmentType();
                if (this.lastSignal != segmentType) {
                    if (segmentType == 10) {
                        this.game.state = STATE_WIN;  // reached goal
                    } else if (segmentType != 0) {
                        this.flashTimer = 5;
                    }
                    this.lastSignal = segmentType;
                }
                // With flashTimer at 5 the image shows at 5, 3 and 1, three of five paints,
                // because the test runs before the decrement.
                if ((this.flashTimer & 1) == 1 && segmentType != 0) {
                    this.game.sprites.drawCachedImage(new StringBuffer().append("indi").append(segmentType).toString(), gameGraph, 50, 0);
                }

                if (this.flashTimer > 0) {
                    this.flashTimer -= 1;
                }
                currentDistance = this.game.car.getDistanceLeft();
                // Clears a small box and redraws the distance left as four zero-padded digits,
                // then restores the full clip.
                if (this.lastDistance != this.currentDistance) {
                    gameGraph.setClip(91, 103, 24, 13);
                    gameGraph.setColor(0);
                    gameGraph.fillRect(91, 104, 24, 12);
                    gameGraph.setColor(2414337);
                    this.game.drawNumber(gameGraph, this.game.car.getDistanceLeft(), 4, 91, 103);
                    gameGraph.setClip(0, 0, 128, 128);
                }
                return;
            }
        }

        public void drawWin(Graphics graphics) {
            // On entry the player car moves up 5 pixels. The victory image slides down 6 pixels
            // per paint, from y=-110 to y=10 at frame 20; then the text and NEXT banner appear,
            // and state moves to NEXT to wait for a key.
            if (this.frame == 0) {
                this.game.car.playerY -= 5;
            }
            game.car.drawRoad(graphics, game.sprites);
            graphics.setClip(0, 0, 120, 90);
            game.sprites.drawCachedImage("victory", graphics, 35, (this.frame * 6) - 110);
            game.car.drawCars(graphics, game.sprites);
            game.sprites.drawCachedImage("car1", graphics, game.car.playerX, game.car.playerY);
            if (this.frame >= 20) {
                // Stages 0..18 carry on with the remaining time; stage 19 is the last.
                if (this.game.stage < 19) {
                    this.game.drawOverlayText(graphics, "Time Extended");
                } else {
                    this.game.drawOverlayText(graphics, "!!! GOAL !!!");
                }
                System.gc();
                this.game.drawTitleBanner(graphics);
                this.game.drawBanner(graphics, "NEXT", true);
                clearHeld();
                this.game.state = STATE_NEXT;
            }
        }

        public void paint(Graphics graphics) {
            // Translating by (4,-5) puts drawing coordinates (-4,5) at the screen's top-left,
            // which is why full-screen fills use that origin.
            graphics.translate(4, -5);

            // Incremented before the state check, so a state change still yields frame 0 on this
            // paint.
            this.frame++;

            if (this.game.state != this.lastState) {
                resetFrame();
                lastState = this.game.state;
            }
            switch (this.game.state) {
                default:
                    break;
                case STATE_INTRO:
                    if (this.frame == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(-4, 5, 128, 128);
                    }
                    drawIntro(graphics);
                    break;
                case STATE_MENU:
                    if (this.frame == 0) {
                        this.game.drawTitleBanner(graphics);
                        this.game.drawBanner(graphics, "SELECT", false);
                        // keep the selection when coming back from a paused game
                        if (!this.game.resuming) {
                            this.game.menuSelection = 0;
                        }
                        this.game.needsRedraw = true;
                    }
                    drawMenu(graphics);
                    break;
                case STATE_START:
                    // A fresh game gets a base time of 5 * (3 - level), from 15 on Easy down to 0
                    // on Hell, before the per-stage bonus; with no break, it falls through to
                    // READY.
                    this.game.stage = 0;
                    this.game.timeLeft = 5 * (3 - this.game.level);
                case STATE_READY:
                    // READY keeps stage and timeLeft, so continuing or moving to the next stage
                    // carries the remaining time over.
                    this.game.needsSetup = true;
                    // Changing state here makes the next paint reset frame to 0, which starts the
                    // countdown.
                    this.game.state = STATE_PLAY;
                    break;
                case STATE_PLAY:
                    // total time increased by 38 sec in every stage
                    if (this.game.needsSetup) {
                        // Progress is saved at the start of every stage, a resumed one included.
                        this.game.saveProgress(); // store
                        this.game.clearScreen(graphics);
                        if (!this.game.resuming) {
                            this.game.playMusic("start", 1);
                            this.game.timeLeft += 38;
                            // The road parameter combines stage and level; stage 3 on level 1
                            // gives 8.
                            this.game.car.generateRoad((this.game.stage + (this.game.level * 5)));
                        }
                        game.sprites.drawCachedImage("game", graphics, 0, 90);
                        this.game.needsSetup = false;
                        game.car.drawRoad(graphics, game.sprites);
                        this.game.drawTitleBanner(graphics);
                        this.game.drawBanner(graphics, new StringBuffer().append("STAGE ").append(this.game.stage + 1).toString(), true);
                        this.game.drawBanner(graphics, "MENU", false);
                    }
                    // draw the road + ready.. countdown
                    drawGame(graphics);
                    break;
                case STATE_END: // finished
                    // Drawn once; the screen then waits for a key, the right soft key to quit and
                    // any other to restart the intro.
                    if (this.frame == 0) {
                        this.game.clearScreen(graphics);
                        ImageCache.drawImageFile("victory", graphics, 0, 0);
                        this.game.drawTitleBanner(graphics);
                        this.game.drawBanner(graphics, "INTRO", true);
                        this.game.drawBanner(graphics, "EXIT", false);
                        graphics.drawString("Brightway(c)", 61, 40, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("Thank you", 61, 60, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case STATE_LOSE: // time ran out
                    // Drawn once; any key then returns to the menu.
                    if (this.frame == 0) {
                        this.game.playMusic("lose", 1);
                        this.game.sprites.drawCachedImage("lose", graphics, 0, 20);
                        System.gc();
                        this.game.drawTitleBanner(graphics);
                        this.game.drawBanner(graphics, "MENU", true);
                    }
                    break;
                case STATE_HELP:
                    if (this.frame == 0) {
                        graphics.setColor(0);
                        graphics.fillRect(-4, 5, 128, 128);
                        this.game.drawTitleBanner(graphics);
                        this.game.drawBanner(graphics, "MENU", false);
                        this.game.needsRedraw = true;
                        // Each visit starts at the top of the instructions.
                        this.game.helpScroll = 0;
                    }
                    drawInstructions(graphics);
                    break;
                case STATE_CREDITS: // credits
                    if (this.frame == 0) {
                        this.game.needsRedraw = true;
                        graphics.setColor(0);
                        graphics.fillRect(-4, 5, 128, 128);
                        this.game.drawTitleBanner(graphics);
                        this.game.drawBanner(graphics, "MENU", false);
                    }
                    drawCredits(graphics);
                    break;

                    case STATE_WIN:
                        if (this.frame == 0) {
                            this.game.playMusic("win", 1);
                        }
                        drawWin(graphics);
                        break;

            }
        }

        public void resume() {
        }

        // raw Nokia key codes: -1 up, -2 down, -3 left, -4 right, -7 right soft key
        public void keyPressed(int key) {
            this.getGameAction(key);
            // State changes made here are picked up by the next paint, which then resets frame for
            // the new screen.
            switch (this.game.state) {
                default:
                    break;
                case STATE_INTRO:
                    // Keys are ignored until loading finishes.
                    if (this.game.introShown) {
                        this.game.state = STATE_MENU;
                    }
                    break;

                case STATE_MENU:
                    switch (key) {
                        default:
                            break;
                        case -2:
                            // Down wraps from row 5 to 0.
                            this.game.menuSelection = (++this.game.menuSelection % 6);
                            break;
                        case -1:
                            // Adding 6 before the decrement keeps the modulo operand non-negative,
                            // so up from row 0 gives 5.
                            this.game.menuSelection += 6;
                            this.game.menuSelection = (--this.game.menuSelection % 6);
                            break;
                        case -7:
                            switch (this.game.menuSelection) {
                                default:
                                    break;
                                case 0://start game
                                    this.game.state = STATE_START;
                                    this.game.resuming = false;
                                    break;
                                case 1:
                                    // Continue reloads stage and level from storage; if the race
                                    // was left with the soft key, resuming is still true, so setup
                                    // keeps the current road and time.
                                    this.game.state = STATE_READY;
                                    this.game.loadProgress();
                                    break;
                                case 2:
                                    this.game.state = STATE_HELP;
                                    break;
                                case 3:
                                    this.game.state = STATE_CREDITS;
                                    break;
                                case 4:
                                    // Cycles level through 0..3.
                                    this.game.level = (++this.game.level % 4);
                                    break;
                                case 5:
                                    // Toggles between 0 and 1, stops or restarts the music at
                                    // once, then saves the choice.
                                    this.game.soundOn++;
                                    this.game.soundOn %= 2;
                                    if (this.game.soundOn == 0) {
                                        if(this.game.sound != null)
                                            this.game.sound.stop();
                                    } else {
                                        this.game.playMusic("intro", 1);
                                    }
                                    this.game.saveSettings();
                                    break;
                            }
                            break;
                    }
                    // Any key, even an unhandled one, forces a full menu redraw.
                    this.game.needsRedraw = true;
                    break;
                case STATE_PLAY:
                    switch (key) {
                        default:
                            // During play, any key not listed here calls requestReset.
                            this.game.car.requestReset();
                            break;
                        case -7:  // back to menu
                            // Marks the race as paused and preselects Continue; paint's menu entry
                            // keeps this selection because resuming is set.
                            this.game.resuming = true;
                            this.game.menuSelection = 1;
                            this.game.state = STATE_MENU;
                            break;
                        case -4:
                        case KEY_NUM6:
                            this.game.car.steer(true);
                            break;
                        case -3:
                        case KEY_NUM4:
                            this.game.car.steer(false);
                            break;
                        case -2:
                        case KEY_NUM8:
                            this.game.car.setBraking(true);
                            break;
                        case -1:
                        case KEY_NUM2:
                            this.game.car.setAccelerating(true);
                            break;
                    }
                    break;

                case STATE_NEXT:
                    // Any key advances to the next stage; after stage 19 the run ends.
                    this.game.stage++;
                    if (this.game.stage == 20) {
                        this.game.state = STATE_END;
                        break;
                    }
                    this.game.state = STATE_READY;
                    break;

                case STATE_LOSE:
                    this.game.state = STATE_MENU;
                    break;

                case STATE_END:
                    // The right soft key quits; any other key restarts from the loading pages
                    // because introShown is cleared.
                    if (key == -7) {
                        this.game.destroyApp(true);
                        this.game.notifyDestroyed();
                        break;
                    }
                    this.game.introShown = false;
                    this.game.state = STATE_INTRO;
                    break;

                case STATE_HELP:
                    switch (key) {
                        default:
                            break;
                        case -7:
                            this.game.state = STATE_MENU;
                            break;
                        case -2:
                            this.game.helpScroll++;
                            // Clamps so that nine lines from helpScroll stay within the array.
                            if (this.game.helpScroll > ((game.instructionLines.length - 9))) {
                                this.game.helpScroll = game.instructionLines.length - 9;
                            }
                            break;
                        case -1:
                            this.game.helpScroll--;
                            if (this.game.helpScroll < 0) {
                                this.game.helpScroll = 0;
                            }
                            break;
                    }
                    this.game.needsRedraw = true;
                    break;

                case STATE_CREDITS:
                    if (key == -7) {
                        this.game.state = STATE_MENU;
                    }
                    this.game.needsRedraw = true;
                    break;
            }
        }

        /**
         * Only play reacts to releases: releasing a brake or accelerate key clears that input, and
         * releasing any other key, steering included, calls requestReset.
         */
        public void keyReleased(int key) {
            this.getGameAction(key);
            switch (game.state) {
                case STATE_PLAY:
                    switch (key) {
                        default:
                            game.car.requestReset();
                            break;
                        case -2:
                        case KEY_NUM8:
                            game.car.setBraking(false);
                            break;
                        case -1:
                        case KEY_NUM2:
                            game.car.setAccelerating(false);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
