/*
 * Checks FileHelper's folder layout and file helpers against a fresh temporary data folder, set
 * through the data-folder property before each test and cleared after. The tests cover folder
 * creation, suffix-filtered listing, writing without overwrite, the check for a slot's store files
 * and emptying the chain folder.
 */
package com.prinovan.takamakachain.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHelperTest {

    @TempDir
    Path data;

    @BeforeEach
    void useTemporaryDataFolder() {
        System.setProperty(FileHelper.DATA_FOLDER_PROPERTY, data.toString());
    }

    @AfterEach
    void clearSetting() {
        // Clearing the property keeps later test classes from using a folder that JUnit deletes.
        System.clearProperty(FileHelper.DATA_FOLDER_PROPERTY);
    }

    @Test
    void initProjectFilesMakesEveryFolderUnderTheDataSetting() throws IOException {
        FileHelper.initProjectFiles();
        for (String folder : List.of("chain", "wallets", "userWallets", "publicKeys", "ephemeralWallets", "blockZero", "tbox_cache_folder")) {
            assertTrue(Files.isDirectory(data.resolve(folder)), folder);
        }
        // The default state file lives directly in the data folder, not in a subfolder.
        assertEquals(data.resolve("defaultState.state"), FileHelper.getDefaultStatePath());
    }

    @Test
    void fileListIsEmptyForAMissingFolderAndFiltersBySuffix() throws IOException {
        // initProjectFiles is not called here, so the folder is missing and the listing must be
        // empty rather than throw.
        assertTrue(FileHelper.getFileList(FileHelper.getUserWalletsDirectoryPath(), ".userWallet").isEmpty());
        FileHelper.writeStringToFile(FileHelper.getUserWalletsDirectoryPath(), "a.userWallet", "{}", true);
        FileHelper.writeStringToFile(FileHelper.getUserWalletsDirectoryPath(), "b.txt", "x", true);
        // Only the .userWallet name passes the suffix; a null suffix lists both files.
        assertEquals(List.of("a.userWallet"), FileHelper.getFileList(FileHelper.getUserWalletsDirectoryPath(), ".userWallet"));
        assertEquals(2, FileHelper.getFileList(FileHelper.getUserWalletsDirectoryPath(), null).size());
    }

    @Test
    void writeKeepsAnExistingFileUnlessOverwriteIsAsked() throws IOException {
        Path slot = FileHelper.getSlotDirectory(0, 1);
        FileHelper.writeStringToFile(slot, "s", "one", false);
        // With overwrite false a second write to the same name throws; with true it replaces the
        // content, so the read gives "three".
        assertThrows(FileAlreadyExistsException.class, () -> FileHelper.writeStringToFile(slot, "s", "two", false));
        FileHelper.writeStringToFile(slot, "s", "three", true);
        assertEquals("three", FileHelper.readStringFromFile(slot.resolve("s")));
    }

    @Test
    void mandatoryStatusBeansNeedEveryStoreFile() throws IOException {
        Path slot = FileHelper.createSlotDirectory(2, 3);
        // Each pass checks before writing one more file, so with n HexKeyWriter types the check is
        // false at 0 to n - 1 files and true only after the loop.
        for (FixedParameters.HexKeyWriter type : FixedParameters.HexKeyWriter.values()) {
            assertFalse(FileHelper.testMandatoryStatusBean(2, 3, "db7"));
            // The names are the prefix, "_." and the type name, one file for each type.
            FileHelper.writeStringToFile(slot, "db7_." + type.name(), "{}", true);
        }
        assertTrue(FileHelper.testMandatoryStatusBean(2, 3, "db7"));
    }

    @Test
    void deleteFolderContentKeepsTheFolder() throws IOException {
        FileHelper.initProjectFiles();
        FileHelper.writeStringToFile(FileHelper.getSlotDirectory(0, 0), "x.block", "{}", true);
        // Deletes what is inside chain, here the slot folder holding x.block, but not chain
        // itself.
        FileHelper.deleteFolderContent(FileHelper.getChainDirectory().toFile());
        assertTrue(Files.isDirectory(FileHelper.getChainDirectory()));
        assertEquals(0, FileHelper.getFolderContent(FileHelper.getChainDirectory()).length);
    }
}
