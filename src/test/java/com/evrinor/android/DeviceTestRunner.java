package com.evrinor.android;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the host, but creating the content providers the manifest declares before
 * Application.onCreate, as a device does (Firebase's init provider, lifecycle-process's
 * initializer). Robolectric has the switch but leaves it off. Each test is a new process start, so
 * WorkManager's process-wide instance is let go first (the app initializes it in onCreate).
 */
public class DeviceTestRunner extends RobolectricTestRunner {
    public DeviceTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Class<?> workManager = sandbox.getRobolectricClassLoader().loadClass("androidx.work.impl.WorkManagerImpl");
        workManager.getMethod("setDelegate", workManager).invoke(null, (Object) null);
        // As on a device: Retrofit then answers enqueue() callbacks on the main thread (it reads the VM
        // name), and the platform's "AndroidKeyStore" provider exists (EncryptionUtil needs it).
        System.setProperty("java.vm.name", "Dalvik");
        sandbox.getRobolectricClassLoader().loadClass("com.evrinor.host.AndroidKeyStoreStandIn").getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
