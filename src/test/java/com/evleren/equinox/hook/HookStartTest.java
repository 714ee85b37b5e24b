/*
 * Starts Equinox in a child JVM with the compiled hook classes on its class path, then checks from
 * the captured log that the framework reached the hook through its configurator and exited with
 * status 1.
 */
package com.evleren.equinox.hook;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.Test;

public class HookStartTest {

	// the hook's settings stay hidden, so real Equinox stops at the hook's start
	@Test
	public void equinoxStartsHookThroughConfigurator() throws Exception {
		File log = new File("target/equinox.log");
		// Takes the framework jar's path from the already loaded EclipseStarter class, so the
		// child runs the same Equinox the test compiled against.
		String osgiJar = EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		Process equinox = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes" + File.pathSeparator + osgiJar, EclipseStarter.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		boolean exited = equinox.waitFor(60, TimeUnit.SECONDS);
		// Kills a child still running after 60 seconds; the && below then skips exitValue.
		equinox.destroyForcibly();
		String output = Files.readString(log.toPath());
		assertTrue(output, exited && equinox.exitValue() == 1);
		assertTrue(output, output.contains("TrustClassLoadingHook.<clinit>")
				&& output.contains("TrustHookConfigurator.addHooks"));
	}
}
