/*
 * Stand-in for the device that hosts the app: here the app runs under Robolectric. Run as the
 * README's start, it starts the stand-in server, launches the app from its launcher activity as a
 * home screen does and prints the screen it reaches. Its helpers do the system's part of the same
 * for the tests: start the activities the app asks for and run the main thread's queued work.
 */
package apphost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static Activity top;

    @Test
    public void start() throws Exception {
        StubServer.start();
        launch();
        runFor(3000);
        System.out.println("==== screen: " + top.getClass().getSimpleName() + " ====\n" + texts(top));
    }

    /**
     * Starts the app's launcher activity.
     */
    public static Activity launch() throws Exception {
        // As in a new process: no toast queued by an earlier run in this JVM is left waiting.
        SuperActivityToast.cancelAllSuperActivityToasts();
        SuperToast.cancelAllSuperToasts();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return start(intent.setClassName(app, info.activityInfo.name));
    }

    /**
     * Creates, starts and resumes the activity the intent names; it becomes the top one.
     */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        top = Robolectric.buildActivity(type, intent).setup().get();
        return top;
    }

    /**
     * Runs the main thread, its clock keeping pace with the real one, until done holds, at most
     * for the given time, starting each of the app's own activities that is asked for meanwhile.
     * Returns whether done held.
     */
    public static boolean runUntil(Callable<Boolean> done, long millis) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                continue;
            }
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static void runFor(long millis) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    public static Activity top() {
        return top;
    }

    /**
     * The texts the screen shows, one a line: each shown view's text, or its hint in brackets.
     */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                out.append(tv.getText()).append('\n');
            } else if (tv.getHint() != null) {
                out.append('[').append(tv.getHint()).append("]\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
