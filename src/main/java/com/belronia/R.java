package com.belronia;

public final class R {
    public static final class array {
        public static final int pref_example_list_titles = 0x7f050000;
        
        public static final int pref_example_list_values = 0x7f050001;
        
        public static final int pref_sync_frequency_titles = 0x7f050002;
        
        public static final int pref_sync_frequency_values = 0x7f050003;
    }

    public static final class attr {
        
    }

    public static final class drawable {
        public final static int ic_launcher = 0x7f020000;
    }

    public static final class string {
    	
        public static final int title_activity_purchase = 0x7f040001;
    	
    	public static final int app_name = 0x7f040000;
    	
		public static final int pref_header_general = 0x7f040002;
		
		public static final int pref_title_social_recommendations = 0x7f040003;
		
		public static final int pref_description_social_recommendations = 0x7f040004;
		
		public static final int pref_title_display_name = 0x7f040005;
		
		public static final int pref_default_display_name = 0x7f040006;		
		
		public static final int pref_title_add_friends_to_messages = 0x7f040007;		
		
		public static final int pref_header_data_sync = 0x7f040008;		
		
		public static final int pref_title_sync_frequency = 0x7f040009;		
		
		public static final int pref_title_system_sync_settings = 0x7f04000a;		
		
		public static final int pref_header_notifications = 0x7f04000b;
		
		public static final int pref_title_new_message_notifications = 0x7f04000c;		
		
		public static final int pref_title_ringtone = 0x7f04000d;		
		
		public static final int pref_ringtone_silent = 0x7f04000e;
		
		public static final int pref_title_vibrate = 0x7f04000f;
    }

    public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;    	
    }

    public static final class xml {
        
        public static final int pref_general = 0x7f030001;
        
        public static final int pref_data_sync = 0x7f030000;
        
        public static final int pref_headers = 0x7f030002;
        
        public static final int pref_notification = 0x7f030003;
    }
}
