package com.ralnoro.mkt.mobile.sdk.util;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.id.IDProvider;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Makes the id of a page load: random bits XORed with the time since boot, whose top 16 bits are
 * XORed with the device id's seed, as 16 hex digits.
 */
public class AndroidXorIdProvider implements IDProvider {

    private final SecureRandom random = new SecureRandom();

    @Override
    public String generateID() {
        return generateLoadId();
    }

    public String generateLoadId() {
        long value = random.nextLong() ^ SystemClock.elapsedRealtimeNanos();
        InternalSingleton sdk = InternalSingleton.get();
        if (sdk != null)
            value ^= ((long) sdk.getSessionData().getDeviceIdSeed()) << 48;
        // Always 16 digits: 0xab prints as 00000000000000ab, and a negative value prints its
        // two's-complement bits.
        return String.format(Locale.US, "%016x", value);
    }
}
