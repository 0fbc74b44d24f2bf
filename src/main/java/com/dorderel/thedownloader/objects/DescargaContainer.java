package com.dorderel.thedownloader.objects;

import android.content.Context;

import com.dorderel.thedownloader.services.DownloadConnector;

import java.util.ArrayList;

/**
 * The one in-memory list of all downloads, loaded from the database. A reload replaces the list
 * instead of changing it, so a loop over the old list is never disturbed.
 */
public class DescargaContainer {
    private static ArrayList<Descarga> descargas = null;
    private static DownloadConnector connector = null;

    public static void setConnector(DownloadConnector c) {
        connector = c;
    }

    public static synchronized ArrayList<Descarga> getDescargas(Context c) {
        if (descargas == null) {
            reloadDescargas(c);
        }
        return descargas;
    }

    /**
     * Reads the list from the database again and tells the connector, so the list on screen shows
     * what is stored.
     */
    public static synchronized void reloadDescargas(Context c) {
        descargas = new DescargaDBAdapter(c).getDescargas();
        updated(true);
    }

    public static void update(Context c, Descarga d) {
        update(c, d, false);
    }

    /**
     * Stores the record and puts d in place of the list's entry with its id, so the list shows
     * the object that the download is updating.
     */
    public static void update(Context c, Descarga d, boolean forced) {
        DescargaDBAdapter.updateDescarga(c, d, forced);
        synchronized (DescargaContainer.class) {
            ArrayList<Descarga> list = getDescargas(c);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == d.getId()) {
                    list.set(i, d);
                }
            }
        }
    }

    public static void updated(boolean changed) {
        if (changed && connector != null && connector.isConnected()) {
            connector.updated();
        }
    }

    public static boolean exists(Context c, Descarga d) {
        for (Descarga x : getDescargas(c).toArray(new Descarga[0])) {
            if (x != null && x.getId() == d.getId()) {
                return true;
            }
        }
        return false;
    }
}
