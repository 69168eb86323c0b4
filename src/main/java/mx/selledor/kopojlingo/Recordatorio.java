package mx.selledor.kopojlingo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Programa el aviso diario con un repetitivo INEXACTO de AlarmManager.
 */
final class Recordatorio {

    /** Código del PendingIntent: identifica a este recordatorio. */
    static final int CODIGO = 4202;
    /** Código del aviso de prueba, para que no reemplace al diario. */
    static final int CODIGO_PRUEBA = 4203;

    private Recordatorio() { }

    private static PendingIntent intento(Context ctx, int codigo) {
        Intent i = new Intent(ctx, RecordatorioReceiver.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The same CODIGO and intent make programar and cancelar share one PendingIntent.
        // programarEnSegundos uses CODIGO_PRUEBA, so the test alarm leaves the daily repeat alone.
        return PendingIntent.getBroadcast(ctx, codigo, i, flags);
    }

    /** Deja el recordatorio a la {@code hora}:{@code minuto} (24h), cada día. */
    static void programar(Context ctx, int hora, int minuto) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hora);
        c.set(Calendar.MINUTE, minuto);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // An equal or past time moves to the next day, e.g. asking for 19:30 at 20:00 gives
        // tomorrow at 19:30.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1); // ya pasó hoy: mañana
        }
        // Inexact, so the system may delay each daily firing to batch it with other alarms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, intento(ctx, CODIGO));
    }

    /**
     * Programa UN aviso de prueba a {@code segundos} desde ahora, por
     * AlarmManager.
     */
    static void programarEnSegundos(Context ctx, int segundos) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The 1000L keeps the product in long arithmetic so large values of segundos do not
        // overflow int.
        long t = System.currentTimeMillis() + segundos * 1000L;
        am.set(AlarmManager.RTC_WAKEUP, t, intento(ctx, CODIGO_PRUEBA));
    }

    /** Apaga el recordatorio. */
    static void cancelar(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(intento(ctx, CODIGO));
    }
}
