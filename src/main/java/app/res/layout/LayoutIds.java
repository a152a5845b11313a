/*
 * Holds int constants, one per named layout entry, for other code to use wherever a layout is
 * identified by number. Every value is distinct, and the values rise strictly from top to bottom
 * in runs of consecutive numbers separated by gaps. The class has no methods and no state beyond
 * these constants, so nothing depends on call order.
 */
package app.res.layout;

/**
 * Each field is a static final int with a constant initializer, so the Java compiler copies its
 * value into every class that reads it. After a number here changes, classes that use it must be
 * recompiled, or they keep the old value.
 */
public final class LayoutIds
{
    /**
     * This run climbs by exactly one per line, from 2131558410 here to 2131558437 at abc_tooltip,
     * twenty-eight values in all. Inserting a name in the middle means either reusing a number or
     * shifting every later one.
     */
    public static final int abc_action_bar_title_item = 2131558410;
    public static final int abc_action_bar_up_container = 2131558411;
    public static final int abc_action_menu_item_layout = 2131558412;
    public static final int abc_action_menu_layout = 2131558413;
    public static final int abc_action_mode_bar = 2131558414;
    public static final int abc_action_mode_close_item_material = 2131558415;
    public static final int abc_activity_chooser_view = 2131558416;
    public static final int abc_activity_chooser_view_list_item = 2131558417;
    public static final int abc_alert_dialog_button_bar_material = 2131558418;
    public static final int abc_alert_dialog_material = 2131558419;
    public static final int abc_alert_dialog_title_material = 2131558420;
    public static final int abc_cascading_menu_item_layout = 2131558421;
    public static final int abc_dialog_title_material = 2131558422;
    public static final int abc_expanded_menu_layout = 2131558423;
    public static final int abc_list_menu_item_checkbox = 2131558424;
    public static final int abc_list_menu_item_icon = 2131558425;
    public static final int abc_list_menu_item_layout = 2131558426;
    public static final int abc_list_menu_item_radio = 2131558427;
    public static final int abc_popup_menu_header_item_layout = 2131558428;
    public static final int abc_popup_menu_item_layout = 2131558429;
    public static final int abc_screen_content_include = 2131558430;
    public static final int abc_screen_simple = 2131558431;
    public static final int abc_screen_simple_overlay_action_mode = 2131558432;
    public static final int abc_screen_toolbar = 2131558433;
    public static final int abc_search_dropdown_item_icons_2line = 2131558434;
    public static final int abc_search_view = 2131558435;
    public static final int abc_select_dialog_material = 2131558436;
    public static final int abc_tooltip = 2131558437;
    /**
     * The sequence jumps here from 2131558437 to 2131558500, and the next field skips 2131558501,
     * so not every number in the covered range belongs to a field of this class.
     */
    public static final int custom_dialog = 2131558500;
    /**
     * From here to design_text_input_start_icon the values run without gaps, from 2131558502 to
     * 2131558516.
     */
    public static final int design_bottom_navigation_item = 2131558502;
    public static final int design_bottom_sheet_dialog = 2131558503;
    public static final int design_layout_snackbar = 2131558504;
    public static final int design_layout_snackbar_include = 2131558505;
    public static final int design_layout_tab_icon = 2131558506;
    public static final int design_layout_tab_text = 2131558507;
    public static final int design_menu_item_action_area = 2131558508;
    public static final int design_navigation_item = 2131558509;
    public static final int design_navigation_item_header = 2131558510;
    public static final int design_navigation_item_separator = 2131558511;
    public static final int design_navigation_item_subheader = 2131558512;
    public static final int design_navigation_menu = 2131558513;
    public static final int design_navigation_menu_item = 2131558514;
    public static final int design_text_input_end_icon = 2131558515;
    public static final int design_text_input_start_icon = 2131558516;
    /**
     * Another jump, from 2131558516 to 2131558624. The following twenty-eight fields step by one
     * up to 2131558651 at mtrl_picker_text_input_date_range.
     */
    public static final int mtrl_alert_dialog = 2131558624;
    public static final int mtrl_alert_dialog_actions = 2131558625;
    public static final int mtrl_alert_dialog_title = 2131558626;
    public static final int mtrl_alert_select_dialog_item = 2131558627;
    public static final int mtrl_alert_select_dialog_multichoice = 2131558628;
    public static final int mtrl_alert_select_dialog_singlechoice = 2131558629;
    public static final int mtrl_calendar_day = 2131558630;
    public static final int mtrl_calendar_day_of_week = 2131558631;
    public static final int mtrl_calendar_days_of_week = 2131558632;
    public static final int mtrl_calendar_horizontal = 2131558633;
    public static final int mtrl_calendar_month = 2131558634;
    public static final int mtrl_calendar_month_labeled = 2131558635;
    public static final int mtrl_calendar_month_navigation = 2131558636;
    public static final int mtrl_calendar_months = 2131558637;
    public static final int mtrl_calendar_vertical = 2131558638;
    public static final int mtrl_calendar_year = 2131558639;
    public static final int mtrl_layout_snackbar = 2131558640;
    public static final int mtrl_layout_snackbar_include = 2131558641;
    public static final int mtrl_picker_actions = 2131558642;
    public static final int mtrl_picker_dialog = 2131558643;
    public static final int mtrl_picker_fullscreen = 2131558644;
    public static final int mtrl_picker_header_dialog = 2131558645;
    public static final int mtrl_picker_header_fullscreen = 2131558646;
    public static final int mtrl_picker_header_selection_text = 2131558647;
    public static final int mtrl_picker_header_title_text = 2131558648;
    public static final int mtrl_picker_header_toggle = 2131558649;
    public static final int mtrl_picker_text_input_date = 2131558650;
    public static final int mtrl_picker_text_input_date_range = 2131558651;
    /**
     * The notification values come in pairs with holes between them: 2131558653 and 2131558654,
     * then 2131558661 and 2131558662, then 2131558666 and 2131558667.
     */
    public static final int notification_action = 2131558653;
    public static final int notification_action_tombstone = 2131558654;
    public static final int notification_template_custom_big = 2131558661;
    public static final int notification_template_icon_group = 2131558662;
    public static final int notification_template_part_chronometer = 2131558666;
    public static final int notification_template_part_time = 2131558667;
    /**
     * Because no two fields share a value, any of them can serve as a case label in a single
     * switch statement without a duplicate-label compile error.
     */
    public static final int select_dialog_item_material = 2131558673;
    public static final int select_dialog_multichoice_material = 2131558674;
    public static final int select_dialog_singlechoice_material = 2131558675;
    /**
     * This value, 2131558680, stands alone between 2131558675 above and 2131558682 below.
     */
    public static final int support_simple_spinner_dropdown_item = 2131558680;
    /**
     * The last run has twelve fields and rises by one from 2131558682 here to 2131558693 at
     * text_view_without_line_height, the largest value in the class.
     */
    public static final int test_action_chip = 2131558682;
    public static final int test_design_checkbox = 2131558683;
    public static final int test_reflow_chipgroup = 2131558684;
    public static final int test_toolbar = 2131558685;
    public static final int test_toolbar_custom_background = 2131558686;
    public static final int test_toolbar_elevation = 2131558687;
    public static final int test_toolbar_surface = 2131558688;
    public static final int text_view_with_line_height_from_appearance = 2131558689;
    public static final int text_view_with_line_height_from_layout = 2131558690;
    public static final int text_view_with_line_height_from_style = 2131558691;
    public static final int text_view_with_theme_line_height = 2131558692;
    /**
     * This is the final and highest entry, so a new field appended below with a larger number
     * keeps the ascending order that the rest of the list follows.
     */
    public static final int text_view_without_line_height = 2131558693;
}
