/*
 * Draws a fixed disclaimer paragraph wrapped to the screen width, under the shared back image and
 * ad-banner underlines, and maps keys and taps to a menu return or an ad platformRequest. Screens
 * under 240 pixels tall show the text in a clipped band that moves up five pixels per paint and
 * restarts from the band's bottom; taller screens draw it still. There is no focus: fire opens the
 * ad URL whenever ApplicationMidlet.isAdOn is the string "true".
 */
package unnamed;

import Midlet.ApplicationMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DisclaimerScreen {

    /**class Variable declaration start*/
    private MenuCanvas owner;
    int screenHeight;
    int screenWidth;
    private int lineIndex;
    private int textY;
    private String disclaimerText = "This app is for entertainment "
            + "purposes only, and as such, they come with no"
            + " guarantee of accuracy or usability of the"
            + " information and advice contained within.";
    private String[] lines;
    private int scrollOffset = 0;
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**class Variable declaration end*/

    public DisclaimerScreen(MenuCanvas canvas) {
        owner = canvas;
        screenHeight = owner.getHeight();
        screenWidth = owner.getWidth();
        // The first paint puts the text top at frameMargin, edgeMargin above the clip's top, so
        // the first lines start partly hidden.
        scrollOffset = MenuCanvas.edgeMargin;
    }

    final void paintDisclaimer(Graphics g) {

        // Re-read on each paint so wrapping, the small-screen test and pointer hit tests follow
        // size changes.
        screenHeight = owner.getHeight();
        screenWidth = owner.getWidth();
        g.setColor(255, 255, 255);

        //Draw back menu option
        g.drawImage(GameCanvas2.backImage,
                screenWidth - GameCanvas2.backImage.getWidth(),
                screenHeight - GameCanvas2.backImage.getHeight(),
                Graphics.LEFT | Graphics.TOP);

        // In order to actually paint text we need to split each lines
        // when it reach maximum widht of screen.
        lines = HelpScreen.wrapText(disclaimerText, font, screenWidth);
        if (screenHeight < 240) {
            // on small screens the text scrolls up by scrollOffset inside the clip area
            textY = MenuCanvas.edgeMargin + MenuCanvas.frameMargin - scrollOffset;
            for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                g.setFont(font);
                // The clip is the band between the top and bottom margins, each edgeMargin +
                // frameMargin. It is reset to the whole screen after the loop so the underlines
                // drawn next are not cut.
                g.setClip(0, MenuCanvas.edgeMargin + MenuCanvas.frameMargin,
                        screenWidth,
                        screenHeight - (2 * (MenuCanvas.edgeMargin + MenuCanvas.frameMargin)));
                g.drawString(lines[lineIndex], 2, (textY),
                        0);
                textY = textY + (font.getHeight());
            }

            // After the loop textY is already the bottom of the last line. While the text reaches
            // past the limit, the offset grows by 5 so it moves up on the next paint.
            if (textY + font.getHeight() > (screenHeight - MenuCanvas.edgeMargin + MenuCanvas.frameMargin)) {
                scrollOffset += 5;
            }
            // Once the last line is at or above the bottom limit, the offset goes negative so the
            // text comes back in from below the clip.
            if (textY + font.getHeight() <= (screenHeight - MenuCanvas.edgeMargin + MenuCanvas.frameMargin)) {
                // Minus the band height starts the first line at the band's bottom. Say
                // screenHeight is 220, edgeMargin 30 and frameMargin 5: the band is 150 pixels,
                // the offset becomes -150, and the first line lands at 35 + 150 = 185.
                scrollOffset = -screenHeight + (2 * (MenuCanvas.edgeMargin + MenuCanvas.frameMargin));
            }
            g.setClip(0,
                    0,
                    screenWidth, screenHeight);
        } else {
            textY = MenuCanvas.edgeMargin + MenuCanvas.frameMargin;
            for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                g.setFont(font);
                g.drawString(lines[lineIndex], 2, (textY),
                        0);
                textY = textY + (font.getHeight());
            }
        }

        //Underline the ad banners
        try {
            // Unlike the about page, both underlines are drawn on their own whenever adImage
            // exists and the matching arrowVisible flag is set.
            if (MenuCanvas.adImage != null && owner.arrowVisible[0]) {
                g.setColor(255, 255, 0);
                g.fillRect((screenWidth - MenuCanvas.adImage.getWidth()) / 2,
                        MenuCanvas.edgeMargin,
                        MenuCanvas.adImage.getWidth(),
                        2);

            }
            if (MenuCanvas.adImage != null && owner.arrowVisible[1]) {
                g.setColor(255, 255, 0);
                g.fillRect((screenWidth - MenuCanvas.adImage.getWidth()) / 2,
                        screenHeight - (MenuCanvas.edgeMargin + 2),
                        MenuCanvas.adImage.getWidth(),
                        2);
            }

        } catch (Exception ex) {
        }

    }

    protected final void handleKey(int keyCode) {

        switch (keyCode) {
            // Only codes -7 and -5 act; -1, -2, -6 and any other code do nothing.
            case -1: {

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

                // The flag is compared as a string, so only exactly "true" sends the ad request.
                if (ApplicationMidlet.isAdOn.equals("true")) {
                    try {
                        owner.midlet.platformRequest(MenuCanvas.adUrl);
                    } catch (Exception me) {
                        System.out.println("Add");
                    }
                }


                break;
            }
            case -2: {
                break;
            }

        }

    }

    protected final void handlePointer(int x, int y) {
        // These are the same bottom and top regions as on the about screen, all sending fire and
        // so the ad request. The first band exists only when the back image is shorter than
        // edgeMargin.
        if (x > 0 && x < screenWidth && y > screenHeight - MenuCanvas.edgeMargin && y < screenHeight - GameCanvas2.backImage.getHeight()) {
            handleKey(-5);
        } else if (x > 0 && x < (screenWidth - GameCanvas2.backImage.getWidth())
                && y > screenHeight - MenuCanvas.edgeMargin && y < screenHeight) {
            handleKey(-5);
        } else if (x > 0 && x < screenWidth && y > 0 && y < MenuCanvas.edgeMargin) {
            handleKey(-5);
        } else if (x > (screenWidth - GameCanvas2.backImage.getWidth()) && y > (screenHeight - GameCanvas2.backImage.getHeight())) {
            // A tap on the back corner returns to the menu.
            owner.currentState = owner.menuState;
        }
    }
}
