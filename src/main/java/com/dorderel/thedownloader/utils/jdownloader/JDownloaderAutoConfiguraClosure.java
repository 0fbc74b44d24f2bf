package com.dorderel.thedownloader.utils.jdownloader;

/**
 * Shows the external address that AutoConfigura found.
 */
class JDownloaderAutoConfiguraClosure implements Runnable {
    private final JDownloader.AutoConfigura ac;

    JDownloaderAutoConfiguraClosure(JDownloader.AutoConfigura ac) {
        this.ac = ac;
    }

    @Override
    public void run() {
        ac.setTextoIpExterna(ac.d, JDownloader.ipExterna);
    }
}
