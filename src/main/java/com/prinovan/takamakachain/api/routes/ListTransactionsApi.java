/*
 * Serves a transaction listing by walking stored block files backwards from a starting block and
 * filtering the transactions inside them. code() parses the POST parameters and calls
 * listTransactionsJson, which picks the start from TkmCSBS and runs the private listTransactions
 * walker. listTransactions(pk, limit, type) instead runs blockTransactionList from the current
 * epoch, slot and block hash, and builds its JSON by hand. Each step of a walk reads one block
 * file from a slot directory and decodes the outer TransactionBean, the InternalBlockBean inside
 * its message and each transaction's message. It then follows the previous-block link to the
 * predecessor's epoch, slot and file name until a limit, a missing file or a missing link stops
 * it.
 */
package com.prinovan.takamakachain.api.routes;

import com.prinovan.takamakachain.api.RestHelper;
import com.prinovan.takamakachain.api.Route;
import com.prinovan.takamakachain.block.InternalBlockBean;
import com.prinovan.takamakachain.block.PrivateBlockTxBean;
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
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Route subclass whose handler is code(); it has no fields, and the static helpers read the chain
 * position only from TkmCSBS.
 */
public class ListTransactionsApi extends Route {

	public ListTransactionsApi(String url, String... methods) {
		super.setUrl(url);
		super.setAllowed_methods(methods);
	}

	/**
	 * Returns pairs of (validity name, decoded transaction) from the given block and its
	 * predecessors. Returns null when no data is found for the given block or it cannot be parsed;
	 * a predecessor without data ends the walk, and any exception is logged, with the result
	 * collected so far returned.
	 */
	private static ArrayList<AbstractMap.SimpleEntry<String, InternalTransactionBean>> blockTransactionList(int currentEpoch, int currentSlot, String pk, String sith, String transactionHash, int maxresults, String blockHash, KeyContexts.TransactionType trxType)
		throws NoSuchAlgorithmException {
		// Stays null until a block decodes with a transaction list, so a caller can tell "no block
		// data" apart from "block with no matches", which gives an empty list.
		ArrayList<AbstractMap.SimpleEntry<String, InternalTransactionBean>> result = null;
		boolean isListFull = false;
		Path blockPath = null;
		boolean hasBlockHash = false;
		if (blockHash != null && !blockHash.isEmpty()) {
			hasBlockHash = true;
		}
		String data = null;
		InternalBlockBean ibb = null;
		TransactionBean tbb = null;
		TransactionBean previousBlock = null;
		try {
			// Any non-positive limit becomes -1, the no-limit marker: the size check below is
			// skipped, and result.size() can never equal -1, so the walk keeps following links.
			if (maxresults <= 0) {
				maxresults = -1;
			}
			while (true) {
				data = null;
				if (hasBlockHash) {
					// The suffix is added only when missing, so a bare hash and a file name give
					// the same path.
					if (!blockHash.endsWith(".block")) {
						blockHash += ".block";
					}
					blockPath = FileHelper.getBlockPath(currentEpoch, currentSlot, blockHash);
					Path slotDirectory = FileHelper.getSlotDirectory(currentEpoch, currentSlot).toAbsolutePath().normalize();
					// The file is read only when its normalized path stays inside the slot directory;
					// otherwise data stays null and the walk ends.
					if (blockPath.toAbsolutePath().normalize().startsWith(slotDirectory)) {
						data = new String(Files.readAllBytes(blockPath));
					}
				} else {
					// Without a hash, the first regular file ending in .block is taken, in the
					// order the folder listing returns; a slot without such a file leaves data
					// null.
					blockPath = FileHelper.getSlotDirectory(currentEpoch, currentSlot);
					File[] slotContent = FileHelper.getFolderContent(blockPath);
					for (File f : slotContent) {
						if (f.isFile()) {
							blockPath = f.toPath();
							if (blockPath.toString().endsWith(".block")) {
								data = new String(Files.readAllBytes(blockPath));
								break;
							}
						}
					}
				}
				if (StringUtils.isBlank(data)) {
					return result;
				}
				// A block file holds a TransactionBean whose message is the JSON of the
				// InternalBlockBean that lists the block's transactions.
				tbb = TkmTextUtils.transactionBeanFromJson(data);
				if (tbb != null && tbb.getMessage() != null) {
					ibb = TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
					if (ibb != null && ibb.getTransactions() != null) {
						if (result == null) {
							result = new ArrayList<>();
						}
						for (PrivateBlockTxBean t : ibb.getTransactions()) {
							// The limit is checked before each transaction is decoded: with limit
							// 2 and two entries already kept, the loop stops and marks the list
							// full, so no link is followed.
							if (maxresults >= 0) {
								if (result.size() >= maxresults) {
									isListFull = true;
									break;
								}
							}
							InternalTransactionBean itb = TkmTextUtils.internalTransactionBeanFromJson(t.getTb().getMessage());
							if (itb != null) {
								// Address filter: a blank pk keeps every transaction; otherwise pk
								// must equal the sender or the receiver.
								if (StringUtils.isBlank(pk)
									|| (!StringUtils.isBlank(pk) && itb.getFrom() != null && itb.getFrom().equals(pk))
									|| (itb.getTo() != null && itb.getTo().equals(pk))) {
									// UNDEFINED matches every type, just as a blank sith or
									// transaction hash below matches every transaction.
									if (KeyContexts.TransactionType.UNDEFINED.equals(trxType) || itb.getTransactionType().equals(trxType)) {
										if (StringUtils.isBlank(sith) || t.getSingleInclusionTransactionHash().equals(sith)) {
											if (StringUtils.isBlank(transactionHash) || itb.getTransactionHash().equals(transactionHash)) {
												// The key is the name of the transaction's validity
												// enum constant, which becomes the validity field of
												// the hand-built JSON.
												result.add(new AbstractMap.SimpleEntry(t.getTransactionValidity().name(), itb));
											}
										}
									}
								}
							}
						}
						if (!isListFull && result.size() != maxresults) {
							previousBlock = ibb.getPreviousBlock();
							if (previousBlock != null) {
								InternalTransactionBean ptb = TkmTextUtils.internalTransactionBeanFromJson(previousBlock.getMessage());
								// The predecessor is read next, and the limit keeps counting the whole
								// result. With limit 20 and 7 found so far, it adds at most 13.
								currentEpoch = ptb.getEpoch().intValue();
								currentSlot = ptb.getSlot().intValue();
								// The predecessor's message plus the suffix names its file inside
								// its slot directory, and hasBlockHash switches later rounds to
								// the direct path read.
								blockHash = ptb.getMessage() + ".block";
								hasBlockHash = true;
								continue;
							}
						}
					} else {
						return result;
					}
				} else {
					return result;
				}
				// Reached when the block has no previous-block link or the list is full; the
				// collected result is returned.
				break;
			}
		} catch (Exception e) {
			// A read or decode failure is only logged, and the entries gathered so far are still
			// returned.
			Log.logStacktrace(Level.SEVERE, e);
		}
		return result;
	}

	/**
	 * Walker behind listTransactionsJson: unlike blockTransactionList, it returns the stored
	 * TransactionBeans and never null, and it uses maxresults as a countdown budget that applies
	 * only when hasLimit is true.
	 */
	private static ArrayList<TransactionBean> listTransactions(int currentEpoch, int currentSlot, String pk, String sith, String transactionHash, int maxresults, String blockHash, KeyContexts.TransactionType trxType, boolean hasLimit)
		throws NoSuchAlgorithmException {
		ArrayList<TransactionBean> result = new ArrayList<>();
		boolean isListFull = false;
		Path blockPath = null;
		boolean hasBlockHash = false;
		if (blockHash != null && !blockHash.isEmpty()) {
			hasBlockHash = true;
		}
		String data = null;
		InternalBlockBean ibb = null;
		TransactionBean tbb = null;
		TransactionBean previousBlock = null;
		try {
			while (true) {
				data = null;
				if (blockHash != null) {
					if (!blockHash.endsWith(".block")) {
						blockHash += ".block";
					}
				}
				blockPath = FileHelper.getBlockPath(currentEpoch, currentSlot, blockHash);
				Path slotDirectory = FileHelper.getSlotDirectory(currentEpoch, currentSlot).toAbsolutePath().normalize();
				// The named file is read only when its normalized path stays within the slot
				// directory and it is a regular file. Otherwise, also for a predecessor, the first
				// .block file in the slot directory is used.
				if (blockPath.toAbsolutePath().normalize().startsWith(slotDirectory) && blockPath.toFile().isFile()) {
					data = FileHelper.readStringFromFile(blockPath);
				} else {
					blockPath = FileHelper.getSlotDirectory(currentEpoch, currentSlot);
					File[] slotContent = FileHelper.getFolderContent(blockPath);
					for (File f : slotContent) {
						if (f.isFile()) {
							blockPath = f.toPath();
							if (blockPath.toString().endsWith(".block")) {
								data = FileHelper.readStringFromFile(blockPath);
								break;
							}
						}
					}
				}
				// With no readable block, the list gathered so far is returned; it is empty when
				// the start block is missing.
				if (StringUtils.isBlank(data)) {
					return result;
				}
				tbb = TkmTextUtils.transactionBeanFromJson(data);
				if (tbb != null && tbb.getMessage() != null) {
					ibb = TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
					if (ibb
						== null) {
						TkmTextUtils.internalBlockBeanFromJson(tbb.getMessage());
					}
					if (ibb != null && ibb.getTransactions() != null) {
						for (PrivateBlockTxBean t : ibb.getTransactions()) {
							// When a budget is exhausted on entering a block, the walk stops before
							// decoding any transaction and does not follow the previous-block link.
							if (hasLimit && (hasLimit && maxresults <= 0)) {
								isListFull = true;
								break;
							}
							InternalTransactionBean itb = TkmTextUtils.internalTransactionBeanFromJson(t.getTb().getMessage());
							if (itb != null) {
								// Each empty branch rejects the transaction for one filter,
								// checked in the order address, type, sith, transaction hash; only
								// a transaction passing all four reaches the final else. The rules
								// are the same as in blockTransactionList.
								if (!StringUtils.isBlank(pk)
									&& (itb.getFrom() == null || !itb.getFrom().equals(pk))
									&& (itb.getTo() == null || !itb.getTo().equals(pk))) {
								} else if (!KeyContexts.TransactionType.UNDEFINED.equals(trxType) && !itb.getTransactionType().equals(trxType)) {
								} else if (!StringUtils.isBlank(sith) && !t.getSingleInclusionTransactionHash().equals(sith)) {
								} else if (!StringUtils.isBlank(transactionHash) && !itb.getTransactionHash().equals(transactionHash)) {
								} else {
									// The signed transaction bean stored in the block is kept, not
									// the decoded InternalTransactionBean.
									result.add(t.getTb());
									if (hasLimit) {
										// With limit 3, the third added transaction brings the
										// budget to 0, marks the list full and ends the walk in
										// this block.
										maxresults--;
										if (maxresults <= 0) {
											isListFull = true;
											break;
										}
									}
								}
							}
						}
						// The link is followed only while budget remains; with hasLimit false the
						// list never fills.
						if (!isListFull) {
							previousBlock = ibb.getPreviousBlock();
							if (previousBlock != null) {
								InternalTransactionBean ptb = TkmTextUtils.internalTransactionBeanFromJson(previousBlock.getMessage());
								// maxresults already counts down the added transactions
								currentEpoch = ptb.getEpoch().intValue();
								currentSlot = ptb.getSlot().intValue();
								blockHash = ptb.getMessage() + ".block";
								continue;
							}
						}
					} else {
						return result;
					}
				} else {
					return result;
				}
				break;
			}
		} catch (Exception e) {
			// Failures are logged, and the transactions collected so far are returned.
			Log.logStacktrace(Level.SEVERE, e);
		}
		return result;
	}

	/**
	 * Maps the list-length choice to a count: 20, 50 or 100, and -1 for any other value, the
	 * marker blockTransactionList reads as no limit.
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

	public static String listTransactions(String pk, int limit, KeyContexts.TransactionType txType) throws NoSuchAlgorithmException {
		// Starts at the current epoch, slot and block hash. Blank sith and hash turn those filters
		// off, and a limit of 0 or below means no limit.
		ArrayList<AbstractMap.SimpleEntry<String, InternalTransactionBean>> blockTransactionList = blockTransactionList(TkmCSBS.i().getEpoch(), TkmCSBS.i().getSlot(), pk, "", "", limit, TkmCSBS.i().getBlockHash(), txType);
		// No data for the current block lists no transactions.
		if (blockTransactionList == null) {
			blockTransactionList = new ArrayList<>();
		}
		// The JSON is built by string concatenation; each entry ends with a comma that is trimmed
		// after the loop.
		String response = "{\"address\":\"" + pk + "\"," + "\"transactions\":" + "[";
		for (AbstractMap.SimpleEntry<String, InternalTransactionBean> entry : blockTransactionList) {
			response += "{";
			response += "\"validity\":\"" + entry.getKey() + "\",";
			response += "\"from\":\"" + entry.getValue().getFrom() + "\",";
			response += "\"to\":\"" + entry.getValue().getTo() + "\",";
			response += "\"redValue\":\"" + entry.getValue().getRedValue() + "\",";
			response += "\"greenValue\":\"" + entry.getValue().getGreenValue() + "\",";
			// notBefore is written as the number getTime returns, quoted like the other fields.
			response += "\"notBefore\":\"" + entry.getValue().getNotBefore().getTime() + "\"";
			response += "},";
		}
		// With no entries the last character is the opening bracket, so nothing is trimmed and the
		// output ends in an empty transactions array.
		if (response.substring(response.length() - 1).equals(",")) {
			response = response.substring(0, response.length() - 1);
		}
		response += "]}";

		return response;
	}

	public static String listTransactionsJson(String pk, String sith, String transactionHash, int maxresults, String blockHash, KeyContexts.TransactionType trxType) throws NoSuchAlgorithmException {
		// Only a positive maxresults sets a limit; 0 or a negative value lists every match along
		// the chain.
		boolean hasLimit = maxresults > 0;
		String result = null;
		// A blank block hash starts the walk at TkmCSBS's previous block hash, together with its
		// previous epoch and the slot it reports as previous-previous.
		if (StringUtils.isBlank(blockHash)) {
			blockHash = TkmCSBS.i().getPreviousBlockHash();
		}
		ArrayList<TransactionBean> transactionList = listTransactions(TkmCSBS.i().getPreviousEpoch(), TkmCSBS.i().getPreviousPreviousSlot(), pk, sith, transactionHash, maxresults, blockHash, trxType, hasLimit);
		// The list is serialized by TkmTextUtils, and an empty list also goes through that call.
		result = TkmTextUtils.toJsonTransactionBeanList(transactionList);
		return result;
	}

	@Override
	public String code(HttpExchange he) {
		// The body is parsed as POST form parameters; keys other than address, sith, trxHash,
		// limit and type are ignored.
		String postData = RestHelper.convertStreamToString(he.getRequestBody());
		Map<String, String> requestParameters = RestHelper.postRequestParameters(postData);
		String responseBody = "{\"error\":\"RestServer error\"}";
		System.out.println("POST: " + postData);
		String pk = "";
		String limit = "";
		String sith = "";
		String trxHash = "";
		String type = "";
		KeyContexts.TransactionType txType = KeyContexts.TransactionType.UNDEFINED;
		Iterator it = requestParameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			String key = (String) pair.getKey();
			String value = (String) pair.getValue();
			System.out.println("key: " + key + " value: " + value);
			if (key.equals("address")) {
				pk = value;
			}
			if (key.equals("sith")) {
				sith = value;
			}
			if (key.equals("trxHash")) {
				trxHash = value;
			}
			if (key.equals("limit")) {
				limit = value;
			}
			if (key.equals("type")) {
				type = value;
			}
			// Recomputed after every entry from the latest type value. After the loop it reflects
			// the type parameter, or the empty string when none came; with no parameters at all it
			// stays UNDEFINED.
			txType = com.prinovan.takamakachain.utils.StringUtils.getTypeFromString(type);
		}
		try {
			// A missing limit, or one that isParsable rejects, stays -1, which means no limit. A
			// parsable limit that is no int, such as 1.5, gives the error body.
			Integer maxResults = -1;
			if (NumberUtils.isParsable(limit)) {
				maxResults = Integer.parseInt(limit);
			}
			// An empty block hash makes listTransactionsJson start from the previous block.
			responseBody = listTransactionsJson(pk, sith, trxHash, maxResults, "", txType);
			// A blank serializer output is replaced with the error body.
			if (StringUtils.isBlank(responseBody)) {
				responseBody = "{\"error\":\"RestServer error\"}";
			}
		} catch (NoSuchAlgorithmException | NumberFormatException ex) {
			Log.logStacktrace(Level.SEVERE, ex);
		}
		return responseBody;
	}
}
