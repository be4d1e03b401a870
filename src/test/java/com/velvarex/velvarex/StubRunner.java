/*
 * Robolectric runner that leaves classes under org.apache.http. and stubserver. out of the
 * sandbox's instrumenting class loader, so the ordinary test class loader loads them instead.
 */
package com.velvarex.velvarex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to the httpclient jar (android-all's older copy
 * breaks https through DefaultHttpClient) and keeps the stub server outside the sandbox, so that one
 * server serves every test.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starting from the default configuration keeps Robolectric's usual exclusions. Classes
        // from excluded packages are shared by every sandbox, and so is their static state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
