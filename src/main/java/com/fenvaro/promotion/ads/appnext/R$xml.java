package com.fenvaro.promotion.ads.appnext;

public final class R$xml {
    /**
     * Resource ID of the network security XML resource.
     */
    public static final int network_security_config = 0x7f140002;

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private R$xml() {
    }
}
