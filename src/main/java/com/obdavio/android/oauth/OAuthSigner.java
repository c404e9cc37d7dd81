/*
 * Provides the pieces of OAuth 1.0 HMAC-SHA1 signing: a random hex nonce, percent-encoding that
 * uses %20, %2A and a literal '~', and the signature itself. generateSignature builds the base
 * string METHOD&url&params with each part encoded, and keys it with the consumer and token secrets
 * joined by '&'. It then runs HmacSHA1 and hands the raw bytes to SignatureEncoder. The parameter
 * list is sorted in place, so callers see their list reordered.
 */
package com.obdavio.android.oauth;

import com.obdavio.android.model.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @说明 OAuth认证签名
 */
public final class OAuthSigner {
    
    /**
     * 生成oauth_nonce
     */
    public static String createNonce() {
        // The random number lies in 123400..9999998 because nextInt gives 0..9876598. MD5 then
        // turns it into 32 lowercase hex characters.
        String retString = String.valueOf(new Random().nextInt(9876599) + 123400);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(retString.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexBuffer = new StringBuffer("");
            for (int i = 0; i < hash.length; i++) {
                // Maps the signed byte to 0..255, e.g. -1 becomes 255.
                int j = hash[i];
                if (j < 0)
                    j += 256;
                // Pads values below 16 so that every byte takes two hex digits, e.g. 10 gives
                // "0a".
                if (j < 16)
                    hexBuffer.append("0");
                hexBuffer.append(Integer.toHexString(j));
            }
            retString = hexBuffer.toString();
            return retString;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; the nonce is then the plain decimal number.
        return retString;
    }

    public static String percentEncode(String value) {
        if (value == null)
            return "";
        try {
            // For example, "a+b" gives a%2Bb and "x y" gives x%20y.
            String encoded = URLEncoder.encode(value, "UTF-8");
            if (encoded == null)
                return encoded;
            StringBuilder sb = new StringBuilder();
            int length = encoded.length();
            for (int j = 0; j < length; j++) {
                char c = encoded.charAt(j);
                if (c == '+')
                    sb.append("%20");
                else if (c == '*') {
                    sb.append("%2A");
                } else if ((c == '%') && (j + 1 < encoded.length())
                        && (j + 2 < encoded.length()) && (encoded.charAt(j + 1) == '7')
                        && (encoded.charAt(j + 2) == 'E')) {
                    sb.append("~");
                    j += 2;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e
                    .getMessage(), e);
        }
    }

    public static String generateSignature(String httpMethod, String url, List list, String consumerSecret, String tokenSecret)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        StringBuilder baseBuilder = new StringBuilder();
        String methodPart = httpMethod.toUpperCase();
        methodPart = methodPart + "&";
        baseBuilder.append(methodPart);
        // Scheme and host are lower-cased; the path keeps its case.
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        String urlPart = percentEncode(pathStart < 0 ? url.toLowerCase()
                : url.substring(0, pathStart).toLowerCase() + url.substring(pathStart));
        urlPart = urlPart + "&";
        baseBuilder.append(urlPart);
        // Sorting by Parameter's ordering fixes the order the signature depends on, and it
        // reorders the caller's list.
        Collections.sort(list);
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Parameter parameter = (Parameter) iterator
                    .next();
            // Names and values are encoded again here, so a stored value a%20b appears as a%2520b.
            String name = percentEncode(parameter.getName());
            String value = percentEncode(parameter.getValue());
            baseBuilder.append(name);
            // %3D and %26 are the encoded '=' and '&', because the whole parameter string forms
            // one encoded part.
            baseBuilder.append("%3D");
            baseBuilder.append(value);
            baseBuilder.append("%26");
        }
        // Removes the final three characters, the trailing %26.
        baseBuilder.delete(baseBuilder.length() - 3,
                baseBuilder.length());
        String baseString = baseBuilder.toString();
        String signingKey;
        // The key is the encoded consumer secret plus '&', followed by the encoded token secret
        // when there is one; secrets "c" and "t" give c&t.
        if ((tokenSecret == null) || (tokenSecret.equals(""))) {
            signingKey = percentEncode(consumerSecret);
            signingKey = signingKey + "&";
        } else {
            signingKey = percentEncode(consumerSecret);
            signingKey = signingKey + "&";
            signingKey = signingKey + percentEncode(tokenSecret);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec keySpec = new SecretKeySpec(signingKey
                .getBytes("US-ASCII"), "HmacSHA1");
        mac.init(keySpec);
        byte[] rawSignature = mac.doFinal(baseString.getBytes("US-ASCII"));

        return SignatureEncoder.encode(rawSignature);
    }
}
