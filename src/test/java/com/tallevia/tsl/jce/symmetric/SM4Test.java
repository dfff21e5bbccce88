/*
 * JUnit tests drive SM4 through its public init, update and doFinal calls, its setters and its
 * protected engine forms. They check the results against one-shot runs of the once helper. They
 * cover a known-answer block, CBC and ECB round trips, padding and block-size errors, split input
 * and a generated IV. They also hand the IV to a second instance through the registered provider.
 */
package com.tallevia.tsl.jce.symmetric;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.tallevia.tsl.jce.TalleviaProvider;

public class SM4Test {

	private static final byte[] KEY = HexFormat.of().parseHex("0123456789abcdeffedcba9876543210");
	private static final byte[] IV = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");
	private static final byte[] DATA = "a message of forty-two bytes, not 3 blocks".getBytes();

	/**
	 * Ciphers data in one doFinal on a fresh instance with the fixed KEY and the default padding;
	 * the other tests use this as the reference result.
	 */
	private static byte[] once(int mode, String cipherMode, byte[] iv, byte[] data) throws Exception {
		SM4 sm4 = new SM4();
		sm4.setCipherMode(cipherMode);
		sm4.init(mode, KEY, iv);
		return sm4.doFinal(data, 0, data.length);
	}

	@Test
	public void standardExample() throws Exception {
		SM4 sm4 = new SM4();
		sm4.setCipherMode("ECB");
		sm4.setPaddingOrNot(false);
		sm4.init(1, KEY, null);
		// A known-answer check: the key enciphered as its own plaintext, with no padding, must
		// give this block.
		assertEquals("681edf34d206965e86b3e94f536e4246", HexFormat.of().formatHex(sm4.doFinal(KEY, 0, 16)));
	}

	@Test
	public void cbcWithPaddingRoundTripsAndShortKeyOrIvIsRefused() throws Exception {
		byte[] enc = once(1, "CBC", IV, DATA);
		// The 42 bytes padded to the next whole block give 48.
		assertEquals(48, enc.length);
		assertArrayEquals(DATA, once(2, "CBC", IV, enc));
		assertThrows(InvalidKeyException.class, () -> new SM4().init(1, new byte[15], IV));
		assertThrows(InvalidAlgorithmParameterException.class, () -> new SM4().init(1, KEY, new byte[15]));
	}

	@Test
	public void ecbCiphersEachBlockAloneAndOtherModesAreRefused() throws Exception {
		byte[] twice = new byte[32];
		byte[] enc = once(1, "ecb", null, twice);
		// Thirty-two zero bytes give two equal ciphertext blocks in ECB, while CBC with a zero IV
		// makes the second block differ, which the comparison below checks.
		assertArrayEquals(Arrays.copyOfRange(enc, 0, 16), Arrays.copyOfRange(enc, 16, 32));
		assertArrayEquals(twice, once(2, "Ecb", null, enc));
		assertFalse(Arrays.equals(enc, once(1, "CBC", new byte[16], twice)));
		assertThrows(InvalidAlgorithmParameterException.class, () -> new SM4().setCipherMode("CTR"));
		assertThrows(NoSuchAlgorithmException.class, () -> new SM4().engineSetMode("OFB"));
	}

	@Test
	public void noPaddingNeedsWholeBlocksAndBadCiphertextIsRefused() throws Exception {
		SM4 sm4 = new SM4();
		sm4.setPaddingOrNot(false);
		sm4.init(1, KEY, IV);
		// With padding off, 20 bytes are not a whole block, so doFinal refuses them.
		assertThrows(IllegalBlockSizeException.class, () -> sm4.doFinal(DATA, 0, 20));
		byte[] enc = sm4.doFinal(DATA, 0, 32);
		assertEquals(32, enc.length);
		byte[] lastByteTwo = new byte[16];
		lastByteTwo[15] = 2;
		// The same instance is reused, but doFinal reset it, so this block is also chained from
		// IV.
		byte[] encLastByteTwo = sm4.doFinal(lastByteTwo, 0, 16);
		sm4.init(2, KEY, IV);
		// Without padding, deciphering returns exactly DATA's first 32 bytes.
		assertArrayEquals(Arrays.copyOf(DATA, 32), sm4.doFinal(enc, 0, 32));
		// with padding: neither DATA's last byte nor a 2 after a 0 is PKCS#7 padding
		assertThrows(BadPaddingException.class, () -> once(2, "CBC", IV, enc));
		assertThrows(BadPaddingException.class, () -> once(2, "CBC", IV, encLastByteTwo));
		// Deciphering adds no padding, so 20 bytes fail the block-size check before any padding
		// check.
		assertThrows(IllegalBlockSizeException.class, () -> once(2, "CBC", IV, Arrays.copyOf(enc, 20)));
	}

	@Test
	public void partsGiveTheBytesOfOneDoFinal() throws Exception {
		for (String cipherMode : new String[] {"ECB", "CBC"}) {
			for (int mode = 1; mode <= 2; mode++) {
				// When deciphering, the input is DATA's 48-byte ciphertext, so the last update
				// holds its final block back until doFinal.
				byte[] in = (mode == 1) ? DATA : once(1, cipherMode, IV, DATA);
				SM4 sm4 = new SM4();
				sm4.setCipherMode(cipherMode);
				sm4.init(mode, KEY, IV);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int off = 0; off < in.length; off += 16) {
					out.write(sm4.update(in, off, Math.min(16, in.length - off)));
				}
				// With no new input, doFinal only ciphers what update held back.
				out.write(sm4.doFinal(null, 0, 0));
				assertArrayEquals(once(mode, cipherMode, IV, in), out.toByteArray());
			}
		}
	}

	@Test
	public void generatedIvStaysAndEachMessageStartsFromIt() throws Exception {
		SM4 sm4 = new SM4();
		sm4.init(1, KEY, null);
		byte[] iv = sm4.getIV();
		byte[] enc = sm4.doFinal(DATA, 0, DATA.length);
		assertArrayEquals(iv, sm4.getIVBytes());
		// A second message from the same instance gives the same ciphertext, since doFinal puts
		// the chain back at the IV.
		assertArrayEquals(enc, sm4.doFinal(DATA, 0, DATA.length));
		assertArrayEquals(DATA, once(2, "CBC", iv, enc));
		// decrypting in CBC needs the IV: a random one would silently spoil the first block
		assertThrows(InvalidAlgorithmParameterException.class, () -> new SM4().init(2, KEY, null));
	}

	@Test
	public void settersStandInForInit() throws Exception {
		SM4 sm4 = new SM4();
		sm4.setIVBytes(IV);
		sm4.setMode(2);
		sm4.setKeyBytes(KEY);
		// The setters alone set up a CBC decryption of the 48-byte ciphertext.
		assertArrayEquals(DATA, sm4.doFinal(once(1, "CBC", IV, DATA), 0, 48));
		assertEquals(48, sm4.getOutputSize(42));
		assertThrows(InvalidAlgorithmParameterException.class, () -> sm4.setMode(3));
		// Only the PKCS7PADDING name is accepted.
		assertThrows(InvalidAlgorithmParameterException.class, () -> sm4.setPadding("PKCS5Padding"));
		assertThrows(InvalidKeyException.class, () -> sm4.setKeyBytes(null));
		assertThrows(InvalidAlgorithmParameterException.class, () -> sm4.setIVBytes(new byte[8]));
	}

	@Test
	public void protectedFormsWriteIntoTheCallersBuffers() throws Exception {
		SM4 sm4 = new SM4();
		sm4.init(1, new SecretKeySpec(KEY, "SM4"), new IvParameterSpec(IV), null);
		byte[] out = new byte[50];
		// Of the 20 bytes, 16 are ciphered and written at offset 2 and the other 4 wait; doFinal
		// then writes 32 more, so n ends at 48.
		int n = sm4.update(DATA, 0, 20, out, 2);
		n += sm4.doFinal(DATA, 20, 22, out, 2 + n);
		assertArrayEquals(once(1, "CBC", IV, DATA), Arrays.copyOfRange(out, 2, 2 + n));
		// the ByteBuffer forms read a read-only buffer from position to limit and write from the output's position on
		ByteBuffer in = ByteBuffer.wrap(Arrays.copyOf(DATA, 50), 0, 20).asReadOnlyBuffer();
		// The output needs 3 bytes of offset plus 48 of ciphertext, hence 51.
		ByteBuffer buf = ByteBuffer.allocate(51).position(3);
		n = sm4.update(in, buf);
		// Raising the limit exposes bytes 20 to 42 of DATA, while the 4 bytes left from the first
		// call are still held inside SM4.
		in.limit(42);
		assertEquals(48, n + sm4.doFinal(in, buf));
		assertArrayEquals(once(1, "CBC", IV, DATA), Arrays.copyOfRange(buf.array(), 3, buf.position()));
		// A key whose algorithm is AES is refused.
		assertThrows(InvalidKeyException.class, () -> sm4.init(1, new SecretKeySpec(KEY, "AES"), null));
		assertThrows(NoSuchPaddingException.class, () -> sm4.engineSetPadding("NoPadding"));
	}

	@Test
	public void parametersHandTheIvToAnotherSM4() throws Exception {
		// getParameters finds the SM4 parameters through this provider, so the provider must be
		// registered first.
		Security.addProvider(new TalleviaProvider());
		SM4 sm4 = new SM4();
		sm4.init(1, KEY, null);
		byte[] enc = sm4.doFinal(DATA, 0, DATA.length);
		SM4 other = new SM4();
		other.init(2, new SecretKeySpec(KEY, "SM4"), sm4.getParameters(), null);
		assertArrayEquals(DATA, other.doFinal(enc, 0, enc.length));
	}
}
