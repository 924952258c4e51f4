/*
 * Stand-in for the servers the app talks to: the content/distribution server (folio list, manifests, metadata,
 * zipped article parts, previews, download verification and completion, content-viewer sign-in), the sign-in /
 * entitlement / receipt servers (direct entitlement SignInWithCredentials, device registration, entitlements,
 * receipts), the configuration service and the logging service. A small working replacement on the JDK's
 * HttpServer at 127.0.0.1:18080, answering from the sample folios in stubs/folios/ and the one account in
 * stubs/account.properties. URL scheme and formats: stubs/FORMAT.md. Start: LocalServer.start() (or run main).
 */
package com.elretor.zombie.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs one loopback HttpServer, started once by start() and reset by stop(), that routes each
 * request by its first path segment. Client events under logging or fulfillment are recorded;
 * fulfillment serves the catalogue's folio list, manifests, metadata, previews and entitlement
 * checks; edge serves zipped parts with open-ended Range support; entitlement handles sign-in,
 * device registration, entitlements and receipts; config returns endpoint URLs built from the Host
 * header. Tickets, tokens and nonces hold no server state: each joins a Base64 kind and subject, a
 * millisecond timestamp and an HMAC, and expireTickets() rejects those issued before it. Receipts
 * and subscriptions stay in memory until stop().
 */
public final class LocalServer
{
    public static final int PORT = 18080;

    private static HttpServer _server;
    private static ExecutorService _executor;
    private static FolioCatalog _catalog;
    private static final Properties _account = new Properties();
    /** productIds bought with a registered receipt, per ticket holder ("user:x" or "device:uuid"). */
    private static final Map<String, Set<String>> _receipts = new ConcurrentHashMap<String, Set<String>>();
    private static final Set<String> _subscribers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final List<Map<String, String>> _loggedEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static volatile long _ticketsValidFrom = 0;

    private LocalServer()
    {
    }

    /** Serves stubs/folios (or the folder in -Dstubserver.root) on 127.0.0.1:18080. Does nothing if already running. */
    public static void start() throws IOException
    {
        start(new File(System.getProperty("stubserver.root", "stubs/folios")));
    }

    public static synchronized void start(File foliosDir) throws IOException
    {
        if (_server != null)
        {
            return;
        }
        _catalog = new FolioCatalog(foliosDir);
        _account.clear();
        File account = new File(foliosDir.getAbsoluteFile().getParentFile(), "account.properties");
        if (account.isFile())
        {
            try (InputStream in = new FileInputStream(account))
            {
                _account.load(in);
            }
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        _server.createContext("/", LocalServer::handle);
        _executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "LocalServer");
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.start();
    }

    /** Stops the server and forgets receipts, subscriptions and logged events. */
    public static synchronized void stop()
    {
        if (_server != null)
        {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
        _receipts.clear();
        _subscribers.clear();
        _loggedEvents.clear();
        _ticketsValidFrom = 0;
    }

    /** The query parameters of every client event received so far (plus "path"). */
    public static List<Map<String, String>> loggedEvents()
    {
        synchronized (_loggedEvents)
        {
            return new ArrayList<Map<String, String>>(_loggedEvents);
        }
    }

    /** Makes every ticket and token issued so far invalid (as if they had expired). */
    public static void expireTickets()
    {
        _ticketsValidFrom = System.currentTimeMillis() + 1;
    }

    public static void main(String[] args) throws Exception
    {
        start(args.length > 0 ? new File(args[0]) : new File(System.getProperty("stubserver.root", "stubs/folios")));
        System.out.println("LocalServer on http://127.0.0.1:" + PORT + "/ serving " + _catalog.folios().size() + " folios");
        Thread.currentThread().join();
    }

    // ---- routing ----

    private static void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> params = params(exchange);
            String[] parts = path.replaceAll("/+$", "").split("/");
            String area = parts.length > 1 ? parts[1] : "";
            if (path.endsWith("/logClientEvent") && (area.equals("logging") || area.equals("fulfillment")))
            {
                Map<String, String> event = new LinkedHashMap<String, String>();
                event.put("path", path);
                for (Map.Entry<String, List<String>> entry : params.entrySet()) event.put(entry.getKey(), entry.getValue().get(0));
                _loggedEvents.add(event);
                send(exchange, 200, "text/plain", new byte[0]);
            }
            else if (area.equals("fulfillment"))
            {
                distribution(exchange, parts, params);
            }
            else if (area.equals("edge") && parts.length == 6 && parts[2].equals("folios") && parts[4].equals("parts"))
            {
                part(exchange, parts[3], parts[5]);
            }
            else if (area.equals("entitlement"))
            {
                entitlement(exchange, parts.length > 2 ? path.substring("/entitlement".length()) : "", params);
            }
            else if (area.equals("config") && parts.length > 2 && parts[2].equals("1"))
            {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                String xml = "<result><endpoints><origin>" + base + "</origin><edge>" + base + "</edge><entitlement>" + base
                        + "</entitlement><logging>" + base + "</logging></endpoints><apis><api version=\"1\"><serviceAuthURL>"
                        + base + "</serviceAuthURL></api></apis></result>";
                sendXml(exchange, 200, xml);
            }
            else
            {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    // ---- distribution ----

    private static void distribution(HttpExchange exchange, String[] parts, Map<String, List<String>> params) throws IOException
    {
        String what = parts.length > 2 ? parts[2] : "";
        if (what.equals("folios") && parts.length == 3)
        {
            if (first(params, "ticket") != null && holder(first(params, "ticket"), "ticket") == null)
            {
                sendXml(exchange, 401, error(401, "INVALID_TICKET", "Ticket expired"));
                return;
            }
            long lastModified = _catalog.lastModified();
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            String productId = first(params, "productId");
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
            if (since != null && productId == null && !Instant.ofEpochMilli(lastModified).isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()))
            {
                send(exchange, 304, null, new byte[0]);
                return;
            }
            StringBuilder xml = new StringBuilder("<folios>");
            for (FolioCatalog.Folio folio : _catalog.folios())
            {
                if (productId == null || productId.equals(folio.productId())) xml.append(folio.listEntryXml());
            }
            sendXml(exchange, 200, xml.append("</folios>").toString());
        }
        else if (what.equals("downloadAllowed"))
        {
            send(exchange, 200, "text/plain", new byte[0]);
        }
        else if (what.equals("signin"))
        {
            if (validCredentials(first(params, "emailAddress"), first(params, "password")))
            {
                sendXml(exchange, 200, "<ticket>" + sign("ticket", "user:" + first(params, "emailAddress")) + "</ticket>");
            }
            else
            {
                sendXml(exchange, 401, error(401, "INVALID_CREDENTIALS", "Wrong email address or password"));
            }
        }
        else if (what.equals("folios") && parts.length >= 5)
        {
            FolioCatalog.Folio folio = _catalog.folio(parts[3]);
            String uuid = first(params, "uuid");
            if (folio == null)
            {
                sendXml(exchange, 404, error(404, "NOT_FOUND", "No folio " + parts[3]));
            }
            else if (parts[4].equals("manifest"))
            {
                sendXml(exchange, 200, folio.manifestXml());
            }
            else if (parts[4].equals("metadata"))
            {
                sendXml(exchange, 200, folio.metadataXml());
            }
            else if (parts[4].equals("entitlement"))
            {
                String holder = holder(first(params, "ticket"), "ticket");
                if (uuid == null || !folio.isFree() && !owns(holder, folio.productId()))
                {
                    sendXml(exchange, 403, error(403, "NOT_ENTITLED", "Not entitled to " + folio.id));
                }
                else
                {
                    sendXml(exchange, 200, folio.entitlementXml(sign("nonce", folio.id + "|" + uuid)));
                }
            }
            else if (parts[4].equals("downloadComplete") && exchange.getRequestMethod().equals("POST"))
            {
                boolean valid = (folio.id + "|" + uuid).equals(holder(first(params, "nonce"), "nonce"));
                send(exchange, valid ? 200 : 400, "text/plain", new byte[0]);
            }
            else if (parts[4].equals("preview") && parts.length == 7 && (parts[5].equals("portrait") || parts[5].equals("landscape")))
            {
                File preview = new File(folio.dir, "preview_" + parts[5] + ".png");
                if (preview.isFile()) send(exchange, 200, "image/png", Files.readAllBytes(preview.toPath()));
                else send(exchange, 404, "text/plain", new byte[0]);
            }
            else
            {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
        else
        {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A zipped article folder, from the Range start if one is asked for. */
    private static void part(HttpExchange exchange, String folioId, String fileName) throws IOException
    {
        FolioCatalog.Folio folio = _catalog.folio(folioId);
        String articleId = fileName.endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : "";
        if (folio == null || folio.articleDir(articleId) == null)
        {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] zip = folio.zip(articleId);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (matcher == null || !matcher.matches())
        {
            send(exchange, 200, "application/zip", zip);
            return;
        }
        int from = (int) Math.min(Long.parseLong(matcher.group(1)), Integer.MAX_VALUE);
        if (from >= zip.length)
        {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        byte[] rest = new byte[zip.length - from];
        System.arraycopy(zip, from, rest, 0, rest.length);
        send(exchange, 206, "application/zip", rest);
    }

    // ---- sign-in, entitlements, receipts ----

    private static void entitlement(HttpExchange exchange, String action, Map<String, List<String>> params) throws IOException
    {
        String uuid = first(params, "uuid");
        String ticket = first(params, "ticket");
        switch (action)
        {
            case "/direct/SignInWithCredentials":
            {
                String user = first(params, "emailAddress"), password = first(params, "password");
                String body = first(params, "_body");
                if (body != null)
                {
                    user = xmlText(body, "emailAddress");
                    password = xmlText(body, "password");
                }
                sendXml(exchange, 200, validCredentials(user, password)
                        ? "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + sign("token", user) + "</authToken></result>"
                        : "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
                return;
            }
            case "/RegisterDevice":
                if (uuid == null) sendXml(exchange, 400, error(400, "INVALID_ARGUMENTS", "uuid missing"));
                else sendXml(exchange, 200, ticketXml(sign("ticket", "device:" + uuid), false));
                return;
            case "/SignIn":
            {
                String token = first(params, "authToken");
                String user = token != null ? holder(token, "token") : first(params, "emailAddress");
                if (user != null && (token != null || validCredentials(user, first(params, "password"))))
                {
                    sendXml(exchange, 200, ticketXml(sign("ticket", "user:" + user), true));
                }
                else
                {
                    sendXml(exchange, 401, error(401, "UNAUTHORIZED", "Sign-in refused"));
                }
                return;
            }
            default:
                break;
        }
        String holder = holder(ticket, "ticket");
        if (holder == null)
        {
            sendXml(exchange, 400, error(400, "INVALID_TICKET", "Ticket not valid"));
            return;
        }
        if (action.equals("/entitlements"))
        {
            List<String> wanted = params.get("productId");
            StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse>");
            FolioCatalog.element(xml, "ticket", ticket);
            FolioCatalog.element(xml, "isLoggedIn", String.valueOf(holder.startsWith("user:")));
            xml.append("<entitlements>");
            Set<String> seen = new HashSet<String>();
            for (FolioCatalog.Folio folio : _catalog.folios())
            {
                String productId = folio.productId();
                if (!folio.isFree() && (wanted == null || wanted.contains(productId)) && seen.add(productId) && owns(holder, productId))
                {
                    xml.append("<entitlement>");
                    FolioCatalog.element(xml, "productId", productId);
                    FolioCatalog.element(xml, "source", source(holder, productId));
                    xml.append("</entitlement>");
                }
            }
            sendXml(exchange, 200, xml.append("</entitlements></entitlementsDetailsResponse>").toString());
        }
        else if (action.equals("/receipt") || action.equals("/subscriptionReceipt"))
        {
            String productId = first(params, "productId");
            boolean known = false;
            for (FolioCatalog.Folio folio : _catalog.folios()) known |= !folio.isFree() && folio.productId().equals(productId);
            if (first(params, "receipt") == null || productId == null || action.equals("/receipt") && !known)
            {
                sendXml(exchange, 400, error(400, "INVALID_PURCHASE", "Receipt not accepted"));
                return;
            }
            if (action.equals("/receipt")) _receipts.computeIfAbsent(holder, h -> ConcurrentHashMap.newKeySet()).add(productId);
            else _subscribers.add(holder);
            sendXml(exchange, 200, ticketXml(ticket, holder.startsWith("user:")));
        }
        else
        {
            sendXml(exchange, 404, error(404, "NOT_FOUND", "Unknown request " + action));
        }
    }

    private static boolean validCredentials(String user, String password)
    {
        return user != null && password != null && user.equals(_account.getProperty("user")) && password.equals(_account.getProperty("password"));
    }

    private static boolean owns(String holder, String productId)
    {
        return holder != null && (source(holder, productId) != null);
    }

    /** How the holder owns the product: "integrator" (the account's own), "receipt", "subscription"; null if not. */
    private static String source(String holder, String productId)
    {
        if (holder.equals("user:" + _account.getProperty("user"))
                && ("," + _account.getProperty("owns", "").replace(" ", "") + ",").contains("," + productId + ","))
        {
            return "integrator";
        }
        if (_receipts.getOrDefault(holder, Collections.<String>emptySet()).contains(productId)) return "receipt";
        return _subscribers.contains(holder) ? "subscription" : null;
    }

    private static String ticketXml(String ticket, boolean loggedIn)
    {
        return "<response><ticket>" + ticket + "</ticket><isLoggedIn>" + loggedIn + "</isLoggedIn></response>";
    }

    private static String error(int status, String code, String message)
    {
        return "<error><httpStatus>" + status + "</httpStatus><errorCode>" + code + "</errorCode><errorMessage>"
                + FolioCatalog.escape(message) + "</errorMessage></error>";
    }

    // ---- signed values: tickets, tokens, nonces (kept valid across restarts, no server state) ----

    private static String sign(String kind, String subject)
    {
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString((kind + ":" + subject).getBytes(StandardCharsets.UTF_8))
                + "." + System.currentTimeMillis();
        return body + "." + mac(body);
    }

    /** The subject of a value signed here with that kind, or null if it is not one or has expired. */
    private static String holder(String value, String kind)
    {
        String[] fields = value == null ? new String[0] : value.split("\\.");
        if (fields.length != 3 || !mac(fields[0] + "." + fields[1]).equals(fields[2])) return null;
        try
        {
            if (Long.parseLong(fields[1]) < _ticketsValidFrom) return null;
            String decoded = new String(Base64.getUrlDecoder().decode(fields[0]), StandardCharsets.UTF_8);
            return decoded.startsWith(kind + ":") ? decoded.substring(kind.length() + 1) : null;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private static String mac(String body)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("local stand-in server".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP helpers ----

    /** Query parameters plus a form body; any other body is kept whole under "_body". */
    private static Map<String, List<String>> params(HttpExchange exchange) throws IOException
    {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0)
        {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(text, params);
            else params.computeIfAbsent("_body", k -> new ArrayList<String>()).add(text);
        }
        return params;
    }

    private static void parseForm(String encoded, Map<String, List<String>> into)
    {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    private static String first(Map<String, List<String>> params, String name)
    {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static String xmlText(String xml, String element)
    {
        Matcher matcher = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException
    {
        send(exchange, status, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
    }
}
