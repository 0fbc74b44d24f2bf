package com.dorderel.thedownloader.utils.jdownloader;

/**
 * Shows the internal address where AutoConfigura found a remote control.
 */
class JDownloaderAutoConfiguraClosure3 implements Runnable {
    private final JDownloader.AutoConfigura ac;

    JDownloaderAutoConfiguraClosure3(JDownloader.AutoConfigura ac) {
        this.ac = ac;
    }

    @Override
    public void run() {
        ac.setTextoIpInterna(ac.d, JDownloader.ipInterna);
    }
}
