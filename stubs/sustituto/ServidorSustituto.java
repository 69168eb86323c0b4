/*
 * SUSTITUTO del servidor de K'opojlingo (https://kopoj-servidor.example:10000), que aquí no se
 * puede tener. Es una réplica pequeña que hace el trabajo de verdad, escrita a partir de las
 * llamadas de la app: responde con lo que calcula de su archivo de datos (stubs/datos.json, que
 * vuelve a leer en cada petición, así que editarlo publica algo nuevo mientras la app corre) y de lo
 * que la app le manda. /media/NOMBRE sale de las carpetas de medios (stubs/media y target/media, donde
 * la build deja el APK de la versión 2). HTTPS con su propio certificado (stubs/servidor.p12); la app
 * lo alcanza por un archivo hosts de la JVM (stubs/hosts) y confía en él (stubs/confianza.p12).
 *
 * Arranque: mvn test-compile, luego mvn exec:java -Dexec.mainClass=sustituto.ServidorSustituto
 *           -Dexec.classpathScope=test [-Dexec.args="datos.json carpeta-de-medios..."]
 */
package sustituto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorSustituto {

    static final int PUERTO = 10000;
    private static final String CLAVE = "kopojlingo";
    /** La espera larga responde antes de los 70 s de lectura de la app. */
    private static final long ESPERA_MAX_MS = 55_000;
    private static final long PASO_ESPERA_MS = 200;

    private final Path datos;
    private final List<Path> medios;
    private final long esperaMs;
    /** Felicitaciones recibidas por POST: {de, para, creado}. */
    private final List<JSONObject> felicitaciones = new ArrayList<>();
    private HttpsServer servidor;

    public ServidorSustituto(Path datos, List<Path> medios, long esperaMs) {
        this.datos = datos;
        this.medios = medios;
        this.esperaMs = esperaMs;
    }

    public static void main(String[] args) throws Exception {
        Path datos = Paths.get(args.length > 0 ? args[0] : "stubs/datos.json");
        List<Path> medios = new ArrayList<>();
        for (int i = 1; i < args.length; i++) medios.add(Paths.get(args[i]));
        if (medios.isEmpty()) {
            medios.add(Paths.get("stubs/media"));
            medios.add(Paths.get("target/media"));
        }
        new ServidorSustituto(datos, medios, ESPERA_MAX_MS).arrancar(Paths.get("stubs/servidor.p12"));
        System.out.println("Servidor sustituto en https://kopoj-servidor.example:" + PUERTO
                + " con " + datos + " y medios en " + medios);
        Thread.currentThread().join();
    }

    public void arrancar(Path almacen) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(almacen.toFile())) {
            ks.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", PUERTO), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.setExecutor(Executors.newCachedThreadPool(tarea -> {
            Thread t = new Thread(tarea, "sustituto");
            t.setDaemon(true);
            return t;
        }));
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public void detener() {
        if (servidor != null) servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
            if (ruta.startsWith("/media/")) {
                medio(ex, ruta.substring("/media/".length()));
                return;
            }
            JSONObject r;
            switch (ruta) {
                case "/api/kopoj/avisos": r = avisos(largo(q.get("desde"))); break;
                case "/api/kopoj/ranking": r = ranking(q.get("grupo")); break;
                case "/api/kopoj/felicitar": r = felicitar(new JSONObject(new String(
                        ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))); break;
                case "/api/kopoj/felicitaciones":
                    r = felicitacionesPara(q.get("usuario"), largo(q.get("desde"))); break;
                case "/api/kopoj/mensajes-nuevos": r = mensajesNuevos(q.get("usuario")); break;
                case "/api/kopoj/espera": r = espera(q.get("usuario"), largo(q.get("desde"))); break;
                default: responder(ex, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8)); return;
            }
            responder(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException | RuntimeException e) {
            responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            responder(ex, 503, "text/plain", new byte[0]);
        }
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private static Map<String, String> parametros(String crudo) {
        Map<String, String> q = new HashMap<>();
        if (crudo == null) return q;
        for (String par : crudo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long largo(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject leerDatos() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(datos), StandardCharsets.UTF_8));
    }

    private static JSONArray lista(JSONObject d, String nombre) {
        JSONArray a = d.optJSONArray(nombre);
        return a == null ? new JSONArray() : a;
    }

    private static JSONObject alumno(JSONObject d, String id) throws JSONException {
        JSONArray alumnos = lista(d, "alumnos");
        for (int i = 0; i < alumnos.length(); i++) {
            if (alumnos.getJSONObject(i).optString("id").equals(id)) return alumnos.getJSONObject(i);
        }
        return null;
    }

    // ===== Avisos del administrador ================================================
    private JSONObject avisos(long desde) throws IOException, JSONException {
        JSONArray todos = lista(leerDatos(), "avisos");
        JSONArray salida = new JSONArray();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject a = todos.getJSONObject(i);
            if (a.optLong("creado") > desde) salida.put(new JSONObject().put("id", a.optString("id"))
                    .put("titulo", a.optString("titulo")).put("texto", a.optString("texto"))
                    .put("creado", a.optLong("creado")));
        }
        return new JSONObject().put("lista", salida);
    }

    // ===== Ranking semanal ==========================================================
    /** xp de la semana ISO en curso (lunes a lunes, hora local), sumada de las prácticas. */
    private JSONObject ranking(String grupo) throws IOException, JSONException {
        JSONObject d = leerDatos();
        LocalDate hoy = LocalDate.now();
        ZoneId zona = ZoneId.systemDefault();
        LocalDate lunes = hoy.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        long inicio = lunes.atStartOfDay(zona).toInstant().toEpochMilli();
        long fin = lunes.plusWeeks(1).atStartOfDay(zona).toInstant().toEpochMilli();
        Map<String, Integer> xp = new HashMap<>();
        JSONArray practicas = lista(d, "practicas");
        for (int i = 0; i < practicas.length(); i++) {
            JSONObject p = practicas.getJSONObject(i);
            long t = p.optLong("creado");
            if (t >= inicio && t < fin) xp.merge(p.optString("alumno"), p.optInt("xp"), Integer::sum);
        }
        List<JSONObject> miembros = new ArrayList<>();
        JSONArray alumnos = lista(d, "alumnos");
        for (int i = 0; i < alumnos.length(); i++) {
            JSONObject a = alumnos.getJSONObject(i);
            if (!a.optString("grupo").equals(grupo)) continue;
            String foto = a.optString("foto", "");
            miembros.add(new JSONObject().put("id", a.optString("id")).put("nombre", a.optString("nombre"))
                    .put("xp", xp.getOrDefault(a.optString("id"), 0))
                    .put("foto", foto.isEmpty() ? JSONObject.NULL : "/media/" + foto));
        }
        miembros.sort((a, b) -> Integer.compare(b.optInt("xp"), a.optInt("xp")));
        String nombreGrupo = "";
        JSONArray grupos = lista(d, "grupos");
        for (int i = 0; i < grupos.length(); i++) {
            if (grupos.getJSONObject(i).optString("id").equals(grupo)) {
                nombreGrupo = grupos.getJSONObject(i).optString("nombre");
            }
        }
        String semana = hoy.get(IsoFields.WEEK_BASED_YEAR) + "-S"
                + String.format("%02d", hoy.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
        return new JSONObject().put("semana", semana).put("grupo", nombreGrupo)
                .put("lista", new JSONArray(miembros));
    }

    // ===== Felicitaciones ===========================================================
    private JSONObject felicitar(JSONObject pedido) throws IOException, JSONException {
        JSONObject d = leerDatos();
        String de = pedido.optString("de"), para = pedido.optString("para");
        boolean ok = alumno(d, de) != null && alumno(d, para) != null;
        if (ok) {
            synchronized (felicitaciones) {
                felicitaciones.add(new JSONObject().put("de", de).put("para", para)
                        .put("creado", System.currentTimeMillis()));
            }
        }
        return new JSONObject().put("ok", ok);
    }

    private JSONObject felicitacionesPara(String usuario, long desde) throws IOException, JSONException {
        JSONObject d = leerDatos();
        List<JSONObject> salida = new ArrayList<>();
        synchronized (felicitaciones) {
            for (JSONObject f : felicitaciones) {
                if (!f.optString("para").equals(usuario) || f.optLong("creado") <= desde) continue;
                JSONObject de = alumno(d, f.optString("de"));
                salida.add(new JSONObject().put("nombre", de == null ? "" : de.optString("nombre"))
                        .put("creado", f.optLong("creado")));
            }
        }
        salida.sort((a, b) -> Long.compare(b.optLong("creado"), a.optLong("creado")));
        return new JSONObject().put("lista", new JSONArray(salida));
    }

    // ===== Mensajes =================================================================
    /** Los mensajes para el usuario, una entrada por remitente, el más reciente primero. */
    private JSONObject mensajesNuevos(String usuario) throws IOException, JSONException {
        JSONObject d = leerDatos();
        JSONArray mensajes = lista(d, "mensajes");
        Map<String, JSONObject> porRemitente = new LinkedHashMap<>();
        int total = 0;
        for (int i = 0; i < mensajes.length(); i++) {
            JSONObject m = mensajes.getJSONObject(i);
            if (!m.optString("para").equals(usuario)) continue;
            total++;
            JSONObject previo = porRemitente.get(m.optString("de"));
            if (previo != null && previo.optLong("ultimo") >= m.optLong("creado")) continue;
            JSONObject de = alumno(d, m.optString("de"));
            porRemitente.put(m.optString("de"), new JSONObject()
                    .put("nombre", de == null ? "" : de.optString("nombre"))
                    .put("texto", m.optString("texto")).put("ultimo", m.optLong("creado")));
        }
        List<JSONObject> salida = new ArrayList<>(porRemitente.values());
        salida.sort((a, b) -> Long.compare(b.optLong("ultimo"), a.optLong("ultimo")));
        return new JSONObject().put("total", total).put("lista", new JSONArray(salida));
    }

    // ===== Espera larga =============================================================
    /** La marca de lo más nuevo para el usuario: aviso, mensaje o felicitación. */
    private long marca(String usuario) throws IOException, JSONException {
        JSONObject d = leerDatos();
        long m = 0;
        JSONArray avisos = lista(d, "avisos");
        for (int i = 0; i < avisos.length(); i++) m = Math.max(m, avisos.getJSONObject(i).optLong("creado"));
        JSONArray mensajes = lista(d, "mensajes");
        for (int i = 0; i < mensajes.length(); i++) {
            JSONObject x = mensajes.getJSONObject(i);
            if (x.optString("para").equals(usuario)) m = Math.max(m, x.optLong("creado"));
        }
        synchronized (felicitaciones) {
            for (JSONObject f : felicitaciones) {
                if (f.optString("para").equals(usuario)) m = Math.max(m, f.optLong("creado"));
            }
        }
        return m;
    }

    private JSONObject espera(String usuario, long desde)
            throws IOException, JSONException, InterruptedException {
        long limite = System.currentTimeMillis() + esperaMs;
        long m = marca(usuario);
        while (m <= desde && System.currentTimeMillis() < limite) {
            Thread.sleep(PASO_ESPERA_MS);
            m = marca(usuario);
        }
        return new JSONObject().put("marca", m);
    }

    // ===== Archivos =================================================================
    private void medio(HttpExchange ex, String nombre) throws IOException {
        if (!nombre.isEmpty() && !nombre.contains("/") && !nombre.contains("..")) {
            for (Path carpeta : medios) {
                Path f = carpeta.resolve(nombre);
                if (!Files.isRegularFile(f)) continue;
                String tipo = nombre.endsWith(".json") ? "application/json; charset=utf-8"
                        : nombre.endsWith(".png") ? "image/png"
                        : nombre.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : "application/octet-stream";
                responder(ex, 200, tipo, Files.readAllBytes(f));
                return;
            }
        }
        responder(ex, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
    }
}
