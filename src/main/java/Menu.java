/*
 * Builds a vertical list of text options, tracks the selected one and draws it in one of two
 * looks. setOptions sizes the box from the widest string in GameCanvas.smallFont and resets the
 * cursor. handleKeys moves the selection and the scroll window, and paint reads selected,
 * cursorRow and firstVisible to draw. Style 0 centres on screen and draws every option over
 * menuImage; other styles draw a framed window of visibleRows rows with a scrollbar, a pulsing
 * highlight and greyed options that need a higher level. highlightShade and highlightStep are
 * static, so every menu shares one pulse.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
  /**
   * Only style 0 makes the constructor call setOptions and centre the box; for other styles
   * options, sizes and menuX/menuY stay unset until setOptions is called and the position is
   * assigned.
   */
  public int style;
  public String title;
  public String[] options;
  public int[] optionIds;
  /**
   * After each key step, selected equals firstVisible + cursorRow whenever selected is at least
   * cursorRow, which keeps the highlighted row and the drawn window in step.
   */
  public int selected;

  public int cursorRow;
  public int maxRows;
  /**
   * visibleRows is the smaller of maxRows and the option count, and bounds both cursorRow and the
   * rows paint draws.
   */
  public int visibleRows;
  public int firstVisible;

  public int menuX;
  public int menuY;
  public int width;
  public int height;
  /**
   * The pulse starts at 50 with a step of 0; the first paint sees 50 and sets the step to 64, so
   * the shade runs 50, 114, 178, 242, then clamps to 255 and falls by 64 back to 50.
   */
  public static int  highlightShade = 50;
  public static int  highlightStep;
  public int playerLevel; //测试此选择在针对level限制的情况
  /**
   * When non-null, indexed like options; paint greys an option whose entry exceeds playerLevel,
   * while handleKeys still lets it be selected.
   */
  public int[] requiredLevels;
  public static final Image menuImage = GameCanvas.loadImage("/menu.png");

  public Menu(String title, String[] options, int style) {
    this.title = title;
    this.style = style;
    if (this.style == 0) {
      if (this.title == null) {
        // Two spare rows without a title and three with one, so 4 options with a title give
        // maxRows 7.
        setOptions(options, null, options.length + 2);
      }
      else { //带标题
        setOptions(options, null, options.length + 3);
      }
      this.menuX = (GameCanvas.screenWidth - width) / 2;
      this.menuY = (GameCanvas.screenHeight - height) / 2;
    }

  }

  public void setOptions(String[] options, int[] optionIds, int maxRows) {
    this.options = options;
    this.optionIds = optionIds;
    this.maxRows = maxRows ;
    // The width starts at 20 only without a title; with one, the title width replaces it even if
    // narrower, and any wider option raises it. A widest string of 60 gives width 74.
    int num = 20;
    if (this.title != null) {
      num = GameCanvas.smallFont.stringWidth(this.title);
    }
    if (options != null) {
      for (int index = 0; index < options.length; index++) {
        int testWidth = GameCanvas.smallFont.stringWidth(options[index].
            toString());
        if (testWidth > num) {
          num = testWidth;
        }
      }
    }
    this.width = num + 14;
    height = (GameCanvas.fontHeight+2) * maxRows;

    if (options != null) {
      // With 10 options and maxRows 6, six rows show and the rest scroll; with no options the full
      // maxRows is kept.
      this.visibleRows = maxRows < options.length ? maxRows : options.length;
    }
    else {
      this.visibleRows = maxRows;
    }
    cursorRow = 0;
    selected = 0;
    firstVisible = 0;
  }

  public void handleKeys() {
    // Returns early on an empty list, which keeps the wrap to options.length - 1 from going
    // negative.
    if (options == null || options.length == 0) {
    	return;
    }
    if (GameCanvas.isKeyHeld(4)) {
      selected--;
      cursorRow--;
      if (cursorRow < 0) {
        cursorRow = 0;
      }
      // Wrapping from the first option jumps to the last and puts the cursor on the bottom row:
      // with 8 options and 5 rows, selected 7, cursorRow 4, firstVisible 3.
      if (selected < 0) {
        selected = options.length - 1;
        cursorRow = visibleRows - 1;
      }
      if (selected >= cursorRow) {
        firstVisible = selected - cursorRow;
      }
      GameCanvas.sfxPlayer.play("/menu.wav", "audio/x-wav", 1);
    }
    // Both key checks run in one call, so holding both moves up and then down again.
    if (GameCanvas.isKeyHeld(256)) {
      selected++;
      cursorRow++;
      if (cursorRow > visibleRows - 1) {
        cursorRow = visibleRows - 1;
      }
      if (selected > options.length - 1) {
        selected = 0;
        cursorRow = 0;
      }
      // Moving down from selected 4 on the bottom of 5 rows gives selected 5, cursorRow clamped to
      // 4, and firstVisible 1.
      if (selected >= cursorRow) {
        firstVisible = selected - cursorRow;
      }
      GameCanvas.sfxPlayer.play("/menu.wav", "audio/x-wav", 1);
    }
  }

  public void paint(Graphics g) {
    int fh=GameCanvas.fontHeight;
    
    if (style == 0) {
    	int paintX=this.menuX+this.width/2;
    	int paintY=this.menuY+5;
    	
      if (title != null) {
        g.setColor(255);
        // Draws the title at offsets -1 to 1 around its spot to make an outline, then redraws it
        // on top in a second colour; anchor 17 is HCENTER plus TOP.
        for (int i = -1; i < 2; i++) {
          g.drawString(title, paintX + i, paintY,17);
          g.drawString(title, paintX, paintY + i,17);
          g.drawString(title, paintX + i, paintY + i,17);
        }
        	g.setColor(16777215);
        	g.drawString(title, paintX, paintY,17);
        
        	paintY=paintY+20;
      }
      
    	g.setColor(69, 35, 10);
    	// Style 0 ignores visibleRows and firstVisible, placing every option 22 pixels apart; the
    	// selected one is then redrawn in another colour.
    	for (int i = 0; i < options.length; i++) {
    		g.drawImage(menuImage, paintX, paintY + 22 * i+5 ,17);
    		g.drawString(options[i], paintX, paintY + 22 * i+7,17);
    	}
    	g.setColor(251, 181, 111);
    	g.drawString(options[selected], this.menuX+this.width/2, paintY + 22 * selected+7,17);
    }
    else {
    	GameCanvas.drawBeveledBox(g, this.menuX, this.menuY, this.width+5, this.height,
    			10066363, 2237013);
      // An empty list shows a placeholder and returns before the scrollbar maths divides by the
      // count.
      if (options == null || options.length == 0) {
        g.drawString("－－", menuX + width / 2+1, menuY + 5,17);
        return;
      }
    	g.setColor(10066363);////侧边滚动条
    	g.drawRect(menuX + width-1, menuY + 2, 3, height - 4);
    	// The thumb splits the track of height - 4 by visibleRows, or by the option count when the
    	// list is longer than maxRows. With height 100, 10 options and maxRows 6, selected 3 fills
    	// pixels 28 to 38.
    	int scrollStart = (height - 4) * selected / visibleRows;
    	int scrollEnd = (height - 4) * (selected + 1) / visibleRows;
    	if (maxRows < options.length) {
    		scrollStart = (height - 4) * selected / options.length;
    		scrollEnd = (height - 4) * (selected + 1) / options.length;
    	}
    	g.setColor( -1600546356);///侧边滚动条
    	g.fillRect(menuX + width-1, menuY + 2 + scrollStart,
                3, scrollEnd - scrollStart);
      
      int paintX=this.menuX+this.width/2;
      int paintY=this.menuY+5;
      
    	// Only the window from firstVisible is drawn, each row placed by its offset from the top
    	// row.
    	for (int i = this.firstVisible; i < this.firstVisible + this.visibleRows;
    			++i) {
    		if (this.requiredLevels != null && this.requiredLevels[i] > this.playerLevel) {
    			g.setColor(11184810);
    		}
    		else {
    			g.setColor(12303291);
    		}
    		g.drawString(options[i].toString(), paintX, paintY + fh * (i -this.firstVisible),17);
    	}
      g.setColor(-1600546356);////高亮背景
      g.fillRoundRect(this.menuX+2, paintY-1 + fh * cursorRow, this.width-4, fh, 4, 4);
      // Advances the shared pulse once per paint and bounces it between 50 and 255.
      Menu.highlightShade += highlightStep;
			if (highlightShade <= 50) {
				highlightShade = 50;
				highlightStep = 64;
			}
			else if (highlightShade >= 255) {
				highlightShade = 255;
				highlightStep = -64;
			}
      g.setColor(highlightShade, highlightShade, highlightShade);
      g.drawRoundRect(this.menuX+2, paintY-1 + fh * cursorRow, this.width-4, fh, 4, 4);

      // The selected text gets a black copy one pixel down and right as a shadow, then is drawn in
      // white, or grey if its level requirement is not met.
      g.setColor(0);
      g.drawString(options[this.selected], paintX+1, paintY + fh * cursorRow+1,17);
      if (this.requiredLevels != null && this.requiredLevels[this.selected] > this.playerLevel) {
			g.setColor(11184810);
		}
		else {
			g.setColor(16777215);
		}
      g.drawString(options[this.selected].toString(), this.menuX+this.width/2,paintY + fh * cursorRow,17);

    }
  }


}
