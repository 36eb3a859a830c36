/*
 * Sends one request to a store backend on the thread that calls run and passes the outcome to a
 * subclass through callbackEvent. Subclasses pick store, action and key in the constructor and
 * override hasValidData, buildRequestJson and callbackEvent; run checks the key and data, builds
 * the body, posts it and sorts the reply into success, error JSON, HTTP error or exception. With a
 * game key, the JSON is encrypted with AES-CTR under a key made by XORing the game key with the
 * Date header value, and sent as form fields iv and data; without one it is posted as plain JSON.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;
import android.util.Base64;

import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonStore implements Runnable
{
    protected static final String STORE_APPCHARGE = "appcharge";
    protected static final String STORE_CODASHOP = "codashop";
    protected static final String STORE_XSOLLA = "xsolla";

    private final String houstonProdUrlV2 = "https://iap-prod.store-api.example/%s/%s/%s";
    private final String houstonProdUrlV1 = "https://geo-iap.store-api.example/partners/%s/?action=%s";
    private final String houstonDevUrlV1 = "https://dev-iap.store-api.example/partners/%s/?action=%s";
    /**
     * Tag given to TrafficStats so socket traffic from the running thread is counted under this
     * value.
     */
    private final int THREAD_ID = 4246;
    private final String store;
    private final String action;
    private final String gameKey;
    /**
     * Set when there is no game key to encrypt with: the request JSON is posted as it is.
     */
    private final boolean plainJson;

    /**
     * Takes the encrypted path; run rejects a null or blank gameKey before anything is sent.
     */
    public HoustonStore(String store, String action, String gameKey)
    {
        this.store = store;
        this.action = action;
        this.gameKey = gameKey;
        this.plainJson = false;
    }

    /**
     * Reachable only from subclasses; requests go out as plain JSON and the gameKey check is
     * skipped.
     */
    protected HoustonStore(String store, String action)
    {
        this.store = store;
        this.action = action;
        this.gameKey = null;
        this.plainJson = true;
    }

    private String getHoustonUrl()
    {
        String houstonUrl = "";
        // Only the STORE_CODASHOP store uses the partner URLs with store and action in the query;
        // every other store uses the URL whose path parts are action, store, then the game id from
        // Utils.
        if(store == STORE_CODASHOP)
        {
            int houstonEnv = Utils.getHoustonEnv();

            // Environment 1 selects the dev server
            String houstonUrlV1 = houstonEnv == 1 ? houstonDevUrlV1 : houstonProdUrlV1;
            houstonUrl = String.format(Locale.US, houstonUrlV1, store, action);
        }
        else
        {
            houstonUrl = String.format(Locale.US, houstonProdUrlV2, action, store, Utils.getHoustonGameId());
        }
        return houstonUrl;
    }

    private String buildRequestData(String dateTime) throws Exception
    {
        byte[] iv = getIV();
        byte[] data = getDataEncrypted(iv, dateTime);
        // Base64.DEFAULT output ends in a newline and may hold + / =, so both values are
        // URL-encoded before forming iv=...&data=... .
        return String.format(Locale.US, "iv=%s&data=%s", URLEncoder.encode(Base64.encodeToString(iv, Base64.DEFAULT), "UTF-8"), URLEncoder.encode(Base64.encodeToString(data, Base64.DEFAULT), "UTF-8"));
    }

    /**
     * The result has one char per gameKey char, cycling through the date; the RFC 7231 date is 29
     * characters, so with a 32-char key positions 29 to 31 reuse date chars 0 to 2.
     */
    private String getKeyXorDate(String date)
    {
        StringBuilder xored = new StringBuilder();
        for(int i = 0; i < gameKey.length(); i++)
        {
            xored.append((char)(gameKey.charAt(i) ^ date.charAt(i % date.length())));
        }
        return xored.toString();
    }

    /**
     * Twelve random bytes followed by four zero bytes form the starting CTR counter block, so
     * counting begins from the zero tail.
     */
    private byte[] getIV()
    {
        SecureRandom random = new SecureRandom();
        byte[] randIvBytes = new byte[12];
        random.nextBytes(randIvBytes);

        byte[] IV16 = new byte[16];
        System.arraycopy(randIvBytes, 0, IV16, 0, 12);
        return IV16;
    }

    private byte[] getDataEncrypted(byte[] iv, String date) throws Exception
    {
        // Key
        String keyToEncrypt = getKeyXorDate(date);
        // AES takes only 16, 24 or 32 key bytes, so gameKey must encode to one of these lengths in
        // the platform charset; otherwise init throws and run reports -998.
        SecretKeySpec key = new SecretKeySpec(keyToEncrypt.getBytes(), "AES");

        // IV
        IvParameterSpec ivParams = new IvParameterSpec(iv);

        // Cipher
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, ivParams);

        // The subclass JSON is built here, after the IV, and encrypted whole; CTR needs no
        // padding, so the ciphertext is as long as the JSON bytes.
        String requestJson = buildRequestJson();
        return c.doFinal(requestJson.getBytes());
    }

    private HttpURLConnection createConnection(String dateTime) throws Exception
    {
        String houstonURL = getHoustonUrl();
        Utils.Log("[HoustonStore] url: " + houstonURL);

        URL url = new URL(houstonURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", plainJson ? "application/json" : "application/x-www-form-urlencoded");
        // This is the same string the key was derived from, so both must come from a single call
        // to getDateTimeRFC7231.
        conn.setRequestProperty("Date", dateTime);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        return conn;
    }

    private String getDateTimeRFC7231()
    {
        Calendar calendar = Calendar.getInstance();
        // Locale.US keeps day and month names in English, and the GMT zone gives the suffix of the
        // HTTP date form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(calendar.getTime());
    }

    private String getJsonResponse(InputStream inputStream) throws Exception
    {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
        StringBuilder responseJson = new StringBuilder();

        String responseLine = "";
        // Lines are joined with no separator, so line breaks in the body are dropped.
        while((responseLine = reader.readLine()) != null)
        {
            responseJson.append(responseLine);
        }

        return responseJson.toString();
    }

    protected String buildRequestJson() throws Exception
    {
        Utils.LogError("[HoustonStore] Method buildRequestJson not implemented");
        return "";
    }

    protected void callbackEvent(int responseCode, String responseCodeStr, String responseCodeJson)
    {
        Utils.LogError("[HoustonStore] Method callbackEvent not implemented");
    }

    /**
     * The default returns false, so a subclass that does not override this always gets -999 from
     * run.
     */
    protected boolean hasValidData()
    {
        Utils.LogError("[HoustonStore] Method hasValidData not implemented");
        return false;
    }

    @Override
    public void run()
    {
        final int defaultErrorCode = -998;
        final int invalidDataCode = -999;
        TrafficStats.setThreadStatsTag(THREAD_ID);

        // Returns without calling callbackEvent, so in this case the listener gets no result.
        if(!plainJson && (gameKey == null || gameKey.trim().isEmpty()))
        {
            Utils.LogError("[HoustonStore] Invalid or missing 'gameKey'.");
            return;
        }

        if(!hasValidData())
        {
            callbackEvent(invalidDataCode, "Invalid Request Data. Double check all parameters.", "");
            return;
        }

        try
        {
            String dateTime = getDateTimeRFC7231();
            Utils.Log("[HoustonStore] date: " + dateTime);

            String postData = plainJson ? buildRequestJson() : buildRequestData(dateTime);
            Utils.Log("[HoustonStore] data: " + postData);
            HttpURLConnection conn = createConnection(dateTime);

            conn.connect();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(postData);
            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();
            String responseMessage = conn.getResponseMessage();

            // Only a 200 status reads the body; any other status goes to processServerError with
            // the HTTP code and message.
            if(responseCode == HttpURLConnection.HTTP_OK) //Server returned HTTP 200 OK
            {
                String responseJson = getJsonResponse(conn.getInputStream());
                if(hasErrorResponse(responseJson))
                {
                    processErrorResponse(responseJson);
                }
                else
                {
                    processSuccessResponse(responseJson);
                }
            }
            else
            {
                processServerError(responseCode, responseMessage);
            }

            conn.disconnect();
        }
        catch(Exception exception)
        {
            // Covers network, encryption and JSON failures, including an unreadable error body in
            // processErrorResponse, and reports them as -998.
            Utils.LogError("[HoustonStore] Exception: " + exception.getMessage());
            processServerError(defaultErrorCode, exception.getMessage());
        }
    }

    /**
     * A body counts as an error only when it parses as a JSON object holding both "code" and
     * "code_str"; text that does not parse is treated as success.
     */
    private boolean hasErrorResponse(String json)
    {
        boolean hasError = false;
        try
        {
            JSONObject responseJson = new JSONObject(json);

            if(responseJson.has("code") && responseJson.has("code_str"))
            {
                hasError = true;
            }

        } catch(JSONException e) { }

        return hasError;
    }

    private void processSuccessResponse(String responseJson)
    {
        Utils.Log("[HoustonStore] responseSuccess: " + responseJson);
        callbackEvent(0, "", responseJson);
    }

    private void processErrorResponse(String json) throws Exception
    {
        JSONObject errorJson = new JSONObject(json);
        int errorCode = 0;
        String errorCodeStr = "";

        if(errorJson.has("code") && errorJson.has("code_str"))
        {
            errorCode = errorJson.getInt("code");
            errorCodeStr = errorJson.getString("code_str");
        }
        Utils.LogError("[HoustonStore] responseError: " + errorCode + " | " + errorCodeStr);
        callbackEvent(errorCode, errorCodeStr, json);
    }

    private void processServerError(int responseCode, String responseMessage)
    {
        Utils.LogError("[HoustonStore] responseServerError: " + responseCode + " | " + responseMessage);
        callbackEvent(responseCode, responseMessage, "");
    }
}
