/*
 * Keeps a JDBC table of pending transactions keyed by their single-inclusion hash, with a
 * not-before time, hashed sender and receiver, a sort key, a state and an interference-list index.
 * Inserts skip hashes already present, probe interference lists from 0 upward until one holds no
 * CANDIDATE row touching the same addresses, commit the row, then save the whole TransactionBox to
 * a file under an epoch/slot folder. Readers pick the candidate with the lowest sort key, find its
 * list and reload the list members from those files. State updates mark rows ADDED or CORRUPTED,
 * and cleanup deletes rows past the validity threshold or in a given state. The table must exist
 * before its indexes are created, and most methods log SQL errors and return 0, null or nothing
 * instead of throwing.
 */
package com.prinovan.takamakachain.db.embedded;

import com.prinovan.takamakachain.globalContext.KeyContexts;
import com.prinovan.takamakachain.main.defaults.DefaultInitParameters;
import com.prinovan.takamakachain.state.TkmCSBS;
import com.prinovan.takamakachain.transactions.InternalTransactionBean;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.Hash;
import com.prinovan.takamakachain.utils.Log;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import com.prinovan.takamakachain.wallet.TransactionBox;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds only static helpers; every method takes its Connection from the caller and leaves it open.
 */
public class TransactionExpirationTable
{

	protected static void createTransactionExpirationTableIfNoneExists(Connection conn)
	{
		createTransactionExpirationTableIfNoneExists(conn, "TRANSACTION_EXPIRATION");
	}

	protected static void createTransactionExpirationIndex(Connection conn)
	{
		createTransactionExpirationIndex(conn, "TRANSACTION_EXPIRATION");
	}

	/**
	 * Indexes the columns the queries filter or sort on: NOT_BEFORE for expiry cleanup, FROM_HASH
	 * and TO_HASH for interference counts, and the sort key for picking the best candidate; the
	 * table must already exist.
	 */
	protected static void createTransactionExpirationIndex(Connection conn, String table)
	{
		DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "NOT_BEFORE");
		DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "FROM_HASH");
		DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "TO_HASH");
		DBCommonOperations.createSingleColumnIndexIfNotExist(conn, table, "SIGN_HASH_SORTING_KEY");
	}

	protected static void createTransactionExpirationTableIfNoneExists(Connection conn, String tableName)
	{
		try
		{
			// A failure to create the Statement lands in the outer catch and is logged as SEVERE,
			// while failures of the DDL itself are logged only at INFO.
			Statement statement = conn.createStatement();
			// NOT_BEFORE: for cleaning operations
			// SIGN_HASH_SORTING_KEY to ordering for bestTransaction
			String q = "CREATE TABLE " + tableName + " \n" + "    " + "(SINGLE_INCLUSION_TRANSACTION_HASH VARCHAR(255) " +
					"PRIMARY KEY,\n" + "    NOT_BEFORE BIGINT" + ",\n" + "    FROM_HASH VARCHAR(255),\n" +
					"    TO_HASH VARCHAR(255),\n" + "    SIGN_HASH_SORTING_KEY VARCHAR(255))";

			Log.log(Level.INFO, q);
			try
			{
				// When the table already exists this CREATE throws, so the ALTERs below are
				// skipped and an existing table is left as it is; the finally closes the statement
				// either way.
				statement.execute(q);
				// the columns that the inserts and queries below use as well
				statement.execute("ALTER TABLE " + tableName + " ADD COLUMN CANDIDATE_STATE VARCHAR(50)");
				statement.execute("ALTER TABLE " + tableName + " ADD COLUMN TRANSACTION_TYPE VARCHAR(50)");
				statement.execute("ALTER TABLE " + tableName + " ADD COLUMN INTERFERENCE_LIST INTEGER");
			}
			catch (SQLException ex)
			{
				Log.logStacktrace(Level.INFO, ex);
			}
			finally
			{
				DBCommonOperations.closeStatement(statement);
			}
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
	}

	/**
	 * Add a new pending transaction insertion request
	 *
	 * @param conn
	 * @param transactionBox
	 */
	protected static void insertExpirationInterferenceCandidateEntryDefaultHS(Connection conn,
			TransactionBox transactionBox)
	{
		// Epoch and slot are read at call time and choose the folder the box file is written to,
		// so readers must look in the same epoch and slot to find it.
		int epoch = TkmCSBS.i().getEpoch();
		int slot = TkmCSBS.i().getSlot();
		insertExpirationInterferenceEntryHS(conn, "TRANSACTION_EXPIRATION", transactionBox,
				KeyContexts.ExpirationTransactionState.CANDIDATE, epoch, slot);
	}

	protected static void insertExpirationInterferenceCandidateEntryHS(Connection conn, String table,
			TransactionBox transactionBox)
	{
		int epoch = TkmCSBS.i().getEpoch();
		int slot = TkmCSBS.i().getSlot();
		insertExpirationInterferenceEntryHS(conn, table, transactionBox, KeyContexts.ExpirationTransactionState.CANDIDATE,
				epoch, slot);
	}

	protected static void insertExpirationInterferenceEntryHS(Connection conn, String table,
			TransactionBox transactionBox, KeyContexts.ExpirationTransactionState candidateState, int epoch, int slot)
	{
		// A null or invalid box is rejected before any database or file access, so nothing is
		// stored for it.
		if ((transactionBox == null) || (!transactionBox.isValid()))
		{
			Log.log(Level.WARNING, "invalid transactionBox, null");
			return;
		}
		InternalTransactionBean itb = transactionBox.getItb();
		if (itb == null)
		{
			Log.log(Level.WARNING, "invalid itb, null");
			return;
		}
		// Transfer-like types with both a sender and a receiver go through the from/to path;
		// register, deregister and stake-undo types only check the sender's interference.
		switch (itb.getTransactionType())
		{
			case PAY:
				insertExpirationInterferenceFromToHS(conn, table, transactionBox, candidateState, epoch, slot);
				break;
			case ASSIGN_OVERFLOW:
			case UNASSIGN_OVERFLOW:
			case BLOB:
			case STAKE:
			case DECLARATION:
				insertExpirationInterferenceFromToHS(conn, table, transactionBox, candidateState, epoch, slot);
				break;
			case REGISTER_MAIN:
			case REGISTER_OVERFLOW:
			case DEREGISTER_MAIN:
			case DEREGISTER_OVERFLOW:
			case STAKE_UNDO:
				insertExpirationInterferenceFromHS(conn, table, transactionBox, candidateState, epoch, slot);
				break;
			// Any other transaction type is only logged; no row or file is written.
			default:
				Log.log(Level.WARNING, "Not yet implemented " + transactionBox.getTransactionJson());

		}

	}

	private static void insertExpirationInterferenceFromToHS(Connection conn, String table,
			TransactionBox transactionBox, KeyContexts.ExpirationTransactionState candidateState, int epoch, int slot)
	{
		try
		{
			// The numeric form of the hash becomes the file name the box is stored under and later
			// read back from.
			String sith = transactionBox.getSingleInclusionTransactionHash();
			String sithNumber = TkmTextUtils.getBlockHashNumber(sith);
			String fromHash = Hash.hashB64(transactionBox.getItb().getFrom());
			String toHash = Hash.hashB64(transactionBox.getItb().getTo());
			Path transactionBoxPath = FileHelper.getTransactionBoxFolder(epoch, slot);

			// A hash already present stops the insert before any row or file is written, so a
			// resubmitted transaction is stored once.
			if (countExpirationEntryBySignatureHashHS(conn, table, sith) > 0)
			{
				Log.log(Level.INFO, "già esistente");
				return;
			}

			// Probes lists from 0 upward: if list 0 already has a CANDIDATE touching either
			// address the count is nonzero and list 1 is tried, and so on; the first list with a
			// zero count ends the loop through the insert and return.
			int list = 0;
			do
			{
				// this list already has a collision, try the next one
				if (countExpirationInterferenceCandidateHS(conn, table, fromHash, toHash, list) != 0)
				{
					list++;
					Log.log(Level.FINE, "collision found in list");
					continue;
				}
				String q =
						"INSERT INTO " + table + " (SINGLE_INCLUSION_TRANSACTION_HASH, NOT_BEFORE, FROM_HASH, TO_HASH, CANDIDATE_STATE, TRANSACTION_TYPE, SIGN_HASH_SORTING_KEY) VALUES (?,?,?,?,?,?,?)";
				PreparedStatement ps = conn.prepareStatement(q);
				ps.setString(1, sith);
				ps.setLong(2, transactionBox.getItb().getNotBefore().getTime());
				ps.setString(3, fromHash);
				ps.setString(4, toHash);
				ps.setString(5, candidateState.name());
				ps.setString(6, transactionBox.getItb().getTransactionType().name());
				ps.setString(7, TkmTextUtils.getSortingString(sith));
				ps.execute();
				// Commit is called explicitly, which JDBC allows only when the connection has
				// auto-commit turned off.
				conn.commit();
				// The box file is written only after the row is committed, so a failure before
				// commit leaves neither row nor file.
				FileHelper.writeObjectToFile(transactionBoxPath, sithNumber, transactionBox);
				return;
			}
			while (true);
		}
		catch (NoSuchAlgorithmException | SQLException ex)
		{
			// A hashing or SQL failure at any step is logged and the method returns; whatever was
			// committed before the failure stays.
			Log.logStacktrace(Level.SEVERE, ex);
		}

	}

	private static void insertExpirationInterferenceFromHS(Connection conn, String table,
			TransactionBox transactionBox, KeyContexts.ExpirationTransactionState candidateState, int epoch, int slot)
	{
		try
		{
			String sith = transactionBox.getSingleInclusionTransactionHash();
			String sithNumber = TkmTextUtils.getBlockHashNumber(sith);
			String fromHash = Hash.hashB64(transactionBox.getItb().getFrom());
			Path transactionBoxPath = FileHelper.getTransactionBoxFolder(epoch, slot);

			if (countExpirationEntryBySignatureHashHS(conn, table, sith) > 0)
			{
				Log.log(Level.INFO, "già esistente");
				return;
			}

			int list = 0;
			do
			{
				// this list already has a collision, try the next one
				if (countExpirationInterferenceReducedFromOnlyCandidateHS(conn, table, fromHash, list) != 0)
				{
					list++;
					Log.log(Level.INFO, "collision found in list");
					continue;
				}
				String q =
						"INSERT INTO " + table + " (SINGLE_INCLUSION_TRANSACTION_HASH, NOT_BEFORE, FROM_HASH, CANDIDATE_STATE, TRANSACTION_TYPE, SIGN_HASH_SORTING_KEY, INTERFERENCE_LIST) VALUES (?,?,?,?,?,?,?)";
				PreparedStatement ps = conn.prepareStatement(q);
				ps.setString(1, sith);
				ps.setLong(2, transactionBox.getItb().getNotBefore().getTime());
				ps.setString(3, fromHash);
				ps.setString(4, candidateState.name());
				ps.setString(5, transactionBox.getItb().getTransactionType().name());
				ps.setString(6, TkmTextUtils.getSortingString(sith));
				// The chosen list index is stored so readers can group candidates by list.
				ps.setInt(7, list);
				ps.execute();
				conn.commit();
				FileHelper.writeObjectToFile(transactionBoxPath, sithNumber, transactionBox);
				return;
			}
			while (true);
		}
		catch (NoSuchAlgorithmException | SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
	}

	protected static int countExpirationInterferenceCandidateDefaultTableHS(Connection conn, String fromHS, String toHS,
			int interferenceList) throws SQLException
	{
		// Uses the default table and the CANDIDATE state; errors are caught inside the callee, so
		// the declared SQLException is not thrown from here.
		return countExpirationInterferenceHS(conn, "TRANSACTION_EXPIRATION", fromHS, toHS, interferenceList,
				KeyContexts.ExpirationTransactionState.CANDIDATE.name());
	}

	protected static int countExpirationInterferenceCandidateHS(Connection conn, String table, String fromHS,
			String toHS, int interferenceList)
	{
		return countExpirationInterferenceHS(conn, table, fromHS, toHS, interferenceList,
				KeyContexts.ExpirationTransactionState.CANDIDATE.name());
	}

	/**
	 * count an interference in the inner list
	 *
	 * @param conn
	 * @param fromHS
	 * @param toHS
	 * @param interferenceList
	 * @return
	 */
	protected static int countExpirationInterferenceHS(Connection conn, String table, String fromHS, String toHS,
			int interferenceList, String candidateState)
	{
		int result = 0;
		try
		{
			// count an interference in the inner list
			String q = "SELECT COUNT(SINGLE_INCLUSION_TRANSACTION_HASH) FROM " + table + " WHERE CANDIDATE_STATE = ? " +
					" AND " + " ( " + " ( FROM_HASH = ? " + " AND INTERFERENCE_LIST = ? " + " ) " +
					"OR " + " ( FROM_HASH = ? " + " AND INTERFERENCE_LIST = ? " + " ) " + "OR " + " ( TO_HASH = ? " +
					" AND INTERFERENCE_LIST = ? " + " ) " + "OR " + " ( TO_HASH = ? " + " AND INTERFERENCE_LIST = ? " +
					" ) " + ")";

			// The four OR branches compare both hashes against both columns within one list, so a
			// row counts when its sender or receiver equals either given hash; for example, with
			// from A and to B, a row sending from B to C in the same list counts.
			PreparedStatement ps = conn.prepareStatement(q);

			ps.setString(1, candidateState);
			ps.setString(2, fromHS);
			ps.setInt(3, interferenceList);
			ps.setString(4, toHS);
			ps.setInt(5, interferenceList);
			ps.setString(6, fromHS);
			ps.setInt(7, interferenceList);
			ps.setString(8, toHS);
			ps.setInt(9, interferenceList);
			ResultSet eq = ps.executeQuery();

			// COUNT yields one row; result stays 0 if the query fails, which the insert loop reads
			// as a free list.
			if (eq.next())
			{
				result = eq.getInt(1);
			}
			eq.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
		return result;
	}

	/**
	 * count an interference in the inner list
	 *
	 * @param conn
	 * @param fromHS
	 * @param interferenceList
	 * @return
	 * @throws SQLException
	 */
	private static int countExpirationInterferenceReducedFromOnlyCandidateHS(Connection conn, String table,
			String fromHS, int interferenceList) throws SQLException
	{
		// Unlike the from/to count, SQL errors propagate from here to the caller, whose catch ends
		// the insert.
		return countExpirationInterferenceReduceFromOnlyVerificationdHS(conn, table, fromHS, interferenceList,
				KeyContexts.ExpirationTransactionState.CANDIDATE.name());
	}

	private static int countExpirationInterferenceReduceFromOnlyVerificationdHS(Connection conn, String table,
			String fromHS, int interferenceList, String candidateState) throws SQLException
	{
		int result = 0;
		// count an interference in the inner list
		String q = "SELECT COUNT(SINGLE_INCLUSION_TRANSACTION_HASH) FROM " + table + " WHERE CANDIDATE_STATE = ? " +
				" AND " + " ( " + " ( FROM_HASH = ? " + " AND INTERFERENCE_LIST = ? " + " ) " + "OR " +
				" ( TO_HASH = ? " + " AND INTERFERENCE_LIST = ? " + " ) " + ")";

		// Parameters 2 and 4 both carry the sender hash, so the count covers rows where that hash
		// is the sender or the receiver within the list.
		PreparedStatement ps = conn.prepareStatement(q);

		ps.setString(1, candidateState);
		ps.setString(2, fromHS);
		ps.setInt(3, interferenceList);
		ps.setString(4, fromHS);
		ps.setInt(5, interferenceList);

		ResultSet eq = ps.executeQuery();

		if (eq.next())
		{
			result = eq.getInt(1);
		}

		eq.close();
		ps.close();
		return result;
	}

	protected static int countExpirationEntryBySignatureHashHS(Connection conn, String sigHS)
			throws SQLException, NoSuchAlgorithmException
	{
		return countExpirationEntryBySignatureHashHS(conn, "TRANSACTION_EXPIRATION", sigHS);
	}

	/**
	 * The hash is the primary key, so the count is 0 or 1; errors are logged as warnings and give
	 * 0.
	 */
	protected static int countExpirationEntryBySignatureHashHS(Connection conn, String table, String sith)
	{
		int result = 0;
		try
		{
			String q = "SELECT COUNT(SINGLE_INCLUSION_TRANSACTION_HASH) " + "FROM " + table + " " +
					"WHERE SINGLE_INCLUSION_TRANSACTION_HASH = ? ";

			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, sith);

			ResultSet eq = ps.executeQuery();

			while (eq.next())
			{
				result = eq.getInt(1);
			}
			eq.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.WARNING, ex);
		}
		return result;
	}

	/**
	 * Fetches the first transaction
	 *
	 * @param conn
	 * @return
	 */
	protected static String getExpirationOrderedTransactionsCandidateByInterference(Connection conn, String table,
			KeyContexts.TransactionType transactionType)
	{
		String result = null;
		try
		{
			// gets the candidate transaction hash with the lowest sorting key
			String q = "SELECT SINGLE_INCLUSION_TRANSACTION_HASH " + "FROM " + table + " " +
					"WHERE SIGN_HASH_SORTING_KEY = " + "(SELECT MIN(SIGN_HASH_SORTING_KEY)" + " FROM " + table + " " +
					"WHERE " + " CANDIDATE_STATE = '" + KeyContexts.ExpirationTransactionState.CANDIDATE + "' " +
					"  AND TRANSACTION_TYPE = ? " + " " + ")";

			// The subquery takes the minimum sort key among CANDIDATE rows of the given type; with
			// none it yields NULL, matching no row, so the method returns null, and when several
			// rows share the minimum the first returned wins.
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, transactionType.name());
			ResultSet eq = ps.executeQuery();

			if (eq.next())
			{
				result = eq.getString(1);
			}
			eq.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.WARNING, ex);
		}
		return result;
	}

	protected static Integer getExpirationListInterferenceIndexByHashHS(Connection conn, String table, String sigHash,
			KeyContexts.TransactionType transactionType)
	{
		// Null means the hash is not a CANDIDATE of that type or the query failed; a NULL
		// INTERFERENCE_LIST reads as 0 through getInt.
		Integer result = null;
		try
		{
			String q = "SELECT SINGLE_INCLUSION_TRANSACTION_HASH,INTERFERENCE_LIST FROM " + table + " " + "WHERE " +
					" CANDIDATE_STATE = '" + KeyContexts.ExpirationTransactionState.CANDIDATE + "'" +
					" AND TRANSACTION_TYPE = ? " + " AND SINGLE_INCLUSION_TRANSACTION_HASH = ?";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, transactionType.name());
			ps.setString(2, sigHash);
			ResultSet eq = ps.executeQuery();

			if (eq.next())
			{
				result = eq.getInt("INTERFERENCE_LIST");
			}
			eq.close();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
		return result;
	}

	protected static List<AbstractMap.SimpleEntry<String, TransactionBox>> getExpirationInterferenceListCandidateMembers(
			Connection conn, String table, int listIndex,
			KeyContexts.TransactionType transactionType)
	{
		try
		{
			// Collects all matching hashes first, then loads each box from disk, so the result
			// pairs each hash with its stored box.
			List<AbstractMap.SimpleEntry<String, TransactionBox>> l = new ArrayList<>();
			ArrayList<String> sithList = new ArrayList<>();

			String q = "SELECT SINGLE_INCLUSION_TRANSACTION_HASH FROM " + table + " " + "WHERE " +
					"CANDIDATE_STATE = " + "'" + KeyContexts.ExpirationTransactionState.CANDIDATE + "' " +
					"AND TRANSACTION_TYPE = ? " + " AND INTERFERENCE_LIST = ? ";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, transactionType.name());
			ps.setInt(2, listIndex);
			ResultSet eq = ps.executeQuery();
			while (eq.next())
			{
				sithList.add(eq.getString("SINGLE_INCLUSION_TRANSACTION_HASH"));
			}
			for (String item: sithList)
			{
				String sithNumber = TkmTextUtils.getBlockHashNumber(item);
				// Boxes are read from the folder of the current epoch and slot, so only files
				// written by inserts made under the same epoch and slot are found.
				TransactionBox transactionBox = (TransactionBox) FileHelper.readObjectFromFile(
						Paths.get(FileHelper.getTransactionBoxFolder(TkmCSBS.i().getEpoch(),
								TkmCSBS.i().getSlot()).toString(),
								sithNumber));
				l.add(new AbstractMap.SimpleEntry<>(item, transactionBox));
			}
			eq.close();
			ps.close();
			return l;
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
		// Null signals an SQL failure, while an empty list means the list has no candidates of
		// that type.
		return null;
	}

	/**
	 * Synchronized on the class together with the CORRUPTED update, so the two state changes do
	 * not run at once within this JVM; returns the rows changed, at most 1 since the hash is the
	 * primary key, and 0 if absent or on error.
	 */
	protected synchronized static long setExpirationInterferenceListAddedHS(Connection conn, String table,
			String sigHash)
	{
		long res = 0;
		try
		{
			String q = "UPDATE " + table + " SET " + "CANDIDATE_STATE ='" +
					KeyContexts.ExpirationTransactionState.ADDED.name() +
					"' " + " WHERE " + "SINGLE_INCLUSION_TRANSACTION_HASH = ? ";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, sigHash);
			res = ps.executeLargeUpdate();
			conn.commit();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
		return res;
	}

	/**
	 * Same as the ADDED update but marks the row CORRUPTED; returns 1 when the hash matched and 0
	 * if absent or on error.
	 */
	protected synchronized static long setExpirationInterferenceListCorruptedHS(Connection conn, String table,
			String sigHash)
	{
		long res = 0;
		try
		{
			String q = "UPDATE " + table + " SET " + "CANDIDATE_STATE ='" +
					KeyContexts.ExpirationTransactionState.CORRUPTED.name() +
					"' " + " WHERE " + "SINGLE_INCLUSION_TRANSACTION_HASH = ? ";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, sigHash);
			res = ps.executeLargeUpdate();
			conn.commit();
			ps.close();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
		return res;
	}

	/**
	 * Stores only the hash and time, leaving CANDIDATE_STATE empty, so candidate queries never
	 * pick these rows while expiry cleanup still deletes them; an existing hash is only logged.
	 */
	protected static void insertExpirationEntryHS(Connection conn, String table, String sith, long unixTime)
	{

		if (countExpirationEntryBySignatureHashHS(conn, table, sith) < 1)
		{
			try
			{
				String q = "INSERT INTO " + table + " (SINGLE_INCLUSION_TRANSACTION_HASH, NOT_BEFORE) VALUES (?,?)";
				PreparedStatement ps = conn.prepareStatement(q);
				ps.setString(1, sith);
				ps.setLong(2, unixTime);
				ps.execute();
				conn.commit();
			}
			catch (SQLException ex)
			{
				Log.logStacktrace(Level.SEVERE, ex);
			}
		}
		else
		{
			Log.log(Level.WARNING, "Duplicated entry for stake");
		}

	}

	/**
	 * Returns the open ResultSet, or null on error; the caller must close it. The argument is
	 * matched against SIGN_HASH_SORTING_KEY, not the primary-key hash column.
	 */
	protected static ResultSet getExpirationTransactionBySignatureHS(Connection conn, String table, String sith)
	{
		ResultSet eq = null;
		try
		{
			String q = "SELECT * FROM " + table + " WHERE SIGN_HASH_SORTING_KEY = ? ";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, sith);
			eq = ps.executeQuery();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}
		return eq;
	}

	protected static ResultSet getExpirationTransactionBySignature(Connection conn, String sith)
	{
		return getExpirationTransactionBySignatureHS(conn, "TRANSACTION_EXPIRATION", sith);
	}

	/**
	 * Returns an open ResultSet of expired hashes, or null on error; the caller must close it.
	 */
	protected static ResultSet getExpirationTransactionExpiredByDateHS(Connection conn, String table, Date currentTime)
	{
		ResultSet eq = null;
		try
		{
			String q = "SELECT SINGLE_INCLUSION_TRANSACTION_HASH FROM " + table + " WHERE NOT_BEFORE < ? ";
			PreparedStatement ps = conn.prepareStatement(q);
			// The cutoff is now minus the validity threshold: with now at 10,000,000 ms and a
			// threshold of 3,600,000 ms, rows with NOT_BEFORE below 6,400,000 match.
			ps.setLong(1, currentTime.getTime() - DefaultInitParameters.TRANSACTION_VALIDITY_THRESHOLD);
			eq = ps.executeQuery();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}

		return eq;
	}

	protected static ResultSet getExpirationTransactionExpiredByDate(Connection conn, Date currentTime)
	{
		return getExpirationTransactionExpiredByDateHS(conn, "TRANSACTION_EXPIRATION", currentTime);
	}

	/**
	 * Deletes exactly the rows the expired-by-date query would return for the same time,
	 * regardless of state, and returns how many were removed, or 0 on error.
	 */
	protected static long cleanExpiredTransactionsHS(Connection conn, String table, Date currentTime)
	{
		long res = 0;

		try
		{
			String q = "DELETE FROM " + table + " WHERE NOT_BEFORE < ?";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setLong(1, currentTime.getTime() - DefaultInitParameters.TRANSACTION_VALIDITY_THRESHOLD);
			res = ps.executeLargeUpdate();
			conn.commit();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}

		return res;
	}

	protected static long cleanExpiredTransactions(Connection conn, Date currentTime)
	{
		return cleanExpiredTransactionsHS(conn, "TRANSACTION_EXPIRATION", currentTime);
	}

	/**
	 * Always works on TRANSACTION_EXPIRATION; returns the number of rows deleted, or 0 on error.
	 */
	protected static long deleteTransactionsByState(Connection conn, KeyContexts.ExpirationTransactionState value)
	{
		long res = 0;
		try
		{
			String q = "DELETE FROM TRANSACTION_EXPIRATION WHERE CANDIDATE_STATE = ?";
			PreparedStatement ps = conn.prepareStatement(q);
			ps.setString(1, value.name());
			res = ps.executeLargeUpdate();
			conn.commit();
		}
		catch (SQLException ex)
		{
			Log.logStacktrace(Level.SEVERE, ex);
		}

		return res;
	}

}
