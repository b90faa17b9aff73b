package com.evmevia.airlink_tv;

public final class R {
    public static final class array {
        public static final int bundled_in_assets=0x7f040004;
        public static final int bundled_in_lib=0x7f040003;
        public static final int bundled_libs=0x7f040001;
        public static final int qt_libs=0x7f040002;
        public static final int qt_sources=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon2=0x7f020001;
    }
    public static final class id {
        public static final int progress=0x7f060000;
        public static final int textView1=0x7f060001;
    }
    public static final class layout {
        public static final int progress=0x7f030000;
        public static final int splash=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_quit=0x7f050010;
        public static final int app_tip=0x7f05000f;
        public static final int errorStr=0x7f050005;
        public static final int fatal_error_msg=0x7f050003;
        public static final int ministro_needed_msg=0x7f050002;
        public static final int ministro_not_found_msg=0x7f050001;
        public static final int szcancel=0x7f05000e;
        public static final int szdl=0x7f05000d;
        public static final int szdling=0x7f050009;
        public static final int szlater=0x7f050008;
        public static final int sznewestver=0x7f05000c;
        public static final int szok=0x7f050007;
        public static final int szsoftupdate=0x7f05000b;
        public static final int szupdate=0x7f05000a;
        public static final int sztip=0x7f050006;
        public static final int updateMsg=0x7f050004;
    }
}
