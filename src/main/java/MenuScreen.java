/*
 * Runs a small menu system with one slot per menu id, held in parallel static arrays: items,
 * title, kind, remembered selection, back target and select target. initMenus fills the slots from
 * the loaded texts. showMenu makes one menu current and puts GameCanvas2 into state 6. Each call
 * to update reads the consumed key presses to move the selection, activate an entry or go back.
 * activateItem identifies the chosen entry by comparing its label with text ids, so an entry's
 * position in its list does not matter. paint draws the current menu on a 128 by 160 layout, with
 * a scrolling window of at most five rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen
{
	public static int menuCount = 13;

	/**
	 * Menu to open on select instead of calling activateItem. The value -1, which initMenus sets
	 * for every menu, means activateItem handles the choice.
	 */
	public static int[] actionTarget = new int[ menuCount ];
	/**
	 * Menu that the back key opens; -1 means back does nothing except the in-game resume case.
	 * showMenu fills this for return-parent menus with the menu that was current when they were
	 * entered.
	 */
	public static int[] returnTo = new int[ menuCount ];
	/**
	 * Read only by paint, where a true entry shows the select soft key even on an info menu that
	 * has no action target.
	 */
	public static boolean[] enabled = new boolean[ menuCount ];
	public static int[] kinds = new int[ menuCount ];
		
	public static String[] menuTitles = new String[ menuCount ];

	/**
	 * Per-menu selection, kept when a menu is left, so enterMenu with resetSelection false reopens
	 * on the same entry. For info menus it is the index of the top line shown, not a chosen item.
	 */
	public static int[] selectedItems = new int[ menuCount ];
	public static String[][] menuItems = new String[ menuCount ][];
		
	static final int MENU_MAIN = 0;
	static final int MENU_NEWGAME = 1;
	static final int MENU_CONFIRM_NEWGAME = 2;
	static final int MENU_CONFIRM_IG = 3;
	static final int MENU_EXIT = 4;
	static final int MENU_INGAME = 8;
	static final int MENU_MUSIC_PROMPT = 9;
	static final int MENU_OPTIONS = 10;
	static final int MENU_INFO = 12;
				
	/**
	 * Stays -1 until the first showMenu. update, activateItem, updateVisibleRange and paint all
	 * index the arrays with it, so a menu must be shown before they run.
	 */
	public static int currentMenu = -1;
	
	/**
	 * Rows shown at once, at most DISPLAY_ITEM_COUNT. panelHeight is that many rows of lineHeight
	 * plus 3 pixels of spacing, minus the spacing after the last row.
	 */
	public static int visibleCount;
	public static int panelHeight;

	/**
	 * Half-open range of item indices drawn by paint: firstVisible is included and lastVisible is
	 * excluded. Both are set by updateVisibleRange.
	 */
	public static int firstVisible;
	public static int lastVisible;
	
	/**
	 * Extra pixels between a label and its cursor arrows. A move sets it to 4 and each update call
	 * lowers it by one, so the arrows jump out and settle back.
	 */
	public static int cursorPulse;
	
	static final int DISPLAY_ITEM_COUNT = 5;
	
	static final int MENU_KIND_NORMAL = 0;
	static final int MENU_KIND_RETURN_PARENT = 1;	
	static final int MENU_KIND_INFO = 2;

	
	/**
	 * Needs MainMidlet.texts loaded, since every label comes from getText. It must be run again if
	 * savedGameExists changes, because the main menu's item list is chosen here. Resetting
	 * returnTo and actionTarget to -1 first means no menu has a back or select target until
	 * showMenu or showInfoMenu sets one.
	 */
	public final static void initMenus()
	{
		for( int i = 0; i < menuCount; i++ )
		{
			MenuScreen.returnTo[i] = -1;
			MenuScreen.actionTarget[i] = -1;
		}
		
		// The four confirmation menus and the music prompt share this one array. activateItem
		// tells yes from no by comparing the label with texts 18 and 19.
		String [] yesNo = new String[]{ MainMidlet.getText( 18 ), MainMidlet.getText( 19 ) };
		
		MenuScreen.defineMenu( MENU_NEWGAME, MainMidlet.getText(20), yesNo, MENU_KIND_RETURN_PARENT );
		MenuScreen.defineMenu( MENU_CONFIRM_NEWGAME, MainMidlet.getText(21), yesNo, MENU_KIND_RETURN_PARENT );
		MenuScreen.defineMenu( MENU_CONFIRM_IG, MainMidlet.getText(21), yesNo, MENU_KIND_RETURN_PARENT );
		MenuScreen.defineMenu( MENU_EXIT, MainMidlet.getText( 17 ), yesNo, MENU_KIND_RETURN_PARENT );

		
		// With savedGameExists set, an extra first entry (text 4) is shown, which starts level 1.
		String[] mainItems = GameCanvas2.savedGameExists ? new String[]{ MainMidlet.getText(4), MainMidlet.getText(2),
				MainMidlet.getText(5), MainMidlet.getText(7),  MainMidlet.getText( 6 ) , MainMidlet.getText( 8 ) } :
				new String[]{ MainMidlet.getText(2),
		 				MainMidlet.getText(5), MainMidlet.getText(7),  MainMidlet.getText( 6 ) , MainMidlet.getText( 8 ) };
		// The main menu is of normal kind, so its returnTo stays -1 and back does nothing on it.
		MenuScreen.defineMenu( MENU_MAIN, null, mainItems, MENU_KIND_NORMAL );
		// Also of normal kind; back on it only resumes play when a stage exists, as handled in
		// update.
		MenuScreen.defineMenu( MENU_INGAME,  null, new String[]{ MainMidlet.getText(3), MainMidlet.getText(5), MainMidlet.getText(7) ,MainMidlet.getText(1) , MainMidlet.getText( 8 ) }, MENU_KIND_NORMAL );


		MenuScreen.defineMenu( MENU_MUSIC_PROMPT, MainMidlet.getText( 16 ), yesNo, MENU_KIND_RETURN_PARENT);
		
		initOptionsMenu();
	}
		
	
	/**
	 * Only stores the three values. The visible range and panel height are recomputed only by
	 * showMenu.
	 */
	public static final void defineMenu( int menu, String title, String[] items, int kind )
	{
		MenuScreen.menuTitles[menu] = title;
		MenuScreen.menuItems[menu] = items;
		MenuScreen.kinds[menu] = kind;
	}
	
	
	/**
	 * Each label names the current setting: text 9 or 10 for music, chosen by musicEnabled, and
	 * text 11 or 12 for sound, chosen by soundEnabled. activateItem flips a flag and swaps in the
	 * other label through setOption, so a rebuild is needed only when a flag changes elsewhere, as
	 * after the music prompt.
	 */
	public final static void initOptionsMenu()
	{
		String[] options = null;
		
		options = new String[]{  GameCanvas2.musicEnabled ? 
			MainMidlet.getText( 9 ) : MainMidlet.getText( 10 ),
			GameCanvas2.soundEnabled ?  
				MainMidlet.getText( 11 ) : MainMidlet.getText( 12 ) };
		
		MenuScreen.defineMenu( MenuScreen.MENU_OPTIONS, MainMidlet.getText( 5 ), options,  MENU_KIND_RETURN_PARENT );
	}
		
	public final static void enterMenu( int menu, boolean resetSelection )
	{
		MenuScreen.showMenu( menu,  resetSelection ?  0 : MenuScreen.selectedItems[menu] );
	}
	
	
	/**
	 * For a return-parent menu the caller is recorded before currentMenu is overwritten. For
	 * example, entering options from the in-game menu stores 8 in returnTo[10], so back returns to
	 * the in-game menu.
	 */
	public final static void showMenu( int menu, int selectedItem ) 
	{
		int kind = kinds[ menu ];
				
		if ( kind == MENU_KIND_RETURN_PARENT )
			MenuScreen.returnTo[ menu ] = MenuScreen.currentMenu;
		
		MenuScreen.currentMenu = menu;
		MenuScreen.selectedItems[ MenuScreen.currentMenu ] = selectedItem; 
		
		MenuScreen.visibleCount = Math.min( MenuScreen.menuItems[ MenuScreen.currentMenu ].length, DISPLAY_ITEM_COUNT );
		// With five items and a lineHeight of 12, the panel is 5 * 15 - 3 = 72 pixels tall.
		MenuScreen.panelHeight = ( MenuScreen.visibleCount * ( GameCanvas2.lineHeight + 3 ) ) - 3;
		MenuScreen.cursorPulse = 0;
		MenuScreen.updateVisibleRange();
		
		// Keys are cleared on every menu entry, so a held key does not act again in the menu.
		GameCanvas2.clearKeys();

		// menu state
		GameCanvas2.state = 6;
	}
	
	
	/**
	 * Replaces one label in place. activateItem only acts on labels it can match to a text id.
	 */
	public final static void setOption( int menu, int itemIndex, String text )
	{	
		MenuScreen.menuItems[ menu ][ itemIndex ] = text;
	}
	
			
	/**
	 * Passes a width of 118 to wrapText and shows the resulting lines as a scrolling info menu.
	 * The info kind is not return-parent, so showMenu leaves returnTo alone. backMenu and
	 * actionTarget are therefore stored after entering, when currentMenu is MENU_INFO. With an
	 * actionTarget of -1, select calls activateItem, which has no branch for the info menu and
	 * does nothing.
	 */
	public final static void showInfoMenu( String title, String text, int backMenu, int actionTarget )
	{
		String[] lines = GameCanvas2.wrapText( text, 118, MainCanvas.plainFont );
		MenuScreen.visibleCount = MenuScreen.DISPLAY_ITEM_COUNT;
		
		if ( lines.length < visibleCount )
			visibleCount = lines.length;
		
		MenuScreen.panelHeight = ( MenuScreen.visibleCount * ( MainCanvas.plainFontHeight + 3 ) ) - 3;
		
		MenuScreen.defineMenu( MENU_INFO, title, lines,  MENU_KIND_INFO );
		MenuScreen.enterMenu( MENU_INFO , true );	
		MenuScreen.returnTo[ MenuScreen.currentMenu ] = backMenu; 
		MenuScreen.actionTarget[ MenuScreen.currentMenu ] = actionTarget;
		
		MenuScreen.updateVisibleRange();
		

		// menu state
		GameCanvas2.state = 6;
	}
	
	
	/**
	 * Acts on the selected entry of the current menu. Confirmation menus are opened with enterMenu
	 * and then forced to entry 1, the second yes/no label, text 19.
	 */
	public final static void activateItem()
	{	
		String item = MenuScreen.menuItems[ MenuScreen.currentMenu ][ MenuScreen.selectedItems[ MenuScreen.currentMenu ] ]; 

		if ( MenuScreen.currentMenu == MENU_MAIN )
		{
			if ( item.equals( MainMidlet.getText( 2 ) ) )	
			{	
				// With a saved game, starting over goes through a confirmation; otherwise level 0
				// starts at once.
				if ( GameCanvas2.savedGameExists  )	
				{	
					MenuScreen.enterMenu( MenuScreen.MENU_CONFIRM_NEWGAME, false );
					// Set after enterMenu, which would otherwise restore the old selection. The
					// visible range needs no update because both entries always fit.
					MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 1;
				}
				else
					GameCanvas2.instance.startLevel( 0 );
			}
			else if ( item.equals( MainMidlet.getText( 4 ) ) )
			{
				GameCanvas2.instance.startLevel( 1 );
			}
			else if( item.equals( MainMidlet.getText( 5 ) ) )
			{
				MenuScreen.enterMenu( MenuScreen.MENU_OPTIONS, true );
			}

			
			else if( item.equals( MainMidlet.getText( 6 ) )  )
			{
				// Falls back to "?" when the application descriptor has no MIDlet-Version, and
				// trims surrounding spaces.
				String version = ( (MIDlet) GameCanvas2.midlet ).getAppProperty( "MIDlet-Version" );
				String appVersion = null;
				
				if ( version != null )
					appVersion = version.trim();
				else
					appVersion = "?";
					
				// Text 13 receives the version at its first %U, and back returns to the main menu.
				MenuScreen.showInfoMenu( MainMidlet.getText(6), MainMidlet.formatTextArgs( 13, new String[]{ appVersion } ), 
						MenuScreen.currentMenu, -1 );
			}
			else if( item.equals( MainMidlet.getText( 7 ) )  )
			{
				// Eleven key labels fill the %U tokens of text 54 in order, so this list must
				// follow the placeholders in that text. The in-game menu builds the same list.
				String controls = MainMidlet.formatTextArgs( 54, new String[]{ MainCanvas.getOption2Label(), MainCanvas.getOption8Label(),
						MainCanvas.getOption4Label() , MainCanvas.getOption6Label(), 
						MainCanvas.getLeftSoftLabel() , MainCanvas.getRightSoftLabel(),
						MainCanvas.getOption5Label(), MainCanvas.getOption4Label(), MainCanvas.getOption6Label(), 
						MainCanvas.getOption2Label(), MainCanvas.getOption8Label() }  );
					
				MenuScreen.showInfoMenu( MainMidlet.getText(7), controls , MenuScreen.currentMenu, -1 );					
			}
			else if ( item.equals( MainMidlet.getText( 8 ) ) )
			{
				MenuScreen.enterMenu( MenuScreen.MENU_EXIT, false );
				MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 1;
			}
		}
		else  if ( MenuScreen.currentMenu == MENU_OPTIONS )
		{
			if( item.equals( MainMidlet.getText( 9 ) ) )
			{
				// Each option branch sets the flag, then puts the opposite label at the selected
				// index, so the next press flips the setting back.
				GameCanvas2.musicEnabled = false;
				MenuScreen.setOption( MenuScreen.MENU_OPTIONS, MenuScreen.selectedItems[ MenuScreen.currentMenu ] , MainMidlet.getText( 10 ) );
				MainCanvas.stopMusic();
			}
			else if ( item.equals( MainMidlet.getText( 10 ) ) )
			{
				GameCanvas2.musicEnabled = true;
				MenuScreen.setOption( MenuScreen.MENU_OPTIONS, MenuScreen.selectedItems[ MenuScreen.currentMenu ] , MainMidlet.getText( 9 ) );
				
				MainCanvas.ensureMusicPlaying();	
			}
			else if( item.equals( MainMidlet.getText( 11 ) ) )	{
				GameCanvas2.soundEnabled = false;
				MenuScreen.setOption( MenuScreen.MENU_OPTIONS, MenuScreen.selectedItems[ MenuScreen.currentMenu ] , MainMidlet.getText( 12 ) );
			}
			else if ( item.equals( MainMidlet.getText( 12 ) ) ){
				GameCanvas2.soundEnabled = true;
				MenuScreen.setOption( MenuScreen.MENU_OPTIONS, MenuScreen.selectedItems[ MenuScreen.currentMenu ] , MainMidlet.getText( 11 ) );
				
				// vibrate is called with 250 right after sound is switched on.
				MainCanvas.vibrate( 250 );
			}
		}
		
		else if ( MenuScreen.currentMenu == MENU_EXIT )
		{
			if ( item.equals( MainMidlet.getText( 18 ) ) )
			{
				GameCanvas2.instance.quit();
			}
			else if ( item.equals( MainMidlet.getText( 19 ) ) )
			{
				// No stage means the exit prompt was opened from the main menu.
				if ( GameCanvas2.instance.stage == null )
					enterMenu( MENU_MAIN, false  );
				else
					enterMenu( MENU_INGAME, false  );
			}
		}
		
		else if ( MenuScreen.currentMenu == MENU_MUSIC_PROMPT )
		{
			if ( item.equals( MainMidlet.getText( 18 ) ) )
				GameCanvas2.musicEnabled = true;
			else if ( item.equals( MainMidlet.getText( 19 ) ) )
				GameCanvas2.musicEnabled = false;
			
			// The options labels were built before the answer, so they are rebuilt to show the
			// chosen music state before the session begins.
			initOptionsMenu();
			GameCanvas2.instance.beginSession();
		}
		
		else if ( MenuScreen.currentMenu == MENU_INGAME )
		{
			if ( item.equals( MainMidlet.getText( 1 ) ) )
			{
				MenuScreen.enterMenu( MenuScreen.MENU_NEWGAME, false );
				MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 1;
			}
			
			else if ( item.equals( MainMidlet.getText( 8 ) ) )
			{
				MenuScreen.enterMenu( MenuScreen.MENU_EXIT, false );
				MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 1;
			}
			
			else if ( item.equals( MainMidlet.getText( 5 ) ) )
			{
				MenuScreen.enterMenu( MenuScreen.MENU_OPTIONS, true  );
			}
			
			else if ( item.equals( MainMidlet.getText( 3 )  ) )
			{
				// An existing save is only overwritten after MENU_CONFIRM_IG. The direct path here
				// and the confirmed path there run the same four steps.
				if ( GameCanvas2.savedGameExists )
				{
					MenuScreen.enterMenu( MenuScreen.MENU_CONFIRM_IG, false );
					MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 1;
				}
				else
				{
					GameCanvas2.instance.stage.saveGame();
					GameCanvas2.instance.connecting = false;
					GameCanvas2.instance.finishing = true;
					GameCanvas2.instance.timeoutAt = System.currentTimeMillis() + 2000;
					
					MenuScreen.enterMenu( MenuScreen.MENU_INGAME, true  );
				}
			}
			
			else if( item.equals( MainMidlet.getText( 7 ) )  )
			{
				String controls = MainMidlet.formatTextArgs( 54, new String[]{ MainCanvas.getOption2Label(), MainCanvas.getOption8Label(),
						MainCanvas.getOption4Label() , MainCanvas.getOption6Label(), 
						MainCanvas.getLeftSoftLabel() , MainCanvas.getRightSoftLabel(),
						MainCanvas.getOption5Label(), MainCanvas.getOption4Label(), MainCanvas.getOption6Label(), 
						MainCanvas.getOption2Label(), MainCanvas.getOption8Label() }  );
		
				MenuScreen.showInfoMenu( MainMidlet.getText(7), controls , MenuScreen.currentMenu, -1 );					
			}
		}
		
		else if ( MenuScreen.currentMenu == MENU_NEWGAME )
		{
			if ( item.equals( MainMidlet.getText( 18 ) ) )
			{
				GameCanvas2.instance.resetAll();
			}
			else 
				enterMenu( MENU_INGAME, false  );
		}
		
		else if ( MenuScreen.currentMenu == MENU_CONFIRM_NEWGAME )
		{
			if ( item.equals( MainMidlet.getText( 18 ) ) )
			{
				GameCanvas2.instance.startLevel( 0 );
			}
			else 
			{
				MenuScreen.enterMenu( MENU_MAIN, false  );
				// Declining puts the cursor back on entry 1. With a saved game present, that is
				// the text 2 entry that opened this prompt.
				MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 1;
			}
		}		
		
		else if ( MenuScreen.currentMenu == MENU_CONFIRM_IG )
		{
			if ( item.equals( MainMidlet.getText( 18 ) ) )
			{
				GameCanvas2.instance.stage.saveGame();
				GameCanvas2.instance.connecting = false;
				GameCanvas2.instance.finishing = true;
				GameCanvas2.instance.timeoutAt = System.currentTimeMillis() + 2000;
			}
			// Both answers end here, reopening the in-game menu on its remembered entry.
			MenuScreen.enterMenu( MenuScreen.MENU_INGAME, false  );
		}
	}
	
	
	/**
	 * Handles at most one key per call: up, down, select and back are tested in that order. Only
	 * the first one that consumePressed reports is handled. Normal menus wrap round at both ends,
	 * while info menus clamp, because their selection is a scroll position. updateVisibleRange
	 * runs only when the selection has actually moved.
	 */
	public final static void update()
	{ 
		
		boolean updateVisibleRange = false;
		
		if ( cursorPulse > 0 )
			cursorPulse--;
		
		// up
		if ( GameCanvas2.consumePressed( 1 ) )
		{		
			// For example, up on entry 0 of a five-entry menu moves the selection to entry 4.
			if ( --MenuScreen.selectedItems[ MenuScreen.currentMenu ] < 0 )
			{
				if ( kinds[ MenuScreen.currentMenu ] == MENU_KIND_INFO )
					MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 0;
				else
				{
					MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 
						MenuScreen.menuItems[ MenuScreen.currentMenu ].length - 1;
					updateVisibleRange = true;
				}	
			}
			else
				updateVisibleRange = true;
				
			cursorPulse = 4;
		}
		
		// down
		else if( GameCanvas2.consumePressed( 2 ) )
		{
			int count =  MenuScreen.menuItems[ MenuScreen.currentMenu ].length ;
			
			// Info menus stop 4 lines before the end, so the last scroll position still shows a
			// full window. For example, 12 lines allow a top line of at most 7, showing lines 7 to
			// 11. A text of five lines or fewer keeps its top line at 0.
			if ( kinds[ MenuScreen.currentMenu ] == MENU_KIND_INFO )
				count = Math.max( count - 4, 1 );
			
			// Down past the last entry wraps to 0 on normal menus; on info menus it stays at count
			// - 1.
			if ( ++MenuScreen.selectedItems[ MenuScreen.currentMenu ] >= count  ) 
			{
				if ( kinds[ MenuScreen.currentMenu ] == MENU_KIND_INFO )
					MenuScreen.selectedItems[ MenuScreen.currentMenu ] = count - 1;
				else
				{
					MenuScreen.selectedItems[ MenuScreen.currentMenu ] = 0;
					updateVisibleRange = true;
				}
			}
			else
				updateVisibleRange = true;
			
			cursorPulse = 4;
		}
		// select
		else if ( GameCanvas2.consumePressed( 16 ) || GameCanvas2.consumePressed( 64 ) )
		{
			// An action target overrides the entry itself, so any entry opens that menu with its
			// selection reset.
			if ( MenuScreen.actionTarget[ MenuScreen.currentMenu ] != -1 )
				MenuScreen.enterMenu( MenuScreen.actionTarget[ MenuScreen.currentMenu ] , true );
			else
				activateItem();
		}
		// back
		else if ( GameCanvas2.consumePressed( 128 ) )
		{	
			// From the in-game menu with a stage loaded, back resumes play in state 10 and leaves
			// the selection at 0 for next time. The later steps still run, but the in-game menu's
			// returnTo stays -1, so nothing else happens.
			if ( currentMenu == MENU_INGAME && GameCanvas2.instance.stage != null ) 
			{
				selectedItems[ currentMenu] = 0;
				// in-game state
				GameCanvas2.state = 10;
				GameCanvas2.clearKeys();
			}
			
			if ( MenuScreen.currentMenu == MENU_INFO )
			{
				// Drops the wrapped lines and title of the info menu before leaving it.
				MenuScreen.menuItems[MENU_INFO] = null;
				MenuScreen.menuTitles[MENU_INFO] = null;
			}
			if ( MenuScreen.returnTo[ MenuScreen.currentMenu ] != -1 )
			{
				MenuScreen.enterMenu(   MenuScreen.returnTo[ MenuScreen.currentMenu ], false );
				MenuScreen.cursorPulse = 0;
			}
		}		
			
		if ( updateVisibleRange )
			updateVisibleRange();
	}
	
	
	
	
	/**
	 * Info menus show a window that starts at the selected line. Other menus centre the selection:
	 * the window starts half of visibleCount above it and is pulled back when it would run past
	 * the end.
	 */
	public final static void  updateVisibleRange()
	{
		if ( kinds[ MenuScreen.currentMenu ] == MENU_KIND_INFO )
		{
			firstVisible = selectedItems[currentMenu];
			lastVisible = Math.min( firstVisible + DISPLAY_ITEM_COUNT , MenuScreen.menuItems[ MenuScreen.currentMenu ].length );
		}
		else
		{
			// For example, with six items, five visible and entry 5 selected, firstVisible starts
			// at 3 and lastVisible at 8. lastVisible is cut to 6 and firstVisible becomes 1,
			// showing entries 1 to 5.
			MenuScreen.firstVisible = Math.max( 0, MenuScreen.selectedItems[ MenuScreen.currentMenu ] - ( MenuScreen.visibleCount >> 1 ) );
			MenuScreen.lastVisible = MenuScreen.firstVisible + MenuScreen.visibleCount;
			
			if ( MenuScreen.lastVisible >= MenuScreen.menuItems[  MenuScreen.currentMenu ].length )
			{
				MenuScreen.lastVisible =  MenuScreen.menuItems[  MenuScreen.currentMenu ].length;
				MenuScreen.firstVisible = Math.max( 0, MenuScreen.lastVisible - MenuScreen.visibleCount );
			}
		}
	}

	
		
	
	// the screen is laid out for 128x160
	public final static void paint( Graphics g )
	{
		// The background goes first: a filled screen for the music prompt, the running stage when
		// one exists, otherwise the splash image. The menu text is drawn over it.
		if ( currentMenu == MENU_MUSIC_PROMPT )	
			GameCanvas2.fillScreen( g, 0 );
		else if ( GameCanvas2.instance.stage != null )
			GameCanvas2.instance.stage.paint( g );
		else
			GameCanvas2.splashImage.draw( g, 0, 0 );
	
		// The title sits halfway between the top of the screen and the top of the panel. For
		// example, a 72-pixel panel starts at (160 - 72) / 2 + 10 = 54, so the title is drawn at y
		// 27, centred on x 64.
		if ( MenuScreen.menuTitles[ MenuScreen.currentMenu  ] != null )
		{	
			g.setColor( 0xffffff );			
			GameCanvas2.drawStringAligned( g, MainCanvas.plainFont, MenuScreen.menuTitles[ MenuScreen.currentMenu ], 
					3, 64, ( ( ( 160 - MenuScreen.panelHeight ) >> 1 ) + 10 ) 
						>> 1, Graphics.TOP | Graphics.HCENTER );
		}
		
		int offsetY = ( ( 160 - MenuScreen.panelHeight ) >> 1 ) + 10;
		g.setColor( 0xffffff );
		
			g.setColor( 0xffffff );
			
			for ( int i = MenuScreen.firstVisible; i < MenuScreen.lastVisible; i++ ) 
			{
				// Rows are centred on x 64, half the 128-pixel width, and move down by lineHeight
				// + 3, the same step panelHeight uses.
				GameCanvas2.drawStringAligned( g, MainCanvas.plainFont, MenuScreen.menuItems[ MenuScreen.currentMenu  ][i], 
						GameCanvas2.instance.stage != null ? 3 : 3, 
						64, offsetY,  Graphics.TOP | Graphics.HCENTER ); 


				if ( kinds[ MenuScreen.currentMenu ] != MENU_KIND_INFO )
				{
					if ( i == MenuScreen.selectedItems[ MenuScreen.currentMenu ] )
					{	
						int plainFontHeight =  MainCanvas.plainFontHeight;				
						// The cursor images sit 5 pixels plus cursorPulse beyond each edge of the
						// centred label: image 0 ends that far left of the text and image 1 starts
						// that far right of it. Both are centred vertically using image 0's
						// height.
						int cursorOffset = ( GameCanvas2.stringWidth( MainCanvas.plainFont, MenuScreen.menuItems[ MenuScreen.currentMenu ][i] ) >> 1 ) + 5 + cursorPulse;			
						
						GameCanvas2.mainImages[ 0 ].draw( g, 64 - cursorOffset - GameCanvas2.mainImages[ 0 ].width , offsetY + ( plainFontHeight - GameCanvas2.mainImages[ 0 ].height >> 1 ) );	
						GameCanvas2.mainImages[ 1 ].draw( g, 64 + cursorOffset, offsetY+ ( plainFontHeight - GameCanvas2.mainImages[ 0 ].height >> 1 ) );
					}
				}
				
				offsetY += GameCanvas2.lineHeight + 3;
			}
			
			// Scroll arrows appear only when there are more than five entries. Normal menus always
			// show both. Info menus hide the upper arrow at the first scroll position and the
			// lower one at count - 1, the same limit update keeps.
			if ( MenuScreen.DISPLAY_ITEM_COUNT < MenuScreen.menuItems[ MenuScreen.currentMenu ].length  )
			{
				final int count = kinds[ MenuScreen.currentMenu ] == MENU_KIND_INFO ? 
						menuItems[ MenuScreen.currentMenu ].length - 4 :  menuItems[ MenuScreen.currentMenu ].length;
				
				if ( kinds[ MenuScreen.currentMenu ] != MENU_KIND_INFO ||  selectedItems[ currentMenu ] > 0 )
					GameCanvas2.buttonImages[3].draw( g, ( 128 - GameCanvas2.buttonImages[0].width ) >> 1 , ( ( 160 - MenuScreen.panelHeight ) >> 1 ) + 10 - GameCanvas2.buttonImages[0].height - 3 );
				if ( kinds[ MenuScreen.currentMenu ] != MENU_KIND_INFO ||  selectedItems[ currentMenu ] < count - 1 )
					GameCanvas2.buttonImages[2].draw( g, ( 128 - GameCanvas2.buttonImages[0].width ) >> 1 , offsetY );
			}
			
			// Bit 1 asks paintSoftKeys for a back key, shown when back does something: resuming
			// play or opening a returnTo target. Bit 2 adds a select key for every non-info menu,
			// and for an info menu only when it has an action target or its enabled flag is set.
			int softKeys = 0 | ( currentMenu  == MENU_INGAME && GameCanvas2.instance.stage != null  || MenuScreen.returnTo[ MenuScreen.currentMenu ] != -1 ? 1 : 0 );
			
			if ( MenuScreen.actionTarget[ MenuScreen.currentMenu ] != -1 || MenuScreen.enabled[ MenuScreen.currentMenu ] 
			                    || MenuScreen.kinds[ MenuScreen.currentMenu ] != MENU_KIND_INFO )
				softKeys |= 2;
			
			GameCanvas2.instance.paintSoftKeys( g, softKeys );
				
	}

}
