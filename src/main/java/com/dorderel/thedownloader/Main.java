/*
 * Shows the downloads as a list and turns user choices and incoming intents into calls on the
 * DownloadConnector. Calls that need the service run on background threads that first wait for the
 * binding, then post their screen work back to the UI thread. Every change on screen goes through
 * the refresh runnable, which makes the adapter copy DescargaContainer's list again. The static
 * configShown is shared by every instance of the activity.
 */
package com.dorderel.thedownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorderel.thedownloader.objects.Constants;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.DescargaContainer;
import com.dorderel.thedownloader.objects.FDActivity;
import com.dorderel.thedownloader.services.DownloadConnector;
import com.dorderel.thedownloader.services.FasterDownloadsService;
import com.dorderel.thedownloader.specific.Multipurpose;

import java.util.ArrayList;

/**
 * The download list. It binds FasterDownloadsService through a DownloadConnector and adds the
 * downloads that reach it by intent: from the browser, from MultiDownload, from Constants and
 * the notification's stop and cancel actions.
 */
public class Main extends FDActivity {
    public static final String TAG = "Main";
    /**
     * Prefix of every extra name read here, e.g. KEY + "url" is "com.dorderel.thedownloader.url".
     */
    private static final String KEY = "com.dorderel.thedownloader.";
    /**
     * Index i names the row of download thread i; ViewHolder looks up exactly eight, so this array
     * must keep eight entries.
     */
    private static final int[] THREAD_IDS = new int[] {
            R.id.thread0, R.id.thread1, R.id.thread2, R.id.thread3,
            R.id.thread4, R.id.thread5, R.id.thread6, R.id.thread7 };
    /**
     * Static, so it is shared by every Main instance; the tests reset it with
     * setConfigShown(null).
     */
    private static Dialog configShown = null;
    private DownloadConnector connector;
    private DescargaAdapter adapter;

    /**
     * Must run on the UI thread, since it swaps the adapter's copy and notifies the ListView; code
     * on other threads posts it with runOnUiThread.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    public static boolean isConfigShown() {
        return configShown != null;
    }

    public static void setConfigShown(Dialog d) {
        configShown = d;
    }

    /**
     * The adapter is built and filled before the connector so the connector can be handed it;
     * handleIntent runs last, after the bind has been requested, and its paths that use the
     * binding wait for it themselves.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        adapter = new DescargaAdapter();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(adapter.getItem(position));
            }
        });
        // Fills the first copy from DescargaContainer, which loads the database on first use, so
        // the list shows before the service is bound.
        adapter.notifyDataSetChanged();

        connector = new DownloadConnector();
        connector.adapter = adapter;
        // Posting to the UI thread lets this listener be called from any thread, since the dialog
        // must be built there.
        connector.setOnConfigurationNeededListener(new DownloadConnector.OnConfigurationNeededListener() {
            @Override
            public void onConfigurationNeeded(final Descarga descarga) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        descarga.runConfig(Main.this, null);
                    }
                });
            }
        });
        // BIND_AUTO_CREATE creates the service if it is not running; the binding itself arrives
        // later, through the connector.
        bindService(new Intent(this, FasterDownloadsService.class), connector, Context.BIND_AUTO_CREATE);
        whenBound(new Runnable() {
            @Override
            public void run() {
                // The update listener is set only once bound; each update posts refresh, whatever
                // thread it comes on.
                connector.setOnUpdateListener(new FasterDownloadsService.OnUpdateListener() {
                    @Override
                    public void onUpdate(Descarga d) {
                        runOnUiThread(refresh);
                    }
                });
                // One refresh right away shows the state as it was at binding.
                refresh.run();
            }
        });
        handleIntent(getIntent());
    }

    /**
     * A running Main gets new intents here; setIntent keeps getIntent in step with the intent just
     * handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        unbindService(connector);
        super.onDestroy();
    }

    /**
     * Runs r on the UI thread once the service is bound; the wait itself runs off the UI thread.
     */
    private void whenBound(final Runnable r) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connector._wait();
                runOnUiThread(r);
            }
        }).start();
    }

    /**
     * Only the first matching branch runs, in this order: one serialized download, a batch of
     * links, an add action from Constants, then a stop or cancel by id. An intent with no extras,
     * as from the launcher, does nothing.
     */
    private void handleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        if (extras.containsKey(KEY + "descarga")) {
            add((Descarga) extras.getSerializable(KEY + "descarga"));
        } else if (extras.containsKey(KEY + "descargas")) {
            for (String link : extras.getStringArray(KEY + "descargas")) {
                Descarga d = new Descarga(0, link, Uri.parse(link).getLastPathSegment(), 0, "", -1, 0, 0, "",
                        extras.getString(KEY + "cookie"), null, null, -1);
                d.setReferer(extras.getString(KEY + "origin"));
                // Only one settings dialog shows at a time, so a batch starts without them.
                d.setShow_dialog(false);
                add(d);
            }
        } else if (extras.getInt(Constants.ACTION, 0) == Constants.ADD_DOWNLOAD) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connector._wait();
                    // show_dialog defaults to 1, so the dialog shows unless the extra is 0;
                    // autostart happens only when that extra is exactly 1.
                    connector.addSingleDownload(Main.this, extras.getString(KEY + "url"),
                            extras.getString(KEY + "destino"), extras.getString(KEY + "useragent"),
                            extras.getLong(KEY + "contentlength"), extras.getString(KEY + "origin"),
                            extras.getString(KEY + "cookie"), null, null,
                            extras.getInt(KEY + "show_dialog", 1) != 0, extras.getInt(KEY + "autostart", 0) == 1,
                            null);
                }
            }).start();
        } else if (extras.containsKey(KEY + "id")) {
            final int id = extras.getInt(KEY + "id");
            whenBound(new Runnable() {
                @Override
                public void run() {
                    // Looks for the id in the container; stop wins when both flags are set, no
                    // flag does nothing, and an id not found changes nothing, but the list is
                    // refreshed in every case.
                    for (Descarga d : DescargaContainer.getDescargas(Main.this)) {
                        if (d.getId() == id) {
                            if (extras.getBoolean(KEY + "stop"))
                                connector.paraDescarga(d);
                            else if (extras.getBoolean(KEY + "cancel"))
                                connector.cancelaDescarga(d);
                            break;
                        }
                    }
                    refresh.run();
                }
            });
        }
    }

    /**
     * The connector's isAdded check skips a download it already has, as when onCreate handles the
     * same intent again after the activity is recreated.
     */
    private void add(final Descarga d) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!connector.isAdded(d))
                    connector.addSingleDownload(Main.this, d);
            }
        }).start();
    }

    public void restart(Descarga d) {
        connector.reiniciaDescarga(d);
    }

    /**
     * d is not used: the whole list is copied again. Call on the UI thread.
     */
    public void update(Descarga d) {
        refresh.run();
    }

    /**
     * The position of each label is its case number in the switch below, so the two must be
     * reordered together.
     */
    private void showActions(final Descarga d) {
        String[] actions = new String[] {
                getString(R.string.open), getString(R.string.stop), getString(R.string.resume),
                getString(R.string.cancel), getString(R.string.clean), getString(R.string.origin),
                getString(R.string.auth) };
        new AlertDialog.Builder(this).setTitle(d.getName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                d.open(Main.this);
                                break;
                            case 1:
                                connector.paraDescarga(d);
                                break;
                            case 2:
                                connector.reiniciaDescarga(d);
                                break;
                            case 3:
                                connector.cancelaDescarga(d);
                                break;
                            case 4:
                                connector.clean(d);
                                break;
                            case 5:
                                d.origin(Main.this);
                                break;
                            case 6:
                                d.auth(Main.this);
                                break;
                        }
                        // Refreshes after every choice, open and origin included.
                        refresh.run();
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 5 are the cases of onOptionsItemSelected; only the browser item may show
        // on the action bar itself.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.browser).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.stop_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.resume_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 4, Menu.NONE, R.string.cancel_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.clean_completed).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, Multipurpose.class));
                break;
            case 2:
                connector.stopAll();
                break;
            case 3:
                connector.resumeAll();
                break;
            case 4:
                connector.cancelAll();
                break;
            case 5:
                connector.cleanCompleted();
                break;
        }
        refresh.run();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws the container's downloads. It keeps its own copy of the list, taken on the UI thread
     * at each notifyDataSetChanged, so the rows never change under the ListView.
     */
    public class DescargaAdapter extends BaseAdapter {
        private ArrayList<Descarga> descargas = new ArrayList<Descarga>();

        @Override
        public void notifyDataSetChanged() {
            // The copy holds the same objects as the container at this moment; when
            // DescargaContainer.update later puts a new object in its list, this copy keeps
            // showing the old one until the next call.
            descargas = new ArrayList<Descarga>(DescargaContainer.getDescargas(Main.this));
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return descargas.size();
        }

        @Override
        public Descarga getItem(int position) {
            return descargas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are download ids, not positions.
            return descargas.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when ListView offers none to reuse; its ViewHolder is
            // kept as the tag so the lookups happen once per row view.
            if (convertView == null) {
                convertView = View.inflate(Main.this, R.layout.row_descarga, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            getItem(position).pinta(Main.this, (ViewHolder) convertView.getTag());
            return convertView;
        }

        public class ViewHolder {
            public TextView nombre, descripcion, downloaded, speed, currentSpeed, total, tv1, tv2;
            public View linearSpeed, linearThreads;
            public ProgressBar pb;
            public View[] thread = new View[8];
            public ProgressBar[] threadProgress = new ProgressBar[8];
            public TextView[] threadSpeed = new TextView[8];

            ViewHolder(View v) {
                nombre = (TextView) v.findViewById(R.id.nombre);
                descripcion = (TextView) v.findViewById(R.id.descripcion);
                downloaded = (TextView) v.findViewById(R.id.downloaded);
                speed = (TextView) v.findViewById(R.id.speed);
                currentSpeed = (TextView) v.findViewById(R.id.currentSpeed);
                total = (TextView) v.findViewById(R.id.total);
                tv1 = (TextView) v.findViewById(R.id.tv1);
                tv2 = (TextView) v.findViewById(R.id.tv2);
                linearSpeed = v.findViewById(R.id.linearSpeed);
                linearThreads = v.findViewById(R.id.linearThreads);
                pb = (ProgressBar) v.findViewById(R.id.pb);
                // Each of the eight thread rows must hold a threadProgress and a threadSpeed view;
                // a missing row makes findViewById return null and the next line throw.
                for (int i = 0; i < 8; i++) {
                    thread[i] = v.findViewById(THREAD_IDS[i]);
                    threadProgress[i] = (ProgressBar) thread[i].findViewById(R.id.threadProgress);
                    threadSpeed[i] = (TextView) thread[i].findViewById(R.id.threadSpeed);
                }
            }
        }
    }
}
