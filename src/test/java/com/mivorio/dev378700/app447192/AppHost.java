package com.mivorio.dev378700.app447192;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as Android would, for the tests and StartApp: one
 * instance per service class, each started intent handed to its onStartCommand, bindings answered
 * with the service's own binder, and the media server stand-in on this machine.
 */
final class AppHost {
    private static MediaServer mediaServer;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    static synchronized void startMediaServer() throws IOException {
        if (mediaServer == null) {
            mediaServer = MediaServer.start(MediaServer.configuredPort(), new File("stubs/media"));
        }
    }

    /** The media server stand-in, for a test that adds a path of its own. */
    static MediaServer mediaServer() {
        return mediaServer;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Answers a bindService with this intent (action and component count) by the service's binder. */
    void bind(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Hands the started intents to their services and lets the services' threads and the main
     * looper run, until nothing has happened for a while (ten seconds at most).
     */
    void run() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
                services.get(Class.forName(next.getComponent().getClassName()))
                        .withIntent(next).startCommand(0, ++startId);
                quietSince = System.currentTimeMillis();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }
}
