package com.cyvato.school.tcpa;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. A target-22 app gets the whole org.apache.http library from the
 * device, so it is taken from the app's class path (httpclient), not from android-all's remnant;
 * the stand-in server runs outside the sandbox. Each test runs in a fresh sandbox, as in a new app
 * process, so that no static state of the app's carries over from another test.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("standin")
				.doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
	}
}
