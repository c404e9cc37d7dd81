/*
 * Checks OAuth 1.0 HMAC-SHA1 signing in two ways. OAuthSigner's signature is compared with one
 * computed by the JDK over a hand-written base string. A query from OAuthRequestBuilder is split
 * back into its fields, so its signature can be computed again and compared.
 */
package com.obdavio.android.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdavio.android.http.OAuthRequestBuilder;
import com.obdavio.android.model.Parameter;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class OAuthSigningTest {

    /**
     * Reference signature made with the JDK's Mac alone and Base64-encoded, so the expected values
     * do not depend on OAuthSigner. Both strings are percent-encoded, so they are pure ASCII.
     */
    private static String hmac(String key, String base) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("US-ASCII"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("US-ASCII")));
    }

    @Test
    public void signatureSignsSortedDoublyEncodedBaseStringWithTokenSecret() throws Exception {
        List params = new ArrayList();
        // The value goes in encoded once and shows up twice-encoded in the base string: "a b*~"
        // becomes "a%20b%2A~" and then "a%2520b%252A~", with the tilde left as is.
        params.add(new Parameter("status", OAuthSigner.percentEncode("a b*~")));
        params.add(new Parameter("oauth_token", "tok"));
        params.add(new Parameter("a", "1"));
        // The parameters appear sorted by name (a, oauth_token, status), joined with "&", and
        // encoded again after the method and the encoded URL.
        String base = "POST&http%3A%2F%2Fapi.t.sina.com.cn%2Fstatuses%2Fupdate.json"
                + "&a%3D1%26oauth_token%3Dtok%26status%3Da%2520b%252A~";

        assertEquals(hmac("cs&t%20s", base), OAuthSigner.generateSignature("post",
                "HTTP://API.t.sina.com.cn/statuses/update.json", new ArrayList(params), "cs", "t s"));
        // Only scheme and host are lower-cased: the path keeps its case, as the server signs it.
        assertEquals(hmac("cs&", base.replace("%2Fstatuses", "%2FStatuses")), OAuthSigner.generateSignature("POST",
                "http://api.t.sina.com.cn/Statuses/update.json", new ArrayList(params), "cs", null));
        // Without a token secret the key still ends with "&".
        assertEquals(hmac("cs&", base), OAuthSigner.generateSignature("POST",
                "http://api.t.sina.com.cn/statuses/update.json", params, "cs", null));
    }

    @Test
    public void signedQueryCarriesOAuthFieldsAndAVerifiableSignature() throws Exception {
        Map body = new LinkedHashMap();
        body.put("oauth_token", "tok");
        body.put("count", "20");
        body.put("since_id", "");
        String url = "http://api.t.sina.com.cn/statuses/friends_timeline.json";
        String query = OAuthRequestBuilder.buildSignedQuery(url, "GET", "secret", body);

        Map<String, String> sent = new HashMap<String, String>();
        List rebuilt = new ArrayList();
        // The query is split back into its pairs, with the values still percent-encoded as sent;
        // every pair but the signature is kept so the query can be signed again.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            sent.put(kv[0], kv[1]);
            if (!kv[0].equals("oauth_signature")) {
                rebuilt.add(new Parameter(kv[0], kv[1]));
            }
        }
        assertFalse("empty values are not sent", sent.containsKey("since_id"));
        assertFalse("no callback once a token secret is given", sent.containsKey("oauth_callback"));
        assertEquals("HMAC-SHA1", sent.get("oauth_signature_method"));
        assertEquals(32, sent.get("oauth_nonce").length());
        String expected = OAuthSigner.generateSignature("GET", url, rebuilt, "YOUR_CONSUMER_SECRET", "secret");
        assertEquals(OAuthSigner.percentEncode(expected), sent.get("oauth_signature"));

        assertTrue(OAuthRequestBuilder.buildSignedQuery(url, "GET", "", body).contains("oauth_callback=null"));
    }
}
