/*
 * Holds one cipher's state as public fields: direction, padding flag, a 32-entry long array, IV,
 * key, and mode and padding names, defaulting to CBC with PKCS7PADDING.
 */
package com.tallevia.tsl.jce.symmetric;

import javax.crypto.Cipher;

public class SM4_Context
{
	public int mode = Cipher.ENCRYPT_MODE;

	public boolean isPadding = true;

	public long[] sk = new long[32];

	public byte[] iv = new byte[16];

	public byte[] key = new byte[16];

	public String cipherMode;
	public String padding;

	public SM4_Context()
	{
		this.cipherMode = "CBC";
		this.padding = "PKCS7PADDING";
	}
}
