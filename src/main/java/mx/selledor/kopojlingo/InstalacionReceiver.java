package mx.selledor.kopojlingo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/**
 * Recibe el resultado del instalador de paquetes: pide la confirmación del
 * usuario cuando hace falta y avisa si la instalación falló.
 */
public class InstalacionReceiver extends BroadcastReceiver {

    private static final String ETIQUETA = "KopojAvisos";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        // A missing status defaults to STATUS_FAILURE, so it takes the failure path.
        int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The download is kept here because the installation is still in progress.
        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            pedirConfirmacion(ctx, intent);
        } else if (estado != PackageInstaller.STATUS_SUCCESS) {
            // La instalación terminó en fracaso: se borra la descarga, se
            // olvida el aviso y se le dice a la alumna.
            Log.w(ETIQUETA, "instalación fallida ("
                    + estado + "): " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // These run in order: delete the file, forget the notice, then tell the user.
            Actualizacion.borrarDescarga(ctx);
            Actualizacion.olvidarAviso(ctx);
            Actualizacion.decir(ctx, "No se pudo instalar la actualización.");
        }
    }

    private void pedirConfirmacion(Context ctx, Intent intent) {
        Intent confirmar;
        // API 33 ofrece la variante tipada de getParcelableExtra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        } else {
            @SuppressWarnings("deprecation")
            Intent legado = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmar = legado;
        }
        // Without a confirmation intent nothing is shown and no failure message is given.
        if (confirmar == null) return;
        // NEW_TASK is needed because the start comes from a receiver context, not an activity.
        confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(confirmar);
        } catch (RuntimeException e) {
            Log.w(ETIQUETA, "no se pudo abrir el instalador", e);
            Actualizacion.decir(ctx, "No se pudo abrir el instalador.");
        }
    }
}
