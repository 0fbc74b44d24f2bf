/*
 * Descarga models one download: its URL, destination path, numeric state, byte counts and the
 * display strings derived from them, saved through DescargaContainer.update on every save. A
 * service call to comienza resets the counters, saves, and hands the object to resumeDownload.
 * Progress comes back through procesa or procesaHilos, which turn byte counts into speed, percent
 * and remaining-time text. pinta, configProgressBar and the notification methods read that text.
 * Per-range workers are inner Hilo objects; getChunkInfo flattens their ranges to a string and
 * processChunks rebuilds them from the chunkInfo field. State 2 is kept in step with the complete
 * flag by setDownloaded, setComplete and isComplete, and notify throttles only states 1003 and 5.
 */
package com.dorderel.thedownloader.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.services.FasterDownloadsService;
import com.dorderel.thedownloader.utils.jdownloader.JDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Descarga implements Serializable {
    private static final String TAG = "Descarga";
    /**
     * The explicit serialVersionUID keeps already serialized copies readable only while the class
     * layout stays compatible with it.
     */
    private static final long serialVersionUID = -6892808563466955723L;
    private int id;
    private String url;
    private String destino;
    /**
     * Numeric state; this class uses the values 1, 2, 3, 5, 1003 and 1004. isStopped treats 1, 3
     * and 1004 as stopped, isComplete treats 2 as done, and notify and updateNotification switch
     * on the same values.
     */
    private int estado;
    /**
     * Display text; text containing "|" (the "NN% | time" form written by procesa) is cleared by
     * getProgreso once it is more than 5 seconds older than time.
     */
    private String progreso;
    private long size;
    private long downloaded;
    /**
     * 1 when finished and 0 otherwise; setComplete, setDownloaded and isComplete keep it in step
     * with estado 2.
     */
    private int complete;
    private String userAgent;
    /**
     * Timestamp shared by the 10-second guard in comienza and the staleness check in getProgreso;
     * 0 lets the guard pass and marks any "|" progress text as stale.
     */
    private long time = 0;

    /**
     * The four display strings below are filled by procesa and procesaHilos; their getters, except
     * getTotalSize, return "" once the download is complete.
     */
    private String averageSpeed;
    private String currentSpeed;
    private String downloadedSize;
    private String totalSize;

    /**
     * getExtraData shows this text in place of progreso whenever it is non-empty.
     */
    private String extraData;
    private String referer;
    private String cookie;
    /**
     * When false, runConfig skips the dialog and restarts at once; cancelling the dialog with the
     * back key sets it true again.
     */
    private boolean show_dialog;
    /**
     * Number of ranges picked on the dialog's seek bar; 1 by default, forced back to 1 when the
     * size is unknown, and configThreadViews draws per-range rows only when it is above 1.
     */
    private int chunks;
    /**
     * Worker list; processChunks replaces it wholesale, and configThreadViews locks on whichever
     * list is current while it walks it.
     */
    private ArrayList<Hilo> hilos;
    private boolean waiting;
    /**
     * Encoded request parameters, in the form "name:::value" with entries joined by ";;;".
     */
    private String params;
    /**
     * -1 means no measured speed yet, in which case getSpeed sums the averages of the live threads
     * instead.
     */
    private double speed;
    private boolean errorResume;
    private int order;
    /**
     * Cached notification, created lazily by prepareNotification and replaced on every update from
     * Jelly Bean onward.
     */
    private Notification noti;
    private boolean autoStart = false;
    private long lastUpdate;
    /**
     * Falls back to url on first read when never set.
     */
    private String urlBuena;
    /**
     * Cached file name, computed once by getName from destino.
     */
    private String name = null;
    /**
     * Time of the last posted notification, used by notify's 1.5-second throttle.
     */
    private long lastNot = 0;
    /**
     * Serialized ranges in the form "start-finish-downloaded-target", separated by ";", read only
     * by processChunks.
     */
    private String chunkInfo;
    /**
     * Set to 1 when the configuration dialog is saved; isConfig tests for exactly 1.
     */
    private int isConfig = 0;

    /**
     * The name is cached on first call, so a later setDestino does not change what this returns.
     */
    public String getName() {
        if (name == null)
            name = getFile().getName();
        return name;
    }

    /**
     * Copies only the persisted core fields and assigns them directly, so setter side effects are
     * skipped: copying a downloaded count equal to size does not move the state to 2. Speeds,
     * threads, params, referer and chunkInfo are left as they were.
     */
    public void copia(Descarga d) {
        this.id = d.getId();
        this.url = d.getUrl();
        this.destino = d.getDestino();
        this.estado = d.getEstado();
        this.progreso = d.getProgreso();
        this.size = d.getSize();
        this.downloaded = d.getDownloaded();
        this.complete = d.getComplete();
        this.userAgent = d.getUserAgent();
        this.cookie = d.getCookie();
        this.username = d.getUsername();
        this.password = d.getPassword();
        this.chunks = d.getChunks();
        this.order = d.getOrder();
    }

    public boolean isCancelled() {
        return getEstado() == 1;
    }

    /**
     * Stopped covers states 1, 1004 and 3, while isCancelled covers only state 1.
     */
    public boolean isStopped() {
        return getEstado() == 1 || getEstado() == 1004
                || getEstado() == 3;
    }

    /**
     * this() runs first so every string has a non-null default before the setters run. setSize
     * comes before setDownloaded so the completion check sees the real size. Example: size 100,
     * downloaded 100 and complete 0 lead setDownloaded to set complete 1 and state 2;
     * setComplete(0) then clears the flag but leaves state 2, and the next isComplete sets the
     * flag back to 1.
     */
    public Descarga(int _id, String _url, String _destino, int _estado,
            String _progreso, long _size, long _downloaded, int complete, String ua, String cookie,
                    String username, String password, int order) {
        this();
        time = 0;
        setId(_id);
        setUrl(_url);
        setDestino(_destino);
        setEstado(_estado);
        setProgreso(_progreso);
        setSize(_size);
        setDownloaded(_downloaded);
        setComplete(complete);
        setUserAgent(ua);
        setCookie(cookie);
        setUsername(username);
        setPassword(password);
        setOrder(order);
    }

    /**
     * Same as the longer constructor but with no user agent, which stays "" from this(), and with
     * complete forced to 0.
     */
    public Descarga(int _id, String _url, String _destino, int _estado, String _progreso, long _size, long _downloaded, String cookie, String username, String password, int order) {
        this();
        time = 0;
        setId(_id);
        setUrl(_url);
        setDestino(_destino);
        setEstado(_estado);
        setProgreso(_progreso);
        setSize(_size);
        setDownloaded(_downloaded);
        setComplete(0);
        setCookie(cookie);
        setUsername(username);
        setPassword(password);
        setOrder(order);
    }

    /**
     * Every string starts as "" so the getters and string concatenation never meet null. The
     * defaults are one range, an unmeasured speed of -1, no order (-1) and no cached notification.
     */
    public Descarga() {
        this.userAgent = "";
        this.referer = "";
        this.cookie = "";
        this.username = "";
        this.password = "";
        this.isConfig = 0;
        this.averageSpeed = "";
        this.currentSpeed = "";
        this.downloadedSize = "";
        this.totalSize = "";
        this.extraData = "";
        this.params = "";
        this.show_dialog = true;
        this.chunks = 1;
        this.hilos = new ArrayList<Hilo>();
        this.waiting = false;
        this.speed = -1;
        this.errorResume = false;
        this.order = -1;
        this.noti = null;
        this.autoStart = false;
        this.lastUpdate = 0;
        this.name = null;
        this.lastNot = 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public String getDestino() {
        return this.destino;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getEstado() {
        return this.estado;
    }

    public void setProgreso(String progreso) {
        this.progreso = progreso;
    }

    /**
     * Example: if time was set 6 seconds ago, "42% | 10s" is cleared to "" and "" is returned.
     * With time still 0 the difference is huge, so any text containing "|" is cleared on the first
     * read.
     */
    public String getProgreso() {
        if (progreso.contains("|"))
            if (System.currentTimeMillis() - time > 5000) // 5 segundos
                setProgreso("");
        return progreso;
    }

    public void setUrlBuena(String url) {
        urlBuena = url;
    }

    public String getUrlBuena() {
        if (urlBuena == null)
            urlBuena = url;
        return urlBuena;
    }

    /**
     * The notification id is the download id offset by 5000; id 7 posts and cancels under 5007.
     */
    public int getIdNotificacion() {
        return getId() + 5000;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    /**
     * Completion is checked only when the size is known (above 0) and only on exact equality.
     * Example: with size 100, passing 100 sets complete 1 and state 2; passing 50 sets complete 0
     * and leaves the state alone.
     */
    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
        if (size > 0) {
            if (downloaded == size) {
                complete = 1;
                setEstado(2);
            } else {
                complete = 0;
            }
        }
    }

    public long getDownloaded() {
        return downloaded;
    }

    /**
     * FasterDownloadsService is passed on as the Context for inicializaDescarga. Exceptions from
     * the reset or from resumeDownload are logged, not rethrown.
     */
    public void comienza(final FasterDownloadsService s) {
        // A start is refused if time was set less than 10 seconds ago; eliminaDescarga and
        // inicializaDescarga put time back to 0 so a later call can pass.
        if (System.currentTimeMillis() - time < 10000) {
            Log.i(TAG, "STOP! Parece que ya esta descargando... - " + System.currentTimeMillis()
                    + " / " + time + " ==> " + (System.currentTimeMillis() - time));
            return;
        }
        if (isComplete())
            return;
        try {
            // Resets the counters and saves state 1003 before the service resumes, so the service
            // starts from a stored record with downloaded at 0.
            inicializaDescarga(s);
            Log.i(TAG, "Starting download: " + getSize());
            s.resumeDownload(this);
        } catch (Exception ex) {
            Log.e(TAG, "Error adding download: " + ex.getLocalizedMessage());
        }
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * Returns null when File construction throws, as new File(null) does with a
     * NullPointerException.
     */
    public File getFile() {
        File file = null;
        try {
            file = new File(destino);
        } catch (Exception ex) {
            Log.e(TAG, "Error getFile: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return file;
    }

    /**
     * Besides deleting the file, zeroes the parent and every thread count and empties chunkInfo,
     * so a later processChunks rebuilds no ranges. With size above 0, setDownloaded(0) also clears
     * the complete flag.
     */
    public void borraArchivo() {
        File f = getFile();
        try {
            if (f != null && f.exists())
                f.delete();
        } catch (Exception ex) {
            Log.e(TAG, "Error borrarArchivo: " + ex.getLocalizedMessage());
        }
        setDownloaded(0);
        for (Hilo h : hilos)
            h.setDownloaded(0);
        setChunkInfo("");
    }

    /**
     * Removes the notification, deletes the record through the service's adapter, and clears time
     * so the start guard in comienza would not block this object.
     */
    public void eliminaDescarga(Context a) {
        removeNotification(a);
        FasterDownloadsService.getAdapter(a).removeDescarga(this);
        time = 0;
    }

    /**
     * save runs in state 1003, so its notification is throttled. complete is cleared directly as
     * well, since setDownloaded(0) only touches it when size is above 0.
     */
    public void inicializaDescarga(Context a) {
        setDownloaded(0);
        setEstado(1003);
        save(a);
        time = 0;
        complete = 0;
    }

    /**
     * Passing 1 also forces state 2; passing 0 leaves the state unchanged.
     */
    public void setComplete(int complete) {
        this.complete = complete;
        if (complete == 1)
            setEstado(2);
    }

    public int getComplete() {
        return complete;
    }

    /**
     * Has a side effect: state 2 sets the complete flag before the test, so a flag cleared by a
     * setter is restored here.
     */
    public boolean isComplete() {
        if (estado == 2)
            complete = 1;
        return complete == 1;
    }

    /**
     * Stores the record, then notifies subject to the 1.5-second throttle; any exception from
     * either step is logged and dropped.
     */
    public void save(final Context context) {
        try {
            DescargaContainer.update(context, this);
            notify(context, false);
        } catch (Exception ex) {
            Log.e(TAG, "Error saving: " + ex.getLocalizedMessage());
        }
    }

    /**
     * With forced true, both the store and the notification go through regardless of throttling.
     */
    public void save(final Context context, boolean forced) {
        try {
            DescargaContainer.update(context, this, forced);
            notify(context, forced);
        } catch (Exception ex) {
            Log.e(TAG, "Error saving: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Copies the stored record for this id through the setters. setEstado runs after
     * setDownloaded, so the stored state wins over any state 2 that the completion check sets. If
     * the read fails, ok is false and the state becomes 1.
     */
    public boolean reload(Context context) {
        boolean ok = true;
        DescargaDBAdapter adapter = FasterDownloadsService.getAdapter(context);
        try {
            Descarga tmp = adapter.getDescarga(this.id);
            setComplete(tmp.getComplete());
            setDestino(tmp.getDestino());
            setDownloaded(tmp.getDownloaded());
            setEstado(tmp.getEstado());
            setProgreso(tmp.getProgreso());
            setSize(tmp.getSize());
            setTime(tmp.getTime());
            setUrl(tmp.getUrl());
            setUrlBuena(tmp.getUrlBuena());
        } catch (Exception ex) {
            Log.e(TAG, "Error Reload: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            ok = false;
            estado = 1;
        }
        // A record in state 5 whose file on disk already has the full size is moved to 1003 and
        // stored again.
        if (estado == 5) {
            if (size == getFile().length()) {
                estado = 1003;
                DescargaContainer.update(context, this);
                Log.i(TAG, "Download updated. File created correctly.");
            }
        }
        return ok;
    }

    public void open(Activity a) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The platform map is tried first; mimeDeExtension is the fallback only when it has no
            // type.
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(destino);
            String mimeType = android.webkit.MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            Log.i(TAG,
                    "Abriendo " + Uri.fromFile(getFile()) + " - " + extension + " - " + mimeType);
            if (extension == null || "".equals(extension)) {
                String[] tmp = destino.split("\\.");
                extension = tmp[tmp.length - 1];
            }
            if (mimeType == null)
                mimeType = mimeDeExtension(extension.toLowerCase());

            intent.setDataAndType(Uri.fromFile(getFile()), mimeType);

            // FLAG_ACTIVITY_CLEAR_TOP is set on the viewer intent before it is started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.startActivity(intent);
        } catch (Exception e) {
            try {
                Toast.makeText(a, a.getString(R.string.no_app_available), Toast.LENGTH_SHORT)
                        .show();
                if ("Video".equals(getFileType(a,
                        android.webkit.MimeTypeMap.getFileExtensionFromUrl(destino))))
                    recommendPlayer(a);
                else
                    recommendPlayStore(a);
            } catch (Exception ex) {
                Log.e(TAG, "Error Open: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens a market search URI whose query is the file's extension, so "song.ogg" searches for
     * "ogg".
     */
    public void recommendPlayStore(Activity a) {
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(destino);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=" + extension));
        a.startActivity(intent);
    }

    /**
     * Item index which picks the URL at the same index in video_players_url, so that array must
     * list the entries in the same order as video_players.
     */
    public static void recommendPlayer(final Activity a) {
        new AlertDialog.Builder(a).setTitle(R.string.need_video_player)
                .setItems(R.array.video_players, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] array = a.getResources()
                                .getStringArray(R.array.video_players_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(array[which]));
                        a.startActivity(intent);
                    }
                }).create().show();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        if (userAgent == null) {
            userAgent = "";
        }
        return userAgent;
    }

    /**
     * Uses the text after the last "."; "a.tar.gz" gives "gz", which falls through to the other
     * type.
     */
    public static String getFileTypeUrl(Context c, String url) {
        String[] tmp = url.split("\\.");
        return getFileType(c, tmp[tmp.length - 1]);
    }

    /**
     * Matching is exact and case-sensitive through compara, so "MP4" is reported as other. The
     * result is a localized string resource, not a fixed key.
     */
    public static String getFileType(Context c, String e) {
        return compara(e, new String[] {
                "flv", "avi", "mkv", "mp4", "wmv", "ogg", "ogm", "dm", "m4v", "mov" }) ? c
                .getString(R.string.video)
                : compara(e, new String[] {
                        "mp3", "wav", "wma" }) ? c.getString(R.string.audio)
                        : compara(e, new String[] {
                                "jpg", "jpeg", "bmp", "png", "gif", "tiff", "jpe", "mpo", "jps"
                        }) ? c.getString(R.string.image)
                                : compara(e, new String[] {
                                        "cbr", "cbz", "cbt", "cba", "cb7"
                                }) ? c.getString(R.string.comic) : compara(e, new String[] {
                                        "apk"
                                }) ? c.getString(R.string.app) : c.getString(R.string.other);
    }

    /**
     * Returns null for any extension outside the lists, leaving the MIME type unset on the viewer
     * intent.
     */
    private String mimeDeExtension(String e) {
        return compara(e, new String[] {
                "flv", "avi", "mkv", "mp4", "wmv", "ogg", "ogm", "dm", "m4v"
        }) ? "video/*" : compara(e, new String[] {
                "mp3", "wav", "wma"
        }) ? "audio/*" : compara(e, new String[] {
                "jpg", "jpeg", "bmp", "png", "gif", "tiff", "jpe", "mpo", "jps"
        }) ? "image/*" : compara(e, new String[] {
                "cbr", "cbz", "cbt", "cba", "cb7"
        }) ? "application/x-cbr" : compara(e, new String[] {
                "apk"
        }) ? "application/vnd.android.package-archive" : null;
    }

    /**
     * Linear search that stops at the first exact, case-sensitive match; an empty array returns
     * false.
     */
    private static boolean compara(String s, String[] array) {
        boolean encontrado = false;
        for (int i = 0; i < array.length && !encontrado; i++) {
            if (encontrado || s.equals(array[i]))
                encontrado = true;
            else
                encontrado = false;
        }
        return encontrado;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getReferer() {
        if (referer == null) {
            referer = "";
        }
        return referer;
    }

    /**
     * getReferer never returns null because it substitutes "", so only the length test decides
     * between opening the page and the toast.
     */
    public void origin(Activity a) {
        try {
            if (getReferer() != null && getReferer().length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getReferer()));
                a.startActivity(i);
            } else {
                Toast.makeText(a, a.getString(R.string.no_reference_found), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error Origin: " + ex.getLocalizedMessage());
            Toast.makeText(a,
                    a.getString(R.string.error_handling_url) + " " + ex.getLocalizedMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCookie() {
        if (cookie == null) {
            cookie = "";
        }
        return cookie;
    }

    /**
     * Compares ids only. It takes a Descarga, not an Object, so it is an overload; calls typed as
     * Object, such as those made by collections, use Object.equals.
     */
    public boolean equals(Descarga o) {
        return getId() == o.getId();
    }

    /**
     * Both default to "" in the no-argument constructor, and their getters substitute "" for null.
     */
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        if (username == null) {
            username = "";
        }
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        if (password == null) {
            password = "";
        }
        return password;
    }

    /**
     * Chains two dialogs: OK stores and saves the username, then opens the password dialog, while
     * Cancel closes without asking for a password.
     */
    public void auth(final Activity a) {
        AlertDialog.Builder alert = new AlertDialog.Builder(a);
        alert.setTitle(a.getString(R.string.set_username));
        alert.setMessage("");

        final EditText input = new EditText(a);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                setUsername(value);
                save(a);
                auth_password(a);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * OK stores and saves the password; Cancel keeps the old one.
     */
    public void auth_password(final Activity a) {
        AlertDialog.Builder alert = new AlertDialog.Builder(a);
        alert.setTitle(a.getString(R.string.set_password));
        alert.setMessage("");

        final EditText input = new EditText(a);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                setPassword(value);
                save(a);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    public void setIsConfig(int isConfig) {
        this.isConfig = isConfig;
    }

    public int getIsConfig() {
        return isConfig;
    }

    public boolean isConfig() {
        return isConfig == 1;
    }

    /**
     * Only one configuration dialog is tracked at a time through Main.isConfigShown and
     * setConfigShown. Save and the Cancel button run runnable afterwards, and so does the path
     * taken when show_dialog is false. Backing out of the dialog runs only the cancel listener,
     * which clears the marker and sets show_dialog true again, without deleting the download or
     * running runnable.
     */
    public void runConfig(final Main c, final Runnable runnable) {
        if (Main.isConfigShown())
            return;
        if (!show_dialog) {
            c.restart(this);
            if (runnable != null)
                runnable.run();
            return;
        }
        final Dialog d = new Dialog(c, R.style.FondoTransparente);
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    show_dialog = true;
                    Main.setConfigShown(null);
                } catch (Exception ex) {
                    Log.e(TAG, "Error: " + ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        });
        d.setContentView(R.layout.config_download);
        final EditText fileName = (EditText) d.findViewById(R.id.fileName);
        final TextView path = (TextView) d.findViewById(R.id.path);
        final TextView fileType = (TextView) d.findViewById(R.id.filetype);
        TextView fileSize = (TextView) d.findViewById(R.id.fileSize);
        Button editFolder = (Button) d.findViewById(R.id.edit_filetype);
        Button save = (Button) d.findViewById(R.id.btnSave);
        Button cancel = (Button) d.findViewById(R.id.btnCancel);
        final TextView numThreads = (TextView) d.findViewById(R.id.numThreads);
        SeekBar threads = (SeekBar) d.findViewById(R.id.threads);
        // Starts at one range. Dragging to 0 sets chunks to 0 until release, when
        // onStopTrackingTouch moves the bar back to 1, which fires onProgressChanged again and
        // sets chunks to 1.
        threads.setProgress(1);
        threads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() == 0)
                    seekBar.setProgress(1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                numThreads.setText("" + progress);
                chunks = progress;
            }
        });
        // A size of 1 or less is shown as unknown, matching the 1 that procesa stores for an
        // unknown size. Otherwise the division is integer: 2048 bytes shows "2 KB" and 1500 shows
        // "1 KB".
        if (size <= 1)
            fileSize.setText(c.getString(R.string.file_size_unknown));
        else
            fileSize.setText(Math.round(size / 1024) + " KB");
        Log.i(TAG, "File: " + this.destino);
        // Only the last path segment is edited; Save rebuilds the full path from the folder
        // preference for the file type.
        fileName.setText(new File(this.destino).getName());
        fileName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                calculaFileType(d, c, fileName.getText().toString(), fileType, path);
            }
        });
        editFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference key is "folder" plus the displayed type, so a type text of
                // "Video" uses "folderVideo" and "Other" uses plain "folder".
                String type = fileType.getText().toString();
                if ("Other".equals(type))
                    type = "";
                FolderPick.pickFolder(c, "folder" + type, new Runnable() {

                    @Override
                    public void run() {
                        calculaFileType(d, c, fileName.getText().toString(), fileType, path);
                    }
                });
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // destino first holds the bare name and then gets the folder prefix. Example:
                // "song.mp3" with type text "Audio" and no folderAudio preference gives the
                // external storage path + "/download/song.mp3".
                setDestino(fileName.getText().toString());
                String type = fileType.getText().toString();
                if (type.equals("Other"))
                    type = "";
                setDestino(Prefs.getString(c,
                        "folder" + type,
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/download")
                        + "/" + getDestino());
                // The restart option deletes any existing file at the new path before the restart;
                // checkExists resets the choice to resume whenever no file exists.
                if (((RadioButton) d.findViewById(R.id.restart)).isChecked()) {
                    File f = new File(getDestino());
                    f.delete();
                }
                // The config flag is saved before the dialog marker is cleared and before Main
                // restarts and redraws the download; the dialog is dismissed and runnable runs
                // last.
                setIsConfig(1);
                save(c);
                Main.setConfigShown(null);
                c.restart(Descarga.this);
                c.update(Descarga.this);
                d.dismiss();
                if (runnable != null)
                    runnable.run();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Cancel button deletes the download record and its notification, unlike
                // backing out, which keeps it.
                Main.setConfigShown(null);
                eliminaDescarga(c);
                d.dismiss();
                if (runnable != null)
                    runnable.run();
            }
        });
        d.findViewById(R.id.jd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the original url, not urlBuena, to the jd helper with the Main activity as
                // context.
                JDownloader.jd(c, url);
            }
        });
        // Runs once before showing so the type, folder and exists panel are filled from the
        // initial name.
        calculaFileType(d, c, fileName.getText().toString(), fileType, path);
        // If show throws, the failure is logged and setConfigShown is skipped, so no dialog is
        // recorded as shown.
        try {
            d.show();
            save.requestFocus();
            Main.setConfigShown(d);
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * A missing file hides the exists panel and checks resume, so a restart choice left from an
     * earlier name cannot delete anything on Save.
     */
    protected void checkExists(Dialog d, File f) {
        if (f.exists()) {
            d.findViewById(R.id.linearExists).setVisibility(View.VISIBLE);
        } else {
            d.findViewById(R.id.linearExists).setVisibility(View.GONE);
            ((RadioGroup) d.findViewById(R.id.radioOpcionExists)).check(R.id.resume);
        }
    }

    /**
     * The path tested is the folder text shown in the dialog, a "/", and the file name.
     */
    protected void checkExists(Dialog d, String string, TextView path) {
        File f = new File(path.getText().toString() + "/" + string);
        checkExists(d, f);
    }

    public boolean getShow_dialog() {
        return this.show_dialog;
    }

    public void setShow_dialog(boolean show_dialog) {
        this.show_dialog = show_dialog;
    }

    /**
     * Recomputed on every edit of the name and after a folder pick. The type decides the folder
     * preference and the exists panel.
     */
    private void calculaFileType(Dialog d, Context c, String filename, TextView fileType,
            TextView path) {
        try {
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(filename);
            if (extension == null || "".equals(extension)) {
                String[] tmp = filename.split("\\.");
                extension = tmp[tmp.length - 1];
            }
            // Without a known size (0 or less) the range slider is hidden and chunks is forced to
            // 1.
            if (size <= 0) {
                d.findViewById(R.id.linearThreads).setVisibility(View.GONE);
                chunks = 1;
            } else {
                d.findViewById(R.id.linearThreads).setVisibility(View.VISIBLE);
            }
            String type = getFileType(c, extension);
            fileType.setText(type);
            if (type.equals("Other")) {
                type = "";
            }
            String folder = Prefs.getString(
                    c,
                    "folder" + type,
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/download");
            // A stored folder with no "/" is treated as relative to external storage and written
            // back. Example: "Movies" becomes the storage path + "/Movies".
            if (!folder.contains("/")) {
                folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
                Prefs.put(c, "folder" + type, folder);
            }
            path.setText(folder);
            checkExists(d, filename, path);
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    public void setAverageSpeed(String currentSpeed) {
        this.averageSpeed = currentSpeed;
    }

    /**
     * This getter, getDownloadedSize and getCurrentSpeed return "" once complete; pinta hides the
     * speed rows when averageSpeed reads empty.
     */
    public String getAverageSpeed() {
        return isComplete() ? "" : averageSpeed;
    }

    public void setDownloadedSize(String downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public String getDownloadedSize() {
        return isComplete() ? "" : downloadedSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getTotalSize() {
        return totalSize;
    }

    /**
     * Rolling average over a stack of TimeSpeed samples. nuevo of -9999 adds nothing and only
     * recomputes. Below 201 entries, a sample of 1 or less is dropped and 1 is returned at once.
     * Past 200 entries the oldest is removed and the new value is pushed whatever it is.
     */
    private static int getVelocidad(Stack<TimeSpeed> stack, int nuevo) {
        int res = 1;
        int total = 0;
        if (nuevo != -9999) {
            if (stack.size() > 200) {
                try {
                    stack.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (nuevo <= 1)
                    return res;
            }
            stack.push(new TimeSpeed(nuevo));
        }
        // Walks from the newest sample back and stops at the first one whose isOk is false, so
        // only the unbroken recent run counts. Example: ok samples 30, 20, 10 give 60/3 = 20,
        // while 30 and 21 give 51/2 = 25 because the int division truncates before Math.round.
        boolean ok = true;
        int max = stack.size();
        int in = max - 1;
        int count = 0;
        while (ok && in >= 0) {
            TimeSpeed ts = stack.get(in);
            if (ts.isOk()) {
                total += ts.getSpeed();
                in--;
                count++;
            } else
                ok = false;
        }
        if (count > 0) {
            res = Math.round(total / count);
        }
        // A zero average is raised to 1, so callers dividing by this speed do not see 0 from it.
        if (res == 0)
            res = 1;
        return res;
    }

    /**
     * Each live thread recomputes its average with no new sample (-9999), and those averages are
     * summed. The bytes are summed over every thread, live or not, for the remaining time.
     */
    public void procesaHilos() {
        setAverageSpeed("");
        double speed = 0;
        long downloaded = 0;
        for (Hilo h : getHilos()) {
            if (h.isAlive()) {
                h.procesa(0, -9999);
                speed += h.getNumAvgSpeed();
            }
            downloaded += h.getDownloaded();
        }
        setCurrentSpeed(Math.round(speed) + " KB/s");
        // Remaining seconds are bytes left divided by KB/s times 1024. Example: size 10,485,760,
        // thread sum 5,242,880 and speed 512 give 5,242,880 / 524,288 = 10 seconds.
        long tiempoEstimado = Math.round((getSize() - downloaded) / (1024 * speed));
        setAverageSpeed(Math.round(speed) + " KB/s");

        // The percent uses the parent's own downloaded count, not the thread sum, with long
        // division; 5,242,880 of 10,485,760 gives 50 and the text "50% | 10s".
        int porc = Math.round(100 * getDownloaded() / getSize());
        String tmpTxt = (porc) + "% | " + corrigeTiempo(tiempoEstimado);
        setProgreso(tmpTxt);
        setExtraData(tmpTxt);
    }

    /**
     * rSize is the bytes read so far, fSize the total or -1 when unknown, time the milliseconds
     * since the last sample, and ultimoReadBytes the count at that sample. The time parameter
     * hides the field of the same name.
     */
    public void procesa(Stack<TimeSpeed> stack, long rSize, long fSize, long time,
            long ultimoReadBytes) {
        time = time <= 0 ? 1000 : time;
        // Example: 1,048,576 read, 524,288 at the last sample, over 500 ms gives 1,048,576
        // bytes/s, which is 1024 KB/s. Zero or negative time counts as 1000 ms, and the speed is
        // floored at 1 both before and after the KB conversion.
        double speed = (rSize - ultimoReadBytes) / (time / 1000.0);
        if (speed <= 1)
            speed = 1;
        speed = speed / 1024.0;
        if (speed <= 1)
            speed = 1;
        String currentSpeed = Math.round(speed) + " KB/s";
        int tmpSpd = (int) Math.round(speed);
        // Hallamos el promedio en base a los últimos valores posibles, obviando los incorrectos
        speed = getVelocidad(stack, tmpSpd);
        setAverageSpeed(Math.round(speed) + " KB/s");
        setCurrentSpeed(currentSpeed);
        // Storing the averaged speed makes getSpeed return it rather than summing the threads.
        setSpeed(speed);
        // With an unknown total, size 0 becomes 1, the value that configProgressBar and runConfig
        // treat as unknown, and the progress text is blanked.
        if (fSize == -1) {
            setTotalSize("Total file size unknown");
            if (getSize() == 0)
                setSize(1);
            // Units step from KB to MB above 1200 KB and to GB above 1200 MB, rounded to two
            // decimals. Example: 2,621,440 bytes is 2560 KB, above 1200, so it shows "2.5MB".
            float tam = rSize;
            tam = (float) (tam / 1024.0);
            String tamT = "KB";
            if (tam > 1200) {
                tam = (float) (tam / 1024.0);
                tamT = "MB";
            }
            if (tam > 1200) {
                tam = (float) (tam / 1024.0);
                tamT = "GB";
            }
            tam = Math.round(tam * 100) / 100f;
            String tmpTxt = (tam) + tamT;
            setDownloadedSize(tmpTxt);
            setProgreso("");
            setExtraData("");
        } else {
            // Remaining time uses the averaged speed and the reported total. The percent uses
            // getDownloaded and getSize, and size 0 becomes 1 first so that division has a
            // non-zero divisor.
            long tiempoEstimado = Math.round((fSize - rSize) / (1024 * speed));
            setAverageSpeed(Math.round(speed) + " KB/s");
            if (getSize() == 0)
                setSize(1);
            int porc = Math.round(100 * getDownloaded() / getSize());
            String tmpTxt = (porc) + "% | " + corrigeTiempo(tiempoEstimado);
            setProgreso(tmpTxt);
            setExtraData(tmpTxt);
            // The total uses the unit chosen from the downloaded amount. Example: 512 KB of a
            // 5,368,709,120-byte file shows "512.0KB" and "5242880.0KB".
            float tam = rSize, tot = fSize;
            tam = (float) (tam / 1024.0);
            tot = (float) (tot / 1024.0);
            String tamT = "KB";
            if (tam > 1200) {
                tam = (float) (tam / 1024.0);
                tot = (float) (tot / 1024.0);
                tamT = "MB";
            }
            if (tam > 1200) {
                tam = (float) (tam / 1024.0);
                tot = (float) (tot / 1024.0);
                tamT = "GB";
            }
            tam = Math.round(tam * 100) / 100f;
            tot = Math.round(tot * 100) / 100f;
            setDownloadedSize((tam) + tamT);
            setTotalSize((tot) + tamT);
        }
    }

    /**
     * Whole-number division throughout. Example: 3725 gives 1 hour, 125 left, then 2 minutes and 5
     * seconds, so "1h, 2m, 5s"; 125 gives "2m, 5s"; 59 stays "59s".
     */
    private String corrigeTiempo(long tiempoEstimado) {
        String tiempo = tiempoEstimado + "s";
        if (tiempoEstimado >= 3600) {
            int horas = Math.round(tiempoEstimado / 3600);
            long l = tiempoEstimado - (horas * 3600);
            int minutos = Math.round(l / 60);
            tiempo = horas + "h, " + minutos + "m, " + (l - (minutos * 60)) + "s";
        } else if (tiempoEstimado >= 60) {
            int minutos = Math.round(tiempoEstimado / 60);
            tiempo = minutos + "m, " + (tiempoEstimado - (minutos * 60)) + "s";
        }
        return tiempo;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * Order of precedence: complete, waiting, state 5, then extraData when non-empty, else
     * progreso (which may be null).
     */
    public String getExtraData(Context c) {
        return isComplete() ? c.getString(R.string.descargaCompletada)
                : waiting ? c.getString(R.string.esperando)
                        : estado == 5 ? c.getString(R.string.creating_file)
                                : extraData == null ? progreso
                                        : extraData.length() == 0 ? progreso : extraData;
    }

    /**
     * Complete fills the bar as 1 of 1, and an unknown size (1 or less) makes it indeterminate. In
     * state 5 the bar compares the file's length on disk with size, otherwise downloaded with
     * size, both cast to int.
     */
    public void configProgressBar(ProgressBar pb) {
        if (pb.getVisibility() != View.VISIBLE)
            pb.setVisibility(View.VISIBLE);
        if (isComplete()) {
            pb.setIndeterminate(false);
            pb.setMax(1);
            pb.setProgress(1);
        } else {
            if (size <= 1) {
                pb.setIndeterminate(true);
                pb.setMax(1);
                pb.setProgress(0);
            } else {
                pb.setIndeterminate(false);
                if (estado == 5) {
                    pb.setMax((int)getSize());
                    pb.setProgress((int) getFile().length());
                } else {
                    pb.setMax(Math.round((int) size));
                    pb.setProgress(Math.round((int) downloaded));
                }
            }
        }
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getParams() {
        return params;
    }

    /**
     * Example: pairs (a,1) and (b,2) become "a:::1;;;b:::2". Names and values must not contain
     * ":::" or ";;;", since stringToList splits on them.
     */
    public void setParams(List<NameValuePair> lista) {
        StringBuffer temp = new StringBuffer();
        for (NameValuePair nvp : lista) {
            if (temp.length() > 0)
                temp.append(";;;");
            temp.append(nvp.getName() + ":::" + nvp.getValue());
        }
        setParams(temp.toString());
    }

    public List<NameValuePair> getParamsList() {
        return stringToList(params);
    }

    /**
     * Entries that do not yield two parts are logged and skipped: "" and "a:::" both produce an
     * empty list, and a null string is caught by the outer handler, also giving an empty list.
     */
    public static List<NameValuePair> stringToList(String s) {
        List<NameValuePair> lista = new ArrayList<NameValuePair>();
        try {
            String[] temp = s.split(";;;");
            for (String s1 : temp) {
                try {
                    String[] temporal = s1.split(":::");
                    lista.add(new BasicNameValuePair(temporal[0], temporal[1]));
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return lista;
    }

    public boolean hasParams() {
        return params != null && params.length() > 0;
    }

    public void setCurrentSpeed(String currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public String getCurrentSpeed() {
        return isComplete() ? "" : currentSpeed;
    }

    /**
     * A raw add without the completion check done by setDownloaded; Hilo.addDownloaded calls it
     * with its own count cast to int.
     */
    public void addDownloaded(int count) {
        downloaded += count;
    }

    public void setChunks(int chunks) {
        this.chunks = chunks;
    }

    public int getChunks() {
        return this.chunks;
    }

    /**
     * Non-static, so each range can add to its parent's total. start is the next byte to fetch,
     * finish the end, chunkLength the full span, and target the progress maximum used by
     * configView. state takes 1001 to 1004, which configView maps to labels.
     */
    public class Hilo {
        private long downloaded = 0;
        private long chunkLength = -1;
        private long start, finish;
        private long target = 0;
        private boolean alive = true;
        private int state = 1001;
        private boolean complete = false;

        private final Stack<TimeSpeed> stack;
        private View view;
        private String avgSpeed;
        private int numAvgSpeed;
        private TextView tv;
        private ProgressBar pb;

        /**
         * chunkLength starts at 0 here, replacing the -1 of its initializer; addHilo sets the real
         * values afterwards.
         */
        public Hilo(Context context) {
            downloaded = 0;
            chunkLength = 0;
            start = 0;
            finish = 0;
            stack = new Stack<TimeSpeed>();
            setNumAvgSpeed(0);
        }

        public ProgressBar getPb() {
            return pb;
        }

        public void setPb(ProgressBar pb) {
            this.pb = pb;
        }

        public TextView getTv() {
            return tv;
        }

        public void setTv(TextView tv) {
            this.tv = tv;
        }

        /**
         * The bar found in the view gets the full chunk length, cast to int, as its maximum.
         */
        public void setView(View v) {
            view = v;
            ProgressBar pb = ((ProgressBar) view.findViewById(R.id.threadProgress));
            pb.setMax((int) getChunkLength());
        }

        /**
         * ultimoReadBytes of -9999 means no new sample: speed stays -9999, which getVelocidad
         * ignores and only recomputes. Example: 300,000 bytes now, 100,000 before, over 2000 ms
         * gives 100,000 bytes/s, about 97.66 KB/s, passed on as 97.
         */
        public void procesa(long time, long ultimoReadBytes) {
            double speed = -9999;
            if (ultimoReadBytes != -9999) {
                speed = (downloaded - ultimoReadBytes) / (time / 1000.0);
                if (speed == 0)
                    speed = 1;
                speed = speed / 1024.0;
                if (speed == 0)
                    speed = 1;
            }
            setNumAvgSpeed(Descarga.getVelocidad(stack, (int) speed));
            String currentSpeed = Math.round(getNumAvgSpeed()) + " KB/s";
            setAvgSpeed(currentSpeed);
        }

        public long getDownloaded() {
            return this.downloaded;
        }

        public void setDownloaded(long downloaded) {
            this.downloaded = downloaded;
        }

        /**
         * Adds to both this range and the parent total, so the parent count tracks the sum of its
         * live ranges.
         */
        public void addDownloaded(long downloaded) {
            this.downloaded += downloaded;
            Descarga.this.addDownloaded((int) downloaded);
        }

        public long getChunkLength() {
            return this.chunkLength;
        }

        public void setChunkLength(long chunkLength) {
            this.chunkLength = chunkLength;
        }

        public void die() {
            this.setAlive(false);
        }

        public View getView() {
            return view;
        }

        /**
         * i selects the holder's row for this range; the caller hides unused rows up to index 7.
         * The bar's maximum is target, not chunkLength.
         */
        public void configView(Context c, Main.DescargaAdapter.ViewHolder holder, int i) {
            ProgressBar pb = holder.threadProgress[i];
            TextView tv = holder.threadSpeed[i];
            holder.thread[i].setVisibility(View.VISIBLE);
            pb.setMax((int) getTarget());
            pb.setProgress((int) getDownloaded());
            // States 1001 and 1004 show waiting and 1002 connecting; any other state leaves the
            // label as it was.
            switch (getState()) {
                case 1001:
                    tv.setText(R.string.esperando);
                    break;
                case 1002:
                    tv.setText(R.string.connecting);
                    break;
                case 1003:
                    // A finished range (downloaded equal to chunkLength and above 0) shows a blank
                    // label, a partly done one its average speed, and one with no bytes the
                    // waiting text.
                    if (getDownloaded() == getChunkLength() && getDownloaded() > 0)
                        tv.setText("");
                    else
                        if (getDownloaded() > 0)
                            tv.setText(getAvgSpeed());
                        else
                            tv.setText(R.string.esperando);
                    break;
                case 1004:
                    tv.setText(R.string.esperando);
                    break;
            }
        }

        public void setAlive(boolean alive) {
            this.alive = alive;
        }

        public boolean isAlive() {
            return alive;
        }

        public String getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(String avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        public int getNumAvgSpeed() {
            return this.numAvgSpeed;
        }

        public void setNumAvgSpeed(int numAvgSpeed) {
            this.numAvgSpeed = numAvgSpeed;
        }

        /**
         * Stored as start-finish-downloaded-target; processChunks reads the same order, so the two
         * must change together. The start stored is the chunk's first byte (finish - chunkLength),
         * since addHilo moves start past the downloaded bytes again on rebuild.
         */
        public String getDBInfo() {
            // Example: a range from 0 to 1000 with 400 bytes done and target 1000 has start 400
            // and chunkLength 1000, so it is stored as "0-1000-400-1000".
            return (finish - chunkLength) + "-" + finish + "-" + downloaded + "-" + target;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getFinish() {
            return finish;
        }

        public void setFinish(long finish) {
            this.finish = finish;
        }

        public void setOff() {
            setAlive(false);
        }

        public void setTarget(long t) {
            this.target = t;
        }

        public long getTarget() {
            return target;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getState() {
            return this.state;
        }

        public boolean isComplete() {
            return complete;
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }
    }

    /**
     * Appends without touching the parent's downloaded count, unlike the overload below.
     */
    public void addHilo(Hilo h) {
        hilos.add(h);
    }

    /**
     * chunkLength is the full range, while start is moved past what was already downloaded so a
     * resume continues there. The parent total grows too; processChunks clears it first so a
     * rebuild does not count the same bytes twice.
     */
    public Hilo addHilo(Context context, long start, long finish, long downloaded, long target) {
        Hilo h = new Hilo(context);
        // Example: start 1000, finish 2000 and 250 bytes done give chunkLength 1000 and a resume
        // start of 1250.
        h.setChunkLength(finish - start);
        h.setStart(start + downloaded);
        h.setFinish(finish);
        h.setDownloaded(downloaded);
        h.setTarget(target);
        this.downloaded += downloaded;
        addHilo(h);
        return h;
    }

    public void setHilos(ArrayList<Hilo> hilos) {
        this.hilos = hilos;
    }

    public ArrayList<Hilo> getHilos() {
        return hilos;
    }

    /**
     * Counts only threads whose alive flag is still set; checkHilos acts only when this is 0.
     */
    public int getHilosOn() {
        int i = 0;
        for (Hilo h : hilos) {
            if (h.isAlive())
                i++;
        }
        return i;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * A measured speed (above -1) wins; otherwise the live threads' averages are summed.
     */
    public double getSpeed() {
        double speed = 0;
        if (this.speed > -1) {
            speed = this.speed;
        } else {
            for (Hilo h : hilos) {
                if (h.isAlive())
                    speed = speed + h.getNumAvgSpeed();
            }
        }
        return speed;
    }

    public void setSpeed(double spd) {
        speed = spd;
    }

    public void setErrorResume(boolean errorResume) {
        this.errorResume = errorResume;
    }

    public boolean isErrorResume() {
        return errorResume;
    }

    /**
     * Runs only once no thread is alive. State 2 fills the count and marks complete, state 3
     * zeroes the count, and state 1004 zeroes it and shows the waiting text. Every state then gets
     * a forced save so the stored record and notification change at once.
     */
    public void checkHilos(Context mContext) {
        if (getHilosOn() == 0) {
            switch (estado) {
                case 2:
                    setDownloaded(getSize());
                    setProgreso(mContext.getString(R.string.download_complete));
                    setExtraData(mContext.getString(R.string.download_complete));
                    setAverageSpeed("");
                    setCurrentSpeed("");
                    setComplete(1);
                    break;
                case 3:
                    setDownloaded(0);
                    setAverageSpeed("");
                    setCurrentSpeed("");
                    break;
                case 1004:
                    setDownloaded(0);
                    setProgreso(mContext.getString(R.string.esperando));
                    setExtraData(mContext.getString(R.string.esperando));
                    setAverageSpeed("");
                    setCurrentSpeed("");
                    break;
            }
            save(mContext, true);
        }
    }

    /**
     * Reads the live thread list, not the chunkInfo field; processChunks reads only the field, so
     * this string has to be passed to setChunkInfo before a rebuild. Example: two ranges give
     * "0-500-500-500;500-1000-200-500".
     */
    public String getChunkInfo() {
        StringBuffer info = new StringBuffer();
        try {
            for (Hilo h : getHilos()) {
                if (info.length() > 0)
                    info.append(";");
                info.append(h.getDBInfo());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return info.toString();
    }

    public void setChunkInfo(String s) {
        chunkInfo = s;
    }

    /**
     * Rebuilds threads from the chunkInfo string, and the downloaded total from their counts. Any
     * malformed entry, or empty or null info, leaves the list empty rather than partly filled.
     */
    public void processChunks(Context context) {
        hilos = new ArrayList<Hilo>();
        // downloaded is zeroed because addHilo adds each range's count. Example:
        // "0-500-500-500;500-1000-200-500" gives a total of 700, with resume starts 500 and 700.
        downloaded = 0;
        try {
            String[] tmp = chunkInfo.split(";");
            for (String temporal : tmp) {
                String[] temp = temporal.split("-");
                long start = Long.parseLong(temp[0]);
                long finish = Long.parseLong(temp[1]);
                long downloaded = Long.parseLong(temp[2]);
                long target = Long.parseLong(temp[3]);
                addHilo(context, start, finish, downloaded, target);
            }
        } catch (Exception e) {
            hilos.clear();
        }
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    /**
     * A null holder is ignored. Thread-row failures are caught inside so the main row fields are
     * still set.
     */
    public void pinta(Context c, Main.DescargaAdapter.ViewHolder holder) {
        if (holder != null) {
            try {
                holder.nombre.setText(getDestino());
                holder.descripcion.setText(getExtraData(c));
                holder.downloaded.setText(getDownloadedSize());
                holder.speed.setText(getAverageSpeed());
                holder.currentSpeed.setText(getCurrentSpeed());
                // Speed rows are hidden together whenever no average speed is shown or the
                // download is complete.
                if (getAverageSpeed().length() == 0 || this.isComplete()) {
                    holder.currentSpeed.setVisibility(View.GONE);
                    holder.tv1.setVisibility(View.GONE);
                    holder.tv2.setVisibility(View.GONE);
                    holder.speed.setVisibility(View.GONE);
                    holder.linearSpeed.setVisibility(View.GONE);
                } else {
                    holder.currentSpeed.setVisibility(View.VISIBLE);
                    holder.tv1.setVisibility(View.VISIBLE);
                    holder.tv2.setVisibility(View.VISIBLE);
                    holder.speed.setVisibility(View.VISIBLE);
                    holder.linearSpeed.setVisibility(View.VISIBLE);
                }
                holder.total.setText(getTotalSize());
                configProgressBar(holder.pb);
                // Asignamos los views de hilos correspondientes a este
                // holder
                try {
                    configThreadViews(c, holder);
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Per-range rows appear only with more than one range and in state 1003. allDone ends true
     * only if at least one thread exists and every one reports complete.
     */
    public void configThreadViews(Context context, Main.DescargaAdapter.ViewHolder holder) {
        try {
            boolean allDone = false;

            if (chunks > 1) {
                int i = 0;
                if (this.getEstado() == 1003) {
                    synchronized (hilos) {
                        allDone = true;
                        for (final Hilo h : hilos) {
                            h.configView(context, holder, i);
                            if (allDone && h.isComplete())
                                allDone = true;
                            else
                                allDone = false;
                            i++;
                        }
                        if (i == 0)
                            allDone = false;
                        for (; i < 8; i++) { // Tenemos que configurar los que
                                             // no se estan usando
                            holder.thread[i].setVisibility(View.GONE);
                        }
                    }
                    holder.linearThreads.setVisibility(View.VISIBLE);
                } else {
                    holder.linearThreads.setVisibility(View.GONE);
                }
            } else {
                holder.linearThreads.setVisibility(View.GONE);
            }
            // When all ranges report complete, the state is forced to 2 and the count to the full
            // size, with a forced save, unless the state is already 2.
            if (allDone) {
                Log.i(TAG, "AllDone - Making sure!");
                if (this.getEstado() != 2) {
                    this.setEstado(2);
                    this.setDownloaded(this.getSize());
                    this.save(context, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * States 1 and 3 get the warning icon, 2 the full icon, and 5 and 1004 the waiting icon. In
     * state 1003 the percent picks one of the icons 000 to 100, with -1 giving the unknown icon. A
     * percent outside 0 to 100, or any other state, keeps the default icon.
     */
    public int getNotificationIcon() {
        int i = R.drawable.notification;
        switch (estado) {
            case 1:
            case 3:
                i = R.drawable.notification_warning;
                break;
            case 2:
                i = R.drawable.notification100;
                break;
            case 5:
            case 1004:
                i = R.drawable.notification_waiting;
                break;
            case 1003: {
                // Example: one third downloaded gives 33 and the icon notification033.
                int porc = getPorc();
                switch (porc) {
                    case -1:
                        i = R.drawable.notification_unknown;
                        break;
                    case 0:
                        i = R.drawable.notification000;
                        break;
                    case 1:
                        i = R.drawable.notification001;
                        break;
                    case 2:
                        i = R.drawable.notification002;
                        break;
                    case 3:
                        i = R.drawable.notification003;
                        break;
                    case 4:
                        i = R.drawable.notification004;
                        break;
                    case 5:
                        i = R.drawable.notification005;
                        break;
                    case 6:
                        i = R.drawable.notification006;
                        break;
                    case 7:
                        i = R.drawable.notification007;
                        break;
                    case 8:
                        i = R.drawable.notification008;
                        break;
                    case 9:
                        i = R.drawable.notification009;
                        break;
                    case 10:
                        i = R.drawable.notification010;
                        break;
                    case 11:
                        i = R.drawable.notification011;
                        break;
                    case 12:
                        i = R.drawable.notification012;
                        break;
                    case 13:
                        i = R.drawable.notification013;
                        break;
                    case 14:
                        i = R.drawable.notification014;
                        break;
                    case 15:
                        i = R.drawable.notification015;
                        break;
                    case 16:
                        i = R.drawable.notification016;
                        break;
                    case 17:
                        i = R.drawable.notification017;
                        break;
                    case 18:
                        i = R.drawable.notification018;
                        break;
                    case 19:
                        i = R.drawable.notification019;
                        break;
                    case 20:
                        i = R.drawable.notification020;
                        break;
                    case 21:
                        i = R.drawable.notification021;
                        break;
                    case 22:
                        i = R.drawable.notification022;
                        break;
                    case 23:
                        i = R.drawable.notification023;
                        break;
                    case 24:
                        i = R.drawable.notification024;
                        break;
                    case 25:
                        i = R.drawable.notification025;
                        break;
                    case 26:
                        i = R.drawable.notification026;
                        break;
                    case 27:
                        i = R.drawable.notification027;
                        break;
                    case 28:
                        i = R.drawable.notification028;
                        break;
                    case 29:
                        i = R.drawable.notification029;
                        break;
                    case 30:
                        i = R.drawable.notification030;
                        break;
                    case 31:
                        i = R.drawable.notification031;
                        break;
                    case 32:
                        i = R.drawable.notification032;
                        break;
                    case 33:
                        i = R.drawable.notification033;
                        break;
                    case 34:
                        i = R.drawable.notification034;
                        break;
                    case 35:
                        i = R.drawable.notification035;
                        break;
                    case 36:
                        i = R.drawable.notification036;
                        break;
                    case 37:
                        i = R.drawable.notification037;
                        break;
                    case 38:
                        i = R.drawable.notification038;
                        break;
                    case 39:
                        i = R.drawable.notification039;
                        break;
                    case 40:
                        i = R.drawable.notification040;
                        break;
                    case 41:
                        i = R.drawable.notification041;
                        break;
                    case 42:
                        i = R.drawable.notification042;
                        break;
                    case 43:
                        i = R.drawable.notification043;
                        break;
                    case 44:
                        i = R.drawable.notification044;
                        break;
                    case 45:
                        i = R.drawable.notification045;
                        break;
                    case 46:
                        i = R.drawable.notification046;
                        break;
                    case 47:
                        i = R.drawable.notification047;
                        break;
                    case 48:
                        i = R.drawable.notification048;
                        break;
                    case 49:
                        i = R.drawable.notification049;
                        break;
                    case 50:
                        i = R.drawable.notification050;
                        break;
                    case 51:
                        i = R.drawable.notification051;
                        break;
                    case 52:
                        i = R.drawable.notification052;
                        break;
                    case 53:
                        i = R.drawable.notification053;
                        break;
                    case 54:
                        i = R.drawable.notification054;
                        break;
                    case 55:
                        i = R.drawable.notification055;
                        break;
                    case 56:
                        i = R.drawable.notification056;
                        break;
                    case 57:
                        i = R.drawable.notification057;
                        break;
                    case 58:
                        i = R.drawable.notification058;
                        break;
                    case 59:
                        i = R.drawable.notification059;
                        break;
                    case 60:
                        i = R.drawable.notification060;
                        break;
                    case 61:
                        i = R.drawable.notification061;
                        break;
                    case 62:
                        i = R.drawable.notification062;
                        break;
                    case 63:
                        i = R.drawable.notification063;
                        break;
                    case 64:
                        i = R.drawable.notification064;
                        break;
                    case 65:
                        i = R.drawable.notification065;
                        break;
                    case 66:
                        i = R.drawable.notification066;
                        break;
                    case 67:
                        i = R.drawable.notification067;
                        break;
                    case 68:
                        i = R.drawable.notification068;
                        break;
                    case 69:
                        i = R.drawable.notification069;
                        break;
                    case 70:
                        i = R.drawable.notification070;
                        break;
                    case 71:
                        i = R.drawable.notification071;
                        break;
                    case 72:
                        i = R.drawable.notification072;
                        break;
                    case 73:
                        i = R.drawable.notification073;
                        break;
                    case 74:
                        i = R.drawable.notification074;
                        break;
                    case 75:
                        i = R.drawable.notification075;
                        break;
                    case 76:
                        i = R.drawable.notification076;
                        break;
                    case 77:
                        i = R.drawable.notification077;
                        break;
                    case 78:
                        i = R.drawable.notification078;
                        break;
                    case 79:
                        i = R.drawable.notification079;
                        break;
                    case 80:
                        i = R.drawable.notification080;
                        break;
                    case 81:
                        i = R.drawable.notification081;
                        break;
                    case 82:
                        i = R.drawable.notification082;
                        break;
                    case 83:
                        i = R.drawable.notification083;
                        break;
                    case 84:
                        i = R.drawable.notification084;
                        break;
                    case 85:
                        i = R.drawable.notification085;
                        break;
                    case 86:
                        i = R.drawable.notification086;
                        break;
                    case 87:
                        i = R.drawable.notification087;
                        break;
                    case 88:
                        i = R.drawable.notification088;
                        break;
                    case 89:
                        i = R.drawable.notification089;
                        break;
                    case 90:
                        i = R.drawable.notification090;
                        break;
                    case 91:
                        i = R.drawable.notification091;
                        break;
                    case 92:
                        i = R.drawable.notification092;
                        break;
                    case 93:
                        i = R.drawable.notification093;
                        break;
                    case 94:
                        i = R.drawable.notification094;
                        break;
                    case 95:
                        i = R.drawable.notification095;
                        break;
                    case 96:
                        i = R.drawable.notification096;
                        break;
                    case 97:
                        i = R.drawable.notification097;
                        break;
                    case 98:
                        i = R.drawable.notification098;
                        break;
                    case 99:
                        i = R.drawable.notification099;
                        break;
                    case 100:
                        i = R.drawable.notification100;
                        break;
                }
                break;
            }
        }
        return i;
    }

    /**
     * The division is in double, so a zero size does not throw. 0/0 gives NaN, which rounds to 0.
     * A positive count over zero gives Infinity, which rounds to Long.MAX_VALUE and casts to -1,
     * the unknown-icon case.
     */
    private int getPorc() {
        int p = -1;
        try {
            p = (int) Math.round(getDownloaded() * 100.0 / getSize());
        } catch (Exception e) {}
        return p;
    }

    public void notify(Context c, boolean forced) {
        // Progress updates are throttled; any other state is shown right away
        if (forced || System.currentTimeMillis() - lastNot > 1500
                || (estado != 1003 && estado != 5)) {
            // lastNot moves only when an update actually goes out. Example: two progress saves 1
            // second apart in state 1003 post only the first.
            lastNot = System.currentTimeMillis();
            updateNotification(c, true);
        }
    }

    /**
     * The first call builds and posts the initial connecting notification; later calls reuse the
     * cached one.
     */
    private void prepareNotification(Context c) {
        if (noti == null)
            noti = initializeNotification(c, this);
    }

    /**
     * The icon is updated on the cached notification first. States 1 and 1004 cancel the
     * notification and return. On Jelly Bean and later each listed state builds a new
     * notification, which notifica posts, and the final call posts it again. States not listed
     * repost the cached one.
     */
    private void updateNotification(Context c, boolean dummy) {
        prepareNotification(c);
        noti.icon = getNotificationIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (estado) {
                case 1:
                case 1004:
                    cancelNotification(getIdNotificacion(), c);
                    return;
                case 2:
                    noti = notifica(c, this, getName(), "");
                    break;
                case 3:
                    noti = notifica(c, this, c.getString(R.string.error_downloading) + " "
                            + getName(), "");
                    break;
                case 5:
                    noti = notifica(c, this, getFile().getName(), c.getString(R.string.creating_file_for) + " " + getFile()
                            .getName());
                    break;
                case 1003:
                    // The running text is the average speed followed by getExtraData, for example
                    // "512 KB/s 50% | 10s".
                    String descarga = getAverageSpeed() + " " + getExtraData(c);
                    noti = notifica(c, this, getName(), descarga);
                    break;
            }
        } else {
            switch (estado) {
                case 1:
                case 1004:
                    cancelNotification(getIdNotificacion(), c);
                    return;
                case 2:
                    // Before Jelly Bean the cached notification is edited in place, keeping its
                    // original content intent.
                    noti.setLatestEventInfo(c, getName(), "", noti.contentIntent);
                    break;
                case 3:
                    noti.setLatestEventInfo(
                            c,
                            c.getString(R.string.error_downloading) + " " + getName(),
                            "",
                            noti.contentIntent);
                    break;
                case 5:
                    noti.setLatestEventInfo(
                            c,
                            c.getString(R.string.creating_file_for) + getFile().getName(),
                            c.getString(R.string.creating_file_for) + getFile().getName(),
                            noti.contentIntent);
                    break;
                case 1003:
                    String descarga = getAverageSpeed() + " " + getExtraData(c);
                    noti.setLatestEventInfo(c, getName(), descarga, noti.contentIntent);
                    break;
            }
        }
        notifica(getIdNotificacion(), noti, c);
    }

    /**
     * The initial title is the downloading text plus the file name, and the text is the connecting
     * string; notifica posts it as it builds it.
     */
    private static Notification initializeNotification(Context c, Descarga descarga) {
        String title = c.getString(R.string.descargando) + " " + descarga.getFile().getName();
        String text = c.getString(R.string.connecting);
        return notifica(c, descarga, title, text);
    }

    /**
     * Posting happens on a newly started thread, and the method returns without waiting for it.
     */
    private static void notifica(final int id, final Notification notificacion,
            final Context mContext) {
        Thread noti = new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationManager mNotificationManager = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(id, notificacion);
            }
        });
        noti.start();
    }

    /**
     * The content intent opens Main. On Jelly Bean and later, stop and cancel actions carry the
     * download id plus a boolean extra. Older versions use the legacy constructor with the same
     * only-alert-once and auto-cancel behaviour. Both paths post the notification under
     * getIdNotificacion before returning it.
     */
    @SuppressLint("NewApi")
    private static Notification notifica(Context c, Descarga d, String title, String message) {
        NotificationManager man = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notiIntent = new Intent(c, Main.class);
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notiIntent, 0);
        Notification noti = null;
        notiIntent.setAction("actionstring" + System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle op = new Bundle();
            op.putString("com.dorderel.thedownloader.descarga", d.toString());

            Intent realStopIntent = new Intent(c, Main.class);
            realStopIntent.putExtra("com.dorderel.thedownloader.id", d.getId());
            realStopIntent.putExtra("com.dorderel.thedownloader.stop", true);

            Intent realCancelIntent = new Intent(c, Main.class);
            realCancelIntent.putExtra("com.dorderel.thedownloader.id", d.getId());
            realCancelIntent.putExtra("com.dorderel.thedownloader.cancel", true);

            // The intents differ only in extras, so each download's id keeps its own request codes.
            PendingIntent stopIntent = PendingIntent.getActivity(c, 2 * d.getId(), realStopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT, op);
            // For id 7 the stop request uses code 14 and cancel 15, and id 8 uses 16 and 17, so no
            // two downloads share a code.
            PendingIntent cancelIntent = PendingIntent.getActivity(c, 2 * d.getId() + 1, realCancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT, op);

            noti = new Notification.Builder(c)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(d.getNotificationIcon())
                    .setContentIntent(contentIntent)
                    .addAction(0, c.getString(R.string.stop), stopIntent)
                    .addAction(0, c.getString(R.string.cancel), cancelIntent).setOnlyAlertOnce(true)
                    .setAutoCancel(true).build();
            man.notify(d.getIdNotificacion(), noti);
        } else {
            noti = new Notification(d.getNotificationIcon(), title, System.currentTimeMillis());
            noti.setLatestEventInfo(c, title, message, contentIntent);
            noti.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
            man.notify(d.getIdNotificacion(), noti);
        }
        return noti;
    }

    /**
     * Cancels under the same id that every post uses, the download id plus 5000.
     */
    public void removeNotification(Context c) {
        Descarga.cancelNotification(getIdNotificacion(), c);
    }

    private static void cancelNotification(final int id, final Context mContext) {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

}
