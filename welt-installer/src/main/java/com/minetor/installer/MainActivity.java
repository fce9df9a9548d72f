/*
 * The app's start. It opens the session's journal and the startup update check, and builds its
 * screen in code: the status line, the head-unit address with the network scan, the component
 * check and the install with its choices, progress and log, the return to a session's backup,
 * the experimental patch, the root console and the share buttons. Long work runs on one background executor and its results are posted to the UI thread.
 */
package com.minetor.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final String AUTHORITY = "com.minetor.installer.share";
    /** Turns on ADB over TCP on port 5555 when the unit runs it from a USB stick. */
    static final String AUTORUN = "#!/system/bin/sh\nsetprop service.adb.tcp.port 5555\nstop adbd\nstart adbd\n";

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final UpdateOfferState offers = new UpdateOfferState();
    private DurableJournal journal;
    private StartupUpdateCheck updateCheck;
    private LinearLayout screen, found, components, copies;
    private TextView status, consoleOutput, installLog;
    private ProgressBar progress;
    private final Map<String, CheckBox> choices = new LinkedHashMap<>();
    private Spinner zones, patchKind;
    private CheckBox consent;
    private EditText address, command;
    private boolean busy, resumed, updating;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        status = text("");
        address = field("IP-адрес ГУ, например 192.168.1.50");
        button("Найти ГУ в сети", v -> scan());
        found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        screen.addView(found);
        button("Проверить компоненты ГУ", v -> check());
        components = new LinearLayout(this);
        components.setOrientation(LinearLayout.VERTICAL);
        screen.addView(components);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        screen.addView(progress);
        installLog = text("");
        button("Вернуть ГУ из резервной копии", v -> backups());
        copies = new LinearLayout(this);
        copies.setOrientation(LinearLayout.VERTICAL);
        screen.addView(copies);
        patchKind = new Spinner(this);
        patchKind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[] {"recovery", "bootmonitor"}));
        screen.addView(patchKind);
        button("Экспериментальный патч: копия и применение", v -> experimental("apply"));
        button("Экспериментальный патч: вернуть", v -> experimental("restore"));
        button("Экспериментальный патч: удалить копию с ГУ", v -> experimental("cleanup"));
        command = field("Команда root-консоли");
        button("Выполнить на ГУ", v -> console());
        consoleOutput = text("");
        button("Поделиться журналом сессии", v -> shareSession());
        button("Файлы автозапуска для USB", v -> shareAutorun());
        try {
            journal = new DurableJournal(this);
        } catch (IOException e) {
            status.setText(ExceptionLog.brief(e));
        }
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            updateCheck = new StartupUpdateCheck(version, (offer, text) -> {
                ui.post(() -> status.setText(text));
                if (offer != null) ui.post(() -> { if (offers.start()) download(offer); });
            });
            updateCheck.start();
        } catch (Exception e) {
            status.setText(ExceptionLog.brief(e));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        offerUpdate();
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (updateCheck != null) updateCheck.close();
        offers.close();
        background.shutdownNow();
        try {
            if (journal != null) journal.close();
        } catch (IOException ignored) { }
        super.onDestroy();
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        screen.addView(view);
        return view;
    }

    private EditText field(String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine(true);
        screen.addView(view);
        return view;
    }

    private Button button(String label, android.view.View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(click);
        screen.addView(view);
        return view;
    }

    interface Job { void run() throws Exception; }

    /** Shows the audit's and the install's messages and progress; failures also go to the journal. */
    private final class Screen implements Installer.Observer, ExceptionLog.Sink {
        @Override public void log(String message) { ui.post(() -> installLog.append(message + "\n")); }
        @Override public void progress(int done, int total, String label) {
            ui.post(() -> {
                progress.setMax(Math.max(total, 1));
                progress.setProgress(total == 0 ? 0 : done);
                status.setText(label);
            });
        }
        @Override public void failure(String text, Throwable ex) {
            if (journal != null) journal.failure(text, ex);
            log(text + ": " + ExceptionLog.brief(ex));
        }
    }

    private JSONObject manifest() throws Exception {
        try (InputStream in = getAssets().open("payload/manifest.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the component check and offers each component, the time zone and the options. */
    private void check() {
        String ip = address();
        if (ip == null) return;
        installLog.setText("");
        work("Проверка компонентов", () -> {
            InstallationAudit.Result result = InstallationAudit.check(this, ip, manifest(), new Screen());
            ui.post(() -> {
                components.removeAllViews();
                choices.clear();
                for (Map.Entry<String, InstallationAudit.State> item : result.states.entrySet()) {
                    choice(item.getKey(), Installer.stepName(item.getKey()) + "\n" + item.getValue().explanation).setEnabled(!item.getValue().unsupported);
                }
                zones = new Spinner(this);
                zones.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, result.timeZones));
                if (result.currentTimeZone != null) zones.setSelection(result.timeZones.indexOf(result.currentTimeZone));
                components.addView(zones);
                choice(InstallOptions.CLEAN, Installer.stepName(InstallOptions.CLEAN));
                choice(InstallOptions.SKIP_BACKUP, Installer.stepName(InstallOptions.SKIP_BACKUP));
                consent = new CheckBox(this);
                consent.setText("Отправить разработчику отчёт об установке и данные автомобиля");
                components.addView(consent);
                Button install = new Button(this);
                install.setText("Установить выбранное");
                install.setOnClickListener(v -> install());
                components.addView(install);
                status.setText(result.complete ? "Проверка завершена" : "Проверка не завершена");
            });
        });
    }

    /** Lists the phone's sessions that hold a backup, newest first; picking one returns the unit to it. */
    private void backups() {
        copies.removeAllViews();
        if (journal == null) return;
        File[] sessions = journal.directory().getParentFile().listFiles();
        Arrays.sort(sessions, Collections.reverseOrder());
        for (File session : sessions) {
            if (!new File(session, "backup.tar").isFile() || !new File(session, "restore.sh").isFile()) continue;
            try {
                JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(session, "session.json").toPath()), StandardCharsets.UTF_8));
                Button pick = new Button(this);
                pick.setText(session.getName() + "\n" + metadata.optString("remoteStagingPath"));
                pick.setOnClickListener(v -> restore(session));
                copies.addView(pick);
            } catch (Exception unreadable) {
                // Without a readable session.json the session holds no backup to return to.
            }
        }
        status.setText("Резервных копий на телефоне: " + copies.getChildCount());
    }

    private void restore(File session) {
        String ip = address();
        if (ip == null || busy) return;
        installLog.setText("");
        work("Возврат из резервной копии", () -> {
            String result = new Installer(this, journal, new Screen(), ip, null, "", false).restore(session);
            ui.post(() -> status.setText("Итог: " + result));
        });
    }

    /** Runs one action of the experimental patch of the chosen kind on the background executor. */
    private void experimental(String action) {
        String ip = address();
        if (ip == null || busy) return;
        String kind = patchKind.getSelectedItem().toString();
        installLog.setText("");
        work("Экспериментальный патч", () -> {
            String result = new Installer(this, journal, new Screen(), ip, null, "", false).experimental(kind, action);
            ui.post(() -> status.setText("Итог: " + result));
        });
    }

    private CheckBox choice(String id, String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        components.addView(box);
        choices.put(id, box);
        return box;
    }

    /** Confirms each warning of the chosen options, then runs the install on the background executor. */
    private void install() {
        String ip = address();
        if (ip == null || busy) return;
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (Map.Entry<String, CheckBox> item : choices.entrySet()) if (item.getValue().isChecked()) selected.add(item.getKey());
        InstallOptions options;
        try {
            options = new InstallOptions(selected);
        } catch (IOException e) {
            status.setText(e.getMessage());
            return;
        }
        List<String> warnings = new ArrayList<>();
        if (options.cleanDataLocalTmp) warnings.add(InstallOptions.cleanWarning());
        if (options.skipBackup) warnings.add(InstallOptions.noBackupWarning());
        String zone = zones.getSelectedItem() == null ? "" : zones.getSelectedItem().toString();
        confirm(warnings, () -> {
            installLog.setText("");
            work("Установка", () -> {
                String result = new Installer(this, journal, new Screen(), ip, options, zone, consent.isChecked()).run();
                ui.post(() -> status.setText("Итог: " + result.split("\n")[0]));
            });
        });
    }

    private void confirm(List<String> warnings, Runnable then) {
        if (warnings.isEmpty()) {
            then.run();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Внимание").setMessage(warnings.get(0))
                .setPositiveButton("Продолжить", (d, w) -> confirm(warnings.subList(1, warnings.size()), then))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Runs job on the background executor; a failure goes to the status line and the journal. */
    private void work(String operation, Job job) {
        busy = true;
        background.execute(() -> {
            try {
                job.run();
            } catch (Exception e) {
                if (journal != null) journal.failure(operation, e);
                ui.post(() -> status.setText(operation + ": " + ExceptionLog.brief(e)));
            } finally {
                ui.post(() -> { busy = false; offerUpdate(); });
            }
        });
    }

    /** The typed address when NetworkScanner accepts it; otherwise the field shows an error. */
    private String address() {
        String value = address.getText().toString().trim();
        if (NetworkScanner.valid(value)) return value;
        address.setError("Неверный IP-адрес ГУ");
        return null;
    }

    private void scan() {
        found.removeAllViews();
        work("Поиск ГУ", () -> {
            NetworkScanner.scan(this, new NetworkScanner.Listener() {
                @Override public void found(String ip) {
                    ui.post(() -> {
                        Button pick = new Button(MainActivity.this);
                        pick.setText(ip);
                        pick.setOnClickListener(v -> address.setText(ip));
                        found.addView(pick);
                    });
                }
                @Override public void message(String text) { ui.post(() -> status.setText(text)); }
            });
            ui.post(() -> status.setText("Поиск завершён, найдено ГУ: " + found.getChildCount()));
        });
    }

    private void console() {
        String ip = address();
        if (ip == null) return;
        String line = command.getText().toString();
        consoleOutput.setText("Выполняется…");
        work("Root-консоль", () -> {
            String text;
            try {
                AdbClient.ShellResult result = new RootConsole(new File(getFilesDir(), "adb")).execute(ip, line);
                text = "Код выхода: " + result.exit + "\n" + result.output;
            } catch (Exception e) {
                text = ExceptionLog.brief(e);
            }
            String shown = text;
            ui.post(() -> consoleOutput.setText(shown));
        });
    }

    private void share(ArrayList<Uri> uris) {
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("application/octet-stream");
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Отправить файлы"));
    }

    private void shareSession() {
        if (journal == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : new String[] {"install.log", "backup.tar", "session.json", "restore.sh"}) {
            if (new File(journal.directory(), name).isFile()) {
                uris.add(Uri.parse("content://" + AUTHORITY + "/session/" + journal.directory().getName() + "/" + name));
            }
        }
        share(uris);
    }

    private void shareAutorun() {
        try {
            File dir = new File(getCacheDir(), "share");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Не создать папку для файлов автозапуска");
            byte[] script = AUTORUN.getBytes(StandardCharsets.UTF_8);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(script)) md5.append(String.format(Locale.US, "%02x", b & 0xff));
            try (OutputStream out = new FileOutputStream(new File(dir, "yfautorun.sh"))) { out.write(script); }
            try (OutputStream out = new FileOutputStream(new File(dir, "yfautorun.md5"))) { out.write(md5.toString().getBytes(StandardCharsets.UTF_8)); }
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(Uri.parse("content://" + AUTHORITY + "/yfautorun.sh"));
            uris.add(Uri.parse("content://" + AUTHORITY + "/yfautorun.md5"));
            share(uris);
        } catch (Exception e) {
            status.setText(ExceptionLog.brief(e));
        }
    }

    /** Downloads the offered APK into the cache and hands the offer on once its size and hash match. */
    private void download(UpdateManifest.Offer offer) {
        work("Загрузка обновления", () -> {
            File apk = new File(getCacheDir(), "update.apk");
            long total = 0;
            try (InputStream in = new URL(offer.url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    total += read;
                    if (total > offer.bytes) throw new IOException("Размер обновления не совпадает");
                    out.write(buffer, 0, read);
                }
            }
            if (total != offer.bytes) throw new IOException("Размер обновления не совпадает");
            if (!Installer.hash(apk).equals(offer.sha256)) throw new IOException("Контрольная сумма обновления не совпадает");
            ui.post(() -> offers.completed(offer));
        });
    }

    /** Shows the verified offer once, when nothing else runs and the screen is shown. */
    private void offerUpdate() {
        UpdateManifest.Offer offer = offers.take(busy, resumed, updating);
        if (offer == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Обновление " + offer.version)
                .setMessage("Загружена и проверена новая версия приложения. Установить?")
                .setPositiveButton("Установить", (d, w) -> installUpdate())
                .setNegativeButton("Позже", null)
                .show();
    }

    private void installUpdate() {
        updating = true;
        work("Установка обновления", () -> {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                File apk = new File(getCacheDir(), "update.apk");
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    session.fsync(out);
                }
                PendingIntent done = PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                session.commit(done.getIntentSender());
            }
            ui.post(() -> status.setText("Обновление передано установщику Android"));
        });
    }
}
