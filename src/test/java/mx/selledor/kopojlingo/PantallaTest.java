/*
 * Robolectric tests that drive the main screen's controls the way a user would: saving the
 * account, logging today's lesson, the daily rollover on open, the reminder time and switch, the
 * instant-messages switch, plus the widget's calendar shortcut. Each test reaches the
 * package-visible fields of MainActivity and clicks them or sets them. Shared prefs are written
 * before a test opens the screen when a test needs a given starting state, because onCreate reads
 * them at once.
 */
package mx.selledor.kopojlingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Lo que la alumna ajusta en la pantalla: cuenta, lección, recordatorio, escucha; y el calendario del widget. */
@RunWith(RobolectricTestRunner.class)
public class PantallaTest extends Prueba {

    private MainActivity abrir() throws Exception {
        // setup drives the activity through create, start and resume, so onCreate's scheduling,
        // listener start and background check all run.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperarHilos();
        // Clears the services started on open, so later assertions see only the ones started by
        // the action under test.
        shadowOf(ctx).clearStartedServices();
        return a;
    }

    @Test
    public void guardarLaCuentaPrendeLaEscucha() throws Exception {
        MainActivity a = abrir();
        // The surrounding spaces check that the account is trimmed before it is saved.
        a.campoAlumno.setText("  a2 ");
        a.campoGrupo.setText("g1");
        a.botonGuardar.performClick();
        assertEquals("a2", prefs.getString("id_alumno", null));
        assertEquals("g1", prefs.getString("id_grupo", null));
        assertEquals(Escucha.class.getName(),
                shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        // Saving also asks to be exempted from battery optimizations, which opens that system
        // settings screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void anotarLaLeccionDeHoy() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(WidgetRacha.class, R.layout.widget_racha);
        // Streak 4, done, last stamped yesterday: opening rolls over and keeps 4, and the tap then
        // makes 5.
        prefs.edit().putInt("w_racha", 4).putBoolean("w_hecha_hoy", true)
                .putLong("w_actualizado", haceDias(1)).commit();
        MainActivity a = abrir();
        // A streak-risk notification is posted so the test can check that logging the lesson
        // removes it.
        nm.notify(Avisos.ID_RACHA, new Notification.Builder(ctx, Avisos.CANAL)
                .setSmallIcon(R.mipmap.ic_launcher).build());
        a.botonLeccion.performClick();
        assertEquals(5, prefs.getInt("w_racha", 0));
        assertTrue(prefs.getBoolean("w_hecha_hoy", false));
        assertNull(shadowOf(nm).getNotification(Avisos.ID_RACHA));
        assertEquals("5", ((TextView) shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widget)
                .findViewById(R.id.w_racha_num)).getText().toString());
        // A second tap the same day is refused, so the count stays at 5.
        a.botonLeccion.performClick();
        assertEquals(5, prefs.getInt("w_racha", 0));

        // Último día cumplido anteayer: la racha vuelve a empezar.
        prefs.edit().putInt("w_racha", 4).putBoolean("w_hecha_hoy", true)
                .putLong("w_actualizado", haceDias(2)).commit();
        // Two days since the last stamp, so opening resets the streak to 0 and the tap gives 1.
        abrir().botonLeccion.performClick();
        assertEquals(1, prefs.getInt("w_racha", 0));
    }

    @Test
    public void unDiaNuevoAlAbrirQuitaElHecho() throws Exception {
        prefs.edit().putInt("w_racha", 4).putBoolean("w_hecha_hoy", true)
                .putLong("w_actualizado", haceDias(1)).commit();
        abrir();
        assertFalse(prefs.getBoolean("w_hecha_hoy", true));
        assertEquals(4, prefs.getInt("w_racha", 0));
        assertTrue(Avisos.rachaEnRiesgo(prefs));

        // Lesson pending and last stamp yesterday: the streak was already lost, so opening sets it
        // to 0.
        prefs.edit().putBoolean("w_hecha_hoy", false).putLong("w_actualizado", haceDias(1)).commit();
        abrir();
        assertEquals(0, prefs.getInt("w_racha", -1));
    }

    @Test
    public void recordatorioALaHoraElegida() throws Exception {
        MainActivity a = abrir();
        a.botonHora.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is chosen while the reminder is off, so it is only saved and no alarm exists
        // yet.
        d.updateTime(7, 45);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(alarmas(RecordatorioReceiver.class).isEmpty());
        // Turning the switch on schedules the reminder at the saved 07:45.
        a.interruptorRecordatorio.setChecked(true);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarmas(RecordatorioReceiver.class).get(0).getTriggerAtMs());
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, c.get(Calendar.MINUTE));
        assertTrue(prefs.getBoolean("rec_activo", false));

        a.interruptorRecordatorio.setChecked(false);
        assertTrue(alarmas(RecordatorioReceiver.class).isEmpty());
        a.botonProbar.performClick();
        long falta = alarmas(RecordatorioReceiver.class).get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The test alarm must fire within 5 seconds of now.
        assertTrue(falta > 0 && falta <= 5000);
        // Con el diario prendido, la prueba no lo reemplaza.
        a.interruptorRecordatorio.setChecked(true);
        a.botonProbar.performClick();
        // With the daily reminder on, the test alarm is added next to it, giving two alarms.
        assertEquals(2, alarmas(RecordatorioReceiver.class).size());
    }

    @Test
    public void interruptorDeMensajesAlInstante() throws Exception {
        MainActivity a = abrir();
        // Calling setChecked from code fires the listener, just as a tap would.
        a.interruptorEscucha.setChecked(false);
        assertFalse(Escucha.activada(ctx));
        assertEquals(Escucha.class.getName(),
                shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        a.interruptorEscucha.setChecked(true);
        assertEquals(Escucha.class.getName(),
                shadowOf(ctx).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void widgetProponeElEventoEnElCalendario() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(mgr).createWidget(WidgetRacha.class, R.layout.widget_racha);
        // Tapping the widget message opens the calendar's insert screen with a daily repeating
        // event.
        shadowOf(mgr).getViewFor(id).findViewById(R.id.w_mensaje).performClick();
        Intent evento = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, evento.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, evento.getData());
        assertEquals("FREQ=DAILY", evento.getStringExtra(CalendarContract.Events.RRULE));
    }
}
