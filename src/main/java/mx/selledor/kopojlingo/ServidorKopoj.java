package mx.selledor.kopojlingo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pedir cualquier cosa al servidor de K'opojlingo y traer la respuesta cruda.
 * Las tareas que hablan con el servidor (avisos, actualización, felicitaciones,
 * mensajes) usan estas mismas puertas en vez de abrir su propia conexión.
 *
 *   {@link #get(String)}        — una petición GET con espera corta.
 *   {@link #esperar(String)}    — una petición GET con espera larga.
 *   {@link #post(String, String)} — mandar un JSON y devolver la respuesta del otro lado.
 *   {@link #descargarA(String, File, long)} — un archivo grande a un File.
 *
 * Las peticiones devuelven {@code null} ante una falla de red o de servidor — quien
 * nos llama decide qué hacer con el null.
 */
final class ServidorKopoj {

    /** La dirección del servidor. */
    static final String BASE = "https://kopoj-servidor.example:10000";

    /** Tamaño máximo de una respuesta leída en memoria. */
    private static final int MAX_BYTES = 600_000;

    /** Esperas, en milisegundos. */
    private static final int ESPERA_MS = 8000;
    /**
     * Downloads and long waits only get a longer read timeout. The connect timeout stays at
     * ESPERA_MS for every request.
     */
    private static final int ESPERA_DESCARGA_MS = 60000;
    private static final int ESPERA_LARGA_MS = 70000;

    /** Etiqueta de los registros. */
    private static final String ETIQUETA = "KopojAvisos";

    /**
     * Only static entry points, so there are no instances.
     */
    private ServidorKopoj() { }

    /**
     * Pide una ruta del servidor con GET plano (sin cuerpo) y devuelve la respuesta
     * cruda — o {@code null} ante cualquier falla.
     */
    static byte[] get(String ruta) {
        return pedir(ruta, null, ESPERA_MS);
    }

    /**
     * Igual que {@link #get} pero con una espera de lectura larga.
     */
    static byte[] esperar(String ruta) {
        return pedir(ruta, null, ESPERA_LARGA_MS);
    }

    /**
     * Manda un cuerpo JSON — devuelve la respuesta del otro lado, o {@code null}.
     */
    static byte[] post(String ruta, String json) {
        return pedir(ruta, json, ESPERA_MS);
    }

    /**
     * Baja una ruta entera a un archivo — {@code true} si quedó completo. {@code false}
     * ante sin red, respuesta más grande que {@code maxBytes}, código distinto de 200
     * o cualquier error de IO; en ese caso se borra el archivo parcial.
     *
     * <p>Escribe por bloques al archivo en vez de acumular todo en un arreglo como
     * {@link #leer(InputStream)}, que solo sirve para respuestas chicas.</p>
     */
    static boolean descargarA(String ruta, File destino, long maxBytes) {
        HttpURLConnection con = null;
        boolean listo = false;
        try {
            con = (HttpURLConnection) new URL(BASE + ruta).openConnection();
            con.setConnectTimeout(ESPERA_MS);
            con.setReadTimeout(ESPERA_DESCARGA_MS);
            // Any code other than 200, including other 2xx codes, fails before the file is opened.
            // Even then the finally deletes a file that already existed at destino.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            InputStream in = con.getInputStream();
            try (OutputStream out = new FileOutputStream(destino)) {
                byte[] buf = new byte[64 * 1024];
                long leido = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    leido += n;
                    // The check runs before the write, so the file never holds more than maxBytes.
                    // Going over returns false, and the finally deletes what was written.
                    if (leido > maxBytes) return false;
                    out.write(buf, 0, n);
                }
                // An empty body counts as failure, so a zero-byte file is never kept.
                listo = leido > 0;
            } finally {
                in.close();
            }
            return listo;
        } catch (IOException e) {
            Log.w(ETIQUETA, "descarga interrumpida: " + e.getMessage());
            return false;
        } finally {
            if (con != null) con.disconnect();
            // This runs after both streams are closed, so the partial file can be deleted here.
            if (!listo && destino.exists() && !destino.delete()) {
                Log.w(ETIQUETA, "quedó un archivo parcial");
            }
        }
    }

    /**
     * Armar la URL, poner los timeouts, si vino un texto mandarlo como JSON, traer la
     * respuesta cruda. Devuelve {@code null} si no hubo respuesta útil (sin red, código
     * distinto de 200, respuesta demasiado grande).
     */
    private static byte[] pedir(String ruta, String json, int esperaMs) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(BASE + ruta).openConnection();
            // The connect timeout is always the short one. Only the read timeout follows esperaMs.
            con.setConnectTimeout(ESPERA_MS);
            con.setReadTimeout(esperaMs);
            // A non-null json switches to POST. A null json leaves the default GET with no body.
            if (json != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body has to be written and closed before getResponseCode, which sends the
                // request and waits for the answer.
                OutputStream salida = con.getOutputStream();
                salida.write(json.getBytes("UTF-8"));
                salida.close();
            }
            int codigo = con.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                Log.w(ETIQUETA, ruta + " respondió " + codigo);
                return null;
            }
            // A null from leer (response over the cap) is passed on unchanged, the same as a
            // network failure.
            return leer(con.getInputStream());
        } catch (IOException e) {
            Log.w(ETIQUETA, "sin respuesta del servidor: " + e.getMessage());
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Lee la respuesta entera. Si pasa del tope, {@code null}: ante una respuesta enorme
     * NO interesa quedarse con un pedazo cortado, solo con una que quepa.
     */
    private static byte[] leer(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                salida.write(buf, 0, n);
                // The size is checked after writing, so up to MAX_BYTES plus one 8192-byte block
                // is buffered before giving up. A body of exactly 600,000 bytes is returned;
                // 600,001 gives null.
                if (salida.size() > MAX_BYTES) return null;
            }
            return salida.toByteArray();
        } finally {
            in.close();
        }
    }
}
