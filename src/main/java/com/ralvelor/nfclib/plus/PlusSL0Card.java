/*
 * Represents a card in security level SL0 on top of PlusCardBase. getType reports PlusSL0, and
 * getCardDetails fills an IPlus.CardDetails from a fixed vendor ID, the base class's delivery type
 * and card name, the reader's protocol details and the stored memory size. The security level text
 * is held in no literal. getCardDetails refreshes cardSecurityLevel through detectSecurityLevel,
 * and for SL3 or SL0 it builds the text with decryptString. decryptString rebuilds characters from
 * the static tables at the end of the class while holding the CharState lock.
 */
package com.ralvelor.nfclib.plus;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.tables.CharState;

/**
 * Implementation for SL0 of Card
 */

final class PlusSL0Card extends PlusCardBase implements IPlusSL0 {


    /**
     * Constructor.
     * @param modules reader modules
     */

    PlusSL0Card(CustomModules modules) {
        // Reader access goes through the modules kept by the base class; getCardDetails later
        // reaches them through getReader().
        super(modules);
    }

    /**
     * Overrides super class getType
     */
    @Override
	public final CardType getType() {
        return CardType.PlusSL0;
    }

    /**
     * Overrides super class getCardDetails
     */
    @Override
	public final IPlus.CardDetails getCardDetails() {

        IPlus.CardDetails details = new IPlus.CardDetails();
        // The vendor ID is a fixed value; it is not read from the card.
        details.vendorID = 0x04;
        details.deliveryType = getDeliveryType();
        
        details.cardName = buildCardName();

        // Protocol details may be null, and then uid, atqa, sak, transceive length and historical
        // bytes keep whatever defaults CardDetails starts with.
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();

        if (protocolDetails != null) {
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            details.historicalBytes = protocolDetails.historicalBytes;
        }

        // Only FourK and TwoK set totalMemory, to 4096 or 2048 bytes; any other size leaves the
        // default.
        if (totalMemSize == TotalMemSize.FourK) {
            details.totalMemory = 4096;
        } else if (totalMemSize == TotalMemSize.TwoK) {
            details.totalMemory = 2048;
        }

        // The level is detected again on every call and written to the shared field before the
        // text is chosen; for any level other than SL3 or SL0, securityLevel is left unset.
        cardSecurityLevel = detectSecurityLevel();
        // The decoder arguments are masked behind platform calls.
        if (cardSecurityLevel == IPlus.SecurityLevel.SL3) {
            int index = android.os.Process.getGidForName("") + 380145989;
            byte xorMask = (byte) (-66 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
            float maxVolume = AudioTrack.getMaxVolume();
            // The result is interned, so repeated calls hand back the same String instance for the
            // same text.
            details.securityLevel = decryptString(index, xorMask,
                    38832601 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                    -45 - Color.argb(0, 0, 0, 0), (short) (-110 - Color.blue(0))).intern();
        } else if (cardSecurityLevel == IPlus.SecurityLevel.SL0) {
            int index = Drawable.resolveOpacity(0, 0) + 380146003;
            byte xorMask = (byte) (MotionEvent.axisFromString("") + 37);
            float minVolume = AudioTrack.getMinVolume();
            details.securityLevel = decryptString(index, xorMask,
                    (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 38832600,
                    -45 - View.resolveSizeAndState(0, 0, 0),
                    (short) (-87 - TextUtils.indexOf("", "", 0, 0))).intern();
        }
        return details;
    }
    
    /**
     * Decodes a string from the encoded tables, reading them backwards from the given index.
     */
    private static String decryptString(int index, byte xorMask, int charBase, int length, short addend) {
		// The whole decode runs under the shared lock because the position and character state
		// live in static fields of CharState.
		String result;
		synchronized (CharState.lock) {
			StringBuilder builder = new StringBuilder();
			// The caller's length is an encoded value: adding xorKey gives the actual character
			// count.
			int key = xorKey;
			int count = length + key;
			// A length of -1 means the length is stored in the table itself
			boolean lengthFromTable = count == -1;
			if (lengthFromTable) {
				byte[] table = byteTable;
				if (table != null) {
					// The byte table is used whenever it is non-null, and shortTable only
					// otherwise; either way the entry at index plus indexOffset, shifted by
					// xorKey, becomes the count.
					count = (byte) (table[indexOffset + index] + key);
				} else {
					count = (short) (shortTable[indexOffset + index] + key);
				}
			}
			// A count of zero or less produces an empty string and leaves CharState untouched.
			if (count > 0) {
				// Reading starts at the far end and steps backwards, one entry per character after
				// the first; for example, a count of 3 without a stored length reads entries at
				// index+indexOffset+1 and then index+indexOffset, and a stored length moves both
				// one place up, past the length entry.
				CharState.index = index + count - 2 + indexOffset + (lengthFromTable ? 1 : 0);
				// The first character comes from charBase and charOffset alone and takes no table
				// entry.
				CharState.firstChar = (char) (charBase + charOffset);
				builder.append(CharState.firstChar);
				CharState.secondChar = CharState.firstChar;
				CharState.seq = 1;
				while (CharState.seq < count) {
					byte[] table = byteTable;
					if (table != null) {
						byte value = table[CharState.index--];
						// Each later character is the previous one plus the entry, after adding
						// addend and XORing with xorMask, so the table holds differences between
						// neighbouring characters and one wrong entry corrupts every character
						// after it.
						CharState.firstChar = (char) (CharState.secondChar + ((byte) (value + addend) ^ xorMask));
					} else {
						short value = shortTable[CharState.index--];
						CharState.firstChar = (char) (CharState.secondChar + ((short) (value + addend) ^ xorMask));
					}
					builder.append(CharState.firstChar);
					CharState.secondChar = CharState.firstChar;
					CharState.seq++;
				}
			}
			result = builder.toString();
		}
		return result;
	}

    /**
     * Read only by decryptString, and its entries give characters only together with the index,
     * mask, base and addend that each call passes.
     */
    private static byte[] byteTable = { 27, 120, 39,
                -65, 29, 21, 0, -121, 41, 35, -73, -79,
                26, -82, 26, -117, -25, 122, 34, -116, -108,
                95, -38, 120, -122, 42, 48, -115, 49, -115,
                0, 0 };

    /**
     * xorKey adjusts every count, charOffset every first character, and indexOffset every table
     * position.
     */
    private static int xorKey = 61, charOffset = -38832517,
                indexOffset = -380145988;

    /**
     * While byteTable is non-null this table is never read.
     */
    private static short[] shortTable = null;
}
