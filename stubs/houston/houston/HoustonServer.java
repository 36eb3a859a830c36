// Stand-in for the Houston backend (the maker's server, not rebuilt here): a small HTTPS server on
// 127.0.0.1:443 that tests and the example start in-process. Its games come from
// stubs/houston/games.json; partner-store requests are decrypted (AES/CTR, key = game key XOR the
// Date header) and every answer is computed from its state and the request. Errors answer
// {"code": ..., "code_str": ...}.
package houston;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HoustonServer {
  private static final char[] PASSWORD = "houston".toCharArray();
  private static HttpsServer server;
  private static JSONArray games;
  private static final Set<String> validatedReceipts = new HashSet<>();
  private static int lastOrder;
  /** Host header of the last request, which tells the dev host from the production ones. */
  public static volatile String lastHost;

  /** Starts the server once, and (re)loads its games each call. */
  public static synchronized void start() throws Exception {
    games = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/houston/games.json")), StandardCharsets.UTF_8))
        .getJSONArray("games");
    validatedReceipts.clear();
    if (server != null) {
      return;
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/houston/houston.p12")) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", HoustonServer::handle);
    server.start();
  }

  private static void handle(HttpExchange exchange) throws java.io.IOException {
    JSONObject answer;
    try {
      lastHost = exchange.getRequestHeaders().getFirst("Host");
      answer = answer(exchange);
    } catch (Exception e) {
      answer = error(400, "Bad request: " + e.getMessage());
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static synchronized JSONObject answer(HttpExchange exchange) throws Exception {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String date = exchange.getRequestHeaders().getFirst("Date");
    String[] path = exchange.getRequestURI().getPath().split("/");
    if (path[1].equals("partners")) {
      // V1 (Codashop): /partners/<store>/?action=<action>, no game named: try each game's key.
      String action = exchange.getRequestURI().getQuery().replace("action=", "");
      for (int i = 0; i < games.length(); i++) {
        JSONObject request = decrypt(body, games.getJSONObject(i).getString("key"), date);
        if (request != null) {
          return partner(games.getJSONObject(i), path[2], action, request);
        }
      }
      return error(401, "No game key opens this request");
    }
    // V2: /<action>/<store or platform>/<game id>
    String action = path[1];
    String store = path[2];
    JSONObject game = null;
    for (int i = 0; i < games.length(); i++) {
      if (games.getJSONObject(i).getInt("id") == Integer.parseInt(path[3])) {
        game = games.getJSONObject(i);
      }
    }
    if (game == null) {
      return error(404, "Unknown game " + path[3]);
    }
    switch (action) {
      case "validation":
        JSONObject validation = new JSONObject(body);
        if (!validatedReceipts.add(game.getInt("id") + "/" + validation.getString("receipt"))) {
          return error(409, "Receipt already validated");
        }
        return new JSONObject().put("valid", true).put("receipt", validation.getString("receipt"))
            .put("userId", validation.getString("userId")).put("price", validation.optString("price"));
      case "packs":
      case "feed":
        String language = new JSONObject(body).optString("language");
        JSONArray list = new JSONArray();
        for (int i = 0; i < game.getJSONArray(action).length(); i++) {
          JSONObject entry = new JSONObject(game.getJSONArray(action).getJSONObject(i).toString());
          if (entry.getString("platform").equalsIgnoreCase(store)) {
            JSONObject titles = (JSONObject) entry.remove("title");
            entry.remove("platform");
            list.put(entry.put("title", titles.optString(language, titles.optString("en"))));
          }
        }
        return new JSONObject().put(action, list);
      case "subscriptions":
        JSONArray subscriptions = game.getJSONObject("subscriptions").optJSONArray(new JSONObject(body).getString("username"));
        JSONArray active = new JSONArray();
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
          if (Instant.parse(subscriptions.getJSONObject(i).getString("expires")).isAfter(Instant.now())) {
            active.put(subscriptions.getJSONObject(i));
          }
        }
        return new JSONObject().put("subscriptions", active);
      default:
        JSONObject request = decrypt(body, game.getString("key"), date);
        return request == null ? error(401, "Request not encrypted with the game's key") : partner(game, store, action, request);
    }
  }

  private static JSONObject partner(JSONObject game, String store, String action, JSONObject request) throws JSONException {
    JSONObject users = game.getJSONObject("pending").getJSONObject(store);
    String userId = request.getString("userId");
    if (!users.has(userId)) {
      users.put(userId, new JSONArray());
    }
    JSONArray pending = users.getJSONArray(userId);
    switch (action) {
      case "transactions":
      case "pending-transactions":
        return new JSONObject().put("transactions", pending);
      case "consume":
      case "consume-transaction":
        String id = request.optString("transactionId", request.optString("orderId"));
        for (int i = 0; i < pending.length(); i++) {
          if (pending.getJSONObject(i).getString("id").equals(id)) {
            return new JSONObject().put("consumed", pending.remove(i));
          }
        }
        return error(404, "Unknown transaction " + id);
      case "simulatePurchase":
        JSONObject order = new JSONObject().put("id", store + "-" + (++lastOrder)).put("sku", request.getString("sku"))
            .put("price", request.getString("priceAmount")).put("currency", request.getString("priceCurrency"));
        pending.put(order);
        return order;
      default:
        return error(404, "Unknown action " + action);
    }
  }

  /** The request JSON of a form body iv=...&data=..., or null when the key does not open it. */
  private static JSONObject decrypt(String body, String gameKey, String date) throws Exception {
    Map<String, byte[]> form = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] field = pair.split("=", 2);
      form.put(field[0], Base64.getMimeDecoder().decode(URLDecoder.decode(field[1], "UTF-8")));
    }
    StringBuilder key = new StringBuilder();
    for (int i = 0; i < gameKey.length(); i++) {
      key.append((char) (gameKey.charAt(i) ^ date.charAt(i % date.length())));
    }
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toString().getBytes(), "AES"), new IvParameterSpec(form.get("iv")));
    try {
      return new JSONObject(new String(cipher.doFinal(form.get("data")), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      return null;
    }
  }

  private static JSONObject error(int code, String message) {
    try {
      return new JSONObject().put("code", code).put("code_str", message);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
