/*
 * Stand-in for Dropbox's servers, which can't be reached here: a small working replacement of the
 * Dropbox API (v2) that serves one local folder as the root of one Dropbox account, over plain
 * HTTP on this machine. It answers only the calls the app makes: list_folder, upload, download,
 * delete_v2, get_current_account, token/revoke and the OAuth 2 PKCE code exchange. Listings,
 * timestamps and revisions come from the files, uploads write them and deletes remove them.
 * The app is pointed at it with the system property DropboxAppConfig.API_ADDRESS_PROPERTY.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxApiServer {
    private final File folder;
    private final String name, email, country;
    private final String accountId = "dbid:AAH" + UUID.randomUUID().toString().replace("-", "");
    private final Set<String> tokens = new HashSet<>();
    /** Authorization codes handed out by the sign-in, with the PKCE code challenge each was given. */
    private final Map<String, String> codes = new HashMap<>();
    private HttpServer server;
    private int port = 0;

    public DropboxApiServer(File folder, String name, String email, String country) {
        this.folder = folder;
        this.name = name;
        this.email = email;
        this.country = country;
        folder.mkdirs();
    }

    /** Starts serving on a free port; after a stop, again on the same port. */
    public DropboxApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port of this server, the value for DropboxAppConfig.API_ADDRESS_PROPERTY. */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Signs the account in without the sign-in page: returns a new valid access token. */
    public synchronized String issueToken() {
        String token = "sl." + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    /**
     * What Dropbox's sign-in page does once the user allows access: returns an authorization code
     * bound to the PKCE code challenge that the app sent to that page.
     */
    public synchronized String authorize(String codeChallenge) {
        String code = UUID.randomUUID().toString();
        codes.put(code, codeChallenge);
        return code;
    }

    public synchronized boolean isValid(String token) {
        return tokens.contains(token);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("/oauth2/token")) {
            exchangeCode(exchange, new String(body, StandardCharsets.UTF_8));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        if (!isValid(token)) {
            sendError(exchange, 401, "invalid_access_token", new JSONObject().put(".tag", "invalid_access_token"));
            return;
        }
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        switch (path) {
            case "/2/users/get_current_account":
                sendJson(exchange, account());
                break;
            case "/2/auth/token/revoke":
                synchronized (this) {
                    tokens.remove(token);
                }
                sendJson(exchange, null);
                break;
            case "/2/files/list_folder": {
                org.json.JSONArray entries = new org.json.JSONArray();
                // Unlike Dropbox, list_folder ignores the requested path and any recursive flag,
                // lists only files lying directly in the folder, never folder entries, and always
                // reports has_more false.
                File[] files = folder.listFiles(File::isFile);
                if (files != null) {
                    for (File file : files) entries.put(metadata(file));
                }
                sendJson(exchange, new JSONObject().put("entries", entries).put("cursor", "cursor-" + System.nanoTime()).put("has_more", false));
                break;
            }
            case "/2/files/upload": {
                String target = new JSONObject(arg).getString("path").replaceFirst("^/", "");
                File existing = find(target);
                // The upload always overwrites an existing file and ignores mode and autorename,
                // whereas Dropbox's default add mode reports a conflict instead of overwriting.
                File file = existing != null ? existing : new File(folder, target);
                Files.write(file.toPath(), body);
                sendJson(exchange, metadata(file));
                break;
            }
            case "/2/files/download": {
                JSONObject args = new JSONObject(arg);
                File file = find(args.getString("path"));
                if (file == null || (args.has("rev") && !args.isNull("rev") && !args.getString("rev").equals(rev(file)))) {
                    sendError(exchange, 409, "path/not_found/", new JSONObject().put(".tag", "path")
                            .put("path", new JSONObject().put(".tag", "not_found")));
                    return;
                }
                exchange.getResponseHeaders().add("Dropbox-API-Result", ascii(metadata(file).toString()));
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                break;
            }
            case "/2/files/delete_v2": {
                File file = find(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path"));
                if (file == null) {
                    sendError(exchange, 409, "path_lookup/not_found/", new JSONObject().put(".tag", "path_lookup")
                            .put("path_lookup", new JSONObject().put(".tag", "not_found")));
                    return;
                }
                JSONObject metadata = metadata(file);
                Files.delete(file.toPath());
                sendJson(exchange, new JSONObject().put("metadata", metadata));
                break;
            }
            default:
                send(exchange, 404, "text/plain", ("Unknown call " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void exchangeCode(HttpExchange exchange, String form) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String challenge;
        synchronized (this) {
            challenge = codes.remove(params.get("code"));
        }
        String verifier = params.get("code_verifier");
        // Only the authorization_code grant is accepted, so a refresh_token request fails here,
        // unlike on Dropbox; the refresh token handed out below is never stored.
        if (!"authorization_code".equals(params.get("grant_type")) || challenge == null || verifier == null
                || !challenge.equals(codeChallenge(verifier))) {
            send(exchange, 400, "application/json", new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "invalid authorization code").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // expires_in is reported, but tokens issued here stay valid until revoked or the server is
        // discarded.
        sendJson(exchange, new JSONObject()
                .put("access_token", issueToken())
                .put("token_type", "bearer")
                .put("expires_in", 14400)
                .put("refresh_token", UUID.randomUUID().toString())
                .put("uid", accountId.substring(5, 15))
                .put("account_id", accountId)
                .put("scope", "account_info.read files.content.read files.content.write"));
    }

    private static String codeChallenge(String verifier) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private JSONObject account() throws JSONException {
        String[] names = name.split(" ", 2);
        return new JSONObject()
                .put("account_id", accountId)
                .put("name", new JSONObject()
                        .put("given_name", names[0])
                        .put("surname", names.length > 1 ? names[1] : "")
                        .put("familiar_name", names[0])
                        .put("display_name", name)
                        .put("abbreviated_name", name.substring(0, 1)))
                .put("email", email)
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", "en")
                .put("referral_link", "https://db.tt/referral")
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"))
                .put("country", country);
    }

    /** The file of the folder that a Dropbox path names; paths are not case sensitive. */
    private File find(String path) {
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                // Only names directly in the folder are compared, so a path with a folder in it
                // never matches here, unlike on Dropbox.
                if (file.getName().equalsIgnoreCase(path.replaceFirst("^/", ""))) return file;
            }
        }
        return null;
    }

    private JSONObject metadata(File file) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // client_modified comes from the file's modification time, not from the client_modified
        // argument of the upload as on Dropbox.
        String modified = format.format(new Date(file.lastModified()));
        return new JSONObject()
                .put(".tag", "file")
                .put("name", file.getName())
                .put("id", "id:" + file.getName().toLowerCase(Locale.ROOT).hashCode())
                .put("client_modified", modified)
                .put("server_modified", modified)
                .put("rev", rev(file))
                .put("size", file.length())
                .put("path_lower", "/" + file.getName().toLowerCase(Locale.ROOT))
                .put("path_display", "/" + file.getName());
    }

    /** The revision: a hash of the file's content and modification time. */
    private static String rev(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(Files.readAllBytes(file.toPath()));
        digest.update(Long.toString(file.lastModified()).getBytes(StandardCharsets.US_ASCII));
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) hex.append(String.format("%02x", hash[i]));
        return hex.toString();
    }

    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return out.toString();
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int status, String summary, JSONObject error) throws Exception {
        send(exchange, status, "application/json", new JSONObject().put("error_summary", summary).put("error", error)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
