package com.zenletra.ime;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034176;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand_mark = 2131165292;

    public static int ic_launcher = 2131165299;

    public static int ic_launcher_background = 2131165300;

    public static int ic_launcher_foreground = 2131165301;

    public static int ic_launcher_keyboard_body = 2131165302;

    public static int ic_launcher_keyboard_keys = 2131165303;

    public static int ic_launcher_monochrome = 2131165304;

    public static int ic_update_notification = 2131165305;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_description = 2131558427;

    public static int app_name = 2131558429;

    public static int dictation_style_bloom = 2131558459;

    public static int dictation_style_magnet = 2131558460;

    public static int dictation_style_scrub = 2131558461;

    public static int dictation_style_title = 2131558462;

    public static int dictation_style_waveform = 2131558463;

    public static int ime_ai_chat = 2131558465;

    public static int ime_ai_reply = 2131558466;

    public static int ime_clipboard = 2131558467;

    public static int ime_composition = 2131558468;

    public static int ime_confirm = 2131558469;

    public static int ime_dictation_cancel_start = 2131558470;

    public static int ime_dictation_collapse = 2131558471;

    public static int ime_dictation_expand = 2131558472;

    public static int ime_dictation_failed = 2131558473;

    public static int ime_dictation_finishing = 2131558474;

    public static int ime_dictation_idle = 2131558475;

    public static int ime_dictation_listening = 2131558476;

    public static int ime_dictation_newline = 2131558477;

    public static int ime_dictation_preparing = 2131558478;

    public static int ime_dictation_retry = 2131558479;

    public static int ime_dictation_start = 2131558480;

    public static int ime_dictation_stop = 2131558481;

    public static int ime_dictation_transcript = 2131558482;

    public static int ime_emoji = 2131558483;

    public static int ime_fn_alt = 2131558484;

    public static int ime_fn_alt_desc = 2131558485;

    public static int ime_fn_backspace = 2131558486;

    public static int ime_fn_backspace_desc = 2131558487;

    public static int ime_fn_close = 2131558488;

    public static int ime_fn_closed = 2131558489;

    public static int ime_fn_cmd = 2131558490;

    public static int ime_fn_cmd_desc = 2131558491;

    public static int ime_fn_controls = 2131558492;

    public static int ime_fn_controls_desc = 2131558493;

    public static int ime_fn_copy = 2131558494;

    public static int ime_fn_copy_desc = 2131558495;

    public static int ime_fn_ctrl = 2131558496;

    public static int ime_fn_ctrl_desc = 2131558497;

    public static int ime_fn_cut = 2131558498;

    public static int ime_fn_cut_desc = 2131558499;

    public static int ime_fn_down = 2131558500;

    public static int ime_fn_down_desc = 2131558501;

    public static int ime_fn_end = 2131558502;

    public static int ime_fn_end_desc = 2131558503;

    public static int ime_fn_enter = 2131558504;

    public static int ime_fn_enter_desc = 2131558505;

    public static int ime_fn_esc = 2131558506;

    public static int ime_fn_esc_desc = 2131558507;

    public static int ime_fn_forward_delete = 2131558508;

    public static int ime_fn_forward_delete_desc = 2131558509;

    public static int ime_fn_home = 2131558510;

    public static int ime_fn_home_desc = 2131558511;

    public static int ime_fn_latched = 2131558512;

    public static int ime_fn_left = 2131558513;

    public static int ime_fn_left_desc = 2131558514;

    public static int ime_fn_letters = 2131558515;

    public static int ime_fn_letters_desc = 2131558516;

    public static int ime_fn_open = 2131558517;

    public static int ime_fn_opened = 2131558518;

    public static int ime_fn_opt = 2131558519;

    public static int ime_fn_opt_desc = 2131558520;

    public static int ime_fn_page_down = 2131558521;

    public static int ime_fn_page_down_desc = 2131558522;

    public static int ime_fn_page_up = 2131558523;

    public static int ime_fn_page_up_desc = 2131558524;

    public static int ime_fn_paste = 2131558525;

    public static int ime_fn_paste_desc = 2131558526;

    public static int ime_fn_redo = 2131558527;

    public static int ime_fn_redo_desc = 2131558528;

    public static int ime_fn_right = 2131558529;

    public static int ime_fn_right_desc = 2131558530;

    public static int ime_fn_select_all = 2131558531;

    public static int ime_fn_select_all_desc = 2131558532;

    public static int ime_fn_shift = 2131558533;

    public static int ime_fn_shift_desc = 2131558534;

    public static int ime_fn_tab = 2131558535;

    public static int ime_fn_tab_desc = 2131558536;

    public static int ime_fn_undo = 2131558537;

    public static int ime_fn_undo_desc = 2131558538;

    public static int ime_fn_up = 2131558539;

    public static int ime_fn_up_desc = 2131558540;

    public static int ime_fn_win = 2131558541;

    public static int ime_fn_win_desc = 2131558542;

    public static int ime_keyboard_options = 2131558543;

    public static int ime_layout = 2131558544;

    public static int ime_listening_start = 2131558545;

    public static int ime_listening_stop = 2131558546;

    public static int ime_mode_english = 2131558547;

    public static int ime_mode_english_description = 2131558548;

    public static int ime_mode_pinyin = 2131558549;

    public static int ime_mode_pinyin_description = 2131558550;

    public static int ime_mode_voice = 2131558551;

    public static int ime_mode_voice_description = 2131558552;

    public static int ime_polish_show_draft = 2131558553;

    public static int ime_polish_show_keys = 2131558554;

    public static int ime_reply_clipboard_empty = 2131558555;

    public static int ime_reply_clipboard_sensitive = 2131558556;

    public static int ime_reply_import_image = 2131558557;

    public static int ime_reply_import_image_desc = 2131558558;

    public static int ime_reply_paste = 2131558559;

    public static int ime_reply_source_empty = 2131558560;

    public static int ime_reply_source_required = 2131558561;

    public static int ime_reset = 2131558562;

    public static int ime_settings = 2131558563;

    public static int ime_space = 2131558564;

    public static int ime_symbols = 2131558565;

    public static int ime_theme_dark = 2131558566;

    public static int ime_theme_light = 2131558567;

    public static int ime_voice = 2131558568;

    public static int subtype_en = 2131558638;

    public static int subtype_zh = 2131558639;

    private string() {}
  }

  public static final class style {
    public static int Theme_AixKey = 2131624185;

    private style() {}
  }

  public static final class xml {
    public static int accessibility = 2131755008;

    public static int ime = 2131755009;

    public static int update_file_paths = 2131755010;

    private xml() {}
  }
}
