/*
 * Holds an SM4 IV for the JCE AlgorithmParameters API. It takes the IV either from an
 * IvParameterSpec or from raw bytes, and in both cases it needs exactly 16 bytes. It hands the IV
 * back as a new IvParameterSpec or as the same 16 bytes, with no wrapping in the encoded form.
 */
package com.tallevia.tsl.jce.symmetric;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;

/**
 * The parameters of SM4: its 16-byte IV, whose encoded form is the IV bytes themselves.
 */
public class SM4Parameters extends AlgorithmParametersSpi {

	private byte[] iv;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof IvParameterSpec) || (((IvParameterSpec)paramSpec).getIV().length != 16)) {
			throw new InvalidParameterSpecException("a 16-byte IvParameterSpec is needed");
		}
		// IvParameterSpec.getIV returns a copy, so later changes to the spec do not reach this IV.
		iv = ((IvParameterSpec)paramSpec).getIV();
	}

	protected void engineInit(byte[] params) throws IOException {
		if ((params == null) || (params.length != 16)) {
			throw new IOException("the IV must be 16 bytes");
		}
		iv = params.clone();
	}

	/**
	 * The format name is ignored, so every format means the raw 16 bytes.
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
		// Accepts IvParameterSpec and its supertypes, such as AlgorithmParameterSpec, and refuses
		// any other class.
		if (!paramSpec.isAssignableFrom(IvParameterSpec.class)) {
			throw new InvalidParameterSpecException("only IvParameterSpec is served");
		}
		return paramSpec.cast(new IvParameterSpec(iv));
	}

	protected byte[] engineGetEncoded() {
		return iv.clone();
	}

	protected byte[] engineGetEncoded(String format) {
		return engineGetEncoded();
	}

	protected String engineToString() {
		return "SM4 IV: " + HexFormat.of().formatHex(iv);
	}
}
