package unnamed;

// Class for the types of playing cards
public class Card
{
    /** Card rank */
    public byte rank;
    
    /** Card suit */
    public byte suit;
    
    /** Is hidden cards (true/false) */
    public boolean hidden;
    
    /** Is the card face up (true/false) */
    public boolean faceUp;
    
    /**
     * Constructor used to set rank and suit
     */
    public Card(byte rank, byte suit)
    {
        this.rank = rank;
        this.suit = suit;
    }
    
    /**
     * Returns card information as a string
     * @return card details
     */
    public String describe(byte format)
    {
        // These are the format codes understood below.
        final byte FORMAT_FULL = 1;
        final byte FORMAT_PLURAL_FULL = 2;
        final byte FORMAT_SHORT = 3;
        
        // Ranks 1 and 11 to 13 have names, and any other rank is printed as a number. For a named
        // rank, a format other than 1 to 3 falls through to the empty string at the end.
        switch (rank) 
        {
        case 1:
            switch(format) 
            {
                case FORMAT_FULL:
                    return "Ace";
                case FORMAT_PLURAL_FULL:
                    return "Aces";
                case FORMAT_SHORT:
                    return "A";
            }
            break;
        case 11:
            switch(format) 
            {
                case FORMAT_FULL:
                    return "Jack";
                case FORMAT_PLURAL_FULL:
                    return "Jacks";
                case FORMAT_SHORT:
                    return "J";
            }
            break;
        case 12:
            switch(format) 
            {
                case FORMAT_FULL:
                    return "Queen";
                case FORMAT_PLURAL_FULL:
                    return "Queens";
                case FORMAT_SHORT:
                    return "Q";
            }
            break;
        case 13:
            switch(format) 
            {
                case FORMAT_FULL:
                    return "King";
                case FORMAT_PLURAL_FULL:
                    return "Kings";
                case FORMAT_SHORT:
                    return "K";
            }
            break;
            default:
            switch(format) 
            {
                case FORMAT_FULL:
                    return Integer.toString(rank);
                case FORMAT_PLURAL_FULL:
                    // For example, rank 7 gives "7s".
                    return rank + "s";
                default:
                    return Integer.toString(rank);
            }
        }
        return new String();
    }
    
    /**
     * Returns card's blackjackValue (1 to 10) 
     * @return Card blackjackValue
     */
    public byte blackjackValue()
    {
        switch (rank)
        {
        // An ace returns 1. Hand.getValue decides whether it counts as 11.
        case 11: case 12: case 13: return 10;
        default: return rank;
        }
    }

    /**
     * Returns card information as string 
     * @return Card string
     */
    public String toString()
    {
        final byte FORMAT_SHORT = 3;
       
        final String HEARTS = "H";
        final String DIAMONDS = "D";
        final String SPADES = "S";
        final String CLUBS = "C";
        final byte HEARTS_BYTE = 1;
        final byte DIAMONDS_BYTE = 2;
        final byte SPADES_BYTE = 3;
        
        // Suit 1 is H, 2 is D and 3 is S; any other value is C. For example, rank 12 with suit 2
        // gives "QD".
        return describe(FORMAT_SHORT) +  
        (suit == HEARTS_BYTE ? HEARTS
       : (suit == DIAMONDS_BYTE ? DIAMONDS 
       : (suit == SPADES_BYTE ? SPADES : CLUBS)));
    }
    
    
    /**
     * Write this card instance into a buffer.
     * @param buffer   Byte array buffer which can be expanded.
     * @param index    Offset within the buffer to start storing data.
     * @return int     Amount of data stored.
     */ 
    public int writeTo(byte[][] buffer, int index)
    {
        int size = 0;
       
        // Store information about this card such as hidden, faceUp
        size += SaveManager.writeBoolean(hidden, buffer, index);
        index += size;

        size += SaveManager.writeBoolean(faceUp, buffer, index);
        index += size;
       
        return size;
    }
    
    /**
     * Read this card's instance fields from a persistent storage.
     */
    public int readFrom(byte[] buffer, int index)
    {
        int bytes = 0;
        // The order must match writeTo: hidden first, then faceUp.
        hidden = SaveManager.readBoolean(buffer, index);
        bytes += 1;
        index += 1;
       
        faceUp = SaveManager.readBoolean(buffer, index);
        bytes += 1;
        index += 1;
     
        return bytes;
    }
}
