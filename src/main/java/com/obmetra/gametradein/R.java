package com.obmetra.gametradein;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int loading=0x7f020001;
        public static final int menu_cart=0x7f020002;
        public static final int not_available=0x7f020003;
    }
    public static final class id {
        public static final int add_to_tradein_cart=0x7f07000b;
        public static final int btnClearList=0x7f070000;
        public static final int btnEmailList=0x7f070001;
        public static final int btnScanProduct=0x7f070002;
        public static final int input=0x7f070005;
        public static final int last_exports_label=0x7f070006;
        public static final int name=0x7f070008;
        public static final int question=0x7f070004;
        public static final int remove_item=0x7f07000d;
        public static final int settings=0x7f070009;
        public static final int value=0x7f070007;
        public static final int view_cart=0x7f07000a;
        public static final int view_item_on_amazon=0x7f07000c;
        public static final int widget359=0x7f070003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int question_dialog=0x7f030001;
        public static final int tradein_item=0x7f030002;
    }
    public static final class menu {
        public static final int main_options=0x7f060000;
        public static final int tradein_item_options=0x7f060001;
    }
    public static final class string {
        public static final int add_to_tradein_cart=0x7f050005;
        public static final int adding_to_tradein_cart=0x7f050007;
        public static final int app_name=0x7f050000;
        public static final int check_tradein=0x7f050004;
        public static final int default_email_dlg_title=0x7f05000e;
        public static final int default_email_title=0x7f05000d;
        public static final int general_settings_title=0x7f05000c;
        public static final int no_items=0x7f050001;
        public static final int no_network=0x7f050008;
        public static final int no_tradeins=0x7f050003;
        public static final int remove_item=0x7f050002;
        public static final int settings_action=0x7f050009;
        public static final int settings_name=0x7f05000b;
        public static final int view_cart_action=0x7f05000a;
        public static final int view_item_on_amazon=0x7f050006;
    }
    public static final class xml {
        public static final int app_preferences=0x7f040000;
    }
}
