/*
 * Groups the stake undo beans held in memory into buckets keyed by a hex address prefix and
 * matches them against JSON bucket files listed in the status bean's archive path map.
 * retriveStakeUndo reads each listed bucket and returns the stored beans of the in-memory
 * addresses. updateStakeUndo merges memory into those files, rewriting a bucket only when it
 * changed and creating files for prefixes the map lacks. The archive path map is shared state: it
 * decides read versus create, and updateStakeUndo records every bucket it writes there.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.transactions.StakeUndoBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TkmStakeUndoKeyWriter {

	private static final Object TKM_STAKE_UNDO_LOCK = new Object();

	/**
	 * Cuts each hex address to its first depth characters, with depth taken from the status bean's
	 * transaction type, and lists the address under that prefix; with depth 2, ab12, ab34 and cd56
	 * give ab:[ab12, ab34] and cd:[cd56]. Any address shorter than depth makes substring throw
	 * StringIndexOutOfBoundsException. The skip-list map keeps prefixes sorted, so callers visit
	 * buckets in ascending order.
	 */
	private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMap(KeyWriterStakeUndoBean kwSU,
			KeyWriterStatusBean kwSB) {
		ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
		int newBuckets = 0, addedHex = 0;
		for (String hexAddr : kwSU.getHexToBase64URLMapper().keySet()) {
			String bucketKey = hexAddr.substring(0, kwSB.getTypeOfTransactions().getDepth());
			if (!bucketMap.containsKey(bucketKey)) {
				bucketMap.put(bucketKey, new ArrayList<>());
				newBuckets++;
			}
			bucketMap.get(bucketKey).add(hexAddr);
			addedHex++;
		}
		System.out.println("new bukets " + newBuckets + " added hex addresses " + addedHex);
		Log.log(Level.INFO,
				"new bukets " + newBuckets + " added hex addresses " + addedHex);
		return bucketMap;
	}

	/**
	 * Reads from the on-disk buckets the stake undo beans of the addresses held
	 * in memory.
	 *
	 * @param kwSU
	 * @param kwSB
	 */
	public static ConcurrentSkipListMap<String, StakeUndoBean> retriveStakeUndo(KeyWriterStakeUndoBean kwSU,
			KeyWriterStatusBean kwSB) {
		// found counts prefixes listed in the archive path map, including ones whose file then
		// fails to open; notFound counts the rest; added counts beans copied out. Addresses of
		// unlisted buckets, or absent from their bucket file, are simply missing from the result.
		int found = 0, notFound = 0, added = 0;
		ConcurrentSkipListMap<String, StakeUndoBean> result = new ConcurrentSkipListMap<>();
		ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwSU, kwSB);
		for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
			String hexBucket = entry.getKey();
			List<String> hexAddrInBucket = entry.getValue();
			if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
				found++;
				// LazyLoad for the bucket, read bucket content and store it
				// remember bucket on disk are the form of list of stake undo
				try {
					String bucketStakeUndoJson = FileHelper.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
					ConcurrentSkipListMap<String, StakeUndoBean> listMapStakeUndoBeanFromJson = TkmTextUtils
							.getListMapStakeUndoBeanFromJson(bucketStakeUndoJson);
					// Drops the addresses the file lacks, so the loop below copies only keys that
					// exist on disk; the list trimmed here belongs to the local bucket map.
					hexAddrInBucket.retainAll(listMapStakeUndoBeanFromJson.keySet());
					for (String hexAddr : hexAddrInBucket) {
						result.put(hexAddr, listMapStakeUndoBeanFromJson.get(hexAddr));
						added++;
					}

				} catch (FileNotFoundException ex) {
					// A bucket file that cannot be opened is logged and skipped, and the loop
					// moves on to the next prefix.
					ex.printStackTrace();
					Log.logStacktrace(Level.SEVERE, ex);
				}
			} else {
				notFound++;
			}
		}
		System.out.println("found:\t" + found + "\tnot found:\t" + notFound + "\tadded:\t" + added);
		return result;
	}

	/**
	 * @param kwSU
	 * @param kwSB
	 */
	public static void updateStakeUndo(KeyWriterStakeUndoBean kwSU, KeyWriterStatusBean kwSB) {
		int buckets = 0, foundBuckets = 0, newBuckets = 0, addressFoundOnDisk = 0, equalsBalances = 0,
				alteredBalances = 0, addedBalances = 0, modWrite = 0;
		if (kwSU != null) {

			if (kwSB != null) {
				ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwSU, kwSB);
				for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
					buckets++;
					String hexBucket = entry.getKey();
					List<String> hexAddrInBucket = entry.getValue();

					if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
						try {
							foundBuckets++;
							boolean modifiedBucket = false;
							// LazyLoad for the bucket, read bucket content and store it
							String bucketStakeUndoJson = FileHelper
									.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
							ConcurrentSkipListMap<String, StakeUndoBean> stakeUndoOnDisk = TkmTextUtils
									.getListMapStakeUndoBeanFromJson(bucketStakeUndoJson);
							for (String hexAddrVolatile : hexAddrInBucket) {
								if (stakeUndoOnDisk.containsKey(hexAddrVolatile)) {
									addressFoundOnDisk++;
									// if the value on disk differs from the one in memory, the undo date on disk
									// is updated
									if (stakeUndoOnDisk.get(hexAddrVolatile)
											.equals(kwSU.getStakeUndoBeanByHex(hexAddrVolatile))) {
										equalsBalances++;
									} else if (kwSU.getStakeUndoBeanByHex(hexAddrVolatile) != null) {

										// A different, non-null memory bean only has its undo date
										// copied onto the disk bean, so every other stored field
										// keeps its disk value; a null memory bean leaves the disk
										// entry as it is.
										alteredBalances++;
										modifiedBucket = true;
										StakeUndoBean newStakeUndo = kwSU.getStakeUndoBeanByHex(hexAddrVolatile);
										stakeUndoOnDisk.get(hexAddrVolatile).setUndoDate(newStakeUndo.getUndoDate());

									}
								} else {
									// Counted for each address missing from the file, even when
									// its memory bean is null and nothing is added.
									addedBalances++;
									StakeUndoBean stakeUndoBeanByHex = kwSU.getStakeUndoBeanByHex(hexAddrVolatile);
									if (stakeUndoBeanByHex != null) {
										stakeUndoOnDisk.put(hexAddrVolatile, stakeUndoBeanByHex);
										modifiedBucket = true;
									}
								}
							}
							// the bucket is written only if some write has orccurred
							if (modifiedBucket) {
								// The whole bucket map is serialized and written under the bucket
								// directory with the prefix as file name, creating the directory
								// first if missing, and the archive path map then points the
								// prefix at getBucketPath; on IOException the map is not updated.
								modWrite++;
								Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
								String bucketJson = TkmTextUtils.toJsonSU(stakeUndoOnDisk);
								// here insert new bucket into db
								try {
									if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
										FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
									}
									FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB),
											hexBucket, bucketJson, true);
									kwSB.getArchivePathMap().put(hexBucket, bucketPath);
								} catch (IOException ex) {
									Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
								}
							}
						} catch (FileNotFoundException ex) {
							Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
						}
					} else {
						// A prefix with no archived file gets a new one: the JSON is rebuilt and
						// written after each address, so with three addresses the file is written
						// three times and the last write holds every non-null bean; if all beans
						// are null an empty map is still written.
						Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
						ConcurrentSkipListMap<String, StakeUndoBean> bucketContent = new ConcurrentSkipListMap<>();
						// the new bucket is added to db and archive map
						for (String hexAddr : hexAddrInBucket) {
							StakeUndoBean stakeUndoBean = kwSU.getStakeUndoBeanByHex(hexAddr);
							if (stakeUndoBean != null) {
								bucketContent.put(hexAddr, stakeUndoBean);
							}
							String bucketJson = TkmTextUtils.toJsonSU(bucketContent);
							try {
								if (!FileHelper.directoryExists(KeyWriterStatusUtility.getBucketDirectory(kwSB))) {
									FileHelper.createDir(KeyWriterStatusUtility.getBucketDirectory(kwSB));
								}
								FileHelper.writeStringToFile(KeyWriterStatusUtility.getBucketDirectory(kwSB),
										hexBucket, bucketJson, true);
								kwSB.getArchivePathMap().put(hexBucket, bucketPath);
							} catch (IOException ex) {
								Logger.getLogger(TkmKeyWriter.class.getName()).log(Level.SEVERE, null, ex);
							}
						}
						newBuckets++;
					}
				}
			} else {
				Log.log(Level.SEVERE, "null keywriter status bean");
			}
		} else {
			Log.log(Level.SEVERE, "null bb list");
		}

		System.out.println(
				"buckets total:\t" + buckets + "\tfound\t" + foundBuckets + "\tnew\t" + newBuckets
						+ "\tfound on disk\t" + addressFoundOnDisk + "\tequals to disk\t" + equalsBalances
						+ "\taltered balances\t" + alteredBalances + "\tadded balances\t" + addedBalances
						+ "\tmod written\t" + modWrite);

	}

}
