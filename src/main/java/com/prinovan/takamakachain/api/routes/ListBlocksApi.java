package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ListBlocksApi extends Route {

    public ListBlocksApi(String url, String... methods) {
        super.setUrl(url);
        super.setAllowed_methods(methods);
    }

    /**
     * Get the list of blocks related to a validator address or block hash
     * It walks the blockchain backward
     *
     * @param validatorAddressHex
     * @param epoch
     * @param slot
     * @param maxresults
     * @param blockHash
     * @param hasBlockHash
     * @param hasLimit
     * @return
     * @throws NoSuchAlgorithmException
     */
    private static ArrayList<TransactionBean> blockList(String validatorAddressHex, int epoch, int slot, int maxresults,
            String blockHash, boolean hasBlockHash, boolean hasLimit) throws NoSuchAlgorithmException {

        // Each pass reads one block and keeps it if it matches. It then moves to the previous
        // block with maxresults minus one. The list therefore runs newest first. An exception
        // stops the walk and returns what was gathered so far.
        ArrayList<TransactionBean> result = new ArrayList<>();

        boolean isListFull = false;

        Path blockPath = null;
        String currentBlockHash = null;
        String data = null;
        InternalBlockBean ibb = null;
        TransactionBean tbb = null;
        TransactionBean previousBlock = null;

        try {
            while (!isListFull) {
                data = null;
                currentBlockHash = null;
                blockPath = FileHelper.getSlotDirectory(epoch, slot);

                // Only the first file ending in ".block" in the folder listing is read. A slot with no
                // such file, or with a blank file, ends the walk with nothing added.
                File[] slotContent = FileHelper.getFolderContent(blockPath);

                // tip: fetch the content of the file
                for (File f : slotContent) {
                    if (f.isFile()) {
                        blockPath = f.toPath();

                        // tip: check if the .block file is a block file
                        // TODO: implicitly, call to isFile() already ensure the file exist
                        if (blockPath.toString().endsWith(".block")) {
                            data = new String(Files.readAllBytes(blockPath));
                            break;
                        }
                    }
                }

                if (StringUtils.isBlank(data))
                    return result;

                tbb = TkmTextUtils.transactionBeanFromJson(data);
                // A block that parses to no bean, or to a bean without a message, also ends the walk.
                if ((tbb == null) || (tbb.getMessage() == null)) {
                    return result;
                }

                ibb = TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
                TransactionBean blockHashTB = ibb.getBlockHash();
                if (blockHashTB != null) {
                    // currentBlockHash stays null when the block has no hash entry. A hash search then
                    // cannot match this block.
                    InternalTransactionBean blockHashITB = 
                            TkmTextUtils.internalTransactionBeanFromJson(blockHashTB.getMessage());
                    if (blockHashITB != null)
                        currentBlockHash = blockHashITB.getMessage();
                }

                if (ibb == null) {
                    return result;
                }

                // tip: the limit has been reached, stop descending the chain
                if (hasLimit && ((!hasLimit) || (maxresults <= 0))) {
                    // This branch runs only when a limit is set and maxresults has dropped to 0 or
                    // below. maxresults falls once per visited block, whether the block matched or
                    // not. So limit 3 examines the start block and two predecessors and returns only
                    // the matches among them. Without a limit the walk goes back to the first block,
                    // or stops at a hash match.
                    isListFull = true;
                } else {

                    // if the requested hash carries the block file extension,
                    // add it to the current hash as well before comparing
                    if (hasBlockHash) {
                        if (blockHash.endsWith(".block")) {
                            // Appending the extension lets a requested hash match whether or not it
                            // ends in ".block".
                            currentBlockHash = currentBlockHash + ".block";
                        }
                    }

                    // a block hash selects by hash only, otherwise the address filter applies
                    if (((StringUtils.isBlank(validatorAddressHex) || 
                            (!StringUtils.isBlank(validatorAddressHex) && 
                                    tbb.getPublicKey().equals(validatorAddressHex))) &&
                            !hasBlockHash)
                            || 
                            (hasBlockHash && 
                                    (!StringUtils.isBlank(currentBlockHash) && 
                                    currentBlockHash.equals(blockHash)))
                            ) {
                    
                        // add the transaction - in this case represents a block 
                        // in the result list
                        result.add(tbb);
                        // tip: escape if a block hash was requested and the result is not empty
                        if ((hasBlockHash) && (!result.isEmpty())) {
                            // A hash search stops at the first matching block.
                            isListFull = true;
                        }
                    }
                }

                // tip: limit reach (maxresults=0) during previous pass or result is full or no result
                if (!isListFull) {
                    previousBlock = ibb.getPreviousBlock();

                    // tip: no previous block, exit
                    if (previousBlock == null) {
                        return result;
                    } else {
                        InternalTransactionBean ptb = 
                                TkmTextUtils.internalTransactionBeanFromJson(previousBlock.getMessage());
                        epoch = ptb.getEpoch();
                        slot = ptb.getSlot();
                    }

                    maxresults--;
                }
            }

        } catch (Exception e) {
            Log.logStacktrace(Level.SEVERE, e);
        }
        return result;
    }

    /**
     * Maps the length choice to 20, 50 or 100. Any other value gives -1.
     */
    private static int setTxListLength(KeyContexts.TransactionListLength tll) {
        int result = 0;

        switch (tll) {
            case LAST_20:
                result = 20;
                break;
            case LAST_50:
                result = 50;
                break;
            case LAST_100:
                result = 100;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }
    
    /**
     * A limit of 0 or below means no limit. The walk starts at getPreviousEpoch and
     * getPreviousPreviousSlot.
     */
    public static String listBlocks(String pk, int limit, String blockHash, 
            boolean hasBlockHash) throws NoSuchAlgorithmException {
        String result = new String();

        // tip: manage selection by the number of elements
        boolean hasLimit = (limit > 0);

        int epoch = TkmCSBS.i().getPreviousEpoch();
        int slot = TkmCSBS.i().getPreviousPreviousSlot();

        // discard the block hash if none was selected
        if (!hasBlockHash) {
            blockHash = null;
        }

        ArrayList<TransactionBean> blockList = blockList(pk, epoch, slot, limit, 
                blockHash, hasBlockHash, hasLimit);

        result = TkmTextUtils.toJsonTransactionBeanList(blockList);

        return result;
        
    }
    
    @Override
    public String code(HttpExchange he) {
        // Read the data posted to the node.
        final String postData = RestHelper.convertStreamToString(he.getRequestBody());
        final Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
        String responseBody = "{\"error\":\"RestServer error\"}";

        System.out.println("POST: " + postData);

        String pk = "";
        String limit = "";
        String blockHash = "";
        boolean hasBlockHash = false;

        Iterator i
                = requestParameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pair = (Map.Entry) i.next();
            String key = (String) pair.getKey();
            String value = (String) pair.getValue();

            System.out.println("key: " + key + " value: " + value);

            if (key.equals("address")) {
                pk = value;
            }
            if (key.equals("limit")) {
                limit = value;
            }
            // A "blockhash" key turns on hash search even when its value is empty. Matching then
            // ignores the address.
            if (key.equals("blockhash")) {
                blockHash = value;
                hasBlockHash = true;
            }
        }

        // A missing or unparsable limit keeps -1, which walks the whole chain; a parsable limit
        // that is no int, such as 1.5, gives the error body. A blank address matches every block.
        try {

            // define the default maxResults value
            Integer maxResults = -1;

            // avoid stacktrace if the limit parameters is null or
            // not defined
            if (NumberUtils.isParsable(limit)) {
                maxResults = Integer.parseInt(limit);
            }

            responseBody = listBlocks(pk, maxResults, blockHash, hasBlockHash);

            if (StringUtils.isBlank(responseBody)) {
                responseBody = "{\"error\":\"RestServer error\"}";
            }
        } catch (NoSuchAlgorithmException | NumberFormatException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
        return responseBody;
    }
    
}
