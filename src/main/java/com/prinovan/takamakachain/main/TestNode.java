/*
 * Initialises the project files, then obtains the TkmNode singleton and prints its node id.
 */
package com.prinovan.takamakachain.main;

import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.utils.FileHelper;

import java.io.IOException;

public class TestNode {

    public static void main(String[] args) throws IOException {

        FileHelper.initProjectFiles();

        TkmNode.i();

        System.out.println(TkmNode.i().getNodeID());

    }
}
