/*
 * Holds PICC configuration changes and serialises one of them into data bytes for a DESFire EV2
 * configuration command. Each setter stores its values and also sets the inherited option code,
 * which selects the layout toByteArray produces, so only the most recently called setter decides
 * the output. Options 1 and 2 read fields inherited from EV1PICCConfigurationSettings. Every
 * non-null result starts with the option code.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {
    boolean authVCMandatory = false;
    boolean pcMandatory = false;
    boolean disableChainedWriting = false;
    boolean disableEV1SecureMessaging = false;
    boolean disableD40SecureMessaging = false;
    byte pdCap1_2;
    byte pdCap2_5;
    byte pdCap2_6;
    byte SAK1;
    byte SAK2;
    byte [] vcIID;
    byte [] isoDFName;
    IKeyData piccDamMacKey;
    KeyType keyType;
    byte [] oldIsoDFNameForDamApplication;
    byte [] newIsoDFNameForDamApplication;

    /**
     * Option 0: these two booleans join the inherited random-ID and format flags in a single flag
     * byte.
     */
    public void setVCAndPICConfigurations(boolean authVCMandatory, boolean pcMandatory){
        this.authVCMandatory = authVCMandatory;
        this.pcMandatory = pcMandatory;
        this.option =(byte) 0;
    }

    public void setSAK(byte SAK1, byte SAK2){
        this.SAK1 = SAK1;
        this.SAK2 = SAK2;
        this.option = (byte) 3;
    }

    public void setSecureMessagingConfig(boolean disableChainedWriting, boolean disableEV1SecureMessaging, boolean disableD40SecureMessaging) {
        this.disableChainedWriting = disableChainedWriting;
        this.disableEV1SecureMessaging = disableEV1SecureMessaging;
        this.disableD40SecureMessaging = disableD40SecureMessaging;
        option = (byte) 4;
    }

    public void setPCDCap(byte pdCap1_2, byte pdCap2_5, byte pdCap2_6) {
        this.pdCap1_2 = pdCap1_2;
        this.pdCap2_5 = pdCap2_5;
        this.pdCap2_6 = pdCap2_6;
        this.option = (byte) 5;
    }

    /**
     * VC IID, ISO DF name and the DAM rename all share option 6; toByteArray picks among them by
     * which arrays are non-null.
     */
    public void setVCIID(byte [] vcIID) {
        this.vcIID = vcIID;
        this.option = (byte) 6;
    }

    public void setISODFName(byte [] isoDFName) {
        this.isoDFName=isoDFName;
        this.option = (byte) 6;
    }

    /**
     * Stores all four values; the option 6 encoding in toByteArray reads only the new name.
     */
    public void setISODFNameForMiSmartApplication(IKeyData piccDamMacKey, KeyType keyType, byte [] oldIsoDFNameForDamApplication, byte [] newIsoDFNameForDamApplication) {

        this.piccDamMacKey=piccDamMacKey;
        this.keyType=keyType;
        this.oldIsoDFNameForDamApplication=oldIsoDFNameForDamApplication;
        this.newIsoDFNameForDamApplication=newIsoDFNameForDamApplication;
        this.option = (byte) 6;
    }


    /**
     * Returns null when the option matches no case, or for option 6 when none of its arrays is
     * set.
     */
    @Override
    byte[] toByteArray() {
        byte [] data = null;
        byte flag = 0;
        switch (this.option) {

            // Example: with authVCMandatory and useRandomID true and the rest false, the flag is
            // 0x0A and the result is {0x00, 0x0A}.
            case 0 :
                if (authVCMandatory){
                    flag |= (1 << 3);
                }
                if (pcMandatory){
                    flag |= (1 << 2);
                }
                if (useRandomID){
                    flag |= (1 << 1);
                }
                if (disableFormatCommand){
                    flag |= 1;
                }
                data = new byte[] {this.option, flag};
                break;

            // Fixed 26 bytes: the default key starts at index 1 and the key version takes the last
            // byte, so a 16-byte key leaves indexes 17 to 24 zero.
            case 1:
                data= new byte[26];
                data[0] = this.option;
                for (int i = 1; i <= appDefaultKey.length; i++) {
                    data[i] = appDefaultKey[i - 1];
                }
                data[data.length - 1] = appDefaultKeyVersion;

                break;

            case 2:
                data = new byte[userDefinedATS.length + 1];
                data[0] = this.option;
                for (int i = 1; i <= userDefinedATS.length; i++) {
                    data[i] = userDefinedATS[i - 1];
                }
                break;

            case 3:
                data = new byte[] {this.option, this.SAK1, this.SAK2};
                break;

            case 4:
                data = new byte[] {this.option, 0, 0};
                break;

            // Eleven bytes, with the three capability values at fixed indexes 4, 9 and 10; every
            // other byte after the option stays zero.
            case 5:
                data = new byte[11];
                data[0] = this.option;
                data[4] = this.pdCap1_2;
                data[9] = this.pdCap2_5;
                data[10] = this.pdCap2_6;
                break;

            case 6:
                // A VC IID takes precedence over an ISO DF name, which takes precedence over the
                // DAM name pair; each branch writes a length byte, then its bytes from index 2,
                // into an 18- or 26-byte buffer whose unused tail stays zero.
                if (this.vcIID != null) {
                    data = new byte[18];
                    data[0] = this.option;
                    data[1] = (byte)this.vcIID.length;
                    System.arraycopy(vcIID, 0, data, 2, vcIID.length);
                } else if (this.isoDFName != null) {
                    data = new byte[18];
                    data[0] = this.option;
                    data[1] = (byte)this.isoDFName.length;
                    System.arraycopy(isoDFName, 0, data, 2, isoDFName.length);
                } else if (this.oldIsoDFNameForDamApplication != null && this.newIsoDFNameForDamApplication != null) {
                    data = new byte[26];
                    data[0] = this.option;
                    data[1] = (byte)this.newIsoDFNameForDamApplication.length;
                    System.arraycopy(newIsoDFNameForDamApplication, 0, data, 2, newIsoDFNameForDamApplication.length);
                }
                break;
        }
        return data;
    }

}
