// Stand-in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: the licence service, which here always refuses.
package kd.bos.servicehelper.license;

/**
 * No licence is granted here.
 */
public class LicenseServiceHelper {

    /**
     * The product instance code of the licence; there is none, so it is always null.
     */
    public static String getProductInstCode() {
        return null;
    }
}
