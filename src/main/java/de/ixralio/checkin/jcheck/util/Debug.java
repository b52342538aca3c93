/*
 * Answers two debug questions. One is whether the installed package is signed with a certificate
 * whose subject contains the Android debug common name. The other is whether the application flags
 * mark it debuggable. Settings.isDebug combines the first with a stored preference.
 */
package de.ixralio.checkin.jcheck.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Debug {
    
    private static final String DEBUG_CN = "CN=Android Debug";

    /**
     * Parses each signing certificate as X.509 and stops at the first whose subject contains
     * DEBUG_CN. A null signature array gives false, and so does any exception, such as an unknown
     * package or a certificate that fails to parse.
     */
    public static boolean isDebugBuild(Context context) {
        boolean res = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;

            if (signatures == null) {
                res = false;
            } else {
                for (Signature signature : signatures) {
                    CertificateFactory certFactory= CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

                    res = cert.getSubjectX500Principal().toString().contains(DEBUG_CN);
                    if (res) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // result stays false
        }
        return res;
    }

    /**
     * Tests only the FLAG_DEBUGGABLE bit of the application flags; signing is not considered.
     */
    public static boolean isDebuggable(Context context) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        return (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
