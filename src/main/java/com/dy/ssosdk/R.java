package com.dy.ssosdk;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int applogo=0x7f020000;
        public static final int btnselector=0x7f020008;
        public static final int hidepwd=0x7f020025;
        public static final int ic_launcher=0x7f020089;
        public static final int icon_back=0x7f0200ae;
        public static final int icon_read=0x7f0200b3;
        public static final int icon_unread=0x7f0200b5;
        public static final int input_bg=0x7f0200b9;
        public static final int login_aty_icon=0x7f0200c1;
        public static final int login_bg=0x7f0200c2;
        public static final int login_input_line=0x7f0200c3;
        public static final int pwd=0x7f020103;
        public static final int pwdbg=0x7f020104;
        public static final int qq=0x7f020105;
        public static final int reg_mail_icon=0x7f020108;
        public static final int reg_mail_normal=0x7f020109;
        public static final int reg_mail_press=0x7f02010a;
        public static final int reg_phone_icon=0x7f02010b;
        public static final int reg_phone_normal=0x7f02010c;
        public static final int reg_phone_press=0x7f02010d;
        public static final int reg_readimg_selector=0x7f02010e;
        public static final int reg_top_bg=0x7f02010f;
        public static final int reg_top_leftbtn_selector=0x7f020110;
        public static final int reg_top_leftimg_selector=0x7f020111;
        public static final int reg_top_rightbtn_selector=0x7f020112;
        public static final int reg_top_rightimg_selector=0x7f020113;
        public static final int reg_top_textcolor_selector=0x7f020114;
        public static final int reg_topleft_bg_normal=0x7f020115;
        public static final int reg_topleft_bg_press=0x7f020116;
        public static final int reg_topright_bg_normal=0x7f020117;
        public static final int reg_topright_bg_press=0x7f020118;
        public static final int regbtnselector=0x7f020119;
        public static final int regnormal=0x7f02011a;
        public static final int regpress=0x7f02011b;
        public static final int shape=0x7f02012a;
        public static final int showpwd=0x7f020142;
        public static final int sina=0x7f020143;
        public static final int sso_applogo=0x7f020144;
        public static final int sso_hidepwd = 0x7f020145;
        public static final int sso_icon_back=0x7f020146;
        public static final int sso_icon_read=0x7f020147;
        public static final int sso_icon_unread=0x7f020148;
        public static final int sso_loginnormal=0x7f020149;
        public static final int sso_loginpress=0x7f02014a;
        public static final int sso_pwd=0x7f02014b;
        public static final int sso_pwdbg=0x7f02014c;
        public static final int sso_qq=0x7f02014d;
        public static final int sso_reg_mail_icon=0x7f02014e;
        public static final int sso_reg_mail_normal=0x7f02014f;
        public static final int sso_reg_mail_press=0x7f020150;
        public static final int sso_reg_phone_icon=0x7f020151;
        public static final int sso_reg_phone_normal=0x7f020152;
        public static final int sso_reg_phone_press=0x7f020153;
        public static final int sso_reg_top_bg=0x7f020154;
        public static final int sso_reg_topleft_bg_normal=0x7f020155;
        public static final int sso_reg_topleft_bg_press=0x7f020156;
        public static final int sso_reg_topright_bg_normal=0x7f020157;
        public static final int sso_reg_topright_bg_press=0x7f020158;
        public static final int sso_regnormal=0x7f020159;
        public static final int sso_regpress=0x7f02015a;
        public static final int sso_showpwd=0x7f02015b;
        public static final int sso_sina=0x7f02015c;
        public static final int sso_usr=0x7f02015d;
        public static final int sso_usrbg=0x7f02015e;
        public static final int sso_weixin=0x7f02015f;
        public static final int usr=0x7f020163;
        public static final int usrbg=0x7f020164;
        public static final int weixin=0x7f020165;
    }
    public static final class id {
        public static final int email_imglabel=0x7f0901a7;
        public static final int email_layout=0x7f0901a6;
        public static final int hidePwdImg=0x7f0901a5;
        public static final int hidePwdImg_email=0x7f0901ac;
        public static final int hidePwdLayout=0x7f0901a4;
        public static final int hidePwdLayout_email=0x7f0901ab;
        public static final int justLook=0x7f0900ca;
        public static final int login=0x7f0900c9;
        public static final int login_logo_rel=0x7f0900c6;
        public static final int login_main_view=0x7f0900c5;
        public static final int mail_layout=0x7f09019c;
        public static final int phone_imglabel=0x7f0901a0;
        public static final int phone_layout=0x7f090199;
        public static final int phone_layout_f=0x7f09019f;
        public static final int pwd=0x7f0900c8;
        public static final int pwd_label=0x7f0901a3;
        public static final int pwd_label_email=0x7f0901aa;
        public static final int read_layout=0x7f0901ae;
        public static final int regPwd=0x7f0901a2;
        public static final int regPwd_email=0x7f0901a9;
        public static final int regUsr=0x7f0901a1;
        public static final int regUsr_imail=0x7f0901a8;
        public static final int registerUsr=0x7f0901ad;
        public static final int top_mail_label=0x7f09019d;
        public static final int top_mail_text=0x7f09019e;
        public static final int top_phone_label=0x7f09019a;
        public static final int top_phone_text=0x7f09019b;
        public static final int usr=0x7f0900c7;
        public static final int action_settings=0x7f090221;
        public static final int backLogin = 0x7f090220;
    }
    public static final class layout {
        public static final int login_activity=0x7f030026;
        public static final int register_activity=0x7f03005b;
        public static final int toolbar=0x7f030079;
    }
    public static final class menu {
        public static final int login=0x7f0c0000;
    }
    public static final class string {
        public static final int app_name= 0x7f070000;
        public static final int usrHint=0x7f070001;
        public static final int pwdHint=0x7f070002;
        public static final int loginBtn=0x7f070003;
        public static final int loginAppName=0x7f070004;
        public static final int loginAppNameEn=0x7f070005;
        public static final int register=0x7f070006;
        public static final int regUsrtips=0x7f070007;
        public static final int regUsrtips_emai=0x7f070008;
        public static final int regPwdtips=0x7f070009;
        public static final int regBtn=0x7f07000a;
        public static final int forgetPwd=0x7f07000b;
        public static final int firstSee =0x7f07000c;
        public static final int otherLogin=0x7f07000d;
        public static final int justLook=0x7f07000e;
    }
    public static final class style {
        public static final int AppBaseTheme= 0x7f080000;
        public static final int AppTheme= 0x7f080001;
    }
    public static final class color {
        public static final int black=0x7f050002;
        public static final int gray=0x7f050001;
        public static final int lbg=0x7f050003;
        public static final int loginBg=0x7f050004;
        public static final int regcolor=0x7f050007;
        public static final int usrmidpwd=0x7f050006;
        public static final int whiteBg = 0x7f050000;
        public static final int yunColor=0x7f050005;
        public static final int greenBg=0x7f050008;
        public static final int edittext_hint_color=0x7f050009;
        public static final int reg_toptagtext_color=0x7f05000a;
        public static final int login_btn_bg = 0x7f05000b;
        public static final int login_icon_bg = 0x7f05000c;
    }
}
