package com.dorderel.thedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dorderel.thedownloader.objects.DescargaContainer;
import com.dorderel.thedownloader.objects.DescargaDBAdapter;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the tests: a fresh app state, a local HTTP server, and Main started as the app starts
 * it, with the service bound as the system would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected TestServer server;
    protected FasterDownloadsService service;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics of the app outlive a test under Robolectric: start each test from none.
        FasterDownloadsService.adapter = null;
        DescargaDBAdapter.destroy();
        Main.setConfigShown(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DescargaContainer.reloadDescargas(app);
        server = new TestServer();
    }

    @After
    public void tearDownApp() throws Exception {
        waitForThreads();
        server.stop();
    }

    /** Waits until no thread of the app's download code is left running. */
    protected static void waitForThreads() throws Exception {
        final Thread self = Thread.currentThread();
        waitFor("the app's threads to end", 60000, () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(e -> e.getKey() != self && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.dorderel.thedownloader."))));
    }

    /** Binds the service as the system would; Main's bindService then gets it. */
    protected FasterDownloadsService bindService() {
        service = Robolectric.setupService(FasterDownloadsService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FasterDownloadsService.class), service.onBind(null));
        return service;
    }

    protected ActivityController<Main> startMain(Intent intent) {
        if (service == null)
            bindService();
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, intent).setup().visible();
        idle();
        return c;
    }

    protected ActivityController<Main> startMain() {
        return startMain(new Intent(app, Main.class));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    protected static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for: " + what);
            Thread.sleep(50);
        }
    }
}
