package mx.selledor.kopojlingo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * La escucha de avisos que funciona también con la app CERRADA.
 *
 * Corre en su hilo propio, consulta un endpoint de espera ("dame algo en
 * cuanto haya algo nuevo") y, cuando el servidor trae una marca nueva,
 * revisa los avisos del administrador y los mensajes.
 *
 * Es un servicio de primer plano (foreground) con su notificación fija.
 */
public class Escucha extends Service implements Runnable {

    /**
     * A missing key reads as true, so the listener counts as switched on until the preference is
     * saved as false.
     */
    static final String PREF_ACTIVA = "escucha_activa";

    private static final String ETIQUETA = "KopojAvisos";
    private static final String CANAL = "kopoj_conexion";
    /**
     * This also serves as the request code of the notification's PendingIntent. It differs from
     * the reminder's 4201, so the two notifications never replace each other.
     */
    private static final int ID_NOTIF = 4320;

    private static final String PREF_BATERIA_PEDIDA = "escucha_bateria_pedida";
    private static final String PREF_MARCA = "escucha_marca";

    /** Tras un fallo de red se espera de este modo (se resetea con el primer acierto). */
    private static final long REINTENTO_MIN_MS = 15 * 1000L;
    /**
     * Each failure doubles the wait: 15 s, 30 s, 60 s, 120 s, then it stays at 120 s until a
     * response arrives.
     */
    private static final long REINTENTO_MAX_MS = 120 * 1000L;
    /** Sin cuenta: pausa entre revisiones y tope de intentos antes de apagarse. */
    private static final long SIN_CUENTA_MS = 5 * 1000L;
    /**
     * The sixth check without an account stops the service, so it stops after five 5 s pauses,
     * about 25 s.
     */
    private static final int SIN_CUENTA_INTENTOS = 6;

    /**
     * Written from the main thread in onCreate and onDestroy and read by the worker thread, so it
     * has to be volatile.
     */
    private volatile boolean viva;
    private Thread hilo;

    static boolean activada(Context ctx) {
        return ctx.getSharedPreferences("kopojlingo", MODE_PRIVATE)
                .getBoolean(PREF_ACTIVA, true);
    }

    /** Prende la escucha si está encendida en preferencias. */
    static void arrancar(Context ctx) {
        if (!activada(ctx)) return;
        Intent i = new Intent(ctx, Escucha.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (RuntimeException e) {
            // p. ej. arranque desde segundo plano bajo restricciones del sistema.
            Log.w(ETIQUETA, "no se pudo arrancar la escucha", e);
        }
    }

    /** Pide (una vez) la excepción de la optimización de batería. */
    static void pedirSinRestriccion(Activity actividad) {
        if (!activada(actividad)) return;
        SharedPreferences p = actividad.getSharedPreferences("kopojlingo", MODE_PRIVATE);
        // Sin cuenta no hay escucha; y se pregunta una sola vez
        // (ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).
        if (p.getBoolean(PREF_BATERIA_PEDIDA, false)) return;
        if (p.getString("id_alumno", "").length() == 0) return;
        try {
            PowerManager pm = (PowerManager) actividad.getSystemService(POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(actividad.getPackageName())) {
                return; // ya está exento
            }
            // The flag is saved before the screen opens. If startActivity then fails, the request
            // is still never repeated.
            p.edit().putBoolean(PREF_BATERIA_PEDIDA, true).apply();
            Intent pedido = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + actividad.getPackageName()));
            actividad.startActivity(pedido);
        } catch (RuntimeException e) {
            Log.w(ETIQUETA, "no se pudo pedir la excepción de batería", e);
        }
    }

    static void detener(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, Escucha.class));
        } catch (RuntimeException e) {
            Log.w(ETIQUETA, "no se pudo detener la escucha", e);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            Notification n = notificacionFija();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The three-argument form exists from API 29. It declares the service as data
                // sync.
                startForeground(ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(ID_NOTIF, n);
            }
        } catch (RuntimeException e) {
            // sin permiso el primer plano falla; mejor no correr a escondidas.
            Log.w(ETIQUETA, "sin permiso para la escucha en primer plano", e);
            stopSelf();
            return;
        }
        // This is reached only after the foreground start succeeded. If that start fails, no
        // thread is created.
        viva = true;
        hilo = new Thread(this, "kopoj-escucha");
        hilo.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int arranque) {
        // START_STICKY: si el sistema mata el proceso, lo vuelve a crear
        // (con intent null).
        return START_STICKY;
    }

    @Override public void onDestroy() {
        viva = false;
        // The interrupt wakes the thread in dormir. A call already inside consultar is not cut
        // short, which is why run checks viva again after it.
        if (hilo != null) hilo.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void run() {
        Context ctx = getApplicationContext();
        SharedPreferences p = ctx.getSharedPreferences("kopojlingo", MODE_PRIVATE);
        long reintento = REINTENTO_MIN_MS;
        int sinCuenta = 0;
        while (viva) {
            String yo = p.getString("id_alumno", "");
            if (yo.length() == 0) {
                // Sin cuenta: varias pausas seguidas; luego el servicio
                // se apaga solo.
                if (++sinCuenta >= SIN_CUENTA_INTENTOS) {
                    stopSelf();
                    return;
                }
                if (!dormir(SIN_CUENTA_MS)) return;
                continue;
            }
            sinCuenta = 0;
            // On the first run the mark is 0, so the first response with a positive marca triggers
            // avisar.
            long desde = p.getLong(PREF_MARCA, 0L);

            Long marca = consultar(yo, desde);
            if (!viva) return; // detenido: se descarta el resultado
            if (marca == null) { // fallo de red: reintento con escalera
                if (!dormir(reintento)) return;
                reintento = Math.min(reintento * 2L, REINTENTO_MAX_MS);
                continue;
            }
            reintento = REINTENTO_MIN_MS;

            // This loops straight back into consultar without sleeping. Pacing depends on the
            // waiting endpoint.
            if (marca <= desde) continue; // nada nuevo: la siguiente iteración espera
            // The mark is saved before avisar, so an exception in it cannot cause the same marca
            // to be announced again.
            p.edit().putLong(PREF_MARCA, marca).apply();
            avisar(ctx);
        }
    }

    /** Marca del servidor, o null si no hubo respuesta (red caída, etc.). */
    private static Long consultar(String yo, long desde) {
        try {
            String url = "/api/kopoj/espera?usuario="
                    + URLEncoder.encode(yo, "UTF-8") + "&desde=" + desde;
            byte[] body = ServidorKopoj.esperar(url);
            if (body == null) return null;
            JSONObject o = new JSONObject(new String(body, "UTF-8"));
            // A response without "marca" gives 0. That is never greater than the stored mark, so
            // it is treated as nothing new.
            return o.optLong("marca", 0);
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "espera ilegible", e);
            return null; // que el backoff lo trate como fallo
        }
    }

    /**
     * Revisa los avisos del administrador y, solo cuando la app NO está a la
     * vista, los mensajes nuevos.
     */
    private static void avisar(Context ctx) {
        try { Sondeo.avisosDelAdministrador(ctx); }
        catch (RuntimeException e) { Log.w(ETIQUETA, "avisos", e); }
        // When the app is visible only admin notices are checked. Mensajes keeps its own mark, so
        // skipped messages can still appear on a later avisar.
        if (MainActivity.aLaVista) return;
        try { Mensajes.revisar(ctx); }
        catch (RuntimeException e) { Log.w(ETIQUETA, "mensajes", e); }
    }

    /** @return false si el hilo fue despertado para morir (onDestroy). */
    private boolean dormir(long ms) {
        try {
            Thread.sleep(ms);
            // Returning viva catches a stop that happened during a full sleep without an
            // interrupt.
            return viva;
        } catch (InterruptedException dormido) {
            // This restores the interrupt flag that sleep cleared, so it is not lost for the rest
            // of the thread.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private Notification notificacionFija() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does no harm, so this runs on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel c = new NotificationChannel(CANAL,
                    "Mensajes al instante", NotificationManager.IMPORTANCE_MIN);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        Intent abrir = new Intent(this, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int banderas = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle("K'opojlingo")
         .setContentText("Mensajes al instante activos")
         .setOngoing(true)
         .setContentIntent(PendingIntent.getActivity(this, ID_NOTIF, abrir, banderas));
        return b.build();
    }
}
