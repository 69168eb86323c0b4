package mx.selledor.kopojlingo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Al reiniciar el teléfono (BOOT_COMPLETED) o cuando el sistema reemplaza el APK
 * (MY_PACKAGE_REPLACED), vuelve a programar los avisos, arranca el servicio de
 * Escucha, ajusta el ícono y repone el recordatorio diario si está activo.
 *
 * En el caso de MY_PACKAGE_REPLACED, antes borra la descarga del APK y muestra el
 * aviso de que la versión quedó instalada.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String accion = intent == null ? null : intent.getAction();
        boolean reemplazado = Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion);
        // A null intent or any other action does nothing.
        if (!reemplazado && !Intent.ACTION_BOOT_COMPLETED.equals(accion)) return;
        if (reemplazado) {
            // The APK download is deleted before the confirmation, and only when the app was
            // replaced.
            Actualizacion.borrarDescarga(context);
            Avisos.mostrarActualizada(context);
        }
        // Alarms must be rescheduled after a reboot or an update. The icon and the streak notice
        // then use the current time.
        Avisos.programarTodo(context);       // racha + liga + ícono + sondeo
        Escucha.arrancar(context);
        Avisos.actualizarIcono(context);
        Avisos.mostrarRachaSiToca(context);
        // Repone el recordatorio diario si el usuario lo tiene activo.
        SharedPreferences p = context.getSharedPreferences("kopojlingo", Context.MODE_PRIVATE);
        if (!p.getBoolean("rec_activo", false)) return;
        // Defaults to 19:00 when no time is saved.
        Recordatorio.programar(context, p.getInt("rec_hora", 19), p.getInt("rec_min", 0));
    }
}
