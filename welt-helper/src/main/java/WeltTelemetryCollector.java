/*
 * Builds one JSON snapshot of a head unit in a read-only diagnostic run. main loads a request
 * catalog from a checked path and records firmware properties, and it stops unless the profile
 * check accepts the model and build. It then copies two configuration sources directly and queries
 * the configuration provider on a worker thread. Next it runs each catalog getter as a raw binder
 * transaction on the same two-thread pool. Every task is bounded by its own limit and by one
 * shared snapshot deadline. Each outcome is written into the result, which is always printed as
 * one line before the process exits.
 */
import android.database.Cursor;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeltTelemetryCollector {
    /**
     * The two threads are daemons, so a call still stuck after its timeout cannot keep the JVM
     * alive. main also calls shutdownNow and System.exit at the end.
     */
    private static final ExecutorService READERS=Executors.newFixedThreadPool(2,new ThreadFactory(){
        public Thread newThread(Runnable runnable){
            Thread thread=new Thread(runnable,"WeltReadOnlySnapshot");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Reads a system property by reflection on the hidden SystemProperties class; an unset key
     * yields the empty string passed as the default.
     */
    private static String property(String name)throws Exception{
        return (String)Class.forName("android.os.SystemProperties").getMethod("get",String.class,String.class).invoke(null,name,"");
    }
    private static String readCatalog(String path)throws Exception{
        // Only a catalog inside a matching installer directory is read. The character class allows
        // no slash or dot, so the name segment cannot contain another path component.
        if(!path.matches("/data/local/tmp/welt-installer-[A-Za-z0-9-]+/telemetry-readers.json"))
            throw new IOException("Invalid snapshot catalog path");
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        try(InputStream input=new FileInputStream(path)){
            byte[] buffer=new byte[8192];
            int count;
            while((count=input.read(buffer))!=-1){
                output.write(buffer,0,count);
                // The check runs after each write, so the read fails as soon as the copy passes
                // 262144 bytes, with at most one extra 8 KiB chunk buffered.
                if(output.size()>256<<10)throw new IOException("Catalog too large");
            }
        }
        return output.toString("UTF-8");
    }
    /**
     * Runs one catalog getter. It looks up the named service, writes the interface token and each
     * integer argument, transacts the given code and decodes the reply by its type descriptor. The
     * raw reply always goes back base64-encoded beside the decoded value, so an unexpected layout
     * can still be examined. It expects the keys service, token, args, transaction, java and
     * response.
     */
    private static JSONObject readGetter(JSONObject request)throws Exception{
        String name=request.getString("service");
        IBinder binder=(IBinder)Class.forName("android.os.ServiceManager").getMethod("checkService",String.class).invoke(null,name);
        // A null binder means the name is not registered. The dedicated exception type lets
        // optionalUnavailable tell this case apart from other failures.
        if(binder==null)throw new WeltTelemetryPolicy.MissingService(name);
        Parcel data=Parcel.obtain();
        Parcel reply=Parcel.obtain();
        // Both parcels are recycled in finally on every path, including each throw below.
        try{
            data.writeInterfaceToken(request.getString("token"));
            JSONArray arguments=request.getJSONArray("args");
            for(int index=0;index<arguments.length();index++)data.writeInt(arguments.getInt(index));
            // Flags 0 make this a two-way call, so the reply is filled before transact returns; a
            // false return fails the getter.
            if(!binder.transact(request.getInt("transaction"),data,reply,0))throw new IOException("Getter rejected");
            // Replies over 32768 bytes are rejected before they are marshalled and encoded.
            if(reply.dataSize()>32<<10)throw new IOException("Oversized getter reply");
            JSONObject result=new JSONObject();
            result.put("rawParcelBase64",Base64.encodeToString(reply.marshall(),Base64.NO_WRAP));
            // Rewinds the reply so the typed reads below start at its first word.
            reply.setDataPosition(0);
            // For Java-style services the reply begins with an exception header. readException
            // consumes it and rethrows any remote exception, which then shows up as a collection
            // error.
            if(request.getBoolean("java"))reply.readException();
            String response=request.getString("response");
            Object value;
            // Descriptors follow JVM spelling, plus CString; any other descriptor is rejected
            // rather than guessed.
            if(response.equals("Ljava/lang/String;"))value=reply.readString();
            else if(response.equals("[I")){
                int[] numbers=reply.createIntArray();
                JSONArray array=new JSONArray();
                if(numbers!=null)for(int number:numbers)array.put(number);
                value=numbers==null?JSONObject.NULL:array;
            }else if(response.equals("CString")){
                // NUL-terminated ASCII at the start of the raw reply
                byte[] bytes=reply.marshall();
                // Scans the marshalled bytes, not the read position, so bytes 41 42 00 decode to
                // "AB"; with no NUL the whole reply is used.
                int length=0;
                while(length<bytes.length&&bytes[length]!=0)length++;
                value=new String(bytes,0,length,"US-ASCII");
            }else if(response.equals("Z"))value=reply.readInt()!=0;
            else if(response.equals("I"))value=reply.readInt();
            else throw new IOException("Unreviewed reply type");
            // readString can return null, and JSONObject.put with null removes the key, so
            // JSONObject.NULL keeps the key present.
            result.put("value",value==null?JSONObject.NULL:value);
            return result;
        }finally{data.recycle();reply.recycle();}
    }
    /**
     * The access helper acquires and releases the provider and closes the cursor; this method only
     * supplies the row reader.
     */
    private static JSONObject configuration(String uri)throws Exception{
        return WeltTelemetryProviderAccess.query(uri,new WeltTelemetryProviderAccess.CursorReader<JSONObject>(){
            public JSONObject read(Cursor cursor)throws Exception{return configurationRows(cursor);}
        });
    }
    /**
     * Turns each row into an object keyed by column name, for up to 32 rows. Text over 32768
     * characters is cut short, while a blob over 32768 bytes fails the whole read. Once the size
     * estimate passes 256 KiB, it returns the rows done so far with truncated true and drops the
     * row in progress.
     */
    private static JSONObject configurationRows(Cursor cursor)throws Exception{
        JSONArray rows=new JSONArray();
        int bytes=0;
        if(cursor.getColumnCount()>2048)throw new IOException("Unexpected configuration shape");
        while(cursor.moveToNext()){
            // These checks let cancel(true) from main stop the loop at the next row or column
            // after a timeout.
            if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Configuration read cancelled");
            if(rows.length()>=32)throw new IOException("Too many configuration rows");
            JSONObject row=new JSONObject();
            for(int index=0;index<cursor.getColumnCount();index++){
                if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Configuration read cancelled");
                Object value;
                switch(cursor.getType(index)){
                    case Cursor.FIELD_TYPE_NULL:value=JSONObject.NULL;break;
                    case Cursor.FIELD_TYPE_INTEGER:value=cursor.getLong(index);break;
                    case Cursor.FIELD_TYPE_FLOAT:value=cursor.getDouble(index);break;
                    case Cursor.FIELD_TYPE_BLOB:
                        byte[] blob=cursor.getBlob(index);
                        if(blob.length>32<<10)throw new IOException("Configuration blob too large");
                        value=Base64.encodeToString(blob,Base64.NO_WRAP);
                        break;
                    default:
                        value=cursor.getString(index);
                        String string=(String)value;
                        if(string.length()>32<<10)value=string.substring(0,32<<10);
                }
                row.put(cursor.getColumnName(index),value);
                // rough estimate of the serialized size, used to cap the output
                bytes+=3*cursor.getColumnName(index).length()+3*String.valueOf(value).length()+32;
                if(bytes>256<<10)return new JSONObject().put("rows",rows).put("truncated",true);
            }
            rows.put(row);
        }
        return new JSONObject().put("rows",rows).put("truncated",false);
    }
    /**
     * Reads two fixed configuration sources on their own. A failure in one is stored under its own
     * error key and does not stop the other, so the result may hold any mix of data and error
     * entries.
     */
    private static JSONObject configurationCopies(){
        JSONObject result=new JSONObject();
        try{
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            try(InputStream input=new FileInputStream("/data/data/com.brinorix.mainservice/cache/CarConfig")){
                byte[] buffer=new byte[4096];
                int count;
                while((count=input.read(buffer))!=-1){
                    output.write(buffer,0,count);
                    if(output.size()>256<<10)throw new IOException("Configuration cache too large");
                }
            }
            result.put("mainServiceCache",output.toString("UTF-8"));
        }catch(Exception error){try{result.put("cacheError",error(error));}catch(Exception ignored){}}
        try{
            // 65 slots of 16 NUL-padded bytes each, starting at offset 64 KiB
            byte[] data=new byte[16*65];
            try(RandomAccessFile file=new RandomAccessFile("/dev/block/bootcfg","r")){
                // readFully throws EOFException if the device is shorter than 65536+1040 bytes,
                // and that lands in bootcfgError.
                file.seek(65536);
                file.readFully(data);
            }
            JSONArray slots=new JSONArray();
            for(int index=0;index<65;index++){
                int offset=index*16,length=0;
                while(length<16&&data[offset+length]!=0)length++;
                slots.put(new JSONObject().put("slot",index).put("offset",65536+offset)
                    .put("value",new String(data,offset,length,"US-ASCII")));
            }
            result.put("bootcfg",new JSONObject().put("offset",65536).put("bytes",data.length)
                .put("rawBase64",Base64.encodeToString(data,Base64.NO_WRAP)).put("slots",slots));
        }catch(Exception error){try{result.put("bootcfgError",error(error));}catch(Exception ignored){}}
        return result;
    }
    /**
     * Formats the innermost cause as SimpleName: message, capped at 1600 characters; a null
     * message prints as null.
     */
    private static String error(Throwable error){
        Throwable unwrapped=WeltTelemetryPolicy.cause(error);
        String value=unwrapped.getClass().getSimpleName()+": "+unwrapped.getMessage();
        return value.length()>1600?value.substring(0,1600):value;
    }
    public static void main(String[] arguments){
        JSONObject result=new JSONObject();
        try{
            // A missing argument throws ArrayIndexOutOfBoundsException, which the outer catch
            // records as collectionError.
            JSONObject catalog=new JSONObject(readCatalog(arguments[0]));
            JSONObject firmware=new JSONObject();
            for(String key:new String[]{"ro.build.fingerprint","ro.build.display.id","ro.build.version.release",
                "ro.build.version.incremental","ro.product.model","ro.hardware","ro.product.device"})
                firmware.put(key,property(key));
            result.put("firmware",firmware);
            // vin and mcu start as JSON null and are filled only by matching getters below, so
            // both keys always appear.
            result.put("vin",JSONObject.NULL);
            result.put("mcu",JSONObject.NULL);
            result.put("sampleType","read-only snapshot");
            result.put("deviceEpochMs",System.currentTimeMillis());
            // fingerprints is optional; when it is absent, the profile check falls back to the
            // single fingerprint field.
            JSONArray catalogFingerprintArray=catalog.optJSONArray("fingerprints");String[] catalogFingerprints=null;
            if(catalogFingerprintArray!=null)catalogFingerprints=new String[catalogFingerprintArray.length()];
            if(catalogFingerprints!=null)for(int i=0;i<catalogFingerprints.length;i++)catalogFingerprints[i]=catalogFingerprintArray.getString(i);
            if(!WeltTelemetryProfile.accepts(firmware.getString("ro.product.model"),
                firmware.getString("ro.build.fingerprint"),catalog.getString("fingerprint"),catalogFingerprints))
                throw new IOException("Getter catalog is not compatible with this firmware");
            // One deadline covers every task; per-task limits can only shorten a wait.
            long deadline=SystemClock.elapsedRealtime()+WeltTelemetryPolicy.SNAPSHOT_MS;
            result.put("configurationCopies",configurationCopies());
            // The deadline is checked again on the worker, so a task that starts late fails at
            // once with TimeoutException instead of querying.
            Future<JSONObject> configuration=READERS.submit(new Callable<JSONObject>(){
                public JSONObject call()throws Exception{
                    WeltTelemetryPolicy.requireTime(SystemClock.elapsedRealtime(),deadline);
                    return configuration(catalog.getString("configurationUri"));
                }
            });
            try{result.put("configuration",WeltTelemetryPolicy.await(configuration,SystemClock.elapsedRealtime(),deadline,WeltTelemetryPolicy.CONFIGURATION_MS));}
            catch(Exception error){configuration.cancel(true);result.put("configurationError",error(error));}
            JSONArray requests=catalog.getJSONArray("requests");
            JSONArray collected=new JSONArray();
            int collectedCount=0,optionalUnavailable=0,errorCount=0;
            for(int index=0;index<requests.length();index++){
                JSONObject request=requests.getJSONObject(index);
                // Each entry starts as a deep copy of its request, so the status and value added
                // below never change the catalog.
                JSONObject current=new JSONObject(request.toString());
                long start=SystemClock.elapsedRealtime();
                // Once the budget is spent, the remaining requests are still listed and each
                // counts as an error. Every pass raises exactly one counter, so requested always
                // equals collected plus optionalUnavailable plus errors.
                if(start>=deadline){
                    current.put("status","not-collected").put("error","Snapshot time budget exhausted");
                    errorCount++;
                    collected.put(current);
                    continue;
                }
                Future<JSONObject> getter=READERS.submit(new Callable<JSONObject>(){
                    public JSONObject call()throws Exception{
                        WeltTelemetryPolicy.requireTime(SystemClock.elapsedRealtime(),deadline);
                        return readGetter(request);
                    }
                });
                try{
                    long started=SystemClock.elapsedRealtime();
                    JSONObject reading=WeltTelemetryPolicy.await(getter,started,deadline,WeltTelemetryPolicy.GETTER_MS);
                    current.put("status","ok").put("value",reading.get("value")).put("rawParcelBase64",reading.getString("rawParcelBase64"));
                    String name=request.getString("name");
                    if(name.equals("getVehicleVIN")||name.equals("getVehicleVINMCU")){
                        // the head unit's own VIN wins over the MCU copy
                        String vin=String.valueOf(reading.opt("value")).trim();
                        // The value is trimmed, then must be 17 uppercase letters or digits
                        // without I, O or Q. getVehicleVIN always overwrites, and the MCU getter
                        // fills only an empty slot, so catalog order does not change the outcome.
                        if(vin.matches("[A-HJ-NPR-Z0-9]{17}")&&(name.equals("getVehicleVIN")||result.isNull("vin")))
                            result.put("vin",vin);
                    }
                    if(request.getString("name").equals("getMCUVersion"))result.put("mcu",reading.get("value"));
                    collectedCount++;
                }catch(Exception error){
                    // cancel has no effect on a task that already finished and interrupts one
                    // still running.
                    getter.cancel(true);
                    // Only a missing service among three listed names counts as optional. Any
                    // other failure, including those names failing in another way, is a collection
                    // error.
                    if(WeltTelemetryPolicy.optionalUnavailable(error)){
                        current.put("status","optional-unavailable").put("optional",true)
                            .put("reason","Optional Java service is not published or visible to this reader");
                        optionalUnavailable++;
                    }else{current.put("status","collection-error").put("error",error(error));errorCount++;}
                }
                collected.put(current);
            }
            result.put("telemetry",collected);
            result.put("requestedGetterCount",requests.length());
            result.put("collectionSummary",new JSONObject()
                .put("requested",requests.length()).put("collected",collectedCount)
                .put("optionalUnavailable",optionalUnavailable).put("errors",errorCount));
        }catch(Throwable error){
            // Throwable is caught so that even an Error still ends with printed JSON holding
            // whatever was gathered.
            try{result.put("collectionError",error(error));}catch(Exception ignored){}
        }finally{
            // shutdownNow interrupts any worker still running before the output is written.
            READERS.shutdownNow();
        }
        System.out.println(result.toString());
        System.out.flush();
        // exit(0) ends the process even if a worker stays blocked. Failures appear only inside the
        // JSON, never in the exit status.
        System.exit(0);
    }
}
