/*
 * Stands in for the phone: runs the app's MainActivity in the Robolectric sandbox and takes one
 * command per stdin line: screen | type <field> = <text> | click <text> | pick <item> | wait <s>
 * | shot <file.png> | quit. Views are found by their text or hint. The app's files and external
 * files folders are links to one kept folder, stubs/host/target/app-data, so they last from start to start.
 */
package welt.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screen {
    private Activity activity;

    @Test
    public void run() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName("com.minetor.installer.MainActivity");
        File data = new File("stubs/host/target/app-data");
        keep(RuntimeEnvironment.getApplication().getFilesDir(), new File(data, "files"));
        keep(RuntimeEnvironment.getApplication().getExternalFilesDir(null), new File(data, "external"));
        activity = Robolectric.buildActivity(main).setup().get();
        idle(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        System.out.println("ready");
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            try {
                switch (words[0]) {
                    case "screen": for (View view : views()) System.out.println(describe(view)); break;
                    case "type": {
                        String[] parts = rest.split(" = ", 2);
                        ((EditText) find(parts[0], EditText.class)).setText(parts.length > 1 ? parts[1] : "");
                        break;
                    }
                    case "click": find(rest, View.class).performClick(); break;
                    case "pick": pick(rest); break;
                    case "wait": idle(Double.parseDouble(rest)); break;
                    case "shot": shot(rest); break;
                    case "quit": System.exit(0); break;
                    case "": break;
                    default: System.out.println("unknown command: " + words[0]);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            idle(0.2);
            System.out.println("ok");
        }
        System.exit(0);
    }

    /** Puts a link to the kept folder in place of the app's new, empty one, as a phone keeps its app's files. */
    private static void keep(File folder, File kept) throws Exception {
        if (!kept.isDirectory() && !kept.mkdirs()) throw new IllegalStateException("cannot create " + kept);
        folder.delete();
        Files.createSymbolicLink(folder.toPath(), kept.getAbsoluteFile().toPath());
    }

    /** Runs the main looper for the given seconds of wall time. */
    private static void idle(double seconds) throws InterruptedException {
        // Unlike a phone's main looper, which runs by itself, Robolectric's paused main looper
        // runs posted work and UI updates only when idle() is called, so every command ends with
        // an idle.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.nanoTime() < end);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Every shown leaf view and list, top to bottom. */
    private List<View> views() {
        List<View> result = new ArrayList<>();
        collect(root(), result);
        result.sort(java.util.Comparator.comparingInt(view -> {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            return at[1];
        }));
        return result;
    }

    private static void collect(View view, List<View> result) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), result);
        } else {
            result.add(view);
        }
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && ((TextView) view).getHint() != null) return ((TextView) view).getHint().toString();
            return text.toString();
        }
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) return ((Spinner) view).getSelectedItem().toString();
        return "";
    }

    private static String describe(View view) {
        StringBuilder line = new StringBuilder("[" + view.getClass().getSimpleName());
        if (!view.isEnabled()) line.append(", disabled");
        if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? ", checked" : ", unchecked");
        if (view instanceof TextView && ((TextView) view).getError() != null) line.append(", error: ").append(((TextView) view).getError());
        return line.append("] ").append(text(view).replace("\n", "\n    ")).toString();
    }

    /**
     * Among clickable views (buttons, check boxes, lists) first, then among the others: the first
     * view whose whole text is text, else the first that contains it.
     */
    private View find(String text, Class<?> type) {
        List<View> views = views();
        for (int pass = 0; pass < 4; pass++) {
            for (View view : views) {
                if (type.isInstance(view) && view.isClickable() == pass < 2
                        && (pass % 2 == 0 ? text(view).equals(text) : text(view).contains(text))) return view;
            }
        }
        throw new IllegalArgumentException("no view: " + text);
    }

    /** Selects the first list or spinner item whose text contains item. */
    private void pick(String item) {
        for (View view : views()) {
            if (!(view instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).contains(item)) {
                    if (list instanceof Spinner) list.setSelection(i);
                    else list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no item: " + item);
    }

    private void shot(String path) throws Exception {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
