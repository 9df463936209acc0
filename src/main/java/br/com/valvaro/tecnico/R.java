package br.com.valvaro.tecnico;

public final class R {
    private R(){}
    public static final class string {
        private string(){}
        public static int app_name=2131689500, custom_url_scheme=2131689538, package_name=2131689651, title_activity_main=2131689664;
    }
    public static final class xml { private xml(){} public static int config=2131886080, file_paths=2131886081; }
    public static final class layout { private layout(){} public static int activity_main=2131427356; }
    public static final class mipmap {
        private mipmap(){}
        public static int ic_launcher=2131558400, ic_launcher_foreground=2131558401, ic_launcher_round=2131558402;
    }
    public static final class drawable {
        private drawable(){}
        public static int ic_launcher_background=2131165352, ic_launcher_foreground=2131165353, splash=2131165436;
    }
    public static final class color { private color(){} public static int ic_launcher_background=2131034225; }
    public static final class style {
        private style(){}
        public static int AppTheme=2131755019, AppTheme_NoActionBar=2131755020, AppTheme_NoActionBarLaunch=2131755021;
    }
}
