/*
 * Sends one reboot request and polls until the device reports ready or a deadline passes, through
 * an Operations callback that supplies the clock, the request, the readiness probe, the sleep and
 * the notifications.
 */
package com.minetor.installer;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class RebootWait {
    interface Operations {
        long now();
        void request() throws Exception;
        void waiting(Exception cause);
        boolean ready() throws Exception;
        void pause(long milliseconds) throws Exception;
        void afterReady() throws Exception;
    }

    /**
     * Scans up to 32 causes. A ProcessFailure with a non-negative exit ends the scan with false,
     * even if a socket error sits deeper; otherwise any socket, timeout or EOF error gives true.
     */
    static boolean transportLoss(Throwable error) {
        boolean network = false;
        for (int depth = 0; error != null && depth < 32;
                depth += 1, error = error.getCause()) {
            if (error instanceof ProcessFailure
                    && ((ProcessFailure) error).exit >= 0) return false;
            if (error instanceof SocketException
                    || error instanceof SocketTimeoutException
                    || error instanceof EOFException) {
                network = true;
            }
        }
        return network;
    }

    // Запрос перезагрузки отправляется один раз; затем до истечения срока
    // опрашивается готовность, ошибки ввода-вывода считаются ожиданием.
    static void run(Operations operations, long timeout, long interval)
            throws Exception {
        // The deadline is fixed before the request, so the request's own time counts against the
        // timeout. An IOException from the request is reported through waiting, and the request is
        // never resent.
        long deadline = operations.now() + timeout;
        try {
            operations.request();
        } catch (IOException lost) {
            operations.waiting(lost);
        }
        while (operations.now() < deadline) {
            boolean ready = false;
            try {
                ready = operations.ready();
            } catch (ProcessFailure failure) {
                // Other ProcessFailures propagate; transport losses and IOExceptions count as
                // still waiting.
                if (!transportLoss(failure)) throw failure;
                operations.waiting(failure);
            } catch (IOException unavailable) {
                operations.waiting(unavailable);
            }
            if (ready) {
                operations.afterReady();
                return;
            }
            long remaining = deadline - operations.now();
            // Example: with interval 2000 and 500 ms left, it sleeps 500, so the last pause ends
            // at the deadline.
            if (remaining > 0) operations.pause(Math.min(interval, remaining));
        }
        throw new IOException(
                "Новая загрузка ГУ не подтверждена за 5 минут. Повторная "
                        + "команда перезагрузки не отправлялась. Проверьте "
                        + "ADB, питание и журнал установки.");
    }
}
