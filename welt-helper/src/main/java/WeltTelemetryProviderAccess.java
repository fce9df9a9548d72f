/*
 * Queries the one permitted configuration provider from a root or shell process that has no app
 * context. It acquires the provider externally through the hidden activity manager interface and
 * calls its query method by reflection. The cursor goes to the caller's reader and is closed
 * afterwards. The external provider reference is released in finally, keyed by a fresh binder
 * token.
 */
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;

final class WeltTelemetryProviderAccess {
    static final String CONFIGURATION_URI="content://com.brinorix.mainservice.ShareDataProvider/data/table_car_config";
    private WeltTelemetryProviderAccess(){}
    interface CursorReader<T>{T read(Cursor cursor)throws Exception;}
    static <T> T query(String uriString,CursorReader<T> reader)throws Exception{
        if(!CONFIGURATION_URI.equals(uriString))throw new IOException("Unreviewed configuration URI");
        // The caller package must match the uid: 0 maps to root and 2000 to the shell package. Any
        // other uid is refused before anything is acquired.
        int uid=android.os.Process.myUid();
        String caller;
        if(uid==0)caller="root";
        else if(uid==2000)caller="com.android.shell";
        else throw new IOException("Configuration query requires the existing root or shell caller");
        if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Configuration read cancelled");
        Class<?> activityManagerClass=Class.forName("android.app.IActivityManager");
        Object activityManager=Class.forName("android.app.ActivityManagerNative").getMethod("getDefault").invoke(null);
        // A new token names this acquisition, and the release below must pass the same token.
        IBinder token=new Binder();
        Object holder=null;
        Throwable failure=null;
        try{
            Uri uri=Uri.parse(uriString);
            holder=activityManagerClass.getMethod("getContentProviderExternal",String.class,int.class,IBinder.class)
                .invoke(activityManager,uri.getAuthority(),0,token);
            if(holder==null)throw new IOException("Configuration provider unavailable");
            // The holder's public provider field carries the binder-side provider interface used
            // for the query.
            Object provider=holder.getClass().getField("provider").get(holder);
            if(provider==null)throw new IOException("Configuration provider unavailable");
            if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Configuration read cancelled");
            Class<?> signalClass=Class.forName("android.os.ICancellationSignal");
            Method query=Class.forName("android.content.IContentProvider").getMethod(
                "query",String.class,Uri.class,String[].class,String.class,String[].class,String.class,signalClass);
            // Projection, selection, arguments, sort order and cancellation signal are all null,
            // so every column and row of the table comes back.
            try(Cursor cursor=(Cursor)query.invoke(provider,caller,uri,null,null,null,null,null)){
                if(cursor==null)throw new IOException("Configuration provider returned no cursor");
                return reader.read(cursor);
            }
        }catch(Throwable error){
            // only ordinary exceptions collect a failed release as suppressed
            if(error instanceof Exception)failure=error;
            // rethrow throws the original throwable unchanged, checked or not, with no wrapping.
            throw rethrow(error);
        }finally{
            // Release uses the fixed authority that matches CONFIGURATION_URI, the only URI
            // accepted. A release failure is thrown when no Exception came before it and is
            // otherwise added to that Exception as suppressed.
            if(holder!=null){
                try{
                    activityManagerClass.getMethod("removeContentProviderExternal",String.class,IBinder.class)
                        .invoke(activityManager,"com.brinorix.mainservice.ShareDataProvider",token);
                }catch(Exception cleanupError){
                    if(failure==null)throw cleanupError;
                    failure.addSuppressed(cleanupError);
                }
            }
        }
    }
    /**
     * Casting to an inferred unchecked T lets a checked Throwable pass without a throws clause;
     * the return type exists only so callers can write throw rethrow(error).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error)throws T{throw (T)error;}
}
