/*
 * Wraps a held SM4Impl engine in methods shaped like a Cipher SPI: setters for mode and padding,
 * three init overloads, and update and doFinal over arrays and ByteBuffers. Every init overload
 * reaches the AlgorithmParameterSpec form, which resets the engine, stores the direction and key
 * bytes, then sets or generates a 16-byte IV. Update and doFinal copy the input slice and pass it
 * to the engine's CBC or ECB routine, chosen by the engine's cipher mode string at call time. The
 * cipher mode should be chosen before init, since init reads it when no IV is supplied.
 */
package com.tallevia.tsl.jce.symmetric;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SM4 {

	/**
	 * Holds the key, IV, modes and padding flag; every stateful call here goes through it.
	 */
	private SM4Impl impl;

	public SM4 () {
		impl = new SM4Impl();
	}

	protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null) {
			throw new NoSuchAlgorithmException("CIPHER mode is null");
		}

		// Only ECB and CBC pass, with case ignored, so "cbc" is accepted and stored upper-cased as
		// "CBC".
		if ((!"ECB".equalsIgnoreCase(mode.toUpperCase()))
				&& (!"CBC".equalsIgnoreCase(mode.toUpperCase()))) {
			throw new NoSuchAlgorithmException("CIPHER mode is wrong");
		}

		// Any exception from the engine is discarded, so this method throws only for a null or
		// unknown mode name.
		try {
			impl.setCipherMode(mode.toUpperCase());
		} catch (Exception e) {
		}
	}

	protected final void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Null is accepted as well as PKCS7PADDING in any case, and both store PKCS7PADDING; any
		// other name is rejected.
		if ((padding != null) &&
				(!padding.toUpperCase().equalsIgnoreCase("PKCS7PADDING"))) {
			throw new NoSuchPaddingException("padding config is wrong");
		}
		try {
			impl.setPadding("PKCS7PADDING");
		} catch (Exception e) {
		}
	}

	protected final int engineGetBlockSize() {
		return 128;
	}

	/**
	 * With padding on, the size rounds up to the next block and adds a whole block when already
	 * aligned: 16 gives 32, 20 gives 32. Without padding, aligned lengths stay the same (16 gives
	 * 16) and others round up (20 gives 32).
	 */
	protected final int engineGetOutputSize(int inputLen) {
		if (impl.getPaddingOrNot() == true) {
			return inputLen - inputLen % 16 + 16;
		}
		if (inputLen % 16 == 0) {
			return inputLen;
		}
		return inputLen - inputLen % 16 + 16;
	}

	protected final byte[] engineGetIV() {
		return impl.getIVBytes();
	}

	/**
	 * Requests a parameters object from the named provider and seeds it with the raw IV bytes; a
	 * lookup or encoding failure yields null.
	 */
	protected final AlgorithmParameters engineGetParameters() {
		AlgorithmParameters params = null;
		try {
			params = AlgorithmParameters.getInstance("AlgorithmParameters.SM4", "TalleviaProvider");
			params.init(impl.getIVBytes());
			return params;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (NoSuchProviderException e) {
			return null;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Passes a null spec, so encryption or ECB decryption gets a random IV; parameter errors are
	 * rethrown as InvalidKeyException with the same message.
	 */
	protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Reset runs before any validation, so it still happens when the checks below throw.
		impl.reset();

		if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE)) {
			throw new InvalidKeyException("opmode is wrong");
		}

		impl.setMode(opmode);
		// The key must have encoded bytes and report the algorithm name exactly "SM4", compared
		// case-sensitively.
		if ((key == null) || (key.getEncoded() == null) || (!"SM4".equals(key.getAlgorithm()))) {
			throw new InvalidKeyException("key is null");
		}
		impl.setKeyBytes(key.getEncoded());

		// An explicit spec must be an IvParameterSpec of exactly 16 bytes. Without one, CBC
		// decryption is refused because it needs the IV used to encrypt, while encryption and ECB
		// get a random IV.
		if (params != null) {
			if (!(params instanceof IvParameterSpec)) {
				throw new InvalidAlgorithmParameterException("IV parameter is null or wrong");
			}

			byte[] iv = ((IvParameterSpec)params).getIV();
			if ((iv == null) || (iv.length != 16)) {
				throw new InvalidAlgorithmParameterException("IV parameter is null or wrong");
			}
			impl.setIVBytes(iv);
		} else if ((opmode == Cipher.DECRYPT_MODE) && impl.getCipherMode().equalsIgnoreCase("CBC")) {
			throw new InvalidAlgorithmParameterException("IV parameter is null or wrong");
		} else {
			// no IV supplied: generate a random one
			SecureRandom ran = null;
			// The caller's random source is used when given, otherwise a new SecureRandom.
			if (random != null) {
				ran = random;
			} else {
				ran = new SecureRandom();
			}
			byte[] iv = new byte[16];
			ran.nextBytes(iv);
			impl.setIVBytes(iv);
		}
	}

	protected final void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Extracts an IvParameterSpec and reuses the spec overload; a failed conversion becomes an
		// InvalidAlgorithmParameterException with no message.
		if (params != null) {
			try {
				IvParameterSpec ivSpec = params.getParameterSpec(IvParameterSpec.class);
				engineInit(opmode, key, ivSpec, random);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException();
			}
		} else {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
	}

	protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Returns null instead of throwing on empty input or bad bounds. The offset test also
		// rejects inputOffset equal to input.length, so a zero-length slice at the end returns
		// null.
		if ((input == null) || (input.length == 0)) {
			return null;
		}
		if ((inputOffset < 0) || (inputOffset >= input.length) || (inputLen < 0) || (inputLen > input.length) || (inputOffset + inputLen > input.length))
		{
			return null;
		}
		byte[] temp = new byte[inputLen];
		System.arraycopy(input, inputOffset, temp, 0, inputLen);
		// The mode string is read on each call, so changing the cipher mode between updates
		// switches the routine used.
		if (impl.getCipherMode().equalsIgnoreCase("CBC")) {
			return impl.update_cbc(temp);
		}
		return impl.update_ecb(temp);
	}

	protected final int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		if ((input == null) || (input.length == 0)) {
			return 0;
		}
		// Unlike the form that returns an array, bad bounds here throw ShortBufferException.
		if ((inputOffset < 0) || (inputOffset >= input.length) || (inputLen < 0) || (inputLen > input.length) || (inputOffset + inputLen > input.length))
		{
			throw new ShortBufferException("inputOffset or inputLen is wrong");
		}
		byte[] temp = new byte[inputLen];
		System.arraycopy(input, inputOffset, temp, 0, inputLen);
		byte[] out = null;
		if (impl.getCipherMode().equalsIgnoreCase("CBC")) {
			out = impl.update_cbc(temp);
		} else {
			out = impl.update_ecb(temp);
		}
		// Output space is checked only after the engine has run. For example, a 32-byte result at
		// offset 8 needs an output array of at least 40 bytes.
		if ((out.length+outputOffset) > output.length) {
			throw new ShortBufferException();
		}
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}

	protected final int engineUpdate(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
		// An input with zero capacity returns 0. Otherwise every remaining byte is read, which
		// moves the input position to its limit, and the result is written at the output position.
		if ((input == null) || (input.capacity() == 0)) {
			return 0;
		}
		if (output == null) {
			throw new ShortBufferException("output is null");
		}
		byte[] temp = new byte[input.remaining()];
		input.get(temp);
		byte[] out = null;
		if (impl.getCipherMode().equalsIgnoreCase("CBC")) {
			out = impl.update_cbc(temp);
		} else {
			out = impl.update_ecb(temp);
		}
		if (out.length > output.remaining()) {
			throw new ShortBufferException();
		}
		output.put(out);
		return out.length;
	}

	protected final byte[] engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		// A null buffer passes these checks and is treated as inputLen zero-valued bytes, so null
		// with length 0 finishes on an empty slice.
		if ((inputOffset < 0) || ((inputBuffer != null) && (inputOffset >= inputBuffer.length)) || (inputLen < 0) || ((inputBuffer != null) && (inputLen > inputBuffer.length)) || ((inputBuffer != null) && (inputOffset + inputLen > inputBuffer.length)))
		{
			throw new IllegalBlockSizeException("inputOffset or inputLen is wrong!");
		}
		byte[] temp = new byte[inputLen];
		if (inputBuffer != null) {
			System.arraycopy(inputBuffer, inputOffset, temp, 0, inputLen);
		}
		if (impl.getCipherMode().equalsIgnoreCase("CBC")) {
			return impl.doFinal_cbc(temp);
		}
		return impl.doFinal_ecb(temp);
	}

	protected final int engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		if ((inputOffset < 0) || ((inputBuffer != null) && (inputOffset >= inputBuffer.length)) || (inputLen < 0) || ((inputBuffer != null) && (inputLen > inputBuffer.length)) || ((inputBuffer != null) && (inputOffset + inputLen > inputBuffer.length)))
		{
			throw new IllegalBlockSizeException("inputOffset or inputLen is wrong!");
		}
		// Output must be non-null and outputOffset must fall inside it; the exact space check
		// comes after the engine produces its result.
		if ((outputBuffer == null) || ((outputBuffer != null) && (outputBuffer.length <= outputOffset))) {
			throw new IllegalBlockSizeException("output is null or outputOffset is wrong!");
		}
		byte[] temp = new byte[inputLen];
		if (inputBuffer != null) {
			System.arraycopy(inputBuffer, inputOffset, temp, 0, inputLen);
		}
		byte[] out = null;
		if (impl.getCipherMode().equalsIgnoreCase("CBC")) {
			out = impl.doFinal_cbc(temp);
		} else {
			out = impl.doFinal_ecb(temp);
		}
		// The result fits when outputOffset plus its length is at most the array length; 16 bytes
		// at offset 16 need 32.
		if (out.length + outputOffset > outputBuffer.length) {
			throw new ShortBufferException();
		}
		System.arraycopy(out, 0, outputBuffer, outputOffset, out.length);
		return out.length;
	}

	protected final int engineDoFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// Unlike engineUpdate, an input with zero capacity throws here instead of returning 0.
		if ((input == null) || (input.capacity() == 0)) {
			throw new ShortBufferException("input is null or its length is 0");
		}
		if (output == null) {
			throw new ShortBufferException("output is null");
		}
		byte[] temp = new byte[input.remaining()];
		input.get(temp);
		byte[] out = null;
		if (impl.getCipherMode().equalsIgnoreCase("CBC")) {
			out = impl.doFinal_cbc(temp);
		} else {
			out = impl.doFinal_ecb(temp);
		}
		if (out.length > output.remaining()) {
			throw new ShortBufferException();
		}
		output.put(out);
		return out.length;
	}

	/**
	 * The array-returning doFinal is public, while the buffer and parameter forms stay protected;
	 * all of them forward to the engine* methods.
	 */
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return engineDoFinal(input, inputOffset, inputLen);
	}

	protected int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int doFinal(ByteBuffer input, ByteBuffer output) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return engineDoFinal(input, output);
	}

	public int getBlockSize() {
		return engineGetBlockSize();
	}

	public byte[] getIV() {
		return engineGetIV();
	}

	public int getOutputSize(int inputLen) {
		return engineGetOutputSize(inputLen);
	}

	protected AlgorithmParameters getParameters() {
		return engineGetParameters();
	}

	protected void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, params, random);
	}

	protected void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, params, random);
	}

	protected void init(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	public void init(int opmode, byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Only the first 16 bytes of key and iv are used, and longer arrays are accepted with
		// their tail ignored: a 32-byte key keeps bytes 0 to 15. A null iv leads to a random IV
		// unless CBC decryption is requested, which throws.
		if ((key == null) || (key.length < 16))
		{
			throw new InvalidKeyException("wrong key");
		}
		if ((iv != null) && (iv.length < 16))
		{
			throw new InvalidAlgorithmParameterException("iv is wrong(less than 16 bytes)");
		}
		SecretKeySpec keySpec = new SecretKeySpec(key, 0, 16, "SM4");
		IvParameterSpec ivSpec = null;
		if (iv != null) {
			ivSpec = new IvParameterSpec(iv, 0, 16);
		}
		engineInit(opmode, keySpec, ivSpec, null);
	}

	/**
	 * These accessors go straight to the engine and skip the checks done in engineInit.
	 */
	public void setKeyBytes(byte[] input) throws InvalidKeyException {
		impl.setKeyBytes(input);
	}

	public byte[] getKeyBytes() {
		return impl.getKeyBytes();
	}

	public void setIVBytes(byte[] input) throws InvalidAlgorithmParameterException {
		impl.setIVBytes(input);
	}

	public byte[] getIVBytes() {
		return impl.getIVBytes();
	}

	public void setPaddingOrNot(boolean isPadding) {
		impl.setPaddingOrNot(isPadding);
	}

	public boolean getPaddingOrNot() {
		return impl.getPaddingOrNot();
	}

	public void setPadding(String padding) throws InvalidAlgorithmParameterException  {
		impl.setPadding(padding);
	}

	public String getPadding() {
		return impl.getPadding();
	}

	public void setMode(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException {
		impl.setMode(mode);
	}

	public int getMode() {
		return impl.getMode();
	}

	public void setCipherMode(String cipherMode) throws InvalidAlgorithmParameterException {
		impl.setCipherMode(cipherMode);
	}

	public String getCipherMode() {
		return impl.getCipherMode();
	}

	public byte[] update(byte[] input, int inputOffset, int inputLen) {
		return engineUpdate(input, inputOffset, inputLen);
	}

	protected int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int update(ByteBuffer input, ByteBuffer output) throws ShortBufferException {
		return engineUpdate(input, output);
	}

	public double getVersion() {
		return 0.1;
	}
}
