// commons-codec under another package: Android's own older org.apache.commons.codec would shadow
// the real one on a device. Hands on to org.apache.commons.codec.binary.Base64 (Maven Central).
package com.apache.commons.codec.binary;

public class Base64 {

	public static String encodeBase64String(byte[] binaryData) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(binaryData);
	}

	public static byte[] decodeBase64(String base64String) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(base64String);
	}
}
