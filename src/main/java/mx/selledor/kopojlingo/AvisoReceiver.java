package mx.selledor.kopojlingo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver de los avisos programados. Reprograma los avisos, refresca el ícono de inicio
 * y, según el tipo, muestra el aviso de racha, consulta la liga o envía una felicitación. Lo que
 * usa la red corre en un Thread aparte con goAsync(), y cada tarea llama a finish() una sola vez.
 */
public class AvisoReceiver extends BroadcastReceiver {

    private static final String ETIQUETA = "KopojAvisos";
    private static final String PREF_AVISADO = "liga_avisado";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent leaves tipo null. Then only the rescheduling and the icon refresh run.
        String tipo = (intent == null) ? null : intent.getStringExtra("tipo");
        // Se REPROGRAMA todo primero: aunque una consulta falle, el siguiente aviso ya quedó programado.
        Avisos.programarTodo(ctx);

        // Refresca el ícono de inicio.
        Context app = ctx.getApplicationContext();
        // An icon failure is contained here so the notice branch below still runs.
        try {
            Avisos.actualizarIcono(app);
        } catch (RuntimeException ex) {
            Log.w(ETIQUETA, "ícono de inicio", ex);
        }

        if ("racha".equals(tipo)) {
            // "protege tu racha": sin red y sin goAsync. Mejor esfuerzo, como el de la liga.
            try {
                Avisos.mostrarRachaSiToca(ctx);
            } catch (RuntimeException ex) {
                Log.w(ETIQUETA, "aviso de racha", ex);
            }
        } else if ("liga".equals(tipo)) {
            // goAsync() keeps the broadcast alive past onReceive(). The thread must call finish()
            // exactly once, and both tasks do so in finally.
            final PendingResult pend = goAsync();
            new Thread(new ConsultaLiga(app, pend)).start();
        } else if ("felicitar".equals(tipo)) {
            final PendingResult pend = goAsync();
            // Here the intent is non-null because tipo came from it. "para" may still be null, and
            // the constructor turns a null nombre into "".
            new Thread(new EnvioFelicitacion(app, pend, intent.getStringExtra("para"), intent.getStringExtra("nombre"))).start();
        }
    }

    private static final class ConsultaLiga implements Runnable {
        private final Context ctx;
        private final PendingResult pend;

        ConsultaLiga(Context ctx, PendingResult pend) {
            this.ctx = ctx;
            this.pend = pend;
        }

        @Override
        public void run() {
            try {
                avisarLider();
                // This still runs when avisarLider() returns early, but not when it throws.
                Felicitaciones.revisar(ctx);
            } catch (JSONException | UnsupportedEncodingException | RuntimeException ex) {
                Log.w(ETIQUETA, "aviso de liga", ex);
            } finally {
                pend.finish();
            }
        }

        /** Consulta el ranking y, si salió un líder nuevo (y no eres tú), lo anuncia. */
        private void avisarLider() throws JSONException, UnsupportedEncodingException {
            SharedPreferences sp = ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
            String yo = sp.getString("id_alumno", "");
            String grupo = sp.getString("id_grupo", "");
            // Both ids default to "" when they were never stored.
            if (yo.length() == 0 || grupo.length() == 0) return; // sin alumno/grupo no hay a quién avisar

            String path = "/api/kopoj/ranking?periodo=semana&grupo="
                    + URLEncoder.encode(grupo, "UTF-8");
            byte[] body = ServidorKopoj.get(path);
            if (body == null) return; // sin red o error del servidor

            JSONObject r = new JSONObject(new String(body, "UTF-8"));
            JSONArray lista = r.optJSONArray("lista");
            // An empty list or a single entry gives no notice.
            if (lista == null || lista.length() < 2) return; // hacen falta al menos dos en el ranking

            // La posición 1 de la lista se toma como el líder del grupo de esta semana.
            JSONObject lider = lista.getJSONObject(0);
            String idLider = lider.optString("id", "");
            String nombre = lider.optString("nombre", "");
            if (idLider.length() == 0 || nombre.length() == 0) return;

            // Anuncio solo si el líder tiene xp > 0 y NO eres tú.
            if (idLider.equals(yo) || lider.optInt("xp", 0) <= 0) return;

            // Un aviso por semana y líder: la clave incluye la semana que devuelve el servidor.
            String clave = r.optString("semana", "") + "|" + idLider;
            if (clave.equals(sp.getString(PREF_AVISADO, ""))) return;

            Avisos.mostrarLider(ctx, idLider, nombre, r.optString("grupo", ""), fotoDe(lider));
            // If mostrarLider throws, the key is not stored and the next run tries again.
            sp.edit().putString(PREF_AVISADO, clave).apply(); // se ANOTA solo tras mostrarlo
        }

        /** Foto del líder como Bitmap ("/media/..."), o null si no tiene o la bajada falla. */
        private Bitmap fotoDe(JSONObject lider) {
            // optString turns a JSON null into the text "null", so a null is checked first and
            // treated as no photo.
            String foto = lider.isNull("foto") ? "" : lider.optString("foto", "");
            // Only paths under /media/ on the same server are fetched.
            if (!foto.startsWith("/media/")) return null;
            byte[] body = ServidorKopoj.get(foto);
            // decodeByteArray returns null for bytes that aren't an image, and the notice then
            // goes without a photo.
            return (body == null) ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
        }
    }

    private static final class EnvioFelicitacion implements Runnable {
        private final Context ctx;
        private final PendingResult pend;
        private final String para;
        private final String nombre;

        EnvioFelicitacion(Context ctx, PendingResult pend, String para, String nombre) {
            this.ctx = ctx;
            this.pend = pend;
            this.para = para;
            this.nombre = (nombre == null) ? "" : nombre;
        }

        @Override
        public void run() {
            try {
                boolean ok = Felicitaciones.enviar(ctx, para);
                // The result is shown for both success and failure.
                Avisos.mostrarResultadoFelicitacion(ctx, para, nombre, ok);
            } catch (RuntimeException ex) {
                Log.w(ETIQUETA, "envío de felicitación", ex);
            } finally {
                pend.finish();
            }
        }
    }
}
