/*
 * Runs one post-boot cleanup step detached from its caller and reports its progress, keyed to the
 * current kernel boot ID. main checks the stage directory and boot ID, then dispatches on the
 * mode. "start" claims a job directory, records its own PID and start ticks, and relaunches this
 * class through app_process in "worker" mode in the background. The worker records its own PID and
 * ticks, runs scripts/run-step.sh and writes a final state. Status is worked out from the request,
 * state and PID/tick files, each published atomically by renaming a .pending file. configure must
 * run first because it sets the static stage, job and expectedBoot that every other method reads.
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

public final class WeltPostbootJob {
    private static final String SHELL = "/system/bin/sh";
    private static final String APP_PROCESS = "/system/bin/app_process";
    private static final String BOOT_PATH = "/proc/sys/kernel/random/boot_id";
    private static final String UUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-"
            + "[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    /**
     * These three fields are set only by configure and stay null until it has validated its
     * arguments.
     */
    private static File stage;
    private static File job;
    private static String expectedBoot;

    /**
     * Reads the whole file as UTF-8 and trims it, so the newline that write appends is dropped and
     * values round-trip exactly. The file is rejected once more than 65536 bytes have been read.
     */
    private static String read(File file) throws IOException {
        regular(file);
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (;;) {
                int length = input.read(buffer);
                if (length == -1) {
                    return new String(output.toByteArray(), StandardCharsets.UTF_8)
                            .trim();
                }
                output.write(buffer, 0, length);
                if (output.size() > 65536) {
                    throw new IOException("Postboot metadata too large");
                }
            }
        }
    }

    /**
     * Rejects anything that is not a regular file, and any path whose canonical form differs from
     * its absolute form, such as one reached through a symlink.
     */
    private static void regular(File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().equals(file.getAbsolutePath())) {
            throw new IOException("Unsafe postboot metadata file");
        }
    }

    /**
     * Writes the value and a newline to name.pending, syncs it to disk, sets mode 0600 and renames
     * it over name. Readers therefore see either the old content or the complete new content,
     * never a partial write.
     */
    private static void write(String name, String value) throws Exception {
        File temporary = new File(job, name + ".pending");
        File destination = new File(job, name);
        if (!temporary.getCanonicalPath().equals(temporary.getAbsolutePath())
                || !destination.getCanonicalPath().equals(destination.getAbsolutePath())) {
            throw new IOException("Unsafe postboot metadata path");
        }
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write((value + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        Os.chmod(temporary.getPath(), 0600);
        if (!temporary.renameTo(destination)) {
            throw new IOException("Cannot publish postboot metadata");
        }
    }

    /**
     * Any boot ID that is not UUID-shaped is an error, so comparisons with expectedBoot only ever
     * involve well-formed values.
     */
    private static String boot() throws IOException {
        String value = read(new File(BOOT_PATH));
        if (!value.matches(UUID)) {
            throw new IOException("Unknown boot ID");
        }
        return value;
    }

    /**
     * Returns the start time from /proc/<pid>/stat. Together with the PID, this identifies one
     * process even after the PID number is reused.
     */
    private static String processStart(String pid) throws IOException {
        if (!pid.matches("[0-9]+")) {
            throw new IOException("Invalid postboot PID");
        }
        String stat = read(new File("/proc/" + pid + "/stat"));
        // Fields after the parenthesised command name start with the process state.
        int end = stat.lastIndexOf(')');
        if (end < 0 || end + 2 >= stat.length()) {
            throw new IOException("Invalid postboot process record");
        }
        String[] fields = stat.substring(end + 2).split(" ");
        // fields[19] is the process start time in clock ticks.
        if (fields.length < 20 || fields[0].equals("Z") || !fields[19].matches("[0-9]+")) {
            throw new IOException("Postboot process is not live");
        }
        return fields[19];
    }

    /**
     * The stage must match the fixed /data/local/tmp prefix, and the boot ID must equal the
     * running kernel's, so a request prepared before a reboot is refused. The job directory name
     * embeds the boot ID, which gives each boot its own job.
     */
    private static void configure(String stagePath, String bootId) throws Exception {
        if (!stagePath.matches("/data/local/tmp/welt-installer-[A-Za-z0-9-]+")
                || !bootId.matches(UUID)) {
            throw new IOException("Invalid postboot request");
        }
        stage = new File(stagePath);
        expectedBoot = bootId;
        if (!stage.isDirectory() || !stage.getCanonicalPath().equals(stage.getAbsolutePath())) {
            throw new IOException("Unsafe postboot stage");
        }
        if (!boot().equals(expectedBoot)) {
            throw new IOException("Postboot boot identity changed");
        }
        job = new File(stage, "postboot-job-" + expectedBoot);
        // A missing job directory is allowed because start creates it; a non-directory at that
        // path is refused.
        if (!job.getCanonicalPath().equals(job.getAbsolutePath())
                || (job.exists() && !job.isDirectory())) {
            throw new IOException("Unsafe postboot job path");
        }
    }

    /**
     * Gives the content the request file must hold. Because it includes the boot ID, a job
     * carrying another boot's request reports LOST.
     */
    private static String request() {
        return expectedBoot + "\npostboot-cleanup";
    }

    /**
     * Returns ABSENT when there is no job, and returns DONE 0 or FAILED n as written. STARTING or
     * RUNNING is reported only while the recorded process's start ticks still match; every other
     * case is LOST, including any IOException. If a crashed worker's PID is reused, the ticks
     * differ and the job reports LOST.
     */
    private static String status() throws Exception {
        if (!boot().equals(expectedBoot)) {
            throw new IOException("Postboot boot identity changed");
        }
        if (!job.exists()) {
            return "ABSENT";
        }
        try {
            if (!read(new File(job, "request")).equals(request())) {
                return "LOST";
            }
            String state = read(new File(job, "state"));
            if (state.equals("DONE 0")
                    || state.matches("FAILED ([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])")) {
                return state;
            }
            String pidFile;
            String ticksFile;
            if (state.equals("STARTING")) {
                pidFile = "starter-pid";
                ticksFile = "starter-ticks";
            } else if (state.equals("RUNNING")) {
                pidFile = "pid";
                ticksFile = "start-ticks";
            } else {
                return "LOST";
            }
            // The recorded process is still alive only if its start time is unchanged.
            return processStart(read(new File(job, pidFile))).equals(
                    read(new File(job, ticksFile))) ? state : "LOST";
        } catch (IOException ignored) {
            return "LOST";
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner ' into '"'"' (close the quote, add a
     * quoted quote, reopen). For example, a'b becomes 'a'"'"'b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Creating the job directory with mkdir is the claim. If the directory already exists, start
     * launches nothing and only checks that any existing request matches.
     */
    private static void start() throws Exception {
        if (!job.mkdir()) {
            if (!job.isDirectory()) {
                throw new IOException("Cannot claim postboot job");
            }
            if (new File(job, "request").isFile()
                    && !read(new File(job, "request")).equals(request())) {
                throw new IOException("Postboot request differs");
            }
            return;
        }
        Os.chmod(job.getPath(), 0700);
        String starterPid = Integer.toString(android.os.Process.myPid());
        // The starter's PID and ticks are written before the state becomes STARTING, so status
        // always finds a process to check for that state.
        write("starter-pid", starterPid);
        write("starter-ticks", processStart(starterPid));
        write("request", request());
        write("state", "STARTING");
        String classpath = shellQuote(new File(stage, "WeltInstallerHelper.jar").getPath());
        // The trailing & puts the worker in the background so start does not wait for it. Its
        // stdin comes from /dev/null and its output is appended to output.log.
        String command = "CLASSPATH=" + classpath + " " + shellQuote(APP_PROCESS)
                + " / WeltPostbootJob worker " + shellQuote(stage.getPath()) + " "
                + shellQuote(expectedBoot) + " </dev/null >>"
                + shellQuote(new File(job, "output.log").getPath()) + " 2>&1 &";
        try {
            new ProcessBuilder(SHELL, "-c", command).start();
        } catch (Exception exception) {
            write("state", "FAILED 125");
            throw exception;
        }
        // Polls up to 50 times at 100 ms intervals, about 5 seconds, for the worker to leave
        // STARTING. After that it returns anyway, and main prints whatever status reports.
        for (int attempt = 0; attempt < 50; attempt++) {
            if (!read(new File(job, "state")).equals("STARTING")) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Returns at most the last 2097152 bytes of the log. For a 3 MiB log, it seeks to 1 MiB and
     * reads 2 MiB.
     */
    private static String output() throws IOException {
        File log = new File(job, "output.log");
        regular(log);
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            long length = file.length();
            long maxBytes = 2097152L;
            file.seek(Math.max(0L, length - maxBytes));
            byte[] buffer = new byte[(int) Math.min(length, maxBytes)];
            file.readFully(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns true only when the success marker and the zero-exit step line each appear exactly
     * once. Carriage returns are removed so that CRLF output still matches.
     */
    private static boolean completed(String value) {
        int markers = 0;
        int exits = 0;
        for (String line : value.replace("\r", "").split("\n")) {
            if (line.equals("WELT_OK postboot-cleanup")) {
                markers++;
            }
            if (line.equals("WELT_STEP_EXIT step=postboot-cleanup status=0")) {
                exits++;
            }
        }
        return markers == 1 && exits == 1;
    }

    /**
     * Creating the execution directory is a one-time claim, so a second worker for the same job
     * fails before running anything. Exit status 0 is downgraded to 126 if the boot changed or the
     * log lacks the markers. Any throwable records FAILED 125.
     */
    private static void worker() throws Exception {
        if (!new File(job, "execution").mkdir()) {
            throw new IOException("Postboot execution already claimed");
        }
        try {
            if (!read(new File(job, "request")).equals(request())
                    || !boot().equals(expectedBoot)) {
                throw new IOException("Worker request differs");
            }
            Os.setsid();
            String workerPid = Integer.toString(android.os.Process.myPid());
            // The PID and ticks are written before the state becomes RUNNING, so once status sees
            // RUNNING it can check the worker's own pair.
            write("pid", workerPid);
            write("start-ticks", processStart(workerPid));
            write("state", "RUNNING");
            // exec replaces the shell, so waitFor returns the script's own exit status.
            String command = "exec " + shellQuote(SHELL) + " "
                    + shellQuote(new File(stage, "scripts/run-step.sh").getPath())
                    + " postboot-cleanup " + shellQuote(stage.getPath())
                    + " </dev/null >>"
                    + shellQuote(new File(job, "output.log").getPath()) + " 2>&1";
            Process process = new ProcessBuilder(SHELL, "-c", command).start();
            int status = process.waitFor();
            if (status == 0 && (!boot().equals(expectedBoot) || !completed(output()))) {
                status = 126;
            }
            write("state", (status == 0 ? "DONE " : "FAILED ") + status);
        } catch (Throwable throwable) {
            throwable.printStackTrace(System.err);
            try { write("state", "FAILED 125"); } catch (Exception ignored) { }
        }
    }

    /**
     * Takes the arguments mode, stage and boot ID. "result" prints the log and state only once the
     * state is DONE or FAILED; otherwise it throws.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            throw new IOException("Expected fixed postboot mode, stage and boot ID");
        }
        configure(args[1], args[2]);
        if (args[0].equals("worker")) {
            worker();
        } else if (args[0].equals("start")) {
            start();
            System.out.println("WELT_POSTBOOT_JOB " + status());
        } else if (args[0].equals("result")) {
            String state = status();
            if (!state.startsWith("DONE ") && !state.startsWith("FAILED ")) {
                throw new IOException("Postboot job not complete");
            }
            System.out.print(output());
            System.out.println();
            System.out.println("WELT_POSTBOOT_JOB " + state);
        } else if (args[0].equals("status")) {
            System.out.println("WELT_POSTBOOT_JOB " + status());
        } else {
            throw new IOException("Unknown postboot mode");
        }
    }
}
