/*
 * Gates class loading in an Equinox framework on a jar signature check. A static initializer
 * decodes its configuration strings through Vkshw, loads a key store from the class path and keeps
 * one certificate from it; any failure there prints a message and exits the JVM. For a class whose
 * name contains the filter string, processClass verifies the containing jar against that
 * certificate with JarVerifier, remembers the jar's path, and then hands the class to the
 * superclass.
 */
package com.evleren.equinox.hook;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

import org.eclipse.osgi.internal.hookregistry.ClassLoaderHook;
import org.eclipse.osgi.internal.loader.classpath.ClasspathEntry;
import org.eclipse.osgi.internal.loader.classpath.ClasspathManager;
import org.eclipse.osgi.storage.bundlefile.BundleEntry;

public class TrustClassLoadingHook extends ClassLoaderHook {

	/**
	 * A one-element array so it can be passed directly to JarVerifier.verify; the static
	 * initializer fills it once.
	 */
	private static X509Certificate[] certificates = new X509Certificate[1];
	
	private static String keyStoreResource;
	private static String keyStorePassword;
	private static String certificateAlias;
	private static String classNameFilter;
	private static String initFailureMessage;
	private static String verifyFailurePrefix;
	private static String verifyFailureSuffix;

	static {
		try {
			keyStoreResource = new String(Vkshw.decode(""));		
			keyStorePassword = new String(Vkshw.decode(""));		
			certificateAlias = new String(Vkshw.decode(""));
			classNameFilter = new String(Vkshw.decode(""));
			initFailureMessage = new String(Vkshw.decode(""));
			verifyFailurePrefix = new String(Vkshw.decode(""));
			verifyFailureSuffix = new String(Vkshw.decode(""));

			KeyStore keyStore = loadKeyStore(keyStoreResource, keyStorePassword, TrustClassLoadingHook.class);
			java.security.cert.Certificate certificate = keyStore.getCertificate(certificateAlias);
			// getCertificate returns null for an unknown alias, and throwing here sends that case
			// to the exit path below.
			if (certificate == null) {
				throw new SecurityException();
			}
			certificates[0] = (X509Certificate)certificate;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(initFailureMessage);
			System.exit(1);
		}
	}

	/**
	 * Paths of jars that have already passed verification, so they are not reopened for later
	 * classes; the set is synchronized because classes may load on several threads.
	 */
	private Set<String> verifiedJars = Collections.synchronizedSet(new HashSet<>());

	@Override
	public byte[] processClass(final String name, final byte[] classbytes, final ClasspathEntry classpathEntry,
			final BundleEntry entry, final ClasspathManager manager) {

		if (name.contains(classNameFilter)) {

			try {
				// A base file not ending in .jar cannot be verified this way, so it is treated as
				// a failure.
				if (!classpathEntry.getBundleFile().getBaseFile().toString().endsWith(".jar")) {
					throw new SecurityException();
				}
				if (!verifiedJars.contains(classpathEntry.getBundleFile().getBaseFile().toString())) {
					JarFile jar = new JarFile(classpathEntry.getBundleFile().getBaseFile());
					JarVerifier.verify(jar, certificates);
					jar.close();
					// The path is recorded only after verify returns without throwing.
					verifiedJars.add(classpathEntry.getBundleFile().getBaseFile().toString());
				}
			} catch (Exception ex) {
				// Any failure, including the non-jar case, ends the process instead of letting the
				// class load.
				System.err.println(verifyFailurePrefix + 
						classpathEntry.getBundleFile().getBaseFile().toString() + 
						verifyFailureSuffix);
				System.exit(1);
			}
		}

		return super.processClass(name, classbytes, classpathEntry, entry, manager);
	}
	
	// loads the key store from a class path resource
	private static KeyStore loadKeyStore(String keyStoreFileName, String keyStorePassword, Class<?> clazz)
			throws Exception {

		InputStream is = null;
		KeyStore ks = null;
		try {
			is = clazz.getClassLoader().getResourceAsStream(keyStoreFileName);
			// getResourceAsStream returns null for a missing resource, and the explicit exception
			// puts the resource name in the message.
			if (is == null) {
				throw new Exception("Resource " + keyStoreFileName + " not found");
			}
			ks = KeyStore.getInstance("");
			ks.load(is, keyStorePassword.toCharArray());
		} finally {
			// The stream is closed whether load succeeds or throws.
			if (is != null)
				is.close();
		}
		return ks;
	}
}
