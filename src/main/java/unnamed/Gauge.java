package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The program's own text painter. At start-up the printable ASCII characters (32 to 126) are drawn
 * once with the platform's monospace font into a glyph sheet, one cell of charWidth x lineHeight
 * a character, one sheet a colour; text is then painted cell by cell through a Sprite, so it can
 * also be turned with a Sprite transform.
 */
public final class Gauge {

    /**
     * 95 cells in all, frame c - FIRST holding character c.
     */
    private static final int FIRST = 32;
    private static final int LAST = 126;
    /**
     * Colours by index: 0 black, 1 red, 2 white, 3 yellow.
     */
    private static final int[] PALETTE = {0x000000, 0xFF0000, 0xFFFFFF, 0xFFFF00};
    /**
     * Static, so each colour's sheet is built once and shared by every Gauge.
     */
    private static Image[] sheets = new Image[PALETTE.length];
    private static Font platformFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public int lineHeight;
    public int charWidth;
    /**
     * The glyph sheet in white: getWidth() and getHeight() give one glyph cell.
     */
    public Sprite font;
    private Sprite[] glyphs = new Sprite[PALETTE.length];

    public Gauge() {
        // The width of 'M' serves as the cell width of every character.
        charWidth = platformFont.charWidth('M');
        lineHeight = platformFont.getHeight();
        // Index 2 is white in PALETTE.
        font = glyphSprite(2);
    }

    private Sprite glyphSprite(int colour) {
        if (glyphs[colour] == null) {
            glyphs[colour] = new Sprite(sheet(colour), charWidth, lineHeight);
        }
        return glyphs[colour];
    }

    /**
     * White glyphs are drawn on black; each pixel's brightness becomes the alpha of the colour.
     */
    private static synchronized Image sheet(int colour) {
        if (sheets[colour] == null) {
            int cw = platformFont.charWidth('M');
            int lh = platformFont.getHeight();
            // With a cell 8 wide the sheet is 95 x 8 = 760 pixels wide.
            int w = cw * (LAST - FIRST + 1);
            Image img = Image.createImage(w, lh);
            Graphics g = img.getGraphics();
            g.setColor(0x000000);
            g.fillRect(0, 0, w, lh);
            g.setColor(0xFFFFFF);
            g.setFont(platformFont);
            for (int c = FIRST; c <= LAST; c++) {
                // Each glyph is centred in its own cell.
                g.drawChar((char) c, (c - FIRST) * cw + cw / 2, 0, Graphics.TOP | Graphics.HCENTER);
            }
            int[] rgb = new int[w * lh];
            img.getRGB(rgb, 0, w, 0, 0, w, lh);
            for (int i = 0; i < rgb.length; i++) {
                // The red channel of the white-on-black drawing becomes the alpha, so the black
                // background turns transparent and soft edges stay partly see-through.
                rgb[i] = (rgb[i] >> 16 & 0xFF) << 24 | PALETTE[colour];
            }
            // true keeps the alpha just computed.
            sheets[colour] = Image.createRGBImage(rgb, w, lh, true);
        }
        return sheets[colour];
    }

    /**
     * Paints text centred on (x, y) along its run, with the glyphs' top side on the point:
     * transform 0 runs left to right below y; Sprite.TRANS_ROT90 (5) runs downwards with the
     * glyphs' tops facing right, left of x; Sprite.TRANS_ROT270 (6) runs upwards with the tops
     * facing left, right of x. a and b are the layout codes of the old glyph sheet; this painter
     * has the one layout above and does not read them. colour is an index of PALETTE.
     */
    public final void drawText(Graphics g, String text, int x, int y, int a, int b, int transform, int colour) {
        Sprite s = glyphSprite(colour);
        // Counts every character, skipped ones too, so centring always uses the whole string's
        // length.
        int run = text.length() * charWidth;
        s.setTransform(transform);
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            // Space, like any character outside the sheet, leaves its cell empty but still takes
            // up its place.
            if (c <= FIRST || c > LAST) {
                continue;
            }
            s.setFrame(c - FIRST);
            if (transform == Sprite.TRANS_ROT90) {
                // With 4 characters 8 wide, run is 32 and the glyphs cover y - 16 to y + 16.
                s.setPosition(x - lineHeight, y - run / 2 + i * charWidth);
            } else if (transform == Sprite.TRANS_ROT270) {
                s.setPosition(x, y + run / 2 - (i + 1) * charWidth);
            } else {
                s.setPosition(x - run / 2 + i * charWidth, y);
            }
            s.paint(g);
        }
        // The Sprite is kept per colour and reused, so the next call must not inherit this turn.
        s.setTransform(Sprite.TRANS_NONE);
    }

    /**
     * The first record of the record store, or null when the store or its records are missing.
     */
    public static byte[] readRecord(String store) {
        try {
            // false: a missing store is not created; the exception it throws comes back as null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Record ids start at 1 and stay below getNextRecordID.
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    try {
                        // A deleted id throws InvalidRecordIDException, a RecordStoreException, so
                        // the loop goes on to the next id.
                        return rs.getRecord(id);
                    } catch (RecordStoreException gone) {
                        // deleted record: try the next id
                    }
                }
                return null;
            } finally {
                // Runs on every return, so the store is closed even after a record is handed back.
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
