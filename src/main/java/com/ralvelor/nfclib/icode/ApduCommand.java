/*
 * Holds a header byte pair, cla then ins, plus optional data, and turns them into one byte array
 * for sending.
 */
package com.ralvelor.nfclib.icode;

final class ApduCommand
{
    private final byte   ins;
    private final byte   cla;
    private final byte[] data;

    ApduCommand(final byte cla, final byte ins, final byte[] data)
    {
        this.cla = cla;
        this.ins = ins;
        this.data = data;
    }

    /**
     * Null and empty data both give just the 2-byte header; for example cla 0x02, ins 0xb2 and
     * data {0x01} give {0x02, 0xb2, 0x01}.
     */
    final byte[] toBytes()
    {
        final int sz1 = (this.data == null || this.data.length == 0) ? 0 : this.data.length;
        final byte[] ret = new byte[2 + sz1];
        ret[0] = this.cla;
        ret[1] = this.ins;
        if (this.data != null && this.data.length != 0)
            System.arraycopy(this.data, 0, ret, 2, this.data.length);

        return ret;
    }
}
