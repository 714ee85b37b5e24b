/*
 * Runs JarVerifier.verify on prepared jars in src/test/resources against a one-element trust list
 * read from trusted.cer, where returning means accepted and SecurityException means refused.
 */
package com.evleren.equinox.hook;

import static org.junit.Assert.assertThrows;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

import org.junit.Test;

public class JarVerifierTest {

	private static void verify(String jarName) throws Exception {
		try (FileInputStream cer = new FileInputStream("src/test/resources/trusted.cer");
				JarFile jar = new JarFile("src/test/resources/" + jarName)) {
			X509Certificate trusted = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cer);
			JarVerifier.verify(jar, new X509Certificate[] { trusted });
		}
	}

	@Test
	public void acceptsJarSignedWithTrustedKey() throws Exception {
		verify("trusted.jar");
	}

	// signed with another key, changed after signing, and an unsigned META-INF entry added after signing
	@Test
	public void refusesJarNotWhollySignedWithTrustedKey() {
		// Each jar fails through its own path: a signer outside the trust list, a digest mismatch
		// while reading, or null code signers.
		for (String jarName : new String[] { "other.jar", "changed.jar", "added.jar" }) {
			assertThrows(jarName, SecurityException.class, () -> verify(jarName));
		}
	}
}
