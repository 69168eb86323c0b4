/*
 * Robolectric tests for the jobs that talk to the server, run against a local ServidorSustituto
 * started before each test and stopped after it. Each test rewrites one JSON data file through
 * datos(), calls the app's check methods directly or through broadcasts, and reads the resulting
 * notifications and prefs. Prefs start with student a2 in group g1, so a2 is "me" unless a test
 * switches the account. Most checks are run twice to show that watermarks saved in prefs stop the
 * same item from being notified again.
 */
package mx.selledor.kopojlingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import sustituto.ServidorSustituto;

/** Los trabajos que hablan con el servidor, contra el sustituto de stubs/ (stubs/hosts lo pone en esta máquina). */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest extends Prueba {

    /**
     * Captured once, so every practice in a test is stamped at the same recent moment.
     */
    private static final long AHORA = System.currentTimeMillis();
    /**
     * JSON fragment without braces: one group g1 with students a1, a2 and a3, plus a4 in a second
     * group g2; only a1 has a photo.
     */
    private static final String ALUMNOS = "\"grupos\":[{\"id\":\"g1\",\"nombre\":\"Tseltal 1\"}],"
            + "\"alumnos\":[{\"id\":\"a1\",\"nombre\":\"Xunka\",\"grupo\":\"g1\",\"foto\":\"xunka.png\"},"
            + "{\"id\":\"a2\",\"nombre\":\"Petul\",\"grupo\":\"g1\"},{\"id\":\"a3\",\"nombre\":\"Maruch\",\"grupo\":\"g1\"},"
            + "{\"id\":\"a4\",\"nombre\":\"Antun\",\"grupo\":\"g2\"}]";

    private Path datos;
    private Path medios;
    private ServidorSustituto servidor;

    @Before
    public void arrancarServidor() throws Exception {
        datos = Files.createTempFile("datos", ".json");
        medios = Files.createTempDirectory("medios");
        // Starts each test with a data file that holds only the students.
        datos("");
        servidor = new ServidorSustituto(datos,
                List.of(medios, Paths.get("stubs/media"), Paths.get("target/media")), 1500);
        // The server is started with the keystore at stubs/servidor.p12 and serves the data file
        // and the three media directories.
        servidor.arrancar(Paths.get("stubs/servidor.p12"));
        prefs.edit().putString("id_alumno", "a2").putString("id_grupo", "g1").commit();
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Escribe el archivo de datos: los alumnos y lo que se pase. */
    private void datos(String resto) throws Exception {
        // Wraps the fragment in braces, so a non-empty resto must start with a comma to keep the
        // JSON valid.
        Files.write(datos, ("{" + ALUMNOS + resto + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static String practica(String alumno, int xp) {
        return "{\"alumno\":\"" + alumno + "\",\"xp\":" + xp + ",\"creado\":" + AHORA + "}";
    }

    private static String mensaje(String de, String texto, long creado) {
        return "{\"de\":\"" + de + "\",\"para\":\"a2\",\"texto\":\"" + texto + "\",\"creado\":" + creado + "}";
    }

    private String titulo(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private void liga() throws Exception {
        ctx.sendBroadcast(new Intent(ctx, AvisoReceiver.class).putExtra(Avisos.EXTRA_TIPO, "liga"));
        shadowOf(Looper.getMainLooper()).idle();
        esperarHilos();
    }

    @Test
    public void avisosDelAdministradorUnaVezCadaUno() throws Exception {
        // Three admin notices; v3 has an empty title.
        datos(",\"avisos\":[{\"id\":\"v1\",\"titulo\":\"Clase libre\",\"texto\":\"El viernes\",\"creado\":100},"
                + "{\"id\":\"v2\",\"titulo\":\"Lecciones nuevas\",\"texto\":\"Ya están\",\"creado\":200},"
                + "{\"id\":\"v3\",\"titulo\":\"\",\"texto\":\"sin título\",\"creado\":300}]");
        Sondeo.avisosDelAdministrador(ctx);
        // Only two notifications appear, because the untitled notice is not shown.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // The notice's notification id is 5000 plus the absolute value of its id's hashCode modulo
        // 1000.
        assertEquals("Lecciones nuevas", titulo(5000 + Math.abs("v2".hashCode() % 1000)));
        // The saved watermark is 200, the creado of the last shown notice, not the 300 of the
        // untitled one; the second run then shows nothing.
        assertEquals(200, prefs.getLong("avisos_desde", 0));
        nm.cancelAll();
        Sondeo.avisosDelAdministrador(ctx);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void liderNuevoUnaVezPorSemana() throws Exception {
        // This week a1 has 50 xp, a2 20 and a3 10. The 900-xp practice by a2 is eight days old, so
        // it falls outside the week and a1 leads.
        datos(",\"practicas\":[" + practica("a1", 50) + "," + practica("a2", 20) + "," + practica("a3", 10)
                + ",{\"alumno\":\"a2\",\"xp\":900,\"creado\":" + (AHORA - 8L * 24 * 3600_000) + "}]");
        liga();
        Notification n = shadowOf(nm).getNotification(Avisos.ID_LIGA);
        assertEquals("🥇 ¡Xunka lleva la delantera!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Enviar felicitaciones", n.actions[0].title);
        // La foto del líder (morada, de stubs/media), no el balam dorado.
        assertEquals(0xFF8E44AD, ((BitmapDrawable) n.getLargeIcon().loadDrawable(ctx)).getBitmap().getPixel(24, 24));
        nm.cancelAll();
        // A second check the same week does not repeat the leader notice.
        liga();
        assertNull(shadowOf(nm).getNotification(Avisos.ID_LIGA));
    }

    @Test
    public void sinAvisoDeLigaSiElLiderEresTuOHayUnoSolo() throws Exception {
        // The account holder a2 is the leader, so there is no notice.
        datos(",\"practicas\":[" + practica("a2", 50) + "," + practica("a1", 20) + "]");
        liga();
        assertNull(shadowOf(nm).getNotification(Avisos.ID_LIGA));
        // As a1 in g2, whose only practice is a4's, there is no notice either.
        prefs.edit().putString("id_grupo", "g2").putString("id_alumno", "a1").commit();
        datos(",\"practicas\":[" + practica("a4", 50) + "]");
        liga();
        assertNull(shadowOf(nm).getNotification(Avisos.ID_LIGA));
    }

    @Test
    public void felicitarAlLiderYQueLoVea() throws Exception {
        datos(",\"practicas\":[" + practica("a1", 50) + "," + practica("a2", 20) + "]");
        liga();
        // Fires the notification's congratulate action; the send runs on a background thread,
        // hence the idle and the wait for threads.
        shadowOf(nm).getNotification(Avisos.ID_LIGA).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        esperarHilos();
        assertEquals("🎉 ¡Felicitaste a Xunka!", titulo(Avisos.ID_LIGA));

        // Switching the account to the leader checks that the congratulation is received on the
        // other side.
        prefs.edit().putString("id_alumno", "a1").commit();
        Felicitaciones.revisar(ctx);
        assertEquals("🎉 ¡Petul te felicitó!", titulo(Avisos.ID_FELICITACION));
    }

    @Test
    public void felicitacionRechazadaOfreceReintentar() throws Exception {
        // Leader id "nadie" is not a known student, so the send fails and the notification offers
        // a retry.
        Avisos.mostrarLider(ctx, "nadie", "Nadie", "", null);
        shadowOf(nm).getNotification(Avisos.ID_LIGA).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        esperarHilos();
        assertEquals("No se pudo enviar la felicitación", titulo(Avisos.ID_LIGA));
        assertEquals("Reintentar", shadowOf(nm).getNotification(Avisos.ID_LIGA).actions[0].title);
    }

    @Test
    public void felicitacionesRecibidasEnUnSoloAviso() throws Exception {
        // a1 and then a3 each congratulate a2; the 5 ms sleep gives the two sends different
        // timestamps.
        for (String de : new String[] {"a1", "a3"}) {
            prefs.edit().putString("id_alumno", de).commit();
            assertTrue(Felicitaciones.enviar(ctx, "a2"));
            Thread.sleep(5);
        }
        prefs.edit().putString("id_alumno", "a2").commit();
        Felicitaciones.revisar(ctx);
        // One notification sums both: it names the latest sender and counts the other one.
        assertEquals("🎉 ¡Maruch y 1 persona más te felicitaron!", titulo(Avisos.ID_FELICITACION));
        long desde = prefs.getLong("felic_desde", 0);
        // The watermark moves past the sends, so a second check shows nothing and leaves it
        // unchanged.
        assertTrue(desde > AHORA);
        nm.cancelAll();
        Felicitaciones.revisar(ctx);
        assertNull(titulo(Avisos.ID_FELICITACION));
        assertEquals(desde, prefs.getLong("felic_desde", 0));
    }

    @Test
    public void mensajesNuevosEnUnAviso() throws Exception {
        // Two messages from a1: the title names the sender and the text is the latest message; the
        // watermark becomes 150.
        datos(",\"mensajes\":[" + mensaje("a1", "Hola", 100) + "," + mensaje("a1", "¿Practicamos?", 150) + "]");
        Mensajes.revisar(ctx);
        assertEquals("💬 Xunka te escribió", titulo(Avisos.ID_MENSAJE));
        assertEquals("¿Practicamos?", shadowOf(nm).getNotification(Avisos.ID_MENSAJE)
                .extras.getString(Notification.EXTRA_TEXT));
        assertEquals(150, prefs.getLong("mensajes_ultimo", 0));
        nm.cancelAll();
        Mensajes.revisar(ctx);
        assertNull(titulo(Avisos.ID_MENSAJE));
        datos(",\"mensajes\":[" + mensaje("a1", "Hola", 100) + "," + mensaje("a1", "¿Practicamos?", 150)
                + "," + mensaje("a3", "Lik'el", 180) + "]");
        Mensajes.revisar(ctx);
        assertEquals("💬 3 mensajes nuevos", titulo(Avisos.ID_MENSAJE));
        assertEquals(180, prefs.getLong("mensajes_ultimo", 0));
    }

    private void publicar(int version) throws Exception {
        // Publishes update metadata in the media directory: versionCode N, versionName "N.0" and
        // release notes.
        Files.write(medios.resolve("kopoj-apk.json"), ("{\"versionCode\":" + version
                + ",\"versionName\":\"" + version + ".0\",\"notas\":\"Lecciones nuevas\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionNuevaSeAvisaSinRepetir() throws Exception {
        // Version 2 is notified once; checking again does not repeat it, while version 3 is
        // notified again.
        publicar(2);
        Actualizacion.revisar(ctx);
        assertEquals("🆕 Nueva versión de K'opojlingo (2.0)", titulo(Avisos.ID_ACTUALIZACION));
        assertEquals("Actualizar", shadowOf(nm).getNotification(Avisos.ID_ACTUALIZACION).actions[0].title);
        nm.cancelAll();
        Actualizacion.revisar(ctx);
        assertNull(titulo(Avisos.ID_ACTUALIZACION));
        publicar(3);
        Actualizacion.revisar(ctx);
        assertEquals("🆕 Nueva versión de K'opojlingo (3.0)", titulo(Avisos.ID_ACTUALIZACION));
    }

    private void actualizarDesdeElAviso() throws Exception {
        // Posts the update notification and opens MainActivity with the intent saved in its
        // action, so onCreate takes the download path.
        Avisos.mostrarActualizacion(ctx, "2.0", "");
        Intent abrir = shadowOf(shadowOf(nm).getNotification(Avisos.ID_ACTUALIZACION).actions[0].actionIntent)
                .getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, abrir).setup();
        esperarHilos();
    }

    @Test
    public void actualizarBajaYEntregaElApkAlInstalador() throws Exception {
        actualizarDesdeElAviso();
        // A valid download ends in a PackageInstaller session for this app's own package.
        List<PackageInstaller.SessionInfo> sesiones = ctx.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sesiones.size());
        assertEquals(ctx.getPackageName(), sesiones.get(0).getAppPackageName());
        assertTrue(ShadowToast.showedToast("Descargando la actualización…"));
        assertFalse(ShadowToast.showedToast("El archivo descargado no es una actualización válida."));
    }

    /** Un APK de esta app en versión 1 (la instalada), con relleno para pasar el mínimo de tamaño. */
    private void apkVersionUno(File destino) throws Exception {
        // Copies every entry of the built target/app.ap_ into a new zip, then appends padding,
        // giving an APK of the installed version.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/app.ap_"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destino))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(out);
            }
            byte[] relleno = new byte[150_000];
            ZipEntry r = new ZipEntry("assets/relleno.bin");
            // A STORED entry needs its size and CRC-32 set before putNextEntry, or ZipOutputStream
            // rejects it.
            r.setMethod(ZipEntry.STORED);
            r.setSize(relleno.length);
            CRC32 crc = new CRC32();
            crc.update(relleno);
            r.setCrc(crc.getValue());
            out.putNextEntry(r);
            out.write(relleno);
        }
    }

    @Test
    public void apkAjenoOViejoSeBorraYSeDiceParaQue() throws Exception {
        File apk = new File(ctx.getFilesDir(), "actualizacion/kopojlingo.apk");
        // 150,000 zero bytes are not an APK, so the update is rejected and the file deleted.
        Files.write(medios.resolve("kopojlingo.apk"), new byte[150_000]);
        actualizarDesdeElAviso();
        assertEquals("El archivo descargado no es una actualización válida.", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // The second download is a real APK of version 1, the same as installed; it is rejected
        // too and no install session is opened.
        apkVersionUno(medios.resolve("kopojlingo.apk").toFile());
        assertEquals(1, ctx.getPackageManager().getPackageArchiveInfo(
                medios.resolve("kopojlingo.apk").toString(), 0).getLongVersionCode());
        ShadowToast.reset();
        actualizarDesdeElAviso();
        assertEquals("El archivo descargado no es una actualización válida.", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        assertTrue(ctx.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void resultadoDeLaInstalacion() throws Exception {
        File apk = new File(ctx.getFilesDir(), "actualizacion/kopojlingo.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // Marks version 2 as already notified, so the failure path can be seen clearing the
        // timestamp.
        prefs.edit().putLong("apk_avisada", 2).putLong("apk_avisada_cuando", AHORA).commit();
        // FLAG_MUTABLE lets the extras passed to send() be filled into the intent the receiver
        // gets.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 7, new Intent(ctx, InstalacionReceiver.class),
                PendingIntent.FLAG_MUTABLE);

        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the system confirm screen and keeps the APK.
        pi.send(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmar));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirmar.getAction(), shadowOf(ctx).getNextStartedActivity().getAction());
        assertTrue(apk.exists());

        // Failure deletes the APK, removes apk_avisada_cuando and shows a toast.
        pi.send(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        assertFalse(prefs.contains("apk_avisada_cuando"));
        assertEquals("No se pudo instalar la actualización.", ShadowToast.getTextOfLatestToast());
    }

    private static void esperar(java.util.function.BooleanSupplier listo) throws Exception {
        // Polls up to 700 times at 50 ms, about 35 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 700 && !listo.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(listo.getAsBoolean());
    }

    @Test
    public void escuchaAvisaAlLlegarAlgoNuevo() throws Exception {
        datos(",\"avisos\":[{\"id\":\"v1\",\"titulo\":\"Clase libre\",\"texto\":\"El viernes\",\"creado\":100}],"
                + "\"mensajes\":[" + mensaje("a1", "Hola", 150) + "]");
        // The app is treated as not visible, so the listener should notify the message.
        MainActivity.aLaVista = false;
        ServiceController<Escucha> escucha = Robolectric.buildService(Escucha.class).create();
        esperar(() -> titulo(Avisos.ID_MENSAJE) != null);
        assertEquals("Clase libre", titulo(5000 + Math.abs("v1".hashCode() % 1000)));

        // Con la app a la vista, lo nuevo trae los avisos pero no el de mensajes.
        MainActivity.aLaVista = true;
        nm.cancelAll();
        datos(",\"avisos\":[{\"id\":\"v2\",\"titulo\":\"Otra clase\",\"texto\":\"El lunes\",\"creado\":300}],"
                + "\"mensajes\":[" + mensaje("a1", "Hola", 150) + "," + mensaje("a3", "¿Y tú?", 200) + "]");
        esperar(() -> titulo(5000 + Math.abs("v2".hashCode() % 1000)) != null);
        // Gives a message notification time to arrive if it were going to, before asserting it did
        // not.
        Thread.sleep(300);
        assertNull(titulo(Avisos.ID_MENSAJE));
        // Stops the service and resets the static flag so later tests start with it cleared.
        escucha.destroy();
        MainActivity.aLaVista = false;
    }

    @Test
    public void escuchaSinCuentaSeApaga() throws Exception {
        // Without a student id the service must stop itself.
        prefs.edit().remove("id_alumno").commit();
        Escucha escucha = Robolectric.buildService(Escucha.class).create().get();
        esperar(() -> shadowOf(escucha).isStoppedBySelf());
    }
}
