package com.cytetec.ragecomics;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for the app's tests and its start: org.apache.http comes whole from Apache
 * HttpClient (listed before android-all), not partly from android-all's few legacy classes, so
 * that DefaultHttpClient's https scheme works.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot makes this a package prefix. Those classes then load as ordinary
        // classpath classes, so the Apache HttpClient jar supplies all of them.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
