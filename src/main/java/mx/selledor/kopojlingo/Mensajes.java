package mx.selledor.kopojlingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * BANDEJA DE MENSAJES: consulta en el servidor los mensajes nuevos del
 * alumno y muestra una notificación cuando hay alguno posterior a la marca.
 * Bloqueante: llamar desde un hilo de fondo.
 */
final class Mensajes {

    private static final String ETIQUETA = "KopojAvisos";

    /** Marca monótona de mensajes ya notificados ("ultimo" del servidor). */
    private static final String PREF_ULTIMO = "mensajes_ultimo";

    private Mensajes() { }

    /**
     * Consulta los mensajes NUEVOS del alumno en el servidor y, si alguno
     * llegó después de la marca, muestra UNA notificación y consume la marca.
     */
    static void revisar(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
        String yo = p.getString("id_alumno", "");
        if (yo.length() == 0) return; // sin cuenta no hay de dónde consultar
        try {
            // No mark is sent to the server. Filtering against mensajes_ultimo happens locally
            // below.
            String url = "/api/kopoj/mensajes-nuevos?usuario="
                + URLEncoder.encode(yo, "UTF-8");
            byte[] body = ServidorKopoj.get(url);
            if (body == null) return; // sin red: la marca queda intacta
            org.json.JSONObject o = new org.json.JSONObject(new String(body, "UTF-8"));
            int total = o.optInt("total", 0);
            org.json.JSONArray lista = o.optJSONArray("lista");
            // Zero unread in "total" stops here even when "lista" has items.
            if (total <= 0 || lista == null || lista.length() == 0) return;
            // This takes the largest "ultimo" of all conversations, not just the first one shown.
            long max = 0;
            for (int i = 0; i < lista.length(); i++) {
                max = Math.max(max, lista.getJSONObject(i).optLong("ultimo", 0));
            }
            long marca = p.getLong(PREF_ULTIMO, 0);
            if (max <= marca) return; // nada más nuevo que lo ya notificado
            // Se muestra el nombre y el texto de la primera conversación de la
            // lista; total = mensajes sin leer, lista.length() = conversaciones.
            org.json.JSONObject primero = lista.getJSONObject(0);
            String nombre = primero.optString("nombre", "");
            String texto = primero.optString("texto", "");
            if (nombre.length() == 0) return; // sin nombre: nada que mostrar, marca intacta
            // Here total is the unread count and lista.length() the number of conversations, e.g.
            // 5 messages in 2 conversations.
            Avisos.mostrarMensaje(ctx, nombre, texto, total, lista.length());
            p.edit().putLong(PREF_ULTIMO, max).apply(); // consumida por la notificación entregada
        } catch (org.json.JSONException | UnsupportedEncodingException e) {
            Log.w(ETIQUETA, "mensajes ilegibles", e);
        }
    }
}
