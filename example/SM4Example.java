import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import com.tallevia.tsl.jce.symmetric.SM4;

/** Encrypts a text with SM4 (CBC, PKCS#7, a generated IV) and decrypts it back. Arguments: key as 32 hex digits, text. */
public class SM4Example {

	public static void main(String[] args) throws Exception {
		byte[] key = HexFormat.of().parseHex(args[0]);
		byte[] text = args[1].getBytes(StandardCharsets.UTF_8);

		SM4 sm4 = new SM4();
		// Mode 1 is Cipher.ENCRYPT_MODE; a null IV makes init generate one, which must be read
		// back to decrypt.
		sm4.init(1, key, null);
		byte[] enc = sm4.doFinal(text, 0, text.length);
		byte[] iv = sm4.getIVBytes();
		System.out.println("IV:         " + HexFormat.of().formatHex(iv));
		System.out.println("ciphertext: " + HexFormat.of().formatHex(enc));

		// Mode 2 decrypts, and CBC decryption needs the same IV as encryption.
		sm4.init(2, key, iv);
		System.out.println("text:       " + new String(sm4.doFinal(enc, 0, enc.length), StandardCharsets.UTF_8));
	}
}
