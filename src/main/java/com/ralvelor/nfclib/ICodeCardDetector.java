/*
 * Hands card type detection entirely to ICodeFactory, which works with the same custom modules.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.icode.ICodeFactory;

final class ICodeCardDetector extends AbstractCardDetector {
    @Override
    public final CardType detect(CustomModules customModules) throws NxpNfcLibException {
        return ICodeFactory.getInstance().getICodeType(customModules);
    }
}
