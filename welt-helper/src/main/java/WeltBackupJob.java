/*
 * Runs a backup in a detached process that outlives the command that starts it, keeping all job
 * state as small files in a backup-job directory inside the stage. A start call claims that
 * directory, records its own pid, process start time, the request and a STARTING state, then
 * launches app_process to run this same class in worker mode in the background. The worker checks
 * the request again, records its own identity, sets RUNNING, runs the stage backup script and ends
 * at DONE or FAILED with an exit status. The status and result modes read these files back, and
 * configure must run first because every other method depends on the stage and job fields it sets.
 */
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Runs a backup through a detached app_process worker and tracks its state in the stage directory. */
public final class WeltBackupJob {
    /**
     * The kernel boot identifier changes on every reboot, so a job recorded under another boot is
     * reported as LOST.
     */
    private static final String BOOT_PATH = "/proc/sys/kernel/random/boot_id";
    /**
     * Both fields stay null until configure sets them, once per process.
     */
    private static File stage;
    private static File job;

    /**
     * Reads the whole file as UTF-8 and trims it, which drops the newline that write appends. It
     * aborts once more than 64 KiB has been buffered, checking after each chunk of up to 4096
     * bytes.
     */
    private static String read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (out.size() > 65_536) {
                    throw new IOException("Job metadata too large");
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Writes name.pending, syncs it to disk, limits it to the owner, then renames it over the
     * target in the same directory. A reader therefore sees either the old value or the complete
     * new one, never a partial write.
     */
    private static void write(String name, String value) throws Exception {
        File temp = new File(job, name + ".pending");
        File target = new File(job, name);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write((value + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        }
        Os.chmod(temp.getPath(), 0600);
        if (!temp.renameTo(target)) throw new IOException("Cannot publish backup job metadata");
    }

    private static String boot() throws IOException {
        String value = read(new File(BOOT_PATH));
        // The boot value must be 36 characters of hex digits and hyphens, which is the UUID
        // layout.
        if (!value.matches("[a-fA-F0-9-]{36}")) throw new IOException("Unknown current boot");
        return value;
    }

    /**
     * Returns field 22 of /proc/pid/stat, the process start time in clock ticks since boot. The
     * command name in parentheses may contain spaces or ')', so parsing starts after the last ')'.
     * For "123 (sh) S 1 ..." the rest begins "S 1", so fields[0] is the state and fields[19] is
     * field 22. Zombie processes are rejected.
     */
    private static String processStart(String pid) throws IOException {
        String stat = read(new File("/proc/" + pid + "/stat"));
        int close = stat.lastIndexOf(')');
        if (close < 0 || close + 2 >= stat.length()) throw new IOException("Invalid worker process metadata");
        String[] fields = stat.substring(close + 2).split(" ");
        if (fields.length < 20 || fields[0].equals("Z") || !fields[19].matches("[0-9]+")) {
            throw new IOException("Unknown or exited worker process");
        }
        return fields[19];
    }

    /**
     * The root must match the fixed prefix pattern and be an existing directory whose canonical
     * path equals its absolute path, so no symlink component can redirect it. The job directory
     * gets the same check, but only if it already exists.
     */
    private static void configure(String root) throws IOException {
        if (!root.matches("/data/local/tmp/welt-installer-[A-Za-z0-9-]+")) {
            throw new IOException("Invalid backup stage");
        }
        stage = new File(root);
        if (!stage.isDirectory() || !stage.getCanonicalPath().equals(stage.getAbsolutePath())) {
            throw new IOException("Unexpected backup stage path");
        }
        job = new File(stage, "backup-job");
        if (job.exists() && (!job.isDirectory() || !job.getCanonicalPath().equals(job.getAbsolutePath()))) {
            throw new IOException("Unexpected backup job path");
        }
    }

    private static void validateRequest(String selection, String boot) throws Exception {
        // The selection must be a comma-separated list of non-empty lowercase names, at most 512
        // characters, so it can never contain a newline.
        if (!selection.matches("[a-z0-9-]+(,[a-z0-9-]+)*") || selection.length() > 512) {
            throw new IOException("Invalid backup selection");
        }
        // A request is refused unless it names the current boot.
        if (!boot.matches("[a-fA-F0-9-]{36}") || !boot().equals(boot)) {
            throw new IOException("Backup boot changed");
        }
    }

    /**
     * Returns ABSENT, LOST or the raw state text. Any state other than STARTING or RUNNING is
     * returned unchanged.
     */
    private static String status() throws Exception {
        if (!job.isDirectory()) return "ABSENT";
        File request = new File(job, "request");
        File state = new File(job, "state");
        if (!request.isFile() || !state.isFile()) return "LOST";
        // The request holds a boot line and a selection line. Because the selection has no
        // newline, a valid request splits into exactly two parts.
        String[] parts = read(request).split("\n", -1);
        if (parts.length != 2 || !parts[0].equals(boot())) return "LOST";
        String result = read(state);
        if (result.startsWith("DONE ") || result.startsWith("FAILED ")) return result;
        // While STARTING, the job counts as live only while the process that ran start still
        // exists with its recorded start time. Once that process exits or its pid is reused, the
        // job reads as LOST.
        if (result.equals("STARTING")) {
            try {
                String pid = read(new File(job, "starter-pid"));
                if (!pid.matches("[0-9]+") || !processStart(pid).equals(read(new File(job, "starter-ticks")))) {
                    return "LOST";
                }
            } catch (IOException ignored) {
                return "LOST";
            }
        }
        // A recycled pid has a different start time, so matching both the pid and the start time
        // identifies the original worker.
        if (result.equals("RUNNING")) {
            String pid = read(new File(job, "pid"));
            if (!pid.matches("[0-9]+")) return "LOST";
            boolean stillOwner;
            try {
                stillOwner = processStart(pid).equals(read(new File(job, "start-ticks")));
            } catch (IOException ignored) {
                return "LOST";
            }
            if (!stillOwner) return "LOST";
        }
        return result;
    }

    private static void start(String selection, String boot) throws Exception {
        validateRequest(selection, boot);
        // mkdir is the atomic claim, so only one caller creates the job. Later callers return
        // without launching a second worker if the request matches or has not been written yet.
        if (!job.mkdir()) {
            if (!job.isDirectory()) throw new IOException("Cannot claim backup job");
            String expected = boot + "\n" + selection;
            File request = new File(job, "request");
            if (request.isFile() && !read(request).equals(expected)) {
                throw new IOException("Backup job request differs");
            }
            return;
        }
        // Limits the job directory to its owner.
        Os.chmod(job.getPath(), 0700);
        // The starter identity is written first and the state last. Until the state file exists,
        // status reports LOST.
        String starterPid = Integer.toString(android.os.Process.myPid());
        write("starter-pid", starterPid);
        write("starter-ticks", processStart(starterPid));
        write("request", boot + "\n" + selection);
        write("state", "STARTING");
        String helper = shellQuote(new File(stage, "WeltInstallerHelper.jar").getPath());
        // Runs this class again through app_process with the helper jar on CLASSPATH. The trailing
        // & and the stdin redirect from /dev/null let the worker run on after the shell returns,
        // and every argument is single-quoted.
        String command = "CLASSPATH=" + helper + " /system/bin/app_process / WeltBackupJob worker "
                + shellQuote(stage.getPath()) + " " + shellQuote(selection) + " " + shellQuote(boot)
                + " </dev/null >>" + shellQuote(new File(job, "output.log").getPath()) + " 2>&1 &";
        try {
            new ProcessBuilder("/system/bin/sh", "-c", command).start();
        } catch (Exception e) {
            // A failed launch leaves a terminal state, so the job is never left waiting in
            // STARTING.
            write("state", "FAILED 125");
            throw e;
        }
        // Wait briefly for the worker to move the job out of STARTING.
        for (int i = 0; i < 50; i++) {
            if (!read(new File(job, "state")).equals("STARTING")) break;
            Thread.sleep(100);
        }
    }

    /**
     * Before running anything, the worker confirms that its arguments match the request recorded
     * in the claimed job.
     */
    private static void worker(String selection, String boot) throws Exception {
        try {
            validateRequest(selection, boot);
            String expected = boot + "\n" + selection;
            if (!read(new File(job, "request")).equals(expected)) throw new IOException("Worker request differs");
            // setsid moves the worker into its own session, detaching it from the starter's
            // session.
            Os.setsid();
            String pid = Integer.toString(android.os.Process.myPid());
            // The pid and start ticks are written before RUNNING, so status always finds them once
            // it sees RUNNING.
            write("pid", pid);
            write("start-ticks", processStart(pid));
            write("state", "RUNNING");
            String script = new File(stage, "scripts/run-step.sh").getPath();
            // exec replaces the outer shell with the script's shell, so waitFor returns the
            // script's own exit status.
            String command = "exec /system/bin/sh " + shellQuote(script) + " backup "
                    + shellQuote(stage.getPath()) + " " + shellQuote(selection)
                    + " </dev/null >>" + shellQuote(new File(job, "output.log").getPath()) + " 2>&1";
            int status = new ProcessBuilder("/system/bin/sh", "-c", command).start().waitFor();
            File backups = new File(stage, "backups");
            // An exit code of 0 becomes 126 unless the complete marker and restore.sh exist and
            // backup.tar is at least 512 bytes, the size of one tar header block. length() returns
            // 0 for a missing file.
            if (status == 0 && (!new File(backups, "complete").isFile()
                    || !new File(backups, "restore.sh").isFile()
                    || new File(backups, "backup.tar").length() < 512L)) {
                status = 126;
            }
            write("state", status == 0 ? "DONE " + status : "FAILED " + status);
        } catch (Throwable throwable) {
            throwable.printStackTrace(System.err);
            try { write("state", "FAILED 125"); } catch (Exception ignored) {}
        }
    }

    /**
     * Closes the quote, adds a double-quoted single quote, then reopens the quote. For example,
     * it's becomes 'it'"'"'s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Works only after a terminal state. It copies at most the last 2 MiB of output.log to stdout,
     * then prints a marker line with the state. For a 5 MiB log, it seeks to the 3 MiB offset.
     */
    private static void result() throws Exception {
        String state = status();
        if (!state.startsWith("DONE ") && !state.startsWith("FAILED ")) {
            throw new IOException("Backup is not complete");
        }
        try (RandomAccessFile reader = new RandomAccessFile(new File(job, "output.log"), "r")) {
            long limit = 2L * 1024L * 1024L;
            reader.seek(Math.max(0, reader.length() - limit));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) System.out.write(buffer, 0, read);
        }
        System.out.println();
        System.out.println("WELT_BACKUP_JOB " + state);
    }

    /**
     * args[1] is always the stage. The worker and result modes print nothing more. The start and
     * status modes both end by printing the current status.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) throw new IOException("Expected backup job mode and stage");
        configure(args[1]);
        if (args[0].equals("worker") && args.length == 4) {
            worker(args[2], args[3]);
            return;
        }
        if (args[0].equals("start") && args.length == 4) {
            start(args[2], args[3]);
        } else if (args[0].equals("result") && args.length == 2) {
            result();
            return;
        } else if (!args[0].equals("status") || args.length != 2) {
            throw new IOException("Unknown backup job command");
        }
        System.out.println("WELT_BACKUP_JOB " + status());
    }
}
