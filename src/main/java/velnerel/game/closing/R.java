package velnerel.game.closing;

// generated class
public final class R {

    private R() {}

    public static final class attr {
        private attr() {}

        public static final int metaButtonBarButtonStyle = 0x7F04001D;

        public static final int metaButtonBarStyle = 0x7F04001E;
    }

    public static final class color {
        private color() {}

        public static final int black_overlay = 0x7F060002;
    }

    public static final class drawable {
        private drawable() {}

        public static final int box = 0x7F080003;

        public static final int box_pressed = 0x7F080004;

        public static final int btnbox = 0x7F080005;

        public static final int cloud_download = 0x7F080006;

        public static final int cloud_upload = 0x7F080007;

        public static final int icon_card_sam;

        public static final int icon_mahjong;

        public static final int icon_mc;

        public static final int icon_puzzle;

        public static final int icon_reversi;

        public static final int icon_speed;

        public static final int icon_spot;

        public static final int icon_taxi2;

        public static final int icon_td;

        public static final int icon_tkg;

        public static final int icon_wcc;

        public static final int icon_zombie = 0x7F080028;

        static {
            icon_card_sam = 0x7F08001D;
            icon_mahjong = 0x7F08001E;
            icon_mc = 0x7F08001F;
            icon_puzzle = 0x7F080020;
            icon_reversi = 0x7F080021;
            icon_speed = 0x7F080022;
            icon_spot = 0x7F080023;
            icon_taxi2 = 0x7F080024;
            icon_td = 0x7F080025;
            icon_tkg = 0x7F080026;
            icon_wcc = 0x7F080027;
        }
    }

    public static final class id {
        private id() {}

        public static final int Cancel = 0x7F090000;

        public static final int OK;

        public static final int app1;

        public static final int app2 = 0x7F09002D;

        public static final int app3 = 0x7F09002E;

        public static final int app4 = 0x7F09002F;

        public static final int app5 = 0x7F090030;

        public static final int app6 = 0x7F090031;

        public static final int app7 = 0x7F090032;

        public static final int app8 = 0x7F090033;

        public static final int app9;

        public static final int body;

        public static final int fullscreen_content_controls = 0x7F09004F;

        static {
            OK = 0x7F090001;
            app1 = 0x7F09002C;
            app9 = 0x7F090034;
            body = 0x7F090038;
        }
    }

    public static final class layout {
        private layout() {}

        public static final int ms_quit_dialog;

        static {
            ms_quit_dialog = 0x7F0B0005;
        }
    }

    public static final class string {
        private string() {}

        public static final int InAppResult0;

        public static final int InAppResult1 = 0x7F0D0001;

        public static final int InAppResult2 = 0x7F0D0002;

        public static final int InAppResult3 = 0x7F0D0003;

        public static final int InAppResult4 = 0x7F0D0004;

        public static final int Quit;

        public static final int Review;

        public static final int Update;

        public static final int UpdateForce;

        public static final int Update_Later;

        public static final int Update_Now;

        public static final int mcl_Quit;

        public static final int mcl_Resume;

        static {
            InAppResult0 = 0x7F0D0000;
            Quit = 0x7F0D0005;
            Review = 0x7F0D0006;
            Update = 0x7F0D0007;
            UpdateForce = 0x7F0D0008;
            Update_Later = 0x7F0D0009;
            Update_Now = 0x7F0D000A;
            mcl_Quit = 0x7F0D007F;
            mcl_Resume = 0x7F0D0080;
        }
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7F0E0000;

        public static final int AppTheme = 0x7F0E0001;

        public static final int ButtonBar = 0x7F0E0002;

        public static final int ButtonBarButton = 0x7F0E0003;

        public static final int FullscreenActionBarStyle = 0x7F0E0004;

        public static final int FullscreenTheme = 0x7F0E0005;

        public static final int QuitTheme = 0x7F0E0006;

        public static final int TransparentDialog;

        static {
            TransparentDialog = 0x7F0E0013;
        }
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ButtonBarContainerTheme = { 0x7F04001D, 0x7F04001E };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
    }
}
