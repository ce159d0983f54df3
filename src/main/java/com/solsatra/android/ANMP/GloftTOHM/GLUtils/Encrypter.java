/*
 * Base64 over UTF-8 with the URL-safe alphabet and no padding or line breaks. decrypt reverses
 * crypt exactly; for example, "Alice" becomes "QWxpY2U" and back.
 */
package com.solsatra.android.ANMP.GloftTOHM.GLUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of URL parameters and stored credentials. The output uses only
 * characters that stand in a URL as they are.
 */
public class Encrypter {
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	public static String crypt(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
	}

	public static String decrypt(String text) {
		return new String(Base64.decode(text, FLAGS), StandardCharsets.UTF_8);
	}
}
