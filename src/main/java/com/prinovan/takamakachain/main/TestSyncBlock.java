/*
 * Deletes the chain files, applies the default configuration and then loads the chain from blocks,
 * in that order, so that loading starts from empty files.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.support.ChainInitiator;
import com.prinovan.takamakachain.support.ChainManager;

public class TestSyncBlock {

    public static void main(String[] args) {

        ChainInitiator.cleanChainFiles();
        ChainInitiator.initDefaultConfiguration();

        ChainManager.loadChainFromBlock();


    }
}
