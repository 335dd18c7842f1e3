/*
 * Encrypts each value with AES-GCM under a fresh random 12-byte IV and keeps IV and ciphertext
 * together as one Base64 string in the SDK's private SharedPreferences file, the same file that
 * holds the installation's salt. The key arrives once through setKey from another thread, hence
 * volatile. readSimple and writeSimple copy it into a local once, so each call uses one key
 * throughout. Removal needs no key.
 */
package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralnoro.mkt.mobile.sdk.MobileEventConstants;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps values in the SDK's SharedPreferences encrypted with AES-GCM, under the key that
 * tasks.SecureStorageTask makes from the tenant id. Until that key is set, nothing is read or
 * written.
 */
public class SecureStorage {

    private static final String TAG = SecureStorage.class.getSimpleName();
    private static final SecureStorage instance = new SecureStorage();
    private static final int IV_BYTES = 12;

    private final SecureRandom random = new SecureRandom();
    private volatile SecretKey key;

    public static SecureStorage getInstance() {
        return instance;
    }

    /** Set by SecureStorageTask. */
    public void setKey(SecretKey key) {
        this.key = key;
    }

    /**
     * @return the random salt of this installation, made and kept on first use
     */
    public synchronized byte[] getSalt(Context context) {
        SharedPreferences prefs = preferences(context);
        String salt = prefs.getString(MobileEventConstants.SHARED_PREFS_KEY_RANDOM_SALT, null);
        // Only the first call makes a salt. synchronized keeps two threads from making two
        // different ones, and commit writes it before the key is derived from it. Its 16 bytes are
        // kept as 24 Base64 characters.
        if (salt == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(MobileEventConstants.SHARED_PREFS_KEY_RANDOM_SALT, salt).commit();
        }
        return Base64.decode(salt, Base64.NO_WRAP);
    }

    /**
     * @return the value stored under the name, or defaultValue when there is none or it cannot be
     *         decrypted
     */
    public String readSimple(Context context, String name, String defaultValue) {
        String stored = preferences(context).getString(name, null);
        SecretKey current = key;
        // An absent value returns the default before the key is checked, so a missing entry logs
        // no warning.
        if (stored == null)
            return defaultValue;
        if (current == null) {
            SLog.w(TAG, "Secure storage has no key yet, unable to read %s", name);
            return defaultValue;
        }
        try {
            // The layout is the 12-byte IV followed by the ciphertext with its 16-byte tag. Data
            // shorter than the IV throws here and ends in the default, as does a tag that fails to
            // verify under a different key.
            ByteBuffer data = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            byte[] iv = new byte[IV_BYTES];
            data.get(iv);
            byte[] encrypted = new byte[data.remaining()];
            data.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, current, new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SLog.e(TAG, "Unable to decrypt %s: %s", name, e.getMessage());
            return defaultValue;
        }
    }

    /** Stores the value encrypted under the name. */
    public void writeSimple(Context context, String name, String value) {
        SecretKey current = key;
        if (current == null) {
            SLog.w(TAG, "Secure storage has no key yet, unable to write %s", name);
            return;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, current, new GCMParameterSpec(128, iv));
            // A 3-byte value gives 19 bytes with the 128-bit tag and 31 with the IV, stored as 44
            // Base64 characters.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            // apply writes to disk in the background; the in-memory preferences see the value at
            // once.
            preferences(context).edit().putString(name, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            SLog.e(TAG, "Unable to encrypt %s: %s", name, e.getMessage());
        }
    }

    public void removeSimple(Context context, String name) {
        preferences(context).edit().remove(name).apply();
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(MobileEventConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
