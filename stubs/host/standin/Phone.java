/*
 * The phone's stand-in: the device's share of running the app under Robolectric, which has no
 * phone. It starts activities and services as the system would, answers binds to the app's own
 * services, gives Robolectric's media player a decoder for the app's sounds, plays the GL
 * thread's part for the game's view, and prints what a screen shows. PhoneStart (the README's
 * start command) and the tests use it; it does nothing of the app's own work.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Phone {
    private static int sStartId = 0;
    private static final Map<String, ServiceController<? extends Service>> sRunning =
            new HashMap<String, ServiceController<? extends Service>>();

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone's setting: an Android id, mounted storage, a mobile network, and a decoder for the app's sounds. */
    public static void setUp() {
        sRunning.clear();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d2c3b4e5f6a7b");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkOperatorName("Stand-in Mobile");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Creates the activity, runs the services that its creation started, and brings it to the front. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        runStartedServices();
        controller.start().postCreate(null).resume().postResume().visible().topActivityResumed(true);
        idle();
        return controller;
    }

    /**
     * Starts each of its own services that the app asked for, as the system would, and answers
     * binds to it with its binder. Robolectric lists binds among the starts: an intent with
     * neither action nor extras that names a service is taken for a bind, which creates the
     * service if it is not running but does not start it.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                continue; // another app's service
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = sRunning.get(name);
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(cls, intent).create();
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls),
                            intent.getComponent(), service.get().onBind(intent));
                    sRunning.put(name, service);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (intent.getAction() != null || intent.getExtras() != null) {
                service.withIntent(intent).startCommand(0, ++sStartId);
            }
        }
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread and the services the app starts until the condition holds (at most 10 s). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets the main thread, the services the app starts and their background work run for a while. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            idle();
            runStartedServices();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The renderer that the view's GL thread calls (Robolectric gives that thread no surface). */
    public static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        try {
            java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The GL thread's part: a new surface of the given size. */
    public static void surface(GLSurfaceView view, int width, int height) {
        renderer(view).onSurfaceCreated(null, null);
        renderer(view).onSurfaceChanged(null, width, height);
    }

    /** The GL thread's part: frames. */
    public static void frames(GLSurfaceView view, int count) {
        for (int i = 0; i < count; i++) {
            renderer(view).onDrawFrame(null);
        }
        idle();
    }

    /** What the screen shows: the activity's views, and its dialog when one is up. */
    public static String describe(Activity activity, Dialog dialog) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ", text);
        if (dialog != null && dialog.isShowing()) {
            text.append("  dialog:\n");
            describe(dialog.getWindow().getDecorView(), "    ", text);
        }
        return text.toString();
    }

    private static void describe(View view, String indent, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(view.getClass().getSimpleName());
        if (idName(view) != null) {
            line.append(" #").append(idName(view));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" showing ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        boolean shown = !(view instanceof ViewGroup) || view instanceof WebView
                || line.indexOf("#") >= 0 || line.indexOf("\"") >= 0;
        if (shown) {
            text.append(indent).append(line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), shown ? indent + "  " : indent, text);
            }
        }
    }

    /** The name of the view's id, or null. */
    public static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null; // an id without a name
        }
    }

    /** The first view of the tree that is wanted, or null. */
    public static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the tree of that type, or null. */
    public static <T> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }
}
