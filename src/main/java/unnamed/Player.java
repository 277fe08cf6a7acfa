/*
 * Keeps one participant's chips, hands and play statistics; BlackjackGame owns two of these, the
 * player and the dealer. Chips leave the balance as soon as a bet, double, split or insurance is
 * placed. reset puts each hand's bet, winnings and payout back at the start of the next round, so
 * settlement only edits those hand fields. act performs a move on the current hand, and encode and
 * decode save the balance, stake and hands but not the counters.
 */
package unnamed;

import java.util.Vector;

public class Player
{
    /**
     * Index into hands of the hand being played.
     */
    public int currentHand;
    public String name;
    public int chips;
    /**
     * Balance restored when variant 1 starts a new game.
     */
    public int startingChips;
    public BlackjackGame game;
    public Vector hands;
    /**
     * Statistics counters start at -1 until resetCounters, initNew or decode sets them to 0.
     */
    public int handCount;
    public int winCount;
    public int standCount;
    public int hitCount;
    public int bustCount;
    public int doubleCount;
    public int insuranceCount;
    public int splitCount;
    public int wagered;
    public int totalPayout;
    /**
     * Last bet placed through setBet. reset uses it to preload the next bet, and recordHand
     * charges it to wagered.
     */
    public int openingStake;
    
    public Player(String name, BlackjackGame game)
    {
        this.handCount = -1;
        this.winCount = -1;
        this.standCount = -1;
        this.hitCount = -1;
        this.bustCount = -1;
        this.doubleCount = -1;
        this.insuranceCount = -1;
        this.splitCount = -1;
        this.wagered = -1;
        this.totalPayout = -1;
        this.hands = new Vector();
        this.name = name;
        this.game = game;
    }
    
    public Hand getCurrentHand()
    {
        return (Hand) this.hands.elementAt(this.currentHand);
    }
    
    public int cardCount()
    {
        return this.getCurrentHand().cards.size();
    }
    
    /**
     * With a bet of 50: a win has payout 50 and returns 100, a push returns 50, and a loss has bet
     * 0 and returns nothing. The list then shrinks to one fresh hand, preloaded with the last
     * stake capped by chips when SaveManager.startWithPreviousBet is set.
     */
    public void reset(boolean newGame)
    {
        if (!newGame)
        {
            for (int i = 0; i < this.hands.size(); ++i)
            {
                Hand hand = (Hand) this.hands.elementAt(i);
                this.chips += hand.bet;
                this.chips += hand.winnings;
                this.chips += hand.payout;
            }
        }
        
        this.hands.removeAllElements();
        this.hands.addElement(new Hand(this.game));
        this.currentHand = 0;
        int initialBet = SaveManager.startWithPreviousBet ? Math.min(this.openingStake, this.chips) : 0;
        this.getCurrentHand().bet = initialBet;
    }
    
    /**
     * Move codes are 1 hit, 2 stand, 3 double and 4 split. Hit and double return drawCard's
     * result, stand and split return false, and any other code returns true.
     */
    public boolean act(byte action)
    {
        Hand hand = this.getCurrentHand();
        
        switch (action)
        {
            case 1:
            {
                ++this.hitCount;
                
                return this.game.drawCard(this, hand, true);
            }
            
            case 2:
            {
                ++this.standCount;
                hand.stood = true;
                
                return false;
            }
            
            case 3:
            {
                ++this.doubleCount;
                // The card is drawn first, then the bet is taken again from chips. A bet of 20
                // becomes 40, with 20 more deducted.
                boolean result = this.game.drawCard(this, hand, true);
                hand.doubled = true;
                this.chips -= hand.bet;
                this.wagered += hand.bet;
                hand.bet += hand.bet;
                return result;
            }
            
            case 4:
            {
                ++this.splitCount;
                ++this.handCount;
                // The second card moves to a new hand inserted right after the current one, and
                // the same bet is charged again. Each hand then holds one card until
                // BlackjackGame's step 4 with value 1 deals it another.
                Hand splitHand = new Hand(this.game);
                splitHand.addCard((Card) hand.cards.elementAt(1));
                hand.cards.removeElementAt(1);
                splitHand.bet = hand.bet;
                this.chips -= hand.bet;
                this.wagered += hand.bet;
                this.hands.insertElementAt(splitHand, this.currentHand + 1);
                return false;
            }
        }
        
        return true;
    }
    
    public void settleAllHands(boolean blackjack)
    {
        int size = this.hands.size();
        
        for (int i = 0; i < size; ++i)
        {
            this.settleHand(blackjack, i);
        }
    }
    
    public void settleCurrentHand(boolean blackjack)
    {
        this.settleHand(blackjack, -1);
    }
    
    /**
     * An index of -1 means the current hand. Blackjack pays at SaveManager.blackjackPayout's rate: mode 2
     * pays 3/2 with integer division (25 pays 37), mode 3 pays double, and any other mode pays
     * even money. Marking the hand settled and stood makes action 16 skip it.
     */
    public void settleHand(boolean blackjack, int index)
    {
        ++this.winCount;
        Hand hand = (Hand) (index == -1 ? this.getCurrentHand() : this.hands.elementAt(index));
        int payout = hand.bet;
        
        if (blackjack)
        {
            switch (SaveManager.blackjackPayout)
            {
                case 2:
                    payout = payout * 3 / 2;
                    break;
                case 3:
                	payout <<= 1;
            }
        }
        else
        {
            payout = hand.bet;
        }
        
        hand.payout = payout;
        this.totalPayout += hand.payout;
        hand.settled = true;
        hand.stood = true;
    }
    
    /**
     * openingStake is reused by reset to preload the next round's bet and by recordHand.
     */
    public void setBet(int amount)
    {
        this.getCurrentHand().bet = amount;
        this.chips -= amount;
        this.openingStake = amount;
    }
    
    public void addInsuranceBet(int amount)
    {
        // Adds to any earlier insurance and deducts the amount from chips at once.
        this.getCurrentHand().insuranceBet += amount;
        this.chips -= amount;
    }
    
    public void clearInsuranceBet()
    {
        this.getCurrentHand().insuranceBet = 0;
    }
    
    public void clearBet()
    {
        this.getCurrentHand().bet = 0;
    }
    
    public void payInsurance()
    {
        Hand hand = this.getCurrentHand();
        // Insurance of 10 gives winnings of 20, which reset adds to chips.
        hand.winnings = 2 * hand.insuranceBet;
        this.totalPayout += hand.winnings;
    }
    
    public void resetCounters()
    {
        this.handCount = 0;
        this.totalPayout = 0;
        this.wagered = 0;
        this.splitCount = 0;
        this.insuranceCount = 0;
        this.doubleCount = 0;
        this.bustCount = 0;
        this.hitCount = 0;
        this.standCount = 0;
        this.winCount = 0;
    }
    
    /**
     * Called once per round by action 3. Extra stake from doubling or splitting is added to
     * wagered in act.
     */
    public void recordHand()
    {
        ++this.handCount;
        this.wagered += this.openingStake;
    }
    
    public void recordInsurance()
    {
        if (this.getCurrentHand().insuranceBet > 0)
        {
            ++this.insuranceCount;
            this.wagered += this.getCurrentHand().insuranceBet;
        }
    }
    
    public void bust()
    {
        // Standing lets action 11 move on to the next hand. The zeroed bet means reset returns
        // nothing for this hand.
        this.getCurrentHand().stood = true;
        this.getCurrentHand().bet = 0;
        ++this.bustCount;
    }
    
    public void markSettled()
    {
        this.getCurrentHand().settled = true;
    }
    
    /**
     * Writes name, chips, startingChips, openingStake, the hand count and then each hand, the
     * order decode reads.
     */
    public int encode(byte[][] rms, int ofs)
    {
        int start = ofs;
        ofs += SaveManager.writeString(this.name, rms, ofs);
        ofs += SaveManager.writeInt(this.chips, rms, ofs);
        ofs += SaveManager.writeInt(this.startingChips, rms, ofs);
        ofs += SaveManager.writeInt(this.openingStake, rms, ofs);
        int size = this.hands.size();
        ofs += SaveManager.writeInt(size, rms, ofs);
        
        for (int i = 0; i < size; ++i)
        {
            Hand hand = (Hand) this.hands.elementAt(i);
            ofs += hand.writeTo(rms, ofs);
        }
        
        return ofs - start;
    }
    
    public int decode(byte[] rms, int ofs)
    {
        int offset = ofs;
        // readSizedLength gives the number of bytes the stored string takes, so the offset skips
        // the whole field.
        int nameLength = SaveManager.readSizedLength(rms, ofs);
        this.name = SaveManager.readString(rms, ofs);
        ofs += nameLength;
        this.chips = SaveManager.readInt(rms, ofs);
        ofs += 4;
        this.startingChips = SaveManager.readInt(rms, ofs);
        ofs += 4;
        // Counters are not saved, so a loaded player starts them at 0.
        this.handCount = 0;
        this.winCount = 0;
        this.standCount = 0;
        this.hitCount = 0;
        this.bustCount = 0;
        this.doubleCount = 0;
        this.insuranceCount = 0;
        this.splitCount = 0;
        this.wagered = 0;
        this.totalPayout = 0;
        this.openingStake = SaveManager.readInt(rms, ofs);
        ofs += 4;
        int count = SaveManager.readInt(rms, ofs);
        ofs += 4;
        
        // Read hands are appended to the existing list.
        for (int i = 0; i < count; ++i)
        {
            Hand hand = new Hand(this.game);
            ofs += hand.readFrom(rms, ofs);
            this.hands.addElement(hand);
        }
        
        return ofs - offset;
    }
    
    /**
     * Defaults for a new profile: the name, 1000 chips and zeroed counters.
     */
    public void initNew()
    {
        this.name = "Ace";
        this.startingChips = 1000;
        this.chips = this.startingChips;
        this.handCount = 0;
        this.winCount = 0;
        this.standCount = 0;
        this.hitCount = 0;
        this.bustCount = 0;
        this.doubleCount = 0;
        this.insuranceCount = 0;
        this.splitCount = 0;
        this.wagered = 0;
        this.totalPayout = 0;
    }
    
    public boolean canDouble()
    {
        // Needs exactly two cards, no earlier double or stand, and chips to match the bet again.
        return this.getCurrentHand().cards.size() == 2 && !this.getCurrentHand().doubled && !this.getCurrentHand().stood && this.chips >= this.getCurrentHand().bet;
    }
    
    public boolean canSplit()
    {
        // Needs two cards of equal blackjackValue, fewer than four hands and chips for a second
        // bet. This caps a player at four hands.
        return this.getCurrentHand().cards.size() == 2 && this.getCurrentHand().getCard(0).blackjackValue() == this.getCurrentHand().getCard(1).blackjackValue() && this.hands.size() < 4 && this.chips >= this.getCurrentHand().bet;
    }
}
