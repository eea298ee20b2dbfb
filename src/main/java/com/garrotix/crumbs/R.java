package com.garrotix.crumbs;

public final class R {
    public static final class attr {
        public static final int dimension=0x7f010000;
    }
    public static final class drawable {
        public static final int finish=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon32=0x7f020002;
        public static final int marker=0x7f020003;
        public static final int path=0x7f020004;
        public static final int start=0x7f020005;
        public static final int track=0x7f020006;
    }
    public static final class id {
        public static final int button_clear=0x7f060004;
        public static final int button_locate=0x7f060003;
        public static final int chains_chooser=0x7f060001;
        public static final int content_chains=0x7f060000;
        public static final int content_save=0x7f060013;
        public static final int dialog_period=0x7f06000b;
        public static final int dialog_simplify=0x7f060015;
        public static final int mainlayout=0x7f060002;
        public static final int mapview=0x7f060006;
        public static final int overlay_bottomleft=0x7f060009;
        public static final int overlay_bottomright=0x7f06000a;
        public static final int overlay_topleft=0x7f060007;
        public static final int overlay_topright=0x7f060008;
        public static final int period_apply=0x7f060012;
        public static final int period_delay_label=0x7f06000e;
        public static final int period_delay_slider=0x7f06000d;
        public static final int period_delay_text=0x7f06000c;
        public static final int period_distance_label=0x7f060011;
        public static final int period_distance_slider=0x7f060010;
        public static final int period_distance_text=0x7f06000f;
        public static final int save_chooser=0x7f060014;
        public static final int simplify_tolerance=0x7f060016;
        public static final int toggle_record=0x7f060005;
    }
    public static final class layout {
        public static final int chains=0x7f030000;
        public static final int main=0x7f030001;
        public static final int period=0x7f030002;
        public static final int save=0x7f030003;
        public static final int simplify=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class styleable {
        public static final int[] UnitListPreference={
			0x7f010000
        };
        public static final int UnitListPreference_dimension=0;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
