/*
 * Shows text in a rounded box drawn with the small font. Text comes in through setText, which
 * wraps it and passes the lines to setLines. setLines sizes the box, and for style 1 it also
 * centres the box on screen. showTip places a box and its name tag near a point, so it depends on
 * the width and height that setLines has already set. draw paints the box, its lines, the tag and
 * a bobbing arrow once per frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bubble
{
    /**
     * Wrap width in pixels used by setText. The finished box is 6 pixels wider than its widest
     * line.
     */
    public int maxWidth = 96;
    public int x;
    public int y;
    public int width;
    public int height;
    public String[] lines;
    public String tip;
    public int tipY;
    public int tipWidth;
    public int lineCount;
    public int fillColor;
    public int borderColor;
    public int style;
    /**
     * Loaded once when the class initialises and shared by every bubble.
     */
    public static Image arrowImage = GameCanvas.loadImage("/ar.png");
    /**
     * Vertical lift of the arrow in pixels. draw steps it through 0 and 4.
     */
    public int arrowFrame;
    
    public Bubble(int style)
    {
        super();
        this.style = style;
        this.fillColor = -1325400065;
        this.borderColor = 0;
    }
    
    /**
     * Uses width and height from the last setLines, so setText or setLines must run first. The tag
     * goes above the point when there is room for the box, the tag and a 5 pixel gap. Otherwise it
     * goes 16 pixels below the point. The box always sits 3 pixels under the tag. Example: box
     * height 40, font height 12, y 100 is more than 57, so tipY is 43 and the box y is 58, which
     * ends the box at 98, just above the point.
     */
    public void showTip(final String text, final int x, final int y) {
        this.tipWidth = 6 + GameCanvas.smallFont.stringWidth(text);
        this.tip = text;
        final int height = GameCanvas.smallFont.getHeight();
        if (y > this.height + height + 5) {
            this.tipY = y - this.height - height - 5;
            this.y = this.tipY + height + 3;
        }
        else {
            this.tipY = y + 16;
            this.y = this.tipY + height + 3;
        }
        // Centres the box on x, then clamps it to the left edge and to one pixel inside the right
        // edge.
        this.x = x - this.width / 2;
        if (this.x < 0) {
            this.x = 0;
        }
        if (this.x + this.width > GameCanvas.screenWidth - 1) {
            this.x = GameCanvas.screenWidth - this.width - 1;
        }
    }
    
    /**
     * Keeps the given array as lines. Width is the widest line plus 6. Height is 3 plus (font
     * height + 1) per line: two lines at font height 12 give 3 + 13 * 2 = 29. An empty array gives
     * a 3 pixel tall box.
     */
    public void setLines(final String[] array) {
        this.lineCount = array.length;
        this.lines = array;
        int max = 0;
        for (int i = 0; i < this.lineCount; ++i) {
            final int stringWidth = GameCanvas.smallFont.stringWidth(array[i]);
            if (stringWidth > max) {
                max = stringWidth;
            }
        }
        this.width = 6 + max;
        this.height = 3 + (GameCanvas.smallFont.getHeight() + 1) * this.lineCount;
        if (this.style == 1) {
            this.x = (GameCanvas.screenWidth - this.width) / 2;
            this.y = (GameCanvas.screenHeight - this.height) / 2;
        }
    }
    
    /**
     * Wraps greedily by character, not by word, at maxWidth pixels. Each line holds at least one
     * character, so the text never needs more lines than it has characters.
     */
    public void setText(final String s) {
        this.lines = null;
        this.lineCount = 0;
        // Sized for the worst case of one character per line. It is trimmed to lineCount
        // afterwards.
        final String[] array = new String[s.length()];
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (i < s.length()) {
            sb.append(s.charAt(i));
            final int stringWidth = GameCanvas.smallFont.stringWidth(sb.toString());
            ++i;
            // the last character overflowed the line: push it back and break the line here
            if (stringWidth > this.maxWidth) {
                --i;
                sb.setLength(sb.length() - 1);
                array[this.lineCount] = sb.toString();
                sb = new StringBuffer();
                ++this.lineCount;
            }
            // Flushes the last partial line once every character has been placed.
            if (i == s.length() && sb.length() > 0) {
                array[this.lineCount] = sb.toString();
                ++this.lineCount;
            }
        }
        this.lines = new String[this.lineCount];
        for (int j = 0; j < this.lineCount; ++j) {
            this.lines[j] = array[j];
        }
        this.setLines(this.lines);
    }
    
    /**
     * Style 0 draws left-aligned lines, the tag and an arrow at the bottom-right corner. Any other
     * style centres each line on the screen's middle column and puts the arrow at the bottom
     * centre.
     */
    public void draw(final Graphics graphics) {
        graphics.setColor(this.fillColor);
        graphics.fillRoundRect(this.x, this.y, this.width, this.height, 10, 10);
        graphics.setColor(this.borderColor);
        graphics.drawRoundRect(this.x, this.y, this.width, this.height, 10, 10);
        final int lineHeight = GameCanvas.smallFont.getHeight() + 1;
        if (this.style == 0) {
            for (int i = 0; i < this.lineCount; ++i) {
                graphics.drawString(this.lines[i], this.x + 4, this.y + 2 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
            if (this.tip != null) {
                // The tag is one text line tall plus 2 pixels, and as wide as tipWidth from
                // showTip.
                final int tipHeight = lineHeight + 2;
                graphics.setColor(16777130);
                graphics.fillRoundRect(this.x, this.tipY, this.tipWidth, tipHeight, 6, 6);
                graphics.setColor(this.borderColor);
                graphics.drawRoundRect(this.x, this.tipY, this.tipWidth, tipHeight, 6, 6);
                graphics.drawString(this.tip, this.x + 4, this.tipY + 2, Graphics.TOP | Graphics.LEFT);
            }
            // The arrow's top edge sits at the box's bottom edge, raised by arrowFrame.
            graphics.drawImage(Bubble.arrowImage, this.x + this.width - Bubble.arrowImage.getWidth(), this.y + this.height - this.arrowFrame, Graphics.TOP | Graphics.LEFT);
        }
        else {
            for (int j = 0; j < this.lineCount; ++j) {
                graphics.drawString(this.lines[j], GameCanvas.screenWidth >> 1, this.y + 2 + lineHeight * j, Graphics.TOP | Graphics.HCENTER);
            }
            graphics.drawImage(Bubble.arrowImage, this.x + (this.width - Bubble.arrowImage.getWidth()) / 2, this.y + this.height - this.arrowFrame, Graphics.TOP | Graphics.LEFT);
        }
        // Steps between 0 and 4 on each call, so the arrow bobs 4 pixels every other frame.
        this.arrowFrame += 4;
        if (this.arrowFrame == 8) {
            this.arrowFrame = 0;
        }
    }
}
