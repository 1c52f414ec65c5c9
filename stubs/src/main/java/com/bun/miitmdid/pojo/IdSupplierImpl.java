/*
 * Stand-in for the MSA OAID SDK's supplier (device-id service, not served). Made without ids it
 * stands for a device that gives none.
 */
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier {
    private final String mOAID;
    private final String mVAID;
    private final String mAAID;

    public IdSupplierImpl() {
        this("", "", "");
    }

    public IdSupplierImpl(String oaid, String vaid, String aaid) {
        mOAID = oaid;
        mVAID = vaid;
        mAAID = aaid;
    }

    @Override
    public boolean isSupported() {
        return !mOAID.isEmpty();
    }

    @Override
    public boolean isLimited() {
        return false;
    }

    @Override
    public String getOAID() {
        return mOAID;
    }

    @Override
    public String getVAID() {
        return mVAID;
    }

    @Override
    public String getAAID() {
        return mAAID;
    }
}
