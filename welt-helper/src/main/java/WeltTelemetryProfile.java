/**
 * Accepts a device only when its model is one of two known strings and its build fingerprint is
 * one of two known builds. The catalog must also list that fingerprint, checked against the array
 * when one is given and against the single catalog value otherwise.
 */
final class WeltTelemetryProfile {
    private static final String BUILD_29="HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/29:user/dev-keys";
    private static final String BUILD_66="HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/66:user/dev-keys";
    private WeltTelemetryProfile(){}
    static boolean accepts(String model,String fingerprint,String catalog,String[] allowed){
        if(!"CQ1301".equals(model)&&!"CQ1301-AA".equals(model))return false;
        if(!BUILD_29.equals(fingerprint)&&!BUILD_66.equals(fingerprint))return false;
        if(allowed==null)return fingerprint.equals(catalog);
        for(String value:allowed)if(fingerprint.equals(value))return true;
        return false;
    }
}
