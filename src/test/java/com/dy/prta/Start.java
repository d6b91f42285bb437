package com.dy.prta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The README's start command: the stand-in server, then the app from its launcher, followed to the
 * screen it settles on; prints that screen and writes a PNG. Optional: -Dstart.version=N publishes
 * version N first; -Dstart.do="step;step" acts after each settle: tap:TEXT, tap:@id, tap:#drawable,
 * type:@id=TEXT, restart (a later run of the launcher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final List<Activity> stack = new ArrayList<>();
    static final List<String> opened = new ArrayList<>();
    static final List<ServiceController<?>> services = new ArrayList<>();

    @Test
    public void run() throws Exception {
        StandInServer.start();
        String v = System.getProperty("start.version");
        if (v != null) {
            publish(Integer.parseInt(v));
        }
        launch();
        for (String step : System.getProperty("start.do", "").split(";")) {
            if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                ((EditText) find(kv[0])).setText(kv[1]);
            } else if (step.startsWith("tap:")) {
                tap(step.substring(4));
                settle();
            } else if (step.equals("restart")) {
                launch();
            }
        }
        for (String o : opened) System.out.println("opened: " + o);
        if (stack.isEmpty()) {
            System.out.println("screen: none, the app finished");
            return;
        }
        View screen = screen();
        System.out.println("screen: " + top().getClass().getName());
        for (TextView t : texts(screen)) System.out.println("  " + t.getText());
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        String png = System.getProperty("start.png", "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /** Publishes a release with this version code on the stand-in server. */
    static void publish(int code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + Integer.getInteger("standin.port", 18080) + "/dl/prta/update.json").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("versionCode=" + code + "&versionName=" + code + ".0").getBytes(StandardCharsets.UTF_8));
        c.getInputStream().close();
    }

    /** Starts the launcher activity, as a tap on the app's icon does, and follows it. */
    static void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stack.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get());
        settle();
    }

    /**
     * Runs the app until nothing new starts for 3 s: started activities are created and shown,
     * started services run, finished activities leave the stack, the screen is drawn; other intents
     * are recorded.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) {
                ServiceController<?> sc = Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), s).create().startCommand(0, 1);
                services.add(sc);
                // a later bindService reaches the running service
                shadowOf(app).setComponentNameAndServiceForBindService(s.getComponent(), sc.get().onBind(s));
                quiet = System.currentTimeMillis();
            }
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) {
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                    stack.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get());
                } else {
                    opened.add(i.getAction() + " " + (i.getData() != null ? i.getData() : i.getCategories()));
                }
                quiet = System.currentTimeMillis();
            }
            if (stack.removeIf(Activity::isFinishing)) {
                quiet = System.currentTimeMillis();
            }
            if (!stack.isEmpty() && screen().getWidth() > 0) {
                // a frame: views that animate by scrolling (the drawer) move as they are drawn
                screen().draw(new Canvas(Bitmap.createBitmap(screen().getWidth(), screen().getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Clicks a view found by {@link #find(String)}, or its first clickable parent. */
    static void tap(String what) throws Exception {
        View t = find(what);
        while (!t.isClickable()) {
            if (t.getParent() instanceof AdapterView) {
                AdapterView<?> l = (AdapterView<?>) t.getParent();
                int at = l.getPositionForView(t);
                l.performItemClick(t, at, l.getItemIdAtPosition(at));
                return;
            }
            t = (View) t.getParent();
        }
        t.performClick();
    }

    static Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** The showing dialog's window, or the top activity's. */
    static View screen() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() ? d.getWindow() : top().getWindow()).getDecorView();
    }

    static List<TextView> texts(View v) {
        List<TextView> l = new ArrayList<>();
        if (!v.isShown()) return l;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) l.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return l;
    }

    /** A shown view of the screen by its text, @id name or #background drawable name. */
    static View find(String what) throws Exception {
        View v = find(screen(), what);
        if (v == null) throw new AssertionError("not on the screen: " + what);
        return v;
    }

    static String entry(View v, int id) {
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static View find(View v, String what) throws Exception {
        if (!v.isShown()) return null;
        String name = null;
        if (what.startsWith("@")) {
            name = "@" + entry(v, v.getId());
        } else if (what.startsWith("#")) {
            Field f = View.class.getDeclaredField("mBackgroundResource");
            f.setAccessible(true);
            name = "#" + entry(v, f.getInt(v));
        } else if (v instanceof TextView) {
            name = ((TextView) v).getText().toString();
        }
        if (what.equals(name)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), what);
            if (r != null) return r;
        }
        return null;
    }
}
