package com.obmemex.scanbeacon;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int gray = 0x7f05005c;
        public static int white = 0x7f0502e6;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f07008c;
        public static int rightarrow = 0x7f0700dc;
        public static int roundcorner = 0x7f0700dd;
        public static int slider = 0x7f0700de;
        public static int sliderbg = 0x7f0700df;
        public static int sliderlock = 0x7f0700e0;
        public static int sos = 0x7f0700e1;
        public static int sosbg = 0x7f0700e2;
        public static int sospressed = 0x7f0700e3;
    }

    public static final class id {
        private id() {}

        public static int constraintLayout = 0x7f08007c;
        public static int imageView = 0x7f0800db;
        public static int imageViewSlider = 0x7f0800dc;
        public static int sosButton = 0x7f080193;
        public static int textView = 0x7f0801c1;
        public static int textViewDriverId = 0x7f0801c2;
        public static int textViewTip = 0x7f0801c3;
        public static int tipLayout = 0x7f0801ce;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Scanbeacon = 0x7f100072;
        public static int Theme_Scanbeacon = 0x7f100269;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
