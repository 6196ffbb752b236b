/*
 * Keeps a name-to-address map stored as JSON in the default wallet folder. read loads it and is
 * also used by the transaction command to swap a name for an address. run lists the map or changes
 * one entry and then writes the whole map back.
 */
package com.prinovan.takamakachain.cli.wallet.commands;

import com.prinovan.takamakachain.cli.Command;
import com.prinovan.takamakachain.cli.ShellWallet;
import com.prinovan.takamakachain.utils.FileHelper;
import com.prinovan.takamakachain.utils.threadSafeUtils.TkmTextUtils;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Named addresses, kept in addressbook.json in the wallets folder; transaction accepts a name in
 * place of an address.
 */
public class AddressBook implements Command {

    private static Path file() {
        return FileHelper.getDefaultWalletDirectoryPath().resolve("addressbook.json");
    }

    /**
     * Returns an empty map when the file cannot be read or its JSON yields null, so callers never
     * get null. The map is sorted, so listings come out ordered by name.
     */
    public static ConcurrentSkipListMap<String, String> read() {
        try {
            ConcurrentSkipListMap<String, String> book = TkmTextUtils.getListMapStringToStringJson(FileHelper.readStringFromFile(file()));
            return book == null ? new ConcurrentSkipListMap<>() : book;
        } catch (IOException ex) {
            return new ConcurrentSkipListMap<>();
        }
    }

    @Override
    public void run(String[] args) {
        ConcurrentSkipListMap<String, String> book = read();
        if (args.length == 0) {
            book.forEach((name, address) -> ShellWallet.println(name + "\t" + address));
            return;
        }
        switch (args[0]) {
            case "add":
                // Adding an existing name replaces its address.
                book.put(args[1], args[2]);
                break;
            case "remove":
                // Removing a name that is not there still saves the unchanged book.
                book.remove(args[1]);
                break;
            default:
                // An unknown subcommand prints the usage and returns before anything is written.
                ShellWallet.println(getHelp());
                return;
        }
        try {
            // Rewrites the file with the full map, not only the changed entry.
            FileHelper.writeStringToFile(FileHelper.getDefaultWalletDirectoryPath(), "addressbook.json", TkmTextUtils.toJsonStringToStringMap(book), true);
            ShellWallet.println("Address book saved.");
        } catch (IOException ex) {
            ShellWallet.println("Address book not saved: " + ex.getMessage());
        }
    }

    @Override
    public String getHelp() {
        return "addressbook\t\taddressbook [add <name> <address> | remove <name>]: list or edit named addresses.";
    }

    @Override
    public String[] getParams() {
        return new String[]{"add|remove", "name", "address"};
    }
}
