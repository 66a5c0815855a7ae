/*
 * Stand-in for the Dropbox server (API v2 at api.dropboxapi.com and content.dropboxapi.com), which
 * cannot be reached from here. It is a transport for the real Dropbox SDK (its HttpRequestor seam)
 * that answers the routes the app calls (files/get_metadata, files/create_folder_v2, files/upload,
 * files/list_folder, files/delete_v2, files/download, auth/token/revoke) from a local folder, with the
 * JSON shapes of the Dropbox API documentation: what is uploaded is stored in <folder>/files, listed,
 * deleted and downloaded from there; a revoked access token (kept in <folder>/revoked_tokens) is
 * refused with 401. The folder is the system property dropbox.server.folder (default: a temp folder).
 * backup.DropboxClientFactory uses it when the system property moneywise.dropbox.requestor names it.
 */
package com.dropbox.server;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalDropboxServer extends HttpRequestor {

    private final File files;
    private final File revokedTokens;

    public LocalDropboxServer() {
        File folder = new File(System.getProperty("dropbox.server.folder",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-server").getPath()));
        files = new File(folder, "files");
        files.mkdirs();
        revokedTokens = new File(folder, "revoked_tokens");
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return json(400, "\"GET is not a route of the API: " + url + "\"");
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override public OutputStream getBody() { return body; }
            @Override public void close() { }
            @Override public void abort() { }
            @Override public Response finish() throws IOException { return answer(url, headers, body.toByteArray()); }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String route = url.substring(url.indexOf("/2/") + 3);
        String token = null;
        String headerArg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization"))
                token = header.getValue().replaceFirst("^Bearer ", "");
            else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg"))
                headerArg = header.getValue();
        }
        // Any token not listed as revoked is accepted, whereas Dropbox also refuses tokens it
        // never issued or that have expired.
        if (token == null || (revokedTokens.exists() && Files.readAllLines(revokedTokens.toPath()).contains(token)))
            return json(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");

        // Content routes (upload, download) take their argument in a header, the others in the body
        Map<String, String> arg = readArg(headerArg != null ? headerArg : new String(body, StandardCharsets.UTF_8));
        File file = resolve(arg.get("path"));
        switch (route) {
            case "auth/token/revoke":
                Files.write(revokedTokens.toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return json(200, "null");
            case "files/get_metadata":
                // An empty path gives the metadata of the root here, while Dropbox does not
                // support get_metadata on the root folder.
                return file.exists() ? json(200, metadata(file)) : notFound("path");
            case "files/create_folder_v2":
                if (file.exists())
                    return json(409, "{\"error_summary\": \"path/conflict/folder/\", \"error\": {\".tag\": \"path\", \"path\": "
                            + "{\".tag\": \"conflict\", \"conflict\": {\".tag\": \"" + (file.isDirectory() ? "folder" : "file") + "\"}}}}");
                file.mkdirs();
                return json(200, "{\"metadata\": " + metadata(file) + "}");
            // Always overwrites and ignores the write mode. On Dropbox, the default mode "add"
            // with no autorename answers a conflict for an existing file.
            case "files/upload":
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                // Dropbox sets server_modified to its own upload time, but this stub reports the
                // one stored time for both client_modified and server_modified.
                file.setLastModified(arg.containsKey("client_modified") ? parseTime(arg.get("client_modified")) : System.currentTimeMillis());
                return json(200, metadata(file));
            case "files/list_folder":
                if (!file.isDirectory())
                    return notFound("path");
                List<String> entries = new ArrayList<>();
                String[] names = file.list();
                Arrays.sort(names);
                for (String name : names)
                    entries.add(metadata(new File(file, name)));
                // Always answers in one page with has_more false, whereas Dropbox may split a long
                // listing across cursor calls.
                return json(200, "{\"entries\": [" + String.join(", ", entries) + "], \"cursor\": \"cursor-"
                        + System.currentTimeMillis() + "\", \"has_more\": false}");
            case "files/delete_v2":
                if (!file.exists())
                    return notFound("path_lookup");
                String deleted = metadata(file);
                delete(file);
                return json(200, "{\"metadata\": " + deleted + "}");
            case "files/download":
                if (!file.isFile())
                    return notFound("path");
                Map<String, List<String>> responseHeaders = new HashMap<>();
                responseHeaders.put("Content-Type", Collections.singletonList("application/octet-stream"));
                responseHeaders.put("Dropbox-API-Result", Collections.singletonList(metadata(file)));
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), responseHeaders);
            default:
                return json(400, "\"Unknown API function: " + route + "\"");
        }
    }

    /** The top-level string fields of a route's JSON argument. */
    private static Map<String, String> readArg(String json) throws IOException {
        Map<String, String> fields = new HashMap<>();
        JsonParser parser = new JsonFactory().createParser(json);
        if (parser.nextToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                if (parser.nextToken() == JsonToken.VALUE_STRING)
                    fields.put(name, parser.getText());
                parser.skipChildren();
            }
        }
        return fields;
    }

    /** The file for a Dropbox path; as on Dropbox, names match whatever their case. */
    private File resolve(String path) {
        File file = files;
        for (String name : (path == null ? "" : path).split("/")) {
            if (name.isEmpty())
                continue;
            File match = new File(file, name);
            String[] children = file.list();
            for (String child : children == null ? new String[0] : children)
                if (child.equalsIgnoreCase(name))
                    match = new File(file, child);
            file = match;
        }
        return file;
    }

    private String metadata(File file) {
        String path = "/" + files.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        String lower = path.toLowerCase(Locale.ROOT);
        String common = "\"name\": " + quote(file.getName()) + ", \"id\": \"id:" + Integer.toHexString(lower.hashCode())
                + "\", \"path_lower\": " + quote(lower) + ", \"path_display\": " + quote(path);
        if (file.isDirectory())
            return "{\".tag\": \"folder\", " + common + "}";
        String time = quote(timeFormat().format(new Date(file.lastModified())));
        return "{\".tag\": \"file\", " + common + ", \"client_modified\": " + time + ", \"server_modified\": " + time
                + ", \"rev\": \"" + String.format("%012x", file.lastModified()) + "\", \"size\": " + file.length() + "}";
    }

    private static Response notFound(String tag) {
        return json(409, "{\"error_summary\": \"" + tag + "/not_found/\", \"error\": {\".tag\": \"" + tag + "\", \""
                + tag + "\": {\".tag\": \"not_found\"}}}");
    }

    private static Response json(int status, String json) {
        return new Response(status, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                Collections.singletonMap("Content-Type", Collections.singletonList("application/json")));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long parseTime(String time) throws IOException {
        try {
            return timeFormat().parse(time).getTime();
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children)
            delete(child);
        file.delete();
    }
}
