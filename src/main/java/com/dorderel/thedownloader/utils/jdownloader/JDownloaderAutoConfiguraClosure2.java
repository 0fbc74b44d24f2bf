package com.dorderel.thedownloader.utils.jdownloader;

/**
 * Shows the address that AutoConfigura is trying.
 */
class JDownloaderAutoConfiguraClosure2 implements Runnable {
    private final JDownloader.AutoConfigura ac;
    private final String ip;

    JDownloaderAutoConfiguraClosure2(JDownloader.AutoConfigura ac, String ip) {
        this.ac = ac;
        this.ip = ip;
    }

    @Override
    public void run() {
        ac.setTextoIpInterna(ac.d, ip);
    }
}
