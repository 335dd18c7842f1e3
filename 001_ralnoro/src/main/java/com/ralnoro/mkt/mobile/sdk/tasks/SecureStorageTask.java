/*
 * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 10000 iterations from the trimmed tenant
 * id and the salt that SecureStorage keeps, then hands the key to SecureStorage. Until that
 * happens, or if it fails, SecureStorage reads return their defaults and writes are skipped.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Runnable that makes the secure storage's key from the tenant id and this installation's
 * random salt.
 */
public class SecureStorageTask extends BaseSASCollectorTask {

	private static final String TAG = SecureStorageTask.class.getSimpleName();
	private static final int ITERATIONS = 10000;
	private static final int KEY_BITS = 256;

	private final String tenantId;

	public SecureStorageTask(String tenantId) {
		super();
		this.tenantId = tenantId;
	}

	@Override
	public void run() {
		if (tenantId == null || tenantId.trim().isEmpty()) {
			SLog.w(TAG, "No tenant ID, secure storage is not available.");
			return;
		}
		try {
			Context context = InternalSingleton.get().getApplication();
			byte[] salt = SecureStorage.getInstance().getSalt(context);
			// The id is trimmed here as in the check above, so " t1 " and "t1" give the same key;
			// 256 bits make a 32-byte key.
			PBEKeySpec spec = new PBEKeySpec(tenantId.trim().toCharArray(), salt, ITERATIONS, KEY_BITS);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			SecureStorage.getInstance().setKey(new SecretKeySpec(key, "AES"));
		} catch (Exception e) {
			SLog.e(e, TAG, "Unable to make the secure storage key.");
		}
	}
}
