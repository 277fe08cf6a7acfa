package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps settings, the saved game and the player rosters in the one record store "ACESBJ_STORE".
 * Each record is tagged by its first byte: 1 for settings, 2 for the game and 3 for players.
 * Readers must use the same field order and widths as the matching writer.
 */
public final class SaveManager {
	// Game settings.
    public static byte speed                = 3; // Default 3
    public static int deckCount             = 3; // Default 3
	public static int minBet                = 1; // Default 1
    public static int maxBet                = 100; // Default 100
    public static int dealerStandScore      = 17; // Default 17
    public static boolean allowInsurance    = true; // Default true
    public static boolean doubleAfterSplit  = true; // Default true
    public static byte blackjackPayout      = 2; // Default 2
    public static boolean startWithPreviousBet = true; // Default true
    public static boolean soundEnabled      = true; // Default true
    public static boolean pauseAtEnd        = false; // Default false;
    public static int selectedIndex         = -1; // Default -1
    public static boolean autoPopup         = true; // Default true
    
	/**
	 * Load the saved data for the specified record id. If the record does not
	 * exist, or it cannot be loaded, the method will return null.
	 */
	private static byte[] loadRecord(byte recordNum)
	{
		RecordLogger.logAtLevel(1,
				"loading data for record " + recordNum);

		byte[] buffer = null;

        try
        {
            // The create flag is true, so on first run an empty store is made. An empty store
            // gives null rather than an exception.
            RecordStore recordStore = RecordStore.openRecordStore("ACESBJ_STORE", true);

            RecordEnumeration enumeration = recordStore.enumerateRecords(null,
                    null, false);
            while (enumeration.hasNextElement())
            {
                byte[] record = enumeration.nextRecord();
                // The first record whose tag byte matches is used. Empty records have no tag byte
                // and are skipped.
                if (record.length > 0 && record[0] == recordNum)
                {
                    buffer = record;
                    break;
                }
            }
            if(buffer == null)
            {
            	RecordLogger.logAtLevel(1,
            			"Record with id " + recordNum + " does not exist");
            }

            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            RecordLogger.logAtLevel(1,
                    "Error loading data for record id " + recordNum);
            // A record found before a later failure is still returned.
            return buffer;
        }
        
		return buffer;
	}
	
	/**
	 * Save the provided data as the data for the specified record. Any
	 * previously stored data for this record will be lost.
	 */
	private static boolean saveRecord(byte[][] buffer, byte recordNum)
	{
		RecordLogger.logAtLevel(1,	"saving data for record " + recordNum);
        RecordStore recordStore = null;

        try
        {
        	// Store the record number in the first position of the byte[]
        	buffer[0][0] = recordNum;

        	recordStore = RecordStore.openRecordStore("ACESBJ_STORE", true);

            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            // -1 means no record carries this tag. If several match, the last one enumerated is
            // replaced.
            int recordId = -1;
            
            while (enumeration.hasNextElement())
            {
               int nextRecordId = enumeration.nextRecordId();
               byte[] record = recordStore.getRecord(nextRecordId);

               if (record.length > 0 && record[0] == recordNum)
               {
            	   	recordId = nextRecordId;
               }
            }
            // Add the record if it does not already exist, otherwise replace it
            if (recordId == -1)
            {
            	// The whole backing array is written, including spare bytes left by
            	// ensureCapacity's doubling. Readers stop at their own offsets, so the trailing
            	// zeros are not read.
            	recordStore.addRecord(buffer[0], 0, buffer[0].length);
            }
            else
            {
            	recordStore.setRecord(recordId, buffer[0], 0, buffer[0].length);
            }

            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        	RecordLogger.logAtLevel(1,
        			"Error saving data for record id " + recordNum);
        	try
        	{
        		if (recordStore != null)
        			recordStore.closeRecordStore();
        	}
        	catch (Exception closeError) {}
            return false;
        }

		return true;
	}
	
	/**
	 * Load the game state.
	 */
	public static boolean loadGame(BlackjackGame game)
	{
		// Load a record based on the record id specified.
		byte[] buffer = loadRecord((byte) 2);
		if (buffer == null)
			return false;

		boolean result = false;

		// First byte stores record identity.
        try
        {
			// Decoding starts after the tag byte. Both a -1 result and an exception give false.
			result = game.decode(buffer, 1) != -1;
        }
        catch (Exception e)
        {
			System.err.println("Error loading game data: " + e);
		}
        
		return result;
	}
	
	public static boolean saveGame(BlackjackGame game)
	{
        boolean success = true;

        // The outer array is a one-element holder. The write helpers may replace buffer[0] with a
        // larger array, and the caller sees that array through the holder. It starts at one byte,
        // for the tag.
        byte[][] buffer = new byte[1][1];

		// Index for writing.
        if(game.encode(buffer, 1) == -1) success = false;
        
		// &= does not short-circuit, so the record is written even when encoding returned -1. The
		// result is still false in that case.
		success &= saveRecord(buffer, (byte) 2);

		return success;
	}	
	
	public static boolean loadPlayers()
	{
        byte[] buffer = loadRecord((byte) 3);
        if (buffer == null)
            return false;
        
        // Index for reading. Note that the first byte of the array is just
		// used to distinguish between the different record ids and is not
		// used here.
		int bufferIndex = 1;
        
        try
        {
            // The layout for each of the two rosters is an int count, then that many entries. Each
            // entry is a length-prefixed name followed by an int chip count. This must match
            // savePlayers.
            for(int i = 0; i < 2; i++) {
                int entryCount = readInt(buffer, bufferIndex);
                bufferIndex += 4;
                for(int j = 0; j < entryCount; j++) {
                    int nameLength = readSizedLength(buffer, bufferIndex);
                    // Names and chips are appended to the existing vectors, not cleared first.
                    ConcreteMIDlet.highScoreNames[i].addElement(readString(buffer,bufferIndex));
                    bufferIndex += nameLength;
                    ConcreteMIDlet.highScores[i].addElement(new Integer(readInt(buffer, bufferIndex)));
                    bufferIndex += 4;
                }
            }
            for(int k = 0; k < 2; k++) {
                // The stored byte selects which rosterStats row to fill. savePlayers writes it as
                // 0 or 1.
                int activePlayer = readByte(buffer,bufferIndex);
                bufferIndex += 1;
                for(int i = 0; i < ConcreteMIDlet.SLOT_COUNT; i++) {
                    ConcreteMIDlet.statistics[activePlayer][i] = readInt(buffer, bufferIndex);
                    bufferIndex += 4;
                }
                // Skip the stored player name.
                int nameLength = readSizedLength(buffer, bufferIndex);
                bufferIndex += nameLength;
            }
        }
        catch (Exception e)
        {
        	System.err.println("Error loading player data: " + e);
        	return false;
        }
        
        return true;
	}
	
	public static boolean savePlayers()
	{
        byte[][] buffer = new byte[1][1];

        // Note the first byte is reserved for the record identifier.
        int bufferIndex = 1;

        for(int i = 0; i < 2; i++) {
            int size = ConcreteMIDlet.highScores[i].size();
            bufferIndex += writeInt(size,buffer,bufferIndex);
            for(int j = 0; j < size; j++) {
                bufferIndex += writeString((String) ConcreteMIDlet.highScoreNames[i].elementAt(j), buffer, bufferIndex);
                int chips = ((Integer) ConcreteMIDlet.highScores[i].elementAt(j)).intValue();
                bufferIndex += writeInt(chips, buffer, bufferIndex);
            }
        }
        for(int i = 0; i < 2; i++) {
            bufferIndex += writeByte(i, buffer, bufferIndex);
            for(int j = 0; j < ConcreteMIDlet.SLOT_COUNT; j++) {
                bufferIndex += writeInt(ConcreteMIDlet.statistics[i][j], buffer, bufferIndex);
            }
            // The same table player name is written after each stat block. loadPlayers skips it.
            bufferIndex += writeString(ConcreteMIDlet.gameData.player.name, buffer, bufferIndex);
        }
            

        
		return saveRecord(buffer, (byte) 3);
	}

	// Player settings
	
    public static void loadSettings()
	{
        byte[] buffer = loadRecord((byte) 1);
        if (buffer == null)
            return;
        
        // Index for reading. Note that the first byte of the array is just
		// used to distinguish between the different record ids and is not
		// used here.
		int bufferIndex = 1;
        
        try
        {
            // Order and widths must match saveSettings exactly. If reading fails midway, fields
            // already read keep their loaded values and the rest keep their previous values.
            speed = readByte(buffer, bufferIndex);
            bufferIndex += 1;
            deckCount = readInt(buffer, bufferIndex);
            bufferIndex += 4;
            minBet = readInt(buffer, bufferIndex);
            bufferIndex += 4;
            maxBet = readInt(buffer, bufferIndex);
            bufferIndex += 4;
            dealerStandScore = readInt(buffer, bufferIndex);
            bufferIndex += 4;
            allowInsurance = readBoolean(buffer, bufferIndex);
            bufferIndex += 1;
            doubleAfterSplit = readBoolean(buffer, bufferIndex);
            bufferIndex += 1;
            blackjackPayout = readByte(buffer, bufferIndex);
            bufferIndex += 1;
            startWithPreviousBet = readBoolean(buffer, bufferIndex);
            bufferIndex += 1;
            soundEnabled = readBoolean(buffer, bufferIndex);
            bufferIndex += 1;
            pauseAtEnd = readBoolean(buffer, bufferIndex);
            bufferIndex += 1;
            selectedIndex = readInt(buffer, bufferIndex);
            bufferIndex += 4;
            autoPopup = readBoolean(buffer, bufferIndex);
        }
        catch (Exception e)
        {
        	System.err.println("Error loading settings data: " + e);
        }
        
        return;
	}
	
	public static boolean saveSettings()
	{
        byte[][] buffer = new byte[1][1];

        // Note the first byte is reserved for the record identifier.
        int bufferIndex = 1;

        // The layout after the tag is: a byte, four ints, two booleans, a byte, three booleans, an
        // int and a boolean. That is 1+16+2+1+3+4+1 = 28 bytes, ending at offset 29.
        bufferIndex += writeByte(speed, buffer, bufferIndex);
        bufferIndex += writeInt(deckCount, buffer, bufferIndex);
        bufferIndex += writeInt(minBet, buffer, bufferIndex);
        bufferIndex += writeInt(maxBet, buffer, bufferIndex);
        bufferIndex += writeInt(dealerStandScore, buffer, bufferIndex);
        bufferIndex += writeBoolean(allowInsurance, buffer, bufferIndex);
        bufferIndex += writeBoolean(doubleAfterSplit, buffer, bufferIndex);
        bufferIndex += writeByte(blackjackPayout, buffer, bufferIndex);
        bufferIndex += writeBoolean(startWithPreviousBet, buffer, bufferIndex);
        bufferIndex += writeBoolean(soundEnabled, buffer, bufferIndex);
        bufferIndex += writeBoolean(pauseAtEnd, buffer, bufferIndex);
        bufferIndex += writeInt(selectedIndex, buffer, bufferIndex);
        bufferIndex += writeBoolean(autoPopup, buffer, bufferIndex);
   
		return saveRecord(buffer, (byte) 1);
	}
    
    /**
	 * Read the specified byte from the buffer.
	 */
	public final static byte readByte(byte[] buffer, int index)
	{
		return (buffer[index++]);
	}
    
    /**
     * Read a signed integer from specified position in the buffer.
     */
    public static int readInt(byte[] b, int index)
    {
        // The value is big-endian. Masking with 0xFF stops sign extension. For example, bytes 00
        // 00 01 2C read as 300, and FF FF FF FF reads as -1.
        return ((b[index++] & 0xFF) << 24) | ((b[index++] & 0xFF) << 16) |
         ((b[index++] & 0xFF) << 8) | ((b[index++] & 0xFF) << 0);
    }
    
    /**
     * Read a boolean from the buffer.
     */
    public static boolean readBoolean(byte[] buffer, int index)
	{
		// Only the byte 1 reads as true; any other value reads as false.
		return (readByte(buffer, index) == 1);
	}
    
    /**
     * Read a 'sized object length', which is a 4 byte integer containing the length
     * of the following data, and return the total length including the
     * 4 size bytes.
     */
    public static int readSizedLength(byte[] b, int index)
    {
        // For example, "Bob" has a prefix of 3, so this returns 7, the number of bytes to skip.
        return readInt(b, index) + 4;
    }
    
    /**
     * Read a string from the buffer.
     */
    public static String readString(byte[] b, int index)
    {
        int size = readInt(b, index);
        index = index + 4;    // Skip 4 bytes that make up size
        // This decodes with the platform default encoding, which must match getBytes in
        // writeString.
        return new String(b, index, size);
    }
    
    /**
     * Write a byte value to the buffer.
     */
    public static int writeByte(int value, byte[][] buffer, int index)
    {
        ensureCapacity(buffer, index, 1);
        // Only the low 8 bits are kept. Values from 128 to 255 read back negative through
        // readByte.
        buffer[0][index] = (byte) value;
        return 1;
    }

    /**
     * Write a integer to the buffer.
     */
    public static int writeInt(int value, byte[][] buffer, int index)
    {
        ensureCapacity(buffer, index, 4);
        // The most significant byte is written first, matching readInt.
        buffer[0][index++] = (byte)((value >>> 24) & 0xFF);
        buffer[0][index++] = (byte)((value >>> 16) & 0xFF);
        buffer[0][index++] = (byte)((value >>>  8) & 0xFF);
        buffer[0][index++] = (byte)(value >>>  0);
        return 4;
    }
    
    /**
     * Write a boolean to the buffer.
     */
    public static int writeBoolean(boolean value, byte[][] buffer, int index)
    {
        writeByte(value ? 1 : 0, buffer, index);
        return 1;
    }
    
    /**
     * Write a string to the buffer.
     */
    public static int writeString(String s, byte[][] buffer, int index)
    {
        // null is stored as a zero length prefix and reads back as "", not null.
        if (s == null)
            s = "";
        
        byte[] bytes = s.getBytes();
       
        int size = 0;
        
        // The length prefix is the number of encoded bytes, not characters.
        index += writeInt(bytes.length, buffer, index);
        size += 4;
        
        ensureCapacity(buffer, index, bytes.length);
        
        int i;
        for (i = 0; i < bytes.length; i++)
            buffer[0][index++] = bytes[i];
      
        size += bytes.length;
        return size;
    }
    
    
    /**
     * Make sure that there is at least the specified number of bytes between the
     * position and the end of the buffer. If not, expand the buffer.
     */
    private static void ensureCapacity(byte[][] b, int pos, int length)
    {
        if (b[0].length < pos + length)
        {
            // The array grows to twice the needed end, so that repeated small writes do not
            // reallocate each time. For example, writing 4 bytes at position 1 into a 1-byte array
            // gives 10 bytes with the first byte copied. Only bytes before pos are copied, since
            // the caller is about to overwrite the rest.
            byte[] newB = new byte[(pos + length) * 2];
            if (pos > 0)
                System.arraycopy(b[0], 0, newB, 0, pos);

            b[0] = newB;
        }
    }
}
