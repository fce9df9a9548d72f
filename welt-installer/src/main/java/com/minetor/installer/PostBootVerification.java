/*
 * Drives a post-reboot check through the Operations callbacks. It starts or polls a background
 * job, reads the job's result once it reports completion, confirms that result by exact marker
 * lines, and then calls verify. The run loop is a three-stage state machine bounded by one
 * deadline, and each callback gets a timeout capped at 10 seconds from the time left. Exceptions
 * the caller classifies as transport failures are reported through waiting and retried after a
 * pause, with guard told the loop is recovering. Any other exception, including Uncertain, ends
 * the run.
 */
package com.minetor.installer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PostBootVerification {
    /**
     * Marks an outcome that cannot be confirmed; its message carries the POST_BOOT_MARKER prefix
     * that ProcessFailure.mustPreserve looks for.
     */
    static final class Uncertain extends IOException {
        Uncertain(String message) { super("WELT_POSTBOOT_CHECK_FAILED: " + message); }
    }
    /**
     * Walks the whole cause chain first: an Uncertain, or a ProcessFailure with a non-negative
     * exit, anywhere in it means the device gave an answer, so the result is false even after a
     * reboot. Example: a ProcessFailure with exit 1 wrapped in another exception returns false.
     * Otherwise RebootWait.transportLoss or afterReboot decides.
     */
    static boolean transportFailure(Exception exception, boolean afterReboot) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof Uncertain
                    || (current instanceof ProcessFailure && ((ProcessFailure) current).exit >= 0)) {
                return false;
            }
        }
        return RebootWait.transportLoss(exception) || afterReboot;
    }
    interface Operations {
        String job(String action, int timeoutMs) throws Exception;
        void verify(int timeoutMs) throws Exception;
        void guard(boolean recovering, long deadline) throws Exception;
        boolean transportFailure(Exception exception);
        void waiting(Exception exception, int lossNumber);
        void pause(long milliseconds) throws Exception;
        long now();
    }
    /**
     * Matches one whole status line, tolerating a trailing carriage return; FAILED carries a
     * one-to-three-digit exit code.
     */
    private static final Pattern STATUS = Pattern.compile(
            "(?m)^WELT_POSTBOOT_JOB (ABSENT|STARTING|RUNNING|DONE 0|FAILED ([0-9]{1,3})|LOST)\\r?$");
    /**
     * Requires exactly one status line: null or empty output, no match, or a second match throws
     * Uncertain, so mixed output is never guessed at.
     */
    private static String status(String output) throws IOException {
        Matcher matcher = STATUS.matcher(output == null ? "" : output);
        if (!matcher.find()) throw new Uncertain("Нет подтверждённого статуса проверки после загрузки");
        String result = matcher.group(1);
        if (matcher.find()) {
            throw new Uncertain("Неоднозначный статус проверки после загрузки");
        }
        return result;
    }
    /**
     * Drops carriage returns and counts lines equal to prefix as a whole line, not lines that
     * merely start with it.
     */
    private static int occurrences(String output, String prefix) {
        int count = 0;
        for (String line : output.replace("\r", "").split("\n")) {
            if (line.equals(prefix)) count++;
        }
        return count;
    }
    /**
     * Caps each call at 10000 ms and never past the deadline: 25000 ms left gives 10000, 4000 left
     * gives 4000. At or past the deadline it throws instead of returning zero.
     */
    private static int timeout(Operations ops, long deadline) throws IOException {
        long milliseconds = deadline - ops.now();
        if (milliseconds <= 0) throw new Uncertain("Истекло время проверки после загрузки; рабочие файлы сохранены");
        return (int) Math.min(10000L, milliseconds);
    }
    static void run(Operations ops, long timeoutMs, long intervalMs) throws Exception {
        long deadline = ops.now() + timeoutMs;
        boolean recovering = false;
        // 0: job not finished, 1: result to be read, 2: result confirmed, verification pending
        int stage = 0;
        // attempted switches the job action from start to status. started records that the job was
        // ever seen, so a later ABSENT means its record was lost.
        boolean attempted = false;
        boolean started = false;
        int attempt = 0;
        while (ops.now() < deadline) {
            try {
                ops.guard(recovering, deadline);
                if (stage == 0) {
                    try {
                        String action = attempted ? "status" : "start";
                        String output = ops.job(action, timeout(ops, deadline));
                        String state = status(output);
                        if (state.equals("ABSENT")) {
                            if (started) throw new Uncertain("Запись уже запущенной проверки утрачена");
                            // ABSENT before the job was ever seen lets the next pass send start
                            // again.
                            attempted = false;
                        } else {
                            if (state.equals("LOST")) throw new Uncertain("Фоновая проверка утрачена; повторное выполнение запрещено");
                            attempted = true;
                            started = true;
                            // STARTING and RUNNING leave stage 0, so the job is polled again after
                            // the pause.
                            if (state.equals("DONE 0") || state.startsWith("FAILED ")) stage = 1;
                        }
                    } catch (Exception exception) {
                        // the start request may have reached the device, so only query status from now on
                        attempted = true;
                        throw exception;
                    }
                }
                if (stage == 1) {
                    String output = ops.job("result", timeout(ops, deadline));
                    String state = status(output);
                    if (state.startsWith("FAILED ")) {
                        // The state is "FAILED " plus digits, so substring(7) yields the code:
                        // "FAILED 137" gives 137, which interrupted treats as an interruption.
                        int exit = Integer.parseInt(state.substring(7));
                        if (ProcessFailure.interrupted(exit, output)) throw new ProcessFailure(
                                "Очистка после перезагрузки", exit, output, true, null);
                        throw new Uncertain("Фоновая проверка завершилась ошибкой " + exit + "; повторная запись запрещена");
                    }
                    // Both success markers must appear exactly once; a missing or duplicated
                    // marker throws.
                    if (!state.equals("DONE 0")
                            || occurrences(output, "WELT_OK postboot-cleanup") != 1
                            || occurrences(output, "WELT_STEP_EXIT step=postboot-cleanup status=0") != 1) {
                        throw new Uncertain("Результат фоновой проверки не подтверждён");
                    }
                    stage = 2;
                }
                if (stage == 2) {
                    ops.verify(timeout(ops, deadline));
                    return;
                }
                // A pass that ends without an exception clears recovering for the next guard call.
                recovering = false;
            } catch (Exception exception) {
                // Only caller-classified transport failures are retried; attempt numbers them from
                // 1 for waiting.
                if (!ops.transportFailure(exception)) throw exception;
                ops.waiting(exception, ++attempt);
                recovering = true;
            }
            long remaining = deadline - ops.now();
            // The pause never overruns the deadline, after which the while condition ends the
            // loop.
            if (remaining > 0) ops.pause(Math.min(intervalMs, remaining));
        }
        throw new Uncertain("За отведённое время связь и проверка не подтверждены. Бэкап и рабочий каталог сохранены; повторные установка и перезагрузка не выполнялись");
    }
}
