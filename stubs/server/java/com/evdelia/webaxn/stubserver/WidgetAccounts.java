// Part of the stand-in for the app's page server: the home widget's request (action 24).
package com.evdelia.webaxn.stubserver;

import com.evdelia.webaxn.stubserver.PageServer.Answer;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.WbxmlDocument;

/**
 * Answers the home widget's request with the figures of the account of the requesting unique id
 * (Unique-ID header), computed from a properties file (stubs/server/widget-accounts.properties).
 * The answer is a page whose first component has type 22 and, as text, the URI-encoded JSON that
 * WidgetInfo reads; it is encrypted with a session key and sent with the X-Cookie header
 * "key=&lt;key&gt;;token=&lt;token&gt;" (SessionCookie's format). A request body encrypted by the
 * app carries X-Cookie "&lt;token&gt;.4" and is decrypted with that token's session key. The
 * cipher is CookieCipher's: AES/CBC/PKCS5Padding, key = SHA-256 of the session key, IV in front,
 * base64. Unknown token: 401; a body that does not decrypt or decode: result state failed;
 * unknown unique id: result state notloggedin.
 */
class WidgetAccounts {

    /** The action name (the app's hwaction setting) of the widget request. */
    static final String ACTION = "HomeWidget_Req";

    private final Path file;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    WidgetAccounts(Path file) {
        this.file = file;
    }

    /** A request that came in plain (encryption level 0): a new session encrypts the answer. */
    Answer answer(String uniqueId) throws IOException {
        String token = hex();
        String key = hex();
        sessions.put(token, key);
        return reply(figures(uniqueId), token);
    }

    /**
     * The session an encrypted request names in its X-Cookie header: "&lt;token&gt;" (key type 0),
     * "&lt;encryptiontype&gt;.&lt;token&gt;" or the home widget's "&lt;token&gt;.4"; null when unknown.
     */
    String session(String cookie) {
        for (String part : cookie.split("\\.")) {
            if (sessions.containsKey(part)) {
                return part;
            }
        }
        return null;
    }

    /** The body decrypted with the session's key; null when it does not decrypt. */
    byte[] decrypt(String token, byte[] body) {
        return crypt(Cipher.DECRYPT_MODE, sessions.get(token), body);
    }

    /** The home widget's request, decrypted with the session (null: it did not decrypt). */
    Answer answerEncrypted(String token, byte[] plain, String uniqueId) throws IOException {
        WbxmlDocument.Element request = null;
        if (plain != null) {
            try {
                WbxmlDocument document = new WbxmlDocument();
                document.load(plain);
                request = document.getRoot();
            } catch (IllegalArgumentException e) {
                // answered below as failed
            }
        }
        boolean valid = request != null && "request".equals(request.name);
        return reply(valid ? figures(uniqueId) : state("failed", "The request could not be read"), token);
    }

    /** A document encrypted with the session's key, naming the session in the X-Cookie header. */
    Answer encrypt(String token, byte[] document) {
        String key = sessions.get(token);
        return new Answer(200, crypt(Cipher.ENCRYPT_MODE, key, document), "key=" + key + ";token=" + token);
    }

    private Answer reply(Map<String, Object> info, String token) {
        String text = URLEncoder.encode(new GsonBuilder().disableHtmlEscaping().create().toJson(info), StandardCharsets.UTF_8).replace("+", "%20");
        WbxmlDocument.Element page = new WbxmlDocument.Element("document").add(
                new WbxmlDocument.Element("page").set("id", "widget").add(
                        new WbxmlDocument.Element("TextComponent").set("type", "22").set("text", text)));
        return encrypt(token, WbxmlDocument.encode(page));
    }

    /**
     * The widget's figures for an account. Prepaid: balance and data left, the data pack's usage
     * when there is one; postpaid: the bill so far, data used and the due date.
     */
    private Map<String, Object> figures(String uniqueId) throws IOException {
        Properties accounts = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            accounts.load(in);
        }
        String plan = uniqueId != null ? accounts.getProperty(uniqueId + ".plan") : null;
        if (plan == null) {
            return state("notloggedin", "Log in to WebAxn to see your figures");
        }
        Map<String, String> account = new HashMap<>();
        for (String name : accounts.stringPropertyNames()) {
            if (name.startsWith(uniqueId + ".")) {
                account.put(name.substring(uniqueId.length() + 1), accounts.getProperty(name));
            }
        }
        String currency = accounts.getProperty("currency", "");
        double usedMb = Double.parseDouble(account.getOrDefault("usedMb", "0"));
        Map<String, Object> info = state("success", null);
        info.put("title", "WebAxn - " + account.getOrDefault("name", ""));
        info.put("planType", plan);
        info.put("secondValue", currency);
        info.put("fourthValue", "GB");
        if (plan.equals("prepaid")) {
            double packMb = Double.parseDouble(account.getOrDefault("packMb", "0"));
            double leftMb = Math.max(0, packMb - usedMb);
            info.put("firstValue", money(account.get("balance")));
            info.put("firstLabel", "Balance");
            info.put("thirdValue", gb(leftMb));
            info.put("secondLabel", "Data left");
            info.put("action", "Recharge_Req");
            if (packMb > 0) {
                Map<String, Object> pack = new LinkedHashMap<>();
                pack.put("usageText", "<b>" + gb(leftMb) + " GB</b> of " + gb(packMb) + " GB left ("
                        + Math.round(leftMb * 100 / packMb) + "%)");
                info.put("dataPack", pack);
                info.put("packLabel", account.get("pack") + ", until " + account.get("packEnd"));
            } else {
                info.put("packLabel", "No data pack - buy one");
            }
        } else {
            info.put("firstValue", money(account.get("billed")));
            info.put("firstLabel", "Bill so far");
            info.put("thirdValue", gb(usedMb));
            info.put("secondLabel", "Data used");
            info.put("packLabel", account.get("tariff"));
            info.put("postpaidInfo", "Bill due on <b>" + account.get("dueDate") + "</b>");
            info.put("action", "Bill_Req");
        }
        return info;
    }

    private static Map<String, Object> state(String resultState, String message) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("title", "WebAxn");
        info.put("resultState", resultState);
        info.put("showProgress", false);
        if (message != null) {
            info.put("message", message);
        }
        return info;
    }

    private static String money(String amount) {
        return String.format(Locale.ROOT, "%.2f", Double.parseDouble(amount != null ? amount : "0"));
    }

    private static String gb(double mb) {
        return String.format(Locale.ROOT, "%.1f", mb / 1024);
    }

    private String hex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** Encrypts to base64 text, or decrypts base64 text; null when the data does not decrypt. */
    private byte[] crypt(int mode, String key, byte[] data) {
        try {
            SecretKeySpec secret = new SecretKeySpec(
                    MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                cipher.init(mode, secret, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
                System.arraycopy(encrypted, 0, out, 16, encrypted.length);
                return Base64.getEncoder().encode(out);
            }
            byte[] in = Base64.getMimeDecoder().decode(data);
            if (in.length <= 16) {
                return null;
            }
            cipher.init(mode, secret, new IvParameterSpec(in, 0, 16));
            return cipher.doFinal(in, 16, in.length - 16);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
