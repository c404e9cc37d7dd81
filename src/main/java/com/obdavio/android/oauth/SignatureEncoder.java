package com.obdavio.android.oauth;

import android.util.Base64;

/**
 * Encodes the HMAC-SHA1 digest as oauth_signature wants it: Base64 without
 * line breaks.
 */
final class SignatureEncoder {
	private SignatureEncoder() {}

	static String encode(byte[] digest) {
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}
}
