package com.prinovan.takamakachain.utils;

import com.prinovan.takamakachain.globalContext.FixedParameters;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The folders and files of the program. Everything lives under one data folder, set with the
 * system property takamaka.dir (default: .takamakachain in the user's home), so that tests and a
 * second node on the same machine can each use their own.
 */
public class FileHelper {

    public static final String DATA_FOLDER_PROPERTY = "takamaka.dir";

    public static Path getDefaultApplicationDirectoryPath() {
        return Paths.get(System.getProperty(DATA_FOLDER_PROPERTY,
                Paths.get(System.getProperty("user.home"), ".takamakachain").toString()));
    }

    public static Path getChainDirectory() {
        return getDefaultApplicationDirectoryPath().resolve("chain");
    }

    public static Path getDefaultWalletDirectoryPath() {
        return getDefaultApplicationDirectoryPath().resolve("wallets");
    }

    public static Path getUserWalletsDirectoryPath() {
        return getDefaultApplicationDirectoryPath().resolve("userWallets");
    }

    public static Path getPublicKeyDirectoryPath() {
        return getDefaultApplicationDirectoryPath().resolve("publicKeys");
    }

    public static Path getEphemeralWalletDirectoryPath() {
        return getDefaultApplicationDirectoryPath().resolve("ephemeralWallets");
    }

    /**
     * The heaviest chain state known to the node.
     */
    public static Path getDefaultStatePath() {
        return getDefaultApplicationDirectoryPath().resolve("defaultState.state");
    }

    /**
     * Creates every folder that the program reads from.
     */
    public static void initProjectFiles() throws IOException {
        createDir(getDefaultApplicationDirectoryPath());
        createDir(getChainDirectory());
        createDir(getDefaultWalletDirectoryPath());
        createDir(getUserWalletsDirectoryPath());
        createDir(getPublicKeyDirectoryPath());
        createDir(getEphemeralWalletDirectoryPath());
        createDir(getDefaultApplicationDirectoryPath().resolve("blockZero"));
        createDir(getDefaultApplicationDirectoryPath().resolve("tbox_cache_folder"));
    }

    /**
     * The folder of one slot: chain/epoch/slot. It is not created.
     */
    public static Path getSlotDirectory(int epoch, int slot) {
        return getChainDirectory().resolve(String.valueOf(epoch)).resolve(String.valueOf(slot));
    }

    public static Path createSlotDirectory(int epoch, int slot) throws IOException {
        Path slotDirectory = getSlotDirectory(epoch, slot);
        createDir(slotDirectory);
        return slotDirectory;
    }

    public static Path getBlockPath(int epoch, int slot, String fileName) {
        return getSlotDirectory(epoch, slot).resolve(fileName);
    }

    /**
     * The folder that holds the buckets of one key-writer store of a slot: uid_TYPE in the slot
     * folder. It is not created.
     */
    public static Path getKeyWriterBucketDirectory(int epoch, int slot, String uid, FixedParameters.HexKeyWriter type) {
        return getSlotDirectory(epoch, slot).resolve(uid + "_" + type.name());
    }

    /**
     * Creates the bucket folder of a key-writer store and returns it.
     */
    public static Path initKeyHexWriterDirectoryTree(int epoch, int slot, String uid, FixedParameters.HexKeyWriter type) {
        Path bucketDirectory = getKeyWriterBucketDirectory(epoch, slot, uid, type);
        try {
            createDir(bucketDirectory);
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
        return bucketDirectory;
    }

    /**
     * True when every key-writer status file (uid_.TYPE) of the slot is on disk.
     */
    public static boolean testMandatoryStatusBean(int epoch, int slot, String uid) {
        Path slotDirectory = getSlotDirectory(epoch, slot);
        for (FixedParameters.HexKeyWriter type : FixedParameters.HexKeyWriter.values()) {
            if (!fileExists(slotDirectory.resolve(uid + "_." + type.name()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Where the serialized transaction boxes of a slot are kept.
     */
    public static Path getTransactionBoxFolder(int epoch, int slot) {
        return getSlotDirectory(epoch, slot).resolve("tbox");
    }

    public static boolean fileExists(Path path) {
        return path != null && Files.isRegularFile(path);
    }

    public static boolean directoryExists(Path path) {
        return path != null && Files.isDirectory(path);
    }

    public static void createDir(Path path) throws IOException {
        Files.createDirectories(path);
    }

    /**
     * The entries of a folder; an empty array when it is missing.
     */
    public static File[] getFolderContent(Path folder) {
        File[] content = folder.toFile().listFiles();
        return content == null ? new File[0] : content;
    }

    /**
     * The names of the regular files of a folder that end with the suffix (every file when it is
     * null); an empty list when the folder is missing.
     */
    public static ArrayList<String> getFileList(Path folder, String suffix) {
        ArrayList<String> result = new ArrayList<>();
        for (File file : getFolderContent(folder)) {
            if (file.isFile() && (suffix == null || file.getName().endsWith(suffix))) {
                result.add(file.getName());
            }
        }
        return result;
    }

    public static String readStringFromFile(Path path) throws FileNotFoundException {
        try {
            return Files.readString(path, FixedParameters.CHARSET);
        } catch (IOException ex) {
            FileNotFoundException fnf = new FileNotFoundException(path.toString());
            fnf.initCause(ex);
            throw fnf;
        }
    }

    /**
     * Writes the text to dir/fileName, creating the folder. An existing file is replaced only
     * when overwrite is true.
     */
    public static void writeStringToFile(Path dir, String fileName, String text, boolean overwrite) throws IOException {
        createDir(dir);
        Path target = dir.resolve(fileName);
        if (overwrite) {
            Files.writeString(target, text, FixedParameters.CHARSET);
        } else {
            Files.writeString(target, text, FixedParameters.CHARSET, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
    }

    /**
     * Serializes the object to dir/fileName. Errors are logged.
     */
    public static void writeObjectToFile(Path dir, String fileName, Object object) {
        try {
            createDir(dir);
            try (OutputStream out = Files.newOutputStream(dir.resolve(fileName));
                    ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(object);
            }
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

    /**
     * Reads back an object written by writeObjectToFile; null when it cannot be read.
     */
    public static Object readObjectFromFile(Path path) {
        try (InputStream in = Files.newInputStream(path);
                ObjectInputStream ois = new ObjectInputStream(in)) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        }
    }

    /**
     * Copies the file, replacing the target.
     */
    public static void copy(Path source, Path target) throws IOException {
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void delete(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            deleteFolderContent(path.toFile());
        }
        Files.deleteIfExists(path);
    }

    public static void delete(File file) throws IOException {
        delete(file.toPath());
    }

    /**
     * Deletes a file; a failure is logged.
     */
    public static void deleteSingleFile(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
        }
    }

    /**
     * Deletes everything inside the folder and keeps the folder; a missing folder is left alone.
     */
    public static void deleteFolderContent(File folder) {
        for (File file : getFolderContent(folder.toPath())) {
            if (file.isDirectory()) {
                deleteFolderContent(file);
            }
            if (!file.delete()) {
                Log.log(Level.WARNING, "can not delete " + file);
            }
        }
    }
}
