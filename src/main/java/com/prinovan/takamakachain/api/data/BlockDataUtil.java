/*
 * Reads a stored block as text for the REST layer. getBlockData turns away a blank hash and
 * otherwise hands off to retrieveBlock. retrieveBlock finds the slot folder for the epoch and
 * slot, builds the path of the file named after the hash with a .block suffix, and returns its
 * contents. It returns an empty string when the folder or file is missing or the read fails.
 */
package com.prinovan.takamakachain.api.data;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * I metodi necessari al rest di leggere i dati relativi al Ledger
 *
 */
public class BlockDataUtil {

    public BlockDataUtil() {
    }

    public static String getBlockData(int epoch, int slot, String blockHash){
        String result = "";
        if (StringUtils.isBlank(blockHash)){
            return result;
        }
        
        result = retrieveBlock(epoch, slot, blockHash);
        return result;
    }

    private static String retrieveBlock(int epoch, int slot, String blockHash){
        String data = "";
        Path slotFolder = FileHelper.getSlotDirectory(epoch, slot);
        if (slotFolder != null && slotFolder.toFile().exists() && slotFolder.toFile().isDirectory()){
            Path baseFolder = slotFolder.toAbsolutePath().normalize();
            Path blockPath = Path.of(slotFolder.toString(), blockHash + ".block").toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before the startsWith test, so a hash
            // containing separators or ".." cannot point outside the slot folder. Such a request
            // returns an empty string.
            if (blockPath != null && blockPath.startsWith(baseFolder) && blockPath.toFile().exists() && blockPath.toFile().isFile()){
                try {
                    data = new String(Files.readAllBytes(blockPath));
                } catch (IOException ex) {
                    Log.logStacktrace(Level.SEVERE, ex, FixedParameters.LogType.REST);
                }
            }
        }
        return data;
    }
}
