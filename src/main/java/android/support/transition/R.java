package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131361806;
        public static final int action_divider = 2131361808;
        public static final int action_image = 2131361809;
        public static final int action_text = 2131361815;
        public static final int actions = 2131361816;
        public static final int async = 2131361826;
        public static final int blocking = 2131361830;
        public static final int chronometer = 2131361843;
        public static final int forever = 2131361883;
        public static final int ghost_view = 2131361884;
        public static final int icon = 2131361891;
        public static final int icon_group = 2131361892;
        public static final int info = 2131361897;
        public static final int italic = 2131361899;
        public static final int line1 = 2131361904;
        public static final int line3 = 2131361905;
        public static final int normal = 2131361920;
        public static final int notification_background = 2131361921;
        public static final int notification_main_column = 2131361922;
        public static final int notification_main_column_container = 2131361923;
        public static final int parent_matrix = 2131361930;
        public static final int right_icon = 2131361945;
        public static final int right_side = 2131361946;
        public static final int save_image_matrix = 2131361947;
        public static final int save_non_transition_alpha = 2131361948;
        public static final int save_scale_type = 2131361949;
        public static final int tag_transition_group = 2131361990;
        public static final int text = 2131361991;
        public static final int text2 = 2131361992;
        public static final int time = 2131361998;
        public static final int title = 2131361999;
        public static final int transition_current_scene = 2131362007;
        public static final int transition_layout_save = 2131362008;
        public static final int transition_position = 2131362009;
        public static final int transition_scene_layoutid_cache = 2131362010;
        public static final int transition_transform = 2131362011;
    }
}
