package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.view.View;

import com.ralvelor.nfclib.tables.TableCipher;
import com.ralvelor.nfclib.VirtualCardTypeIdentifier;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * <p>
 * <em><b>Extended APIs for EV3 card only</b></em>
 * </p>
 * EV3PICCConfigurationSettings represents the EV3 PICC configurations functions. The object can be used
 * for configuring following options:
 * <ul>
 * <li> Physical Card Info Type Identifier</li>
 * <li> P Info Card Identifier</li>
 * <li> Default Application Key</li>
 * <li> Block Rate (Half Duplex and Full duplex)</li>
 * <li> Half Duplex PCD Capabilities</li>
 * <li> User defined ATS</li>
 * <li> policy used to return the RID by the PICC, when a prior manual authentication is ongoing</li>
 * <li> SAK 1 and SAK 2</li>
 * </ul>
 **/

public class EV3PICCConfigurationSettings extends EV2PICCConfigurationSettings {

	byte pdCap2_2, vcTypeIdentifier;
	boolean useLegacyRandomID;
	byte[] atqa;
	
	/**
	 * Key schedule for decryptString. It is copied per call and never modified directly.
	 */
	private static int[] stringKey = { 1421267657, 756699483, 656385013, -1708215840, -484382272, 77792602,
		197182494, -635616244, 1642505682, 1469124535, 1684185847, -1088796106, 171160604, -943517299, 1658124308,
		1057214963, 97634997, -496079319
};
	// decrypts an encoded string: each pair of ints is one 64-bit block run through 16 keyed rounds
	private static String decryptString(int[] arg, int size) {
	String result;
	// The whole decode holds TableCipher.lock because index, left and right are shared static
	// fields, and two threads decoding at once would corrupt each other's state.
	synchronized (TableCipher.lock) {
	
	char[] src=new char[4];
	char[] buffer=new char[arg.length<<1];
	// A clone is used because permuteKey changes the array it is given, and stringKey must stay
	// the same for later calls.
	int[] key=(int[]) stringKey.clone();
	TableCipher.index=0;
	// Each pass reads two ints and writes four chars, so arg is expected to have an even length.
	while (TableCipher.index<arg.length)  {	
		src[0]= (char) (arg[TableCipher.index]>>16);	src[1]= (char) (arg[TableCipher.index]);		src[2]= (char) (arg[TableCipher.index+1]>>16);		src[3]= (char) (arg[TableCipher.index+1]);	
		TableCipher.seq =(src[0]<<16 )+src[1];		TableCipher.state =(src[2]<<16 )+src[3];	TableCipher.reverse(key);
		for (int i=0;i<16;i++) {
			TableCipher.state=TableCipher.substitute(TableCipher.seq ^=key[i])^TableCipher.state;
			int tmp=TableCipher.seq ;
			TableCipher.seq =TableCipher.state ;
			TableCipher.state =tmp;
		}
		// This undoes the swap from the last round before the final mixing with key[16] and
		// key[17].
		int tmp=TableCipher.seq ;
		TableCipher.seq =TableCipher.state ;
		TableCipher.state =tmp;
		TableCipher.state =tmp^key[16];
		TableCipher.seq ^=key[17];
		src[0]= (char) (TableCipher.seq >>> 16);	src[1]= (char) (TableCipher.seq);src[2]= (char) (TableCipher.state >>> 16);	src[3]= (char)(TableCipher.state );
		TableCipher.reverse(key);	
		buffer[TableCipher.index<<1]=src[0];		buffer[(TableCipher.index<<1)+1]=src[1];	buffer[(TableCipher.index<<1)+2]=src[2];		buffer[(TableCipher.index<<1)+3]=src[3];	
		TableCipher.index+=2;
	}
	
	// The buffer holds two chars per int, and size cuts it down. For example, 18 ints give 36
	// chars, and size 34 keeps the first 34.
	result=new String (buffer, 0,size);
	}
	return result;
}

	
	/**
	 * Selects option 12 so the next toByteArray emits the ATQA. The length is checked there, not
	 * here.
	 */
	public void setATQA(byte[] atqa) {
	this.atqa=atqa;
	this.option= 12;
	
	}
    /**
     * Legacy random ID only has meaning with random ID on, so calling this first throws
     * UsageException. It also selects option 0, the flag byte.
     */
    public void setUseLegacyRandomID(boolean useLegacyRandomID) {
    	if (!this.useRandomID) {
    		throw new UsageException(decryptString(new int[]{ -1498935311, 1096462298, -1136405076, -1606256759, -202757951, 1803063577, 1895388731, 316904082, -1282944299, 1933211172, -150862927, -1359262189, 966138396, -1820953448, -37283378, 956806638, -1302537186, 808788160 
}, View.MeasureSpec.getMode(0) + 34).intern());
    	}    	
    	this.useLegacyRandomID=useLegacyRandomID;
    	this.option=0x00;
    }
	/**
	 * The first three values go to the parent. The fourth goes into byte 6 of the option 5 frame.
	 */
	public void setPCDCap(byte tx , byte rx , byte sof , byte halfDuplexPcdCapRX) {
	    	super.setPCDCap(tx, rx,sof);
	    		this.pdCap2_2=halfDuplexPcdCapRX;
	    	
	    	
	    }
    /**
     * vcTypeIdentifier must not be null. This selects option 5, which also carries the PCD
     * capability bytes.
     */
    public void setVCTypeIdentifier(VirtualCardTypeIdentifier vcTypeIdentifier) {
    	this.vcTypeIdentifier=vcTypeIdentifier.getValue();
    	this.option=0x05;
    }
    
	/**
	 * Only the option selected by the last setter is serialized. Byte 0 is always the option
	 * number, and an unknown option returns null.
	 */
	@Override
	byte[] toByteArray() {
	
	byte[] ret=null;
	byte flags=0;
	switch(this.option) {
		case 0:
			flags=0;
			// The flags are ORed together. For example, mandatory VC authentication plus legacy
			// random ID gives 0x08 | 0x22 = 0x2A.
			if (this.authVCMandatory) {
			    flags|=0x08;
			}
			if (this.pcMandatory) {
			    flags|=0x04;
			}
			if (this.useRandomID) {
			    if (this.useLegacyRandomID) {
			    	flags|=0x22;
			    }
			    else {
			    	flags|=0x02;
			    }
			}
			if (this.disableFormatCommand) {
			    flags|=0x01;
			}
			
			ret=new byte[2];
			ret[0]=this.option; 
			ret[1]=flags;
			break;
			case 1:
			// The frame is 26 bytes: the option, then key bytes from index 1, then the key version
			// at index 25. Bytes the key does not reach stay zero.
			ret=new byte[1+16+8+1];
			ret[0]=this.option;
			for (int i=1;i<=this.appDefaultKey.length;i++) {   ///key
				ret[i]=this.appDefaultKey[i-1];
			}
			ret[25]=this.appDefaultKeyVersion;
			break;
			case 2:
			ret=new byte[1+this.userDefinedATS.length];
			ret[0]=this.option;
			for (int i=1;i<=this.userDefinedATS.length;i++) {
			    ret[i]=this.userDefinedATS[i-1];
			}
			break;
			case 3:
			ret=new byte[3];
			ret[0]=this.option;
			ret[1]=this.SAK1;
			ret[2]=this.SAK2;
			break;
			case 4:
			ret=new byte[3];
			ret[0]=this.option;
			ret[1]=0x00;
			ret[2]=0x00;
			break;
			case 5:
			// Indices 1, 3, 5, 7 and 8 are never set and stay zero.
			ret=new byte[11];
			ret[0]=this.option;
			ret[2]=this.vcTypeIdentifier;
			ret[4]=this.pdCap1_2;
			ret[6]=this.pdCap2_2;
			ret[9]=this.pdCap2_5;
			ret[10]=this.pdCap2_6;
			break;
			
			case 6:
			
			// vcIID wins over isoDFName, which wins over the DAM name. The copied name must fit
			// after the length byte. If none of them is set, or only the old DAM name is set, the
			// result is null.
			if (this.vcIID!=null) {
				
			    ret=new byte[1+16+1];
			    ret[0]=this.option;
			    ret[1]=(byte)this.vcIID.length;
			    System.arraycopy(this.vcIID, 0, ret, 2, vcIID.length);
			}
			else if (this.isoDFName != null) {
			    ret=new byte[1+16+1];
			    ret[0]=this.option;
			    ret[1]=(byte)this.isoDFName.length;
			    System.arraycopy(this.isoDFName, 0, ret, 2, isoDFName.length);
			}	
			else if(this.oldIsoDFNameForDamApplication!=null) {
				if(this.newIsoDFNameForDamApplication!=null) {
					ret=new byte[26];
				    ret[0]=this.option;
				    ret[1]=(byte)this.newIsoDFNameForDamApplication.length;
				    System.arraycopy(this.newIsoDFNameForDamApplication, 0, ret, 2, newIsoDFNameForDamApplication.length);
				}
				
			}
			break;
			
			case 12:
				// The ATQA must be exactly two bytes. If setATQA was never called, this line
				// throws NullPointerException.
				if (this.atqa.length!=2) {
					throw new UsageException(decryptString(new int[]{ 1208697243, -1993485918, -914325782, 631126987, -1258834673, 1095095846, 1251125555, 1581363944, 935531957, -2127902260, 460770211, -1437288852 
}, Color.rgb(0, 0, 0) + 16777239).intern());
				}
				
				ret=new byte[3];
				ret[0]=option;
				for (int i=1;i<=atqa.length;i++) {
					ret[i]=this.atqa[i-1];
				}
				break;
            default:
            	break;	
			
			
		
	}
	return ret;
    }
}
