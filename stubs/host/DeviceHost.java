/* Host example: stands in for the Android TV / Fire tablet device. It runs the app under
 * Robolectric from the manifest's launcher activity and drives it from standard input:
 *   type ID TEXT | click ID (or a shown text, for rows without an id) | back | rotate | ok | quit
 * After each step it lets background work settle, starts the activities the app started, drops
 * finished ones and prints the top screen. Run with the argument "tablet" for a Fire tablet
 * (a camera activity is registered); a TV otherwise. */
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toasts = 0;
    private AlertDialog dialog;

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("device", args[0]);
        System.exit(JUnitCore.runClasses(DeviceHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if ("tablet".equals(System.getProperty("device"))) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        }
        ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN before
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        while (true) {
            settle();
            if (stack.isEmpty()) {
                System.out.println("== the app has closed its last screen");
                break;
            }
            print();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) break;
            System.out.println("> " + line);
            try {
                step(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (!stack.isEmpty()) top().pause().stop();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Each started intent is built from its explicit component into a new instance on top of
        // the stack. Launch modes and intent flags such as FLAG_ACTIVITY_CLEAR_TOP, which Android
        // applies, are not applied here.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private View find(String id) {
        Activity a = top().get();
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        View v = res == 0 ? null : a.findViewById(res);
        if (v == null) v = byText(a.getWindow().getDecorView(), id);
        if (v == null) throw new IllegalArgumentException("no view " + id);
        return v;
    }

    /** A shown row without an id (a region row) is found by its text: the clickable view holding it. */
    private static View byText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void step(String line) throws Exception {
        String[] p = line.split(" ", 3);
        switch (p[0]) {
            case "type": ((TextView) find(p[1])).setText(p.length > 2 ? p[2] : ""); break;
            // performClick is called directly, unlike a TV remote, whose centre key reaches the
            // focused view as a key event, so focus and key handlers play no part here.
            case "click": find(p[1]).performClick(); break;
            // The back key on a device arrives as a key event through dispatchKeyEvent and
            // onKeyDown before reaching onBackPressed; here onBackPressed is called directly, so
            // any key handlers the app overrides are skipped.
            case "back": top().get().onBackPressed(); break;
            case "ok": if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
            case "rotate":
                boolean land = top().get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                for (ActivityController<? extends Activity> c : stack) c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
                break;
            default: System.out.println("! commands: type ID TEXT, click ID, back, rotate, ok, quit");
        }
    }

    /** Idles the main looper while background work finishes, then follows the app's activity starts and finishes. */
    private void settle() throws Exception {
        for (int round = 0; round < 40; round++) {
            // Looper time advances 100 ms per round, 4 s per settle. While the host waits for
            // input, that time stands still, unlike a device, where delayed work keeps running in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) start(next);
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (!c.get().isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) c.pause().stop();
                c.destroy();
                stack.remove(i);
                if (wasTop && !stack.isEmpty()) top().restart().resume();
            }
        }
    }

    private void print() {
        Activity a = top().get();
        System.out.println("== " + a.getClass().getSimpleName());
        printViews(a.getWindow().getDecorView(), a);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog: " + shadowOf(latest).getTitle() + " / " + shadowOf(latest).getMessage() + " [ok]");
        }
    }

    private static String drawable(Activity a, Drawable d, String what) {
        int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        String name = res <= 0 ? "" : a.getResources().getResourceEntryName(res);
        return name.matches("bg_.*|connect_button_.*|appstart.*|flg\\d|key_.*") ? " (" + what.trim() + " " + name + ")" : "";
    }

    private void printViews(View v, Activity a) {
        if (!v.isShown() || (v.getWidth() > 0 && Math.abs(v.getTranslationX()) >= v.getWidth())) return; // hidden or slid away
        if (v.getId() != View.NO_ID && v.getId() > 0x7f000000 && !a.getResources().getResourceEntryName(v.getId()).matches("action_bar.*|design_.*|navigation_.*")) {
            StringBuilder s = new StringBuilder("  " + a.getResources().getResourceEntryName(v.getId()));
            if (v instanceof CompoundButton) s.append(" [").append(((CompoundButton) v).isChecked() ? "x" : " ").append("]");
            if (v instanceof TextView) s.append(": ").append(((TextView) v).getText());
            if (v instanceof WebView) s.append(": ").append(shadowOf((WebView) v).getLastLoadedUrl());
            if (v instanceof ImageView) s.append(drawable(a, ((ImageView) v).getDrawable(), " image "));
            s.append(drawable(a, v.getBackground(), " background "));
            if (v.getTag() instanceof String) s.append(" (tag ").append(v.getTag()).append(")");
            if (!v.isEnabled()) s.append(" (disabled)");
            System.out.println(s);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  - " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i), a);
        }
    }
}
