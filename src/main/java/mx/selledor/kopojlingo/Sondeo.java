package mx.selledor.kopojlingo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * El mensajero: un trabajo periódico del jobscheduler que revisa si hay avisos,
 * y una revisión del servidor al abrir la app.
 *
 * <p>Pide a cada parte que haga su trabajo: la racha ({@link Avisos}), "hay versión
 * nueva" ({@link Actualizacion}), los avisos del administrador, las felicitaciones,
 * los mensajes ({@link Mensajes}) y la escucha ({@link Escucha}).
 */
public class Sondeo extends JobService {

    private static final String ETIQUETA = "KopojAvisos";

    /**
     * 15 minutes is the shortest period JobScheduler accepts for a periodic job.
     */
    private static final long CADA_MS = 15 * 60 * 1000L;

    /** La llave bajo la que se guarda el último aviso visto. */
    private static final String PREF_AVISOS_DESDE = "avisos_desde";

    /**
     * A fixed id means scheduling again replaces the job instead of adding a second one.
     */
    private static final int ID_TRABAJO = 4401;

    static void programar(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;

        JobInfo previa = js.getPendingJob(ID_TRABAJO);
        // Skipping when a job with the same period is pending stops every call from replacing the
        // job and restarting its period.
        if (previa != null && previa.getIntervalMillis() == CADA_MS) return;

        // Any network type is enough. setPersisted keeps the job across reboots.
        JobInfo trabajo = new JobInfo.Builder(ID_TRABAJO,
                new ComponentName(ctx, Sondeo.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(CADA_MS)
                .setPersisted(true)
                .build();
        try {
            // A failure is only logged. The next call to programar tries again.
            if (js.schedule(trabajo) != JobScheduler.RESULT_SUCCESS) {
                Log.w(ETIQUETA, "no se programó la revisión");
            }
        } catch (RuntimeException e) {
            Log.e(ETIQUETA, "no se pudo programar la revisión", e);
        }
    }

    /** El paso completo. La racha y cada revisión del servidor van aisladas. */
    static void revisarTodo(Context ctx) {
        // The streak step sits in its own try, so a RuntimeException there does not skip the
        // server checks.
        try { Avisos.mostrarRachaSiToca(ctx); } catch (RuntimeException e) {
            Log.w(ETIQUETA, "racha", e);
        }
        revisarServidor(ctx);
        Escucha.arrancar(ctx);
    }

    /**
     * Todo lo que necesita HABLAR CON EL SERVIDOR — se usa tanto por el sondeo
     * programado como por {@link AlAbrir} (sin el bloque de racha, que es local).
     */
    static void revisarServidor(Context ctx) {
        // Each check is isolated. A RuntimeException in one is logged and the next one still runs.
        try { avisosDelAdministrador(ctx); } catch (RuntimeException e) {
            Log.w(ETIQUETA, "avisos", e);
        }
        try { Actualizacion.revisar(ctx); } catch (RuntimeException e) {
            Log.w(ETIQUETA, "actualización", e);
        }
        try { Felicitaciones.revisar(ctx); } catch (RuntimeException e) {
            Log.w(ETIQUETA, "felicitaciones", e);
        }
        try { Mensajes.revisar(ctx); } catch (RuntimeException e) {
            Log.w(ETIQUETA, "mensajes", e);
        }
    }

    /**
     * ¿Salió un aviso del administrador? Solo se muestran los más nuevos que el último
     * apuntado, y después se guarda el más nuevo como corte.
     */
    static void avisosDelAdministrador(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
        // The value is 0 when nothing is saved yet, so the first query asks for every notice.
        long desde = prefs.getLong(PREF_AVISOS_DESDE, 0L);

        String yo = prefs.getString("id_alumno", "");
        String quien = "";
        try {
            // An empty id sends no usuario parameter at all.
            if (yo.length() > 0) quien = "&usuario=" + URLEncoder.encode(yo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "id ilegible", e);
        }

        byte[] respuesta = ServidorKopoj.get("/api/kopoj/avisos?desde=" + desde + quien);
        // With no response the cutoff is not touched, so the same notices are asked for again next
        // round.
        if (respuesta == null) return;

        try {
            JSONArray lista = new JSONObject(new String(respuesta, "UTF-8")).optJSONArray("lista");
            if (lista == null) return;
            long ultima = desde;
            for (int i = 0; i < lista.length(); i++) {
                JSONObject aviso = lista.getJSONObject(i);
                String titulo = aviso.optString("titulo", "");
                String texto = aviso.optString("texto", "");
                long creado = aviso.optLong("creado", 0);
                // Notices with no title, or not newer than the cutoff, are skipped and do not move
                // it.
                if (titulo.length() == 0 || creado <= desde) continue;
                Avisos.mostrarAvisoAdministrador(ctx, aviso.optString("id", ""), titulo, texto);
                ultima = Math.max(ultima, creado);
            }
            // The cutoff is saved only after the loop and only if it moved. Example: with desde
            // 100 and creado values 120, 90 and 150, the notices at 120 and 150 are shown and 150
            // is saved. A non-object entry throws JSONException and ends the loop without saving,
            // so notices already shown come back next time.
            if (ultima > desde) {
                prefs.edit().putLong(PREF_AVISOS_DESDE, ultima).apply();
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "avisos ilegibles", e);
        }
    }

    /**
     * Corre la revisión en un hilo aparte y avisa al jobscheduler cuando termina.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new Trabajo(this, params)).start();
        // Returning true tells the scheduler the work goes on in the thread. jobFinished in
        // Trabajo ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped run is not retried. The next period runs as usual.
        return false;
    }

    private static final class Trabajo implements Runnable {

        private final Sondeo servicio;
        private final JobParameters params;

        Trabajo(Sondeo servicio, JobParameters params) {
            this.servicio = servicio;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                revisarTodo(servicio.getApplicationContext());
            } finally {
                // This is in finally so the job is released even when revisarTodo throws.
                servicio.jobFinished(params, false);
            }
        }
    }

    /**
     * Al abrir la app: revisa el servidor.
     */
    static final class AlAbrir implements Runnable {

        private final Context ctx;

        AlAbrir(Context ctx) {
            // The application context is kept so this task does not hold on to an Activity.
            this.ctx = ctx.getApplicationContext();
        }

        @Override
        public void run() {
            revisarServidor(ctx);
        }
    }
}
