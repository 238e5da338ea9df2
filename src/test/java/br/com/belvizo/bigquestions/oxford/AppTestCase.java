package br.com.belvizo.bigquestions.oxford;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import br.com.belvizo.bigquestions.oxford.activities.MainActivity;
import br.com.belvizo.bigquestions.oxford.activities.SplashActivity;

/**
 * The host's part for the tests: media that plays, the billing stand-in bound, and the app started
 * from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200, 0);
            // Robolectric's own end event restarts a looping player and then schedules its next
            // event a second time, so the events double every loop (the looping background music
            // hangs the tests within seconds). This one stops first, which drops the extra event.
            info.events.clear();
            info.scheduleEventAtOffset(200, (player, shadow) -> {
                shadow.doStop();
                if (player.isLooping()) {
                    shadow.setCurrentPosition(0);
                    shadow.doStart();
                } else {
                    shadow.invokeCompletionListener();
                }
            });
            return info;
        });
        bindBilling(new PlayBillingStandIn());
    }

    /** Registers the service that MainActivity's billing binding reaches. */
    protected static void bindBilling(IInAppBillingService.Stub service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                service);
    }

    /** Starts the launcher activity and the MainActivity it opens. */
    protected MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    /** Lets the app's posted work and timers run for the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drags the wheel clockwise by the angle (negative: anticlockwise) around its centre. */
    protected static void drag(View wheel, float angle) {
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = Math.min(cx, cy) / 2;
        long t = SystemClock.uptimeMillis();
        int steps = Math.max(1, (int) Math.ceil(Math.abs(angle) / 10));
        for (int i = 0; i <= steps + 1; i++) {
            double a = Math.toRadians(-90 + angle * Math.min(i, steps) / steps);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action,
                    (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), 0));
        }
        idle(100);
    }

    /** Reads a field of the app's own that no accessor shows. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of the app's own, e.g. to drop a singleton between tests. */
    protected static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }
}
