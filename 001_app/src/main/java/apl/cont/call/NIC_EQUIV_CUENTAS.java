/*
 * Translates account codes from the old chart of accounts to the new one through a static map from
 * old three- or four-digit prefixes to new codes. The class initializer fills the map from a fixed
 * list, then from an optional two-column CSV in the application directory. CSV rows come later, so
 * they replace fixed entries with the same key. get looks up a code by its first four digits, then
 * by its first three, and rebuilds a code of the input's length from the match. It is the only
 * public way to read the map.
 */
package apl.cont.call;

import app.ui.AppLocation;
import app.ui.CsvReader;

import db.jdbc.SQLWorkerProcedure;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Mantiene el "diccionario" para convertir los códigos de cuentas del plan contable
 * anterior al nuevo. Además de la lista fija, lee equivalencias de un fichero CSV
 * si existe.
 */
public class NIC_EQUIV_CUENTAS extends SQLWorkerProcedure{

  /**
   * Keys and values come from Integer.toString, so no key can match a prefix that starts with 0,
   * and a later put with the same key replaces the earlier value.
   */
  private static final HashMap equivalencias = new HashMap();
  /**
   * Scratch builder reused by every get call; get empties it first and returns a new String from
   * toString, so the returned value does not change when the builder is reused.
   */
  private static StringBuilder buffer = new StringBuilder();

  static{
    // Old prefixes here have three or four digits, and each maps to a new code with at least as
    // many digits. Several old prefixes can share one new code, as 1000 to 1003 all map to 1000,
    // so distinct old accounts can turn into the same new account.
    agregarEquivalencia(1000,	1000);
    agregarEquivalencia(1001,	1000);
    agregarEquivalencia(1002,	1000);
    agregarEquivalencia(1003,	1000);
    agregarEquivalencia(101,	101);
    agregarEquivalencia(102,	102);
    agregarEquivalencia(110,	110);
    // A value longer than four digits is never copied whole: get pads it with zeros to the input
    // length or cuts it to four characters, so 1110005 becomes 1130000 and 1110 becomes 1130.
    agregarEquivalencia(111,	11300);
    agregarEquivalencia(112,	112);
    agregarEquivalencia(113,	114);
    agregarEquivalencia(114,	1140);
    agregarEquivalencia(115,	1144);
    agregarEquivalencia(116,	1141);
    agregarEquivalencia(117,	113);
    agregarEquivalencia(118,	1142);
    agregarEquivalencia(119,	119);
    agregarEquivalencia(120,	120);
    agregarEquivalencia(121,	121);
    agregarEquivalencia(122,	118);
    agregarEquivalencia(129,	129);
    agregarEquivalencia(1300,	1300);
    agregarEquivalencia(1301,	1300);
    agregarEquivalencia(131,	131);
    agregarEquivalencia(135,	11300);
    agregarEquivalencia(136,	11300);
    agregarEquivalencia(140,	140);
    agregarEquivalencia(141,	141);
    agregarEquivalencia(142,	142);
    agregarEquivalencia(143,	143);
    agregarEquivalencia(144,	143);
    agregarEquivalencia(150,	1770);
    agregarEquivalencia(151,	1770);
    agregarEquivalencia(155,	179);
    // There is no three-digit key 160, so a code starting 1605 matches neither 1605 nor 160 and
    // get throws.
    agregarEquivalencia(1600,	1633);
    agregarEquivalencia(1609,	1633);
    agregarEquivalencia(161,	1634);
    agregarEquivalencia(162,	1603);
    agregarEquivalencia(163,	1604);
    agregarEquivalencia(164,	1613);
    agregarEquivalencia(165,	1614);
    agregarEquivalencia(1700,	1700);
    agregarEquivalencia(1709,	1700);
    agregarEquivalencia(171,	171);
    agregarEquivalencia(172,	172);
    agregarEquivalencia(173,	173);
    agregarEquivalencia(174,	175);
    agregarEquivalencia(180,	180);
    agregarEquivalencia(185,	185);
    agregarEquivalencia(190,	103);
    agregarEquivalencia(191,	103);
    agregarEquivalencia(192,	103);
    agregarEquivalencia(193,	104);
    agregarEquivalencia(194,	104);
    agregarEquivalencia(195,	104);
    agregarEquivalencia(196,	103);
    agregarEquivalencia(198,	108);
    agregarEquivalencia(199,	109);
    agregarEquivalencia(200,	11300);
    agregarEquivalencia(201,	11300);
    agregarEquivalencia(202,	11300);
    agregarEquivalencia(2100,	2000);
    agregarEquivalencia(2101,	2000);
    agregarEquivalencia(211,	202);
    agregarEquivalencia(212,	203);
    agregarEquivalencia(213,	204);
    agregarEquivalencia(214,	205);
    agregarEquivalencia(215,	206);
    agregarEquivalencia(217,	11300);
    agregarEquivalencia(219,	209);
    agregarEquivalencia(220,	210);
    agregarEquivalencia(221,	211);
    agregarEquivalencia(222,	212);
    agregarEquivalencia(223,	213);
    agregarEquivalencia(224,	214);
    agregarEquivalencia(225,	215);
    agregarEquivalencia(226,	216);
    agregarEquivalencia(227,	217);
    agregarEquivalencia(228,	218);
    agregarEquivalencia(229,	219);
    agregarEquivalencia(230,	230);
    agregarEquivalencia(231,	231);
    agregarEquivalencia(232,	232);
    agregarEquivalencia(233,	233);
    agregarEquivalencia(237,	237);
    agregarEquivalencia(239,	239);
    agregarEquivalencia(240,	2403);
    agregarEquivalencia(241,	2404);
    agregarEquivalencia(242,	2413);
    agregarEquivalencia(243,	2414);
    agregarEquivalencia(244,	2423);
    agregarEquivalencia(245,	2424);
    agregarEquivalencia(246,	2423);
    agregarEquivalencia(247,	2424);
    agregarEquivalencia(248,	2493);
    agregarEquivalencia(249,	2494);
    agregarEquivalencia(250,	2500);
    agregarEquivalencia(251,	251);
    agregarEquivalencia(252,	252);
    agregarEquivalencia(253,	253);
    agregarEquivalencia(254,	254);
    agregarEquivalencia(256,	252);
    agregarEquivalencia(257,	252);
    agregarEquivalencia(258,	258);
    agregarEquivalencia(259,	259);
    agregarEquivalencia(260,	260);
    agregarEquivalencia(265,	265);
    agregarEquivalencia(270,	11300);
    agregarEquivalencia(271,	11300);
    agregarEquivalencia(272,	11300);
    agregarEquivalencia(2810,	2800);
    agregarEquivalencia(2811,	2802);
    agregarEquivalencia(2812,	2803);
    agregarEquivalencia(2813,	2040);
    agregarEquivalencia(2814,	2805);
    agregarEquivalencia(2815,	2806);
    agregarEquivalencia(2821,	2811);
    agregarEquivalencia(2822,	2812);
    agregarEquivalencia(2823,	2813);
    agregarEquivalencia(2824,	2814);
    agregarEquivalencia(2825,	2815);
    agregarEquivalencia(2826,	2816);
    agregarEquivalencia(2827,	2817);
    agregarEquivalencia(2828,	2818);
    agregarEquivalencia(2829,	2819);
    agregarEquivalencia(291,	290);
    agregarEquivalencia(292,	291);
    agregarEquivalencia(2930,	2933);
    agregarEquivalencia(2935,	2943);
    agregarEquivalencia(2941,	2934);
    agregarEquivalencia(2946,	2944);
    agregarEquivalencia(295,	2953);
    agregarEquivalencia(296,	2954);
    agregarEquivalencia(297,	297);
    agregarEquivalencia(298,	298);
    agregarEquivalencia(300,	300);
    agregarEquivalencia(301,	301);
    agregarEquivalencia(310,	310);
    agregarEquivalencia(311,	311);
    agregarEquivalencia(320,	320);
    agregarEquivalencia(321,	321);
    agregarEquivalencia(322,	322);
    agregarEquivalencia(325,	325);
    agregarEquivalencia(326,	326);
    agregarEquivalencia(327,	327);
    agregarEquivalencia(328,	328);
    agregarEquivalencia(330,	330);
    agregarEquivalencia(331,	331);
    agregarEquivalencia(340,	340);
    agregarEquivalencia(341,	341);
    agregarEquivalencia(350,	350);
    agregarEquivalencia(351,	351);
    agregarEquivalencia(360,	360);
    agregarEquivalencia(361,	361);
    agregarEquivalencia(365,	365);
    agregarEquivalencia(366,	366);
    agregarEquivalencia(368,	368);
    agregarEquivalencia(369,	369);
    agregarEquivalencia(390,	390);
    agregarEquivalencia(391,	391);
    agregarEquivalencia(392,	392);
    agregarEquivalencia(393,	393);
    agregarEquivalencia(394,	394);
    agregarEquivalencia(395,	395);
    agregarEquivalencia(396,	396);
    agregarEquivalencia(4000,	4000);
    agregarEquivalencia(4004,	4004);
    agregarEquivalencia(4009,	4009);
    agregarEquivalencia(401,	401);
    agregarEquivalencia(4020,	4030);
    agregarEquivalencia(4021,	4031);
    agregarEquivalencia(4024,	4034);
    agregarEquivalencia(4026,	4036);
    agregarEquivalencia(4029,	4039);
    agregarEquivalencia(403,	404);
    agregarEquivalencia(406,	406);
    agregarEquivalencia(407,	407);
    agregarEquivalencia(4100,	4100);
    agregarEquivalencia(4104,	4104);
    agregarEquivalencia(4109,	4109);
    agregarEquivalencia(411,	411);
    agregarEquivalencia(419,	419);
    agregarEquivalencia(4300,	4300);
    agregarEquivalencia(4301,	4304);
    agregarEquivalencia(4309,	4309);
    agregarEquivalencia(4310,	4310);
    agregarEquivalencia(4311,	4311);
    agregarEquivalencia(4312,	4312);
    agregarEquivalencia(4315,	4315);
    agregarEquivalencia(4320,	4330);
    agregarEquivalencia(4321,	4331);
    agregarEquivalencia(4324,	4334);
    agregarEquivalencia(4326,	4337);
    agregarEquivalencia(4329,	4339);
    agregarEquivalencia(433,	434);
    agregarEquivalencia(435,	436);
    agregarEquivalencia(436,	437);
    agregarEquivalencia(437,	438);
    agregarEquivalencia(4400,	4400);
    agregarEquivalencia(4404,	4404);
    agregarEquivalencia(4409,	4409);
    agregarEquivalencia(4410,	4410);
    agregarEquivalencia(4411,	4411);
    agregarEquivalencia(4412,	4412);
    agregarEquivalencia(4415,	4415);
    agregarEquivalencia(445,	446);
    agregarEquivalencia(449,	449);
    agregarEquivalencia(460,	460);
    agregarEquivalencia(465,	465);
    agregarEquivalencia(4700,	4700);
    agregarEquivalencia(4708,	4708);
    agregarEquivalencia(4709,	4709);
    agregarEquivalencia(471,	471);
    agregarEquivalencia(472,	472);
    agregarEquivalencia(473,	473);
    agregarEquivalencia(4740,	4740);
    agregarEquivalencia(4745,	4745);
    agregarEquivalencia(4750,	4750);
    agregarEquivalencia(4751,	4751);
    agregarEquivalencia(4752,	4752);
    agregarEquivalencia(4758,	4758);
    agregarEquivalencia(476,	476);
    agregarEquivalencia(477,	477);
    agregarEquivalencia(478,	478);
    agregarEquivalencia(479,	479);
    agregarEquivalencia(480,	480);
    agregarEquivalencia(485,	485);
    agregarEquivalencia(490,	490);
    // A three-digit key with a four-digit value replaces the old code's fourth character: 4930123
    // finds no 4930, matches 493, and becomes 4933 plus 123, that is 4933123.
    agregarEquivalencia(493,	4933);
    agregarEquivalencia(494,	4934);
    agregarEquivalencia(499,	4999);
    agregarEquivalencia(500,	500);
    agregarEquivalencia(501,	500);
    agregarEquivalencia(505,	505);
    agregarEquivalencia(506,	506);
    agregarEquivalencia(5090,	5090);
    agregarEquivalencia(5091,	5091);
    agregarEquivalencia(5095,	5095);
    agregarEquivalencia(5100,	5133);
    agregarEquivalencia(5109,	5133);
    agregarEquivalencia(511,	5134);
    agregarEquivalencia(5120,	5103);
    agregarEquivalencia(5128,	5103);
    agregarEquivalencia(5129,	5103);
    agregarEquivalencia(513,	5104);
    agregarEquivalencia(514,	5113);
    agregarEquivalencia(515,	5114);
    agregarEquivalencia(516,	5143);
    agregarEquivalencia(517,	5144);
    agregarEquivalencia(5200,	5200);
    agregarEquivalencia(5201,	5201);
    agregarEquivalencia(5208,	5208);
    agregarEquivalencia(521,	521);
    agregarEquivalencia(523,	523);
    agregarEquivalencia(524,	525);
    agregarEquivalencia(525,	526);
    agregarEquivalencia(526,	527);
    agregarEquivalencia(527,	528);
    agregarEquivalencia(530,	5303);
    agregarEquivalencia(531,	5304);
    agregarEquivalencia(532,	5313);
    agregarEquivalencia(533,	5314);
    agregarEquivalencia(534,	5323);
    agregarEquivalencia(535,	5324);
    agregarEquivalencia(5360,	5333);
    agregarEquivalencia(5361,	5343);
    agregarEquivalencia(537,	5334);
    agregarEquivalencia(538,	5393);
    agregarEquivalencia(539,	5394);
    agregarEquivalencia(5400,	5400);
    agregarEquivalencia(5401,	5400);
    agregarEquivalencia(5409,	5400);
    agregarEquivalencia(541,	541);
    agregarEquivalencia(542,	542);
    agregarEquivalencia(543,	543);
    agregarEquivalencia(544,	544);
    agregarEquivalencia(545,	545);
    agregarEquivalencia(546,	546);
    agregarEquivalencia(547,	547);
    agregarEquivalencia(548,	548);
    agregarEquivalencia(549,	549);
    agregarEquivalencia(550,	550);
    agregarEquivalencia(551,	5523);
    agregarEquivalencia(552,	5524);
    agregarEquivalencia(553,	551);
    agregarEquivalencia(555,	555);
    agregarEquivalencia(5560,	5563);
    agregarEquivalencia(5561,	5564);
    agregarEquivalencia(5562,	5566);
    agregarEquivalencia(557,	557);
    agregarEquivalencia(558,	558);
    agregarEquivalencia(560,	560);
    agregarEquivalencia(561,	561);
    agregarEquivalencia(565,	565);
    agregarEquivalencia(566,	566);
    agregarEquivalencia(570,	570);
    agregarEquivalencia(571,	571);
    agregarEquivalencia(572,	572);
    agregarEquivalencia(573,	573);
    agregarEquivalencia(574,	574);
    agregarEquivalencia(575,	575);
    agregarEquivalencia(580,	567);
    agregarEquivalencia(585,	568);
    agregarEquivalencia(593,	5933);
    agregarEquivalencia(594,	5934);
    agregarEquivalencia(595,	5953);
    agregarEquivalencia(596,	5954);
    agregarEquivalencia(597,	597);
    agregarEquivalencia(598,	598);
    agregarEquivalencia(600,	600);
    agregarEquivalencia(601,	601);
    agregarEquivalencia(602,	602);
    agregarEquivalencia(607,	607);
    agregarEquivalencia(6080,	6080);
    agregarEquivalencia(6081,	6081);
    agregarEquivalencia(6082,	6082);
    agregarEquivalencia(6090,	6090);
    agregarEquivalencia(6091,	6091);
    agregarEquivalencia(6092,	6092);
    agregarEquivalencia(610,	610);
    agregarEquivalencia(611,	611);
    agregarEquivalencia(612,	612);
    agregarEquivalencia(620,	620);
    agregarEquivalencia(621,	621);
    agregarEquivalencia(622,	622);
    agregarEquivalencia(623,	623);
    agregarEquivalencia(624,	624);
    agregarEquivalencia(625,	625);
    agregarEquivalencia(626,	626);
    agregarEquivalencia(627,	627);
    agregarEquivalencia(628,	628);
    agregarEquivalencia(629,	629);
    agregarEquivalencia(630,	630);
    agregarEquivalencia(631,	631);
    agregarEquivalencia(633,	633);
    agregarEquivalencia(6341,	6341);
    agregarEquivalencia(6342,	6342);
    agregarEquivalencia(636,	636);
    agregarEquivalencia(638,	638);
    agregarEquivalencia(6391,	6391);
    agregarEquivalencia(6392,	6392);
    agregarEquivalencia(640,	640);
    agregarEquivalencia(641,	641);
    agregarEquivalencia(642,	642);
    agregarEquivalencia(643,	643);
    agregarEquivalencia(649,	649);
    agregarEquivalencia(650,	650);
    agregarEquivalencia(6510,	6510);
    agregarEquivalencia(6511,	6511);
    agregarEquivalencia(659,	659);
    agregarEquivalencia(6610,	6610);
    agregarEquivalencia(6611,	6611);
    agregarEquivalencia(6613,	6613);
    agregarEquivalencia(6615,	6615);
    agregarEquivalencia(6616,	6616);
    agregarEquivalencia(6618,	6618);
    agregarEquivalencia(6620,	6620);
    agregarEquivalencia(6621,	6621);
    agregarEquivalencia(6622,	6623);
    agregarEquivalencia(6623,	6624);
    agregarEquivalencia(6630,	6620);
    agregarEquivalencia(6631,	6621);
    agregarEquivalencia(6632,	6623);
    agregarEquivalencia(6633,	6624);
    agregarEquivalencia(6640,	6650);
    agregarEquivalencia(6641,	6651);
    agregarEquivalencia(6643,	6653);
    agregarEquivalencia(6650,	7060);
    agregarEquivalencia(6651,	7060);
    agregarEquivalencia(6653,	7060);
    agregarEquivalencia(6660,	6660);
    agregarEquivalencia(6661,	6661);
    agregarEquivalencia(6663,	6663);
    agregarEquivalencia(6665,	6665);
    agregarEquivalencia(6666,	6666);
    agregarEquivalencia(6668,	6668);
    agregarEquivalencia(6670,	6670);
    agregarEquivalencia(6671,	6671);
    agregarEquivalencia(6673,	6673);
    agregarEquivalencia(6675,	6675);
    agregarEquivalencia(6676,	6676);
    agregarEquivalencia(6678,	6678);
    agregarEquivalencia(668,	668);
    agregarEquivalencia(669,	669);
    agregarEquivalencia(670,	670);
    agregarEquivalencia(671,	671);
    agregarEquivalencia(672,	6733);
    agregarEquivalencia(673,	6734);
    agregarEquivalencia(674,	675);
    agregarEquivalencia(678,	678);
    agregarEquivalencia(679,	678);
    agregarEquivalencia(680,	11300);
    agregarEquivalencia(681,	680);
    agregarEquivalencia(682,	681);
    agregarEquivalencia(690,	11300);
    agregarEquivalencia(691,	690);
    agregarEquivalencia(692,	691);
    agregarEquivalencia(693,	693);
    agregarEquivalencia(694,	694);
    agregarEquivalencia(6950,	6959);
    agregarEquivalencia(6960,	6960);
    agregarEquivalencia(6961,	6961);
    agregarEquivalencia(6963,	6963);
    agregarEquivalencia(6965,	6965);
    agregarEquivalencia(6966,	6966);
    agregarEquivalencia(6970,	6970);
    agregarEquivalencia(6971,	6971);
    agregarEquivalencia(6973,	6973);
    agregarEquivalencia(6980,	6980);
    agregarEquivalencia(6981,	6981);
    agregarEquivalencia(6983,	6988);
    agregarEquivalencia(6990,	6990);
    agregarEquivalencia(6991,	6991);
    agregarEquivalencia(6993,	6993);
    agregarEquivalencia(700,	700);
    agregarEquivalencia(701,	701);
    agregarEquivalencia(702,	702);
    agregarEquivalencia(703,	703);
    agregarEquivalencia(704,	704);
    agregarEquivalencia(705,	705);
    agregarEquivalencia(7080,	7080);
    agregarEquivalencia(7081,	7081);
    agregarEquivalencia(7082,	7082);
    agregarEquivalencia(7083,	7083);
    agregarEquivalencia(7084,	7084);
    agregarEquivalencia(7090,	7090);
    agregarEquivalencia(7091,	7091);
    agregarEquivalencia(7092,	7092);
    agregarEquivalencia(7093,	7093);
    agregarEquivalencia(7094,	7094);
    agregarEquivalencia(710,	710);
    agregarEquivalencia(711,	711);
    agregarEquivalencia(712,	712);
    agregarEquivalencia(713,	713);
    agregarEquivalencia(730,	11300);
    agregarEquivalencia(731,	730);
    agregarEquivalencia(732,	731);
    agregarEquivalencia(733,	733);
    agregarEquivalencia(737,	11300);
    agregarEquivalencia(740,	740);
    agregarEquivalencia(741,	747);
    agregarEquivalencia(7510,	7510);
    agregarEquivalencia(7511,	7511);
    agregarEquivalencia(752,	752);
    agregarEquivalencia(753,	753);
    agregarEquivalencia(754,	754);
    agregarEquivalencia(755,	755);
    agregarEquivalencia(759,	759);
    agregarEquivalencia(7600,	7600);
    agregarEquivalencia(7601,	7601);
    agregarEquivalencia(7603,	7603);
    agregarEquivalencia(7610,	7610);
    agregarEquivalencia(7611,	7611);
    agregarEquivalencia(7613,	7613);
    agregarEquivalencia(7620,	7620);
    agregarEquivalencia(7621,	7620);
    agregarEquivalencia(7623,	7620);
    agregarEquivalencia(7630,	7621);
    agregarEquivalencia(7631,	7621);
    agregarEquivalencia(7633,	7621);
    agregarEquivalencia(7650,	6060);
    agregarEquivalencia(7651,	6060);
    agregarEquivalencia(7653,	6060);
    agregarEquivalencia(7660,	7660);
    agregarEquivalencia(7661,	7661);
    agregarEquivalencia(7663,	7663);
    agregarEquivalencia(7665,	7665);
    agregarEquivalencia(7666,	7666);
    agregarEquivalencia(7668,	7668);
    agregarEquivalencia(768,	768);
    agregarEquivalencia(769,	769);
    agregarEquivalencia(770,	770);
    agregarEquivalencia(771,	771);
    agregarEquivalencia(772,	7733);
    agregarEquivalencia(773,	7734);
    agregarEquivalencia(774,	775);
    agregarEquivalencia(775,	746);
    agregarEquivalencia(778,	778);
    agregarEquivalencia(779,	778);
    agregarEquivalencia(790,	7952);
    agregarEquivalencia(791,	790);
    agregarEquivalencia(792,	791);
    agregarEquivalencia(793,	793);
    agregarEquivalencia(794,	794);
    agregarEquivalencia(795,	794);
    agregarEquivalencia(7960,	7960);
    agregarEquivalencia(7961,	7961);
    agregarEquivalencia(7963,	7968);
    agregarEquivalencia(7965,	7965);
    agregarEquivalencia(7966,	7966);
    agregarEquivalencia(7970,	7970);
    agregarEquivalencia(7971,	7971);
    agregarEquivalencia(7973,	7973);
    agregarEquivalencia(7980,	7980);
    agregarEquivalencia(7981,	7981);
    agregarEquivalencia(7983,	7988);
    agregarEquivalencia(7990,	7990);
    agregarEquivalencia(7991,	7991);
    agregarEquivalencia(7993,	7993);

    // El usuario puede completar con su CSV.
    try{
      // An IOException, including one raised for a row with too many columns, is only printed. The
      // class still loads and keeps the fixed entries plus any CSV rows added before the failure.
      readCsv();
    }catch(IOException ex){
      System.out.println("Error leyendo NIC_EQUIV_CUENTAS.csv : "+ex);
    }
  }

  private static void readCsv() throws IOException{
    // The file name is appended to AppLocation.getDirectory() with no separator inserted between
    // them.
    String fileName = AppLocation.getDirectory()+"NIC_EQUIV_CUENTAS.csv";

    // A missing file is not an error; the map then holds only the fixed list.
    if (!new File(fileName).exists()) return;

    // Output goes to standard output because this runs from the static initializer, where no
    // worker instance exists to report through.
    System.out.println("Leyendo NIC_EQUIV_CUENTAS.csv");
    CsvReader reader = new CsvReader(fileName);

    try{
      while(reader.hasMore()){
        // Each row must hold an old and a new code as integers; a third column raises IOException
        // before that row is added.
        int oldCuenta = reader.readInteger();
        int newCuenta = reader.readInteger();

        if (reader.hasNextColumn()) throw new IOException("Sólo debe haber 2 columnas.");

        // CSV entries pass the same length assertion as the fixed ones and, being added last,
        // replace them on equal keys.
        agregarEquivalencia(oldCuenta, newCuenta);
        reader.nextRow();
      }
    }finally{
      // Runs even when a row fails, so the file is closed before the initializer's catch prints
      // the error.
      reader.close();
    }
  }

  /**
   * Stores one equivalence as decimal strings. The requirement that the new code have at least as
   * many digits as the old one is checked only when assertions are enabled, and otherwise the pair
   * is stored as given.
   */
  private static void agregarEquivalencia(int oldCuenta, int newCuenta){
    String oldCodigo = Integer.toString(oldCuenta);
    String newCodigo = Integer.toString(newCuenta);

    // El código nuevo no puede ser más corto que el anterior.
    assert oldCodigo.length()<=newCodigo.length();

    equivalencias.put(oldCodigo, newCodigo);
  }

  /**
   * The input must have at least four characters, since its first four are taken before any other
   * lookup. A four-digit key therefore wins over a three-digit key with the same first three
   * digits.
   */
  public static String get(String oldCodigo) throws SQLException{
    synchronized(equivalencias){ // porq usa el buffer de modo singleton
      if (oldCodigo==null) return null;
      int newLen = oldCodigo.length();

      // Busca por los 4 primeros dígitos y, si no, por los 3 primeros
      String newCodigo = (String)equivalencias.get(oldCodigo.substring(0,4));
      if (newCodigo==null) newCodigo = (String)equivalencias.get(oldCodigo.substring(0,3));
      // Callers differ on this failure: comprobarCuentasMovimiento collects its message and
      // continues, while convertirCuentas and actualizarCodigosEquivalentes let it propagate and
      // stop.
      if (newCodigo==null) throw new SQLException("No hay equivalencia para: "+oldCodigo);

      // Ajusta la longitud
      buffer.setLength(0);
      buffer.append(newCodigo);

      // A new code of up to four digits keeps the old code's characters from the new code's length
      // onward. A longer one is padded with zeros when the old code exceeds four characters,
      // otherwise cut to four. Example: 2400007 finds no 2400, matches 240 to 2403, and becomes
      // 2403007.
      if (buffer.length()>4){
        if (newLen>4){
          // Only adds zeros; a new code already longer than the old one is left at its own length.
          while (buffer.length()<newLen){ buffer.append('0'); }
        }else{
         buffer.delete(4, buffer.length());
        }
      }else{
        // Old characters beyond the new code's length are kept: 1010005 finds no 1010, matches 101
        // to 101, and keeps the suffix 0005, giving 1010005.
        buffer.append(oldCodigo.substring(buffer.length()));
      }
      // Checked only when assertions are enabled.
      assert(buffer.length()==newLen);

      return buffer.toString();
    }
  }
}
