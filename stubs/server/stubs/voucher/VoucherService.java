/*
 * Stand-in for the voucher service that app.voucher.api.VoucherApiConnection calls: checks a voucher
 * account for one corporate (city) against the account's limit there, finds the accounts of a phone
 * number, and draws an account's QR code. Accounts come from voucher/accounts.json and stay in memory.
 */
package stubs.voucher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class VoucherService {
    public static final int PORT = 8475;

    /** One voucher account: its ids, holder, and the amount left per corporate licence. */
    public static class Account {
        public String voucherId, cardNumber, phone, companyName, jobName;
        public boolean active;
        public Map<String, Double> limits = new HashMap<>();
    }

    private static VoucherService running;

    private final List<Account> accounts;
    private final HttpServer server;

    public static synchronized VoucherService startDefault() {
        if (running == null) {
            try {
                running = new VoucherService(PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    private VoucherService(int port) throws IOException {
        accounts = new Gson().fromJson(new InputStreamReader(
                VoucherService.class.getResourceAsStream("/voucher/accounts.json"), StandardCharsets.UTF_8),
                new TypeToken<List<Account>>() { }.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/verify", exchange -> {
            Map<String, String> query = query(exchange);
            if (rejectBadCorporate(exchange, query)) {
                return;
            }
            Account account = find(query.get("voucherId"), query.get("cardNumber"));
            JsonObject verification = verify(exchange, account, query.get("corporate"));
            if (account == null && query.get("voucherId") != null) {
                // the reply names the voucher it was asked about, known or not
                verification.addProperty("qrCodeValue", query.get("voucherId"));
            }
            reply(exchange, 200, "application/json", new Gson().toJson(verification).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/accounts", exchange -> {
            Map<String, String> query = query(exchange);
            if (rejectBadCorporate(exchange, query)) {
                return;
            }
            String phone = digits(query.get("phone"));
            List<JsonObject> found = new ArrayList<>();
            synchronized (this) {
                for (Account account : accounts) {
                    String own = digits(account.phone);
                    if (!phone.isEmpty() && (own.endsWith(phone) || phone.endsWith(own))) {
                        found.add(verify(exchange, account, query.get("corporate")));
                    }
                }
            }
            JsonObject body = new JsonObject();
            body.add("accounts", new Gson().toJsonTree(found));
            reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/qr", exchange -> {
            String value = query(exchange).get("value");
            if (value == null || value.isEmpty()) {
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            reply(exchange, 200, "image/png", qrPng(value));
        });
        server.start();
    }

    /** The in-memory account with this voucher id, for a test to change its limits or state. */
    public synchronized Account account(String voucherId) {
        return find(voucherId, null);
    }

    private synchronized Account find(String voucherId, String cardNumber) {
        for (Account account : accounts) {
            if ((voucherId != null && voucherId.equals(account.voucherId))
                    || (voucherId == null && cardNumber != null && digits(cardNumber).equals(account.cardNumber))) {
                return account;
            }
        }
        return null;
    }

    /** The app's error codes: -1 usable, 1 limit used up, 2 not found, 3 blocked, 4 not in this city. */
    private synchronized JsonObject verify(HttpExchange exchange, Account account, String corporate) {
        JsonObject verification = new JsonObject();
        verification.addProperty("corporateId", Long.parseLong(corporate));
        if (account == null) {
            verification.addProperty("errorCode", 2);
            return verification;
        }
        verification.addProperty("qrCodeValue", account.voucherId);
        verification.addProperty("qrCodeUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/qr?value=" + account.voucherId);
        verification.addProperty("companyName", account.companyName);
        verification.addProperty("jobName", account.jobName);
        Double limit = account.limits.get(corporate);
        if (!account.active) {
            verification.addProperty("errorCode", 3);
        } else if (limit == null) {
            verification.addProperty("errorCode", 4);
        } else if (limit <= 0) {
            verification.addProperty("errorCode", 1);
        } else {
            verification.addProperty("errorCode", -1);
            verification.addProperty("acceptableAmount", limit);
        }
        return verification;
    }

    private static byte[] qrPng(String value) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static boolean rejectBadCorporate(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.getOrDefault("corporate", "").matches("\\d+")) {
            return false;
        }
        reply(exchange, 400, "text/plain", new byte[0]);
        return true;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
