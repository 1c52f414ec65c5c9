/* Stand-in for the MSA OAID SDK's listener (device-id service, not served). */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
