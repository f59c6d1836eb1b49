package android.support.transition;

public final class R {
    
    public static final class id {
        
        public static final int action_container = 2131361810;
        public static final int action_divider = 2131361812;
        public static final int action_image = 2131361813;
        public static final int action_text = 2131361820;
        public static final int actions = 2131361821;
        public static final int async = 2131361839;
        public static final int blocking = 2131361850;
        public static final int chronometer = 2131361896;
        public static final int forever = 2131361978;
        public static final int ghost_view = 2131361983;
        public static final int icon = 2131362008;
        public static final int icon_group = 2131362009;
        public static final int info = 2131362020;
        public static final int italic = 2131362025;
        public static final int line1 = 2131362037;
        public static final int line3 = 2131362038;
        public static final int normal = 2131362081;
        public static final int notification_background = 2131362083;
        public static final int notification_main_column = 2131362084;
        public static final int notification_main_column_container = 2131362085;
        public static final int parent_matrix = 2131362105;
        public static final int right_icon = 2131362147;
        public static final int right_side = 2131362148;
        public static final int save_image_matrix = 2131362153;
        public static final int save_non_transition_alpha = 2131362154;
        public static final int save_scale_type = 2131362155;
        public static final int tag_transition_group = 2131362215;
        public static final int text = 2131362218;
        public static final int text2 = 2131362219;
        public static final int time = 2131362247;
        public static final int title = 2131362249;
        public static final int transition_current_scene = 2131362260;
        public static final int transition_layout_save = 2131362261;
        public static final int transition_position = 2131362262;
        public static final int transition_scene_layoutid_cache = 2131362263;
        public static final int transition_transform = 2131362264;
    }
}
