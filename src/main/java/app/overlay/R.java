package app.overlay;

public final class R {

    public static final class array {
        public static final int am = 2130837504;
        public static final int am1 = 2130837505;
        public static final int am2 = 2130837506;
        public static final int am3 = 2130837507;
        public static final int am4 = 2130837508;
        public static final int pm = 2130837509;
        public static final int wm = 2130837510;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130903040;
    }

    public static final class id {
        public static final int a = 2130968576;
        public static final int apps_button = 2130968577;
        public static final int apps_list = 2130968578;
        public static final int b = 2130968579;
        public static final int b1 = 2130968580;
        public static final int b2 = 2130968581;
        public static final int cb = 2130968582;
        public static final int cg = 2130968583;
        public static final int ctr = 2130968584;
        public static final int empty = 2130968585;
        public static final int et = 2130968586;
        public static final int fab = 2130968587;
        public static final int fmt = 2130968588;
        public static final int g = 2130968589;
        public static final int gb1 = 2130968590;
        public static final int gb2 = 2130968591;
        public static final int gbd = 2130968592;
        public static final int gbl = 2130968593;
        public static final int gbr = 2130968594;
        public static final int gbu = 2130968595;
        public static final int i1 = 2130968596;
        public static final int i2 = 2130968597;
        public static final int i3 = 2130968598;
        public static final int ic = 2130968599;
        public static final int ics = 2130968600;
        public static final int item = 2130968601;
        public static final int item_app_icon = 2130968602;
        public static final int item_app_label = 2130968603;
        public static final int lt = 2130968604;
        public static final int nn = 2130968605;
        public static final int o = 2130968606;
        public static final int r = 2130968607;
        public static final int rc = 2130968608;
        public static final int rc1 = 2130968609;
        public static final int rs = 2130968610;
        public static final int rt = 2130968611;
        public static final int sb = 2130968612;
        public static final int sc = 2130968613;
        public static final int ss = 2130968614;
        public static final int st = 2130968615;
        public static final int t0 = 2130968616;
        public static final int t1 = 2130968617;
        public static final int t2 = 2130968618;
        public static final int t3 = 2130968619;
        public static final int t4 = 2130968620;
        public static final int tabHost = 2130968621;
        public static final int textView = 2130968622;
        public static final int tt = 2130968623;
    }

    public static final class layout {
        public static final int a = 2131034112;
        public static final int a_gingerbreaddel = 2131034113;
        public static final int ai = 2131034114;
        public static final int codel = 2131034115;
        public static final int cvdel = 2131034116;
        public static final int ed = 2131034117;
        public static final int mdel = 2131034118;
        public static final int msg = 2131034119;
        public static final int rus = 2131034120;
        public static final int wed = 2131034121;
        public static final int ws = 2131034122;
    }

    public static final class string {
        public static final int aat = 2131099648;
        public static final int abt = 2131099649;
        public static final int ad = 2131099650;
        public static final int adu = 2131099651;
        public static final int ai = 2131099652;
        public static final int alb = 2131099653;
        public static final int am = 2131099654;
        public static final int apk = 2131099655;
        public static final int apk_ = 2131099656;
        public static final int app_name = 2131099657;
        public static final int arg = 2131099658;
        public static final int art = 2131099659;
        public static final int at = 2131099660;
        public static final int b2f = 2131099661;
        public static final int bb = 2131099662;
        public static final int bb2 = 2131099663;
        public static final int bg = 2131099664;
        public static final int bk = 2131099665;
        public static final int bky = 2131099666;
        public static final int cal = 2131099667;
        public static final int cdl = 2131099668;
        public static final int cg = 2131099669;
        public static final int clc = 2131099670;
        public static final int clog = 2131099671;
        public static final int clr = 2131099672;
        public static final int co = 2131099673;
        public static final int col = 2131099674;
        public static final int dbg = 2131099675;
        public static final int del = 2131099676;
        public static final int dil = 2131099677;
        public static final int dl = 2131099678;
        public static final int dlr = 2131099679;
        public static final int dt = 2131099680;
        public static final int dt1 = 2131099681;
        public static final int ed = 2131099682;
        public static final int fb = 2131099683;
        public static final int gen = 2131099684;
        public static final int gi = 2131099685;
        public static final int hky = 2131099686;
        public static final int ic = 2131099687;
        public static final int layt = 2131099688;
        public static final int lp = 2131099689;
        public static final int mt = 2131099690;
        public static final int p11 = 2131099691;
        public static final int p12 = 2131099692;
        public static final int p13 = 2131099693;
        public static final int p14 = 2131099694;
        public static final int p15 = 2131099695;
        public static final int p21 = 2131099696;
        public static final int p22 = 2131099697;
        public static final int p23 = 2131099698;
        public static final int p24 = 2131099699;
        public static final int p25 = 2131099700;
        public static final int p31 = 2131099701;
        public static final int p32 = 2131099702;
        public static final int p33 = 2131099703;
        public static final int p34 = 2131099704;
        public static final int p35 = 2131099705;
        public static final int p41 = 2131099706;
        public static final int p42 = 2131099707;
        public static final int p43 = 2131099708;
        public static final int p44 = 2131099709;
        public static final int p45 = 2131099710;
        public static final int p51 = 2131099711;
        public static final int p52 = 2131099712;
        public static final int p53 = 2131099713;
        public static final int p54 = 2131099714;
        public static final int p55 = 2131099715;
        public static final int pd = 2131099716;
        public static final int pm = 2131099717;
        public static final int poi = 2131099718;
        public static final int pp = 2131099719;
        public static final int ps = 2131099720;
        public static final int pw = 2131099721;
        public static final int ra = 2131099722;
        public static final int rai = 2131099723;
        public static final int rate = 2131099724;
        public static final int rm = 2131099725;
        public static final int rpl = 2131099726;
        public static final int rs = 2131099727;
        public static final int rus = 2131099728;
        public static final int s2b = 2131099729;
        public static final int sa = 2131099730;
        public static final int sb = 2131099731;
        public static final int sc = 2131099732;
        public static final int sh = 2131099733;
        public static final int srh = 2131099734;
        public static final int st = 2131099735;
        public static final int sw = 2131099736;
        public static final int sys = 2131099737;
        public static final int thm = 2131099738;
        public static final int tls = 2131099739;
        public static final int ts = 2131099740;
        public static final int tt = 2131099741;
        public static final int un = 2131099742;
        public static final int uri = 2131099743;
        public static final int utt = 2131099744;
        public static final int wg3 = 2131099745;
        public static final int wgt = 2131099746;
        public static final int wp = 2131099747;
        public static final int wx = 2131099748;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }

    public static final class xml {
        public static final int plc = 2131230720;
    }

    public static final class anim {

        public static final int down = 2131296256;

        public static final int fabdel = 2131296257;

        public static final int push_up_in = 2131296258;

        public static final int push_up_out = 2131296259;

        public static final int slide_in_up = 2131296260;

        public static final int slide_out_down = 2131296261;

        public static final int up = 2131296262;
    }
}
