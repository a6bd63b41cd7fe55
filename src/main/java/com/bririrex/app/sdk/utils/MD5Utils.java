/*
 * Computes MD5 digests of strings and files as 32-character lowercase hex text. Md5 hashes the
 * UTF-8 bytes, md5hash hashes bytes in the platform default charset, and getFileMd5 streams a file
 * through the digest.
 */
package com.bririrex.app.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	public static String Md5(String plainText) {
		{
			// Null or empty input is returned as it is, without hashing.
			if (plainText == null || plainText.equals(""))
				return plainText;
			
			try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hex digit table indexed by a nibble value from 0 to 15.
            char[] charArray = new char[16];
            charArray[0] = '0';
            charArray[1] = '1';
            charArray[2] = '2';
            charArray[3] = '3';
            charArray[4] = '4';
            charArray[5] = '5';
            charArray[6] = '6';
            charArray[7] = '7';
            charArray[8] = '8';
            charArray[9] = '9';
            charArray[10] = 'a';
            charArray[11] = 'b';
            charArray[12] = 'c';
            charArray[13] = 'd';
            charArray[14] = 'e';
            charArray[15] = 'f';

            byte[] byteArray = md.digest(plainText.getBytes("UTF8"));
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < byteArray.length; i++) {
	            // Masking with 0xff turns the signed byte into 0 to 255, and /16 and %16 pick the
	            // high and low nibbles. Example: byte 0xAB is 171, giving 10 and 11, so "ab".
	            int val = ((int) byteArray[i]) & 0xff;
	            hexValue.append(charArray[val / 16]);
	            hexValue.append(charArray[val % 16]);
            }
            return hexValue.toString();

			} catch (Exception e) {
			}
			
			return plainText;
		}
	}

	/**
	 * 获取md5
	 *
	 * @param file
	 * @return
	 */
	public static String getFileMd5(File file) {
		if (!file.exists())
			return null;

		// Reads in 4096-byte chunks, so a file of any size is hashed without being loaded whole.
		byte[] buf = new byte[4096];
		FileInputStream fis = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			while (true) {
				int len = fis.read(buf, 0, buf.length);
				if (len == -1) {
					break;
				}
				md5.update(buf, 0, len);
			}
			fis.close();
			// Signum 1 keeps the digest positive. BigInteger drops leading zeros, hence the
			// padding: a digest starting with byte 0x0f prints 31 digits and gets one '0'.
			BigInteger bigInt = new BigInteger(1, md5.digest());
			String md5Code = bigInt.toString(16);

			// 不足32位，填充0
			int toAddZero = 32 - md5Code.length();
			for (int i = 0; i < toAddZero; i++) {
				md5Code = "0" + md5Code;
			}

			return md5Code;
		} catch (Exception e) {
			VLog.e("MD5Utils", e);
			return null;
		} finally {
			// Runs on every path, so the stream is released even when reading fails.
			IoUtils.closeSilently(fis);
		}
	}

	public static String md5hash(String string) {
		byte[] hash;
		try {
			// getBytes() uses the platform default charset, so non-ASCII input may hash
			// differently than it does in Md5.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Bytes below 0x10 give a single hex digit, so a leading 0 keeps each byte at two
			// characters.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}
}
