/*
 * Builds, refreshes and handles input for the game's menu screens, each known by a byte index.
 * createScreen makes a screen's Sprite tree for an index and keeps the items it must later update
 * in fields. refreshScreen fills those items from the game data, SaveManager and the statistics
 * table. handleEvent reacts to selections and commands, moving between screens through
 * ConcreteMIDlet.gotoScreen and saving settings or the player first where needed. The item fields
 * hold only the latest screen of each kind, so refreshScreen, applySettings and savePlayer need
 * createScreen to have run for that index; returnMenu, lastScreen and instructionIndex carry
 * back-navigation and page state between calls.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import java.util.Vector;

public class MenuScreens
{
	/**
	 * Single shared instance created when the class loads; all per-screen item fields and
	 * navigation state live on it, except returnMenu.
	 */
	public static MenuScreens instance = new MenuScreens();
	
	/**
	 * Screen that Back from statistics screens 55 and 56 returns to; set to 4 by the statistics
	 * menu, or to 103 or 104 when those screens open screen 55.
	 */
	public static byte returnMenu;
	/**
	 * Where the strategy card (screen 101) was opened from: 1 for the main menu, 100 for the game;
	 * Back from 101 returns to the game only when it is 100.
	 */
	public byte lastScreen;

	/**
	 * Indices 100 to 104 get their own screen classes and return at once; every other index gets a
	 * plain Sprite, filled by the switch below. An index with no case returns that Sprite with
	 * only the default back command.
	 */
	public Sprite createScreen(byte screenIndex)
	{
		if(screenIndex == 100)
			return new BlackjackScreen(ConcreteMIDlet.gameData, screenIndex);
		
		if(screenIndex == 102)
		{
			// Its selections are passed by handleEvent to showGameScreen, with the chosen value as
			// the argument.
			GameMenuScreen menu = new GameMenuScreen((byte)7, screenIndex);
			menu.cancelValue = 2;
			menu.backLabel = "Back";
			return menu;
		}
		
		if(screenIndex == 101)
		{
			return new GameMenuScreen((byte)6, screenIndex);
		}
		
		if(screenIndex == 103)
		{
			// Screens 103 and 104 differ here only in the second argument (1 against 0);
			// handleEvent treats them alike, and Back from either leads to High Scores.
			return new GameMenuScreen((byte)8, 1, screenIndex);
		}
		
		if(screenIndex == 104)
		{
			return new GameMenuScreen((byte)8, 0, screenIndex);
		}
		
		
		Sprite s;
		// For example, index 2 gets kind 2 and index 52 gets kind 3.
		if(screenIndex < 20)
			s = new Sprite(2, screenIndex);
		else
			s = new Sprite(3, screenIndex);
		
		// Every screen but the main menu starts with Back and cancel code 2, which handleEvent
		// treats as going back; cases below may override this, as screen 57 does with code 6.
		if(screenIndex != 1)
		{
			s.backLabel = "Back";
			s.cancelValue = 2;
		}
		
		switch(screenIndex)
		{
		case 1:
			// The main menu list is left empty here; refreshScreen fills it. Code 27 is the one
			// handleEvent handles as exit.
			s.flags = 2;
			s.text = "Main Menu";
			s.options.addElement("Select");
			s.optionValues.addElement(new Integer(0));
			s.backLabel = "Exit";
			s.cancelValue = 27;
			break;
		case 2:
		{
			s.text = "Instructions";
			s.flags = 2;
			// The order of these eight entries must match pages 0 to 7 of screen 52, because
			// handleEvent stores the selected position directly in instructionIndex.
			Vector e = s.children;
			e.addElement("Overview");
			e.addElement("Rules");
			e.addElement("Aces Time Crunch");
			e.addElement("Aces Hand Challenge");
			e.addElement("Main Menu Options");
			e.addElement("Controls");
			e.addElement("Game Settings");
			e.addElement("Contact");
			s.options.addElement("Select");
			s.optionValues.addElement(new Integer(14));
			s.backLabel = "Back";
			s.cancelValue = 2;
		}
			break;
		case 52:
		{
			// A single text item holds the page chosen by instructionIndex; an index outside 0 to
			// 7 matches no case, so no title or page text is assigned.
			Sprite t = new Sprite(10, 0);
			switch(instructionIndex)
			{
			case 0:
				s.text = "Overview";
				t.fieldText = "Aces Blackjack by Example Studio.\n\nAces Blackjack is a fully customizable Blackjack game, containing many features and settings.  The game also contains two mini-games to challenge the player and add the competitiveness of contending for high scores.";
				break;
			case 1:
				s.text = "Rules";
				t.fieldText = "In Blackjack, hands are scored by their card point total. The hand with the highest total points wins the hand as long as it doesn't go over 21 (which is called a Bust). If the hands' card point totals are the same, they tie (which is called a Push).\n\nCard Point Values:\n\n  2 through 10 are worth their face value.\n  Jacks, Queens, and Kings are worth 10.\n  Aces are worth 11 unless it would bust the hand, and then they are worth 1.\n\nYou play Blackjack against the dealer. If you bust, you lose, and the dealer doesn't have to draw any more cards. If your hand and the dealer's hand have the same point value, they Push, and neither you nor the dealer wins the hand.\n\nAfter bets are placed, the dealer deals two cards to each player, including himself. One of the dealer's two cards is face up so all the players can see it, and the other is face down.\n\nA two-card hand of 21 (an ace plus a ten-value card) is called a Blackjack and is an automatic winner for the player unless they Push. A player with Blackjack is usually paid 3:2 on their bet. If the dealer has a Blackjack and the player doesn't, the dealer wins the hand.  If the player and dealer both have Blackjack, they Push. If neither side has a Blackjack, the player completely plays out his hand and as long as he does not Bust, the dealer will follow by playing his hand.\n\nThe player's options for playing his hand are to:\n  - Hit - take another card\n  - Stand - take no more cards\n  - Double Down  - double the wager, take exactly one more card, and then Stand\n  - Split - this can only be done when the player has the same valued cards, such as two 8's or Jack and a Queen.  The cards are split into a new hand each with an additional wager equal to the original bet and a new card is added to each hand, the new hands are then played out separately.\n\nThe dealer must Hit until he has at least 17, regardless of what the player has. If the dealer Busts, the player wins. Otherwise, the player's cards must total up to a number higher then the dealer's hand to win. If the dealer and the player have the same value, it is a Push.";
				break;
			case 2:
				s.text = "Aces Time Crunch";
				t.fieldText = "You can choose the Aces Time Crunch game mode by choosing \"New Game\" from the Main Menu, followed by \"Aces Time Crunch\".  The goal of the Aces Time Crunch game is to win as much money as possible within 5 minutes.  The timer in the upper-right corner of the game displays the amount of time remaining.  You can view your high scores for Aces Time Crunch in the \"High Scores\" section from the Main Menu.";
				break;
			case 3:
				s.text = "Aces Hand Challenge"; 
				t.fieldText = "You can choose the Aces Hand Challenge game mode by choosing \"New Game\" from the Main Menu, followed by \"Aces Hand Challenge\". The goal of the Aces Hand Challenge game is to win as much money as possible within 30 hands. The hand countdown in the upper-right corner of the game displays the number of hands remaining.  You can view your high scores for Aces Hand Challenge in the \"High Scores\" section from the Main Menu.";
				break;
			case 4:
				s.text = "Main Menu Options";
				t.fieldText = " - Continue - continues your previous game from where you left off.\n - New Game  - start a new game - a regular game, Aces Time Crunch, or Aces Hand Challenge game.\n - 'Ace - $XXXX' - allows you to change your name and money.\n - Game Settings - contains all the adjustable settings in the game. - Statistics - contains all the statistics generated from the current game and from all previous games.\n - High Scores - contains all the highest scores from the Aces Time Crunch and Aces Hand Challenge games.\n - Strategy Card - displays suggested moves based on the player's and dealer's cards.";
				break;
			case 5:
				s.text = "Controls";
				t.fieldText = "When a new game is started, you will need to select the amount of money to wager. Select the chip amount(s) on the screen to wager using the center-select key and then choose Deal (left soft key).  If you would like to enter a lower amount, choose Clear to clear your bet.\n\nOnce the cards have been dealt, choose Actions (left soft key) and choose between Hit, Stand, Double, or Split using the center select or left soft keys to make your move.\n\nTo go back to the main menu, choose Menu (right soft key).\n\nYou can use the center select key to make the message window go away at the end of a hand.";
				break;
			case 6:
				s.text = "Game Settings";
				t.fieldText = "You can adjust the following options by choosing \"Game Settings\" from the Main Menu:\n\nGame Speed - How fast the game runs.\nNumber of Decks - Select from 1 to 10 decks to be used in the game.\nTable Betting Limits - Select the table minimum/maximum that can be wagered in a hand.\nAllow Double Down after a Split - Choose whether the player is allowed to Double Down after they have Split their cards.\nStart With Previous Bet Amount - Selects if the hand should automatically start with the players previously wagered amount as the bet.\nPause at Game End - At the end of a hand, pauses the game to display the result, until you choose Continue.\nSound On - Whether to play sound during the game.\nAuto-popup Actions Menu - When it is your move, the Actions menu will appear automatically.\n";
				break;
			case 7:
				s.text = "Contact";
				t.fieldText = "For any issues with this game, please contact support@studio.example or check us out on the web at www.studio.example";
				break;
			}
			s.children.addElement(t);
			// Next (code 3) appears on every page but the last; handleEvent then raises
			// instructionIndex and rebuilds screen 52.
			if(instructionIndex < 7)
			{
				s.options.addElement("Next");
				s.optionValues.addElement(new Integer(3));
			}
		}
			break;
		// handleEvent maps list positions 0 and 1 to the Time Crunch and Hand Challenge results.
		case 3:
			s.flags = 2;
			s.text = "High Scores";
			s.children.addElement("Aces Time Crunch");
			s.children.addElement("Aces Hand Challenge");
			s.backLabel = "Back";
			s.cancelValue = 2;
			break;
		// Positions 0 and 1 open screens 55 and 56; no title is set for this screen.
		case 4:
			s.children.addElement("Game Statistics");
			s.children.addElement("Overall Statistics");
			s.backLabel = "Back";
			s.cancelValue = 2;
			break;
		case 55:
		case 56:
			// Only the overall screen offers Reset, code 25, which handleEvent uses to clear and
			// save the overall row.
			if(screenIndex == 55)
				s.text = "Game Statistics";
			else
			{
				s.text = "Overall Statistics";
				s.options.addElement("Reset");
				s.optionValues.addElement(new Integer(25));
			}
			// The items are kept in fields so fillStatistics can rewrite their text on each
			// refresh; only the blank spacer is unnamed, as its text never changes. The addElement
			// order below is the display order.
			titleItem = new Sprite(10, 0);
			Sprite blankItem = new Sprite(10, 1);
			blankItem.fieldText = " ";
			handsItem = new Sprite(10, 2);
			winsItem = new Sprite(10, 3);
			percentWonItem = new Sprite(10, 4);
			staysItem = new Sprite(10, 5);
			hitsItem = new Sprite(10, 6);
			averageHitsItem = new Sprite(10, 7);
			bustsItem = new Sprite(10, 8);
			percentBustsItem = new Sprite(10, 9);
			doubleDownsItem = new Sprite(10, 10);
			percentDoubleDownsItem = new Sprite(10, 11);
			insurancesBoughtItem = new Sprite(10, 12);
			splitsItem = new Sprite(10, 13);
			percentSplitItem = new Sprite(10, 14);
			totalBetItem = new Sprite(10, 15);
			averageBetItem = new Sprite(10, 16);
			totalWonItem = new Sprite(10, 17);
			averageWonItem = new Sprite(10, 18);
			s.children.addElement(titleItem);
			s.children.addElement(blankItem);
			s.children.addElement(handsItem);
			s.children.addElement(winsItem);
			s.children.addElement(percentWonItem);
			s.children.addElement(staysItem);
			s.children.addElement(hitsItem);
			s.children.addElement(averageHitsItem);
			s.children.addElement(bustsItem);
			s.children.addElement(percentBustsItem);
			s.children.addElement(doubleDownsItem);
			s.children.addElement(percentDoubleDownsItem);
			s.children.addElement(insurancesBoughtItem);
			s.children.addElement(splitsItem);
			s.children.addElement(percentSplitItem);
			s.children.addElement(totalBetItem);
			s.children.addElement(averageBetItem);
			s.children.addElement(totalWonItem);
			s.children.addElement(averageWonItem);
			break;
		case 54:
			s.text = "Game Settings";
			// Choice lists (kind 13) hold option items (kind 14) whose numbers are the values used
			// by selectByValue and getSelectedValue; speed offers values 1 to 4.
			speedItem = new Sprite(13, 0);
			speedItem.labelText = "Speed";
			Sprite item = new Sprite(14, 1);
			item.labelText = "Fastest";
			speedItem.children.addElement(item);
			item = new Sprite(14, 2);
			item.labelText = "Fast";
			speedItem.children.addElement(item);
			item = new Sprite(14, 3);
			item.labelText = "Normal";
			speedItem.children.addElement(item);
			item = new Sprite(14, 4);
			item.labelText = "Slow";
			speedItem.children.addElement(item);
			s.children.addElement(speedItem);
			// handleEvent finds this item by its exact label text, so changing the label stops the
			// deck count from being adjusted; the placeholder text is replaced by refreshScreen.
			decksItem = new Sprite(20, 1);
			decksItem.labelText = "Number of Decks:";
			decksItem.fieldText = "0";
			s.children.addElement(decksItem);
			limitsItem = new Sprite(13, 2);
			limitsItem.labelText = "Table Betting Limits";
			// $X - $Y limits.
			item = new Sprite(14, 0);
			// Option values 0 to 3 stand for the four min/max pairs; refreshScreen and
			// applySettings use the same pairs and must be kept in step.
			item.labelText = "$1-$100";
			limitsItem.children.addElement(item);
			item = new Sprite(14, 1);
			item.labelText = "$25-$500";
			limitsItem.children.addElement(item);
			item = new Sprite(14, 2);
			item.labelText = "$100-$1000";
			limitsItem.children.addElement(item);
			item = new Sprite(14, 3);
			item.labelText = "$1000-$100000";
			limitsItem.children.addElement(item);
			s.children.addElement(limitsItem);
			// Checkbox items (kind 12) mirror the boolean settings in SaveManager.
			insuranceItem = new Sprite(12, 3);
			insuranceItem.labelText = "Allow Insurance";
			s.children.addElement(insuranceItem);
			doubleAfterSplitItem = new Sprite(12, 4);
			doubleAfterSplitItem.labelText = "Allow Double Down after a Split";
			s.children.addElement(doubleAfterSplitItem);
			previousBetItem = new Sprite(12, 5);
			previousBetItem.labelText = "Start with Previous Bet Amount";
			s.children.addElement(previousBetItem);
			pauseItem = new Sprite(12, 6);
			pauseItem.labelText = "Pause at Game End";
			s.children.addElement(pauseItem);
			// When this returns false, soundItem is not assigned here, which is why refreshScreen
			// and applySettings check it for null.
			if(GameCanvas.supportsMMApi2())
			{
				soundItem = new Sprite(12, 7);
				soundItem.labelText = "Sound On";
				s.children.addElement(soundItem);
			}
			autoPopupItem = new Sprite(12, 9);
			autoPopupItem.labelText = "Auto-popup Actions Menu";
			s.children.addElement(autoPopupItem);
			break;
		case 57:
			// The name is limited to 10 characters.
			nameItem = new Sprite(11, 0);
			nameItem.labelText = "Name";
			nameItem.maxLength = 10;
			s.children.addElement(nameItem);
			moneyItem = new Sprite(11, 1);
			moneyItem.inputMode = 1;
			moneyItem.labelText = "Money";
			s.children.addElement(moneyItem);
			// OK sends code 5, which makes handleEvent call savePlayer; Cancel sends code 6, which
			// handleEvent treats like Back.
			s.optionValues.addElement(new Integer(5));
			s.options.addElement("OK");
			s.cancelValue = 6;
			s.backLabel = "Cancel";
			break;
		case 53:
			s.text = "About";
			item = new Sprite(10, 0);
			item.fieldText = "Aces Blackjack";
			item.flags = 4;
			s.children.addElement(item);
			item = new Sprite(10, 1);
			item.fieldText = "Version 1.0.8\nDemo Version\n\ncreated by";
			s.children.addElement(item);
			// Kept in a field so refreshScreen can set its image index.
			creditsItem = new Sprite(17, 2);
			s.children.addElement(creditsItem);
			item  = new Sprite(10, 3);
			item.fieldText = "www.studio.example";
			s.children.addElement(item);
			break;
		case 58:
			// This screen's back command is set later by refreshScreen, depending on atRootMenu.
			s.text = "Demo Version";
			item = new Sprite(10, 0);
			item.fieldText = "Thank you for trying the Aces Blackjack demo.  Please purchase the full version.";
			s.children.addElement(item);
			break;
		}
		
		return s;
	}
	
	/**
	 * Brings an already built screen up to date from current data, using the item fields stored by
	 * the latest createScreen for that index; indices without a case are left unchanged.
	 */
	public void refreshScreen(Sprite sprite)
	{
		switch(sprite.index)
		{
		case 1:
		{
			Vector e = sprite.children;
			e.removeAllElements();
			// Continue is listed only when the saved game state is nonzero; this shifts every
			// later position by one, which handleEvent mirrors with its offset.
			if(ConcreteMIDlet.gameData.state != 0)
				e.addElement("Continue");
			e.addElement("New Game");
			BlackjackGame game = ConcreteMIDlet.gameData;
			Player layout = game.player;
			int money;
			// An unfinished variant-1 game shows its own chips; otherwise the general
			// startingChips. For example, state 2, variant 1 and chips 350 give the entry "name -
			// $350".
			if(game.state != 0 && game.variant == 1)
				money = layout.chips;
			else
				money = layout.startingChips;
			e.addElement(new StringBuffer().append(layout.name).append(" - $").append(money).toString());
			e.addElement("Game Settings");
			e.addElement("Statistics");
			e.addElement("High Scores");
			e.addElement("Strategy Card");
			e.addElement("Instructions");
			e.addElement("About");
			// The list is laid out again because its entries were just replaced.
			sprite.layout(true);
		}
			break;
		case 53:
			creditsItem.imageIndex = 7;
			break;
		case 54:
		{
			speedItem.selectByValue(SaveManager.speed);
			decksItem.fieldText = Integer.toString(SaveManager.deckCount);
			// If the stored pair matches none of the four, no selection is made and the list keeps
			// whatever it had selected before.
			if(SaveManager.minBet == 1 && SaveManager.maxBet == 100)
				limitsItem.selectByValue(0);
			else if(SaveManager.minBet == 25 && SaveManager.maxBet == 500)
				limitsItem.selectByValue(1);
			else if(SaveManager.minBet == 100 && SaveManager.maxBet == 1000)
				limitsItem.selectByValue(2);
			else if(SaveManager.minBet == 1000 && SaveManager.maxBet == 100000)
				limitsItem.selectByValue(3);
			insuranceItem.checked = SaveManager.allowInsurance;
			doubleAfterSplitItem.checked = SaveManager.doubleAfterSplit;
			previousBetItem.checked = SaveManager.startWithPreviousBet;
			pauseItem.checked = SaveManager.pauseAtEnd;
			// The sound item only exists when sound is supported.
			if(soundItem != null)
				soundItem.checked = SaveManager.soundEnabled;
			autoPopupItem.checked = SaveManager.autoPopup;
		}
			break;
		case 55:
			// Slot 0 of the statistics table is the current game and slot 1 is overall, matching
			// the titles built here.
			fillStatistics(new StringBuffer().append("Game Statistics for  ").append(ConcreteMIDlet.gameData.player.name).toString(), 0);
			break;
		case 56:
			fillStatistics(new StringBuffer().append("Overall statistics for  ").append(ConcreteMIDlet.gameData.player.name).toString(), 1);
			break;
		case 57:
		{
			BlackjackGame game = ConcreteMIDlet.gameData;
			Player layout = game.player;
			int money;
			if(game.state != 0 && game.variant == 1)
				money = layout.chips;
			else
				money = layout.startingChips;
			sprite.text = new StringBuffer().append(layout.name).append(" - ").append(money).toString();
			nameItem.fieldText = layout.name;
			moneyItem.fieldText = Integer.toString(money);
			// The limit is at least 7 characters but never shorter than the current text, so a
			// stored balance of 12345678 (8 characters) still fits and can be edited.
			moneyItem.maxLength = Math.max(7, moneyItem.fieldText.length());
		}
			break;
		case 58:
			// At the root the back command becomes Exit (code 27), which on this screen ends the
			// application; elsewhere it becomes Menu (code 17), which leads to the main menu.
			if(atRootMenu)
			{
				sprite.backLabel = "Exit";
				sprite.cancelValue = 27;
			}
			else
			{
				sprite.backLabel = "Menu";
				sprite.cancelValue = 17;
			}
			// Option widths are measured again because the back label just changed.
			sprite.measureOptionWidths();
			break;
		}
	}
	
	/**
	 * Type 1 events carry a list position in value; type 2 events carry a command code in menuKey,
	 * the codes that createScreen stores in cancelValue and optionValues; type 3 events are item
	 * adjustments. After the per-screen switch, a Back or Cancel command runs the shared
	 * navigation at the end.
	 */
	public void handleEvent(Sprite sprite, Sprite item, byte type, int value, int menuKey)
	{
		// Codes 2 (Back) and 6 (Cancel) both count as going back.
		boolean goBack = type == 2 && (menuKey == 2 || menuKey == 6);
		
		
		// The exit code is handled before any screen logic: on screen 58 it destroys the
		// application, and on every other screen it only sets hint mode.
		if(type == 2 && menuKey == 27)
		{
			if(sprite.index != 58)
				ConcreteMIDlet.setHintMode(true);
			else
				ConcreteMIDlet.instance.destroyApp(true);
			return;
		}
		
		switch(sprite.index)
		{
		case 1:
		{
			if(type == 1)
			{
				// Item indices shift by one when "Continue" is shown.
				int offset = ConcreteMIDlet.gameData.state == 0 ? 0 : 1;
				// With a game in progress the offset is 1, so position 0 is Continue, 1 is New
				// Game, and 8 is About; with no game the offset is 0 and position 0 is New Game.
				if(value == 0 && offset == 1)
					ConcreteMIDlet.gotoScreen((byte)100, false);
				else if(value == 0 + offset)
            		ConcreteMIDlet.gotoScreen((byte)102, true);
				else if(value == 1 + offset)
				{
					ConcreteMIDlet.gotoScreen((byte)57, true);
				}
				else if(value == 2 + offset)
            		ConcreteMIDlet.gotoScreen((byte)54);
				else if(value == 3 + offset)
				{
					ConcreteMIDlet.gotoScreen((byte)4);
				}
				else if(value == 4 + offset)
					ConcreteMIDlet.gotoScreen((byte)3);
				else if(value == 5 + offset)
				{
					lastScreen = 1;
					ConcreteMIDlet.gotoScreen((byte)101);
				}
				else if(value == 6 + offset)
            		ConcreteMIDlet.gotoScreen((byte)2);
				else if(value == 7 + offset)
					ConcreteMIDlet.gotoScreen((byte)53);
				
			}
		}
			break;
		case 2:
		{
			// Positions outside 0 to 7 are ignored, so instructionIndex always stays a valid page
			// number.
			if(type == 1 && value >= 0 && value <= 7)
			{
				instructionIndex = (byte)value;
				ConcreteMIDlet.gotoScreen((byte)52);
			}
		}
			break;
		case 3:
		{
			if(type == 1)
			{
				if(value == 0)
				{
            		ConcreteMIDlet.showTimeCrunchResult(false, "Aces Time Crunch", -1);
				}
				else if(value == 1)
					ConcreteMIDlet.showHandChallengeResult(false, "Aces Hand Challenge", -1);
			}
		}
			break;
		case 4:
		{
			if(type == 1)
			{
				// Set before opening either statistics screen so that Back from it returns to this
				// menu.
				returnMenu = 4;
				if(value == 0)
					ConcreteMIDlet.gotoScreen((byte)55);
				else if(value == 1)
					ConcreteMIDlet.gotoScreen((byte)56);
			}
		}
			break;
		case 52:
		{
			if(type == 2 && menuKey == 3)
			{
				// On the last page Next does nothing.
				if(instructionIndex < 7)
				{
					++instructionIndex;
            		ConcreteMIDlet.gotoScreen((byte)52);
				}
			}
		}
			break;
		case 54:
		{
			// Back from settings copies the items into SaveManager and saves them before leaving,
			// so changes apply whenever this screen is left with Back.
			if(type == 2 && menuKey == 2)
			{
				applySettings();
				ConcreteMIDlet.gotoScreen((byte)1, false);
				break;
			}
			// Code 2 lowers and code 5 raises the count, which is then clamped to 1..10; for
			// example "10" raised gives 11 and is stored as "10".
			if(type == 3 && item.labelText.equals("Number of Decks:"))
			{
				int decks = Integer.parseInt(item.fieldText);
				if(menuKey == 2)
					decks--;
				else if(menuKey == 5)
					decks++;
				if(decks > 10)
					decks = 10;
				else if(decks < 1)
					decks = 1;
				item.fieldText = Integer.toString(decks);
			}
		}
			break;
		case 56:
		{
			if(type == 2 && menuKey == 25)
			{
				// Clears the overall row, saves it, and re-enters screen 56 so the zeroed values
				// are shown.
				ConcreteMIDlet.clearStatistics(1);
				SaveManager.savePlayers();
            	ConcreteMIDlet.gotoScreen((byte)56, true);
			}
		}
		break;
		case 57:
		{
			// savePlayer runs only for OK; when it rejects the input it shows an alert and the
			// screen stays open.
			if(type == 2 && menuKey == 5 && savePlayer())
				ConcreteMIDlet.gotoScreen((byte)1, true);
		}
		break;
		case 58:
		{
			if(type == 2 && menuKey == 17)
				ConcreteMIDlet.gotoScreen((byte)1, true);
		}
		break;
		case 100:
		{
			if(type == 2 && menuKey == 17)
				ConcreteMIDlet.gotoScreen((byte)1, true);
			if(type == 2 && menuKey == 26)
			{
				// Recording 100 makes Back from the strategy card return to the game instead of
				// the main menu.
				lastScreen = 100;
            	ConcreteMIDlet.gotoScreen((byte)101, true);
			}
		}
		break;
		case 102:
		{
			if(type == 1)
				ConcreteMIDlet.showGameScreen(true, (byte)value);
		}
		break;
		case 103:
		case 104:
			if(type == 2 && menuKey == 17)
				ConcreteMIDlet.gotoScreen((byte)1, true);
			else if(type == 1 && menuKey == 0)
				ConcreteMIDlet.showGameScreen(true, (byte)value);
			else if(type == 1 && menuKey == 1)
			{
				// Remembering this screen makes Back from statistics return here.
				returnMenu = sprite.index;
				ConcreteMIDlet.gotoScreen((byte)55, true);
			}
			break;
		}
		// The shared back navigation runs after the per-screen handling for every screen.
		if(goBack)
		{
			// Return to the game when the strategy card was opened from it.
			if(sprite.index == 101 && lastScreen == 100)
				ConcreteMIDlet.gotoScreen((byte)100, false);
			else if(sprite.index == 104 || sprite.index == 103)
				ConcreteMIDlet.gotoScreen((byte)3, false);
			else
			{
        		// Statistics screens return to whichever menu opened them, as recorded in
        		// returnMenu.
        		if(sprite.index == 55 || sprite.index == 56)
				{
					ConcreteMIDlet.gotoScreen(returnMenu, false);
				}
				else if(sprite.index == 52)
					ConcreteMIDlet.gotoScreen((byte)2);
        		else
        			ConcreteMIDlet.gotoScreen((byte)1, false);
			}
		}
		
	}
    
    /**
     * Settings items from screen 54, read by refreshScreen and applySettings; soundItem can stay
     * null.
     */
    private Sprite speedItem;
    private Sprite decksItem;
    private Sprite limitsItem;
    private Sprite insuranceItem;
    private Sprite doubleAfterSplitItem;
    private Sprite previousBetItem;
    private Sprite pauseItem;
    private Sprite soundItem;
    private Sprite autoPopupItem;
    
    /**
     * Statistics items from screens 55 and 56, written by fillStatistics.
     */
    private Sprite titleItem;
    private Sprite handsItem;
    private Sprite winsItem;
    private Sprite percentWonItem;
    private Sprite staysItem;
    private Sprite hitsItem;
    private Sprite averageHitsItem;
    private Sprite bustsItem;
    private Sprite percentBustsItem;
    private Sprite doubleDownsItem;
    private Sprite percentDoubleDownsItem;
    private Sprite insurancesBoughtItem;
    private Sprite splitsItem;
    private Sprite percentSplitItem;
    private Sprite totalBetItem;
    private Sprite averageBetItem;
    private Sprite totalWonItem;
    private Sprite averageWonItem;
    
    /**
     * Edit fields from screen 57, read by refreshScreen and savePlayer.
     */
    private Sprite nameItem;
    private Sprite moneyItem;
    
    /**
     * Credits item from screen 53, whose image refreshScreen sets.
     */
    private Sprite creditsItem;

    /**
     * Fills the statistics items of the last built screen from row slot of statistics.
     */
    private void fillStatistics(String title, int slot)
    {
    	int hands = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_HANDS];
		int wins = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_WINS];
		// Derived values use integer division and become 0 when hands is 0; for example, 3 wins in
		// 7 hands gives 300 / 7 = 42.
		int percentWon = hands > 0 ? wins * 100 / hands : 0;
		int stays = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_STANDS];
		int hits = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_HITS];
		// Averages are truncated too: 10 hits over 4 hands shows 2.
		int averageHits = hands > 0 ? hits / hands : 0;
		int busts = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_BUSTS];
		int percentBusts = hands > 0 ? busts * 100 / hands : 0;
		int doubleDowns = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_DOUBLES];
		int percentDoubles = hands > 0 ? doubleDowns * 100 / hands : 0;
		int insurances = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_INSURANCES];
		int splits = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_SPLITS];
		int percentSplit = hands > 0 ? splits * 100 / hands : 0;
		int totalBet = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_TOTAL_BET];
		int averageBet = hands > 0 ? totalBet / hands : 0;
		int totalWon = ConcreteMIDlet.statistics[slot][ConcreteMIDlet.SLOT_TOTAL_WON];
		int averageWon = hands > 0 ? totalWon / hands : 0;
		
                    
		titleItem.fieldText = title;
        
		// Appended after each percentage value.
		char marker = '%';
		String s = new StringBuffer().append("Hands: ").append(hands).toString();
		handsItem.fieldText = s;
		s = new StringBuffer().append("Wins: ").append(wins).toString();
		winsItem.fieldText = s;
		s = new StringBuffer().append("Percent Won: ").append(percentWon).append(marker).toString();
		percentWonItem.fieldText = s;
		s = new StringBuffer().append("Stays: ").append(stays).toString();
		staysItem.fieldText = s;
		s = new StringBuffer().append("Hits: ").append(hits).toString();
		hitsItem.fieldText = s;
		s = new StringBuffer().append("Average Hits per Hand: ").append(averageHits).toString();
		averageHitsItem.fieldText = s;
		s = new StringBuffer().append("Busts: ").append(busts).toString();
		bustsItem.fieldText = s;
		s = new StringBuffer().append("Percent Busts: ").append(percentBusts).append(marker).toString();
		percentBustsItem.fieldText = s;
		s = new StringBuffer().append("Double Downs: ").append(doubleDowns).toString();
		doubleDownsItem.fieldText = s;
		s = new StringBuffer().append("Percent Double Downs: ").append(percentDoubles).append(marker).toString();
		percentDoubleDownsItem.fieldText = s;
		s = new StringBuffer().append("Bought Insurance: ").append(insurances).append(" time(s)").toString();
		insurancesBoughtItem.fieldText = s;
		s = new StringBuffer().append("Splits: ").append(splits).toString();
		splitsItem.fieldText = s;
		s = new StringBuffer().append("Percent split: ").append(percentSplit).append(marker).toString();
		percentSplitItem.fieldText = s;
		s = new StringBuffer().append("Total Amount Bet: $").append(totalBet).toString();
		totalBetItem.fieldText = s;
		s = new StringBuffer().append("Average Amount Bet per Hand: $").append(averageBet).toString();
		averageBetItem.fieldText = s;
		s = new StringBuffer().append("Total Amount Won: $").append(totalWon).toString();
		totalWonItem.fieldText = s;
		s = new StringBuffer().append("Average Amount Won per Hand: $").append(averageWon).toString();
		averageWonItem.fieldText = s;
	}
	
    /**
     * Copies the settings screen into SaveManager and saves it. This relies on screen 54 having
     * been built.
     */
    private void applySettings()
    {
        // The deck text is parsed without checks; handleEvent keeps it within 1..10, and
        // refreshScreen fills it from the stored count.
        SaveManager.speed = speedItem.getSelectedValue();
        SaveManager.deckCount = Integer.valueOf(decksItem.fieldText).intValue();
        // A selected value outside 0 to 3 leaves the stored minimum and maximum bets unchanged.
        if(limitsItem.getSelectedValue() == 0)
        {
        	SaveManager.minBet = 1;
        	SaveManager.maxBet = 100;
        }
        else if(limitsItem.getSelectedValue() == 1)
        {
        	SaveManager.minBet = 25;
        	SaveManager.maxBet = 500;
        }
        else if(limitsItem.getSelectedValue() == 2)
        {
        	SaveManager.minBet = 100;
        	SaveManager.maxBet = 1000;
        }
        else if(limitsItem.getSelectedValue() == 3)
        {
        	SaveManager.minBet = 1000;
        	SaveManager.maxBet = 100000;
        }
        SaveManager.allowInsurance = insuranceItem.checked;
        SaveManager.doubleAfterSplit = doubleAfterSplitItem.checked;
        SaveManager.startWithPreviousBet = previousBetItem.checked;
        SaveManager.pauseAtEnd = pauseItem.checked;
        if(soundItem != null)
        	SaveManager.soundEnabled = soundItem.checked;
        SaveManager.autoPopup = autoPopupItem.checked;
        // Persisted only after every setting has been copied.
        SaveManager.saveSettings();
    }
    
    /**
     * Page shown by screen 52, from 0 to 7; set from the instructions list and raised by Next.
     */
    public byte instructionIndex;
    
    /**
     * Returns true after storing the name and money and saving the game; returns false after an
     * alert, leaving the player unchanged.
     */
    private boolean savePlayer()
    {
    	BlackjackGame game = ConcreteMIDlet.gameData;
    	Player layout = game.player;
        // An empty name or money field is rejected before anything is changed.
        if(nameItem.fieldText.length() == 0)
        {
            ConcreteMIDlet.showAlert("Error", "The player must have a name.");
            return false;
        }
        else if(moneyItem.fieldText.length() == 0)
        {
            ConcreteMIDlet.showAlert("Error", "The player must have money.");
            return false;
        }
        else
        {
        	layout.name = nameItem.fieldText;
        	// The money field takes digits only, and is not empty here.
        	int money = Integer.parseInt(moneyItem.fieldText);
        	// In a saved mode-1 game the money is that game's own chips. Otherwise it is the
        	// general balance.
        	if(game.state != 0 && game.variant == 1)
				layout.chips = money;
			else
				layout.startingChips = money;
            // The whole game is saved, so the new name and money persist.
            SaveManager.saveGame(game);
            return true;
        }
    }
    
    /**
     * Chooses whether screen 58 offers Exit or Menu as its back command.
     */
    public boolean atRootMenu;
}
