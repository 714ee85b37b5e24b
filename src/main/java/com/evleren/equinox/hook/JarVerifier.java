package com.evleren.equinox.hook;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

// checks that every entry of a jar is intact and signed by one of the trusted certificates
class JarVerifier {

	private static final Pattern SIGNATURE_FILE = Pattern.compile("META-INF/(MANIFEST\\.MF|SIG-[^/]*|[^/]*\\.(SF|RSA|DSA|EC))",
			Pattern.CASE_INSENSITIVE);

	static void verify(JarFile jar, X509Certificate[] certificates) throws Exception {
		List<X509Certificate> trusted = Arrays.asList(certificates);
		for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			if (entry.isDirectory() || SIGNATURE_FILE.matcher(entry.getName()).matches()) {
				continue;
			}
			// reading to the end makes the JarFile check the entry's digest
			try (InputStream is = jar.getInputStream(entry)) {
				is.readAllBytes();
			}
			CodeSigner[] signers = entry.getCodeSigners();
			if (signers == null || Arrays.stream(signers)
					.noneMatch(signer -> signer.getSignerCertPath().getCertificates().stream().anyMatch(trusted::contains))) {
				throw new SecurityException("Entry " + entry.getName() + " is not signed by a trusted certificate");
			}
		}
	}
}
