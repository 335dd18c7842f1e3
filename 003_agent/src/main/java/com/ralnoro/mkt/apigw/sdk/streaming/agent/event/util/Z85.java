package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util;

import java.io.ByteArrayOutputStream;

/**
 * Z85 encoding (ZeroMQ RFC 32): every 4 bytes become 5 characters of an 85-character alphabet.
 * Data of any length is accepted: a tail of 1 to 3 bytes is padded with zeros, encoded, and
 * written as its first n + 1 characters; decoding pads such a tail with the highest digit and
 * keeps its first n bytes.
 */
public final class Z85 {

	/**
	 * 85 digits in the order of ZeroMQ RFC 32; a digit's value is its index.
	 */
	private static final char[] ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-:+=^!/*?&<>()[]{}@%$#".toCharArray();
	/**
	 * -1 marks a character that is not a digit; only ASCII codes have entries.
	 */
	private static final int[] DIGITS = new int[128];

	static {
		java.util.Arrays.fill(DIGITS, -1);
		for (int i = 0; i < ALPHABET.length; i++)
			DIGITS[ALPHABET[i]] = i;
	}

	public static final Encoder encoder = new Encoder();
	public static final Decoder decoder = new Decoder();

	private Z85() {
	}

	public static final class Encoder {

		public String encodeBytes(byte[] data) {
			// One 5-character group per 4 bytes, rounded up: 6 bytes need room for 10.
			StringBuilder sb = new StringBuilder((data.length + 3) / 4 * 5);
			char[] group = new char[5];
			for (int i = 0; i < data.length; i += 4) {
				int n = Math.min(4, data.length - i);
				// A long, because 4 bytes reach 2^32 - 1, which does not fit in an int.
				long value = 0;
				for (int j = 0; j < 4; j++)
					value = value * 256 + (j < n ? data[i + j] & 0xFF : 0);
				for (int j = 4; j >= 0; j--, value /= 85)
					group[j] = ALPHABET[(int) (value % 85)];
				// A tail of n bytes keeps n + 1 characters: 6 bytes encode to 5 + 3 = 8
				// characters.
				sb.append(group, 0, n + 1);
			}
			return sb.toString();
		}
	}

	public static final class Decoder {

		public byte[] decodeBytes(String text) {
			// A 1-character tail would decode to 0 bytes, so such a length is rejected.
			if (text.length() % 5 == 1)
				throw new IllegalArgumentException("Z85 text of length " + text.length() + " cannot be decoded");
			ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 4 / 5);
			for (int i = 0; i < text.length(); i += 5) {
				int n = Math.min(5, text.length() - i);
				long value = 0;
				for (int j = 0; j < 5; j++) {
					// Padding with the highest digit makes the dropped digits add less than one
					// unit of the last kept byte: for a 1-byte tail, at most 85^3 - 1 = 614124,
					// below 2^24.
					char c = j < n ? text.charAt(i + j) : ALPHABET[84];
					int digit = c < 128 ? DIGITS[c] : -1;
					if (digit < 0)
						throw new IllegalArgumentException("Not a Z85 character: " + c);
					value = value * 85 + digit;
				}
				// 85^5 is larger than 2^32, so some five-character groups cannot be four bytes.
				if (value > 0xFFFFFFFFL)
					throw new IllegalArgumentException("Z85 group out of range at " + i);
				for (int j = 0; j < n - 1; j++)
					out.write((int) (value >>> (24 - 8 * j)) & 0xFF);
			}
			return out.toByteArray();
		}
	}
}
