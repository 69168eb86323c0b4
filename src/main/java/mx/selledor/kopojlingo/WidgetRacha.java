package mx.selledor.kopojlingo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Widget de pantalla de inicio con la racha: el número de días y un mensaje según
 * si la lección de hoy ya está hecha y la hora. Tocarlo abre la app.
 */
public class WidgetRacha extends AppWidgetProvider {

    private static final String PREFS = "kopojlingo";
    /**
     * The calendar reminder starts at 19:00 local time.
     */
    private static final int HORA_RECORDATORIO = 19;

    /** Desde esta hora el mensaje avisa que es la última oportunidad del día. */
    private static final int HORA_ULTIMA = 21;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) pintar(ctx, mgr, id);
    }

    /** Vuelve a dibujar todos los widgets colocados. */
    static void refrescar(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetRacha.class));
        if (ids == null) return;
        for (int id : ids) pintar(ctx, mgr, id);
    }

    private static void pintar(Context ctx, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int racha = prefs.getInt("w_racha", 0);
        boolean hechaHoy = prefs.getBoolean("w_hecha_hoy", false);

        RemoteViews vistas = new RemoteViews(ctx.getPackageName(), R.layout.widget_racha);
        vistas.setTextViewText(R.id.w_racha_num, String.valueOf(racha));
        vistas.setTextViewText(R.id.w_mensaje, mensaje(racha, hechaHoy));
        Intent abrir = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP brings back a running MainActivity instead of stacking another copy on top.
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every widget, so they all use one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it.
        vistas.setOnClickPendingIntent(R.id.w_cuerpo,
                PendingIntent.getActivity(ctx, 0, abrir, banderas()));
        // El botón del mensaje propone el evento diario de práctica en el calendario.
        vistas.setOnClickPendingIntent(R.id.w_mensaje,
                PendingIntent.getActivity(ctx, 1, intentCalendario(), banderas()));

        mgr.updateAppWidget(id, vistas);
    }

    private static int banderas() {
        // From Android 12 on, a PendingIntent has to state its mutability or creating it fails.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Order matters: a finished lesson wins over everything, then a zero streak, and only then the
     * hour.
     */
    private static String mensaje(int racha, boolean hechaHoy) {
        if (hechaHoy) return "¡Racha segura! 🔥";
        if (racha <= 0) return "¡Empieza hoy!";
        int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hora >= HORA_ULTIMA) return "⏰ ¡Última hoy!";
        // Antes de esa hora, cuenta regresiva de las horas que quedan del día.
        int faltan = 24 - hora;
        return "⏳ " + faltan + " h de plazo";
    }

    /** Intent INSERT al calendario: un recordatorio diario de práctica. */
    private static Intent intentCalendario() {
        Calendar inicio = Calendar.getInstance();
        // This is today at 19:00:00 even when that hour has already passed. Milliseconds are not
        // reset.
        inicio.set(Calendar.HOUR_OF_DAY, HORA_RECORDATORIO);
        inicio.set(Calendar.MINUTE, 0);
        inicio.set(Calendar.SECOND, 0);
        long comienzo = inicio.getTimeInMillis();

        Intent evento = new Intent(Intent.ACTION_INSERT);
        evento.setData(CalendarContract.Events.CONTENT_URI);
        evento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        evento.putExtra(CalendarContract.Events.TITLE, "Practicar K'opojlingo \uD83D\uDD25");
        evento.putExtra(CalendarContract.Events.DESCRIPTION,
                "Manten tu racha de bats'il k'op. Abre K'opojlingo y haz tu leccion del dia.");
        evento.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, comienzo);
        // The event lasts 15 minutes and repeats daily. HAS_ALARM asks the calendar to add a
        // reminder.
        evento.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, comienzo + AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        evento.putExtra(CalendarContract.Events.RRULE, "FREQ=DAILY");
        evento.putExtra(CalendarContract.Events.HAS_ALARM, 1);
        return evento;
    }
}
