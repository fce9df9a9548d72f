/*
 * Stands in for the head unit's vehicle binder services, com.brinorix.CarControlService and
 * com.brinorix.McuService, as ServiceManager publishes them. They answer from the unit's own VIN
 * and MCU version in <welt.vehicle>/vin and <welt.vehicle>/mcu_version (default /data/vehicle, one
 * line each); a service whose file is missing is not published.
 *   CarControlService (ICarControlService) 1: VIN, Java style (no-exception header, String)
 *   McuService (IMcuService)               1: VIN, Java style
 *                                          2: MCU version as raw NUL-terminated ASCII
 */
package welt.stub.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class VehicleServices {
    private static final Map<String, IBinder> SERVICES = new ConcurrentHashMap<>();

    private VehicleServices() {}

    /** Publishes each service whose files exist in dir. */
    static void register(File dir) throws IOException {
        String vin = line(new File(dir, "vin"));
        String mcu = line(new File(dir, "mcu_version"));
        if (vin != null) {
            SERVICES.put("com.brinorix.CarControlService", new Service("com.brinorix.ICarControlService", vin, null));
            if (mcu != null) SERVICES.put("com.brinorix.McuService", new Service("com.brinorix.IMcuService", vin, mcu));
        }
    }

    private static String line(File file) throws IOException {
        if (!file.isFile()) return null;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        return lines.isEmpty() ? "" : lines.get(0).trim();
    }

    private static final class Service extends Binder {
        private final String token, vin, mcu;

        Service(String token, String vin, String mcu) {
            this.token = token;
            this.vin = vin;
            this.mcu = mcu;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(token);
                reply.writeNoException();
                reply.writeString(vin);
                return true;
            }
            if (code == 2 && mcu != null) {
                data.enforceInterface(token);
                RawParcel.write(reply, (mcu + "\0").getBytes(StandardCharsets.US_ASCII));
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /** ServiceManager that also knows the vehicle services. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Manager extends ShadowServiceManager {
        @Implementation
        protected static IBinder checkService(String name) {
            IBinder service = SERVICES.get(name);
            return service != null ? service : ShadowServiceManager.checkService(name);
        }

        @Implementation
        protected static IBinder getService(String name) {
            IBinder service = SERVICES.get(name);
            return service != null ? service : ShadowServiceManager.getService(name);
        }
    }

    /**
     * Robolectric's Parcel marshalls to its own object-stream format, so raw bytes a native service
     * writes (Parcel::write on the unit) could never come first. A parcel filled by write marshalls
     * to exactly those bytes, padded to 4 like Parcel::write, until its buffer is freed.
     */
    @Implements(value = Parcel.class, isInAndroidSdk = false)
    public static class RawParcel extends ShadowParcel {
        private static final Map<Long, byte[]> RAW = new ConcurrentHashMap<>();

        static void write(Parcel parcel, byte[] bytes) {
            byte[] padded = Arrays.copyOf(bytes, (bytes.length + 3) & ~3);
            for (int i = 0; i < padded.length; i += 4) {
                parcel.writeInt((padded[i] & 0xff) | (padded[i + 1] & 0xff) << 8
                        | (padded[i + 2] & 0xff) << 16 | (padded[i + 3] & 0xff) << 24);
            }
            RAW.put(ReflectionHelpers.<Long>getField(parcel, "mNativePtr"), padded);
        }

        @Implementation
        protected static byte[] nativeMarshall(long pointer) {
            byte[] raw = RAW.get(pointer);
            return raw != null ? raw.clone() : ShadowParcel.nativeMarshall(pointer);
        }

        @Implementation
        protected static void nativeFreeBuffer(long pointer) {
            RAW.remove(pointer);
            ShadowParcel.nativeFreeBuffer(pointer);
        }

        @Implementation
        protected static void nativeDestroy(long pointer) {
            RAW.remove(pointer);
            ShadowParcel.nativeDestroy(pointer);
        }
    }
}
