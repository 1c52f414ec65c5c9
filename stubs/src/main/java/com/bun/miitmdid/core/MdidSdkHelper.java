/*
 * Stand-in for the MSA OAID SDK (device-id service), which is not served. It accepts a
 * certificate that parses as a currently valid X.509 certificate, and once one is accepted it
 * hands the ids to the listener at once. The ids are random and kept per install, as an OAID is.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20220815;
    private static final int RESULT_OK = 1008610;
    private static final int RESULT_CERT_ERROR = 1008616;
    private static boolean sCertValid = false;

    public static boolean InitCert(Context context, String pem) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            cert.checkValidity();
            sCertValid = true;
        } catch (Exception e) {
            sCertValid = false;
        }
        return sCertValid;
    }

    public static void setGlobalTimeout(long timeout) {
        // The ids are answered at once, so no timeout is needed.
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        if (!sCertValid) {
            return RESULT_CERT_ERROR;
        }
        SharedPreferences ids = context.getSharedPreferences("mdid_ids", Context.MODE_PRIVATE);
        listener.onSupport(new IdSupplierImpl(id(ids, "oaid", isGetOAID), id(ids, "vaid", isGetVAID),
                id(ids, "aaid", isGetAAID)));
        return RESULT_OK;
    }

    private static String id(SharedPreferences ids, String key, boolean wanted) {
        if (!wanted) {
            return "";
        }
        String value = ids.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            ids.edit().putString(key, value).commit();
        }
        return value;
    }
}
