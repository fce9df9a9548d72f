/*
 * Holds the collector's shared timing and error rules: one snapshot deadline, per-task wait
 * limits, unwrapping of wrapper exceptions, and the rule that marks a missing service as optional.
 */
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class WeltTelemetryPolicy {
    /**
     * All in milliseconds: 25 s for the whole snapshot, 3 s for the configuration query and 0.7 s
     * per getter.
     */
    static final long SNAPSHOT_MS=25000, CONFIGURATION_MS=3000, GETTER_MS=700;
    private WeltTelemetryPolicy(){}
    static Throwable cause(Throwable error){
        int unwrapped=0;
        // Peels at most 8 layers of ExecutionException or InvocationTargetException and stops at a
        // layer with no cause, so future and reflection failures report the real error.
        while(unwrapped<8&&(error instanceof ExecutionException||error instanceof InvocationTargetException)&&error.getCause()!=null){
            error=error.getCause();
            unwrapped++;
        }
        return error;
    }
    static boolean optionalUnavailable(Throwable error){
        Throwable cause=cause(error);
        return cause instanceof MissingService&&
            (("com.brinorix.AirConditionService".equals(((MissingService)cause).service))||
            ("com.brinorix.CarControlService".equals(((MissingService)cause).service))||
            ("com.brinorix.CarSetupService".equals(((MissingService)cause).service)));
    }
    static <T> T await(Future<T> future,long startedMs,long deadlineMs,long limitMs)throws Exception{
        requireTime(startedMs,deadlineMs);
        if(limitMs<=0)throw new TimeoutException("Snapshot time budget exhausted");
        // Waits for the smaller of the limit and the time left. A getter started at 24600 ms of a
        // 25000 ms budget waits 400 ms, not 700.
        long remaining=Math.min(limitMs,deadlineMs-startedMs);
        return future.get(remaining,TimeUnit.MILLISECONDS);
    }
    static void requireTime(long nowMs,long deadlineMs)throws TimeoutException{
        if(nowMs>=deadlineMs)throw new TimeoutException("Snapshot time budget exhausted");
    }
    static final class MissingService extends IOException{
        final String service;
        MissingService(String service){
            super("Service unavailable: "+service);
            this.service=service;
        }
    }
}
