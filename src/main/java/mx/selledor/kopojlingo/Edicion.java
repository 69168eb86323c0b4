package mx.selledor.kopojlingo;

/**
 * Selector de EDICIÓN: true para la build de Play Store, false para el APK propio.
 */
final class Edicion {

    private Edicion() {}

    /**
     * A compile-time constant: false selects the self-distributed APK.
     */
    static final boolean PLAY = false;
}
