/*
 * Checks the Z85 codec and GatewayEventFactory's gzip-plus-Z85 codec: a known eight-byte vector,
 * seeded random round trips with their encoded lengths, two rejected texts, and JSON with
 * non-ASCII characters coming back unchanged.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import org.junit.jupiter.api.Test;

class GatewayEventFactoryTest {

	@Test
	void z85MatchesTheRfcVectorAndRoundTripsEveryLength() {
		byte[] hello = { (byte) 0x86, 0x4F, (byte) 0xD2, 0x6F, (byte) 0xB5, 0x59, (byte) 0xF7, 0x5B };
		assertEquals("HelloWorld", Z85.encoder.encodeBytes(hello));
		assertArrayEquals(hello, Z85.decoder.decodeBytes("HelloWorld"));

		// The fixed seed makes a failing length repeat on every run.
		Random random = new Random(7);
		for (int length = 0; length <= 64; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			String text = Z85.encoder.encodeBytes(data);
			// Each full four-byte group gives five characters and a tail of r bytes gives r + 1,
			// so 6 bytes encode to 5 + 3 = 8 characters.
			assertEquals(length / 4 * 5 + (length % 4 == 0 ? 0 : length % 4 + 1), text.length());
			assertArrayEquals(data, Z85.decoder.decodeBytes(text), "length " + length);
		}
		// Six characters leave a one-character tail, which under that rule cannot carry a byte.
		assertThrows(IllegalArgumentException.class, () -> Z85.decoder.decodeBytes("Hello1"));
		// The tilde is not in the Z85 alphabet.
		assertThrows(IllegalArgumentException.class, () -> Z85.decoder.decodeBytes("Hel~o"));
	}

	@Test
	void directMarketingPayloadsRoundTripThroughGzipAndZ85() {
		StringBuilder json = new StringBuilder("{\"rows\":[");
		for (int i = 0; i < 50; i++)
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"name\":\"r\u00e9sum\u00e9 ").append(i).append("\"}");
		String original = json.append("]}").toString();
		// The shorter prefixes are no longer valid JSON, so these round trips hold for any text.
		for (int cut = original.length() - 4; cut <= original.length(); cut++) {
			String text = original.substring(0, cut);
			assertEquals(text, GatewayEventFactory.decode(GatewayEventFactory.encode(text)));
		}
	}
}
