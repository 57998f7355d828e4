package com.selnolia;

public final class R {
    public static final class array {
        public static final int mode_names=0x7f080000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black_overlay=0x7f060000;
        public static final int blak_theme_color=0x7f060001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int sl_icon_badge=0x7f020003;
        public static final int sl_icon_loading=0x7f020004;
        public static final int sl_icon_user=0x7f020005;
    }
    public static final class id {
        public static final int achievement_description=0x7f090005;
        public static final int achievement_image=0x7f090002;
        public static final int achievement_name=0x7f090003;
        public static final int achievement_status=0x7f090004;
        public static final int achievements_list=0x7f090001;
        public static final int button1=0x7f09000f;
        public static final int button2=0x7f090010;
        public static final int button_image_profile=0x7f090014;
        public static final int button_page_next=0x7f09000a;
        public static final int button_page_prev=0x7f090008;
        public static final int button_save_profile=0x7f090015;
        public static final int imageView1=0x7f090011;
        public static final int leaderboard_list=0x7f090009;
        public static final int leaderboard_listitem_icon=0x7f09000c;
        public static final int leaderboard_listitem_rank=0x7f09000b;
        public static final int leaderboard_listitem_score=0x7f09000e;
        public static final int leaderboard_listitem_username=0x7f09000d;
        public static final int linearLayout1=0x7f090000;
        public static final int spinnerModes=0x7f090006;
        public static final int spinnerSearchList=0x7f090007;
        public static final int text_email=0x7f090013;
        public static final int text_username=0x7f090012;
        public static final int user_dialog_add=0x7f090017;
        public static final int user_dialog_image=0x7f090016;
        public static final int user_dialog_remove=0x7f090018;
    }
    public static final class layout {
        public static final int achievements=0x7f030000;
        public static final int achievements_listitem=0x7f030001;
        public static final int activity_main_ig=0x7f030002;
        public static final int leaderboard=0x7f030003;
        public static final int leaderboard_listitem=0x7f030004;
        public static final int main=0x7f030005;
        public static final int profile=0x7f030006;
        public static final int user=0x7f030007;
    }
    public static final class raw {
        public static final int amazon_gc_prototype=0x7f040000;
    }
    public static final class string {
        public static final int accept=0x7f070043;
        public static final int accept_challenge=0x7f070042;
        public static final int achieved_1000points=0x7f07006e;
        public static final int achieved_10times=0x7f07006f;
        public static final int achievement_achieved=0x7f07006b;
        public static final int achievement_progress=0x7f07006c;
        public static final int achievement_unachieved=0x7f07006d;
        public static final int achievements=0x7f07006a;
        public static final int achievements_error=0x7f070070;
        public static final int add_1=0x7f070018;
        public static final int add_10=0x7f070019;
        public static final int add_100=0x7f07001a;
        public static final int add_friend=0x7f07002d;
        public static final int anyone=0x7f07003d;
        public static final int app_name=0x7f070000;
        public static final int awesome=0x7f07000d;
        public static final int balance_text=0x7f070046;
        public static final int buy_more=0x7f070047;
        public static final int by_scoreloop_username=0x7f07002f;
        public static final int challenge=0x7f070039;
        public static final int challenge_anyone=0x7f070053;
        public static final int challenge_create_info=0x7f070056;
        public static final int challenge_error=0x7f070045;
        public static final int challenge_error_accept=0x7f070051;
        public static final int challenge_error_already_someone=0x7f07004e;
        public static final int challenge_error_already_you=0x7f07004d;
        public static final int challenge_error_balance=0x7f07004f;
        public static final int challenge_error_paused_game=0x7f070057;
        public static final int challenge_error_reject=0x7f070050;
        public static final int challenge_friend=0x7f070054;
        public static final int challenge_history_completed_at=0x7f070068;
        public static final int challenge_history_contender=0x7f070064;
        public static final int challenge_history_contender_score=0x7f070065;
        public static final int challenge_history_contestant=0x7f070066;
        public static final int challenge_history_contestant_score=0x7f070067;
        public static final int challenge_history_created_at=0x7f070063;
        public static final int challenge_history_stake=0x7f070062;
        public static final int challenge_history_status=0x7f070061;
        public static final int challenge_history_winner=0x7f070069;
        public static final int challenge_lost=0x7f07000c;
        public static final int challenge_status_accepted=0x7f070058;
        public static final int challenge_status_assigned=0x7f07005a;
        public static final int challenge_status_cancelled=0x7f07005c;
        public static final int challenge_status_complete=0x7f07005d;
        public static final int challenge_status_created=0x7f07005e;
        public static final int challenge_status_invalid=0x7f07005f;
        public static final int challenge_status_invited=0x7f070060;
        public static final int challenge_status_open=0x7f070059;
        public static final int challenge_status_rejected=0x7f07005b;
        public static final int challenge_user=0x7f070040;
        public static final int challenge_won=0x7f07000b;
        public static final int challenges=0x7f070038;
        public static final int challenges_history=0x7f07003b;
        public static final int choose_payment=0x7f07004a;
        public static final int decline=0x7f070044;
        public static final int email=0x7f070013;
        public static final int enable_scoreloop=0x7f070002;
        public static final int enter_scoreloop_username=0x7f070030;
        public static final int external_price=0x7f07004c;
        public static final int friends=0x7f07002c;
        public static final int friends_load_error=0x7f07002b;
        public static final int from_address_book=0x7f07002e;
        public static final int game_over=0x7f070016;
        public static final int leaderboard=0x7f070004;
        public static final int leaderboard_error=0x7f07000e;
        public static final int loading=0x7f070011;
        public static final int minus=0x7f070071;
        public static final int new_challenge=0x7f07003c;
        public static final int new_challenge_explanation=0x7f070052;
        public static final int next_page=0x7f070027;
        public static final int no_payment_methods=0x7f070074;
        public static final int open_challenges=0x7f07003a;
        public static final int payment_cancelled=0x7f070078;
        public static final int payment_failed=0x7f070077;
        public static final int payment_load_error=0x7f070073;
        public static final int payment_pending=0x7f070076;
        public static final int payment_provider=0x7f07004b;
        public static final int payment_succeded=0x7f070075;
        public static final int plus=0x7f070072;
        public static final int prev_page=0x7f070026;
        public static final int price_text=0x7f070048;
        public static final int price_text_free=0x7f070049;
        public static final int profile=0x7f070005;
        public static final int profile_error_email_invalid=0x7f07001e;
        public static final int profile_error_username_invalid=0x7f070021;
        public static final int profile_error_username_taken=0x7f07001f;
        public static final int profile_error_username_too_short=0x7f070020;
        public static final int profile_image_select_error=0x7f070022;
        public static final int profile_image_submit_error=0x7f070023;
        public static final int profile_load_error=0x7f07001d;
        public static final int profile_picture=0x7f070014;
        public static final int profile_success=0x7f07001b;
        public static final int profile_success_email_taken=0x7f07001c;
        public static final int remove_local_scores=0x7f070029;
        public static final int resume_game=0x7f070003;
        public static final int save_profile=0x7f070015;
        public static final int score_stored_locally=0x7f070009;
        public static final int score_submit_error=0x7f07000f;
        public static final int score_submitted=0x7f070008;
        public static final int score_submitted_challenge=0x7f07000a;
        public static final int scoreloop=0x7f070006;
        public static final int select_mode=0x7f070024;
        public static final int show_local_scores=0x7f070025;
        public static final int show_me=0x7f07002a;
        public static final int start_challenge=0x7f070055;
        public static final int start_game=0x7f070001;
        public static final int submitting_your_score=0x7f070007;
        public static final int sync_local=0x7f070028;
        public static final int too_bad=0x7f070010;
        public static final int user_add_error=0x7f070031;
        public static final int user_add_friend=0x7f07003e;
        public static final int user_add_not_found=0x7f070035;
        public static final int user_added=0x7f070032;
        public static final int user_address_book_error=0x7f070036;
        public static final int user_address_book_nobody=0x7f070037;
        public static final int user_load_error=0x7f070041;
        public static final int user_remove_error=0x7f070033;
        public static final int user_remove_friend=0x7f07003f;
        public static final int user_removed=0x7f070034;
        public static final int username=0x7f070012;
        public static final int your_score=0x7f070017;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050002;
        public static final int AppTheme=0x7f050003;
        public static final int ButtonBar=0x7f050005;
        public static final int ButtonBarButton=0x7f050004;
        public static final int FullscreenTheme=0x7f050006;
        public static final int FullscreenThemeBlack=0x7f050007;
        public static final int GCAlert=0x7f050001;
        public static final int GCOverlay=0x7f050000;
    }
}
