/*
 * Builds the app's single screen in code and ties each control to prefs-backed settings and to the
 * helper classes that schedule notices, reminders, the listener service and the polling job.
 * onCreate reads the shared preferences first, because nuevoDia, mostrarRacha and every widget's
 * initial state come from them. On open it rolls the streak over to a new day if needed, then
 * schedules notices, starts the listener, asks for battery exemption and runs a server check on a
 * background thread. Each control writes its preference before calling the helper that acts on it,
 * so the helper sees the new value. onResume and onPause keep the static aLaVista flag current for
 * other threads.
 */
package mx.selledor.kopojlingo;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * La pantalla de la app. Al abrirse programa los avisos, prende la escucha y revisa el
 * servidor; con el extra "actualizar" (aviso de versión nueva) baja e instala el APK.
 *
 * Aquí la alumna guarda su cuenta, anota la lección de hoy, ajusta el recordatorio
 * diario y los mensajes al instante. Las vistas se arman en código.
 */
public class MainActivity extends Activity {

    /** Lo lee el hilo de Escucha: true solo mientras la pantalla está a la vista. */
    static volatile boolean aLaVista;

    /** Segundos del recordatorio de prueba. */
    private static final int PRUEBA_SEGUNDOS = 5;

    /**
     * Opened once in onCreate from the file named by Avisos.PREFS; every read and write on this
     * screen goes through it.
     */
    private SharedPreferences prefs;
    /**
     * These fields are package-visible so the Robolectric tests can set text, click buttons and
     * flip switches directly.
     */
    EditText campoAlumno;
    EditText campoGrupo;
    Button botonGuardar;
    TextView textoRacha;
    Button botonLeccion;
    Switch interruptorRecordatorio;
    Button botonHora;
    Button botonProbar;
    Switch interruptorEscucha;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Must come before pantalla(), because building the views already reads saved values such
        // as the account IDs and the reminder time.
        prefs = getSharedPreferences(Avisos.PREFS, MODE_PRIVATE);
        setContentView(pantalla());
        // Runs before mostrarRacha so that, on the first open of a new day, the label already
        // shows the reset done-today flag and any streak reset.
        nuevoDia();
        mostrarRacha();

        Avisos.programarTodo(this);
        // Started on every open, not only when the account is saved, so the listener comes back
        // after the process has been killed.
        Escucha.arrancar(this);
        Escucha.pedirSinRestriccion(this);
        // Runs on its own thread so the network check does not block onCreate; the tests wait for
        // it with esperarHilos.
        new Thread(new Sondeo.AlAbrir(this)).start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is fired and not awaited: onCreate carries on, and its result is not
            // handled on this screen.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // La autoactualización es de la edición APK; la de Play Store se actualiza sola.
        if (!Edicion.PLAY && getIntent().getBooleanExtra(Actualizacion.EXTRA_ACTUALIZAR, false)) {
            // The download runs on a plain thread; in the tests with no server it shows the
            // "downloading" toast and then a connection-failure toast.
            new Thread(new Actualizacion.Tarea(this)).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume and cleared in onPause, so the flag is true only while the activity is
        // in the foreground; the tests show the listener then skips the message notification but
        // still posts admin notices.
        aLaVista = true;
    }

    @Override
    protected void onPause() {
        aLaVista = false;
        super.onPause();
    }

    private View pantalla() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the padding; with a density of 2.0 this is 32 px on every
        // side.
        int m = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(m, m, m, m);

        // Cuenta del alumno.
        col.addView(titulo("Tu cuenta"));
        campoAlumno = campo("ID de alumno", prefs.getString("id_alumno", ""));
        campoGrupo = campo("ID de grupo", prefs.getString("id_grupo", ""));
        col.addView(campoAlumno);
        col.addView(campoGrupo);
        // Each button's lambda only forwards to a private method, so all the logic lives in the
        // sections below.
        botonGuardar = boton("Guardar mi cuenta", v -> guardarCuenta());
        col.addView(botonGuardar);

        // Lección de hoy y racha.
        col.addView(titulo("Tu racha"));
        textoRacha = new TextView(this);
        col.addView(textoRacha);
        botonLeccion = boton("Ya hice mi lección de hoy", v -> anotarLeccion());
        col.addView(botonLeccion);

        // Recordatorio diario.
        col.addView(titulo("Recordatorio diario"));
        // The switch starts from rec_activo, which defaults to off; the listener fires on every
        // checked change, including calls to setChecked from code.
        interruptorRecordatorio = interruptor("Recordarme practicar",
                prefs.getBoolean("rec_activo", false), (b, activo) -> cambiarRecordatorio(activo));
        col.addView(interruptorRecordatorio);
        // The label shows the saved time, or 19:00 by default when none is stored, in the same
        // format used after picking a new time.
        botonHora = boton(hora(prefs.getInt("rec_hora", 19), prefs.getInt("rec_min", 0)),
                v -> elegirHora());
        col.addView(botonHora);
        botonProbar = boton("Probar el recordatorio", v -> {
            // Schedules a one-off alarm 5 seconds from now; the tests show it is added next to the
            // daily reminder and does not replace it.
            Recordatorio.programarEnSegundos(this, PRUEBA_SEGUNDOS);
            Actualizacion.decir(this, "Te llegará en " + PRUEBA_SEGUNDOS + " segundos.");
        });
        col.addView(botonProbar);

        // Mensajes al instante (Escucha).
        col.addView(titulo("Mensajes"));
        // The initial state comes from Escucha.activada rather than from prefs directly, so this
        // screen and the service agree on the flag.
        interruptorEscucha = interruptor("Mensajes al instante", Escucha.activada(this),
                (b, activa) -> cambiarEscucha(activa));
        col.addView(interruptorEscucha);

        // The column is wrapped in a ScrollView so the lower sections stay reachable on short
        // screens.
        ScrollView raiz = new ScrollView(this);
        raiz.addView(col);
        return raiz;
    }

    private TextView titulo(String texto) {
        TextView t = new TextView(this);
        t.setText(texto);
        t.setTextSize(20);
        t.setPadding(0, 24, 0, 8);
        return t;
    }

    private EditText campo(String pista, String valor) {
        EditText e = new EditText(this);
        e.setHint(pista);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setText(valor);
        return e;
    }

    private Button boton(String texto, View.OnClickListener accion) {
        Button b = new Button(this);
        b.setText(texto);
        b.setOnClickListener(accion);
        return b;
    }

    private Switch interruptor(String texto, boolean encendido,
                               CompoundButton.OnCheckedChangeListener accion) {
        Switch s = new Switch(this);
        s.setText(texto);
        s.setChecked(encendido);
        s.setOnCheckedChangeListener(accion);
        return s;
    }

    private static String hora(int hora, int minuto) {
        // Zero-pads both fields, so 7 and 5 give "07:05"; Locale.US keeps the digits ASCII
        // whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", hora, minuto);
    }

    // ===== Cuenta ==================================================================
    private void guardarCuenta() {
        // Both IDs are trimmed, so "  a2 " is stored as "a2". apply updates the in-memory prefs at
        // once, so the calls to Escucha just below already see the new account.
        prefs.edit()
                .putString("id_alumno", campoAlumno.getText().toString().trim())
                .putString("id_grupo", campoGrupo.getText().toString().trim())
                .apply();
        // Restarting here lets a listener that stopped for lack of an account pick up the new one.
        Escucha.arrancar(this);
        Escucha.pedirSinRestriccion(this);
        Actualizacion.decir(this, "Cuenta guardada.");
    }

    // ===== Racha ===================================================================
    /**
     * Al abrir en un día posterior al guardado, hoy aún no está hecha; si el último día
     * cumplido no fue ayer, la racha ya se rompió y vuelve a 0.
     */
    private void nuevoDia() {
        // w_actualizado is the time of the last streak write; 0 means nothing has been saved yet,
        // and then no rollover happens.
        long guardado = prefs.getLong("w_actualizado", 0);
        long ahora = System.currentTimeMillis();
        // Leaves the prefs alone when the stored day is today, or later if the clock went back.
        if (guardado <= 0 || Avisos.inicioDelDia(guardado) >= Avisos.inicioDelDia(ahora)) return;
        // Clears done-today and stamps today, so this rollover does not run again on a later open
        // the same day.
        SharedPreferences.Editor e = prefs.edit()
                .putBoolean("w_hecha_hoy", false).putLong("w_actualizado", ahora);
        // rachaEnRiesgo reads prefs before e.apply(), so it sees the old values. Example:
        // done=true, stored yesterday, streak 4 keeps 4; done=false, stored yesterday, streak 4
        // resets to 0.
        if (!Avisos.rachaEnRiesgo(prefs)) e.putInt("w_racha", 0);
        e.apply();
        // The home-screen widget and the launcher icon both show streak state, so both are
        // refreshed after the prefs change.
        WidgetRacha.refrescar(this);
        Avisos.actualizarIcono(this);
    }

    /** La lección de hoy: la racha sigue (+1) si el último día cumplido fue ayer; si no, empieza en 1. */
    private void anotarLeccion() {
        long ahora = System.currentTimeMillis();
        // Blocks a second tap only when done-today is set and was stamped today; if the screen
        // stayed open past midnight, the day comparison lets the tap count for the new day.
        if (prefs.getBoolean("w_hecha_hoy", false)
                && Avisos.inicioDelDia(prefs.getLong("w_actualizado", 0)) == Avisos.inicioDelDia(ahora)) {
            Actualizacion.decir(this, "La lección de hoy ya está anotada.");
            return;
        }
        // Traced from the tests: streak 4, last lesson yesterday; opening resets done-today and
        // keeps 4, and a tap gives 5. If the last lesson was two days ago, opening resets the
        // streak to 0 and a tap gives 0+1 = 1.
        int racha = Avisos.rachaEnRiesgo(prefs) ? prefs.getInt("w_racha", 0) + 1 : 1;
        prefs.edit().putInt("w_racha", racha).putBoolean("w_hecha_hoy", true)
                .putLong("w_actualizado", ahora).apply();
        // Removes the pending streak-risk notification, because the lesson is now logged.
        Avisos.quitarRacha(this);
        Avisos.actualizarIcono(this);
        WidgetRacha.refrescar(this);
        mostrarRacha();
    }

    private void mostrarRacha() {
        int racha = prefs.getInt("w_racha", 0);
        // Uses the singular only for exactly 1; 0 and every other count read "días".
        textoRacha.setText("🔥 " + racha + (racha == 1 ? " día" : " días")
                + (prefs.getBoolean("w_hecha_hoy", false) ? " · hoy ya practicaste" : ""));
    }

    // ===== Recordatorio ============================================================
    private void cambiarRecordatorio(boolean activo) {
        // The flag is saved first, so elegirHora and other schedulers later see whether the daily
        // reminder is on.
        prefs.edit().putBoolean("rec_activo", activo).apply();
        if (activo) {
            // Uses the saved time, or 19:00 by default, so turning the switch on without ever
            // picking a time schedules 19:00.
            Recordatorio.programar(this, prefs.getInt("rec_hora", 19), prefs.getInt("rec_min", 0));
        } else {
            Recordatorio.cancelar(this);
        }
    }

    private void elegirHora() {
        // The dialog opens at the saved time in 24-hour mode. Choosing a time always saves it and
        // relabels the button, but reschedules only when the reminder is on; otherwise the new
        // time waits for the switch.
        new TimePickerDialog(this, (TimePicker v, int hora, int minuto) -> {
            prefs.edit().putInt("rec_hora", hora).putInt("rec_min", minuto).apply();
            botonHora.setText(hora(hora, minuto));
            if (prefs.getBoolean("rec_activo", false)) Recordatorio.programar(this, hora, minuto);
        }, prefs.getInt("rec_hora", 19), prefs.getInt("rec_min", 0), true).show();
    }

    // ===== Escucha =================================================================
    private void cambiarEscucha(boolean activa) {
        // The flag is written before the listener is started or stopped, so the service can check
        // it when it runs.
        prefs.edit().putBoolean(Escucha.PREF_ACTIVA, activa).apply();
        if (activa) {
            Escucha.arrancar(this);
        } else {
            Escucha.detener(this);
        }
    }
}
