/*
 * Adapts a card handle to the IPlusEV1SL1 interface by forwarding each call to one of two
 * collaborators. Sector, block, value, raw transceive and identity calls go to an IMFClassic
 * instance. SL3 switching, layer 4 activation, ISO select and authenticate, proximity and
 * originality checks, version and reader access go to a CardReaderDelegate built from the
 * CustomModules. Before and after forwarding, each method updates two static counters shared by
 * every instance and picks a branch from their parity, and the branches of each switch make the
 * same call with the same arguments. Values returned by the collaborators are passed back as they
 * are, and only getType, getPlusType and getSL3SectorHelper return without calling into a
 * collaborator.
 */
package com.ralvelor.nfclib.plus;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.tables.XorStringHolder;

import java.util.Map;

/**
 * Package-private, so only code in com.ralvelor.nfclib.plus can name or construct this wrapper
 * directly; callers outside see it through IPlusEV1SL1.
 */
class PlusEV1SL1Wrapper implements IPlusEV1SL1 {

  // Counters that drive the opaque branch selection in every method.
  private static int branchState = 0;
  /**
   * branchSeed starts at 1 and branchState at 0. Each method reads one of them, adds an odd
   * constant and stores the sum modulo 128. Because 128 is even, the modulo keeps the sum's
   * parity, so every store has the opposite parity of the value read, and each switch depends only
   * on that parity. Both fields are static, so calls on any instance, from any thread, advance the
   * same pair.
   */
  private static int branchSeed = 1;
  /**
   * Character table that decodeString reads at offset plus position. It starts with no entries,
   * and in that case decodeString returns before reading it.
   */
  private static char[] encodedChars = {};

  /**
   * Receives every sector, block, value, transceive and identity call. It stays null unless the
   * two-argument constructor supplies it, and each method that forwards to it dereferences it
   * without a check.
   */
  private IMFClassic classic = null;
  /**
   * Created once per wrapper from the CustomModules and never replaced. getSL3SectorHelper also
   * hands out this same object.
   */
  private final CardReaderDelegate cardReader;

  /**
   * Leaves classic null. The methods that read classic need the two-argument constructor, while
   * those backed by cardReader, plus getType and getPlusType, do not.
   */
  public PlusEV1SL1Wrapper(CustomModules customModule) {
    this.cardReader = new CardReaderDelegate(customModule);
  }

  /**
   * This is the only way to set classic. The reference is stored as given, with no null check.
   */
  public PlusEV1SL1Wrapper(CustomModules customModule, IMFClassic classic) {
    this.classic = classic;
    this.cardReader = new CardReaderDelegate(customModule);
  }

  @Override
  public int getSectorCount() {
    // Worked example on fresh counters: branchSeed 1 plus 83 gives 84, which is stored into
    // branchState. 84 is even, so the selector is 1 and the default branch reads
    // classic.getSectorCount().
    int state = branchSeed + 83;
    branchState = state % 128;
    int sectorCount;
    switch (state % 2 != 0 ? 0 : 1) {
    case 0:
      sectorCount = classic.getSectorCount();
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      sectorCount = classic.getSectorCount();
      break;
    }
    return sectorCount;
  }

  @Override
  public int getBlockCount() {
    // Continuing the example, branchState is 84, so 84 + 63 = 147, and 147 % 128 = 19 goes into
    // branchSeed.
    int state = branchState + 63;
    branchSeed = state % 128;
    if (state % 2 == 0) {}
    int blockCount = classic.getBlockCount();
    // This reads branchState again, not the value just stored. With branchState 84 this gives 151,
    // stored as 23, which is odd, so case 0 returns the count directly.
    int nextState = branchState + 67;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 1 : 0) {
    case 0:
      return blockCount;
    default:
      try {
        int trap = ((Object[]) null).length;
        return blockCount;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public int getBlockCountInSector(int sectorIndex) {
    int state = branchSeed + 63;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // sectorIndex is forwarded without any range check in this wrapper.
    int blockCountInSector = classic.getBlockCountInSector(sectorIndex);
    int nextState = branchSeed + 91;
    branchState = nextState % 128;
    switch (nextState % 2 != 0 ? 1 : 0) {
    case 1:
      try {
        int trap = 6 / 0;
        return blockCountInSector;
      } catch (Throwable e) {
        throw e;
      }
    default:
      return blockCountInSector;
    }
  }

  @Override
  public int blockToSector(int blockIndex) {
    int state = branchSeed + 51;
    branchState = state % 128;
    int sector;
    switch (state % 2 != 0 ? 0 : 1) {
    case 1:
      // Both branches pass the same blockIndex to classic, so the sector returned does not depend
      // on which parity was seen.
      sector = classic.blockToSector(blockIndex);
      break;
    default:
      sector = classic.blockToSector(blockIndex);
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
    int nextState = branchState + 107;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 47 : 6) {
    case 6:
      return sector;
    default:
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        return sector;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public int sectorToBlock(int sectorIndex) {
    int state = branchSeed + 119;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // The sector index goes to classic unchanged, and the first block index it returns is passed
    // back as it is.
    int block = classic.sectorToBlock(sectorIndex);
    int nextState = branchSeed + 71;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return block;
  }

  @Override
  public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
    int state = branchState + 91;
    branchSeed = state % 128;
    if (state % 2 == 0) {}
    // The key array goes to classic as the same reference, with no length check or copy made here.
    classic.authenticateSectorWithKeyA(sectorIndex, key);
    int nextState = branchSeed + 95;
    branchState = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public void authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
    int state = branchSeed + 15;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Same forwarding as authenticateSectorWithKeyA, but it calls classic's key B method. The key
    // is not inspected here.
    classic.authenticateSectorWithKeyB(sectorIndex, key);
    int nextState = branchState + 93;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 0 : 1) {
    case 0:
      try {
        int trap = 64 / 0;
        return;
      } catch (Throwable e) {
        throw e;
      }
    default:
      return;
    }
  }

  @Override
  public byte[] readBlock(int blockIndex) {
    int state = branchSeed + 107;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // The array classic returns is handed back without a copy, so the caller holds the same
    // reference.
    byte[] blockData = classic.readBlock(blockIndex);
    int nextState = branchSeed + 25;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return blockData;
  }

  @Override
  public void writeBlock(int blockIndex, byte[] blockData) {
    int state = branchState + 21;
    branchSeed = state % 128;
    if (state % 2 == 0) {}
    // blockData goes to classic unchanged, and no length or null check is done here.
    classic.writeBlock(blockIndex, blockData);
    int nextState = branchState + 117;
    branchSeed = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public void increment(int blockIndex, int value) {
    int state = branchState + 35;
    branchSeed = state % 128;
    switch (state % 2 == 0 ? 23 : 48) {
    case 48:
      // value is forwarded as an int with no sign or range check. Both branches make the identical
      // call.
      classic.increment(blockIndex, value);
      break;
    default:
      classic.increment(blockIndex, value);
      try {
        int trap = 46 / 0;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void decrement(int blockIndex, int value) {
    int state = branchState + 85;
    branchSeed = state % 128;
    switch (state % 2 == 0 ? 1 : 0) {
    case 0:
      // Mirrors increment: the same blockIndex and value go to classic.decrement in either branch.
      classic.decrement(blockIndex, value);
      break;
    default:
      classic.decrement(blockIndex, value);
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void transfer(int blockIndex) {
    int state = branchSeed + 99;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Only the block index is passed; any value to move comes from what classic holds.
    classic.transfer(blockIndex);
    int nextState = branchSeed + 87;
    branchState = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public void restore(int blockIndex) {
    int state = branchSeed + 1;
    branchState = state % 128;
    switch (state % 2 != 0 ? 98 : 23) {
    case 23:
      // Both branches call classic.restore with the same index before the second counter update.
      classic.restore(blockIndex);
      break;
    default:
      classic.restore(blockIndex);
      try {
        int trap = 9 / 0;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
    int nextState = branchSeed + 13;
    branchState = nextState % 128;
    switch (nextState % 2 != 0 ? 50 : 51) {
    case 50:
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        return;
      } catch (Throwable e) {
        throw e;
      }
    default:
      return;
    }
  }

  @Override
  public byte[] transceive(byte[] commands) {
    int state = branchState + 73;
    branchSeed = state % 128;
    int parity = state % 2;
    int fallback = 0;
    byte[] response;
    switch (parity == 0 ? 0 : 1) {
    case 0:
      // Raw command bytes pass through classic as given, and the response array is returned
      // without parsing or length checks.
      response = classic.transceive(commands);
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      response = classic.transceive(commands);
      break;
    }
    int nextState = branchSeed + 125;
    branchState = nextState % 128;
    switch (nextState % 2 != 0 ? 1 : fallback) {
    case 1:
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        return response;
      } catch (Throwable e) {
        throw e;
      }
    default:
      return response;
    }
  }

  @Override
  public int getMaxTransceiveLength() {
    int state = branchState + 41;
    branchSeed = state % 128;
    int maxTransceiveLength;
    switch (state % 2 == 0 ? 0 : 1) {
    case 0:
      // The limit is read from classic on each call and is not cached here.
      maxTransceiveLength = classic.getMaxTransceiveLength();
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      maxTransceiveLength = classic.getMaxTransceiveLength();
      break;
    }
    int nextState = branchSeed + 27;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return maxTransceiveLength;
  }

  @Override
  public void setAuthConfig(int sectorIndex, byte[] keyBytes, byte[] permissionBytes, byte[] blockPermissionBytes) {
    int state = branchSeed + 7;
    branchState = state % 128;
    switch (state % 2 != 0 ? 0 : 1) {
    case 1:
      // All four arguments reach classic in the same order. None is checked, copied or combined in
      // this wrapper.
      classic.setAuthConfig(sectorIndex, keyBytes, permissionBytes, blockPermissionBytes);
      break;
    default:
      classic.setAuthConfig(sectorIndex, keyBytes, permissionBytes, blockPermissionBytes);
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void personalizedUid(byte uid) {
    int state = branchSeed + 111;
    branchState = state % 128;
    switch (state % 2 != 0 ? 71 : 15) {
    case 15:
      // Takes a single byte rather than an array and forwards it as it is.
      classic.personalizedUid(uid);
      break;
    default:
      classic.personalizedUid(uid);
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
    int nextState = branchSeed + 41;
    branchState = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public String getDeliveryType() {
    int state = branchSeed + 111;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // The string comes straight from classic, so a null from classic would reach the caller as
    // null.
    String deliveryType = classic.getDeliveryType();
    int nextState = branchSeed + 79;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return deliveryType;
  }

  @Override
  public CardType getType() {
    int state = branchState + 55;
    branchSeed = state % 128;
    CardType type;
    switch (state % 2 == 0 ? 92 : 52) {
    case 52:
      // Both branches assign the same constant, so the reported type is PlusEV1SL1 whatever the
      // counters hold, and classic is never read.
      type = CardType.PlusEV1SL1;
      break;
    default:
      type = CardType.PlusEV1SL1;
      try {
        int trap = 43 / 0;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
    int nextState = branchSeed + 49;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return type;
  }

  @Override
  public int getTotalMemory() {
    int state = branchSeed + 87;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Total memory is read from classic, not computed from getSectorCount or getBlockCount here.
    int totalMemory = classic.getTotalMemory();
    int nextState = branchState + 95;
    branchSeed = nextState % 128;
    int parity = nextState % 2;
    return totalMemory;
  }

  @Override
  public byte[] getUID() {
    int state = branchState + 57;
    branchSeed = state % 128;
    if (state % 2 == 0) {}
    // UID bytes come from classic and are returned as the same array reference.
    byte[] uid = classic.getUID();
    int nextState = branchState + 93;
    branchSeed = nextState % 128;
    int parity = nextState % 2;
    return uid;
  }

  @Override
  public byte[] getManufacturerUID() {
    int state = branchSeed + 69;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Like getUID, this forwards to classic with no transformation.
    byte[] manufacturerUID = classic.getManufacturerUID();
    int nextState = branchSeed + 109;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return manufacturerUID;
  }

  @Override
  public boolean isNXP() {
    int state = branchState + 27;
    branchSeed = state % 128;
    boolean nxp;
    switch (state % 2 == 0 ? 28 : 9) {
    case 28:
      // Both branches read the flag from classic, and the value is returned unchanged.
      nxp = classic.isNXP();
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      nxp = classic.isNXP();
      break;
    }
    return nxp;
  }

  @Override
  public byte[] getATQA() {
    int state = branchSeed + 37;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // ATQA bytes are read from classic and handed back as they are.
    byte[] atqa = classic.getATQA();
    int nextState = branchSeed + 101;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return atqa;
  }

  @Override
  public short getSAK() {
    int state = branchSeed + 81;
    branchState = state % 128;
    short sak;
    switch (state % 2 != 0 ? 87 : 59) {
    case 87:
      // The SAK arrives as a short from classic and is returned with no masking.
      sak = classic.getSAK();
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      sak = classic.getSAK();
      break;
    }
    return sak;
  }

  @Override
  public byte[] getManufacturerData() {
    int state = branchSeed + 93;
    branchState = state % 128;
    byte[] manufacturerData;
    switch (state % 2 != 0 ? 0 : 1) {
    case 1:
      // Manufacturer data is returned as classic supplies it, without a copy.
      manufacturerData = classic.getManufacturerData();
      break;
    default:
      manufacturerData = classic.getManufacturerData();
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
    return manufacturerData;
  }

  @Override
  public IMFClassic.CardDetails getCardDetails() {
    int state = branchSeed + 115;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Returns classic's nested CardDetails object itself rather than building one here.
    IMFClassic.CardDetails cardDetails = classic.getCardDetails();
    int nextState = branchState + 7;
    branchSeed = nextState % 128;
    int parity = nextState % 2;
    return cardDetails;
  }

  @Override
  public IReader getReader() {
    int state = branchState + 103;
    branchSeed = state % 128;
    IReader reader;
    switch (state % 2 == 0 ? 1 : 0) {
    case 1:
      // The reader comes from cardReader, not classic, so this works on instances built with the
      // one-argument constructor.
      reader = this.cardReader.getReader();
      try {
        int trap = 82 / 0;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      reader = this.cardReader.getReader();
      break;
    }
    return reader;
  }

  @Override
  public boolean isFNUID(byte[] uidBuf) {
    int state = branchState + 3;
    branchSeed = state % 128;
    if (state % 2 == 0) {}
    // uidBuf is the caller's buffer and is forwarded unchanged. The wrapper does not substitute
    // getUID().
    boolean fnuid = classic.isFNUID(uidBuf);
    int nextState = branchSeed + 3;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return fnuid;
  }

  @Override
  public boolean isRandomUID(byte[] uidBuf) {
    int state = branchSeed + 7;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // The caller's buffer goes to classic, and the boolean it returns is passed back.
    boolean randomUID = classic.isRandomUID(uidBuf);
    int nextState = branchState + 73;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 0 : 1) {
    case 1:
      return randomUID;
    default:
      try {
        int trap = ((Object[]) null).length;
        return randomUID;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void switchToSL3(IKeyData key) {
    int state = branchState + 55;
    branchSeed = state % 128;
    switch (state % 2 == 0 ? 36 : 23) {
    case 36:
      // Handled by cardReader rather than classic. The key goes through unchanged in both
      // branches.
      this.cardReader.switchToSL3(key);
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      this.cardReader.switchToSL3(key);
      break;
    }
  }

  @Override
  public IPlus.SubType getPlusType() {
    int state = branchSeed + 55;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // UNKNOWN is the only value this method can return, and no collaborator is asked.
    IPlus.SubType type = IPlus.SubType.UNKNOWN;
    int nextState = branchSeed + 13;
    branchState = nextState % 128;
    switch (nextState % 2 != 0 ? 43 : 25) {
    case 25:
      return type;
    default:
      try {
        int trap = 50 / 0;
        return type;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public boolean doOriginalityCheck(IKeyData keyData) {
    int state = branchSeed + 11;
    branchState = state % 128;
    requireKey: {
      switch (state % 2 != 0 ? 72 : 70) {
      case 70:
        // A non-null key leaves the switch and reaches authenticate. A null key breaks out of the
        // requireKey block to the UsageException at the end.
        if (keyData != null) {
          break;
        }
        break requireKey;
      default:
        try {
          int trap = 58 / 0;
        } catch (Throwable e) {
          throw e;
        }
        if (keyData != null) {
          break;
        }
        break requireKey;
      }
      // Calls authenticate with true, the key, a fixed int and an empty byte array. The method
      // reports true once this call returns, and no path here produces false.
      this.cardReader.authenticate(true, keyData, 36868, new byte[0]);
      int nextState = branchSeed + 91;
      branchState = nextState % 128;
      switch (nextState % 2 != 0 ? 57 : 13) {
      case 57:
        try {
          ((PlusEV1SL1Wrapper) null).superHashCode();
          return true;
        } catch (Throwable e) {
          throw e;
        }
      default:
        return true;
      }
    }
    // The message is built by decodeString from a length, an offset and a char key that are
    // computed from platform calls, and the result is interned.
    throw new UsageException(decodeString(39 - (ViewConfiguration.getJumpTapTimeout() >> 16),
            -1 - ImageFormat.getBitsPerPixel(0), (char) (58134 - TextUtils.indexOf("", '0', 0))).intern());
  }

  @Override
  public void sectorSwitchToSL3(IKeyData switchKey, Map<Integer, IKeyData> keysB) {
    int state = branchSeed + 9;
    branchState = state % 128;
    switch (state % 2 != 0 ? 0 : 1) {
    case 1:
      // The map is handed to cardReader as the same reference, with no copy and no check of its
      // entries.
      this.cardReader.switchSectorsToSL3(switchKey, keysB);
      break;
    default:
      this.cardReader.switchSectorsToSL3(switchKey, keysB);
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
    int nextState = branchState + 105;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 77 : 92) {
    case 77:
      try {
        int trap = 85 / 0;
        return;
      } catch (Throwable e) {
        throw e;
      }
    default:
      return;
    }
  }

  @Override
  public void sectorSwitchToSL3(IKeyData switchKey, int sector, IKeyData keyB) {
    int state = branchSeed + 33;
    branchState = state % 128;
    switch (state % 2 != 0 ? 47 : 23) {
    case 47:
      // Single-sector form: the switch key, the sector index and keyB go to switchSectorToSL3
      // rather than the map-based method.
      this.cardReader.switchSectorToSL3(switchKey, sector, keyB);
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      this.cardReader.switchSectorToSL3(switchKey, sector, keyB);
      break;
    }
    int nextState = branchSeed + 63;
    branchState = nextState % 128;
    switch (nextState % 2 != 0 ? 89 : 81) {
    case 81:
      return;
    default:
      try {
        int trap = 99 / 0;
        return;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void sectorSwitchToSL1SL3Mix(IKeyData switchKey, Map<Integer, IKeyData> keysB) {
    int state = branchSeed + 95;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Same map-based shape as sectorSwitchToSL3, but it targets the SL1SL3 mix method on
    // cardReader.
    this.cardReader.switchSectorsToSL1SL3Mix(switchKey, keysB);
    int nextState = branchSeed + 95;
    branchState = nextState % 128;
    switch (nextState % 2 != 0 ? 1 : 48) {
    case 48:
      return;
    default:
      try {
        int trap = ((Object[]) null).length;
        return;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void sectorSwitchToSL1SL3Mix(IKeyData switchKey, int sector, IKeyData keyB) {
    int state = branchSeed + 109;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Single-sector counterpart of the mix switch, with the arguments forwarded in order.
    this.cardReader.switchSectorToSL1SL3Mix(switchKey, sector, keyB);
    int nextState = branchState + 33;
    branchSeed = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public byte[] getVersion() {
    int state = branchSeed + 61;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Version bytes come from cardReader, unlike the identity getters, which read classic.
    byte[] version = this.cardReader.getVersion();
    int nextState = branchSeed + 125;
    branchState = nextState % 128;
    int parity = nextState % 2;
    return version;
  }

  @Override
  public void enableLayer4Activation() {
    int state = branchSeed + 125;
    branchState = state % 128;
    switch (state % 2 != 0 ? 37 : 52) {
    case 52:
      // Both branches make the same enableLayer4 call. This method returns nothing and reports no
      // state.
      this.cardReader.enableLayer4();
      break;
    default:
      this.cardReader.enableLayer4();
      try {
        int trap = ((Object[]) null).length;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void disableLayer4Activation() {
    int state = branchState + 19;
    branchSeed = state % 128;
    switch (state % 2 == 0 ? 1 : 0) {
    case 0:
      this.cardReader.disableLayer4();
      break;
    default:
      // Counterpart of enableLayer4Activation, forwarded to cardReader.disableLayer4 in either
      // branch.
      this.cardReader.disableLayer4();
      try {
        int trap = 55 / 0;
        break;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public byte[] activateLayer4() {
    int state = branchSeed + 21;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // The activation response from cardReader is returned as the same array.
    byte[] response = this.cardReader.activateLayer4();
    int nextState = branchState + 71;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 48 : 15) {
    case 15:
      return response;
    default:
      try {
        int trap = 80 / 0;
        return response;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public IPlusEV1SL3 getSL3SectorHelper() {
    int state = branchState;
    int nextSeed = state + 5;
    branchSeed = nextSeed % 128;
    if (nextSeed % 2 == 0) {}
    // Returns cardReader itself rather than a new object, so SL3 helper calls and this wrapper's
    // own cardReader calls act on one delegate. branchSeed is written twice here, and the second
    // write wins. On fresh counters that gives 0 + 13 = 13, which is odd, so case 0 returns the
    // helper.
    CardReaderDelegate helper = this.cardReader;
    state += 13;
    branchSeed = state % 128;
    switch (state % 2 == 0 ? 1 : 0) {
    case 0:
      return helper;
    default:
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        return helper;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public void proximityCheck(IKeyData keyData, int rndC) {
    int state = branchState + 95;
    branchSeed = state % 128;
    if (state % 2 == 0) {}
    // rndC goes through as an int with no range check.
    this.cardReader.proximityCheck(keyData, rndC);
    int nextState = branchSeed + 83;
    branchState = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public void isoSelect(byte[] appName, IKeyData keyData) {
    int state = branchSeed + 23;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // appName and keyData are forwarded in order, with no null checks here.
    this.cardReader.isoSelect(appName, keyData);
    int nextState = branchSeed + 51;
    branchState = nextState % 128;
    int parity = nextState % 2;
  }

  @Override
  public void isoExternalAuthenticate(IKeyData keyData) {
    int state = branchSeed + 61;
    branchState = state % 128;
    if (state % 2 != 0) {}
    // Only the key is passed, and any selection state lives in cardReader.
    this.cardReader.isoExternalAuthenticate(keyData);
    int nextState = branchState + 3;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 1 : 0) {
    case 0:
      return;
    default:
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        return;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  @Override
  public boolean doOriginalityCheck() {
    int state = branchState + 109;
    branchSeed = state % 128;
    boolean result;
    switch (state % 2 == 0 ? 0 : 1) {
    case 0:
      // The keyless overload passes back cardReader's boolean, which can be false, unlike the
      // keyed overload, which returns true once authenticate returns.
      result = this.cardReader.doOriginalityCheck();
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        break;
      } catch (Throwable e) {
        throw e;
      }
    default:
      result = this.cardReader.doOriginalityCheck();
      break;
    }
    int nextState = branchState + 57;
    branchSeed = nextState % 128;
    switch (nextState % 2 == 0 ? 82 : 99) {
    case 99:
      return result;
    default:
      try {
        ((PlusEV1SL1Wrapper) null).superHashCode();
        return result;
      } catch (Throwable e) {
        throw e;
      }
    }
  }

  /**
   * Per-position multiplier in decodeString. The product of position and xorKey is a long, and
   * only its low 16 bits survive the final char cast.
   */
  private static long xorKey = 6176967338691112909L;

  // Decodes a hidden string by XOR-ing each char with a position-dependent key.
  private static String decodeString(int length, int offset, char key) {
    // Returns before taking the lock when encodedChars has no entries, so no array is built and
    // length and offset are never checked.
    if (encodedChars.length == 0) return "";
    String decoded;
    // XorStringHolder.seq is a shared static index, so this lock keeps concurrent decodes from
    // moving one another's position.
    synchronized (XorStringHolder.lock) {
      char[] cs = new char[length];
      // Reset first because a previous decode leaves seq at that call's length. A negative length
      // would already have failed above with NegativeArraySizeException.
      XorStringHolder.seq = 0;

      while (XorStringHolder.seq < length) {
        // offset plus length must not exceed encodedChars.length, or this read throws
        // ArrayIndexOutOfBoundsException. At position 0 the multiplier term is zero, so the first
        // char is encodedChars[offset] XOR key.
        cs[XorStringHolder.seq] = (char) (int) (encodedChars[XorStringHolder.seq + offset]
                ^ XorStringHolder.seq * xorKey ^ key);
        XorStringHolder.seq++;
      }

      decoded = new String(cs);
    }
    return decoded;
  }

  /**
   * Calls Object.hashCode for this instance; because the class declares no hashCode of its own,
   * the value is the identity hash.
   */
  private int superHashCode() {
    return super.hashCode();
  }
}
