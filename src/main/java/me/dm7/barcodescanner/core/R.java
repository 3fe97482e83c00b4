package me.dm7.barcodescanner.core;

public final class R {
    public R() {
    }

    public static final class id {
        public static final int camera_preview = 2131493430;
        public static final int view_finder_view = 2131493431;

        public id() {
        }
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130903144;

        public layout() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_width;
        public static final int viewfinder_border_length;

        // assigned at class initialisation, so these are not compile-time constants
        static {
            viewfinder_border_width = 2131296257;
            viewfinder_border_length = 2131296258;
        }

        public integer() {
        }
    }

    public static final class color {
        public static final int viewfinder_mask;
        public static final int viewfinder_laser;
        public static final int viewfinder_border;

        // assigned at class initialisation, so these are not compile-time constants
        static {
            viewfinder_mask = 2131099672;
            viewfinder_laser = 2131099673;
            viewfinder_border = 2131099674;
        }

        public color() {
        }
    }
}
