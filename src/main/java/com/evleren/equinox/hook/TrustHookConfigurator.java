package com.evleren.equinox.hook;

import org.eclipse.osgi.internal.hookregistry.HookConfigurator;
import org.eclipse.osgi.internal.hookregistry.HookRegistry;

// named in hookconfigurators.properties, so that Equinox adds the hook when it starts
public class TrustHookConfigurator implements HookConfigurator {

	@Override
	public void addHooks(HookRegistry hookRegistry) {
		hookRegistry.addClassLoaderHook(new TrustClassLoadingHook());
	}
}
