/*
 * Builds and posts the practice reminder each time the AlarmManager broadcast set up in
 * Recordatorio arrives. onReceive registers the channel on Android O and later and prepares a tap
 * action that opens MainActivity. It then picks the title and text from the w_hecha_hoy and
 * w_racha preferences and posts under a fixed id.
 */
package mx.selledor.kopojlingo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * El recordatorio: se dispara con AlarmManager y muestra la notificación.
 * Lee el estado del día que la app deja en preferencias (w_hecha_hoy,
 * w_racha) y elige el mensaje.
 */
public class RecordatorioReceiver extends BroadcastReceiver {

    static final String CANAL = "kopoj_recordatorio";
    /**
     * Fixed id, so each new reminder replaces the previous one instead of stacking.
     */
    static final int ID_NOTIF = 4201;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(CANAL, "Recordatorio de práctica",
                    NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription("Te recuerda practicar tu lengua cada día.");
            // Creating a channel whose id already exists is harmless, so doing it on every alarm
            // is fine.
            nm.createNotificationChannel(c);
        }

        // Tocar la notificación abre la app.
        Intent abrir = new Intent(ctx, MainActivity.class);
        abrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, abrir, flags);

        // Mensaje según el estado del día (la app lo actualiza con w_hecha_hoy/w_racha).
        SharedPreferences prefs = ctx.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
        int racha = prefs.getInt("w_racha", 0);
        String titulo, texto;
        // Checked first, so a finished day shows praise even when a streak exists.
        if (prefs.getBoolean("w_hecha_hoy", false)) {
            titulo = "¡Vas muy bien! 🐆";
            texto = "Ya practicaste hoy. ¡Sigue así!";
        } else if (racha > 0) {
            // Singular only for exactly one: racha 1 gives "1 día!", racha 3 gives "3 días!".
            titulo = "🔥 ¡No pierdas tu racha de " + racha + (racha == 1 ? " día!" : " días!");
            texto = "Practica una lección para mantenerla.";
        } else {
            titulo = "¡Hora de practicar! 🐆";
            texto = "Empieza tu racha hoy con una lección.";
        }

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CANAL)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(titulo)
         .setContentText(texto)
         .setAutoCancel(true)
         .setContentIntent(pi);

        nm.notify(ID_NOTIF, b.build());
    }
}
