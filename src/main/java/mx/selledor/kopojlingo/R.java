package mx.selledor.kopojlingo;

public final class R {
    public static final class color {
        public static final int dorado=0x7f010000;
        public static final int jade=0x7f010001;
        public static final int jade_tinta=0x7f010002;
        public static final int papel=0x7f010003;
    }
    public static final class drawable {
        public static final int balam_widget=0x7f020000;
        public static final int ic_fondo=0x7f020001;
        public static final int ic_fondo_enojado=0x7f020002;
        public static final int ic_frente=0x7f020003;
        public static final int widget_boton=0x7f020004;
        public static final int widget_fondo=0x7f020005;
    }
    public static final class id {
        public static final int n_balam=0x7f030000;
        public static final int n_crono=0x7f030001;
        public static final int n_texto=0x7f030002;
        public static final int w_cuerpo=0x7f030003;
        public static final int w_mensaje=0x7f030004;
        public static final int w_racha_num=0x7f030005;
    }
    public static final class layout {
        public static final int notif_racha=0x7f040000;
        public static final int widget_racha=0x7f040001;
    }
    public static final class mipmap {
        public static final int bajlam_enojado_fg=0x7f050000;
        public static final int bajlam_fg=0x7f050001;
        public static final int ic_enojado=0x7f050002;
        public static final int ic_launcher=0x7f050003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int app_name_alerta=0x7f060001;
        public static final int widget_desc=0x7f060002;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int red=0x7f080000;
        public static final int widget_racha_info=0x7f080001;
    }
}
