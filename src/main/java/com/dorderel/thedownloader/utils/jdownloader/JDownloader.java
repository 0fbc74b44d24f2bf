/*
 * Keeps a list of remote-control server addresses in preferences and sends download links to one
 * of them over HTTP. The addresses are stored as one string joined by "---" under the key IP:
 * getIps splits it, addIp and removeIp rebuild it, and jdAdapter shows it in the dialogs.
 * chooseServer and jd open the same server dialog and differ only in what a tap does: chooseServer
 * runs a callback, jd sends a link. The wizard's AutoConfigura task fetches the external address
 * and scans the local network for a server. It leaves its results in the static fields ipExterna,
 * ipInterna and port, which the Save button stores and the Show runnables display.
 */
package com.dorderel.thedownloader.utils.jdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Downloader;
import com.dorderel.thedownloader.objects.Prefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDownloader {
    public static final String IP = "com.example.thedownloader.ips";
    public static final String TAG = "JDownloader";
    public static String chosen = "";
    /**
     * External address, internal address and port written by AutoConfigura; static so the Save
     * button and the Show runnables read what the last run wrote.
     */
    static String ipExterna = "";
    static String ipInterna = "";
    static String port = "";
    /**
     * Static, so one flag is shared by every AutoConfigura: each run sets it true when it starts,
     * onCancelled sets it false, and the scan loop and the UI updates check it.
     */
    private static boolean running = true; // Para detener la actividad

    public boolean sendLink(Context mContext, String url,
                            ProgressDialog pd, int ipIndex) {
        String ipAUsar = "http://" + getIp(mContext, ipIndex);

        return sendLink(mContext, url, pd, ipAUsar);

    }

    /**
     * Returns true only when the response contains "Link(s) added" but not the form "Link(s)
     * added. ()"; any exception leaves error true, so a failure returns false. When pd is given,
     * mContext must be an Activity, because the message update is posted through runOnUiThread.
     */
    public boolean sendLink(Context mContext, String url, ProgressDialog pd,
                            String ipAUsar) {
        boolean error = true;

        try {

            if (pd != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        pd.setMessage(mContext.getString(R.string.enviandoA)
                                + ": " + ipAUsar);
                    }
                });
            }

            String partUrl = "/action/add/links/"
                    + "grabber0/start1/";

            String urlT = ipAUsar + partUrl + Uri.encode(url, ":/");

            String ret = new Downloader().download(urlT);

            error = !ret.contains("Link(s) added") || ret.contains("Link(s) added. ()");

        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
        }

        // The dialog is dismissed after the try on success and failure alike, so an exception
        // never leaves it showing.
        if (pd != null) {
            pd.dismiss();
        }

        return !error;
    }

    /**
     * Opens the server dialog; tapping an entry stores it in chosen, closes the dialog and then
     * runs r. A long press deletes the entry and puts its text into the edit box, so it can be
     * changed and added again.
     */
    public static void chooseServer(final Activity c, final Runnable r) {

        final Dialog d = new Dialog(c, R.style.FondoTransparente);
        d.setContentView(R.layout.jdownloader);

        final EditText et = (EditText) d.findViewById(R.id.etNew);
        final ListView lista = (ListView) d.findViewById(R.id.listaJd);
        lista.setAdapter(new jdAdapter(c));
        lista.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                String eliminar = ((jdAdapter) lista.getAdapter())
                        .getItem(position);
                removeIp(c, eliminar);
                ((jdAdapter) lista.getAdapter()).refresh();

                et.setText(eliminar);

                return true;
            }
        });
        lista.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                jdAdapter adapter = (jdAdapter) lista.getAdapter();
                setChosen("http://" + adapter.getItem(position));
                d.dismiss();

                r.run();
            }
        });

        et.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                addIp(c, lista, et);
                return true;
            }
        });

        Button add = (Button) d.findViewById(R.id.btnAdd);
        add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addIp(c, lista, et);

            }
        });

        Button close = (Button) d.findViewById(R.id.btnCancel);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        Button btnWizard = (Button) d.findViewById(R.id.btnWizard);
        // Treats the device as on Wi-Fi when the connection reports a non-zero address; if the
        // lookup throws, connected stays false and the wizard button is hidden.
        boolean connected = false;
        try {
            WifiManager m = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            connected = m.getConnectionInfo().getIpAddress() != 0;
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        if (!connected) {
            btnWizard.setVisibility(View.GONE);
        }

        btnWizard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The wizard is a second dialog that cannot be cancelled while the task runs;
                // onPostExecute makes it cancelable again.
                final Dialog d = new Dialog(c, R.style.FondoTransparente);
                final AutoConfigura ac = new AutoConfigura();
                ac.activity = c;
                d.setContentView(R.layout.jdownloader_wizard);
                d.setCancelable(false);
                d.show();

                Button ok = (Button) d.findViewById(R.id.btnOk);
                ok.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // OK is disabled before execute because an AsyncTask instance can be
                        // executed only once, and a second execute would throw.
                        v.setEnabled(false);
                        ac.execute(d);

                    }
                });

                Button cancel = (Button) d.findViewById(R.id.btnCancel);
                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        if (ac != null) {
                            ac.cancel(true);
                        }
                    }
                });

                Button save = (Button) d.findViewById(R.id.btnSave);
                save.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (ipExterna.length() > 0) {
                            addIp(ipExterna + ":" + port, c);
                        }
                        if (ipInterna.length() > 0) {
                            addIp(ipInterna + ":" + port, c);
                        }

                        d.dismiss();
                        ((jdAdapter) lista.getAdapter()).refresh();
                    }
                });
            }
        });

        d.show();

    }

    private static void setChosen(String s) {
        chosen = s;
    }

    /**
     * Returns the entry at index, or the first entry when index is outside 0..length-1; e.g. with
     * two entries, index 5 or -1 gives entry 0. Returns null when nothing is stored.
     */
    public static String getIp(Context mContext, int index) {
        String[] ips = getIps(mContext);
        if (ips == null || ips.length == 0) {
            return null;
        }

        int posicion = 0;// Posicion por defecto
        if (!(index < 0 || index >= ips.length)) {
            posicion = index;
        }

        return ips[posicion];
    }

    public static String[] getIps(Context mContext) {
        String ips = Prefs.getString(mContext, IP, "");
        // An empty preference yields an empty array rather than the [""] that split would return.
        // The trailing separators left by removeIp add no empty entries, because split drops
        // trailing empty strings.
        return ips.length() == 0 ? new String[0] : ips.split("---");
    }

    /**
     * Appends ip after the existing entries, trimming them and dropping blanks. Duplicates are not
     * checked, so the same address can be stored twice, and the new entry gets no trailing
     * separator.
     */
    public static void addIp(String ip, Context mContext) {
        String[] ips = getIps(mContext);
        String salida = "";
        for (String s : ips) {
            s = s.trim();
            if (s.length() > 0) {
                salida += s + "---";
            }
        }
        salida += ip;
        setIps(mContext, salida);
    }

    /**
     * Drops every entry exactly equal to ip, so all duplicates go at once, and writes each
     * remaining entry followed by "---". Removing the last entry stores an empty string.
     */
    public static void removeIp(Context mContext, String ip) {
        String[] ips = getIps(mContext);

        ArrayList<String> tmp = new ArrayList<String>();

        for (String s : ips) {
            if (!s.equals(ip)) {
                tmp.add(s);
            }
        }

        String salida = "";
        for (String s : tmp) {
            s = s.trim();
            if (s.length() > 0) {
                salida += s + "---";
            }
        }

        setIps(mContext, salida);
    }

    public static void setIps(Context mContext, String ips) {
        Prefs.put(mContext, IP, ips);
    }

    public static boolean isConfigured(Context mContext) {
        return ipsConfigured(mContext) > 0;
    }

    /**
     * Counts the stored entries; isConfigured is true when at least one exists.
     */
    public static int ipsConfigured(Context mContext) {
        return getIps(mContext).length;
    }

    /**
     * Opens the same dialog as chooseServer, but a tap sends url to the tapped server through
     * ServerClickListener instead of running a callback.
     */
    public static final void jd(final Activity c, final String url) {
        final Dialog d = new Dialog(c, R.style.FondoTransparente);
        d.setContentView(R.layout.jdownloader);

        final EditText et = (EditText) d.findViewById(R.id.etNew);
        final ListView lista = (ListView) d.findViewById(R.id.listaJd);
        lista.setAdapter(new jdAdapter(c));
        lista.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                String eliminar = ((jdAdapter) lista.getAdapter())
                        .getItem(position);
                removeIp(c, eliminar);
                ((jdAdapter) lista.getAdapter()).refresh();

                et.setText(eliminar);

                return true;
            }
        });
        lista.setOnItemClickListener(new ServerClickListener(c, d, url));

        et.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                addIp(c, lista, et);
                return true;
            }
        });

        Button add = (Button) d.findViewById(R.id.btnAdd);
        add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                addIp(c, lista, et);

            }
        });

        Button close = (Button) d.findViewById(R.id.btnCancel);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        Button btnWizard = (Button) d.findViewById(R.id.btnWizard);
        boolean connected = false;
        try {
            WifiManager m = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            connected = m.getConnectionInfo().getIpAddress() != 0;
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        if (!connected) {
            btnWizard.setVisibility(View.GONE);
        }

        btnWizard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                final Dialog d = new Dialog(c, R.style.FondoTransparente);
                final AutoConfigura ac = new AutoConfigura();
                ac.activity = c;
                d.setContentView(R.layout.jdownloader_wizard);
                d.setCancelable(false);
                d.show();

                Button ok = (Button) d.findViewById(R.id.btnOk);
                ok.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        ac.execute(d);

                    }
                });

                Button cancel = (Button) d.findViewById(R.id.btnCancel);
                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        if (ac != null) {
                            ac.cancel(true);
                        }
                    }
                });

                Button save = (Button) d.findViewById(R.id.btnSave);
                save.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (ipExterna.length() > 0) {
                            addIp(ipExterna + ":" + port, c);
                        }
                        if (ipInterna.length() > 0) {
                            addIp(ipInterna + ":" + port, c);
                        }

                        d.dismiss();
                        ((jdAdapter) lista.getAdapter()).refresh();
                    }
                });
            }
        });

        d.show();
    }

    /**
     * Stores the typed address, if there is one, then clears the box and scrolls to the last row,
     * where addIp puts new entries. The keyboard is hidden even when the box was empty.
     */
    private static void addIp(Context c, ListView lista, EditText et) {
        if (et.getText().toString().length() > 0) {
            String ip = et.getText().toString();

            addIp(ip, c);

            ((jdAdapter) lista.getAdapter()).refresh();
            et.setText("");

            try {
                // Any failure of setSelection is ignored; with a non-empty list, the new entry is
                // at count - 1.
                lista.setSelection(lista.getAdapter().getCount() - 1);
            } catch (Exception e) {
            }

        }
        escondeTeclado(c, et);
    }

    /**
     * Hides the soft keyboard for the field's window and drops the field's focus.
     */
    private static void escondeTeclado(Context c, View myEditText) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);

        myEditText.clearFocus();
    }

    /**
     * Posts accion=get_ip and returns the response body as the external address; on an exception
     * it returns an empty string, which the Save button then skips.
     */
    private static String getMyIP(Activity activity) {
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("accion", "get_ip"));

        String res = "";
        try {
            res = new Downloader().sendPost(
                    "http://www.ipservice.example/series/user.php", param, activity);
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
        }

        return res;
    }

    /**
     * Runs the wizard: doInBackground fetches the external address and scans the local network,
     * posting text updates to the UI thread, and onPostExecute swaps OK and Cancel for Save. The
     * wizard dialog is the single execute argument and is kept in d for the Show runnables.
     */
    static class AutoConfigura extends AsyncTask<Dialog, Void, Void> {

        public Dialog d;
        public Activity activity;

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Dialog... params) {
            running = true;
            this.d = params[0];
            // The port is read from the wizard's field and used for every probe and for the saved
            // entries.
            port = getPort(d).getText().toString();
            // ipInterna is cleared first so a scan that finds nothing does not leave an earlier
            // run's address to be saved.
            ipInterna = "";
            ipExterna = getMyIP(activity);
            Log.i(TAG, "IP: " + ipExterna + ":" + port);

            if (running) {
                activity.runOnUiThread(new ShowExternalIp(this));

                boolean encontrado = false;
                int host = 1;
                WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                Log.i(TAG, "IPAddress: " + ipAddress);
                String actualIpAddress = "";
                try {
                    String ipBinary = Integer.toBinaryString(ipAddress);

                    while (ipBinary.length() < 32) {
                        ipBinary = "0" + ipBinary;
                    }

                    // La direccion viene en orden inverso de bytes
                    String a = ipBinary.substring(8, 16);
                    String b = ipBinary.substring(16, 24);
                    String c = ipBinary.substring(24, ipBinary.length());

                    actualIpAddress = Integer.parseInt(c, 2) + "." + Integer.parseInt(b, 2)
                            + "." + Integer.parseInt(a, 2) + ".";
                    Log.i(TAG, "IPAdress fix: " + actualIpAddress);
                } catch (Exception ex) {
                    // If the conversion fails, the prefix stays empty and the scan loop below does
                    // not run.
                    Log.e(TAG, "Error: " + ex.getLocalizedMessage());
                }
                Downloader downloader = new Downloader();

                while (!encontrado && host < 255 && running && !"".equals(actualIpAddress)) {
                    String url = "http://" + actualIpAddress + "" + host + ":" + port;
                    String ipBeingTried = actualIpAddress + "" + host;

                    // The address is captured in the runnable now, because host changes before the
                    // UI thread may run it.
                    activity.runOnUiThread(new ShowIpBeingTried(this, ipBeingTried));

                    String tmp = downloader.download(url, 333);

                    encontrado = (encontrado || tmp.contains("JDRemoteControl"));

                    if (encontrado) {
                        ipInterna = actualIpAddress + "" + host;
                    }

                    host++;
                }
                downloader.clean();

                // The internal address is shown only if running is still true and a server
                // answered.
                if (running) {
                    if (encontrado) {
                        activity.runOnUiThread(new ShowInternalIp(this));
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Save is shown only while running is still true; the dialog becomes cancelable either
         * way.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (running) {
                muestraGuardar(d);
            }
            d.setCancelable(true);
            super.onPostExecute(result);
        }

        private EditText getPort(Dialog d) {
            return (EditText) d.findViewById(R.id.etPort);
        }

        private Button getOk(Dialog d) {
            return (Button) d.findViewById(R.id.btnOk);
        }

        private Button getCancel(Dialog d) {
            return (Button) d.findViewById(R.id.btnCancel);
        }

        /**
         * Fills the %s placeholder of the wizard string with texto by plain text replacement, not
         * by String.format.
         */
        final void setTextoIpExterna(Dialog d, String texto) {
            String txt = d.getContext().getResources()
                    .getString(R.string.wizard_text_005).replace("%s", texto);

            getIpExterna(d).setText(txt);
        }

        final void setTextoIpInterna(Dialog d, String texto) {
            getIpInterna(d).setText(
                    d.getContext().getString(R.string.wizard_text_006)
                            .replace("%s", texto));
        }

        private TextView getIpExterna(Dialog d) {
            return (TextView) d.findViewById(R.id.tvIPExterna);
        }

        private TextView getIpInterna(Dialog d) {
            return (TextView) d.findViewById(R.id.tvIPInterna);
        }

        private Button getSave(Dialog d) {
            return (Button) d.findViewById(R.id.btnSave);
        }

        private void muestraGuardar(Dialog d) {
            getOk(d).setVisibility(View.GONE);
            getCancel(d).setVisibility(View.GONE);

            getSave(d).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds a snapshot of the stored addresses that changes only when refresh re-reads
     * preferences, which is why each add or remove in the dialogs calls refresh.
     */
    static class jdAdapter extends BaseAdapter {
        private final Context context;
        private String[] mIps = new String[0];

        public jdAdapter(Context c) {
            context = c;
            mIps = getIps(context);
        }

        public void refresh() {
            mIps = getIps(context);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mIps.length;
        }

        @Override
        public String getItem(int position) {
            return mIps[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are always 0; the click handlers use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses convertView when one is given and inflates a row only for a new view.
            if (v == null) {
                v = View.inflate(context, R.layout.row_jdownloader, null);
            }

            TextView tvJd = (TextView) v.findViewById(R.id.tvJd);
            tvJd.setText(getItem(position));

            return v;
        }

    }

    /**
     * Row listener of jd: the tapped server becomes the chosen one, the dialog closes and the
     * link is sent there.
     */
    static class ServerClickListener implements AdapterView.OnItemClickListener {
        private final Activity activity;
        private final Dialog dialog;
        private final String url;

        ServerClickListener(Activity activity, Dialog dialog, String url) {
            this.activity = activity;
            this.dialog = dialog;
            this.url = url;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            jdAdapter adapter = (jdAdapter) parent.getAdapter();
            setChosen("http://" + adapter.getItem(position));
            dialog.dismiss();
            new LinkSender(activity, url).start();
        }
    }

    /**
     * Shows a short toast with the link_sent text; as a Runnable it can be handed to runOnUiThread
     * from a worker thread.
     */
    static class LinkSentToast implements Runnable {
        final LinkSender sender;
        private final Activity activity;

        LinkSentToast(LinkSender sender, Activity activity) {
            this.sender = sender;
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity,
                    activity.getString(R.string.link_sent),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like LinkSentToast, but with the link_not_sent text.
     */
    static class LinkNotSentToast implements Runnable {
        final LinkSender sender;
        private final Activity activity;

        LinkNotSentToast(LinkSender sender, Activity activity) {
            this.sender = sender;
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity,
                    activity.getString(R.string.link_not_sent),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the external address that AutoConfigura found.
     */
    static class ShowExternalIp implements Runnable {
        private final AutoConfigura ac;

        ShowExternalIp(AutoConfigura ac) {
            this.ac = ac;
        }

        @Override
        public void run() {
            // Reads the static ipExterna at run time, so it shows the value current at that
            // moment.
            ac.setTextoIpExterna(ac.d, ipExterna);
        }
    }

    /**
     * Shows the address that AutoConfigura is trying.
     */
    static class ShowIpBeingTried implements Runnable {
        private final AutoConfigura ac;
        private final String ip;

        ShowIpBeingTried(AutoConfigura ac, String ip) {
            this.ac = ac;
            this.ip = ip;
        }

        @Override
        public void run() {
            ac.setTextoIpInterna(ac.d, ip);
        }
    }

    /**
     * Shows the internal address where AutoConfigura found a remote control.
     */
    static class ShowInternalIp implements Runnable {
        private final AutoConfigura ac;

        ShowInternalIp(AutoConfigura ac) {
            this.ac = ac;
        }

        @Override
        public void run() {
            // Reads ipInterna at run time; doInBackground sets it before posting this, and only
            // when a server was found.
            ac.setTextoIpInterna(ac.d, ipInterna);
        }
    }

}
