package unnamed;

import java.util.Vector;

/** Class for a particular hand that has been dealt.
 *  Contains data associated with that hand i.e. players bet, array of cards). */
public class Hand {

    /** Vector of cards in this hand */
    public Vector cards;

    /** Reference to the current game */
    private BlackjackGame game;
    
    /** Bet which has been placed on the hand */
    public int bet;
   
    /** Insurance bet */
    public int insuranceBet;
    
    /** Insurance winnings */
    public int winnings;
    
    /** Payout of the settled bet */
    public int payout;
    
    /** True if hand is doubled */
    public boolean doubled;
    
    /** True if hand is stood */
    public boolean stood;
    
    /** True if hand is settled */
    public boolean settled;
     
     /**
      * Hand instance constructor.
      */
    public Hand(BlackjackGame game) {
        this.cards = new Vector();
        this.game = game;
    }
    
    /**
     * Add a card to the hand.
     */
    public void addCard(Card c) {
        cards.addElement(c);
    }

    /**
     * Get one of the cards in the hand.
     */
    public Card getCard(int cardNum) {
        return (Card) cards.elementAt(cardNum);
    }
    
    /**
     * Aces are tallied apart from other cards because their value depends on the rest. For
     * example, K, A, A gives 10 plus two aces, which scores 12.
     */
    public int getValue() {
        int value1 = 0;
        int value2 = 0;
        for (int i = 0; i < cards.size(); i++) {
            Card c = (Card) cards.elementAt(i);
            switch(c.rank) {
            case 1:
                value2++;
            break;
            default:
                value1 += c.blackjackValue();
            }
        }
        return bestValue(value1,value2);
    }
    
    
    public boolean isBlackjack() {
        // Only a two-card 21 counts; a three-card 21 does not.
        return cards.size() == 2 && getValue() == 21;
    }
    
    public boolean isBust() {
        int value = getValue();
        return value > 21;
    }

    public String toString() {
        return "Hand bet: " + bet;
    }

    // Recursive function to determine best value of a hand with a given number of aces.
    private int bestValue(int value,int numAces) {
        // An ace is tried as 11 only while the total, with the remaining aces at 1, stays below
        // 21. If that result exceeds 21, the ace falls back to 1. At exactly 21 all remaining aces
        // count as 1, giving the same total.
        if(numAces != 0 && value + numAces < 21) {
            int temp = bestValue(value + 11,numAces - 1);
            if(temp <= 21)
                return temp;
            else
                return bestValue(value + 1,numAces - 1);
        }
        return value + numAces;
    }
    
    /**
     * Write this hand's instance fields to a persistent byte array
     */ 
    public int writeTo(byte[][] buffer, int index)
    {
        int size = 0;
        int arrayIndex = index;
        // Store information about this hand such as bet, insuranceBet, etc..
        size += SaveManager.writeInt(bet, buffer, arrayIndex);
        arrayIndex += 4;
    
        size += SaveManager.writeInt(insuranceBet, buffer, arrayIndex);
        arrayIndex += 4;
      
        size += SaveManager.writeInt(winnings, buffer, arrayIndex);
        arrayIndex += 4;
    
        size += SaveManager.writeInt(payout, buffer, arrayIndex);
        arrayIndex += 4;
      
        size += SaveManager.writeBoolean(doubled, buffer, arrayIndex);
        arrayIndex += 1;
     
        size += SaveManager.writeBoolean(stood, buffer, arrayIndex);
        arrayIndex += 1;           
        
        size += SaveManager.writeBoolean(settled, buffer, arrayIndex);
        arrayIndex += 1;                
        
        // Store information about the individual cards in the hand
         int cardsCount = cards.size();
        size += SaveManager.writeInt(cardsCount, buffer, arrayIndex);
         arrayIndex += 4;
        
         for (int i = 0; i < cardsCount; i++) {
            Card card = (Card)cards.elementAt(i);
         // Each card is stored as its index in the game's cards, so loading restores the same
         // instance through cardAt.
         size += SaveManager.writeInt(game.indexOfCard(card), buffer, arrayIndex);
            arrayIndex += 4;
            // Each card now should record its hidden, faceUp attributes.
         int cardSize = card.writeTo(buffer, arrayIndex);
            arrayIndex += cardSize;
         size += cardSize;
         }
        
        return size;
    }
    
    /**
     * Read this hand instance's fields from persistent storage.
     */
    public int readFrom(byte[] buffer, int index)
    {
        int originalIndex = index;

         bet = SaveManager.readInt(buffer, index);
     index += 4;
      
         insuranceBet = SaveManager.readInt(buffer, index);
     index += 4;
     
         winnings = SaveManager.readInt(buffer, index);
     index += 4;
      
         payout = SaveManager.readInt(buffer, index);
     index += 4;

         doubled = SaveManager.readBoolean(buffer, index);
     index += 1;
     
         stood = SaveManager.readBoolean(buffer, index);
     index += 1;
         
         settled = SaveManager.readBoolean(buffer, index);
     index += 1;
     
         int cardCount = SaveManager.readInt(buffer, index);
         
     index += 4;
         
         // Existing cards are dropped. The loaded Card objects come from the game, so their hidden
         // and faceUp flags are overwritten in place.
         cards.removeAllElements();
         
         for (int i=0; i<cardCount; i++)
         {
         int cardIndex = SaveManager.readInt(buffer, index);
             index += 4;
             
             Card card = game.cardAt(cardIndex);
             
         index += card.readFrom(buffer, index);
             
             cards.addElement(card);
         }
    
        // This is the number of bytes consumed, equal to what writeTo returned for the same hand.
        return index - originalIndex;
    }
}
