/*
 * Enciphers and deciphers byte streams with SM4 block by block, keeping the message state between
 * calls. setKeyBytes expands the key into 32 round keys, and setIVBytes and reset bring the CBC
 * chain back to the IV. update and doFinal join new input to the bytes held back, cipher the whole
 * blocks through process and block, and keep the rest. update holds back a part block, and when
 * deciphering with padding also the last whole block, so that doFinal can check and strip the
 * padding. doFinal adds padding when enciphering and resets afterwards, even when it throws, and
 * every setting lives in the shared context.
 */
package com.tallevia.tsl.jce.symmetric;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * The SM4 block cipher of GB/T 32907-2016 (128-bit key and block, 32 rounds) in ECB and CBC mode,
 * with optional PKCS#7 padding. Its settings and round keys are kept in an SM4_Context.
 */
public class SM4Impl {

	/**
	 * The 256-entry substitution table, indexed in tau by an unsigned byte value.
	 */
	private static final byte[] SBOX = HexFormat.of().parseHex(
			"d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa44132649860699"
			+ "9c4250f491ef987a33540b43edcfac62e4b31ca9c908e89580df94fa758f3fa6"
			+ "4707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d35"
			+ "1e240e5e6358d1a225227c3b01217887d40046579fd327524c3602e7a0c4c89e"
			+ "eabf8ad240c738b5a3f7f2cef96115a1e0ae5da49b341a55ad933230f58cb1e3"
			+ "1df6e22e8266ca60c02923ab0d534e6fd5db3745defd8e2f03ff6a726d6c5b51"
			+ "8d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b0"
			+ "8969974a0c96777e65b9f109c56ec68418f07dec3adc4d2079ee5f3ed7cb3948");

	/**
	 * Four words XORed into the four key words before the key schedule starts.
	 */
	private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

	/**
	 * Holds the mode, key, IV, padding flag, padding name, cipher mode and round keys that the
	 * other methods read and write.
	 */
	private SM4_Context ctx = new SM4_Context();

	// bytes kept back by update: a part block, or, decrypting with padding, the last whole block
	private byte[] pending = new byte[0];

	// the running CBC chain; back at the IV at the start of each message
	private byte[] chain = new byte[16];

	/**
	 * Starts a new message by dropping held-back bytes and putting the chain back at the IV, which
	 * is why two doFinal calls on the same input give the same output.
	 */
	public void reset() {
		pending = new byte[0];
		chain = ctx.iv.clone();
	}

	public void setMode(int mode) throws InvalidAlgorithmParameterException {
		if ((mode != Cipher.ENCRYPT_MODE) && (mode != Cipher.DECRYPT_MODE)) {
			throw new InvalidAlgorithmParameterException("mode is wrong");
		}
		ctx.mode = mode;
	}

	public int getMode() {
		return ctx.mode;
	}

	public void setKeyBytes(byte[] key) throws InvalidKeyException {
		// A longer key is accepted, but only its first 16 bytes are used.
		if ((key == null) || (key.length < 16)) {
			throw new InvalidKeyException("wrong key");
		}
		ctx.key = Arrays.copyOf(key, 16);
		// k holds the four starting words and the 32 words the schedule adds, and each round key
		// is the newest word.
		int[] k = new int[36];
		for (int i = 0; i < 4; i++) {
			k[i] = word(ctx.key, i * 4) ^ FK[i];
		}
		for (int i = 0; i < 32; i++) {
			int ck = 0;
			for (int j = 0; j < 4; j++) {
				// The constant's bytes are (4i+j)*7 mod 256, most significant first: for i = 0
				// they are 0, 7, 14 and 21, giving 0x00070e15.
				ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
			}
			int t = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck);
			// The key schedule's linear step rotates by 13 and 23, not by the 2, 10, 18 and 24
			// used in block.
			k[i + 4] = k[i] ^ t ^ Integer.rotateLeft(t, 13) ^ Integer.rotateLeft(t, 23);
			// Stored unsigned in a long, and block casts it back to int, which gives the same 32
			// bits.
			ctx.sk[i] = k[i + 4] & 0xffffffffL;
		}
	}

	public byte[] getKeyBytes() {
		return ctx.key.clone();
	}

	public void setIVBytes(byte[] iv) throws InvalidAlgorithmParameterException {
		if ((iv == null) || (iv.length < 16)) {
			throw new InvalidAlgorithmParameterException("iv is wrong(less than 16 bytes)");
		}
		// A longer IV is cut to 16 bytes, and the reset that follows moves the chain to the new
		// IV.
		ctx.iv = Arrays.copyOf(iv, 16);
		reset();
	}

	public byte[] getIVBytes() {
		return ctx.iv.clone();
	}

	public void setPaddingOrNot(boolean isPadding) {
		ctx.isPadding = isPadding;
	}

	public boolean getPaddingOrNot() {
		return ctx.isPadding;
	}

	public void setPadding(String padding) throws InvalidAlgorithmParameterException {
		if (!"PKCS7PADDING".equalsIgnoreCase(padding)) {
			throw new InvalidAlgorithmParameterException("padding config is wrong");
		}
		// Any case of the name is accepted, and it is always stored in upper case.
		ctx.padding = "PKCS7PADDING";
	}

	public String getPadding() {
		return ctx.padding;
	}

	public void setCipherMode(String cipherMode) throws InvalidAlgorithmParameterException {
		if ((!"ECB".equalsIgnoreCase(cipherMode)) && (!"CBC".equalsIgnoreCase(cipherMode))) {
			throw new InvalidAlgorithmParameterException("CIPHER mode is wrong");
		}
		// Stored in upper case, so "ecb" and "Ecb" both read back as ECB.
		ctx.cipherMode = cipherMode.toUpperCase();
	}

	public String getCipherMode() {
		return ctx.cipherMode;
	}

	public byte[] update_cbc(byte[] input) {
		return update(input, true);
	}

	public byte[] update_ecb(byte[] input) {
		return update(input, false);
	}

	public byte[] doFinal_cbc(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return doFinal(input, true);
	}

	public byte[] doFinal_ecb(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return doFinal(input, false);
	}

	private byte[] update(byte[] input, boolean cbc) {
		byte[] data = join(input);
		// len is the whole-block part: 20 bytes give 16 to cipher and 4 to hold back.
		int len = data.length - data.length % 16;
		// When deciphering with padding, a block-aligned run gives its last block to pending: 32
		// bytes give 16 out and 16 held, since that block may be the padded one that only doFinal
		// strips.
		if ((ctx.mode == Cipher.DECRYPT_MODE) && ctx.isPadding && (len == data.length) && (len > 0)) {
			len -= 16;
		}
		pending = Arrays.copyOfRange(data, len, data.length);
		// process reads data only up to len and leaves the chain at the last block ciphered, so
		// the next call goes on from it.
		return process(data, len, cbc);
	}

	private byte[] doFinal(byte[] input, boolean cbc) throws IllegalBlockSizeException, BadPaddingException {
		byte[] data = join(input);
		try {
			if (ctx.isPadding && (ctx.mode == Cipher.ENCRYPT_MODE)) {
				// p is always between 1 and 16: 42 bytes gain six bytes of 6 to make 48, and 32
				// bytes gain a whole block of 16s.
				int p = 16 - data.length % 16;
				data = Arrays.copyOf(data, data.length + p);
				Arrays.fill(data, data.length - p, data.length, (byte)p);
			}
			// Reached when padding is off, or when deciphering input that is not block-aligned,
			// such as 20 bytes.
			if (data.length % 16 != 0) {
				throw new IllegalBlockSizeException("data is not whole 16-byte blocks");
			}
			byte[] out = process(data, data.length, cbc);
			if (ctx.isPadding && (ctx.mode == Cipher.DECRYPT_MODE)) {
				// The byte is signed, so values above 127 come out negative and are refused along
				// with 0 and anything over 16; empty output also gives 0.
				int p = (out.length == 0) ? 0 : out[out.length - 1];
				if ((p < 1) || (p > 16)) {
					throw new BadPaddingException("padding is wrong");
				}
				// Each of the last p bytes must equal p: a block ending in 0 then 2 gives p = 2,
				// and the 0 fails the check.
				for (int i = out.length - p; i < out.length; i++) {
					if (out[i] != p) {
						throw new BadPaddingException("padding is wrong");
					}
				}
				out = Arrays.copyOf(out, out.length - p);
			}
			return out;
		} finally {
			// Runs on success and on any exception, so a failed message never carries its chain or
			// held bytes into the next one.
			reset();
		}
	}

	private byte[] join(byte[] input) {
		// Held-back bytes come first and input follows; input must not be null, because its length
		// is read.
		byte[] data = Arrays.copyOf(pending, pending.length + input.length);
		System.arraycopy(input, 0, data, pending.length, input.length);
		return data;
	}

	// ciphers the first len bytes of data, whole blocks, going on from the CBC chain
	private byte[] process(byte[] data, int len, boolean cbc) {
		// Works on a copy, so the ciphertext blocks stay in data, where the decrypt chain reads
		// them.
		byte[] out = Arrays.copyOf(data, len);
		boolean decrypt = ctx.mode == Cipher.DECRYPT_MODE;
		for (int off = 0; off < len; off += 16) {
			// Enciphering in CBC XORs the chain in before the block cipher, and deciphering XORs
			// it in after.
			if (cbc && !decrypt) {
				xorChain(out, off);
			}
			block(out, off, decrypt);
			if (cbc && decrypt) {
				xorChain(out, off);
			}
			if (cbc) {
				// The next chain is the ciphertext block: the input when deciphering, the output
				// when enciphering.
				chain = Arrays.copyOfRange(decrypt ? data : out, off, off + 16);
			}
		}
		return out;
	}

	private void xorChain(byte[] b, int off) {
		for (int i = 0; i < 16; i++) {
			b[off + i] ^= chain[i];
		}
	}

	// one block in place: the 32 rounds, round keys taken backwards to decrypt
	private void block(byte[] b, int off, boolean decrypt) {
		// x[0..3] are the input words, and x[4..35] are the words the 32 rounds produce.
		int[] x = new int[36];
		for (int i = 0; i < 4; i++) {
			x[i] = word(b, off + i * 4);
		}
		for (int i = 0; i < 32; i++) {
			int t = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ (int)ctx.sk[decrypt ? 31 - i : i]);
			x[i + 4] = x[i] ^ t ^ Integer.rotateLeft(t, 2) ^ Integer.rotateLeft(t, 10)
					^ Integer.rotateLeft(t, 18) ^ Integer.rotateLeft(t, 24);
		}
		// The last four words are written out in reverse order, x[35] first, as big-endian bytes.
		for (int i = 0; i < 4; i++) {
			int w = x[35 - i];
			for (int j = 0; j < 4; j++) {
				b[off + i * 4 + j] = (byte)(w >>> (24 - 8 * j));
			}
		}
	}

	/**
	 * Passes each of the four bytes through SBOX, highest byte first, and joins the results in the
	 * same order.
	 */
	private static int tau(int a) {
		int b = 0;
		for (int s = 24; s >= 0; s -= 8) {
			b = (b << 8) | (SBOX[(a >>> s) & 0xff] & 0xff);
		}
		return b;
	}

	/**
	 * Reads four bytes as one big-endian word, masking with 0xff so no byte is sign-extended.
	 */
	private static int word(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
