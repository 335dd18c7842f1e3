/*
 * Turns a manufacturer-data payload into a Beacon. It reads, big-endian (ByteBuffer's default), a
 * 2-byte indicator, a 16-byte UUID, a 2-byte major, a 2-byte minor and a 1-byte range, 23 bytes in
 * all, and returns null for any other shape.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Parses BTLE manufacturer data into Beacon POJOs.
 */
public class BeaconParser{

	private final String TAG = BeaconParser.class.getSimpleName();
	
	public static final short COMPANY_ID_APPLE = 0x4C;
	public static final short BEACON_INDICATOR = 0x0215;
	
	public Beacon parse(byte[] data) {
			
		// Fewer than 2 bytes cannot hold the indicator.
		if ((data == null) || (data.length < 2)) {
			return null;
		}
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			
		// grab beacon indicator 2 bytes and compare to 0x0215
		short indicator = byteBuffer.getShort(0);
		
		if (BEACON_INDICATOR == indicator) {
			
			if (data.length == 23) {
					
				long uuid1 = byteBuffer.getLong(2);
				long uuid2 = byteBuffer.getLong(10);
								
				UUID uuid = new UUID(uuid1, uuid2);
				
				short major = byteBuffer.getShort(18);
				short minor = byteBuffer.getShort(20);
				byte range = byteBuffer.get(22);
								
				// The UUID string is uppercase with hyphens. The range byte is signed, so a byte
				// of 0xC5 becomes -59.0.
				return new Beacon(uuid.toString().toUpperCase(), major, minor, (float)range);
			
			} else {
				SLog.d(TAG, "Unexpected beacon data length: " + data.length);
			}
			
		} else {
			SLog.w(TAG, "BTLE data is non-beacon");
		}
		return null;
	}
}
