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

import stubs.Http;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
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
            Map<String, String> query = Http.query(exchange);
            if (rejectBadCorporate(exchange, query)) {
                return;
            }
            Account account = find(query.get("voucherId"), query.get("cardNumber"));
            JsonObject verification = verify(exchange, account, query.get("corporate"));
            if (account == null && query.get("voucherId") != null) {
                // the reply names the voucher it was asked about, known or not
                verification.addProperty("qrCodeValue", query.get("voucherId"));
            }
            Http.json(exchange, 200, new Gson().toJson(verification));
        });
        server.createContext("/accounts", exchange -> {
            Map<String, String> query = Http.query(exchange);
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
            Http.json(exchange, 200, body.toString());
        });
        server.createContext("/qr", exchange -> {
            String value = Http.query(exchange).get("value");
            if (value == null || value.isEmpty()) {
                Http.reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Http.reply(exchange, 200, "image/png", qrPng(value));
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

    private static boolean rejectBadCorporate(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.getOrDefault("corporate", "").matches("\\d+")) {
            return false;
        }
        Http.reply(exchange, 400, "text/plain", new byte[0]);
        return true;
    }
}
