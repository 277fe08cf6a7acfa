/*
 * Runs one blackjack table as a state machine driven by handleAction. The BlackjackScreen in table
 * calls it with an action code and a value, and the game answers through table callbacks. A new
 * game picks the variant and sets chips, rebuilds the shoe when SaveManager.deckCount changes, and
 * reshuffles. Cards exist once in shoe. drawPile holds the shuffled ones not on the table and is
 * dealt from its end until the cut-card mark calls for a reshuffle. encode and decode save and
 * restore the variant, state, pile order, both players and the timer, with cards stored as shoe
 * positions. table must be assigned before startRound or reshuffle runs, because both call into
 * it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public class BlackjackGame
{
    /**
     * Phase as handleAction sets it: 1 after startRound, 2 when dealing starts, 4 during player
     * moves, 5 while the dealer plays, 6 while hands are settled, 7 at round end, and 0 after
     * endRound.
     */
    public byte state = 0;
    /**
     * Variant 1, 2 or 3, set by startRound on a new game. It picks the starting chips, the timer,
     * the bet limits in getBetLimits and which round counter advances. It is -1 until the first
     * new game.
     */
    public byte variant = -1;
    
    /**
     * Every card of every deck in buildShoe's fixed order. Saves refer to cards by their index
     * here, so that order must match between save and load.
     */
    private Vector shoe;
    /**
     * Shuffled cards not currently in any hand. drawCard takes its card from the end.
     */
    private Vector drawPile;
    /**
     * Starts at -1, so the first new game builds the shoe unless SaveManager.deckCount is also -1.
     */
    private int deckCount;
    /**
     * Pile size at which the cut card is reached. reshuffle sets it, and isCutCardReached and
     * isCutCardNext compare the pile against it.
     */
    private int cutCardAt;
    /**
     * Cards a fresh pile deals before reaching cutCardAt. proportionalShare divides by it.
     */
    private int cardsBeforeCut;
    
    public Player player = null;
    public Player dealer = null;
    public BlackjackScreen table = null;
    /**
     * Set by closeInsurance and cleared by startRound. While it is true, action 5 returns false.
     */
    private boolean playerDone = false;
    public boolean roundLocked = false;
    public boolean autoPlay = false;
    public boolean optionOffered = false;
    public boolean hintsEnabled = false;
    /**
     * Move picked in action 10, kept so that step 4 with value 2 and action 7 can replay it. It
     * starts as 2, which is stand in Player.act.
     */
    private byte lastAction = 2;
    /**
     * Seconds left in variant 2. It is -1 when the variant has no timer.
     */
    public int timeLeft = -1;
    /**
     * Round counters per variant. Action 3 bumps one and table.updateCountdown shows it, and
     * action 19 ends variant 3 when its counter reaches 30.
     */
    private int variantCountOne = -1;
    private int variantCountTwo = -1;
    private int variantCountThree = -1;
    /**
     * Shared by every game for both the shuffle order and the cut-card position.
     */
    private static Random random = new Random();
    
    /**
     * The players' hand lists are empty here, so startRound must run before anything calls
     * getCurrentHand or cardCount. On an empty Vector, elementAt(0) throws.
     */
    public BlackjackGame()
    {
        this.timeLeft = -1;
        
        this.variantCountOne = -1;
        this.variantCountTwo = -1;
        this.variantCountThree = -1;
        this.shoe = new Vector();
        this.drawPile = new Vector();
        this.deckCount = -1;
        
        this.player = new Player("x", this);
        this.dealer = new Player("Dealer", this);
    }
    
    /**
     * With newGame false, startRound does not read the variant argument.
     */
    public void beginRound(boolean newGame)
    {
        this.startRound(newGame, (byte) -1);
    }
    
    /**
     * Both players are reset first. With newGame false, their hands' money goes back to chips
     * before the next bet is shown. On a new game, the hands are already cleared when reshuffle
     * runs, so allCards finds no cards and the whole shoe goes into the pile.
     */
    public void startRound(boolean newGame, byte newVariant)
    {
        this.dealer.reset(newGame);
        this.player.reset(newGame);
        
        if (newGame)
        {
            this.variant = newVariant;
            
            this.variantCountOne = 0;
            this.variantCountTwo = 0;
            this.variantCountThree = 0;
            
            // Variant 1 keeps the player's own startingChips. Variants 2 and 3 restart at 1000
            // chips, and variant 2 also sets timeLeft to 300 seconds.
            switch (this.variant)
            {
                case 1:
                {
                    this.player.chips = this.player.startingChips;
                    this.timeLeft = -1;
                    break;
                }
                    
                case 2:
                {
                    this.player.chips = 1000;
                    this.timeLeft = 300;
                    break;
                }
                    
                case 3:
                {
                    this.player.chips = 1000;
                    this.timeLeft = -1;
                }
            }
            
            // The shoe is rebuilt only when the deck count changes. Otherwise the same Card
            // objects are kept and only reshuffled.
            if (SaveManager.deckCount != this.deckCount)
            {
                this.deckCount = SaveManager.deckCount;
                this.buildShoe(SaveManager.deckCount);
            }
            
            this.reshuffle();
        }
        
        // table must be set by now, because resetRound and setBetAmount are called on it.
        this.state = 1;
        this.playerDone = false;
        this.roundLocked = false;
        this.table.resetRound(newGame);
        
        if (newGame)
        {
            this.table.setBetAmount(0, true);
        }
        else
        {
            // Player.reset may already have preloaded this bet from openingStake.
            this.table.setBetAmount(this.player.getCurrentHand().bet, false);
        }
    }
    
    public void placeBet(int amount)
    {
        this.player.setBet(amount);
    }
    
    /**
     * Ends the insurance offer, so action 5 returns false for the rest of the round. Insurance
     * counts toward the statistics only if some was bet. Always returns true.
     */
    public boolean closeInsurance()
    {
        this.roundLocked = false;
        this.playerDone = true;
        this.player.recordInsurance();
        
        return true;
    }
    
    /**
     * onChipsChanged is evaluated before the ||, so the table hears about every move even when act
     * already returned true. The result is true if either call returned true.
     */
    public boolean performAction(byte action)
    {
        this.state = 4;
        boolean result = this.player.act(action);
        
        return this.table.onChipsChanged(this.player.getCurrentHand(), action) || result;
    }
    
    /**
     * Collects every card on the table: all player hands plus the dealer's current hand. reshuffle
     * uses it to keep cards in play out of the new pile.
     */
    public Vector allCards()
    {
        Vector cards = new Vector();
            
        for (int handIndex = 0; handIndex < this.player.hands.size(); ++handIndex)
        {
            Hand hand = (Hand) this.player.hands.elementAt(handIndex);
            
            for (int cardIndex = 0; cardIndex < hand.cards.size(); ++cardIndex)
            {
                cards.addElement(hand.cards.elementAt(cardIndex));
            }
        }
            
        for (int cardIndex = 0; cardIndex < this.dealer.getCurrentHand().cards.size(); ++cardIndex)
        {
            cards.addElement(this.dealer.getCurrentHand().cards.elementAt(cardIndex));
        }
        
        return cards;
    }
    
    /**
     * Runs handleAction with value 0.
     */
    public boolean choose(int action)
    {
        return this.handleAction(action, 0);
    }
    
    /**
     * Single entry point of the round. action picks the step and value carries its argument: a bet
     * for 2, a sub-step for 4, a move code for 10, an outcome code for 18. For several steps the
     * boolean returned comes straight from a table callback or from drawCard.
     */
    public boolean handleAction(int action, int value)
    {
        boolean result = false;
        
        done:
        {
            switch (action)
            {
                case 0:
                {
                    // isCutCardReached reports that the pile has shrunk to the cutCardAt mark, so
                    // the pile is rebuilt before the next round.
                    if (this.isCutCardReached())
                    {
                        this.reshuffle();
                        result = this.table.onReshuffle();
                        break done;
                    }
                    
                    // Below the cut-card mark, this step behaves like action 1.
                    this.state = 1;
                    result = this.table.onDealFinished();
                    break done;
                }
                
                case 1:
                {
                    this.state = 1;
                    result = this.table.onDealFinished();
                    break done;
                }
                
                case 2:
                {
                    this.placeBet(value);
                    result = true;
                    break done;
                }
                
                // Bumps the round counter of the active variant before showing it. recordHand
                // charges openingStake to wagered again for this round.
                case 3:
                {
                    this.state = 2;
                    
                    switch (this.variant)
            	    {
                        case 1:
                			this.table.updateCountdown(++this.variantCountOne);
                			break;
                        case 2:
                			this.table.updateCountdown(++this.variantCountTwo);
                			break;
		                case 3:
		                	this.table.updateCountdown(++this.variantCountThree);
		                break;
		            }
            
                    this.player.recordHand();
                    this.table.scheduleDeal(4, 0);
                    break;
                }
                
                case 4:
                {
                    // Dealing sub-steps chosen by value: 0 deals the opening cards, 1 gives a
                    // split hand its second card, 2 replays a hit or double, and 3 draws one
                    // dealer card.
                    switch ((byte) value)
                    {
                        case 0:
                        {
                            // Deal order is player, dealer, player, dealer, one card per call. The
                            // dealer's first card gets faceUp true (count 0). The dealer's second
                            // card is the only one dealt with faceUp false; actions 6 and 13 later
                            // flip it. Once the dealer has two cards, play passes to state 4.
                            if (this.player.cardCount() == 0 || this.player.cardCount() == 1 && this.dealer.cardCount() == 1)
                            {
                                result = this.drawCard(this.player, this.player.getCurrentHand(), true);
                                
                                if (result)
                                {
                                    break done;
                                }
                                
                                break;
                            }
                            
                            if (this.dealer.cardCount() >= 2)
                            {
                                this.state = 4;
                            }
                            else
                            {
                                result = this.drawCard(this.dealer, this.dealer.getCurrentHand(), this.dealer.cardCount() == 0);
                                
                                if (result)
                                {
                                    break done;
                                }
                            }
                            
                            break;
                        }
                        
                        case 1:
                        {
                            // Only a hand left with a single card by Player.act's split receives a
                            // card here. Any other hand is left as it is.
                            if (this.player.cardCount() == 1)
                            {
                                this.drawCard(this.player, this.player.getCurrentHand(), true);
                            }
                            
                            break;
                        }
                        
                        case 2:
                        {
                            // Replays the hit or double chosen in action 10. When that returns
                            // true, table.requestNextBet is called.
                            if (this.performAction(this.lastAction))
                            {
                                this.table.requestNextBet();
                            }
                            
                            break;
                        }
                        
                        case 3:
                        {
                            // Dealer draws after the opening deal are always face up.
                            this.drawCard(this.dealer, this.dealer.getCurrentHand(), true);
                        }
                    }
                    
                    break;
                }
                
                case 5:
                {
                    // Insurance is offered only when SaveManager allows it, the dealer's first
                    // card has rank 1, closeInsurance has not run this round, and chips cover half
                    // the opening stake. With integer division, a stake of 25 needs 12 chips.
                    result = SaveManager.allowInsurance && this.dealer.getCurrentHand().getCard(0).rank == 1 && !this.playerDone && this.player.chips >= this.player.openingStake / 2;
                    break done;
                }
                
                case 6:
                {
                    // With split hands the blackjack check is skipped and the step returns false.
                    if (this.player.hands.size() > 1)
                    {
                        break done;
                    }
                    
                    if (this.player.getCurrentHand().isBlackjack() || this.dealer.getCurrentHand().isBlackjack())
                    {
                        // Dealer blackjack: the hole card is shown, insurance pays through
                        // payInsurance, and the main bet is lost unless the player also has
                        // blackjack. In that case the bet stays and reset returns it.
                        if (this.dealer.getCurrentHand().isBlackjack())
                        {
                            if (!this.dealer.getCurrentHand().getCard(1).faceUp)
                            {
                                this.dealer.getCurrentHand().getCard(1).faceUp = true;
                                this.table.onStatusChanged();
                            }
                            
                            this.player.payInsurance();
                            
                            if (!this.player.getCurrentHand().isBlackjack())
                            {
                                this.player.clearBet();
                            }
                        }
                        else if (this.player.getCurrentHand().isBlackjack())
                        {
                            // A player blackjack without a dealer blackjack pays at the
                            // SaveManager.blackjackPayout rate, and the insurance bet on the hand
                            // is zeroed.
                            this.player.settleCurrentHand(true);
                            this.player.clearInsuranceBet();
                        }
                        
                        // Any blackjack ends the round at once in state 7 and returns true. When
                        // neither side has one, the step returns false and play continues.
                        this.state = 7;
                        this.table.showBlackjackResult(this.dealer.getCurrentHand().isBlackjack(), this.player.getCurrentHand().isBlackjack(), this.player.getCurrentHand());
                        result = true;
                        break done;
                    }
                    
                    result = false;
                    break done;
                }
                
                case 7:
                {
                    // Same replay as step 4 with value 2, but this step returns true whatever the
                    // replay reports.
                    result = this.performAction(this.lastAction);
                    
                    if (result)
                    {
                        this.table.requestNextBet();
                    }
                    
                    result = true;
                    break done;
                }
                
                case 8:
                {
                    // After a split the current hand holds one card, so a deal with value 1 is
                    // scheduled and the step returns false. Otherwise it returns true.
                    if (this.player.cardCount() == 1)
                    {
                        this.table.scheduleDeal(1, 1);
                        break done;
                    }
                    
                    result = true;
                    break done;
                }
                
                case 9:
                {
                    // True once the current hand is at 21 or over.
                    if (this.player.getCurrentHand().getValue() < 21)
                    {
                        break done;
                    }
                    
                    result = true;
                    break done;
                }
                
                case 10:
                {
                    this.state = 4;
                    // value is the move code from Player.act.
                    this.lastAction = (byte) value;
                    
                    // Action codes follow Player.act: 1 hit, 2 stand, 3 double, 4 split. Hit and
                    // double go through a scheduled step 4 with value 2, which replays lastAction.
                    switch (this.lastAction)
                    {
                        case 1:
                        case 3:
                        {
                            this.table.scheduleDeal(1, 2);
                            break done;
                        }
                        
                        case 2:
                        {
                            if (this.performAction(this.lastAction))
                            {
                                this.table.requestNextBet();
                                break done;
                            }
                            
                            break done;
                        }
                        
                        case 4:
                        {
                            // Split goes to table.applySplit with the current hand's index instead
                            // of through performAction.
                            this.table.applySplit(this.player.currentHand);
                            break done;
                        }
                    }
                    
                    // Any other move code does nothing and returns false.
                    break done;
                }
                
                case 11:
                {
                    // A bust hand loses its bet right away (bust zeroes it). A hand at 21
                    // or already doubled cannot act again, so it stands automatically.
                    if (this.player.getCurrentHand().isBust())
                    {
                        this.player.bust();
                        this.table.showBust(this.player.getCurrentHand());
                    }
                    else if (this.player.getCurrentHand().getValue() == 21 || this.player.getCurrentHand().doubled)
                    {
                        this.player.getCurrentHand().stood = true;
                    }
                
                    // With two hands: if hand 0 has stood, current becomes 1 and the step returns
                    // true. If hand 1 has stood, current wraps to 0 and the step returns false. A
                    // hand that has not stood also returns true.
                    if (this.player.getCurrentHand().stood)
                    {
                        if (this.player.currentHand >= this.player.hands.size() - 1)
                        {
                            this.player.currentHand = 0;
                            this.table.refreshPlayerHand();
                            break done;
                        }
                        
                        ++this.player.currentHand;
                        this.table.refreshPlayerHand();
                    }
                    
                    result = true;
                    break done;
                }
                
                case 12:
                {
                    // Makes the first hand that is not bust current and returns true. Returns
                    // false only when every hand busted.
                    result = true;
                    
                    for (int handIndex = 0; handIndex < this.player.hands.size(); ++handIndex)
                    {
                        if (!((Hand) this.player.hands.elementAt(handIndex)).isBust())
                        {
                            result = false;
                            this.player.currentHand = handIndex;
                            break;
                        }
                    }
                    
                    if (result)
                    {
                        result = false;
                        break done;
                    }
                    
                    result = true;
                    break done;
                }
                
                case 13:
                {
                    this.state = 5;
                    
                    // The first call only shows the hole card. Later calls schedule one dealer
                    // draw each until the dealer's value reaches SaveManager.dealerStandScore.
                    if (!this.dealer.getCurrentHand().getCard(1).faceUp)
                    {
                        this.dealer.getCurrentHand().getCard(1).faceUp = true;
                        this.table.onStatusChanged();
                        result = true;
                        break done;
                    }
                    
                    if (this.dealer.getCurrentHand().getValue() < SaveManager.dealerStandScore)
                    {
                        this.table.scheduleDeal(1, 3);
                        result = true;
                        break done;
                    }
                    
                    result = false;
                    break done;
                }
                
                case 14:
                {
                    // Once the dealer reaches the stand score, the final value goes to
                    // table.showDealerBust and the step returns false. True means the dealer is
                    // still below the score.
                    if (this.dealer.getCurrentHand().getValue() >= SaveManager.dealerStandScore)
                    {
                        this.table.showDealerBust(this.dealer.getCurrentHand().getValue());
                        result = false;
                        break done;
                    }
                    
                    result = true;
                    break done;
                }
                
                case 15:
                {
                    // A dealer bust settles every hand as an even-money win. Hands that busted
                    // earlier had their bet zeroed by Player.bust, so their payout is 0.
                    if (this.dealer.getCurrentHand().isBust())
                    {
                    	this.player.settleAllHands(false);
                    	result = false;
                    	break done;
                    }
                    
                    result = true;
                    break done;
                }
                
                case 16:
                {
                    // Walks through the hands one per call. A settled hand or one with no bet is
                    // passed over. After the last hand, state becomes 7 and the step returns true.
                    // Otherwise it returns false, both when the current hand still holds a live
                    // bet and after advancing.
                    this.state = 6;
                    
                    if (this.player.getCurrentHand().settled || this.player.getCurrentHand().bet == 0)
                    {
                        if (this.player.currentHand >= this.player.hands.size() - 1)
                        {
                            this.state = 7;
                            result = true;
                            break done;
                        }
                        
                        ++this.player.currentHand;
                        this.table.refreshPlayerHand();
                    }
                    
                    result = false;
                    break done;
                }
                
                case 17:
                {
                    // Outcome codes for action 18: 1 player wins, 2 push, 3 player loses. Player
                    // 20 against dealer 18 gives 1, 18 against 18 gives 2, and 17 against 19 gives
                    // 3. A bust player can never equal an unbust dealer's value, so it gets 3. A
                    // dealer bust gives 1.
                    byte outcome = 0;
                    
                    if (!this.dealer.getCurrentHand().isBust() && (this.player.getCurrentHand().isBust() || this.player.getCurrentHand().getValue() <= this.dealer.getCurrentHand().getValue()))
                    {
                        if (this.player.getCurrentHand().getValue() == this.dealer.getCurrentHand().getValue())
                        {
                            outcome = 2;
                        }
                        else
                        {
                            outcome = 3;
                        }
                    }
                    else
                    {
                        outcome = 1;
                    }
                    
                    this.table.showRoundOutcome(this.player.getCurrentHand(), outcome);
                    result = true;
                    break done;
                }
                
                case 18:
                {
                    // Applies the outcome from action 17. A loss zeroes the bet. A push only marks
                    // the hand settled, so reset returns the bet. A win sets payout equal to the
                    // bet, so reset returns twice the bet.
                    switch ((byte) value)
                    {
                        case 3:
                        {
                            this.player.clearBet();
                            break;
                        }
                        case 2:
                        {
                            this.player.markSettled();
                            break;
                        }
                        case 1:
                        {
                        	this.player.settleCurrentHand(false);
                        	break;
                        }
                        
                        default:
                    }
                    
                    break;
                }
                
                case 19:
                {
                    this.state = 7;
                    // Starting with newGame false first returns every hand's bet, winnings and
                    // payout to chips.
                    this.beginRound(false);
                
                    // With no chips and no stake to carry over, the game ends.
                    if (this.player.chips == 0 && this.player.openingStake == 0)
                    {
                        this.endRound();
                        result = false;
                        break done;
                    }
                
                    switch (this.variant)
            		{
                        case 3:
                        	// Variant 3 ends once its round counter reaches 30. Variants 1 and 2
                        	// have no round limit here.
                        	if (30 - this.getVariantCount() == 0)
                        	{
                        		this.endRound();
    		        		    return false;//quit game
                        	}
                        break;
                    }
                    
                    this.table.clearBetTarget();
                    result = false;
                    break done;
                }
                
                default:
                {
                    result = false;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Writes the game in the order decode reads it and returns the number of bytes written, so the
     * caller can place the next record right after.
     */
    public int encode(byte[][] rms, int offset)
    {
        int cont = offset;
        offset += SaveManager.writeByte(this.variant, rms, offset);
        offset += SaveManager.writeByte(this.state, rms, offset);
        offset += this.encodeDeck(rms, offset);
        offset += this.player.encode(rms, offset);
        offset += this.dealer.encode(rms, offset);
        offset += SaveManager.writeBoolean(this.playerDone, rms, offset);
        offset += SaveManager.writeInt(this.timeLeft, rms, offset);
        return offset - cont;
    }
    
    /**
     * Layout: deckCount, pile size, the shoe index of each pile card, then cardsBeforeCut and cutCardAt,
     * the order decodeDeck reads them. Cards are saved by shoe position, not by value.
     */
    public int encodeDeck(byte[][] rms, int ofs)
    {
        int start = ofs;
        ofs += SaveManager.writeInt(this.deckCount, rms, ofs);
        int size = this.drawPile.size();
        ofs += SaveManager.writeInt(size, rms, ofs);
        
        for (int i = 0; i < size; ++i)
        {
            Card card = (Card) this.drawPile.elementAt(i);
            // shoe.indexOf searches with equals. decodeDeck maps each index back through
            // shoe.elementAt.
            ofs += SaveManager.writeInt(this.shoe.indexOf(card), rms, ofs);
        }
        
        ofs += SaveManager.writeInt(this.cardsBeforeCut, rms, ofs);
        ofs += SaveManager.writeInt(this.cutCardAt, rms, ofs);
        return ofs - start;
    }
    
    /**
     * Reads fields in encode's order. The offset steps show 1 byte each for variant, state and
     * playerDone, and 4 for timeLeft. The deck is read before the players, so the shoe is already
     * rebuilt when their hands are read.
     */
    public int decode(byte[] rms, int offset)
    {
        int idx = offset;
        this.variant = SaveManager.readByte(rms, offset);
        ++offset;
        this.state = SaveManager.readByte(rms, offset);
        ++offset;
        offset += this.decodeDeck(rms, offset);
        offset += this.player.decode(rms, offset);
        offset += this.dealer.decode(rms, offset);
        this.playerDone = SaveManager.readBoolean(rms, offset);
        ++offset;
        this.timeLeft = SaveManager.readInt(rms, offset);
        offset += 4;
        // The round counts are not saved. A loaded Hand Challenge counts its hands again from 0,
        // where the constructor's -1 would end it.
        this.variantCountThree = 0;
        return offset - idx;
    }
    
    /**
     * Builds a fresh shoe for the saved deck count, then refills the pile from saved shoe
     * positions. Cards in the restored pile are new objects in the saved order.
     */
    public int decodeDeck(byte[] rms, int idx)
    {
        int offset = idx;
        this.deckCount = SaveManager.readInt(rms, idx);
        
        idx += 4;
        
        this.buildShoe(this.deckCount);
        
        int count = SaveManager.readInt(rms, idx);
		
        idx += 4;
        this.drawPile.removeAllElements();
        Vector seen = new Vector();
		
        for (int i = 0; i < count; ++i)
        {
            int shoeIndex = SaveManager.readInt(rms, idx);
            idx += 4;
            Integer key = new Integer(shoeIndex);
            
            // skip indices that were already restored
            if (seen.indexOf(key) < 0)
            {
                Card card = (Card) this.shoe.elementAt(shoeIndex);
                this.drawPile.addElement(card);
                seen.addElement(key);
            }
        }
        
        // Clamped to the restored pile size, which is smaller than the saved count when duplicate
        // indices were dropped.
        this.cardsBeforeCut = Math.min(SaveManager.readInt(rms, idx), this.drawPile.size());
        idx += 4;
        this.cutCardAt = SaveManager.readInt(rms, idx);
        idx += 4;
        return idx - offset;
    }

	/**
	 * Both limits are inclusive. In variants 2 and 3, bets of 1 and 100 pass and 101 does not.
	 */
	public boolean isInBetRange(int bet)
	{
	    int[] betLimits = this.getBetLimits();
		
		return bet >= betLimits[0] && bet <= betLimits[1];
	}
	
	/**
	 * Variants 2 and 3 use fixed limits, variant 1 takes its limits from SaveManager, and any
	 * other variant gets null.
	 */
	public int[] getBetLimits()
	{
	    switch (this.variant)
	    {
	        case 2:
	        case 3:
	        	return new int[] {1, 100};
            case 1:
            	return new int[] {SaveManager.minBet, SaveManager.maxBet};
		}
		
	    return null;
	}
	
	public void setTimeLeft(int seconds)
	{
		// No time left ends the game.
		if (seconds <= 0)
		{
			this.timeLeft = 0;
			this.endRound();
		}
		else
		{
		    this.timeLeft = seconds;
		}
	}
	
	/**
	 * Round counter of the current variant. A variant outside 1 to 3 gets 5.
	 */
	public int getVariantCount()
	{
	    switch (this.variant)
	    {
            case 1:
            	return this.variantCountOne;
		    case 2:
		    	return this.variantCountTwo;
		    case 3:
		    	return this.variantCountThree;
		    default:
		    	break;
		}
		
	    return 5;
	}
	
	/**
	 * Called when time runs out, when no chips and no stake remain, and on the 30th round of
	 * variant 3.
	 */
	public void endRound()
	{
		this.state = 0;
		this.table.endGame();
	}
	
	/**
	 * Order is deck, then suit 1 to 4, then rank 1 to 13, so a card's index is deck*52 +
	 * (suit-1)*13 + (rank-1). The rank-1 card of suit 2 in the second deck is 52 + 13 + 0 = 65.
	 * Six decks give 312 cards.
	 */
	private void buildShoe(int decks)
	{
        this.shoe.removeAllElements();
        
        for (int deck = 0; deck < decks; ++deck)
        {
            for (byte suit = 1; suit <= 4; ++suit)
            {
                for (byte rank = 1; rank <= 13; ++rank)
                {
                    this.shoe.addElement(new Card(rank, suit));
                }
            }
        }
    }
    
    /**
     * Stays true from the mark downward. Action 0 checks it before each deal.
     */
    public boolean isCutCardReached()
    {
        return this.cutCardAt >= this.drawPile.size();
    }
    
    /**
     * Inserts each shoe card not in play at a random position in the pile. cutCardAt becomes the
     * pile size at which the cut card comes up. For a 300-card pile, cutCardAt falls
     * between 100 and 109 and cardsBeforeCut between 191 and 200.
     */
    public boolean reshuffle()
    {
        this.drawPile.removeAllElements();
        Vector inPlay = this.allCards();
        
        for (int i = 0; i < this.shoe.size(); ++i)
        {
            if (!inPlay.contains(this.shoe.elementAt(i)))
            {
                // The insert position runs from 0 to the current size, so a card can also land at
                // the end, the next to be drawn.
                int position = Math.abs(random.nextInt()) % (this.drawPile.size() + 1);
                this.drawPile.insertElementAt(this.shoe.elementAt(i), position);
            }
        }
        
        this.cutCardAt = Math.max(Math.abs(random.nextInt() % (this.drawPile.size() / 3)) + 10, this.drawPile.size() / 3);
        this.cardsBeforeCut = this.drawPile.size() - this.cutCardAt;
        inPlay.removeAllElements();
        return this.table.onReshuffle();
    }
    
    /**
     * Takes the card at the end of the pile, sets its face, adds it to hand and returns the
     * table's answer from onCardDealt. An empty pile is reshuffled first. If the table's
     * onReshuffle returns true, true is returned without dealing; otherwise the card comes from
     * the rebuilt pile.
     */
    public boolean drawCard(Player target, Hand hand, boolean faceUp)
    {
        if (this.drawPile.isEmpty() && this.reshuffle())
        {
            return true;
        }
            
        Card card = (Card) this.drawPile.elementAt(this.drawPile.size() - 1);
        card.faceUp = faceUp;
        this.drawPile.removeElementAt(this.drawPile.size() - 1);
        hand.addCard(card);
        return this.table.onCardDealt(target, hand, card);
    }
    
    /**
     * Returns 0 while cardsBeforeCut is 0, which is its value before the first reshuffle, so the
     * division never sees zero.
     */
    public int proportionalShare(int total)
    {
        // Scales total by progress toward the cutCardAt mark. Take total 100, pile 300,
        // cutCardAt 100 and cardsBeforeCut 200: the result is 100 at first, 50 after 100 draws, and
        // 0 at the mark.
        return this.cardsBeforeCut != 0 ? total * (this.drawPile.size() - this.cutCardAt) / this.cardsBeforeCut : 0;
    }
    
    /**
     * True only at the exact size, unlike isCutCardReached, which stays true below it.
     */
    public boolean isCutCardNext()
    {
        return this.cutCardAt == this.drawPile.size();
    }
    
    /**
     * Compares by identity, not equals. Returns -1 for null or for a card not in the current shoe,
     * such as one held from before decodeDeck rebuilt it.
     */
    public int indexOfCard(Card card)
    {
        if (card != null)
        {
            for (int i = 0; i < this.shoe.size(); ++i)
            {
                if (card == this.shoe.elementAt(i))
                {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Inverse of indexOfCard. Returns null for an index outside the shoe.
     */
    public Card cardAt(int index)
    {
        Card card = null;
        
        if (index >= 0 && index < this.shoe.size())
        {
            card = (Card) this.shoe.elementAt(index);
        }
        
        return card;
    }
}
