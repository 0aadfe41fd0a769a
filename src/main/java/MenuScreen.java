/*
 * Runs a menu screen with three layouts: a vertical stack of labels with a submenu that slides
 * open under the chosen label, a grid of cells with a description panel, and centred plain lists.
 * update advances the open or close animation, or polls keys and passes them to handleInput.
 * handleInput filters keys per screen, hands the rest to the SequencePlayer base, and passes the
 * resulting flags to dispatch. dispatch rebuilds layout, keeps the cursor visible, goes back a
 * level or runs the selected entry. seekRow switches screens and, when the row has entries, lays
 * them out through dispatch; reload prepares the entry tables first. paint draws from the state
 * these methods leave behind.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends SequencePlayer
{
	/**
	 * Set only when the entry coded 204 is confirmed on screen 200.
	 */
	public boolean exiting = false;
	
	private static int noteHeight = 0;
	/**
	 * True during the stage in which label rows change between full and half height: before the
	 * slide when opening, after it when closing.
	 */
	private boolean resizing = false;
	/**
	 * True when the labels plus the open submenu would need more than 320 pixels. Labels are then
	 * drawn at itemSpan height and the submenu's entry count is cut to fit. The value is mirrored
	 * into app.scrollable.
	 */
	private boolean overflowing = false;
	private int textX = 0;
	private int textY = 0;
	/**
	 * Height in pixels of the gap opened under the chosen label, where the submenu is drawn.
	 */
	private int scrollOffset = 0;
	private boolean animating = false;
	/**
	 * 1 opens the submenu, -1 closes it, and 0 ends the animation on the next update.
	 */
	private int scrollDirection = 1;
	/**
	 * 1 while the label stack has focus, 0 while a submenu is open and its entries take keys. The
	 * submenu cursor is drawn only in phase 0.
	 */
	private int phase = 1;
	private Object[] labels;
	/**
	 * Texts of the current row's entries, indexed through extraAt.
	 */
	private Object[] texts;
	private int boxX;
	private int boxWidth;
	/**
	 * True for codes 204 and 303, whose note spans the full 240-pixel width instead of the box to
	 * the right of the icon.
	 */
	private boolean wideNote;
	private int screenId;
	private int visibleCount;
	/**
	 * Sum of frameDelta since the current animation stage began. It is reset to 0 at every stage
	 * change.
	 */
	private int animTime;
	/**
	 * Label row height used while overflowing: the full row height, or half of it.
	 */
	private int itemSpan;
	private EntryRow popupBox;
	/**
	 * Title box above list screens, built from the text id in field 3 of the current table row. It
	 * is null when that id is -1.
	 */
	private EntryRow headerBox;
	/**
	 * True on screens 200, 300, 500, 800 and 1600, which draw the popup note and hide the app
	 * header.
	 */
	private boolean showPopup = false;
	private int listX = 0;
	private int listWidth = 0;
	private boolean showIcon = true;
	
	/**
	 * Each listed mode loads a resource pair with one shared id into slots 1 and 0, then resets
	 * the index. Mode 3 also resets the app, opens a second pack and loads the menu icon whose
	 * height sizes the popup area. Any other mode value loads nothing here.
	 */
	public MenuScreen(AppMain app, int mode)
	{
		this.app = app;
		this.mode = mode;
		this.app.openPack(46);
		
		switch(this.mode)
		{
			case 0:
				this.load(1, 957, 0);
				this.load(0, 957, 21);
				this.resetIndex();
				break;
			case 1:				
				this.load(1, 958, 0);
				this.load(0, 958, 21);
				this.resetIndex();
				break;
			case 3:
				this.app.reset(); 
				this.app.openPack(20);
				this.app.menuIconId = this.app.loadImage(727, -1, 1, false);
				this.load(1, 956, 0);
				this.load(0, 956, 261);
				this.resetIndex();							
				break;
			case 4:
				this.load(1, 959, 0);
				this.load(0, 959, 21);
				this.resetIndex();			
				break;
			default:
				break;
		}
		
		app.resume();
		app.refresh();
		AppMain.clearCaches();		
	}
	
	public final void update()
	{
		// slide the submenu open or closed
		if(this.animating)
		{
			this.animTime += AppMain.frameDelta;
			int var1 = this.app.itemSkin.dimension(2);
			// var1 is the full label row height. var2 is the total height of the labels, the open
			// entries, the spacing and the menu icon. var3 is the final scroll offset. Example:
			// with rows of 40 and 6 entries of 20, var3 is 6 × 20 + 20 = 140.
			int var2 = this.labels.length * var1 + this.valueAt(this.currentAction()) * this.app.itemFont.lineHeight + (var1 - this.app.itemSkin.dimension(0)) + this.app.measure(this.app.menuIconId, -1, 0, 1);
			this.selectionIndex = this.valueAt(this.currentAction());
			int var3 = this.selectionIndex * this.app.itemFont.lineHeight + (var1 >> 1);
			// The height test is repeated every frame, so the overflow mode always follows the
			// current entry count.
			this.overflowing = (this.app.scrollable = var2 > 320);
			
			if(this.overflowing)
			{
				int var5 = 0;
				
				// The first pass, with var5 at 0, only switches to the reduced label spacing of
				// var1 minus itemSkin.dimension(0). Each later pass drops one more entry until the
				// stack fits within 320.
				while(var2 > 320)
				{
					this.selectionIndex = this.valueAt(this.currentAction()) - var5;
					var2 = this.labels.length * (var1 - this.app.itemSkin.dimension(0)) + this.selectionIndex * this.app.itemFont.lineHeight + var1 + this.app.measure(this.app.menuIconId, -1, 0, 1);
					++var5;
				}
				
				// When overflowing, the end offset adds a full row instead of half a row, and the
				// labels start at half height.
				var3 = this.selectionIndex * this.app.itemFont.lineHeight + var1;
				this.itemSpan = var1 >> 1;
			}
			else
			{
				// Without overflow there is no resize stage, so opening goes straight to the
				// slide.
				this.resizing = false;
				this.itemSpan = var1;
			}
			
			// The offset reaches its end value var3 when animTime reaches 600, and the label span
			// changes by a full row at 300.
			int var4 = var3 * this.animTime / 600; 
			int var8 = var1 * this.animTime / 300; 
			
			switch(this.scrollDirection)
			{				 
				// Closing runs in reverse order: the slide first, then, only when overflowing, the
				// labels grow back to full height.
				case -1:
					if(this.resizing)
					{			
						this.itemSpan = (var1 >> 1) + var8;
						
						// Once the span passes full height, the animation ends with labels back at
						// full size and scrolling turned off.
						if(this.itemSpan > var1)
						{
							this.animTime = 0;
							this.app.scrollable = this.overflowing = false;
							this.animating = false;
							this.itemSpan = var1;
						}
						return;
					}
					
					this.scrollOffset = var3 - var4;
					
					// At zero the submenu is shut. Timing restarts for the resize stage, and flag
					// 16 makes dispatch return to the previous level. Animation continues only
					// when app.scrollable is set, because only the overflow layout has labels to
					// grow back.
					if(this.scrollOffset <= 0)
					{
						this.animTime = 0;
						this.resizing = true;	
						this.scrollOffset = 0;
						if(!this.app.scrollable)
							this.animating = false;
						
						this.dispatch(16, -1, -1);
					}
					return;
				case 0:
					break;					 
				// Opening. The labels first shrink from full to half height; this stage only runs
				// when overflowing, because the else branch above clears resizing. The offset then
				// grows until it is clamped at var3.
				case 1:
					if(this.resizing)
					{
						this.itemSpan = var1 - var8;

						if(this.itemSpan < (var1 >> 1))
						{
							this.animTime = 0;
							this.resizing = false;
						}
						return;
					}
					
					this.scrollOffset = var4;
					
					// Example: with var3 at 140, var4 passes 140 only once animTime exceeds 600.
					// The offset is then clamped and the break falls through to end the animation.
					if(var4 > var3)
					{
						this.animTime = 0;
						this.scrollOffset = var3;
						break;
					}
					return;
				default:
					return;
			}
			
			this.animating = false;
			return;
		}
		else
		if(this.app.isBusy())
			this.handleInput(AppMain.heldKey);
		else
		{
			// While the app is not busy, a polled key is acted on only after idleTicks passes 400.
			// idleTicks sums frameDelta over consecutive frames with a key down and restarts
			// afterwards. Example: with frameDelta 50, a held key is handled on every ninth frame,
			// and releasing it resets the count.
			AppMain.keyPressed = BarRenderer.pollKey(this.app, (byte)1);
			
			if(AppMain.keyPressed != 0) {
				AppMain.idleTicks += AppMain.frameDelta;
				
				if(AppMain.idleTicks > 400) {
					this.handleInput(AppMain.keyPressed);
				} else
					return;
			}				
			
			AppMain.idleTicks = 0;
		}
	}
	
	/**
	 * Returning early swallows a key. Keys that fall through reach the base class, whose flags,
	 * key code and extra value then go to dispatch.
	 */
	public final void handleInput(int keys)
	{
		int var2;
		switch(this.screenId)
		{
			case 0:
				// On screen 0, key mask 0x2050 saves the cursor and commits before switching to
				// state 4. The key still reaches the base handler afterwards.
				if((keys & 0x2050) != 0) {
					AppMain.savedCursor = (byte)this.cursorIndex;
					this.app.commit();
					this.app.go((byte)4);
				}
				break;
			case 200:
				if((keys & 0x2050) != 0)
				switch(this.currentCode())
				{
					// Code 204 returns without calling the base handler, so no dispatch follows.
					case 204:	
						this.exiting = true;
						Settings.active = false;
						this.app.refreshCanvas();
						Settings.store.put(0, null);
						return;
					default:
						break;
				}
			
				// In phase 1 the same mask opens the submenu, starting with the resize stage, and
				// the key is still passed to the base handler.
				if(this.phase == 1 && (keys & 0x2050) != 0)
				{
					this.phase = 0;
					this.animTime = 0;
					this.animating = true;
					this.scrollDirection = 1;
					this.resizing = true;
				}
				break;
			case 300:
			case 500:
			case 800:
			case 1600:
				// While a submenu is open, mask 0x1000a0 starts the closing slide and is
				// swallowed. The level change itself happens in update when the slide reaches
				// zero.
				if(this.phase == 0)
				{
					if((keys & 0x1000a0) != 0)
					{
						this.phase = 1;
						this.animTime = 0;
						this.animating = true;
						this.scrollDirection = -1;
						return;
					}
					
					// Confirming an entry that paint greys out is swallowed: 301 when itemCount is
					// 3, 300 when slotState(2) is 1, and 303 while 415 is locked.
					if((keys & 0x2050) != 0)
					{
						var2 = this.currentCode();
						
						switch(var2)
						{
							case 301:
								if(this.app.itemCount() == 3)
									return;
								break;
							case 300:
								if(this.app.slotState(2) == 1)
									return;
								break;
							case 303:
								if(!this.app.isUnlocked(415))
									return;
								break;
							default:
								break;
						}
					}
				}
				break;
			case 1000:
			case 1100:
			case 1200:
			case 1400:
			case 1500:
				if((keys & 0x1000a0) != 0)
					return;
				break;
			case 400:
				var2 = this.currentCode();
				
				// On the grid, confirming a locked cell is swallowed. An unlocked cell stores its
				// code in AppMain.selectedId before the base handler runs.
				if((keys & 0x2050) != 0)
				{
					if(this.app.isUnlocked(var2))
						AppMain.selectedId = var2;
					else return;
				}
				break;
			case 600:
				// Screens 600 and 1700 drop mask 0x10403 under the same tests paint uses to grey
				// their second visible row.
				if((keys & 0x10403) != 0 && this.app.isEnabled(AppMain.selectedId))
					return;					
				break;
			case 1700:
				if((keys & 0x10403) != 0 && !this.app.recordChanged)
					return;
				break;
			default:
				break;
		}
		super.handleInput(keys);
			
		// The flag bits mean 2 rebuild, 4 scroll and hint, 16 back, and 1 run. dispatch tests them
		// in that order.
		if(this.flags != 0)
			this.dispatch(this.flags, this.keyCode, this.extraFlags);
	}
	
	/**
	 * var1 is the flag set, var2 the screen id used for layout, and var3 the entry code. Bit 2
	 * runs before bit 4 because the visibility check uses the selectionIndex that bit 2 computes.
	 */
	private void dispatch(int var1, int var2, int var3)
	{
		// rebuild the entry texts and the layout
		if((var1 & 0x2) != 0)
		{
			this.texts = this.argsAt(this.currentRow);
			
			if(this.mode == 3)
				this.labels = this.argsAt(0);
				
			switch(var2)
			{
				case 0:
				case 100:
				case 600:
				case 700:
				case 900:
				case 1000:
				case 1100:
				case 1200:
				case 1300:
				case 1400:
				case 1500:
				case 1700:
				case 1800:
					// The visible line count is the panel height left after two arrow icons and
					// the header, divided by the line height. textY then centres the block
					// together with its header. Example: height 280, arrows 10, header 40 and
					// lines of 20 give 11 lines. If all 11 are shown, textY is panelY + (280 − 220
					// + 40) / 2 = panelY + 50.
					this.visibleCount = (this.app.panelHeight - (AppMain.arrowIcons.dims[3] << 1) - (this.headerBox == null ? 0 : this.headerBox.measure())) / this.app.textFont.lineHeight;
					this.selectionIndex = this.countBefore(this.visibleCount);
					this.textY = this.app.panelY + (this.app.panelHeight - this.selectionIndex * this.app.textFont.lineHeight + (this.headerBox == null ? 0 : this.headerBox.measure())>> 1);
					
					if(this.headerBox != null)
					this.headerBox.setOffset(this.textY - this.headerBox.measure() - AppMain.arrowIcons.dims[3]);
				break;
				case 300:
				case 500:
				case 800:
				case 1600:
					// Submenu screens show as many entries as valueAt gives for that screen. Text
					// starts after the body font margin, the selection icon and 12 pixels.
					this.selectionIndex = this.valueAt(var2);
					this.textX = AppMain.bodyFont.partWidth(0) + this.app.measure(this.app.selectedIconId, -1, 0, 0)+ 12;
					break;
				case 400:
				{
					int[] var4 = this.app.listSkin.dims;
					// pageStep is the column count and flagsA the row count, both measured with
					// the cell size dims[2]. The row count also leaves room for the note panel and
					// three arrow heights. Example: a 240-wide panel with 48-pixel cells gives 5
					// columns with no slack, so textX equals panelX.
					this.pageStep = this.app.panelWidth / var4[2];
					
					this.flagsA = (this.app.panelHeight - MenuScreen.noteHeight - (3 * AppMain.arrowIcons.dims[3])) / var4[2];
					this.textX = this.app.panelX + (this.app.panelWidth - this.pageStep * var4[2] >> 1);
					this.textY = this.app.panelY + (this.app.panelHeight - MenuScreen.noteHeight - this.flagsA * var4[2] >> 1);
					this.selectionIndex = this.countBefore(this.pageStep * this.flagsA);
				}
				break;
				default:
					break;
			}
		}
		
		// keep the cursor visible and refresh the hint box
		if((var1 & 4) != 0)
		{
			// currentType is the first visible index and selectionIndex the visible count. The
			// grid moves by whole rows of pageStep cells, while lists move just enough to keep the
			// cursor at the edge.
			if(this.cursorIndex >= this.currentType + this.selectionIndex)
			{
				// Example: with currentType 0 and 5 visible, moving the cursor to 5 makes a list
				// start at 1 and a grid start at pageStep.
				if(var2 == 400)
					this.currentType += this.pageStep;
				else
				this.currentType = this.cursorIndex - this.selectionIndex + 1;
			}
			else
			if(this.cursorIndex < this.currentType)
			{
				if(var2 == 400)
					this.currentType -= this.pageStep;
				else
				this.currentType = this.cursorIndex;
			}
			
			// Each entry code maps to a text id. Codes not listed leave var7 at 0, and then
			// popupBox keeps whatever it already held.
			if(this.showPopup)
			{
				int var7;
				String var17 = "";
				var7 = 0;
				this.wideNote = false;
				
				switch(var3)
				{
					case 500:
						var7 = 82;
						break;
					case 501:
						var7 = 83;
						break;
					case 502:
						var7 = 91;
						break;
					case 302:
						var7 = 87;
						break;
					case 304:
						var7 = 348;
						break;
					case 200:
						var7 = 86;
						break;
					case 201:
						var7 = 92;
						break;
					case 202:
						var7 = 81;
						break;
					case 203:
						var7 = 90;
						break;
					case 204:
						var7 = 335;
						this.wideNote = true;
						break;
					case 300:
						// The 300 hint depends on app state. With pending items it appends a space
						// and their count to text 133; otherwise it uses 225 when slotState(2) is
						// 1, and 89 in all other cases.
						if(this.app.pendingCount() != 0)
						{
							var7 = 133;
							var17 = new StringBuffer().append(" ").append(this.app.pendingCount()).toString();
						}
						else
							if(this.app.slotState(2) == 1)
							{
								var7 = 225;
								break;
							} else
								var7 = 89;
						
						break;								
					case 301:
						if(this.app.itemCount() >= 3)
							var7 = 224;
						else
							var7 =88;
						break;
					case 303:
						var7 = 340;
						this.wideNote = true;
						break;
					case 801:
						var7 = 93;
						break;
					case 800:
						var7 = 84;
						break;
					case 1601:
						var7 = 309;
						break;
					case 1600:
						var7 = 85;
						break;
					case 1602:
						var7 = 326;
						break;
					default:
						break;
				}
				
				// The note box is inset by var8, half the padding part plus 1, on every side. Its
				// height comes from the menu icon's height.
				int var8 = (this.app.paddingSkin.partWidth(0) >> 1) + 1;
				
				if(var7 != 0)
				{
					// Wide notes run from var8 to 240 − var8. Other notes fit inside the box to
					// the right of the icon.
					if(this.wideNote)
						this.popupBox = new EntryRow(this.app.textFont, this.app.text(var7), var8, (AppMain.bodyFont.dimension(0) >> 1) + var8, 240 - (var8 << 1), this.app.measure(this.app.menuIconId, -1, 0, 1) - (var8 << 1), 3, true);
					else
						this.popupBox = new EntryRow(this.app.textFont, new StringBuffer().append(this.app.text(var7)).append(var17).toString(), this.boxX + var8, (AppMain.bodyFont.dimension(0) >> 1) + var8, this.boxWidth - (var8 << 1), this.app.measure(this.app.menuIconId, -1, 0, 1) - (var8 << 1), 3, true);
				}
			}
			
			int var9 = var3;
			
			// On screen 300 the check after the switch overrides it for every code but 301. So
			// only 301 can end with setMode(0, 1), and only while itemCount is under 3. Code 303
			// falls into default when 415 is unlocked.
			if(this.screenId == 300)
			{
				switch(var9)
				{
					case 301:
						if(this.app.itemCount() >= 3)
							AppMain.setMode(-1, 1);
						else
							AppMain.setMode(0, 1);
						break;
					case 300:
						if(this.app.slotState(2) == 1)
							AppMain.setMode(-1, 1);
						else
							AppMain.setMode(0, 1);
						break;
					case 303:
						if(!this.app.isUnlocked(415))
						{
							AppMain.setMode(-1, 1);
							break;
						}
					default:
						AppMain.setMode(0, 1);
						break;
				}
				
				if(var9 != 301)
					AppMain.setMode(-1, 1);
			} else
				if(this.screenId == 400)
				{
					// On the grid, only codes 400 to 414 change the mode, according to their lock
					// state.
					if(var9 >= 400 && var9 <= 414)
					if(!this.app.isUnlocked(var9))
						AppMain.setMode(-1, 1);
					else
						AppMain.setMode(0, 1);
				}
		}
		
		// go back to the previous screen
		if((var1 & 16) != 0)
		{
			// Screen 200 has no saved level and goes to screen 1000. The other listed screens
			// clear popup state and reset the slide offset to fit the level being returned to.
			switch(this.screenId)
			{
				case 200:
					this.seekRow(1000, 0);
					break;
				case 400:
					this.app.clearPopup();
					this.app.clearFocus();
					this.scrollTo(this.valueIds[this.recordCount - 1]);
					break;
				case 900:
				case 1200:
				case 1300:
				case 700:
				case 1100:
				case 1700:
					this.app.clearPopup();
					this.scrollTo(this.valueIds[this.recordCount - 1]);
					break;
				default:
					break;
			}
			
			// valueIds, valueKinds and valueCodes form a stack of earlier levels with its top at
			// recordCount − 1. Popping restores that level's first visible index and the cursor
			// offset of its saved code, then shrinks the stack.
			if(this.recordCount > 0)
			{
				this.currentType = this.valueKinds[this.recordCount - 1];
				this.seekRow(this.valueIds[this.recordCount - 1], this.findOffset(this.valueIds[this.recordCount - 1], this.valueCodes[this.recordCount - 1]));
				
				// screenId now holds the restored screen set by seekRow, so the offset is
				// recomputed when returning into screen 300 or 800.
				if(this.screenId == 300)
				this.scrollTo(this.valueIds[this.recordCount - 1]);
				if(this.screenId == 800)
				this.scrollTo(this.valueIds[this.recordCount - 1]);
				
				--this.recordCount;
			}
		}
		
		// run the selected entry
		String var14;
		if((var1 & 1) != 0)
		{
			var14 = null;
			
			// While currentAction is 300, only code 301 runs, matching paint, which greys every
			// other entry of screen 300.
			if(this.currentCode() != 301)
			{
				if(this.currentAction() == 300)
					return;
			}
			
			switch(var3)
			{
				case 600:
				case 601:
					this.app.clearPopup();
					this.app.clearFocus();
					// Codes 600 and 601 give target 0 and 1.
					this.app.targetScreen = var3 - 600;
					this.app.go((byte)11);
					break;
				case 100:
				case 101:
					this.app.clearPopup();
					this.app.setFlag(var3 == 101);
					this.app.go((byte)6);
					break;
				case 1000:
					this.app.clearPopup();
					// Returns to the label stack with lastIndex, the label paint treats as opened.
					this.seekRow(200, super.lastIndex);
					break;
				case 1302:
					this.app.refreshCanvas();
					this.app.dirty = false;
					this.app.go((byte)33);
					break;
				case 304:
					this.app.refreshCanvas();
					this.app.go((byte)48);
					break;
				case 901:
					var14 = this.app.text(548);
					break;
				case 1101:
					// Codes 1101 and 1100 switch the flag only when it differs from musicOn. Both
					// then go back a level through the flag 16 path.
					if(!this.app.musicOn)
					{				
						this.app.setFlag(true);
						this.app.applyLock(0);
					}
					this.dispatch(16, this.keyCode, this.extraFlags);
					break;
				case 1001:
					this.app.quitRequested = true;
					break;
				case 1401:
					this.app.go((byte)20);
					break;
				case 1601:
					this.app.go((byte)49);
					break;
				case 1400:
				case 1500:
					this.dispatch(16, this.keyCode, this.extraFlags);
					break;
				case 1501:
					this.app.go((byte)21);
					break;
				case 1600:
					this.app.go((byte)15);
					break;
				case 700:
				case 701:
				case 702:
					this.app.locked = false;
					this.app.clearPopup();
					// subScreen is the code minus 700, so codes 700 to 702 give 0 to 2. These
					// codes clear locked, while 1701 sets it.
					this.app.subScreen = var3 - 700;
					this.app.go((byte)16);
					break;
				case 1701:
					this.app.locked = true;
					this.app.clearPopup();
					this.app.subScreen = var3 - 700;
					this.app.go((byte)16);
					break;
				case 903:
					var14 = new StringBuffer().append(this.app.text(343)).append("\n\n").append(this.app.text(344)).toString();
					break;
				case 902:
					var14 = this.app.text(67);
					break;
				case 900:
					var14 = new StringBuffer().append(this.app.text(61)).append(this.app.appName).append(this.app.text(62)).toString();
					break;
				case 904:
					var14 = this.app.text(547);
					break;
				case 1602:
					this.app.refreshCanvas();
					this.app.dirty = false;
					// Empty input text leads to state 28, and any other text to 35.
					this.app.go(this.app.inputText.equals("") ? (byte)28 : (byte)35);
					break;
				case 1100:
					if(this.app.musicOn)
					{
						this.app.setFlag(false);
						this.app.refreshCanvas();
					}
					this.dispatch(16, this.keyCode, this.extraFlags);
					break;
				case 905:
					var14 = this.app.text(70);
					break;
				case 907:
					var14 = new StringBuffer().append("").append(this.app.text(64)).append("\n\n\n").append(this.app.text(71)).append("\n\n\n").append(this.app.text(65)).append("\n\n\n").append(this.app.text(332)).toString();
					break;
				case 909:
					var14 = this.app.text(347);
					break;				
				case 908:
					var14 = this.app.text(327);
					break;
				case 906:
					var14 = this.app.text(66);
					break;
				case 300:
					this.app.targetScreen = 2;
					AppMain.selectedId = this.app.selectedItem;
					this.app.go((byte)14);
					break;
				case 301:
					this.app.targetScreen = 0;
					this.app.go((byte)12);
					this.app.reopen = true;
					break;
				case 1800:
					this.app.recordStore.execute((byte)2);
					break;
				case 1801:
					this.app.pendingRecord = null;
					// The pending record is the store's data plus one trailing byte. Setting
					// recordChanged lifts the greying and key block on screen 1700.
					this.app.pendingRecord = new byte[this.app.recordStore.getData().length + 1];
					
					for(int var10 = 0; var10 < this.app.pendingRecord.length - 1; ++var10)
						this.app.pendingRecord[var10] = this.app.recordStore.getData()[var10];
					
					// the record ends with the store's marker byte
					this.app.pendingRecord[this.app.pendingRecord.length - 1] = (byte)this.app.recordStore.marker;
					this.app.recordChanged = true;
					
					this.app.recordStore.execute((byte)5);
					break;
				case 801:
					this.app.clearRows();
					var14 = new StringBuffer().append(this.app.appName).append("\n\n").append(this.app.attribute("MIDlet-Version")).append("\n").append(this.app.text(68)).append("\n\n").append(this.app.text(222)).toString();
					break;
				default:
					break;
			}
					 
			// Every code from 1200 to 1299 saves the cursor for seekRow(1200) to restore, then
			// commits and prepares before state 9.
			if(var3 >= 1200 && var3 < 1300)
			{
				AppMain.savedCursor = (byte)this.cursorIndex;
				this.app.commit();
				this.app.prepare();
				this.app.go((byte)9);
			}
			
			// Text-only codes fill var14, which is wrapped into noteRow with textFont and shown in
			// state 42.
			if(var14 != null)
			{		
				this.app.noteRow = this.app.wrapRow(var14, this.app.textFont);		
				this.app.go((byte)42);
			}
		}
	}
	
	/**
	 * currentAction picks the layout: the label stack screens, the grid at 400, or a centred list
	 * for anything else.
	 */
	public final void paint(Graphics var1)
	{
		int var2 = 0;
		
		switch(var2 = this.currentAction())
		{
			case 200:
			case 300:
			case 500:
			case 800:
			case 1600:
			{
				var2 = this.app.itemSkin.dimension(2);
				int var11 = var2;

				// Labels stack upward from the bottom of a 320-high area. Example: 3 labels of 40
				// start at y 200. When overflowing they use itemSpan instead.
				int var12 = 320 - this.labels.length * var2;
				
				if(this.overflowing)
				{
					var2 = this.itemSpan;
					var12 = 320 - this.labels.length * this.itemSpan;
				}

				if(this.showPopup)
				{
					int var13 = AppMain.bodyFont.dimension(0) >> 1;
					if(this.wideNote)
					{	
						this.app.drawText(var1, -1, 3, var13, 234, ((GameCanvas)this.app).measure(this.app.menuIconId, -1, 0, 1));						
					}
					else
					{
						((GameCanvas)this.app).drawImage(var1, this.app.menuIconId, -1, var13, var13, 20);
						this.app.drawText(var1, 0, this.boxX, var13, this.boxWidth, ((GameCanvas)this.app).measure(this.app.menuIconId, -1, 0, 1));
					}
					
					if(this.popupBox != null)
						this.popupBox.draw(var1);
				}				
				
				// Labels from the first to the opened one are lifted by scrollOffset, and the y is
				// pushed back down after it. Labels below therefore keep their place while the gap
				// holds the submenu. Example: start 200 with offset 60 draws the first label at
				// 140.
				int var14 = var12 - this.scrollOffset;
				 
				for(int var15 = 0; var15 < this.labels.length; ++var15)
				{
					// lastIndex is the opened label, except label 1 while AppMain.showExtra is
					// set, which always takes the branch further down.
					if(this.lastIndex == var15 && (var15 != 1 || !AppMain.showExtra))
					{
						if(this.scrollOffset > 0)
						{
							this.app.drawText(var1, var14, this.scrollOffset + (var11 << 2), (String)this.labels[var15], -1, true, false);
							
							// tiled background of the opened submenu
							int var7 = this.scrollOffset + (var11 << 1);
							// The background starts one and a half rows below the label and is
							// scrollOffset plus two rows high. Tiles fill it in listWidth /
							// dimension(8) columns and height / partWidth(8) + 1 rows, with one
							// extra tile per row at the right edge.
							int var16 = var14 + (var11 * 3 >> 1);
							int var13 = this.listWidth / this.app.itemSkin.dimension(8);
							int var8 = var7 / this.app.itemSkin.partWidth(8);
							int var9 = this.app.itemSkin.partWidth(8);
							var1.setColor(12886016);
							var1.fillRect(this.listX - 1, var16 - 1, this.listWidth + 2, var7 + 1);								
							
							for(int var18 = 0; var18 < var8 + 1; ++var18)
							{
								for(int var19 = 0; var19 < var13; ++var19)
								this.app.itemSkin.draw(var1, 8, this.listX + var19 * var9, var16 + var18 * var9, 20);
								
								this.app.itemSkin.draw(var1, 8, this.listX + this.listWidth, var16 + var18 * var9, 24);
							}
							
							int var20 = var14 + (var11 * 3 >> 1);
							int var21 = var20;
							int var22 = this.currentType;
							
							while(var22 < this.currentType + this.selectionIndex)
							{
								int var23 = this.extraAt(var22);
								boolean var17 = false;
								 
								// var17 marks entries drawn in the disabled font. On screen 300
								// the second test marks every code but 301, so the first block
								// only decides 301. On screen 500, code 502 is always disabled.
								if(this.screenId == 300)
								{
									if(this.codeAt(var23) == 301 && this.app.itemCount() >= 3)
										var17 = true;
									else
										if(this.codeAt(var23) == 300 && this.app.slotState(2) == 1)
											var17 = true;
										else
											if(this.codeAt(var23) == 303 && !this.app.isUnlocked(415))
												var17 = true;
								}
								
								if(this.screenId == 300 && this.codeAt(var23) != 301)
									var17 = true;
								
								if(this.screenId == 500&& this.codeAt(var23) == 502)
									var17 = true;
								
								// The cursor highlight appears only when the submenu is fully open
								// and still: phase 0 and no animation running.
								if(this.cursorIndex == var22 && this.phase == 0 && !this.animating)
								{
									((GameCanvas)this.app).drawImage(var1, this.app.selectedIconId, -1, this.textX - 3, var20 + (this.app.textFont.lineHeight >> 1), 10);
									
									if(var17)
										this.app.itemFont.drawString(var1, (String)this.texts[var23], this.textX, var20, 20);
									else
									AppMain.smallFont.drawString(var1, (String)this.texts[var23], this.textX, var20, 20);
								}
								else
								{
									if(var17)
										this.app.itemFont.drawString(var1, (String)this.texts[var23], this.textX, var20, 20);
									else
										if(var23 == 0 && this.currentAction() == 300)
											this.app.accentFont.drawString(var1, (String)this.texts[var23], this.textX, var20, 20);
										else
											this.app.textFont.drawString(var1, (String)this.texts[var23], this.textX, var20, 20);
								}									
								// Entry 0 under action 300 gets a two-line underline matching its
								// text width, whatever font or highlight it was drawn with.
								if(var23 == 0 && this.currentAction() == 300)
								{
									var1.setColor(4828830);
									var1.fillRect(this.textX, var20 + AppMain.smallFont.lineHeight - 2, AppMain.smallFont.measure((String)this.texts[var23], 0), 1);
									var1.setColor(9095100);
									var1.fillRect(this.textX, var20 + AppMain.smallFont.lineHeight - 1, AppMain.smallFont.measure((String)this.texts[var23], 0), 1);
								}
								
								var20 += this.app.textFont.lineHeight;
								++var22;
							}				
							
							// Arrows appear only when the row has more entries than are shown,
							// above the first drawn entry and below the last.
							if(this.rowCount > this.selectionIndex)
							{
								int var24 = this.app.itemSkin.partWidth(6);
								
								((GameCanvas)this.app).drawImage(var1, this.app.arrowUpId, -1, this.listX - (var24 >> 1), var21, 33);
								((GameCanvas)this.app).drawImage(var1, this.app.arrowDownId, -1, this.listX - (var24 >> 1), var20, 17);																														
							}
						}
						else
						{
							this.app.drawText(var1, var14, var2 << 1, (String)this.labels[var15], -1, true, false);
						}
						// The opened label adds back the lift so the labels after it are not
						// shifted.
						var14 += this.scrollOffset;
					}
					else
					if(var15 == 1 && AppMain.showExtra)
					{
						// Label 1 in extra mode passes a flag saying whether it is the opened one.
						// Label 2 passes one more flag to drawText than the others.
						if(this.lastIndex == var15)
						this.app.drawText(var1, var14, (var2 << 1), (String)this.labels[var15], -1, true, true);
						else
						this.app.drawText(var1, var14, (var2 << 1), (String)this.labels[var15], -1, false, true);
					}
					else
						if(var15 == 2)
						{
							this.app.drawText(var1, var14, (var2 << 1), (String)this.labels[var15], -1, false, false, true);
						}
						else
					this.app.drawText(var1, var14, (var2 << 1), (String)this.labels[var15], -1, false, false);
					
					var14 += var2;
				}				
			}
			break;
			case 400:
			{
				this.app.drawBackdrop(var1);
				
				int var13 = this.textY;
				int var14 = this.textX;
				var2 = 0;
				int[] var18 = AppMain.arrowIcons.dims;
				int var15;
					
				if(this.currentType + this.selectionIndex > this.rowCount)
					var15 = this.rowCount;
				else
					var15 = this.currentType + this.selectionIndex;
					
				// The end index is clamped to rowCount so the last page can be partly filled. A
				// new line starts after every pageStep cells, counted from currentType.
				for(int var16 = this.currentType; var16 < var15; ++var16)
				{
					// The cursor cell first gets a backing part: 15 if its code, the entry index
					// plus 400, is unlocked, otherwise 16. var2 keeps that entry index for the
					// note below and stays 0 when the cursor is off this page.
					if(this.cursorIndex == var16) {
						var2 = this.extraAt(var16);
						
						if(this.app.isUnlocked(var2 + 400))
							this.app.listSkin.draw(var1, 15, var14, var13, 0);
						else
							this.app.listSkin.draw(var1, 16, var14, var13, 0);
					}
					
					// Each cell's own skin part is its index in the row.
					this.app.listSkin.draw(var1, var16 + 0, var14, var13, 0);
					
					if((var16 + 1 - this.currentType) % this.pageStep == 0)
					{
						var13 += this.app.listSkin.dims[3];
						var14 = this.textX;
					}
					else
						var14 += this.app.listSkin.dims[2];
				}			
				
				if(this.rowCount > this.selectionIndex)
				{
					// The up arrow shows only past the first grid row, and the down arrow only
					// while cells remain after this page.
					if(this.currentType >= this.pageStep)
						AppMain.drawArrowUp(var1, 240 - var18[2] >> 1, this.textY - (3 * var18[3] >> 1));
					
					if(var15 <= this.rowCount- 1)
						AppMain.drawArrowDown(var1, 240 - var18[2] >> 1, var13 + (var18[3] >> 1));
				}
				
				var1.setColor(16756038);
				
				// The note panel fills the bottom noteHeight pixels of the panel.
				this.app.fillRect(var1, 16422712, this.app.panelX + (this.app.panelWidth >> 1) + 1, this.app.panelHeight + this.app.panelY - MenuScreen.noteHeight, this.app.panelWidth - 3, MenuScreen.noteHeight, 17);
				
				EntryRow var19 = this.app.noteRow;
				String var20 = (String)this.texts[var2];
				
				// The note text is reset every frame to the cursor's description, keeping
				// noteRow's other settings.
				var19.setText(var19.font, var20, var19.x, var19.y, var19.width, var19.height, var19.anchor, true, var19.option, false);
				
				var1.setColor(16777215);
						
				if(this.showIcon)
				{
					// A 3-pixel divider sits at two thirds of the panel width, with the icon
					// placed in the space to its right. An iconOf value of −1 falls back to part
					// 0.
					var1.fillRect(this.app.panelX + 2 * this.app.panelWidth / 3 + 6, this.app.panelHeight + this.app.panelY - MenuScreen.noteHeight + 6, 3, MenuScreen.noteHeight - 12);
					this.app.iconSkin.draw(var1, this.app.iconOf(var2) == -1 ? 0 : (int)this.app.iconOf(var2), this.app.panelX + 2 * this.app.panelWidth / 3 + 12 + 3 + (this.app.panelWidth - (this.app.panelX + 2 * this.app.panelWidth / 3 + 12 + 3 - this.app.iconSkin.partWidth(1 + this.app.iconOf(var2))) >> 1), this.app.panelHeight + this.app.panelY - (MenuScreen.noteHeight >> 1), 3);
				}
				
				this.app.noteRow.draw(var1);
			}
			break;					
			default:
			{
				this.app.drawBackdrop(var1);
				
				if(this.headerBox != null)
					this.headerBox.draw(var1);				
				
				int var16 = this.textY;
				
				int var13 = this.currentType;
			
				while(var13 < this.currentType + this.selectionIndex)
				{
					int var15 = this.extraAt(var13);
					
					if(this.cursorIndex == var13)
					{
						// Entries are centred on x 120, half of the 240 width. The cursor row has
						// the selection icon just left of its text and uses smallFont.
						this.app.drawImage(var1, this.app.selectedIconId, -1, (240 - this.app.textFont.measure((String)this.texts[var15], 0) >> 1) - 3, (var16 + (this.app.textFont.lineHeight >> 1)), 10);
						
						AppMain.smallFont.drawString(var1, (String)this.texts[var15], 120, var16, 17);
					}
					else
					if(this.screenId == 600 && var13 == this.currentType + 1 && this.app.isEnabled(AppMain.selectedId))
						this.app.itemFont.drawString(var1, (String)this.texts[var15], 120, var16, 17);
					else
					if(this.screenId == 1700 && var13 == this.currentType + 1 && !this.app.recordChanged)
						this.app.itemFont.drawString(var1, (String)this.texts[var15], 120, var16, 17);
					else
						this.app.textFont.drawString(var1, (String)this.texts[var15], 120, var16, 17);
									
					var16 += this.app.textFont.lineHeight;
					
					++var13;
				}					
				
				if(this.rowCount > this.selectionIndex)
				{
					AppMain.drawArrowUp(var1, 240 - AppMain.arrowIcons.dims[2] >> 1, this.textY - AppMain.arrowIcons.dims[3]);
					AppMain.drawArrowDown(var1, 240 - AppMain.arrowIcons.dims[2] >> 1, var16);
				}
			}
			break;	
		}
	}
	
	/**
	 * entries holds 5-int records: field 1 is the row id, and field 4 is a text id that is moved
	 * into objects and replaced with the record's position within its row. Numbering restarts
	 * whenever a record's row id differs from the one before it, so each row's records must be
	 * consecutive. Example: row ids 5, 5, 7 are numbered 0, 1, 0.
	 */
	public final void reload(int screen)
	{
		int var3 = super.entries[1];
		int var4 = 0;
		super.objects = new Object[super.entries.length / 5];
		
		int var5;
		
		// replace string ids by their texts and number the entries of each row
		for(int var2 = 0; var2 < super.entries.length / 5; ++var2)
		{
			if((var5 = super.entries[var2 * 5 + 1]) != var3)
			{
				var3 = var5;
				var4 = 0;
			}
			
			super.objects[var2] = this.app.text(super.entries[var2 * 5 + 4]);
			super.entries[var2 * 5 + 4] = var4++;
		}
		
		var5 = 0;
		 
		// table holds 6-byte rows: field 0 is the row id, field 4 the index of its first record,
		// and field 5 its record count. Counts are added to whatever field 5 already holds.
		// Example: counts 3 and 2 give starts 0 and 3. Starts are cast to byte, so a running total
		// past 127 wraps negative.
		for(var3 = 0; var3 < super.table.length / 6; ++var3)
		{
			super.table[var3 * 6 + 4] = (byte)var5;
			 
			for(var4 = 0; var4 < super.entries.length / 5; ++var4)
			if(super.entries[var4 * 5 + 1] == super.table[var3 * 6])
			{
				super.table[var3 * 6 + 5]++;
			}
			
			var5 += super.table[var3 * 6 + 5];
		}
		
		var4 = super.table[super.currentRow * 6 + 5];
		 
		this.animTime = 0;		
		
		if(this.mode == 3)
		{
			// The list area leaves the item skin's part width plus 3 on each side of 240. The
			// popup box starts after the menu icon and body font margin and ends at 237. Phase 1
			// starts with the label stack focused.
			var4 = this.app.itemSkin.partWidth(0);
			this.labels = this.argsAt(0);
			this.listX = var4 + 3;
			this.listWidth = 240 - (this.listX << 1);
			this.boxX = this.app.measure(this.app.menuIconId, -1, 0, 0) + AppMain.bodyFont.dimension(0);
			this.boxWidth = 237 - this.boxX;
			
			this.phase = 1;
		}
		
		// Restore data is read with its last entry as the current level. savedValid is cleared so
		// this runs only once.
		if(this.app.savedValid && this.mode == 3)
		{
			// lastIndex becomes the offset of the first saved level, which paint then treats as
			// the opened label.
			super.lastIndex = this.findOffset(this.app.savedIds[0], this.app.savedValues[0]);
			this.phase = 0;
			var3 = this.app.savedCodes[this.app.savedCount - 1];
			this.currentType = var3;
			this.seekRow(this.app.savedIds[this.app.savedCount - 1], this.findOffset(this.app.savedIds[this.app.savedCount - 1], this.app.savedValues[this.app.savedCount - 1]));
			
			// Grid and 900 screens skip scrollTo, keeping the current slide offset.
			if(this.screenId != 400 && this.screenId != 900)
				this.scrollTo(this.app.savedIds[this.app.savedCount - 1]);
			
			this.app.savedValid = false;
		}
		else
			this.seekRow(screen, 0);
	}
	
	/**
	 * A cursor of 0 also resets the first visible index. Other cursors keep the currentType the
	 * caller set beforehand, as the back path and reload do.
	 */
	public final void seekRow(int screen, int cursor)
	{
		this.screenId = screen;		
		this.showPopup = false;		
		
		if(cursor == 0)
			this.currentType = 0;
		
		// The default label sits mid-switch. Java still matches the later cases by value, so
		// default covers only ids not listed anywhere.
		switch(screen)
		{
			case 200:
				this.showPopup = true;
				AppMain.setMode(0, 1);
				break;
			case 700:			
				this.app.clearRows();
				break;
			case 1700:
				this.app.clearRows();
				break;
			default:
				this.popupBox = null;
				AppMain.setMode(0, 1);
				break;
			case 0:
			case 100:
			case 1000:
			case 1100:
			case 1400:
			case 1500:
			case 1800:
				this.app.clearRows();
				AppMain.setMode(0, -1);
				break;
			case 1300:
				this.app.clearRows();
				AppMain.setMode(0, 1);
				break;
			case 1600:
			case 300:
			case 500:
			case 800:
				this.showPopup = true;
				AppMain.setMode(0, 1);
				break;
			case 1200:
				this.app.clearRows();
				// Restores the cursor that dispatch saved before leaving for a 1200-range
				// entry.
				cursor = (int)AppMain.savedCursor;
				AppMain.setMode(0, -1);
				break;
			case 900:			
				this.app.clearRows();
				AppMain.setMode(0, 1);
				break;
			case 400:
			{
				this.app.clearRows();
				this.app.beginList();
				this.app.endList();
				this.app.setHeader(468);
				// The grid's note uses its own font, built here, stored on app and passed to
				// noteRow.
				this.app.wideFont = new Font(964, 965, 970);
				
				int maxLines = 0;					
				this.showIcon = true;
				
				// size the note panel for the longest of the 15 descriptions
				for(int i = 0; i < 15; ++i)
				{
					int lineCount;
					String[] lines;
					
					// Each text is wrapped to two thirds of the panel width. Any resulting line
					// that still measures wider turns showIcon off, so the note takes the full
					// width.
					maxLines = (lineCount = (lines = BarRenderer.wrapText(this.app.wideFont, 2 * this.app.panelWidth / 3, this.app.text(i + 35), true)).length) > maxLines ? lineCount : maxLines;
										
					for(int j = 0; j < lineCount; ++j)				
						if(this.app.wideFont.measure(lines[j], 0) > 2 * this.app.panelWidth / 3)
							this.showIcon = false;
				}
				
				// Height is lines × lineHeight + 12, but never below iconSkin.dimension(0) + 12.
				// Example: 3 lines of 14 gives 43 < 48, so the height is 60. The value is static
				// and shared by every instance.
				if((this.app.wideFont.lineHeight * maxLines) + 1 < this.app.iconSkin.dimension(0))
				MenuScreen.noteHeight = this.app.iconSkin.dimension(0) + 12;
				else
				MenuScreen.noteHeight = (this.app.wideFont.lineHeight * maxLines) + 12;
				
				// With the icon, the note row spans two thirds of the panel; without it, the full
				// width less 8.
				this.app.noteRow = new EntryRow(this.app.wideFont, "", this.app.panelX + 4, this.app.panelHeight + this.app.panelY - MenuScreen.noteHeight, this.showIcon ? 2 * this.app.panelWidth / 3: this.app.panelWidth - 8, MenuScreen.noteHeight, 3);					
				break;
			}
		}
		
		if(this.showPopup)
			this.app.hideHeader();
		else
			this.app.showHeader();
		
		super.seekRow(screen, cursor);		
		
		// Field 3 of the current table row holds the header text id.
		int headerId = this.table[this.currentRow * 6 + 3];
		if(headerId != -1)
			this.headerBox = new EntryRow(this.app.textFont, this.app.text(headerId), this.app.panelX, 0, this.app.panelWidth, 160, 17);
		else this.headerBox = null;				
			
		// Flags 6 rebuild the layout and then run the scroll and hint step. For an empty row this
		// is skipped, so the layout fields keep their earlier values.
		if(super.rowCount != 0)
			this.dispatch(6, screen, this.currentCode());			
	}
	
	
	/**
	 * Sets a submenu's final open state at once, using the same height and overflow rules update
	 * applies while animating. The offset is count lines plus half a row, or plus a full row when
	 * overflowing. Example: 4 entries of 20 with rows of 40 give 100. Unlike update,
	 * selectionIndex changes here only when overflowing.
	 */
	private void scrollTo(int screen)
	{
		int rowHeight = this.app.itemSkin.dimension(2);
		int count = this.valueAt(screen);
		this.scrollOffset = count * this.app.itemFont.lineHeight + (rowHeight >> 1);
		
		int totalHeight = this.labels.length * rowHeight + this.valueAt(this.currentAction()) * this.app.itemFont.lineHeight + (rowHeight - this.app.itemSkin.dimension(0)) + this.app.measure(this.app.menuIconId, -1, 0, 1);
		
		this.overflowing = (this.app.scrollable = totalHeight > 320);
		 
		if(this.overflowing)
		{
			int dropped = 0;
			
			// The first pass only switches to reduced label spacing. Each later pass drops one
			// entry until the total fits within 320.
			while(totalHeight > 320)
			{
				count = this.valueAt(screen) - dropped;
				totalHeight = this.labels.length * (rowHeight - this.app.itemSkin.dimension(0)) + count * this.app.itemFont.lineHeight + rowHeight + this.app.measure(this.app.menuIconId, -1, 0, 1);
				++dropped;
			}
			
			this.itemSpan = rowHeight >> 1;
			this.scrollOffset = count * this.app.itemFont.lineHeight + rowHeight;
			this.selectionIndex = count;
		}
		else
			this.itemSpan = rowHeight;
	}
}
