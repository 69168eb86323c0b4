package mx.selledor.kopojlingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FELICITACIONES ENTRE COMPAÑEROS: enviar una felicitación a un compañero y
 * recibir las que te envíen.
 *
 * El origen es siempre el ID del alumno guardado en la app. Recibir consume
 * la marca monótona felic_desde.
 */
final class Felicitaciones {

    private static final String ETIQUETA = "KopojAvisos";
    private static final String PREF_DESDE = "felic_desde";

    private Felicitaciones() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
    }

    /**
     * Envía UNA felicitación al compañero {@code para}, bloqueante: llamar
     * desde un hilo de fondo. Quien NO tiene ID no envía.
     *
     * @return true si el servidor la aceptó; false si no (red, etc.).
     */
    static boolean enviar(Context ctx, String para) {
        String yo = prefs(ctx).getString("id_alumno", "");
        // An empty sender or recipient returns false without touching the network.
        if (yo.length() == 0 || para == null || para.length() == 0) return false;
        try {
            JSONObject o = new JSONObject();
            o.put("de", yo);
            o.put("para", para);
            byte[] body = ServidorKopoj.post("/api/kopoj/felicitar", o.toString());
            // A response counts as accepted only when it parses and carries "ok": true. A missing
            // "ok" counts as rejected.
            return body != null
                    && new JSONObject(new String(body, "UTF-8")).optBoolean("ok", false);
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "felicitación no enviada", e);
            return false;
        }
    }

    /**
     * Revisa las felicitaciones DIRIGIDAS a mí posteriores a la marca y muestra
     * UNA notificación (con el nombre de la primera de la lista); la marca se
     * consume solo después de mostrarla. Bloqueante (hilo de fondo).
     */
    static void revisar(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String yo = p.getString("id_alumno", "");
        if (yo.length() == 0) return;
        long desde = p.getLong(PREF_DESDE, 0);
        try {
            String url = "/api/kopoj/felicitaciones?usuario="
                    + URLEncoder.encode(yo, "UTF-8") + "&desde=" + desde;
            byte[] body = ServidorKopoj.get(url);
            if (body == null) return; // sin red: la marca queda intacta

            JSONArray lista = new JSONObject(new String(body, "UTF-8")).optJSONArray("lista");
            if (lista == null || lista.length() == 0) return;

            // This starts at desde so the mark never moves backwards, even when entries carry an
            // older "creado" or none at all.
            long max = desde;
            String nombre = "";
            for (int i = 0; i < lista.length(); i++) {
                JSONObject f = lista.getJSONObject(i);
                max = Math.max(max, f.optLong("creado", 0));
                if (nombre.length() == 0) nombre = f.optString("nombre", ""); // primer nombre no vacío
            }
            // With no name the mark is not advanced, so the same entries come back on the next
            // check.
            if (nombre.length() == 0) return; // sin nombre: nada que mostrar
            // The count excludes the named entry, e.g. 3 entries pass 2.
            Avisos.mostrarFelicitacionRecibida(ctx, nombre, lista.length() - 1);
            // This is saved only after showing. If showing throws, the mark stays and the entries
            // are offered again.
            p.edit().putLong(PREF_DESDE, max).apply();
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "felicitaciones ilegibles", e);
        }
    }
}
