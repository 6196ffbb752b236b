/*
 * Keeps per-prefix JSON bucket files of stake beans in step with the stake beans held in memory,
 * using the same prefix grouping as the stake undo writer. updateStake groups the in-memory
 * addresses with getBucketMap. For each prefix it either loads the archived file, replaces or adds
 * beans and rewrites the file only when something changed, or creates a new file. Every written
 * bucket is recorded in the status bean's archive path map, which later calls use to decide
 * between reading and creating.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.transactions.StakeBean;
import com.prinovan.takamakachain.transactions.TkmStakeBeanHelper;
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

public class TkmStakeWriter {

	/**
	 * Same grouping as the stake undo writer: each hex address goes under its first depth
	 * characters, so with depth 3 the address abc9 lands in bucket abc; shorter addresses make
	 * substring throw.
	 */
	private static ConcurrentSkipListMap<String, ArrayList<String>> getBucketMap(KeyWriterStakeBean kwSTB, KeyWriterStatusBean kwSB) {
		ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = new ConcurrentSkipListMap<>();
		int newBuckets = 0, addedHex = 0;
		for (String hexAddr : kwSTB.getHexToBase64URLMapper().keySet()) {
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
	 * Null arguments log a SEVERE message and skip all file work, though the zero counters are
	 * still printed.
	 */
	public static void updateStake(KeyWriterStakeBean kwSTB, KeyWriterStatusBean kwSB) {

		int buckets = 0, foundBuckets = 0, newBuckets = 0, addressFoundOnDisk = 0, equalsBalances = 0,
				alteredBalances = 0, addedBalances = 0, modWrite = 0;
		if (kwSTB != null) {
			if (kwSB != null) {
				ConcurrentSkipListMap<String, ArrayList<String>> bucketMap = getBucketMap(kwSTB, kwSB);
				for (Map.Entry<String, ArrayList<String>> entry : bucketMap.entrySet()) {
					buckets++;
					String hexBucket = entry.getKey();
					List<String> hexAddrInBucket = entry.getValue();

					if (kwSB.getArchivePathMap().containsKey(hexBucket)) {
						try {
							foundBuckets++;
							boolean modifiedBucket = false;
							// remember on disk buckets are the collection of StakeBean addressed by hex address
							String bucketStakeJson = FileHelper
									.readStringFromFile(kwSB.getArchivePathMap().get(hexBucket));
							ConcurrentSkipListMap<String, StakeBean> mapHexFromAddrToStakeBeanOnDIsk = TkmTextUtils
									.getListMapStakeBeanFromJson(bucketStakeJson);
							for (String hexAddrVolatile : hexAddrInBucket) {
								// A null result here means the address is not in the bucket file,
								// and the add branch below handles it.
								StakeBean stakeBeanOnDisk=mapHexFromAddrToStakeBeanOnDIsk.get(hexAddrVolatile);
								if (stakeBeanOnDisk!=null) {
									addressFoundOnDisk++;
									// The bean compared here comes from getHexToStakeList, while
									// new entries use getStakeBeanByHex; a null from this list
									// makes getFromAddress throw a NullPointerException, which the
									// FileNotFoundException catch does not handle.
									StakeBean stakeBeanInMemory=kwSTB.getHexToStakeList().get(hexAddrVolatile);
									// The disk bean is replaced only when both have the same from address.
									// On a mismatch the bucket is left unchanged for this address.
									if (stakeBeanOnDisk.getFromAddress().equals(stakeBeanInMemory.getFromAddress())) {
										// When compareStakeBean reports a difference, the whole
										// disk bean is replaced by the memory one, unlike the undo
										// writer, which only copies the undo date.
										if (TkmStakeBeanHelper.compareStakeBean(stakeBeanOnDisk, stakeBeanInMemory)) {
											equalsBalances++;
											// in this case, nothing is done, stake bean are equals
										} else {
											//in this case, the fresh stake bean is different than the on disk one.
											// the fresh one replaces it
											alteredBalances++;
											modifiedBucket=true;
											mapHexFromAddrToStakeBeanOnDIsk.put(hexAddrVolatile, stakeBeanInMemory);
										}
									}else {
										// A from-address mismatch is only printed and is not
										// counted in any of the summary counters.
										System.out.println("!!!!!!!!!!! wrong from !!!!!!!!!");
									}
										
								}else {
									// source address is not on disk, then we must add it
									addedBalances++;
									StakeBean stakeBeanByHex=kwSTB.getStakeBeanByHex(hexAddrVolatile);
									if (stakeBeanByHex!=null) {
										mapHexFromAddrToStakeBeanOnDIsk.put(hexAddrVolatile, stakeBeanByHex);
										modifiedBucket=true;
									}
								}
							}
							// the bucket is written only if changes occurred
							if (modifiedBucket) {
								// Writes the whole bucket as JSON under the bucket directory named
								// by the prefix, creating the directory if needed, then records
								// getBucketPath in the archive path map; an IOException is logged
								// and leaves the map unchanged.
								modWrite++;
								Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
								String bucketJson = TkmTextUtils.toJsonSTB(mapHexFromAddrToStakeBeanOnDIsk);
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

						// New prefix: the JSON is rebuilt and written after every address, so the
						// final write holds all non-null beans; with no non-null bean an empty map
						// is still written.
						Path bucketPath = KeyWriterStatusUtility.getBucketPath(kwSB, hexBucket);
						ConcurrentSkipListMap<String, StakeBean> bucketContent = new ConcurrentSkipListMap<>();
						// the new bucket is added to db and archive map
						for (String hexAddr : hexAddrInBucket) {
							StakeBean stakeBean=kwSTB.getStakeBeanByHex(hexAddr);
							if (stakeBean!=null) {
								bucketContent.put(hexAddr, stakeBean);
							}
							String bucketJson = TkmTextUtils.toJsonSTB(bucketContent);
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
