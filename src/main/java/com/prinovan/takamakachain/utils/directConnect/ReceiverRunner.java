/*
 * Serves one inbound peer connection on its own thread: reads one TransactionQueryBean through a
 * class filter, closes the socket, then acts on the query type. A search request is answered with
 * the block that follows the sender's state pointer, or with the genesis block when that file is
 * missing. A search response moves a halving search toward the block both nodes share, or asks for
 * a download. A download request sends back a block file, and a download response hands the block
 * to ChainManager. Each reply reuses the received bean, retyped and sent by a new SenderRunner to
 * the host and port in the state pointer.
 */
package com.prinovan.takamakachain.utils.directConnect;

import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.TkmNode;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionQueryType;
import com.prinovan.takamakachain.globalContext.KeyContexts.TransactionType;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.support.ChainManager;
import com.prinovan.takamakachain.transactions.BuilderITB;
import com.prinovan.takamakachain.transactions.DecodedTransactionQueryBean;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.transactions.TransactionBean;
import com.prinovan.takamakachain.transactions.TransactionQueryBean;
import com.prinovan.takamakachain.transactions.TransactionQueryBeanHelper;
import com.prinovan.takamakachain.utils.F;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.chainInfo.BlocksBean;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TkmWallet;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.prinovan.takamakachain.utils.threadSafeUtils.TkmKeyWriter.retriveBlocksBeans;
import static com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils.getBlocksIdString;
import static com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils.internalBlockBeanFromJson;
import static com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils.internalTransactionBeanFromJson;
import static com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils.toJson;
import static com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils.transactionBeanFromJson;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * One instance per accepted socket; start() runs run() once, which handles a single bean and then
 * ends the thread.
 */
public class ReceiverRunner extends Thread {

    /**
     * Allows classes in com.prinovan.takamakachain and its subpackages, java.util and its
     * subpackages, and the java.lang, java.math and java.time packages alone; the trailing !*
     * rejects every other class in the stream.
     */
    private static final ObjectInputFilter TQB_FILTER = ObjectInputFilter.Config.createFilter(
            "com.prinovan.takamakachain.**;java.lang.*;java.util.**;java.math.*;java.time.*;!*");

    /**
     * Closed right after the read and again in finally if still open; replies never use this
     * socket.
     */
    private Socket clientSocket;
    /**
     * The one bean this runner handles; every reply changes fields of this same object and passes
     * it to SenderRunner.
     */
    private TransactionQueryBean receivedTQB = null;
    /**
     * Set when the runner is built, not when run() starts.
     */
    private Date startDate = new Date();

    /**
     * Only stores the socket; nothing is read until start() calls run().
     */
    public ReceiverRunner(Socket clientSocket) {
        this.clientSocket = clientSocket;
    }

    /**
     * Returns the socket even after run() has closed it.
     */
    public Socket getSocket() {
        return clientSocket;
    }

    public Date getStartTime() {
        return startDate;
    }

    @Override
    public void run() {
        System.out.println("!!!!new reciever");

        // Declared outside the try so finally can close the stream whichever step fails.
        ObjectInputStream in = null;

        // receive in a TQB
        try {

            in = new ObjectInputStream(clientSocket.getInputStream());
            // The filter only checks objects read after it is set, so it must come before
            // readObject; a rejected class raises InvalidClassException, an IOException, which
            // lands in the outer catch.
            in.setObjectInputFilter(TQB_FILTER);

            // if there is an object in the stream
            try {
                // Exactly one object is read, then the stream and socket are closed, since replies
                // travel over new connections; an object of another allowed class fails this cast
                // with ClassCastException, which none of the catches below handle.
                receivedTQB = (TransactionQueryBean) in.readObject();
                // close the stream as it is not needed anymore
                in.close();
                // close the socket as it is not needed anymore
                clientSocket.close();
            } catch (ClassNotFoundException ex) {
                // Returning here still runs finally, which finds the stream and socket already
                // closed.
                System.out.println("error reading recived object");
                Logger.getLogger(ReceiverRunner.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }

            // process the received object
            if (receivedTQB != null && receivedTQB.getTransactionQueryType() != null) {
                // Shared by the four branches; each branch fills it with its own decoder and
                // treats null as undecodable input.
                DecodedTransactionQueryBean decodedRequest = null;

                // Every reply sent below is retyped first, so the peer's runner takes the matching
                // branch: SEARCH_REQUEST answers with SEARCH_RESPONSE, which answers with another
                // SEARCH_REQUEST or a DOWNLOAD_REQUEST, which answers with DOWNLOAD_RESPONSE.
                switch (receivedTQB.getTransactionQueryType()) {
                    case BLOCK_SEARCH_REQUEST: {
                        // The state pointer in the request names the last block the sender holds;
                        // this node answers with the block after it.
                        decodedRequest = TransactionQueryBeanHelper.decodeSearchRequest(receivedTQB);

                        if (decodedRequest != null) {
                            // print the decoded request
                            System.out.println(TransactionQueryBeanHelper.prettyPrint(decodedRequest));

                            // check if the first message is a state pointer transaction
                            TransactionType transactionType = TkmTextUtils.identifyTransaction(decodedRequest.getStatePointer());
                            System.out.println("transaction type: " + transactionType);
                            // Only a state pointer transaction gets an answer; any other first
                            // message ends this branch with no reply.
                            if (transactionType.equals(TransactionType.STATE_POINTER_TRANSACTION)) {
                                // read state pointer message
                                try {
                                    // Everything from here, including the lambda below, sits under
                                    // the broad catch at the end of this branch, so a bad message
                                    // prints a stack trace and the connection still closes in
                                    // finally.
                                    InternalTransactionBean statePointerITB = internalTransactionBeanFromJson(decodedRequest.getStatePointer().getMessage());
                                    if (statePointerITB != null) {
                                        // this miner asks for the next block

                                        // get epoch and slot of requested block
                                        int nextE, nextS;
                                        // Slots run from 0 to 23999 within an epoch, so the slot
                                        // after 23999 is slot 0 of the next epoch: epoch 4 slot
                                        // 23999 asks for epoch 5 slot 0, and epoch 4 slot 10 asks
                                        // for epoch 4 slot 11.
                                        if (statePointerITB.getSlot() + 1 == 24000) {
                                            // next block uses the next epoch's slot = 0
                                            nextE = statePointerITB.getEpoch() + 1;
                                            nextS = 0;
                                        } else {
                                            // next block uses the same epoch but the next slot
                                            nextE = statePointerITB.getEpoch();
                                            nextS = statePointerITB.getSlot() + 1;
                                        }

                                        // initiate a search for the file of next block
                                        String[] requestedES = {getBlocksIdString(nextE, nextS)
                                        };
                                        // The local variable shares its name with the statically
                                        // imported method, which is legal because Java keeps
                                        // method and variable names apart.
                                        ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans = retriveBlocksBeans(requestedES);
                                        // The sorted set drops duplicate paths, so two beans
                                        // naming one file yield one reply.
                                        ConcurrentSkipListSet<Path> blocks = new ConcurrentSkipListSet<>();
                                        if (retriveBlocksBeans != null) {
                                            for (BlocksBean bb : retriveBlocksBeans.values()) {
                                                blocks.add(Path.of(bb.getBlockPath()));
                                            }
                                        }
                                        // When the lookup finds more than one bean for the single
                                        // id, F.rb is called with the message; if it returns, the
                                        // loop below still handles each distinct path, and each
                                        // found file sends its own reply.
                                        if (retriveBlocksBeans != null && retriveBlocksBeans.values().size() > 1) {
                                            F.rb("More than one record found for a given epoch and slot. It should not be possible.");
                                        }
                                        // When the lookup gives no bean the set is empty, the
                                        // lambda never runs and no reply, not even the genesis
                                        // one, is sent; the genesis fallback below runs only for a
                                        // known path whose file is absent.
                                        blocks.forEach((path) -> {

                                            // A null path cannot be in a ConcurrentSkipListSet, so
                                            // this check turns only on whether the file exists.
                                            if (path != null && FileHelper.fileExists(path)) {
                                                try {

                                                    System.out.println("returned block is " + path.toString());

                                                    // read the file content and decode
                                                    String block = new String(Files.readAllBytes(path));
                                                    // A block file holds a TransactionBean whose message
                                                    // is the InternalBlockBean; each decode returning
                                                    // null ends this path with no reply.
                                                    TransactionBean tbb = transactionBeanFromJson(block);
                                                    if (tbb != null) {
                                                        InternalBlockBean ibb = internalBlockBeanFromJson(tbb.getMessage());
                                                        if (ibb != null) {

                                                            // put the requested data in the main tqb
                                                            receivedTQB.setPreviousBlockGSON(toJson(ibb.getPreviousBlock()));
                                                            // The reply keeps the requester's own state pointer
                                                            // and adds this block's previous-block and
                                                            // block-hash transactions, so the requester can
                                                            // compare its pointer with the previous block.
                                                            receivedTQB.setBlockHashGSON(toJson(ibb.getBlockHash()));

                                                            // send the response to the requester
                                                            System.out.println("recovering uri");
                                                            System.out.println("§ sending response to " + statePointerITB.getFrom());
                                                            // The from field is taken as host:port; the http
                                                            // prefix lets URI split it, and getPort gives -1
                                                            // when no port is present.
                                                            URI uri = new URI("http://" + statePointerITB.getFrom());

                                                            if (uri != null) {
                                                                // The type is changed only here, just before
                                                                // sending, so the peer's runner takes its
                                                                // BLOCK_SEARCH_RESPONSE branch.
                                                                receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_SEARCH_RESPONSE);

                                                                // The sender runs on its own thread and this runner
                                                                // does not wait for it.
                                                                SenderRunner send = new SenderRunner(receivedTQB, uri.getHost(), uri.getPort());
                                                                send.start();
                                                                System.out.println("response sent to " + uri.getHost() + " " + uri.getPort());
                                                            } else {
                                                                System.out.println("error uri");
                                                            }
                                                        }
                                                    }
                                                } catch (IOException | URISyntaxException ex) {
                                                    // Checked exceptions must be caught inside the
                                                    // lambda, since forEach takes a Consumer that cannot
                                                    // throw them.
                                                    Log.logStacktrace(Level.SEVERE, ex);
                                                }

                                            } else {
                                                // Reached when the bean names a block file that is
                                                // not on disk; the requester is then given the
                                                // genesis block, id E0S0, in place of the next
                                                // block.
                                                System.out.println("file does not exists, new miner?");

                                                String[] genesis = {getBlocksIdString(0, 0)
                                                };
                                                ConcurrentSkipListMap<String, BlocksBean> gbb = retriveBlocksBeans(genesis);
                                                Path gPath = null;
                                                if (gbb != null) {
                                                    // With several beans for the genesis id, the last
                                                    // path in the map's key order wins.
                                                    for (BlocksBean bb : gbb.values()) {
                                                        gPath = Path.of(bb.getBlockPath());
                                                    }
                                                }

                                                String gBlock = null;
                                                // A failed read is logged and leaves gBlock null,
                                                // which leads to the inconsistent-data message
                                                // below.
                                                if (gPath != null && FileHelper.fileExists(gPath)) {
                                                    try {
                                                        gBlock = new String(Files.readAllBytes(gPath));
                                                    } catch (IOException ex) {
                                                        Logger.getLogger(ReceiverRunner.class.getName()).log(Level.SEVERE, null, ex);
                                                    }
                                                }

                                                System.out.println("gpath: " + gPath);
                                                System.out.println("gBlock: " + gBlock);
                                                // no file ever received
                                                if (!isBlank(gBlock)) {
                                                    TransactionBean tbb = TkmTextUtils.transactionBeanFromJson(gBlock);
                                                    if (tbb != null) {
                                                        InternalBlockBean ibb = TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
                                                        if (ibb != null) {

                                                            try {
                                                                // put the requested data in the main tqb
                                                                receivedTQB.setPreviousBlockGSON(toJson(ibb.getPreviousBlock()));
                                                                // On the requester's side, a response with no
                                                                // previous block makes it compare this block hash
                                                                // with its own genesis block hash.
                                                                receivedTQB.setBlockHashGSON(toJson(ibb.getBlockHash()));

                                                                // send the response to the requester
                                                                System.out.println("recovering uri");
                                                                System.out.println("§ sending response to " + statePointerITB.getFrom());
                                                                // Built the same way as in the found-file path: host
                                                                // and port from the requester's from field.
                                                                URI uri2 = new URI("http://" + statePointerITB.getFrom());

                                                                if (uri2 != null) {
                                                                    receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_SEARCH_RESPONSE);

                                                                    SenderRunner send = new SenderRunner(receivedTQB, uri2.getHost(), uri2.getPort());
                                                                    send.start();
                                                                    System.out.println("response sent to " + uri2.getHost() + " " + uri2.getPort());
                                                                } else {
                                                                    System.out.println("error uri");
                                                                }
                                                            } catch (URISyntaxException ex) {
                                                                // Only the URI parse is caught here; the decodes
                                                                // above fall to the branch's broad catch.
                                                                Log.logStacktrace(Level.SEVERE, ex);
                                                            }

                                                        }
                                                    }
                                                } else {
                                                    // No reply is sent, so the requester gets no answer
                                                    // for this request.
                                                    System.out.println("\u001B[31;1mInconsistent local data, genesis block not read from path: " + gPath + "\u001B[0m");
                                                }

                                            }

                                        });

                                    } else {
                                        // The state pointer decoded to null, so no block is looked
                                        // up.
                                        System.out.println("null state itb");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {
                            // A request that cannot be decoded gets no reply.
                            System.out.println("§ can not decode recieved search request");
                        }
                        break;
                    }

                    // reiceved BLOCK_SEARCH_RESPONSE 
                    case BLOCK_SEARCH_RESPONSE: {
                        // The response carries this node's own state pointer back, together with
                        // the block the peer found after it.
                        decodedRequest = TransactionQueryBeanHelper.decodeSearchResponse(receivedTQB);
                        if (decodedRequest != null) {
                            System.out.println(TransactionQueryBeanHelper.prettyPrint(decodedRequest));

                            try {
                                // check if the first message is a state pointer transaction
                                TransactionType statePointerType = TkmTextUtils.identifyTransaction(decodedRequest.getStatePointer());
                                // Calling equals on the constant keeps a null type from throwing;
                                // a null type prints the decode message below.
                                if (TransactionType.STATE_POINTER_TRANSACTION.equals(statePointerType)) {

                                    // check if the node is a recipient (rejet others)
                                    if (TkmNode.i().getNodePublicKeyURL64().equals(decodedRequest.getStatePointer().getPublicKey())) {
                                        // process the other transaction messages

                                        InternalTransactionBean statepointerITB;
                                        // Reached only when the state pointer's public key equals
                                        // this node's, so only answers to this node's own requests
                                        // are acted on; a null message decode is caught by the
                                        // checks further down.
                                        statepointerITB = TkmTextUtils.internalTransactionBeanFromJson(decodedRequest.getStatePointer().getMessage());
                                        // The previous block may be absent, as with a
                                        // genesis-block reply; the block hash is read directly.
                                        InternalTransactionBean previousBlockITB = decodedRequest.getPreviousBlock() == null ? null : TkmTextUtils.internalTransactionBeanFromJson(decodedRequest.getPreviousBlock().getMessage());
                                        InternalTransactionBean blockHashITB = TkmTextUtils.internalTransactionBeanFromJson(decodedRequest.getBlockHash().getMessage());

                                        // read genesis block to check consistensy
                                        String[] genesis = {getBlocksIdString(0, 0)
                                        };
                                        // The local genesis block is read first: every later step
                                        // needs it to be present and decodable, and the
                                        // no-previous-block case compares against it.
                                        ConcurrentSkipListMap<String, BlocksBean> gbb = retriveBlocksBeans(genesis);
                                        Path gPath = null;
                                        if (gbb != null) {
                                            for (BlocksBean bb : gbb.values()) {
                                                gPath = Path.of(bb.getBlockPath());
                                            }
                                        }

                                        String gBlock = null;
                                        if (gPath != null && FileHelper.fileExists(gPath)) {
                                            // A read failure here throws IOException to the
                                            // branch's broad catch, which prints it.
                                            gBlock = new String(Files.readAllBytes(gPath));
                                        }
                                        if (!isBlank(gBlock)) {
                                            TransactionBean genesisTB = TkmTextUtils.transactionBeanFromJson(gBlock);
                                            if (genesisTB != null) {
                                                InternalBlockBean genesisIBB = TkmTextUtils.internalBlockBeanFromJson(genesisTB.getMessage());

                                                if (genesisIBB != null) {
                                                    InternalTransactionBean genesisBlockHash = internalTransactionBeanFromJson(genesisIBB.getBlockHash().getMessage());

                                                    if (genesisBlockHash != null) {

                                                        if (statepointerITB != null) {
                                                            if (blockHashITB != null) {
                                                                // Matching epoch, slot and message show that the
                                                                // peer's next block follows the same block this node
                                                                // pointed at, so the two chains agree at least up to
                                                                // the pointer.
                                                                if (previousBlockITB != null) {
                                                                    if (statepointerITB.getEpoch().equals(previousBlockITB.getEpoch())
                                                                            && statepointerITB.getSlot().equals(previousBlockITB.getSlot())
                                                                            && statepointerITB.getMessage().equals(previousBlockITB.getMessage())) {
                                                                        // the state pointer matches the previous block of the response

                                                                        // read file of block from blockHash position
                                                                        String[] blockHashES = {getBlocksIdString(blockHashITB.getEpoch(), blockHashITB.getSlot())
                                                                        };
                                                                        // Looks up the local bean for the epoch and slot of
                                                                        // the peer's next block to see whether this node
                                                                        // also holds a block there.
                                                                        ConcurrentSkipListMap<String, BlocksBean> blockHashBB = retriveBlocksBeans(blockHashES);
                                                                        Path nextBlockPath = null;
                                                                        if (blockHashBB != null) {
                                                                            for (BlocksBean bb : blockHashBB.values()) {
                                                                                nextBlockPath = Path.of(bb.getBlockPath());
                                                                            }
                                                                        }

                                                                        // Holding a block at that slot means the shared part
                                                                        // goes further, so the search moves up; without one,
                                                                        // this node asks the peer for that block file.
                                                                        if (nextBlockPath != null && FileHelper.fileExists(nextBlockPath)) {
                                                                            // the block at the blockHash position is available locally

                                                                            // search for the block at the middle of [currentBlock, last local block]
                                                                            int currentBlockNumber = statepointerITB.getEpoch() * 24000 + statepointerITB.getSlot();
                                                                            // The last local block is the one TkmCSBS reports as
                                                                            // its previous epoch and slot.
                                                                            int lastBlockNumber = TkmCSBS.i().getPreviousEpoch() * 24000 + TkmCSBS.i().getPreviousSlot();
                                                                            // Midpoint between the pointer and the last local
                                                                            // block: pointer epoch 1 slot 100 is 24100, last
                                                                            // epoch 3 slot 50 is 72050, so the target is (72050
                                                                            // - 24100) / 2 + 24100 = 48075.
                                                                            int targetBlock = (lastBlockNumber - currentBlockNumber) / 2 + currentBlockNumber;
                                                                            int targetEpoch = targetBlock / 24000;
                                                                            // Back to epoch and slot: 48075 / 24000 = 2 and
                                                                            // 48075 % 24000 = 75, so epoch 2 slot 75.
                                                                            int targetSlot = targetBlock % 24000;
                                                                            String targetBlockContent = null;

                                                                            String[] requestedES = {getBlocksIdString(targetEpoch, targetSlot)
                                                                            };
                                                                            // The last bean in key order gives the path when
                                                                            // several are returned.
                                                                            ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans = retriveBlocksBeans(requestedES);
                                                                            Path blockPath = null;
                                                                            if (retriveBlocksBeans != null) {
                                                                                for (BlocksBean bb : retriveBlocksBeans.values()) {
                                                                                    blockPath = Path.of(bb.getBlockPath());
                                                                                }
                                                                            }
                                                                            if (blockPath != null && FileHelper.fileExists(blockPath)) {
                                                                                targetBlockContent = new String(Files.readAllBytes(blockPath));
                                                                            }
                                                                            System.out.println("blockPath: " + blockPath);
                                                                            System.out.println("targetBlockContent: " + targetBlockContent);
                                                                            if (!isBlank(targetBlockContent)) {
                                                                                TransactionBean tbb = transactionBeanFromJson(targetBlockContent);
                                                                                if (tbb != null) {
                                                                                    InternalBlockBean ibb = internalBlockBeanFromJson(tbb.getMessage());
                                                                                    if (ibb != null) {
                                                                                        // The target block's own block-hash transaction
                                                                                        // supplies the epoch, slot and message of the new
                                                                                        // pointer.
                                                                                        InternalTransactionBean itb = internalTransactionBeanFromJson(ibb.getBlockHash().getMessage());

                                                                                        // create response
                                                                                        TransactionBean tbRequestPointer
                                                                                                = TkmWallet.createGenericTransaction(
                                                                                                        BuilderITB.statePointerTransaction(statepointerITB.getFrom(),
                                                                                                                statepointerITB.getTo(),
                                                                                                                itb.getEpoch(),
                                                                                                                itb.getSlot(),
                                                                                                                itb.getMessage()
                                                                                                        ),
                                                                                                        TkmNode.i().getMainNodeKeystore(),
                                                                                                        TkmNode.i().getNodeKeyNumber());
                                                                                        // The new pointer keeps from and to, is signed with
                                                                                        // this node's main keystore and key number, and
                                                                                        // replaces the old one in the bean.
                                                                                        receivedTQB.setStatePointerGSON(TkmTextUtils.toJson(tbRequestPointer));

                                                                                        // send response
                                                                                        URI uri = new URI("http://" + statepointerITB.getTo());
                                                                                        if (uri != null) {
                                                                                            // Sent to the pointer's to field, the peer, as a new
                                                                                            // search request, so the peer again answers with the
                                                                                            // block after the new pointer and the search
                                                                                            // continues.
                                                                                            receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_SEARCH_REQUEST);
                                                                                            SenderRunner send = new SenderRunner(receivedTQB, uri.getHost(), uri.getPort());
                                                                                            send.start();
                                                                                            System.out.println("response sent to " + uri.getHost() + " " + uri.getPort());
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // The target slot has no readable local block, so no
                                                                                // request is sent and the search stops here.
                                                                                System.out.println("\u001B[31;1mInconsistent local data, block not read from path: " + blockPath + "\u001B[0m");
                                                                            }
                                                                        } else {
                                                                            // The bean still holds the peer's block-hash
                                                                            // transaction, which the peer's download branch uses
                                                                            // to find the exact file to send.
                                                                            URI uri = new URI("http://" + statepointerITB.getTo());
                                                                            if (uri != null) {
                                                                                // The peer's download branch answers to the state
                                                                                // pointer's from field, which is this node.
                                                                                receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_DOWNLOAD_REQUEST);
                                                                                SenderRunner send = new SenderRunner(receivedTQB, uri.getHost(), uri.getPort());
                                                                                send.start();
                                                                                System.out.println("response sent to " + uri.getHost() + " " + uri.getPort());
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // search for the block at the middle of [genesis, currentBlock]
                                                                        int currentBlockNumber = statepointerITB.getEpoch() * 24000 + statepointerITB.getSlot();
                                                                        // The peer's next block does not follow this node's
                                                                        // pointer, so the chains split at or before it and
                                                                        // the search halves toward genesis: pointer epoch 1
                                                                        // slot 100 is 24100, target 12050, which is epoch 0
                                                                        // slot 12050.
                                                                        int targetBlock = currentBlockNumber / 2;
                                                                        int targetEpoch = targetBlock / 24000;
                                                                        int targetSlot = targetBlock % 24000;
                                                                        String targetBlockContent = null;

                                                                        String[] requestedES = {getBlocksIdString(targetEpoch, targetSlot)
                                                                        };
                                                                        // The same lookup as in the upward case; only the
                                                                        // target block differs.
                                                                        ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans = retriveBlocksBeans(requestedES);
                                                                        Path blockPath = null;
                                                                        if (retriveBlocksBeans != null) {
                                                                            for (BlocksBean bb : retriveBlocksBeans.values()) {
                                                                                blockPath = Path.of(bb.getBlockPath());
                                                                            }
                                                                        }
                                                                        if (blockPath != null && FileHelper.fileExists(blockPath)) {
                                                                            targetBlockContent = new String(Files.readAllBytes(blockPath));
                                                                        }

                                                                        // The reply here is built the same way as in the
                                                                        // upward search: a new pointer at the target block
                                                                        // sent to the peer as a search request.
                                                                        if (!isBlank(targetBlockContent)) {
                                                                            TransactionBean tbb = transactionBeanFromJson(targetBlockContent);
                                                                            if (tbb != null) {
                                                                                InternalBlockBean ibb = internalBlockBeanFromJson(tbb.getMessage());
                                                                                if (ibb != null) {
                                                                                    InternalTransactionBean itb = internalTransactionBeanFromJson(ibb.getBlockHash().getMessage());

                                                                                    // create response
                                                                                    TransactionBean tbRequestPointer
                                                                                            = TkmWallet.createGenericTransaction(
                                                                                                    BuilderITB.statePointerTransaction(statepointerITB.getFrom(),
                                                                                                            statepointerITB.getTo(),
                                                                                                            itb.getEpoch(),
                                                                                                            itb.getSlot(),
                                                                                                            itb.getMessage()
                                                                                                    ),
                                                                                                    TkmNode.i().getMainNodeKeystore(),
                                                                                                    TkmNode.i().getNodeKeyNumber());
                                                                                    receivedTQB.setStatePointerGSON(TkmTextUtils.toJson(tbRequestPointer));

                                                                                    // send response
                                                                                    URI uri = new URI("http://" + statepointerITB.getTo());
                                                                                    if (uri != null) {
                                                                                        receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_SEARCH_REQUEST);
                                                                                        SenderRunner send = new SenderRunner(receivedTQB, uri.getHost(), uri.getPort());
                                                                                        send.start();
                                                                                        System.out.println("response sent to " + uri.getHost() + " " + uri.getPort());
                                                                                    }
                                                                                }
                                                                            }
                                                                        } else {
                                                                            // No local block at the halved slot, so nothing is
                                                                            // sent and the search stops.
                                                                            System.out.println("\u001B[31;1mInconsistent local data, block not found on path: " + blockPath + "\u001B[0m");
                                                                        }
                                                                    }
                                                                } else {
                                                                    // no previous block in the response

                                                                    if (genesisBlockHash.getEpoch().equals(blockHashITB.getEpoch()) && genesisBlockHash.getSlot().equals(blockHashITB.getSlot()) && genesisBlockHash.getMessage().equals(blockHashITB.getMessage())) {
                                                                        // response points to the genesis block

                                                                        // search for the block at the middle of [genesis, currentBlock]
                                                                        int currentBlockNumber = statepointerITB.getEpoch() * 24000 + statepointerITB.getSlot();
                                                                        // Reached when the response has no previous block
                                                                        // and its block hash matches the local genesis block
                                                                        // on epoch, slot and message, so both nodes share
                                                                        // genesis; the search halves toward it, e.g. pointer
                                                                        // epoch 0 slot 9 gives block 4.
                                                                        int targetBlock = currentBlockNumber / 2;
                                                                        int targetEpoch = targetBlock / 24000;
                                                                        int targetSlot = targetBlock % 24000;
                                                                        String targetBlockContent = null;

                                                                        String[] requestedES = {getBlocksIdString(targetEpoch, targetSlot)
                                                                        };
                                                                        // From here the step runs like the mismatch branch
                                                                        // above, with extra messages for each failed decode.
                                                                        ConcurrentSkipListMap<String, BlocksBean> retriveBlocksBeans = retriveBlocksBeans(requestedES);
                                                                        Path blockPath = null;
                                                                        if (retriveBlocksBeans != null) {
                                                                            for (BlocksBean bb : retriveBlocksBeans.values()) {
                                                                                blockPath = Path.of(bb.getBlockPath());
                                                                            }
                                                                        }
                                                                        if (blockPath != null && FileHelper.fileExists(blockPath)) {
                                                                            targetBlockContent = new String(Files.readAllBytes(blockPath));
                                                                        }
                                                                        System.out.println("blockPath: " + blockPath);
                                                                        System.out.println("targetBlockContent: " + targetBlockContent);
                                                                        if (!isBlank(targetBlockContent)) {
                                                                            TransactionBean tbb = transactionBeanFromJson(targetBlockContent);
                                                                            if (tbb != null) {
                                                                                InternalBlockBean ibb = internalBlockBeanFromJson(tbb.getMessage());
                                                                                if (ibb != null) {
                                                                                    InternalTransactionBean itb = internalTransactionBeanFromJson(ibb.getBlockHash().getMessage());

                                                                                    // create response
                                                                                    TransactionBean tbRequestPointer
                                                                                            = TkmWallet.createGenericTransaction(
                                                                                                    BuilderITB.statePointerTransaction(statepointerITB.getFrom(),
                                                                                                            statepointerITB.getTo(),
                                                                                                            itb.getEpoch(),
                                                                                                            itb.getSlot(),
                                                                                                            itb.getMessage()
                                                                                                    ),
                                                                                                    TkmNode.i().getMainNodeKeystore(),
                                                                                                    TkmNode.i().getNodeKeyNumber());
                                                                                    receivedTQB.setStatePointerGSON(TkmTextUtils.toJson(tbRequestPointer));

                                                                                    // send response
                                                                                    URI uri = new URI("http://" + statepointerITB.getTo());
                                                                                    if (uri != null) {
                                                                                        receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_SEARCH_REQUEST);
                                                                                        SenderRunner send = new SenderRunner(receivedTQB, uri.getHost(), uri.getPort());
                                                                                        send.start();
                                                                                        System.out.println("response sent to " + uri.getHost() + " " + uri.getPort());
                                                                                    }
                                                                                } else {
                                                                                    System.out.println("Error decoding InternalBlockBean");
                                                                                }
                                                                            } else {
                                                                                System.out.println("Error decoding block TransactionBean");
                                                                            }
                                                                        } else {
                                                                            System.out.println("\u001B[31;1mInconsistent local data, block not found on path: " + blockPath + "\u001B[0m");
                                                                        }

                                                                    } else {
                                                                        // The peer's block is not this node's genesis block,
                                                                        // so the nodes are on different chains and no
                                                                        // request follows.
                                                                        System.out.println("Genesis blocks do not match, Nodes are not in the same chain.");
                                                                    }
                                                                }
                                                            } else {
                                                                System.out.println("Error decoding blockHash transaction message");
                                                            }
                                                        } else {
                                                            System.out.println("Error decoding state pointer transaction message");
                                                        }
                                                    } else {
                                                        System.out.println("Genesis blockHash decoding error.");
                                                    }
                                                } else {
                                                    System.out.println("Genesis block IBB decoding error.");
                                                }
                                            } else {
                                                System.out.println("Genesis block decoding error.");
                                            }
                                        } else {
                                            System.out.println("Genesis block not found.");
                                        }
                                    } else {
                                        // The state pointer was signed with another key, so this
                                        // response was meant for another node and is dropped.
                                        System.out.println("§ rejecting request from other miner");
                                    }
                                } else {

                                    System.out.println("§ could not decode state pointer");

                                }

                            } catch (Exception e) {
                                // Any exception in this response branch, checked or not, is
                                // printed here and the switch still reaches break.
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case BLOCK_DOWNLOAD_REQUEST: {
                        // A download request carries the block-hash transaction naming the wanted
                        // file and the requester's state pointer.
                        decodedRequest = TransactionQueryBeanHelper.decodeBlockDownloadRequest(receivedTQB);

                        if (decodedRequest != null) {
                            // print the decoded request
                            System.out.println(TransactionQueryBeanHelper.prettyPrint(decodedRequest));

                            // load the block refferance
                            InternalTransactionBean blockHashITB = TkmTextUtils.internalTransactionBeanFromJson(decodedRequest.getBlockHash().getMessage());
                            // The pointer came from the requester, so its from field is the
                            // address the block goes back to; a null decode here throws when that
                            // field is read.
                            InternalTransactionBean statePointerITB = TkmTextUtils.internalTransactionBeanFromJson(decodedRequest.getStatePointer().getMessage());

                            if (blockHashITB != null) {
                                // get the blocck file path

                                // read the block identified by the block hash
                                Path blockPath = FileHelper.getBlockPath(blockHashITB.getEpoch(), blockHashITB.getSlot(), blockHashITB.getMessage() + ".block");

                                // The path is built straight from the block hash's epoch, slot and
                                // message plus .block, so only the exact file the hash names is
                                // sent, with no bean lookup.
                                System.out.println(blockPath);

                                // isFile is false both for a missing path and for a directory, so
                                // either case sends nothing.
                                if (blockPath.toFile().isFile()) {
                                    // block exist and can be read

                                    // read the block
                                    receivedTQB.setBlockGSON(new String(Files.readAllBytes(blockPath)));

                                    // The file text goes into the bean as is; a read failure here
                                    // is not caught in this branch and reaches the outer
                                    // IOException catch.
                                    URI uri = new URI("http://" + statePointerITB.getFrom());
                                    if (uri != null) {
                                        // Retyped so the requester's runner loads the block
                                        // through its BLOCK_DOWNLOAD_RESPONSE branch.
                                        receivedTQB.setTransactionQueryType(TransactionQueryType.BLOCK_DOWNLOAD_RESPONSE);

                                        SenderRunner send = new SenderRunner(receivedTQB, uri.getHost(), uri.getPort());
                                        send.start();
                                        System.out.println("response sent to " + uri.getHost() + " " + uri.getPort());

                                    } else {
                                        System.out.println("error uri");
                                    }
                                } else {
                                    // No reply is sent when the file is absent.
                                    System.out.println("Error retrieving block file");
                                }
                            } else {
                                System.out.println("Error decoding blockHash");
                            }
                        } else {
                            // An undecodable request gets no reply.
                            System.out.println("Error decoding request");
                        }

                        break;
                    }
                    case BLOCK_DOWNLOAD_RESPONSE: {
                        decodedRequest = TransactionQueryBeanHelper.decodeBlockDownloadResponse(receivedTQB);

                        // The decode only decides whether to go on; the raw block JSON from the
                        // bean is what is handed to ChainManager.loadBlockInChain.
                        if (decodedRequest != null) {
                            System.out.println(TransactionQueryBeanHelper.prettyPrint(decodedRequest));

                            // load the received block in the local chain
                            ChainManager.loadBlockInChain(receivedTQB.getBlockGSON());
                        }
                        break;
                    }
                    // Any other query type is printed and ignored.
                    default:
                        System.out.println("Unhandled key in context:  " + receivedTQB.getTransactionQueryType().name());
                        break;
                }

            } else {
                // Reached for a null bean or a bean with no query type.
                System.out.println("§ TQB is: " + receivedTQB);
            }

        } catch (IOException ex) {
            // Besides stream failures, this also catches a class rejected by the input filter and
            // the unguarded file read in the download-request branch.
            System.out.println("error creating reciving stream");
            Logger.getLogger(ReceiverRunner.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException | URISyntaxException ex) {
            // Checked exceptions from steps outside the inner catch blocks, such as the URI parse
            // in the download-request branch, end up here.
            Logger.getLogger(ReceiverRunner.class.getName()).log(Level.SEVERE, null, ex);
        } finally {

            // Closing an already closed stream has no effect, so this is harmless after the close
            // that follows a successful read.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                System.out.println("stream not opened or already closed");
                ex.printStackTrace();
            }

            try {

                if (clientSocket != null) {
                    // The socket is usually closed already after a successful read; the check
                    // avoids a second close.
                    if (!clientSocket.isClosed()) {
                        clientSocket.close();
                    }
                }
            } catch (IOException ex) {
                System.out.println("socket not opened or already closed");
                Logger.getLogger(ReceiverRunner.class.getName()).log(Level.SEVERE, null, ex);
            }

            try {
                System.err.println("---> Closing reciever");
                // Called from run itself, join waits on this thread, which is still alive, so it
                // returns only after about 1000 ms or an interrupt, and the thread ends after that
                // pause.
                join(1000);
            } catch (InterruptedException ex) {
                // An interrupt only cuts the pause short; it is logged and run returns.
                Logger.getLogger(ReceiverRunner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
}
