package com.tallevia.tsl.jce;

import java.security.Provider;

/**
 * The provider that SM4.getParameters looks up: it serves the SM4 IV as AlgorithmParameters.
 * Register it as any JCE provider: Security.addProvider(new TalleviaProvider()).
 */
public class TalleviaProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public TalleviaProvider() {
		super("TalleviaProvider", "0.1", "Tallevia SM4 parameters");
		// SM4Parameters is created by class name, so it must keep a public no-argument
		// constructor.
		put("AlgorithmParameters.AlgorithmParameters.SM4", "com.tallevia.tsl.jce.symmetric.SM4Parameters");
	}
}
