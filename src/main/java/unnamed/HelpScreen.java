/*
 * Draws a word-wrapped block of help text for the menu canvas and handles key and touch input
 * while that screen is active. paintHelp reads the canvas size again on every paint and wraps the
 * text with wrapText. On screens shorter than 240 pixels it draws the text inside a clipped band
 * with a scroll offset that changes on each paint; on taller screens it draws the text without
 * scrolling. It then draws the back image in the bottom-right corner and, when ads are on, yellow
 * bars beside the visible ad slots. handleKey and handlePointer only change the owning canvas's
 * currentState or ask it to open the ad link, and the canvas repaints afterwards.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen
{
    /**
     * Owning canvas: it supplies the screen size, the ad-slot flags and the currentState field
     * that the input handlers switch.
     */
    private MenuCanvas canvas;
    /**
     * MenuCanvas.sizeChanged writes these directly, but paintHelp reads the canvas size again
     * before using them.
     */
    int screenHeight;
    int screenWidth;
    /**
     * Drawing cursors used only during paintHelp and reset on each paint.
     */
    private int textY;
    private int lineIndex;
    // Scroll offset of the help text on small screens
    private int scrollOffset = 0;
    // '!' marks a forced line break
    private String helpText = "How to use application : !1. Select play to begi n. ! 2. Press speed and break or press left and right key to control the car . ";
    /**
     * Rebuilt on every paint, so a width change after rotation is picked up without any extra
     * call.
     */
    private String[] lines;
    private Font font;

    public HelpScreen(MenuCanvas menuCanvas)
    {
        // The same font measures words in wrapText and draws them, so the wrapped lines fit the
        // width they were measured against.
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.canvas = menuCanvas;
        this.screenHeight = this.canvas.getHeight();
        this.screenWidth = this.canvas.getWidth();
    }

    final void paintHelp(Graphics graphics)
    {
        this.screenHeight = this.canvas.getHeight();
        this.screenWidth = this.canvas.getWidth();
        graphics.setColor(255, 255, 255);
        this.lines = wrapText(this.helpText, this.font, this.screenWidth);
        if (this.screenHeight < 240)
        {
            // The first line starts below the top ad band plus the frame margin. As scrollOffset
            // grows, all lines move up by the same amount.
            this.textY = MenuCanvas.edgeMargin + MenuCanvas.frameMargin - this.scrollOffset;
            this.lineIndex = 0;
            graphics.setFont(this.font);
            // The clip leaves out equal bands at the top and bottom, so scrolled lines disappear
            // under the ad areas. Example: edgeMargin 35 and frameMargin 5 give a clip from y=40
            // with height screenHeight-80.
            graphics.setClip(0, MenuCanvas.edgeMargin + MenuCanvas.frameMargin,
                             this.screenWidth,
                             this.screenHeight - 2 * (MenuCanvas.edgeMargin + MenuCanvas.frameMargin));
            while (this.lineIndex < this.lines.length)
            {
                graphics.drawString(this.lines[this.lineIndex], 2, this.textY, 0);
                this.textY += this.font.getHeight();
                this.lineIndex++;
            }
            // After the loop, textY is just below the last line. While one more line would still
            // reach past the top of the bottom ad image, the text moves up 5 pixels on the next
            // paint.
            if (this.textY + this.font.getHeight() > this.screenHeight - MenuCanvas.adImage.getHeight())
            {
                this.scrollOffset += 5;
            }
            // Once the text end has risen above that limit, the offset becomes negative and puts
            // the first line at screenHeight-(edgeMargin+frameMargin), the bottom edge of the
            // clip. The text then scrolls in again from below. Example: height 220 with margins
            // totalling 40 gives offset -140, so the first line is at y=180. When the two sides
            // are exactly equal, neither branch runs.
            if (this.textY + this.font.getHeight() < this.screenHeight - MenuCanvas.adImage.getHeight())
            {
                this.scrollOffset = -this.screenHeight + 2 * (MenuCanvas.edgeMargin + MenuCanvas.frameMargin);
            }
            // The clip is restored to the full screen so that the back image and highlight bars
            // drawn next are not cut off.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        else
        {
            this.textY = MenuCanvas.edgeMargin + MenuCanvas.frameMargin;
            this.lineIndex = 0;
            graphics.setFont(this.font);
            while (this.lineIndex < this.lines.length)
            {
                graphics.drawString(this.lines[this.lineIndex], 2, this.textY, 0);
                this.textY += this.font.getHeight();
                this.lineIndex++;
            }
        }
        // The back image is anchored by its top-left corner, which puts it flush in the
        // bottom-right corner. handlePointer tests the same rectangle.
        graphics.drawImage(GameCanvas2.backImage, this.screenWidth - GameCanvas2.backImage.getWidth(),
                           this.screenHeight - GameCanvas2.backImage.getHeight(),
                           Graphics.TOP | Graphics.LEFT);
        // Any exception while drawing the bars is ignored, and the paint still completes.
        if (ApplicationMidlet.isAdOn.equals("true"))
        {
            try
            {
                if (MenuCanvas.adImage != null && this.canvas.arrowVisible[0])
                {
                    graphics.setColor(255, 255, 0);
                    // Centred bar, the width of the ad image and 2 pixels tall, at y=edgeMargin
                    // just under the top ad slot. It matches the bar MenuCanvas.paintMenu draws
                    // for a selected ad slot.
                    graphics.fillRect((this.screenWidth - MenuCanvas.adImage.getWidth()) / 2,
                                      MenuCanvas.edgeMargin,
                                      MenuCanvas.adImage.getWidth(),
                                      2);
                }
                if (MenuCanvas.adImage != null && this.canvas.arrowVisible[1])
                {
                    graphics.setColor(255, 255, 0);
                    graphics.fillRect((this.screenWidth - MenuCanvas.adImage.getWidth()) / 2,
                                      this.screenHeight - (MenuCanvas.edgeMargin + 2),
                                      MenuCanvas.adImage.getWidth(),
                                      2);
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Only Back (-7) and Fire (-5) have an effect; the other listed codes do nothing. The caller
     * repaints after this returns.
     */
    protected final void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:                                     // -7: Back ( Right Soft Key)
                this.canvas.currentState = this.canvas.menuState;
                break;
        
            case -6:

                break;
        
            case -5:                                     // -5: Fire/Select
                if (ApplicationMidlet.isAdOn.equals("true"))
                {
                    this.canvas.openUrl();
                }
                break;
        
            case -2:                                     // -2: Down
                
                break;
        
            case -1:                                     // -1: Up
                
                break;
        }
    }

    /**
     * Regions are tested in order. The bottom ad strip is tested as two rectangles whose union
     * leaves out the back image's corner. The top strip above edgeMargin comes next, then the back
     * image itself. Comparisons are strict, so a tap at x=0 or exactly on a boundary matches none
     * of them.
     */
    protected final void handlePointer(int x, int y)
    {
        if(x>0&&x<this.screenWidth&&y>(this.screenHeight- MenuCanvas.edgeMargin)&& y<(this.screenHeight- GameCanvas2.backImage.getHeight())
                ||x>0&& x<(this.screenWidth- GameCanvas2.backImage.getWidth())&&y>(this.screenHeight-MenuCanvas.edgeMargin)&&y<this.screenHeight)
        {
            handleKey(-5);
        }
        else if (x >0&&x<this.screenWidth&&y>0&&y<MenuCanvas.edgeMargin)
        {
            handleKey(-5);
        }
        else if(x > (this.screenWidth - GameCanvas2.backImage.getWidth())&&y>(this.screenHeight- GameCanvas2.backImage.getHeight()))
        {
            this.canvas.currentState = this.canvas.menuState;
        }
    }

    /**
     * Splits text at single spaces and packs the words greedily into lines no wider than width, as
     * measured by font. When the character right after a word's following space is '!', the line
     * ends after that word and the '!' is skipped. Example: ": !1." puts ":" at the end of a line
     * and starts the next line with "1.". A word wider than width still gets its own line, because
     * an overflow only breaks a line that already has content. An empty text returns an empty
     * array.
     */
    public static String[] wrapText(String text, Font font, int width)
    {
        String next = "";
        String breakMark = "!";
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int fromIndex = 0;
        int toIndex;
        if ((toIndex = text.indexOf(' ', fromIndex)) == -1)
        {
            toIndex = text.length();
        }
        int wordWidth;
        String word;
        int totalWidth = 0;
        // The space width counts only between words, so the first word on a line is measured
        // alone.
        int spaceWidth = font.stringWidth(" ");
        while (toIndex != -1)
        {
            word = text.substring(fromIndex, toIndex);
            // Looks one character past the space for the '!' marker; there is none after the last
            // character.
            next = "";
            // This guard keeps the substring inside the string. The last character, and a space at
            // the very end, have no following character to test.
            if (toIndex < text.length() - 1)
            {
                next = text.substring(toIndex + 1, toIndex + 2);
            }
            next.trim();
            wordWidth = font.stringWidth(word);
            totalWidth += wordWidth;
            if (line.length() > 0)
            {
                totalWidth += spaceWidth;
            }
            // The line breaks when adding this word would overflow a line that already has words,
            // or when a forced break follows the word.
            if ((line.length() > 0 && totalWidth > width) ||
                breakMark.equalsIgnoreCase(next))
            {
                // On a forced break, the word closes the current line. On an overflow, it starts
                // the next line instead.
                if (breakMark.equalsIgnoreCase(next))
                {
                    line.append(word);
                }
                lines.addElement(line.toString());
                line.setLength(0);
                if (!breakMark.equalsIgnoreCase(next))
                {
                    line.append(word);
                }
                // The new line's width starts from this word alone. After a forced break the line
                // is empty and its width starts from 0.
                totalWidth = breakMark.equalsIgnoreCase(next) ? 0 : wordWidth;
            }
            else
            {
                if (line.length() > 0)
                {
                    line.append(' ');
                }
                line.append(word);
            }
            // The end of the text has been reached: the final word is placed and only the flush
            // below remains.
            if (toIndex == text.length())
            {
                break;
            }
            // Skips both the space and the '!'. In "! 2." the '!' is followed by a space, so the
            // next word is empty and leaves the new, empty line unchanged.
            if (breakMark.equalsIgnoreCase(next))
            {
                fromIndex = toIndex + 2;
            }
            else
            {
                fromIndex = toIndex + 1;
            }
            if ((toIndex = text.indexOf(' ', fromIndex)) == -1)
            {
                toIndex = text.length();
            }
        }
        // Emits the last, partly filled line, which no break has flushed.
        if (line.length() > 0)
        {
            lines.addElement(line.toString());
        }
        String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }
}
