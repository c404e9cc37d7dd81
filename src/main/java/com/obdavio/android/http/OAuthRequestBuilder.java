/*
 * Builds request parameters for an OAuth 1.0 HMAC-SHA1 API: a fixed set of oauth_* parameters with
 * a fresh timestamp and nonce, merged with the caller's non-empty body parameters.
 * buildSignedQuery signs them through OAuthSigner and returns a joined name=value&... string
 * ending in oauth_signature. buildSignedParamMap returns the same data as a map. buildQuery only
 * encodes and joins the body parameters, with no oauth data. Every signed call makes a new
 * timestamp and nonce, so repeated calls give different signatures.
 */
package com.obdavio.android.http;

import com.obdavio.android.model.Parameter;
import com.obdavio.android.oauth.OAuthSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * @说明 构造请求
 */
public final class OAuthRequestBuilder {
    
    /**
     * <p>Title: percentEncode</p>
     * <p>Description: 对字符串进行URL编码</p>
     * @param str
     * @return 
     */
    private static String percentEncode(String str) {
        if (str == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding; the loop turns '+' into %20 and '*' into %2A, and
            // turns %7E back into '~'. For example, "a b*~" becomes a+b*%7E and then a%20b%2A~.
            String encoded = URLEncoder.encode(str, "UTF-8");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < encoded.length(); i++) {
                char focus = encoded.charAt(i);
                if (focus == '+') {
                    sb.append("%20");
                } else if (focus == '*') {
                    sb.append("%2A");
                } else if (focus == '%'
                    && (i + 1) < encoded.length()
                    && (i + 2) < encoded.length()
                    && encoded.charAt(i + 1) == '7'
                    && encoded.charAt(i + 2) == 'E') {
                    sb.append("~");
                    // Together with the loop's i++, this skips all three characters of the %7E
                    // escape.
                    i += 2;
                } else {
                    sb.append(focus);
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException uee) {
            // Java always supports UTF-8, so this wraps a checked exception that should not occur.
            throw new RuntimeException(uee.getMessage(), uee);
        }
    }
    
    /**
     * <p>Title: buildSignedQuery</p>
     * <p>Description: 构造带oauth签名的查询字符串</p>
     * @param url
     * @param httpMethod
     * @param tokenSecret
     * @param bodyParams
     * @return
     */
    public static String buildSignedQuery(String url, String httpMethod, String tokenSecret, Map bodyParams)
        throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // A non-empty token secret selects the set without oauth_callback. Oauth parameters come first,
        // then body parameters. oauth_signature is appended last.
        List signedParams = buildOAuthParams(tokenSecret != null && !"".equals(tokenSecret));
        // 加参数
        Iterator iterator = bodyParams.entrySet().iterator();
        // Entries with null or empty values are left out of both the signature and the query. Keys
        // are used as given.
        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            if (entry != null) {
                String keyObj = (String) entry.getKey();
                String valueObj = (String) entry.getValue();
                if (valueObj != null && !"".equals(valueObj)) {
                    // Values are stored already encoded, and generateSignature encodes them again
                    // when it builds the base string.
                    signedParams.add(new Parameter(keyObj, OAuthSigner
                            .percentEncode((String) entry.getValue())));
                }
            }
        }

        // 根据httpMethod, url和已有参数生成签名串
        String signature = OAuthSigner.generateSignature(httpMethod,
                url, signedParams, "YOUR_CONSUMER_SECRET",tokenSecret);
        // 将签名串作为最后一个参数加入
        signedParams.add(new Parameter("oauth_signature", // 签名
                OAuthSigner.percentEncode(signature)));
        // generateSignature sorts signedParams in place, so the query lists the sorted parameters
        // with oauth_signature added after them.
        return joinParams(signedParams);
    }

    /**
     * 将参数组装成字符串的形式
     */
    private static String joinParams(List params) {
        // Writes name=value pairs joined by '&' and drops the trailing '&'. An empty list gives ""
        // and a null list gives null. Values are written as stored.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Iterator iter = params.iterator(); iter.hasNext();) {
                Parameter p = (Parameter) iter.next();
                sb.append(p.getName()).append("=").append(p.getValue()).append(
                        "&");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    // 仅构造请求字符串
    public static String buildQuery(Map bodyParams) {
        // Holds only body parameters, in map iteration order; keys are not encoded. For example,
        // {q:"a b", x:""} gives q=a%20b.
        List signedParams = new ArrayList();
        // 加参数
        for (Iterator iter = bodyParams.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry) iter.next();
            String valueObj = (String) entry.getValue();
            if (valueObj != null && !"".equals(valueObj)) {
                signedParams.add(new Parameter((String) entry.getKey(),
                        percentEncode((String) entry.getValue())));
            }
        }

        return joinParams(signedParams);
    }

    /**
     * @api 构造oauth的参数列表
     */
    private static List buildOAuthParams(boolean isXauth) {
        List params = new ArrayList();
        // Seconds since the epoch, e.g. 1700000000123 ms gives "1700000000".
        String oauth_timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        String oauth_nonce = OAuthSigner.createNonce();
        // Callers pass true when they have a non-empty token secret, so oauth_callback is added
        // only when there is no token secret.
        if (!isXauth) {
            // The callback value is the literal text "null".
            params.add(new Parameter("oauth_callback", OAuthSigner.percentEncode("null")));
        }

        params.add(new Parameter("oauth_consumer_key", OAuthSigner.percentEncode("YOUR_CONSUMER_KEY")));
        params.add(new Parameter("oauth_signature_method", OAuthSigner.percentEncode("HMAC-SHA1")));
        params.add(new Parameter("oauth_timestamp", OAuthSigner.percentEncode(oauth_timestamp)));
        params.add(new Parameter("oauth_nonce", OAuthSigner.percentEncode(oauth_nonce)));
        params.add(new Parameter("oauth_version", OAuthSigner.percentEncode("1.0")));

        return params;
    }

    /**
     * 构造请求参数和oauth参数的合并列表
     */
    public static Map buildSignedParamMap(String realUrl, String method, String tokenSecret, Map params)
        throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // The map is filled with the oauth entries first and then the body entries, so a body key
        // equal to an oauth name replaces the map value while both stay in the signed list.
        List signedParams = buildOAuthParams(tokenSecret != null && !"".equals(tokenSecret));
        Map retMap = new HashMap();
        for (Iterator iter = signedParams.iterator(); iter.hasNext();) {
            Parameter p = (Parameter) iter.next();
            retMap.put(p.getName(), p.getValue());
        }
        for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry) iter.next();
            // Skips null values and values whose text is empty; a non-String value that passes
            // this check then fails the String cast below.
            if (entry.getValue() == null
                    || entry.getValue().toString() == null
                    || entry.getValue().toString().equals(""))
                continue;
            signedParams.add(new Parameter((String) entry.getKey(),
                    OAuthSigner.percentEncode((String) entry.getValue())));
            // The map holds body values raw but oauth values already encoded.
            retMap.put(entry.getKey(), entry.getValue());
        }

        String signature = null;
        // With no token secret, no signature is computed and the map has no oauth_signature key.
        if (tokenSecret != null && !"".equals(tokenSecret)) {
            signature = OAuthSigner.generateSignature(method, realUrl,
                    signedParams, "YOUR_CONSUMER_SECRET",tokenSecret);
            // The signature is stored unencoded, unlike the percent-encoded one that
            // buildSignedQuery appends.
            retMap.put("oauth_signature", signature);
        }
        
        return retMap;
    }

}
