package com.zallevel.statuser;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the host, with the whole of org.apache.http taken from httpclient 4.5: the
 * platform jar holds a part of its older connection classes, and its SSLSocketFactory would
 * stop every https request.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> test_class) throws InitializationError {
		super(test_class);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
