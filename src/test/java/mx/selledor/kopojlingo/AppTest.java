/*
 * Robolectric tests for the jobs that need no server: opening the app, streak notices, the
 * launcher icon swap, the widget, boot and package-replaced handling, the daily reminder and the
 * polling job. They reuse the Prueba base for the context, prefs, notification manager and
 * helpers. Tests broadcast to AvisoReceiver with a notice type and idle the main looper so the
 * receiver runs before the assertions. aLasHoras sets a time zone that fixes the local hour for
 * checks that depend on the time of day, and esperarHilos makes sure background threads the app
 * started have finished before results are read.
 */
package mx.selledor.kopojlingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Los trabajos que corren sin servidor: abrir la app, racha, ícono, widget, arranque, recordatorio, sondeo. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends Prueba {

    /**
     * Full class names of the two launcher components the app switches between.
     */
    private static final String NORMAL = "mx.selledor.kopojlingo.IconoNormal";
    private static final String ENOJADO = "mx.selledor.kopojlingo.IconoEnojado";

    /** Como el lanzador: el intent de inicio del paquete abre MainActivity. */
    static ActivityController<MainActivity> abrirDesdeElLanzador(Intent extra) {
        // Resolves the package's launch intent the way a launcher does and checks it points at
        // IconoNormal; the activity is then built as MainActivity with that intent plus any
        // extras.
        Intent lanzar = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mx.selledor.kopojlingo");
        assertEquals(NORMAL, lanzar.getComponent().getClassName());
        if (extra != null) lanzar.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, lanzar).setup();
    }

    private Set<String> tiposDeAviso() {
        Set<String> tipos = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas(AvisoReceiver.class)) {
            // Every AvisoReceiver alarm must use a 30-minute window, that is 1,800,000 ms.
            assertEquals(30 * 60 * 1000L, a.getWindowLengthMs());
            // Collects the notice type carried by each alarm's PendingIntent, so tests can compare
            // the exact set of scheduled notice types.
            tipos.add(shadowOf(a.operation).getSavedIntent().getStringExtra(Avisos.EXTRA_TIPO));
        }
        return tipos;
    }

    @Test
    public void abrirLaAppProgramaTodoYSigueLaVista() throws Exception {
        ActivityController<MainActivity> c = abrirDesdeElLanzador(null);
        assertEquals(Set.of("racha", "liga", "icono"), tiposDeAviso());
        // Job 4401 is the polling job; sondeoCadaQuinceMinutosRevisaYTermina shows it repeats
        // every 15 minutes.
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(4401));
        assertEquals(Escucha.class.getName(),
                shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.aLaVista);
        // Pausing and resuming through the controller shows that the flag follows the activity's
        // foreground state both ways.
        c.pause();
        assertFalse(MainActivity.aLaVista);
        c.resume();
        assertTrue(MainActivity.aLaVista);
        // Waits for the thread started on open so it does not run into the next test.
        esperarHilos();
    }

    @Test
    public void abrirConActualizarCorreLaDescarga() throws Exception {
        Intent extra = new Intent().putExtra(Actualizacion.EXTRA_ACTUALIZAR, true);
        abrirDesdeElLanzador(extra);
        esperarHilos();
        // Sin servidor, la tarea avisa que empezó y luego por qué no pudo.
        assertTrue(ShadowToast.showedToast("Descargando la actualización…"));
        assertEquals("No se pudo consultar la versión nueva. Revisa tu conexión.",
                ShadowToast.getTextOfLatestToast());
    }

    private void enviarAviso(String tipo) {
        ctx.sendBroadcast(new Intent(ctx, AvisoReceiver.class).putExtra(Avisos.EXTRA_TIPO, tipo));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void avisoDeRachaUnaVezAlDia() {
        // Local time is 21:30, with a 3-day streak and today's lesson still pending.
        aLasHoras(21);
        rachaEnRiesgo();
        enviarAviso("racha");
        Notification n = shadowOf(nm).getNotification(Avisos.ID_RACHA);
        assertNotNull(n);
        assertEquals(R.layout.notif_racha, n.contentView.getLayoutId());
        assertEquals("Salvar mi racha", n.actions[0].title);
        // The 3 in the title comes from the streak that rachaEnRiesgo stores.
        assertEquals("Tu racha de 3 días está en riesgo", n.extras.getString(Notification.EXTRA_TITLE));
        nm.cancelAll();
        // A second broadcast on the same day posts nothing, even though the first notification was
        // cleared.
        enviarAviso("racha");
        assertNull(shadowOf(nm).getNotification(Avisos.ID_RACHA));
    }

    @Test
    public void sinRiesgoOAntesDeLasNueveNoHayAvisoDeRacha() {
        // At 20:30 there is no notice even with the streak at risk.
        aLasHoras(20);
        rachaEnRiesgo();
        enviarAviso("racha");
        assertNull(shadowOf(nm).getNotification(Avisos.ID_RACHA));
        aLasHoras(21);
        // At 21:30 with today's lesson done there is also no notice.
        prefs.edit().putBoolean("w_hecha_hoy", true).commit();
        enviarAviso("racha");
        assertNull(shadowOf(nm).getNotification(Avisos.ID_RACHA));
        // Lección pendiente desde anteayer: la racha ya se rompió.
        prefs.edit().putBoolean("w_hecha_hoy", false).putLong("w_actualizado", haceDias(1)).commit();
        enviarAviso("racha");
        assertNull(shadowOf(nm).getNotification(Avisos.ID_RACHA));
    }

    private String iconoVisible() {
        // Lists the enabled launcher entries of this package; exactly one must be visible at any
        // time.
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        List<ResolveInfo> r = ctx.getPackageManager().queryIntentActivities(lanzador, 0);
        assertEquals(1, r.size());
        return r.get(0).activityInfo.name;
    }

    @Test
    public void iconoEnojadoDesdeLasSeisConLaRachaEnRiesgo() {
        // At 17:30 the normal icon stays. At 18:30 with the streak at risk the angry one replaces
        // it and the normal one is disabled. Once the lesson is done, the next "icono" notice
        // brings the normal one back.
        aLasHoras(17);
        rachaEnRiesgo();
        enviarAviso("icono");
        assertEquals(NORMAL, iconoVisible());
        aLasHoras(18);
        enviarAviso("icono");
        assertEquals(ENOJADO, iconoVisible());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(ctx, NORMAL)));
        prefs.edit().putBoolean("w_hecha_hoy", true).commit();
        enviarAviso("icono");
        assertEquals(NORMAL, iconoVisible());
    }

    @Test
    public void widgetMuestraLaRachaYAbreLaApp() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // Creates a real widget instance so refrescar has something to update.
        int id = shadowOf(mgr).createWidget(WidgetRacha.class, R.layout.widget_racha);
        prefs.edit().putInt("w_racha", 5).putBoolean("w_hecha_hoy", true).commit();
        WidgetRacha.refrescar(ctx);
        View v = shadowOf(mgr).getViewFor(id);
        assertEquals("5", ((TextView) v.findViewById(R.id.w_racha_num)).getText().toString());
        assertEquals("¡Racha segura! 🔥", ((TextView) v.findViewById(R.id.w_mensaje)).getText().toString());
        // Tapping the widget body must start MainActivity.
        v.findViewById(R.id.w_cuerpo).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void arranqueYReemplazoReprogramanTodo() throws Exception {
        aLasHoras(10);
        // Daily reminder on at 07:15 while the local time is 10:30.
        prefs.edit().putBoolean("rec_activo", true).putInt("rec_hora", 7).putInt("rec_min", 15).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("racha", "liga", "icono"), tiposDeAviso());
        assertEquals(1, alarmas(RecordatorioReceiver.class).size());
        // The reminder is a repeating alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmas(RecordatorioReceiver.class).get(0).getIntervalMs());
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(4401));
        assertEquals(Escucha.class.getName(),
                shadowOf(ctx).getNextStartedService().getComponent().getClassName());

        // The reminder is turned off and a leftover downloaded APK is created, so the
        // package-replaced path can be checked on its own.
        Recordatorio.cancelar(ctx);
        prefs.edit().putBoolean("rec_activo", false).commit();
        File apk = new File(ctx.getFilesDir(), "actualizacion/kopojlingo.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Package-replaced deletes the leftover APK, posts the "updated" notification and, with
        // rec_activo off, schedules no reminder.
        assertFalse(apk.exists());
        assertEquals("✅ K'opojlingo se actualizó", shadowOf(nm)
                .getNotification(Avisos.ID_ACTUALIZACION).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alarmas(RecordatorioReceiver.class).isEmpty());
    }

    private String recordatorio() {
        // Schedules a 1-second test reminder and fires its PendingIntent directly instead of
        // waiting; the title read back depends on the streak prefs at that moment.
        Recordatorio.programarEnSegundos(ctx, 1);
        ShadowAlarmManager.ScheduledAlarm a = alarmas(RecordatorioReceiver.class).get(0);
        try {
            a.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(RecordatorioReceiver.ID_NOTIF)
                .extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void recordatorioSegunElDia() {
        // Streak 0 gives the generic title, streak 1 with the lesson pending gives the
        // keep-your-streak title, and with the lesson done the encouragement title appears.
        assertEquals("¡Hora de practicar! 🐆", recordatorio());
        prefs.edit().putInt("w_racha", 1).commit();
        assertEquals("🔥 ¡No pierdas tu racha de 1 día!", recordatorio());
        prefs.edit().putBoolean("w_hecha_hoy", true).commit();
        assertEquals("¡Vas muy bien! 🐆", recordatorio());
    }

    @Test
    public void sondeoCadaQuinceMinutosRevisaYTermina() throws Exception {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Scheduling twice still leaves a single pending job, because both calls use the same job
        // id.
        Sondeo.programar(ctx);
        Sondeo.programar(ctx);
        assertEquals(1, js.getAllPendingJobs().size());
        assertEquals(15 * 60 * 1000L, js.getPendingJob(4401).getIntervalMillis());

        aLasHoras(21);
        rachaEnRiesgo();
        Sondeo sondeo = Robolectric.setupService(Sondeo.class);
        // Returning true means the job keeps running in the background; after esperarHilos it must
        // have called jobFinished, posted the streak notice and started the listener.
        assertTrue(sondeo.onStartJob(null));
        esperarHilos();
        assertTrue(shadowOf(sondeo).getIsJobFinished());
        assertNotNull(shadowOf(nm).getNotification(Avisos.ID_RACHA));
        assertEquals(Escucha.class.getName(),
                shadowOf(ctx).getNextStartedService().getComponent().getClassName());
    }
}
