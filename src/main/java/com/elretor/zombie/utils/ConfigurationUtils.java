package com.elretor.zombie.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/** 
 * Utility class for checking Dps runtime configuration, primarily to determine whether or not
 * this is a development build.
 */
public class ConfigurationUtils {
    
    /** 
     * This is the hashCode of the signature that Dps uses to create debug builds.
     */
    private static final int DEBUG_SIGNATURE_HASHCODE = 348984625;
    
    /** This is the Distinguished Name that we use to sign debug builds. */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    
    /** Cached boolean of whether or not this is a development build. */
    private static Boolean _isDevelopmentBuild = null;
    
    /**
     * 
     * Use to check the signature of the package that owns this context. If there is no owner (for instance,
     * you are running in a test framework), this will also assume that it is a debug build.
     * 
     * @return boolean Returns true if this APK is built from the known debug key.
     */
    public static boolean isDevelopmentBuild(Context context) {
        // The result is cached in a static field with no synchronization. Concurrent first calls
        // may each compute it, but they reach the same answer.
        if(_isDevelopmentBuild == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                // A package with no signatures is treated as a development build, for example when
                // running under a test framework.
                if (signatures == null || signatures.length == 0) {
                    // assuming this is a test build
                    return _isDevelopmentBuild = true;
                }
                
                for (Signature signature : signatures) {
                    // This is a fast check against a fixed signature hash. The certificate check
                    // below catches other debug keys that share the debug distinguished name.
                    if (signature.hashCode() == DEBUG_SIGNATURE_HASHCODE) {
                        return _isDevelopmentBuild = true;
                    }
                    
                    // check certificates
                    try {
                        // A certificate that cannot be parsed is skipped silently, and the loop
                        // moves on to the next signature.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                        if(cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                            return _isDevelopmentBuild = true;
                        }
                    } catch (CertificateException e) {}
                }
                return _isDevelopmentBuild = false;
            } catch (PackageManager.NameNotFoundException e) {
                // If our own package cannot be found, the app is treated as a release build, and
                // that answer is cached as well.
                return _isDevelopmentBuild = false;
            }
        }
        return _isDevelopmentBuild;
    }   
}
