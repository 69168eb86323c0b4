package mx.selledor.kopojlingo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Lo común de las pruebas: contexto, preferencias, hora local, hilos de fondo. */
abstract class Prueba {

    private final TimeZone zonaOriginal = TimeZone.getDefault();

    final Application ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = ctx.getSharedPreferences(Avisos.PREFS, Context.MODE_PRIVATE);
    final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @After
    public void restaurarZona() {
        TimeZone.setDefault(zonaOriginal);
    }

    /** Pone la zona horaria en la que ahora mismo son las {@code hora}:30 locales. */
    static void aLasHoras(int hora) {
        long delDia = System.currentTimeMillis() % (24 * 3600_000L);
        long desfase = (hora * 3600_000L + 1800_000L - delDia) % (24 * 3600_000L);
        if (desfase > 12 * 3600_000L) desfase -= 24 * 3600_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) desfase, "Prueba"));
    }

    /** Racha de 3 días con la lección de hoy pendiente: en riesgo. */
    void rachaEnRiesgo() {
        prefs.edit().putInt("w_racha", 3).putBoolean("w_hecha_hoy", false)
                .putLong("w_actualizado", System.currentTimeMillis()).commit();
    }

    static long haceDias(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -dias);
        return c.getTimeInMillis();
    }

    /** Espera a los hilos que la app lanzó (goAsync, AlAbrir, Tarea) y corre el hilo principal. */
    static void esperarHilos() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && t != Thread.currentThread()) t.join(20_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Las alarmas programadas hacia un receptor. */
    List<ShadowAlarmManager.ScheduledAlarm> alarmas(Class<?> receptor) {
        List<ShadowAlarmManager.ScheduledAlarm> r = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (receptor.getName().equals(shadowOf(a.operation).getSavedIntent()
                    .getComponent().getClassName())) r.add(a);
        }
        return r;
    }
}
