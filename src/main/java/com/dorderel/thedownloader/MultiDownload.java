/*
 * Lets the user tick entries from a list of links passed in the launching Intent and forwards the
 * ticked ones to Main, along with the cookie and origin extras. The links array and the parallel
 * checked array are the shared state: the adapter reads them to draw rows, an item click toggles
 * one flag and the first menu action toggles all of them. Each change runs the update Runnable,
 * created in config, to refresh the list. Without extras the activity finishes straight away.
 */
package com.dorderel.thedownloader;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorderel.thedownloader.objects.ABConfig;
import com.dorderel.thedownloader.objects.FDActivity;
import com.dorderel.thedownloader.objects.Prefs;

import java.util.ArrayList;
import java.util.Locale;

public class MultiDownload extends FDActivity {
    /**
     * Links to show; index i here matches index i of checked.
     */
    String[] links = new String[]{};
    String cookie, origin;
    /**
     * Boxed flags, one per link, filled with false in onCreate so none is null when unboxed.
     */
    Boolean[] checked = new Boolean[]{};
    /**
     * Assigned in config, which onCreate reaches only when extras exist; it must be set before any
     * toggle runs it.
     */
    Runnable update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved "idioma" language becomes the default Locale before super.onCreate and before
        // any string is loaded.
        String loc = Prefs.getString(getBaseContext(), "idioma", null);
        if (loc != null) {
            String dloc = Locale.getDefault().getLanguage();
            if (loc != null) {
                dloc = loc;
            }
            Locale locale = new Locale(dloc);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            this.onConfigurationChanged(config);
        }

        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The link array must be present whenever extras exist, since its length sizes
            // checked.
            links = extras.getStringArray("com.dorderel.thedownloader.descarga");
            cookie = extras.getString("com.dorderel.thedownloader.cookie");
            origin = extras.getString("com.dorderel.thedownloader.origin");
            checked = new Boolean[links.length];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = false;
            }
            setContentView(R.layout.list);
            // Runs after setContentView so the list view exists when config looks it up.
            ABConfig.config(MultiDownload.this);
            config();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are what onOptionsItemSelected switches on, so the two places must stay
        // in step.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.check_all)).setIcon(
                R.drawable.ic_action_check_all).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.download)).setIcon(
                R.drawable.ic_download_everything).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                boolean check = true;
                // The loop stops at the first unticked entry, so check ends true only if every
                // link is ticked; with no links it stays true.
                for (int i = 0; i < checked.length && check; i++) {
                    check = checked[i];
                }
                // Inverting gives the target state: if all were ticked all are cleared, otherwise
                // all are ticked; flags [true,false] give check false, so both become true.
                if (check) {
                    check = false;
                } else {
                    check = true;
                }
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = check;
                }
                update.run();
                break;
            case 2:
                // Collects ticked links in list order; flags [false,true,true] over links [a,b,c]
                // give [b,c].
                final ArrayList<String> seleccionados = new ArrayList<String>();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        seleccionados.add(links[i]);
                    }
                }
                // Copied into a String array because the selection is sent as a String[] extra.
                final String[] losElegidos = new String[seleccionados.size()];
                for (int i = 0; i < losElegidos.length; i++) {
                    losElegidos[i] = seleccionados.get(i);
                }
                // Main receives the chosen links under the plural key descargas, unlike the
                // singular key read in onCreate, while the cookie and origin pass through
                // unchanged.
                Intent intent = new Intent(MultiDownload.this, Main.class);
                intent.putExtra("com.dorderel.thedownloader.descargas", losElegidos);
                intent.putExtra("com.dorderel.thedownloader.cookie", cookie);
                intent.putExtra("com.dorderel.thedownloader.origin", origin);
                startActivity(intent);
                finish();
                break;
        }
        // Both cases fall through to the superclass result, which also handles ids this activity
        // did not add.
        return super.onOptionsItemSelected(item);
    }

    private void config() {
        final ListView lista = (ListView) findViewById(R.id.list);
        final LinkAdapter adapter = new LinkAdapter();
        // update captures the adapter so the menu handler, which holds no reference to it, can
        // still refresh the list.
        update = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click flips only that row's flag; position equals the links index because the
                // adapter maps rows one to one.
                checked[position] = !checked[position];
                update.run();
            }
        });
    }

    /**
     * Reads links and checked directly, so each row drawn shows their current values.
     */
    private class LinkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return links.length;
        }

        @Override
        public String getItem(int position) {
            return links[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused; the ViewHolder kept as the tag spares
            // recycled rows repeated findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(MultiDownload.this, R.layout.row_link, null);
                final ViewHolder holder = new ViewHolder();
                holder.check = (ImageView) convertView.findViewById(R.id.check);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // The icon is set on every bind because a recycled row still shows the previous row's
            // state.
            if (checked[position]) {
                holder.check.setImageResource(R.drawable.check);
            } else {
                holder.check.setImageResource(R.drawable.unchecked);
            }
            holder.text.setText(links[position]);
            return convertView;
        }

        private class ViewHolder {
            ImageView check;
            TextView text;
        }

    }

}
