package com.raldavex.moneywise_free.backup;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client of the app.
 */
public class DropboxClientFactory {

    private static DbxClientV2 client;

    /**
     * Creates a new client for the credential, replacing any earlier one.
     */
    public static void init(DbxCredential credential) {
        client = new DbxClientV2(buildDbxRequestConfig(), credential);
    }

    public static DbxClientV2 getClient() {
        return client;
    }

    public static boolean hasClientBeenInitialized() {
        return client != null;
    }

    public static DbxRequestConfig buildDbxRequestConfig() {
        return DbxRequestConfig.newBuilder("MoneyWise").build();
    }
}
