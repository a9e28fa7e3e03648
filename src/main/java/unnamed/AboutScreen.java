/*
 * Draws an info page for MenuCanvas with title, version and developer lines, a privacy-policy
 * prompt and the shared back image, and turns key codes and taps into focus moves, menu returns or
 * platformRequest calls. focusIndex is the state that painting and key handling share: focus 0 or
 * linkIndex + 1 stands for an ad banner when the matching owner.arrowVisible flag is set, and
 * focus 1 stands for the privacy policy. handlePointer maps screen regions onto handleKey, so a
 * tap acts on whatever item is focused, not on the region hit.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutScreen {

    /**class Variable declaration start*/
    private MenuCanvas owner;
    /**class Variable declaration end*/
    Font font;
    /**
     * Re-read from the owner on every paint, so pointer hit tests use the size from the latest
     * paint.
     */
    int screenHeight;
    int screenWidth;
    /**
     * Starts at 1, the privacy-policy item, so fire pressed right away requests the privacy policy
     * URL.
     */
    int focusIndex;
    int firstIndex;
    int lastIndex;
    int linkIndex;
    boolean[] linkEnabled;

    public AboutScreen(MenuCanvas canvas) {
        font = Font.getFont(
                Font.FACE_MONOSPACE,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        focusIndex = 1;
        linkIndex = 1;
        // This array is not the one the checks below read; they all use owner.arrowVisible.
        linkEnabled = new boolean[]{true, true};
        owner = canvas;
        screenHeight = owner.getHeight();
        screenWidth = owner.getWidth();
    }

    final void paintAbout(Graphics g) {

        screenHeight = owner.getHeight();
        screenWidth = owner.getWidth();
        g.setColor(255, 255, 255);
        g.setFont(font);
        // Each line's top is edgeMargin + frameMargin plus n rows of fontHeight + 1 (the first
        // uses fontHeight alone); with a 12-pixel font the lines sit 12, 26, 39 and 52 pixels
        // below that offset.
        g.drawString("Fast Hill Climb Racing",
                screenWidth / 2,
                MenuCanvas.edgeMargin + MenuCanvas.frameMargin + font.getHeight(),
                Graphics.HCENTER | Graphics.TOP);
        g.drawString("Version: 1.0.0",
                screenWidth / 2,
                MenuCanvas.edgeMargin + MenuCanvas.frameMargin + 2 * (font.getHeight() + 1),
                Graphics.HCENTER | Graphics.TOP);
        g.drawString("Developed By:",
                screenWidth / 2,
                MenuCanvas.edgeMargin + MenuCanvas.frameMargin + 3 * (font.getHeight() + 1),
                Graphics.HCENTER | Graphics.TOP);
        g.drawString("Bright Pixel Games",
                screenWidth / 2,
                MenuCanvas.edgeMargin + MenuCanvas.frameMargin + 4 * (font.getHeight() + 1),
                Graphics.HCENTER | Graphics.TOP);
        paintPrivecyPolicy(g);
        g.drawImage(
                GameCanvas2.backImage,
                screenWidth - GameCanvas2.backImage.getWidth(),
                screenHeight - GameCanvas2.backImage.getHeight(),
                Graphics.LEFT | Graphics.TOP);


        //Underline the selected item
        try {
            // Only one underline is drawn per paint. The privacy-policy text also gets it when
            // focus is on a banner whose arrowVisible flag is false, and any exception here is
            // swallowed after the text is already drawn.
            if (MenuCanvas.adImage != null && focusIndex == 0 && owner.arrowVisible[0]) {
                g.setColor(255, 255, 0);
                g.fillRect((screenWidth - MenuCanvas.adImage.getWidth()) / 2,
                        MenuCanvas.edgeMargin,
                        MenuCanvas.adImage.getWidth(),
                        2);

            } else if (MenuCanvas.adImage != null && focusIndex == linkIndex + 1 && owner.arrowVisible[1]) {
                g.setColor(255, 255, 0);
                g.fillRect((screenWidth - MenuCanvas.adImage.getWidth()) / 2,
                        screenHeight - (MenuCanvas.edgeMargin + 2),
                        MenuCanvas.adImage.getWidth(),
                        2);
            } else {
                // draw underline in yellow below the privacy policy text
                g.setColor(0xf6ea2e);
                g.fillRect((screenWidth / 2) - (font.stringWidth("Read Privacy policy") / 2),
                        screenHeight - MenuCanvas.edgeMargin - 5,
                        font.stringWidth("Read Privacy policy"),
                        2);
            }
        } catch (Exception ex) {
        }
    }

    private void paintPrivecyPolicy(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString("Read Privacy policy",
                screenWidth / 2,
                screenHeight - MenuCanvas.frameMargin - MenuCanvas.edgeMargin - (font.getHeight() + 5),
                Graphics.HCENTER | Graphics.TOP);
    }

    protected final void handleKey(int keyCode) {

        switch (keyCode) {
            case -1: {

                // Moves focus back, wrapping below firstIndex to lastIndex.
                focusIndex--;

                if (focusIndex < firstIndex) {
                    focusIndex = lastIndex;
                }
                break;
            }
            case -7: {
                owner.currentState = owner.menuState;
                break;
            }
            case -6: {
                break;
            }
            case -5: {// press fire key from keyboard

                // Ad items act only while their arrowVisible flag is set; exceptions from
                // platformRequest are swallowed.
                if (focusIndex == 0 && owner.arrowVisible[0]) {
                    try {
                        owner.midlet.platformRequest(MenuCanvas.adUrl);
                    } catch (Exception me) {
                    }
                } else if (focusIndex == 1) {
                    try {
                        owner.midlet.platformRequest(AppConfig.privacyPolicyUrl);
                    } catch (Exception me) {
                    }
                } else if (focusIndex == linkIndex + 1 && owner.arrowVisible[1]) {
                    try {
                        owner.midlet.platformRequest(MenuCanvas.adUrl);
                    } catch (Exception me) {
                    }
                }
                break;
            }
            case -2: {
                // Moves focus forward, wrapping past lastIndex to firstIndex.
                focusIndex++;
                if (focusIndex > lastIndex) {
                    focusIndex = firstIndex;
                }
                break;
            }

        }

    }

    protected final void handlePointer(int x, int y) {
        // Every region except the back corner sends the fire code. This band spans the full width
        // from the bottom margin to the back image's top, and it is empty unless the back image is
        // shorter than edgeMargin.
        if (x > 0 && x < screenWidth && y > screenHeight - MenuCanvas.edgeMargin && y < screenHeight - GameCanvas2.backImage.getHeight()) {
            handleKey(-5);
        } else if (x > 0 && x < (screenWidth - GameCanvas2.backImage.getWidth())
                && y > screenHeight - MenuCanvas.edgeMargin && y < screenHeight) {
            handleKey(-5);
        } else if (y >= screenHeight - MenuCanvas.edgeMargin - (font.getHeight() + 5)
                && y < screenHeight - MenuCanvas.edgeMargin) {
            // Privacy-text row at any x. It is tested before the back corner, so where this row
            // overlaps the back image a tap fires instead of going back.
            handleKey(-5);
        } else if (x > 0 && x < screenWidth && y > 0 && y < MenuCanvas.edgeMargin) {
            handleKey(-5);
        } else if (x > (screenWidth - GameCanvas2.backImage.getWidth()) && y > (screenHeight - GameCanvas2.backImage.getHeight())) {
            // A tap on the back image returns to the menu.
            owner.currentState = owner.menuState;
        }
    }
}
