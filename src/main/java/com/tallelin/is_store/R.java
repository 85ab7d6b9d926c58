package com.tallelin.is_store;

public final class R {
    public static final class anim {
        public static final int slide_left_in=0x7f040000;
        public static final int slide_left_out=0x7f040001;
        public static final int slide_right_in=0x7f040002;
        public static final int slide_right_out=0x7f040003;
    }
    public static final class array {
        public static final int image=0x7f060000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050000;
        public static final int blue_dialog=0x7f050004;
        public static final int grey=0x7f050003;
        public static final int transparent=0x7f050001;
        public static final int white=0x7f050002;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int bookmark=0x7f020001;
        public static final int border=0x7f020002;
        public static final int btn_browse=0x7f020003;
        public static final int btn_delete=0x7f020004;
        public static final int btn_download=0x7f020005;
        public static final int btn_login=0x7f020006;
        public static final int button_menu=0x7f020007;
        public static final int div=0x7f020008;
        public static final int favorite=0x7f020009;
        public static final int i=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int icon_new=0x7f02000d;
        public static final int index=0x7f02000e;
        public static final int key=0x7f02000f;
        public static final int lock=0x7f020010;
        public static final int login=0x7f020011;
        public static final int login_bkg=0x7f020012;
        public static final int login_open=0x7f020013;
        public static final int menu_background=0x7f020014;
        public static final int message=0x7f020015;
        public static final int note=0x7f020016;
        public static final int note_button=0x7f020017;
        public static final int placeholder_blank=0x7f020018;
        public static final int placeholder_blank_land=0x7f020019;
        public static final int placeholder_cover=0x7f02001a;
        public static final int rettangolo=0x7f02001b;
        public static final int rettangolo_old=0x7f02001c;
        public static final int row=0x7f02001d;
        public static final int row_port=0x7f02001e;
        public static final int search=0x7f02001f;
        public static final int shelf_land=0x7f020020;
        public static final int shelf_port=0x7f020021;
        public static final int slide=0x7f020022;
        public static final int splash=0x7f020023;
        public static final int splash_port=0x7f020024;
        public static final int thumb_shadow=0x7f020025;
        public static final int wait=0x7f020026;
    }
    public static final class id {
        public static final int ButtonBackMain=0x7f0a002b;
        public static final int ButtonBookmark=0x7f0a0032;
        public static final int ButtonFavorite=0x7f0a0030;
        public static final int ButtonIndex=0x7f0a002e;
        public static final int ButtonMessage=0x7f0a0034;
        public static final int add_bookmark=0x7f0a0002;
        public static final int add_favorite=0x7f0a0008;
        public static final int bookmark_content_page=0x7f0a0006;
        public static final int bookmark_list=0x7f0a0001;
        public static final int bookmark_text=0x7f0a0035;
        public static final int bookmark_thumb_page=0x7f0a0004;
        public static final int bookmark_title_page=0x7f0a0005;
        public static final int butt_open_menu=0x7f0a0015;
        public static final int button1=0x7f0a0041;
        public static final int button2=0x7f0a0042;
        public static final int button3=0x7f0a0043;
        public static final int button4=0x7f0a0044;
        public static final int button_info=0x7f0a0029;
        public static final int button_login=0x7f0a002a;
        public static final int catalog_title=0x7f0a002d;
        public static final int close_bookmark=0x7f0a0003;
        public static final int close_favorite=0x7f0a0009;
        public static final int close_mail=0x7f0a0021;
        public static final int close_search=0x7f0a0049;
        public static final int content=0x7f0a0010;
        public static final int customdialog=0x7f0a0000;
        public static final int div1=0x7f0a002c;
        public static final int div2=0x7f0a0033;
        public static final int div3=0x7f0a0031;
        public static final int div4=0x7f0a002f;
        public static final int editText1=0x7f0a0018;
        public static final int editText2=0x7f0a0019;
        public static final int favorite_list=0x7f0a0007;
        public static final int favorite_thumb_page=0x7f0a000a;
        public static final int favorite_title_page=0x7f0a000b;
        public static final int gallery1=0x7f0a0011;
        public static final int handle=0x7f0a000f;
        public static final int id_bookmark=0x7f0a0017;
        public static final int keybutton=0x7f0a0026;
        public static final int layout_root=0x7f0a004d;
        public static final int line_bottom=0x7f0a000d;
        public static final int line_top=0x7f0a0014;
        public static final int listCatalog=0x7f0a0028;
        public static final int listLayout=0x7f0a0027;
        public static final int linearLayout1=0x7f0a003e;
        public static final int linearLayout2=0x7f0a0040;
        public static final int loginMenuItem=0x7f0a0052;
        public static final int lock=0x7f0a0046;
        public static final int login_cancel=0x7f0a001e;
        public static final int login_login=0x7f0a001f;
        public static final int login_password=0x7f0a001d;
        public static final int login_title=0x7f0a001b;
        public static final int login_username=0x7f0a001c;
        public static final int logo=0x7f0a0025;
        public static final int main_root=0x7f0a0023;
        public static final int menu_bar=0x7f0a0012;
        public static final int menu_bar_bottom=0x7f0a000e;
        public static final int new_label=0x7f0a003d;
        public static final int pager=0x7f0a000c;
        public static final int photo_mail=0x7f0a0020;
        public static final int pin_cancel=0x7f0a003a;
        public static final int pin_check=0x7f0a003b;
        public static final int pin_password=0x7f0a0039;
        public static final int pin_title=0x7f0a0038;
        public static final int progressBar1=0x7f0a0045;
        public static final int save_bookmark=0x7f0a0036;
        public static final int search=0x7f0a0047;
        public static final int search_list=0x7f0a0048;
        public static final int send_mail=0x7f0a0022;
        public static final int splashscreen=0x7f0a004c;
        public static final int textView1=0x7f0a003f;
        public static final int text_bookmark=0x7f0a0016;
        public static final int thumb_page=0x7f0a004a;
        public static final int title_page=0x7f0a004b;
        public static final int toolbar=0x7f0a0024;
        public static final int webImageView1=0x7f0a003c;
        public static final int webView1=0x7f0a004e;
        public static final int web_view=0x7f0a0050;
        public static final int wgallery_img=0x7f0a0051;
        public static final int wrapper_login=0x7f0a001a;
        public static final int wrapper_menu=0x7f0a0013;
        public static final int wrapper_pin=0x7f0a0037;
        public static final int wrapper_webview=0x7f0a004f;
    }
    public static final class layout {
        public static final int bookmark_layout=0x7f030000;
        public static final int bookmark_layout_small=0x7f030001;
        public static final int bookmark_style=0x7f030002;
        public static final int favorite_layout=0x7f030003;
        public static final int favorite_layout_small=0x7f030004;
        public static final int favorite_style=0x7f030005;
        public static final int fragment_pager=0x7f030006;
        public static final int list_bookmarks_layout=0x7f030007;
        public static final int login=0x7f030008;
        public static final int login_dialog=0x7f030009;
        public static final int mail_layout=0x7f03000a;
        public static final int mail_layout_small=0x7f03000b;
        public static final int main=0x7f03000c;
        public static final int main_nologin=0x7f03000d;
        public static final int menu_bar_big=0x7f03000e;
        public static final int menu_bar_small=0x7f03000f;
        public static final int note_layout=0x7f030010;
        public static final int note_layout_small=0x7f030011;
        public static final int pin_dialog=0x7f030012;
        public static final int rowlayout=0x7f030013;
        public static final int rowlayout_port=0x7f030014;
        public static final int rowlayout_port_small=0x7f030015;
        public static final int rowlayout_small=0x7f030016;
        public static final int search_layout=0x7f030017;
        public static final int search_style=0x7f030018;
        public static final int splash=0x7f030019;
        public static final int webview=0x7f03001a;
        public static final int webviewoverlay=0x7f03001b;
        public static final int wgallery_layout=0x7f03001c;
    }
    public static final class menu {
        public static final int main_menu=0x7f090000;
    }
    public static final class string {
        public static final int add_bookmark=0x7f070019;
        public static final int add_favorite=0x7f070018;
        public static final int alert_deleting=0x7f070011;
        public static final int alert_login_message=0x7f070027;
        public static final int alert_login_title=0x7f070026;
        public static final int alert_network_error_message=0x7f070010;
        public static final int alert_network_error_title=0x7f07000f;
        public static final int alert_pin_message=0x7f070028;
        public static final int alert_wait=0x7f070012;
        public static final int api=0x7f070002;
        public static final int app_name=0x7f070000;
        public static final int appId=0x7f07000a;
        public static final int back=0x7f070013;
        public static final int baseurl=0x7f070003;
        public static final int baseurl_secure=0x7f070004;
        public static final int bookmark=0x7f070015;
        public static final int bookmark_text=0x7f070021;
        public static final int browse=0x7f070024;
        public static final int cancel=0x7f07002c;
        public static final int catalogs_url=0x7f070008;
        public static final int close=0x7f07001a;
        public static final int complete=0x7f070020;
        public static final int delete=0x7f070023;
        public static final int device=0x7f070001;
        public static final int download=0x7f070022;
        public static final int favorite=0x7f070016;
        public static final int getcatalogslistloggeduser=0x7f070005;
        public static final int index=0x7f070014;
        public static final int is_preview=0x7f070007;
        public static final int label_browse=0x7f07000e;
        public static final int label_delete=0x7f07000c;
        public static final int label_download=0x7f07000d;
        public static final int label_login=0x7f07000b;
        public static final int login=0x7f07002d;
        public static final int login_loader=0x7f070029;
        public static final int mail_my_mail=0x7f07001d;
        public static final int mail_subject=0x7f07001f;
        public static final int mail_to=0x7f07001e;
        public static final int makelogin=0x7f070006;
        public static final int message=0x7f070017;
        public static final int pin_check=0x7f07002a;
        public static final int pin_title=0x7f07002b;
        public static final int save=0x7f07001b;
        public static final int send=0x7f07001c;
        public static final int siteId=0x7f070009;
        public static final int update=0x7f070025;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080001;
        public static final int AppTheme=0x7f080002;
        public static final int Theme_CustomDialog=0x7f080000;
    }
    public static final class styleable {
        public static final int[] HelloGallery=new int[]{0x0101004c};
        public static final int HelloGallery_android_galleryItemBackground=0;
    }
}
