/* Stand-in for the terminal SDK (see stubs/ in the README): the terminal's identity, as Command.getMPOSVerion reads it. */
package com.centerm.command;

public class MPOSVersion {
    private final String sn;
    private final String ksn;
    private final String vendorId;
    private final String hardwareVer;
    private final String softwareVer;
    private final String model;
    private final String modulesStatus;
    private final boolean init;
    private final byte[] productId;

    MPOSVersion(String sn, String ksn, String vendorId, String hardwareVer, String softwareVer, String model,
                String modulesStatus, boolean init, byte[] productId) {
        this.sn = sn;
        this.ksn = ksn;
        this.vendorId = vendorId;
        this.hardwareVer = hardwareVer;
        this.softwareVer = softwareVer;
        this.model = model;
        this.modulesStatus = modulesStatus;
        this.init = init;
        this.productId = productId;
    }

    public String getCMPOSSN() {
        return sn;
    }

    public String getKSN() {
        return ksn;
    }

    public String getVendorID() {
        return vendorId;
    }

    public String getHardWarever() {
        return hardwareVer;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    public String getMPOSModel() {
        return model;
    }

    public String getModulesStatus() {
        return modulesStatus;
    }

    public boolean isInit() {
        return init;
    }

    public byte[] getProductId() {
        return productId;
    }
}
