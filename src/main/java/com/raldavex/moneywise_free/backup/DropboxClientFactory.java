package com.raldavex.moneywise_free.backup;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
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

    /**
     * The SDK's own transport, unless the system property moneywise.dropbox.requestor names another
     * HttpRequestor class (the Dropbox server stand-in of stubs/).
     */
    public static DbxRequestConfig buildDbxRequestConfig() {
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("MoneyWise");
        String requestor = System.getProperty("moneywise.dropbox.requestor");
        if (requestor != null) {
            try {
                builder.withHttpRequestor((HttpRequestor) Class.forName(requestor).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create the Dropbox transport " + requestor, e);
            }
        }
        return builder.build();
    }
}
