package mx.selledor.kopojlingo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Avisos sobre una versión nueva de la app, y su descarga + instalación desde el servidor
 * (media/kopojlingo.apk).
 *
 * - revisar() decide si hay una versión publicada en el servidor más reciente que la instalada
 *   y avisa de ella, sin repetir el aviso de la misma versión antes de 24 h.
 * - descargarEInstalar() baja el APK con ServidorKopoj y lo mete a una sesión de PackageInstaller.
 */
final class Actualizacion {

    private static final String ETIQUETA = "KopojAvisos";
    private static final String RUTA_INFO = "/media/kopoj-apk.json";
    private static final String RUTA_APK = "/media/kopojlingo.apk";
    private static final String CARPETA = "actualizacion";
    private static final String ARCHIVO = "kopojlingo.apk";

    private static final String PREF_AVISADA = "apk_avisada";

    /** Volver a avisar de LA MISMA versión (si no se instaló) cada 24 h a lo más. */
    private static final String PREF_AVISADA_CUANDO = "apk_avisada_cuando";
    /**
     * 24 h is 86,400,000 ms. The L suffix keeps the product in long arithmetic.
     */
    private static final long REPETIR_AVISO_MS = 24 * 60 * 60 * 1000L;

    /** Extra que marca una instalación pedida por Actualizacion. */
    static final String EXTRA_ACTUALIZAR = "actualizar";

    /** Tamaño máximo que se acepta para la descarga. */
    private static final long MAX_APK_BYTES = 80L * 1024 * 1024;

    /** Por debajo de esto no puede ser una app completa. */
    private static final long MIN_APK_BYTES = 100_000;

    private Actualizacion() {}

    /** Versión de la app que está instalada en este equipo. */
    static long versionInstalada(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode() exists from API 28 on. Older systems only have the int
            // versionCode field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Every published versionCode is <= Long.MAX_VALUE, so revisar() and
            // descargarEInstalar() both stop without offering anything.
            return Long.MAX_VALUE; // imposible; si pasara, no se ofrece ninguna actualización
        }
    }

    /** Datos de la versión publicada, o null si el servidor no responde o kopoj-apk.json no trae versión. */
    static Info consultar() {
        byte[] datos = ServidorKopoj.get(RUTA_INFO);
        if (datos == null) return null;
        try {
            JSONObject j = new JSONObject(new String(datos, "UTF-8"));
            long vc = j.optLong("versionCode", 0);
            // A missing, zero or negative versionCode falls back to 0 through optLong and counts
            // the same as no data.
            if (vc <= 0) return null;
            return new Info(vc, j.optString("versionName", ""), j.optString("notas", ""));
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "versión publicada ilegible", e);
            return null;
        }
    }

    /** Avisa si hay una versión publicada más reciente que la instalada. */
    static void revisar(Context ctx) {
        Info pub = consultar();
        if (pub == null) return;
        // An equal or lower published version never produces a notice.
        if (pub.versionCode <= versionInstalada(ctx)) return; // ya está instalada
        SharedPreferences sp = ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
        long ahora = System.currentTimeMillis();
        // A repeat is skipped only for the same versionCode within 24 h. A newer versionCode
        // always notifies at once. With empty prefs the stored 0 never matches, because vc is
        // always > 0 here.
        boolean yaAvisada = sp.getLong(PREF_AVISADA, 0) == pub.versionCode
                && ahora - sp.getLong(PREF_AVISADA_CUANDO, 0) < REPETIR_AVISO_MS;
        if (yaAvisada) return;
        Avisos.mostrarActualizacion(ctx, pub.versionName, pub.notas);
        // The version and time are recorded only after the notice was shown.
        sp.edit().putLong(PREF_AVISADA, pub.versionCode).putLong(PREF_AVISADA_CUANDO, ahora).apply();
    }

    /** Olvida cuándo se avisó, para que la siguiente revisión vuelva a avisar de la misma versión. */
    static void olvidarAviso(Context ctx) {
        // With the time removed, getLong returns 0. Then ahora - 0 far exceeds 24 h, so the same
        // version is announced again.
        ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE).edit().remove(PREF_AVISADA_CUANDO).apply();
    }

    /** Dónde se guarda la descarga: en una subcarpeta propia de files/. */
    private static File archivoApk(Context ctx) {
        File dir = new File(ctx.getFilesDir(), CARPETA);
        // A failed mkdirs is only logged here. The download is still attempted at that path.
        if (!dir.exists() && !dir.mkdirs()) Log.w(ETIQUETA, "no se pudo crear " + dir);
        return new File(dir, ARCHIVO);
    }

    /** Borra el APK descargado, si existe. */
    static void borrarDescarga(Context ctx) {
        File f = archivoApk(ctx);
        if (f.exists() && !f.delete()) Log.w(ETIQUETA, "no se pudo borrar " + f);
    }

    /**
     * Descarga el APK y lo entrega al instalador; se llama desde un hilo de fondo (Tarea).
     * Devuelve null si todo se envió al instalador (su resultado llega después por otro canal),
     * o un mensaje que explica por qué no se pudo.
     */
    static String descargarEInstalar(Context ctx) {
        Info pub = consultar();
        long instalada = versionInstalada(ctx);
        if (pub == null) return "No se pudo consultar la versión nueva. Revisa tu conexión.";
        // Puede haberse instalado algo más reciente desde que se avisó.
        if (pub.versionCode <= instalada) return "Ya tienes la versión más reciente.";
        File dst = archivoApk(ctx);
        // The file must be between 100,000 bytes and 83,886,080 bytes (80 MiB). Any rejected or
        // partial file is deleted so it is never reused.
        if (!ServidorKopoj.descargarA(RUTA_APK, dst, MAX_APK_BYTES) || dst.length() < MIN_APK_BYTES) {
            borrarDescarga(ctx);
            return "No se pudo descargar la actualización. Revisa tu conexión.";
        }
        // El archivo descargado debe ser de esta misma app y de una versión más reciente
        // antes de entregárselo a instalar.
        PackageInfo paquete = ctx.getPackageManager().getPackageArchiveInfo(dst.getAbsolutePath(), 0);
        // This stays 0 when the archive can't be parsed. The check below then rejects it.
        long nuevaV = 0;
        if (paquete != null)
            nuevaV = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? paquete.getLongVersionCode() : paquete.versionCode;
        // The installer only receives a file that parses, has this app's package name and has a
        // versionCode strictly above the installed one.
        if (paquete == null || !ctx.getPackageName().equals(paquete.packageName) || nuevaV <= instalada) {
            borrarDescarga(ctx);
            return "El archivo descargado no es una actualización válida.";
        }
        try {
            instalar(ctx, dst);
            // Nothing is deleted here because the session already holds its own copy of the bytes.
            return null; // el sistema tomó el archivo: su resultado llega por otro canal
        } catch (IOException | RuntimeException e) {
            Log.w(ETIQUETA, "instalación", e);
            return "No se pudo iniciar la instalación.";
        }
    }

    private static void instalar(Context ctx, File apk) throws IOException {
        PackageInstaller instalador = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // This ties the session to this app's own package.
        params.setAppPackageName(ctx.getPackageName());
        int id = instalador.createSession(params);
        PackageInstaller.Session sesion = instalador.openSession(id);
        try {
            copiar(apk, sesion);
            Intent resultado = new Intent(ctx, InstalacionReceiver.class);
            // From API 31 on, the PendingIntent must be mutable. The installer fills status extras
            // into it before it reaches InstalacionReceiver.
            int banderas = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // El id de sesión es único: distintos PendingIntent, aunque todos lleguen al mismo Receiver.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, id, resultado, banderas);
            // commit() must come before close(). The finally block closes the handle whether the
            // copy succeeded or threw; a failure first abandons the session and its staged bytes.
            sesion.commit(pi.getIntentSender());
        } catch (IOException | RuntimeException e) {
            sesion.abandon();
            throw e;
        } finally {
            sesion.close();
        }
    }

    private static void copiar(File apk, PackageInstaller.Session sesion) throws IOException {
        try (InputStream in = new FileInputStream(apk)) {
            // The length is declared up front so the session knows the full size of the entry
            // named "kopojlingo".
            try (OutputStream out = sesion.openWrite("kopojlingo", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // The bytes are flushed to storage before the stream closes and the session is
                // committed.
                sesion.fsync(out);
            }
        }
    }

    /**
     * Publica un mensajito desde el hilo de fondo en el hilo principal, con el applicationContext
     * para no retener un Context de vida corta.
     */
    static void decir(Context ctx, String texto) {
        // A Toast has to be shown from a thread with a Looper, so it is posted to the main one.
        new Handler(Looper.getMainLooper()).post(new Mensaje(ctx.getApplicationContext(), texto));
    }

    /** Datos mínimos que trae kopoj-apk.json. */
    static final class Info {
        final long versionCode;
        final String versionName;
        final String notas;
        Info(long versionCode, String versionName, String notas) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.notas = notas;
        }
    }

    /** El trabajo de una descarga, empaquetado como Runnable por separado del resto del código. */
    static final class Tarea implements Runnable {
        private final Context ctx;

        Tarea(Context ctx) {
            // Only the application context is kept, because the Runnable runs on a background
            // thread after the caller may be gone.
            this.ctx = ctx.getApplicationContext();
        }

        @Override
        public void run() {
            decir(ctx, "Descargando la actualización…");
            String fallo = descargarEInstalar(ctx); // null: ya se le ordenó al instalador
            // On a handoff, the notice record stays as is. The install result arrives later
            // through InstalacionReceiver.
            if (fallo == null) return;
            olvidarAviso(ctx); // no pasó nada: la siguiente revisión vuelve a avisar
            decir(ctx, fallo);
        }
    }

    /** El mensajito en sí, empaquetado como Runnable aparte. */
    private static final class Mensaje implements Runnable {
        private final Context ctx;
        private final String texto;

        Mensaje(Context ctx, String texto) {
            this.ctx = ctx;
            this.texto = texto;
        }

        @Override
        public void run() {
            Toast.makeText(ctx, texto, Toast.LENGTH_LONG).show();
        }
    }
}
