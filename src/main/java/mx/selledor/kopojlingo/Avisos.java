package mx.selledor.kopojlingo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Avisos de la app. Cada tipo usa su propio id y su propio grupo, así que en el
 * cajón quedan separados.
 *
 *   RACHA          diario a las 9:00 pm (AvisoReceiver). La notificación ROJA lleva
 *                  un CRONÓMETRO de cuenta regresiva con el tiempo restante del día,
 *                  que mueve el propio reloj de Android.
 *   LIGA           diario a las 6:30 pm, y aviso cuando alguien toma el #1.
 *   FELICITACIÓN   cuando te felicitan.
 *   ACTUALIZACIÓN  cuando hay una versión nueva o ya quedó instalada.
 *   ADMINISTRADOR  avisos del administrador.
 *   MENSAJE        mensajes nuevos de amigos.
 *
 * Además cambia el ÍCONO de la app al alias ENOJADO a partir de las 6 pm si la racha
 * está en riesgo.
 */
final class Avisos {

    private Avisos() {}

    // ===== Configuración ===========================================================
    static final String PREFS = "kopojlingo";
    static final String CANAL = "kopoj_avisos";

    // Un id y un grupo por tipo: la racha no se mezcla con la liga.
    private static final String GRUPO_RACHA = "kopoj_racha";
    private static final String GRUPO_LIGA = "kopoj_liga";
    private static final String GRUPO_FELICITACION = "kopoj_felicitacion";
    private static final String GRUPO_ACTUALIZACION = "kopoj_actualizacion";
    private static final String GRUPO_ADMIN = "kopoj_admin";
    private static final String GRUPO_MENSAJE = "kopoj_mensaje";
    static final int ID_RACHA = 4301;
    static final int ID_LIGA = 4302;
    static final int ID_FELICITACION = 4305;
    static final int ID_ACTUALIZACION = 4308;
    static final int ID_MENSAJE = 4311;
    /**
     * The admin ids 5000–5999 do not overlap the fixed 43xx ids.
     */
    private static final int ID_ADMIN_BASE = 5000;
    private static final int ID_ADMIN_RANGO = 1000;
    private static final int COLOR_ALERTA = 0xFFE5484D;
    private static final int COLOR_JADE = 0xFF0C6B5E;

    // Horas de los avisos diarios.
    private static final int HORA_RACHA = 21;         // 9:00 pm
    private static final int HORA_LIGA = 18;          // 6:30 pm
    private static final int MINUTO_LIGA = 30;
    // A partir de esta hora el ícono se enoja si la racha está en riesgo.
    private static final int HORA_ICONO_ENOJADO = 18;
    // Revisión del ícono justo después de la medianoche (00:05), al cambiar el día.
    private static final int MINUTO_REVISION_ICONO = 5;
    /**
     * Broadcast and activity PendingIntents are separate kinds, so these codes do not clash with
     * the ID_ values passed to abrirApp.
     */
    private static final int CODIGO_RACHA = 4303;
    private static final int CODIGO_LIGA = 4304;
    private static final int CODIGO_FELICITAR = 4306;
    private static final int CODIGO_ICONO = 4307;
    private static final String PREF_RACHA_AVISADA = "racha_avisada_dia"; // inicio del día del último aviso

    // Alias de los dos íconos del launcher (se activan uno a la vez).
    private static final String ALIAS_NORMAL = "mx.selledor.kopojlingo.IconoNormal";
    private static final String ALIAS_ENOJADO = "mx.selledor.kopojlingo.IconoEnojado";

    static final String EXTRA_TIPO = "tipo";          // intent extra en los pendingIntent
    static final String EXTRA_PARA = "para";
    static final String EXTRA_NOMBRE = "nombre";
    static final String TIPO_RACHA = "racha";
    static final String TIPO_LIGA = "liga";
    static final String TIPO_FELICITAR = "felicitar";
    static final String TIPO_ICONO = "icono";

    /**
     * The alarm may fire up to 30 min after its start. For example, the streak alarm fires between
     * 21:00 and 21:30.
     */
    private static final long VENTANA_MS = 30 * 60 * 1000L;          // flexibilidad (ahorro)
    private static final long AVISO_BREVE_MS = 8000;                 // confirmaciones que se autolimpian
    private static final long MIN_RESTANTE_MS = 60000;               // bajo 1 min ya no se muestra el crono

    // ----------------------------------------------------------
    /** Programa los avisos diarios y la revisión del ícono. Idempotente (mismo request code). */
    static void programarTodo(Context ctx) {
        programar(ctx, TIPO_RACHA, CODIGO_RACHA, HORA_RACHA, 0);
        programar(ctx, TIPO_LIGA, CODIGO_LIGA, HORA_LIGA, MINUTO_LIGA);
        // Hour 0, minute 5: the daily icon check runs at 00:05, after the day changes.
        programar(ctx, TIPO_ICONO, CODIGO_ICONO, 0, MINUTO_REVISION_ICONO);
        // Sondeo de respaldo para los avisos del servicio (Escucha).
        Sondeo.programar(ctx);
    }

    /**
     * Decide el ÍCONO que luce la app en el lanzador con el momento ACTUAL.
     *
     * NORMAL durante el día o si no hay racha en riesgo; ENOJADO a partir de las 6 pm
     * si la racha está en riesgo. setComponentEnabledSetting() solo corre cuando
     * cambia el alias.
     */
    static void actualizarIcono(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Uses the device's local hour. Before 18:00 the icon is always NORMAL.
        boolean enojado = rachaEnRiesgo(p) && hora >= HORA_ICONO_ENOJADO;
        PackageManager pm = ctx.getPackageManager();
        ComponentName activo = new ComponentName(ctx, enojado ? ALIAS_ENOJADO : ALIAS_NORMAL);
        ComponentName inactivo = new ComponentName(ctx, enojado ? ALIAS_NORMAL : ALIAS_ENOJADO);
        // Solo se tocan los componentes cuando de verdad cambia el alias.
        if (pm.getComponentEnabledSetting(inactivo) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || pm.getComponentEnabledSetting(activo) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Encender el nuevo primero y apagar el viejo después: aun si el proceso
            // muriera a medias no queda la app sin icono en el cajón.
            pm.setComponentEnabledSetting(activo, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(inactivo, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    private static void programar(Context ctx, String tipo, int requestCode, int hora, int minuto) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar hoy = Calendar.getInstance();
        hoy.set(Calendar.HOUR_OF_DAY, hora);
        hoy.set(Calendar.MINUTE, minuto);
        hoy.set(Calendar.SECOND, 0);
        hoy.set(Calendar.MILLISECOND, 0);
        // Si la hora ya pasó hoy, el primer disparo es mañana.
        if (hoy.getTimeInMillis() <= System.currentTimeMillis()) {
            hoy.add(Calendar.DAY_OF_YEAR, 1);
        }
        Intent i = new Intent(ctx, AvisoReceiver.class);
        i.putExtra(EXTRA_TIPO, tipo);
        // The same request code and the same component match the earlier PendingIntent, so this
        // replaces the previous alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, i, banderas());
        // Ventana flexible (≈30 min): pocos despertares del CPU.
        am.setWindow(AlarmManager.RTC_WAKEUP, hoy.getTimeInMillis(), VENTANA_MS, pi);
    }

    private static int banderas() {
        // FLAG_IMMUTABLE sets the mutability that newer Android versions require.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    // ----------------------------------------------------------
    static long inicioDelDia(long ahora) {   // medianoche del día "ahora"
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ahora);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Adds one calendar day instead of 24 h, so the result is the real midnight even on a
     * time-change day.
     */
    private static long finDeHoy() {                 // medianoche de mañana
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(inicioDelDia(System.currentTimeMillis()));
        c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    // ----------------------------------------------------------
    /**
     * ¿La racha está en riesgo ahora mismo? Usa los datos guardados en preferencias.
     * Si la lección del día guardado no está hecha, el último día cumplido es el
     * anterior; hay riesgo cuando ese último día cumplido es ayer.
     */
    static boolean rachaEnRiesgo(SharedPreferences p) {
        int dias = p.getInt("w_racha", 0);
        long ult = p.getLong("w_actualizado", 0);
        if (dias <= 0 || ult <= 0) return false;
        Calendar cuenta = Calendar.getInstance();
        cuenta.setTimeInMillis(inicioDelDia(ult));
        // When today's lesson is not done, the last completed day is the day before the saved one.
        // For example, if the save was Tuesday and not done, the last completed day is Monday. If
        // today is Tuesday, Monday is yesterday, so the streak is at risk. If today is Wednesday,
        // the streak has already broken and this returns false.
        if (!p.getBoolean("w_hecha_hoy", false)) cuenta.add(Calendar.DAY_OF_YEAR, -1);
        // En riesgo si el último día cumplido fue ayer (hoy aún falta la lección).
        Calendar ayer = Calendar.getInstance();
        ayer.setTimeInMillis(inicioDelDia(System.currentTimeMillis()));
        ayer.add(Calendar.DAY_OF_YEAR, -1);
        // An exact comparison works because both values are local midnights built the same way.
        // Moving by DAY_OF_YEAR rather than by 24 h stays correct on 23‑ or 25‑hour days.
        return cuenta.getTimeInMillis() == ayer.getTimeInMillis();
    }

    private static NotificationManager gestor(Context ctx) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call. An existing channel keeps the importance it already has.
            nm.createNotificationChannel(new NotificationChannel(
                    CANAL, "Avisos de K'opojlingo", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }

    private static PendingIntent abrirApp(Context ctx, int requestCode) {
        Intent abrir = new Intent(ctx, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, requestCode, abrir, banderas());
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder constructor(Context ctx) {
        // Below API 26 there are no channels, so the builder without a channel is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
    }

    // ----------------------------------------------------------
    // ================= AVISO DE RACHA (hora del día) ===========
    // A partir de las 9 pm (HORA_RACHA) avisa UNA vez al día si la racha está en riesgo.
    static void mostrarRachaSiToca(Context ctx) {
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < HORA_RACHA) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long hoy = inicioDelDia(System.currentTimeMillis());
        // The saved value is the midnight of the day of the last notice. A value from an earlier
        // day, or 0, never matches today.
        if (p.getLong(PREF_RACHA_AVISADA, 0) == hoy) return;   // ya avisó hoy
        // The day is marked only when the notification was posted. A call that found no risk can
        // therefore still post later the same night.
        if (mostrarRacha(ctx)) {
            // Solo se marca el día si el aviso se mostró de verdad.
            p.edit().putLong(PREF_RACHA_AVISADA, hoy).apply();
        }
    }

    // Muestra el aviso de racha en riesgo con una cuenta regresiva hasta la medianoche.
    // Devuelve true si la notificación se publicó.
    static boolean mostrarRacha(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!rachaEnRiesgo(p)) return false;                   // ya hizo algo, no hay riesgo hoy

        // Tiempo REAL que queda (al milisegundo): el crono decrece solo.
        long restante = finDeHoy() - System.currentTimeMillis();
        // With less than a minute left this returns false and the day is not marked. After
        // midnight the hour check in mostrarRachaSiToca stops any retry until 9 pm.
        if (restante < MIN_RESTANTE_MS) return false;          // muy cerca de la medianoche

        NotificationManager nm = gestor(ctx);
        if (nm == null) return false;

        String texto = "1 lección = racha a salvo ⚠️";

        // Vista custom con el cronómetro en cuenta regresiva, que mueve el reloj del sistema.
        RemoteViews vista = new RemoteViews(ctx.getPackageName(), R.layout.notif_racha);
        // The chronometer base uses the elapsedRealtime clock, so changing the wall clock does not
        // move the countdown. At 21:00 the value of restante is 3 h (10,800,000 ms), and the
        // display reaches zero at midnight.
        vista.setChronometer(R.id.n_crono, SystemClock.elapsedRealtime() + restante, null, true);
        vista.setChronometerCountDown(R.id.n_crono, true);
        vista.setTextViewText(R.id.n_texto, texto);

        PendingIntent pi = abrirApp(ctx, ID_RACHA);
        int racha = p.getInt("w_racha", 0);
        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher)
                .setColor(COLOR_ALERTA)
                .setGroup(GRUPO_RACHA)
                // Respaldo en texto para el shade / versiones sin vista custom.
                .setContentTitle("Tu racha de " + racha + (racha == 1 ? " día" : " días") + " está en riesgo")
                .setContentText(texto)
                .setCustomContentView(vista)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                // Acción "Salvar mi racha": mismo destino que el toque.
                .addAction(new Notification.Action.Builder(
                        null, "Salvar mi racha", pi).build());
        // Below API 26 there is no timeout, so the notification stays until it is tapped or
        // quitarRacha runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(restante);  // el SO la borra sola a la medianoche

        nm.notify(ID_RACHA, b.build());
        return true;
    }

    /** Quita el aviso de racha. */
    static void quitarRacha(Context ctx) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID_RACHA);
    }

    // ----------------------------------------------------------
    // ================= AVISO DE LIGA (líder de la liga) =================
    static void mostrarLider(Context ctx, String idLider, String nombre,
                             String ligaGrupo, Bitmap avatar) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        // A null or empty league name falls back to "tu grupo".
        String nombreLiga = (ligaGrupo == null || ligaGrupo.length() == 0) ? "tu grupo" : ligaGrupo;
        String cuerpo = "Envía felicitaciones por ir en el puesto #1 de la liga de " + nombreLiga + ".";

        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher)
                .setColor(COLOR_JADE)
                .setGroup(GRUPO_LIGA)
                .setLargeIcon(avatar != null ? avatar : balam(ctx))
                .setContentTitle("🥇 ¡" + nombre + " lleva la delantera!")
                .setContentText(cuerpo)
                .setStyle(new Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(ctx, CODIGO_LIGA))
                .addAction(accionFelicitar(ctx, idLider, nombre, "Enviar felicitaciones"));
        nm.notify(ID_LIGA, b.build());
    }

    private static Bitmap balam(Context ctx) {
        // Ícono grande de respaldo cuando no hay otra imagen.
        return BitmapFactory.decodeResource(
                ctx.getResources(), R.drawable.balam_widget);
    }

    private static Notification.Action accionFelicitar(Context ctx, String para, String nombre,
                                                        String etiqueta) {
        Intent i = new Intent(ctx, AvisoReceiver.class);
        i.putExtra(EXTRA_TIPO, TIPO_FELICITAR);
        i.putExtra(EXTRA_PARA, para);
        i.putExtra(EXTRA_NOMBRE, nombre);
        // Every felicitar action uses the same request code, so FLAG_UPDATE_CURRENT gives every
        // live action the para/nombre extras of the most recent call.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, CODIGO_FELICITAR, i, banderas());
        return new Notification.Action.Builder(null, etiqueta, pi).build();
    }

    /**
     * Resultado de una felicitación: confirmación breve (se autolimpia) o aviso de error
     * con "reintentar". Ocupa el id de liga.
     */
    static void mostrarResultadoFelicitacion(Context ctx, String para, String nombre,
                                             boolean ok) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher).setColor(COLOR_JADE).setGroup(GRUPO_LIGA)
                .setLargeIcon(balam(ctx)).setAutoCancel(true)
                .setContentIntent(abrirApp(ctx, ID_LIGA));
        if (ok) {
            b.setContentTitle("🎉 ¡Felicitaste a " + nombre + "!")
                    .setContentText("Tu felicitación ya va en camino.");
            // A success removes itself after 8 s on API 26+. A failure stays and offers
            // "Reintentar".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(AVISO_BREVE_MS);
        } else {
            b.setContentTitle("No se pudo enviar la felicitación")
                    .setContentText("Revisa tu conexión e inténtalo de nuevo.")
                    .addAction(accionFelicitar(ctx, para, nombre, "Reintentar"));
        }
        // Shares ID_LIGA with mostrarLider, so the result replaces the leader notice.
        nm.notify(ID_LIGA, b.build());
    }

    // ----------------------------------------------------------
    // ================= AVISO DE FELICITACIÓN RECIBIDA ==========
    // Alguien te felicitó por la liga. Repetirse sustituye (no apila) porque
    // comparte id.
    static void mostrarFelicitacionRecibida(Context ctx, String nombre, int extra) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        // extra ≤ 0 names only the sender. For example, extra = 2 gives "<nombre> y 2 personas más
        // te felicitaron!".
        String quien = extra <= 0 ? nombre
                : nombre + " y " + extra + (extra == 1 ? " persona más" : " personas más");
        String titulo = "🎉 ¡" + quien + (extra <= 0 ? " te felicitó!" : " te felicitaron!");
        String cuerpo = "Por tu puesto en la liga de esta semana. ¡Sigue así!";

        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher).setColor(COLOR_JADE)
                .setGroup(GRUPO_FELICITACION).setLargeIcon(balam(ctx))
                .setContentTitle(titulo).setContentText(cuerpo)
                .setStyle(new Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(ctx, ID_FELICITACION));
        nm.notify(ID_FELICITACION, b.build());
    }

    // ----------------------------------------------------------
    // ================= AVISO DE ADMINISTRADOR ==================
    // Id derivado del aviso: uno por aviso, y si llega de nuevo el mismo lo reemplaza.
    static void mostrarAvisoAdministrador(Context ctx, String avisoId, String titulo, String cuerpo) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        // The id always falls in 5000–5999. The % keeps the value in -999..999 and abs makes it
        // 0..999; for example, hashCode -1234 gives -234, then 234, so the id is 5234. Two
        // different avisoId values with the same remainder share one slot and replace each other.
        // avisoId must not be null.
        int id = ID_ADMIN_BASE + (Math.abs(avisoId.hashCode() % ID_ADMIN_RANGO));

        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher).setColor(COLOR_JADE)
                .setGroup(GRUPO_ADMIN).setLargeIcon(balam(ctx))
                .setContentTitle(titulo).setContentText(cuerpo)
                .setStyle(new Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(ctx, id));
        nm.notify(id, b.build());
    }

    // ----------------------------------------------------------
    // ================= AVISO DE ACTUALIZACIÓN ==================
    // Hay una versión nueva. El toque y la acción "Actualizar" abren MainActivity con
    // el extra "actualizar".
    static void mostrarActualizacion(Context ctx, String version, String notas) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("actualizar", true);
        // The tap and the "Actualizar" action share this PendingIntent. mostrarActualizada uses
        // the same request code and target, so each call replaces the other's extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, ID_ACTUALIZACION, i, banderas());

        String cuerpo = (notas != null && notas.length() != 0)
                ? notas : "Toca «Actualizar» para instalarla.";
        String titulo = "🆕 Nueva versión de K'opojlingo"
                + ((version == null || version.length() == 0) ? "" : " (" + version + ")");

        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher).setColor(COLOR_JADE)
                .setGroup(GRUPO_ACTUALIZACION).setLargeIcon(balam(ctx))
                .setContentTitle(titulo).setContentText(cuerpo)
                .setStyle(new Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true).setContentIntent(pi)
                .addAction(new Notification.Action.Builder(null, "Actualizar", pi).build());
        // The install confirmation uses the same id, so it replaces this notice.
        nm.notify(ID_ACTUALIZACION, b.build());
    }

    /** Confirmación de que la versión ya quedó instalada. */
    static void mostrarActualizada(Context ctx) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher).setColor(COLOR_JADE)
                .setGroup(GRUPO_ACTUALIZACION).setLargeIcon(balam(ctx))
                .setContentTitle("✅ K'opojlingo se actualizó")
                .setContentText("Toca para abrir la versión nueva.")
                .setAutoCancel(true).setContentIntent(abrirApp(ctx, ID_ACTUALIZACION));
        nm.notify(ID_ACTUALIZACION, b.build());
    }

    // ----------------------------------------------------------
    // ================= AVISO DE MENSAJE NUEVO ==================
    // La misma notificación ACUMULA: el llamador pasa los datos ya mezclados y el id
    // único reemplaza a la anterior, así que no se apilan.
    static void mostrarMensaje(Context ctx, String nombre, String cuerpoUnico,
                               int total, int chats) {
        NotificationManager nm = gestor(ctx);
        if (nm == null) return;
        String titulo;
        // With chats ≤ 1, including 0, the title names the sender. total is used only for several
        // chats.
        if (chats > 1) {
            titulo = "💬 " + total + " mensajes nuevos";
        } else {
            titulo = "💬 " + nombre + " te escribió";
        }
        String cuerpo;
        if (chats > 1) {
            // Varios amigos: solo se nombra al último; la lista completa está en la app.
            cuerpo = "De " + nombre + " y otros amigos.";
        } else if (cuerpoUnico != null && cuerpoUnico.length() != 0) {
            cuerpo = cuerpoUnico;
        } else {
            cuerpo = "Toca para responder.";
        }

        Notification.Builder b = constructor(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher).setColor(COLOR_JADE)
                .setGroup(GRUPO_MENSAJE).setLargeIcon(balam(ctx))
                .setContentTitle(titulo).setContentText(cuerpo)
                .setStyle(new Notification.BigTextStyle().bigText(cuerpo))
                .setAutoCancel(true)
                .setContentIntent(abrirApp(ctx, ID_MENSAJE));
        nm.notify(ID_MENSAJE, b.build());
    }
}
