package com.mivorio.dev378700.app447192;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as Android would, for the tests and StartApp: one
 * instance per service class, each started intent handed to its onStartCommand, bindings answered
 * with the service's own binder, a service that stopped itself ended once nothing is bound to it,
 * and the media server stand-in on this machine.
 */
final class AppHost {
    private static MediaServer mediaServer;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> bindings = new ArrayList<>();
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
        bindings.add(intent);
        answer(intent);
    }

    private void answer(Intent intent) throws ClassNotFoundException {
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
                Class<?> serviceClass = Class.forName(next.getComponent().getClassName());
                // A new start makes a service that had stopped itself a started one again.
                ReflectionHelpers.setField(shadowOf(service(serviceClass.asSubclass(Service.class))), "selfStopped", false);
                lastStartIds.put(serviceClass, ++startId);
                services.get(serviceClass).withIntent(next).startCommand(0, startId);
                quietSince = System.currentTimeMillis();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            if (endStoppedServices()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /**
     * Destroys and forgets each service that stopped itself (with no id, or with the id of its
     * last start) and that no connection is bound to, as Android does; its binding is then
     * answered by a new instance. Returns whether one was ended.
     */
    private boolean endStoppedServices() throws ClassNotFoundException {
        boolean ended = false;
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
            ShadowService service = shadowOf(entry.getValue().get());
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStartIds.get(entry.getKey()))
                    && !isBound(entry.getKey())) {
                entry.getValue().destroy();
                i.remove();
                ended = true;
            }
        }
        for (Intent binding : bindings) {
            if (!services.containsKey(Class.forName(binding.getComponent().getClassName()))) {
                answer(binding);
            }
        }
        return ended;
    }

    private boolean isBound(Class<?> serviceClass) {
        ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Map<ServiceConnection, Object> connections = ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForServiceConnection");
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connections.containsKey(connection) && serviceClass.getName().equals(ReflectionHelpers.<ComponentName>getField(
                    connections.get(connection), "componentNameForBindService").getClassName())) {
                return true;
            }
        }
        return false;
    }
}
