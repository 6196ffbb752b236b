package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * A class capable of storing transaction box saved on disk.<br>
 * A bounded in memory cache keeps the most recent tboxes, so that they can be
 * read without accessing the disk.
 * </p>
 * <p>
 * The max number of transactions returned at once by getTboxQueue is 10000
 * </p>
 */

public class TkmTboxQueue {

	/**
	 * Where both locks are taken, RAM_QUEUE_LOCK is always the outer one and FILE_QUEUE_LOCK the
	 * inner one. Keeping this order avoids deadlock.
	 */
	private static final Object FILE_QUEUE_LOCK = new Object();
	private static final Object RAM_QUEUE_LOCK = new Object();

	/**
	 * These static fields are assigned once by the private constructor of the singleton.
	 */
	private static Map<String, Path> safeFileMap; // the key is:
													// tbox.getSingleInclusionTransactionHash(). the value is the
													// filename, saved under queueFolder folder
	private static TboxHQ thq; // heap ram cache for the files above, avoids disk reads that can block the thread

	private static Path queueFolder; // folder to store the transaction box

	/**
	 * <p>
	 * Internal class that store tbox in memory as heap. It is used as cache for
	 * the files above, to avoid disk reads that can block the thread
	 * </p>
	 */
	private class TboxHQ {
		private Map<String, TransactionBox> safeBoxQueue = new ConcurrentHashMap<>();
		private LinkedList<String> siths = new LinkedList<>();

		public TboxHQ() {
		}

		/**
		 * <p>
		 * Add a tbox to queue, if the queue length is larger than
		 * DefaultInitParameters.MEM_CACHE_TRANSACTIONS, the oldest is removed
		 * </p>
		 *
		 * @param tbox
		 */
		public void add(TransactionBox tbox) {
			// Eviction is by insertion order, not by access. For example, with a limit of 3,
			// adding d after a, b and c evicts a.
			if (siths.size() >= DefaultInitParameters.MEM_CACHE_TRANSACTIONS) {
				String rSith = siths.remove();
				safeBoxQueue.remove(rSith);
			}
			siths.add(tbox.getSingleInclusionTransactionHash());
			safeBoxQueue.put(tbox.getSingleInclusionTransactionHash(), tbox);
		}

		public boolean contains(String sith) {
			return safeBoxQueue.containsKey(sith);
		}

		public TransactionBox retriveByKey(String sith) {
			return safeBoxQueue.get(sith);
		}

		/**
		 * <p>
		 * Removes the oldest transaction and deletes its sith from HQ, null if HQ
		 * is empty
		 * </p>
		 *
		 * @return
		 */
		public TransactionBox retriveOldestAndDelete() {
			if (!siths.isEmpty()) {
				String rSith = siths.remove();
				TransactionBox oldest = safeBoxQueue.get(rSith);
				safeBoxQueue.remove(rSith);
				return oldest;
			}
			return null;
		}

		/**
		 * <p>
		 * delete tbox if present by its sith
		 * </p>
		 *
		 * @param sith
		 */
		public void delete(String sith) {
			// contains on a LinkedList is a linear scan over the cached siths.
			if (siths.contains(sith)) {
				siths.remove(sith);
				safeBoxQueue.remove(sith);
			}
		}
	}

	/**
	 * Holds the singleton
	 */
	private static class TTQ {
		/**
		 * The holder class gives lazy, thread-safe creation through JVM class initialisation.
		 */
		public static final TkmTboxQueue T = new TkmTboxQueue();
	}

	/**
	 * <p>
	 * Return the singleton instance, it is the same used for accessing the class
	 * </p>
	 *
	 * @return
	 */
	public static TkmTboxQueue i() {
		return TTQ.T;
	}

	private TkmTboxQueue() {
		safeFileMap = new ConcurrentHashMap<>();
		thq = new TboxHQ();
		queueFolder = Paths.get(FileHelper.getDefaultApplicationDirectoryPath().toString(), "tbox_cache_folder");
	}

	/**
	 * <p>
	 * Serializes the tbox to disk and adds it to the memory cache, unless its
	 * sith is already present
	 * </p>
	 *
	 * @param tbox
	 */
	public void insert(TransactionBox tbox) {
		// Serialization runs before the lock is taken, so it does not hold up other callers. The
		// duplicate check and the map, cache and file updates all happen under the lock.
		ObjectOutput oo = null;
		if (tbox != null) {
			if (tbox.isValid()) {
				try {
					String sithNum=tbox.getSingleInclusionTransactionHash();
					Path tboxPath = Paths.get(queueFolder.toString(),
							TkmTextUtils.getBlockHashNumber(sithNum));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					oo = new ObjectOutputStream(baos);
					oo.writeObject(tbox);
					
					oo.flush();
					byte[] tboxByte = baos.toByteArray();
					try {
						if (oo != null) {
							oo.close();
						}
					} catch (IOException ex) {
						Logger.getLogger(TkmTboxQueue.class.getName()).log(Level.SEVERE, null, ex);
					}

					/*
					 * actually the byte array is associated to path in two indexes, the map and the
					 * hq, the transaction can be retrived from both way
					 */
					synchronized (RAM_QUEUE_LOCK) {
						// Checking under RAM_QUEUE_LOCK keeps two concurrent inserts of one sith
						// from both being added.
						if (safeFileMap.containsKey(tbox.getSingleInclusionTransactionHash())) {
							Log.log(Level.INFO,
									"duplicated sith number, doing nothing " + tbox.getSingleInclusionTransactionHash());
							
						} else {
							safeFileMap.put(sithNum, tboxPath);
							thq.add(tbox);
							synchronized (FILE_QUEUE_LOCK) {
								// CREATE_NEW makes the write fail if a file with this name already
								// exists. The map and cache have already been updated at that
								// point.
								Files.write(tboxPath, tboxByte, StandardOpenOption.CREATE_NEW);
							}
						}
					}
				} catch (IOException ex) {
					Log.logStacktrace(Level.SEVERE, ex);
				}
			} else {
				Log.log(Level.INFO, "invalid transaction box" + tbox.getTransactionJson());
			}
		} else {
			Log.log(Level.INFO, "null tbox");
		}
	}

	/**
	 * <p>
	 * Returns the transaction box with the given sith, it checks the HQ queue before
	 * file read.
	 * </p>
	 *
	 * @param sith
	 */
	public TransactionBox getBySith(String sith) {
		// A cache hit returns the cached instance itself. A miss reads and deserializes the file,
		// then re-adds the box to the cache, which may evict the oldest entry. Unknown siths and
		// read or deserialization failures return null.
		synchronized (RAM_QUEUE_LOCK) {
			if (safeFileMap.containsKey(sith)) {
				if (thq.contains(sith)) {
					return thq.retriveByKey(sith);
				}
				byte[] tboxByte = null;
				synchronized (FILE_QUEUE_LOCK) {
					try {
						tboxByte = Files.readAllBytes(safeFileMap.get(sith));

					} catch (IOException ex) {
						Log.logStacktrace(Level.SEVERE, ex);
					}
				}
				if (tboxByte != null) {
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(tboxByte);
						ObjectInputStream ois = new ObjectInputStream(bais);
						TransactionBox tbr = (TransactionBox) ois.readObject();
						// transactions is placed in queue
						thq.add(tbr);
						ois.close();
						return tbr;
					} catch (IOException | ClassNotFoundException ex) {
						Log.logStacktrace(Level.SEVERE, ex);
					}
				}
			} else {
				Log.log(Level.INFO, "required sith is not in cache " + sith);
			}
		}
		return null;
	}

	/**
	 * Returns a snapshot array of the siths currently on disk.
	 */
	public Object[] getSavedTboxes() {
		return safeFileMap.keySet().toArray();
	}

	/**
	 * <p>
	 * Delete the tbox identified by its sith
	 * </p>
	 *
	 * @param sith
	 */
	public void delete(String sith) {
		// The map entry is removed even when deleting the file fails.
		synchronized (RAM_QUEUE_LOCK) {
			if (safeFileMap.containsKey(sith)) {
				thq.delete(sith);
				Path tboxPath = safeFileMap.get(sith);
				synchronized (FILE_QUEUE_LOCK) {
					try {
						Files.delete(tboxPath);
					} catch (IOException ex) {
						Log.logStacktrace(Level.SEVERE, ex);
					}
				}
				safeFileMap.remove(sith);
			}

		}
	}

	/**
	 * <p>
	 * Removes from the memory cache and returns up to 10000 tboxes
	 * </p>
	 */
	public TransactionBox[] getTboxQueue() {
		// Drains up to 10000 of the oldest boxes from the memory cache only; the files and
		// safeFileMap entries stay, so getBySith can still load them from disk. The set needs
		// TransactionBox to be comparable, drops boxes that compare equal, and returns them in
		// natural order rather than insertion order.
		ConcurrentSkipListSet<TransactionBox> tboxSet = new ConcurrentSkipListSet<>();
		TransactionBox temp = null;
		synchronized (RAM_QUEUE_LOCK) {
			for (int i = 0; i < 10000 && (temp = thq.retriveOldestAndDelete()) != null; i++) {
				tboxSet.add(temp);
			}
		}
		return tboxSet.toArray(new TransactionBox[tboxSet.size()]);
	}
}
