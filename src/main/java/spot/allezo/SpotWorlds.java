/*
 * Defines the fixed content of the database and loads it through DbAdapter: three world ids,
 * twelve level ids per world, and five screens per level, each with an image file name and a
 * string of integer pairs. populateDb resets the database, creates the worlds, then the levels
 * under each world, then the screens through createOrUpdatePantallas, and finally closes the
 * adapter. createOrUpdatePantallas can also be called on its own with create false, which passes a
 * different mode number to the adapter before making the same calls. generatePopulateDb walks the
 * stored worlds, levels and screens with cursors and logs createPantalla source lines that would
 * write them again. getHumanReadableNameOfWorld maps a world id to a display string from resources
 * and caches the result in a static table.
 */
package spot.allezo;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import java.util.Dictionary;
import java.util.Hashtable;

public class SpotWorlds {
	/**
	 * Tag for every Log call in this class; generatePopulateDb logs through Log.e, so its output
	 * shows up at error level even though it is not reporting an error.
	 */
	private static final String TAG = "spot.SpotWorlds"; 	
	// ATENCION: estos valores son ids de mundo y de nivel
	// no deben tener acentos, ni espacios, ni mayusculas
	// las imagenes de cada pantalla se llaman como el nivel seguido del numero de pantalla (p.ej. espana1.jpg)
	public static final String WORLD_1 = "world";
	/**
	 * Level ids of WORLD_1, created under that world by populateDb in declaration order.
	 * createOrUpdatePantallas gives each one five screens, and each screen's image name begins
	 * with the level id.
	 */
	public static final String W1NIVEL_1 = "espana";
	public static final String W1NIVEL_2 = "francia";
	public static final String W1NIVEL_3 = "alemania";
	public static final String W1NIVEL_4 = "italia";
	public static final String W1NIVEL_5 = "portugal";
	public static final String W1NIVEL_6 = "rusia";
	public static final String W1NIVEL_7 = "india";
	public static final String W1NIVEL_8 = "china";
	public static final String W1NIVEL_9 = "eeuu";
	public static final String W1NIVEL_10 = "mexico";
	public static final String W1NIVEL_11 = "brasil";
	public static final String W1NIVEL_12 = "egipto";
	
	/**
	 * Second world id. populateDb creates it with the same two true flags as WORLD_1, and its
	 * first level W2NIVEL_1 also gets the extra true argument.
	 */
	public static final String WORLD_2 = "food";  
	public static final String W2NIVEL_1 = "foodone";
	public static final String W2NIVEL_2 = "foodtwo";
	public static final String W2NIVEL_3 = "foodthree";
	public static final String W2NIVEL_4 = "foodfour";
	public static final String W2NIVEL_5 = "foodfive";
	public static final String W2NIVEL_6 = "foodsix";
	public static final String W2NIVEL_7 = "foodseven";
	public static final String W2NIVEL_8 = "foodeight";
	public static final String W2NIVEL_9 = "foodnine";
	public static final String W2NIVEL_10 = "foodten";
	public static final String W2NIVEL_11 = "foodeleven";
	public static final String W2NIVEL_12 = "foodtwelve";
	
	
	/**
	 * Third world id. It is created with both flags false, and unlike the other two worlds, none
	 * of its levels or screens pass the trailing true argument.
	 */
	public static final String WORLD_3 = "jungle"; 
	/**
	 * These ids do not share a common prefix, but screen image names are still built from each id,
	 * for example "junglaa" + "1.jpg".
	 */
	public static final String W3NIVEL_1 = "junglaa";
	public static final String W3NIVEL_2 = "junglab";
	public static final String W3NIVEL_3 = "junglac";
	public static final String W3NIVEL_4 = "sabanaa";
	public static final String W3NIVEL_5 = "sabanab";
	public static final String W3NIVEL_6 = "aguaa";
	public static final String W3NIVEL_7 = "aguab";
	public static final String W3NIVEL_8 = "gatos";
	public static final String W3NIVEL_9 = "aves";
	public static final String W3NIVEL_10 = "granja";
	public static final String W3NIVEL_11 = "dinosaurios";
	public static final String W3NIVEL_12 = "fantasia";
	
	
	/**
	 * Filled on the first call to getHumanReadableNameOfWorld with strings read through the
	 * activity passed in that call. Later calls reuse those strings even if they pass a different
	 * activity.
	 */
	private static Dictionary<String, String> worldReadableNames; // no iniciamos aqui, necesitamos getString
	
	/**
	 * Single shared object. It stays null until the first getInstance call and is never reset
	 * afterwards.
	 */
	private static SpotWorlds instance = null;
	
	/**
	 * Private, so getInstance is the only way to obtain an object from outside the class.
	 */
	private SpotWorlds() {
	}
	
	/**
	 * Creates the object on the first call and returns that same object on every later call. The
	 * class has no instance fields, so any state it keeps lives in the static fields.
	 */
	public static SpotWorlds getInstance() {
		if (instance == null) {
			instance = new SpotWorlds();
		}
		return instance;
	}
	
	/**
	 * Rebuilds all content in a fixed order: reset, three worlds, thirty-six levels, 180 screens,
	 * then close. Levels name their world by id and screens name their level by id, so this order
	 * of steps is kept. A null mDbHelper fails with NullPointerException at the reset call.
	 */
	public void populateDb(DbAdapter mDbHelper) {
		// Runs before any create call, so every row written below comes after the reset.
		mDbHelper.resetDataBase();
		// WORLD_1 and WORLD_2 pass true, true, while WORLD_3 passes false, false; these flags are
		// the only difference between the three createWorld calls.
		mDbHelper.createWorld(WORLD_1, true, true);
		mDbHelper.createWorld(WORLD_2, true, true);
		mDbHelper.createWorld(WORLD_3, false, false);
		
		// tmpWorld holds the world id for the block that follows and is reassigned before each
		// block. A level line placed in the wrong block would be created under that block's world.
		String tmpWorld = null;
		tmpWorld = WORLD_1;
		// The first level of a world uses the three-argument createLevel with true, and the rest
		// of the block uses the two-argument form. Only W1NIVEL_1 and W2NIVEL_1 do this; W3NIVEL_1
		// does not.
		mDbHelper.createLevel(tmpWorld, W1NIVEL_1, true );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_2 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_3 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_4 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_5 );	
		mDbHelper.createLevel(tmpWorld, W1NIVEL_6 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_7 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_8 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_9 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_10 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_11 );
		mDbHelper.createLevel(tmpWorld, W1NIVEL_12 );
		tmpWorld = WORLD_2; 
		mDbHelper.createLevel(tmpWorld, W2NIVEL_1, true );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_2 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_3 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_4 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_5 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_6 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_7 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_8 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_9 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_10 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_11 );
		mDbHelper.createLevel(tmpWorld, W2NIVEL_12 );
		// In this block no level uses the three-argument createLevel, including the first one.
		tmpWorld = WORLD_3; 
		mDbHelper.createLevel(tmpWorld, W3NIVEL_1 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_2 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_3 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_4 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_5 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_6 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_7 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_8 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_9 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_10 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_11 );
		mDbHelper.createLevel(tmpWorld, W3NIVEL_12 );
		
		
		// Screens are created only after all levels exist. Passing true makes
		// createOrUpdatePantallas call chooseCreateOrUpdate with 0.
		this.createOrUpdatePantallas(mDbHelper, true);
		// Calls close on the adapter the caller passed in, as the last step. A direct call to
		// createOrUpdatePantallas does not close it.
		mDbHelper.close();
	}
	
	public void updateDb(DbAdapter mDbHelper) {
	}
	
	/**
	 * Writes all 180 screens in one pass: 3 worlds times 12 levels times 5 screens. create true
	 * passes 0 and false passes 1 to chooseCreateOrUpdate; the list of createPantalla calls that
	 * follows is the same in both modes. This method neither resets nor closes the adapter.
	 */
	public void createOrUpdatePantallas(DbAdapter mDbHelper, boolean create) {
		// The mode is set once, before the first createPantalla call, and nothing below changes
		// it.
		if (create) {
			mDbHelper.chooseCreateOrUpdate(0);
		} else {
			mDbHelper.chooseCreateOrUpdate(1);
		}
		 
		// tmpLevel carries the current level id and is passed twice to each createPantalla: as the
		// level and as the prefix of the file name. For example, W1NIVEL_2 is "francia", and
		// "francia" + "4.jpg" gives "francia4.jpg".
		String tmpLevel = null;
		tmpLevel = W1NIVEL_1;
		// In the third argument, groups are separated by semicolons, pairs within a group by
		// ampersands, and the two integers of a pair by a comma. Here the first group
		// "122,69&97,68&141,86" holds three pairs and the next four groups hold one pair each,
		// five groups in all. generatePopulateDb reads this string back from the "errors" column
		// and writes it in this same position.
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","122,69&97,68&141,86;69,139;161,174;255,33;40,220", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","305,109;92,103&97,109;17,17&26,26;263,61;213,192&234,191", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","216,207;259,122&244,122&276,132;150,79;85,46;284,67", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","130,99;306,129;30,119;250,65;308,37", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","159,155;9,158;158,18;247,64;308,29", true);
		// Each level block sets tmpLevel once and then makes five calls whose file numbers run
		// from 1 to 5. Those numbers are typed into each line, not computed from the call's
		// position.
		tmpLevel = W1NIVEL_2; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","205,55&222,53;164,173;83,224;312,174;15,109", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","171,182;240,75;304,138;179,132;107,35", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","272,184;261,127;60,161;134,77;228,25", true);
		// Groups differ in size within one screen. Here the second group "310,108&312,96&304,113"
		// holds three pairs, while the last group "25,142" holds one.
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","272,197&260,192;310,108&312,96&304,113;103,87&102,70&103,101;96,149&105,147;25,142", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","200,82;202,118;53,80;303,141;109,187", true);
		tmpLevel = W1NIVEL_3; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","280,112&278,104;167,115;73,58;88,190;238,199", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","200,205;221,98;79,150;97,54;264,60", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","242,170;307,181&308,170&309,193;110,191;20,208&17,222&19,201;75,37", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","83,40;89,114;180,217;271,130;282,38", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","230,51;276,68&285,62;195,199&193,210&193,187;84,200;11,58&30,60", true);
		tmpLevel = W1NIVEL_4; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","238,15;208,88;54,183;121,95;259,145", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","117,80&109,103&127,67;200,198;171,25;244,20;147,139", true);
		// The second group of this screen holds six pairs, from "275,139" to "277,174", so group
		// length is not fixed.
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","295,82&288,54&302,95&274,81;275,139&239,108&257,128&308,145&310,192&277,174;165,121;66,167;184,15", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","218,64;83,116;187,110;114,148;147,75", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","164,139;280,167;52,120;291,47;200,89", true);
		tmpLevel = W1NIVEL_5; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","261,189;311,218;141,121;107,28;182,158", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","197,100;227,147&241,158;172,149;43,25&36,11;302,191&309,168&307,218", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","143,148;34,53;140,69;280,66;209,219", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","269,171&286,172&302,172;299,98&262,98;186,165&223,166&156,166&124,165;270,224;24,78", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","44,160&46,190;155,52;226,41;72,133;266,166", true);
		tmpLevel = W1NIVEL_6; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","151,48;310,220&299,220;189,79;137,151;207,112", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","279,131;287,77;79,54&41,70&56,56&108,62&124,82;206,199;152,16&135,9&173,10", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","238,66;107,97;174,119;26,105;189,191", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","138,93&137,79&139,63;279,91;69,50&68,33;14,205&25,220&7,190&28,193;39,86", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","237,130;149,74;72,30;92,168&91,131&92,151;269,97&232,91&248,92", true);
		tmpLevel = W1NIVEL_7; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","177,174;178,26;305,139&305,113&302,123;54,123;99,189", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","118,119;271,198&290,217;170,122;66,31;311,168", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","251,170;222,90;24,96;119,193;80,109", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","106,134;221,21;224,109;222,199;37,183", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","223,49&233,80&229,68;179,89;245,175&264,171&225,175;46,164;252,219", true);
		tmpLevel = W1NIVEL_8; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","108,82;282,196&263,194;124,135;188,25&212,29;28,81&49,81&12,73", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","264,191;116,188;172,40;71,97;258,76", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","229,73;29,176;234,141;300,198;159,138", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","71,55;43,161&79,160&60,166&15,161;201,105;249,169;199,60", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","52,142;250,38;171,190;178,48;178,11", true);
		tmpLevel = W1NIVEL_9; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","61,92;145,130;203,180;206,124&195,124;295,164", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","113,41;208,173;157,198;36,76;166,93", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","186,83;15,16;130,113;95,187;281,144", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","165,167;163,11;78,198;295,150;197,105", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","242,100;286,145;87,118&93,102;133,224;45,60", true);
		tmpLevel = W1NIVEL_10; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","163,18;90,119;202,85;33,116;289,197", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","169,66;71,49&42,54&58,50;43,158&27,175&32,165;255,173;303,143", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","222,68;129,166;89,100;57,182;27,131", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","126,182;178,28;224,72;60,38;265,121&281,110", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","171,220&173,203;14,128;166,94;99,53;261,118&243,117&225,117", true);
		tmpLevel = W1NIVEL_11; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","126,182;221,51;27,82&17,53&18,131&20,112&23,62&46,94;13,182&26,174;186,25", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","288,62&274,61;223,81&230,72&213,88;248,14&262,8&232,8;196,222&199,202;120,221&106,224&135,224&122,203", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","298,109;175,140;41,113;109,29&127,23&91,23;272,41", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","309,52;198,143&184,144&213,144;67,72;17,201;288,142", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","23,222&4,221&17,197;205,132;197,203;102,60;307,47", true);
		tmpLevel = W1NIVEL_12; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","121,104&117,113&118,101;308,184&310,193&310,173;237,81&216,79&252,82;155,189;267,200&276,212&252,222&253,201", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","103,45;32,150;201,36;110,182&130,182&88,182;276,83", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","256,208;265,152&287,156&260,165;27,54;62,162&58,174&81,163;159,210", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","246,79;288,157&280,145&303,165;48,198;61,43&86,43&43,37;111,127&90,133", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","15,117;198,154;284,104;172,220&192,216&179,218;84,172", true);
		
		// Second-world screens start here. Like every first-world screen, they pass the trailing
		// true argument.
		tmpLevel = W2NIVEL_1; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","90,40;294,97&290,84&309,118&306,104;34,46&31,36;196,190&205,181&192,196;178,27", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","212,46&197,56&198,40&234,35&231,57;152,118&170,117;262,122&250,128;65,189&84,189&51,182;150,64", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","163,151;55,122&74,116;115,27;310,27&313,18&301,32;45,69&65,75", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","134,68;226,38&273,74&265,62&246,54&211,31&202,22&182,10;180,174&208,178&201,168;55,152&44,167;34,105", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","42,94&56,84&41,108;295,149&312,154&287,140;299,34&290,20&309,50;107,32&124,34&115,22;159,124&185,120&151,107&167,106", true);
		tmpLevel = W2NIVEL_2; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","47,17;288,77&280,56&292,97;155,207&120,207&139,209&172,207;127,42&150,40&100,47;231,147&250,133&218,155", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","285,99&263,92&317,103;270,28&274,39;208,29&188,30&190,13;53,44&13,45&32,45&84,38&110,32&127,28;12,216&19,204", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","95,120&107,99&78,136;256,25&240,17;128,200&107,190&153,221;314,198&318,217&305,199;239,204&240,219", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","145,150&151,133&158,157;309,173;29,199&13,217&30,188;263,97;36,67&16,57&61,77", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","241,192&231,184;31,196&14,216&50,196;218,26&233,16;264,121;107,101&124,110&131,119", true);
		tmpLevel = W2NIVEL_3; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","55,65&44,73&43,54&72,69;38,132&38,115&64,118&62,149&31,164&9,151&8,127;304,90&297,78&295,111&294,95;201,69&205,80;205,130&224,129&190,139", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","128,34&119,51;56,118&61,99&50,106;257,161&230,173&265,139&242,151;248,5&262,10&273,10&203,9&220,9&233,11;26,196&12,184&10,165&7,148&51,215&9,215&30,221", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","59,53;301,125;158,198;158,120&172,139;215,17&207,21", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","76,198&91,213&91,198;87,30&76,42;281,185&256,191&304,163&286,146&273,163&251,166;246,55&225,51&272,58&242,71;145,141&156,135", true);
		// The longest string in the list: its third group, starting "100,190", holds sixteen
		// pairs. It still has five semicolon-separated groups like the others.
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","59,12&8,20&25,20&43,18&80,13&98,10&115,6&136,8;161,58&157,43&173,74;100,190&8,205&31,202&54,202&74,193&127,188&159,181&165,213&135,222&103,220&159,154&131,162&103,162&73,165&45,174&14,176;311,166&294,164;191,28&159,5&174,10&195,6", true);
		tmpLevel = W2NIVEL_4; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","251,183&238,169;94,224&95,202;30,182;38,83;260,40&277,48&261,56&247,44", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","20,51;172,65&166,69;125,159&131,139&113,167&137,167;205,31&185,13&220,14&202,19;282,173&290,171", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","260,170&255,157;155,130;195,33&185,40;11,64&10,80&5,104;15,10&35,11&2,11", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","235,56&212,54&267,63;202,174&219,189&184,174&198,188;108,162&107,144&124,162;73,39&82,77&78,60&70,16;301,26&305,41&280,34&285,22", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","93,155&114,159&79,149&94,168;217,114&217,95&223,123;124,38;29,40&10,48&43,43;249,71&250,59", true);
		tmpLevel = W2NIVEL_5; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","166,157&154,166;89,163&90,177&110,160;268,38&245,42&297,36;260,110;300,197&305,178&307,224&274,223&290,215", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","276,129&282,151;295,25&314,47&318,10&265,10&275,33;208,34&241,38&228,37&194,31&213,46;28,61&10,70&9,51&48,55;210,200&221,188&239,161&233,176&184,224", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","127,43;121,85;210,99;40,112;81,197&87,217&37,221&58,216&68,189&60,181", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","265,209&208,224&190,224&229,222&252,222&287,220&309,214&300,205;258,138&259,117&259,163&262,181;254,43&231,54&259,64&275,72&275,29&313,23&294,23&253,30;48,117&29,115&67,114&51,103;120,13&121,25&105,7&143,12", true);
		// Pairs may contain zero, as in "0,146" and "0,149" in the first group.
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","2,140&0,146&0,149;303,176&271,174;117,81&114,81&108,79;177,92&156,112&187,76;107,26&89,21&126,25&115,13", true);
		tmpLevel = W2NIVEL_6; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","64,153&50,143&67,140;262,32&252,8&282,12&285,50&254,51;147,77&164,60&153,91&136,71;282,108;65,38&81,39&66,51&53,46", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","131,198&128,222;217,135&206,135&227,138;239,49&236,32;285,11&287,27;95,57&109,56&75,58", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","30,49&12,64&5,38&5,10;145,168&161,163&132,178;308,187&302,204&305,175;218,69;72,154&11,142&28,143&50,147&56,166", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","42,147&0,148&64,156;92,31&87,20;285,72;257,145&271,151;181,113", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","32,28&9,57&36,47&62,34&56,13&6,25&17,13&15,36;38,146&3,145&23,143&66,147;202,69&216,48&191,51&200,90&226,94&233,81;273,27&257,20&295,25&281,17;143,115&163,121&154,102&132,114", true);
		tmpLevel = W2NIVEL_7; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","38,118&9,115;299,39&319,20&316,7;259,99&248,94;34,25&44,24&16,25;116,158&103,156&133,165", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","103,31;40,95&58,96&8,99;192,125&204,123;177,46&198,50&157,53;139,176&154,175&126,153", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","18,158&0,171;90,182&87,209&94,149;267,87&253,115&271,69;286,198&315,214;288,25&317,19&300,51", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","124,146&97,142&127,128&141,145;18,91&12,105&10,79&30,74;295,30&307,12&317,46&290,13&290,44;23,215&2,215&43,217&63,220;8,10&7,27&17,12&34,25", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","50,19;95,78&104,75;110,153;277,196&284,217&270,222;256,25&265,23&279,23", true);
		tmpLevel = W2NIVEL_8; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","100,25&117,20&120,19&124,6&80,13&63,8;70,153;247,122&239,112;161,185&148,188;211,54", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","71,38&66,14&80,12&89,15&58,37;289,83&275,85;208,91&214,96&202,88;175,8&189,12;19,211&6,211&0,202", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","241,106;279,36;165,52&171,56&173,62;22,182&29,200&2,204&0,173;202,209&198,218&189,205&193,215", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","150,82;237,173&241,173&249,175&239,183;141,131;30,26&33,9&29,23;164,25&145,20&147,1", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","168,87&149,84;159,198&168,201&175,205&143,202;12,198&35,205&50,197&28,176&7,161;66,103&48,95;290,28&282,8&319,49&319,12&300,12&270,10", true);
		tmpLevel = W2NIVEL_9; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","281,42;153,30;34,161&34,155&37,171;236,153&242,167;30,27&0,51&1,11&53,6&26,3&5,73&69,7", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","278,68;21,116&46,114&0,145;266,218&250,220&282,220;162,189;152,16&157,18&147,22", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","23,127&21,148&50,140&44,126&3,109&23,109;194,126&175,141&219,120&205,109&178,117&243,116;265,30&295,32&240,38&234,19&265,41;128,12&120,17&131,27;37,31&28,16&60,18&76,18&7,30&26,46&66,34", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","175,62&178,70;222,25&211,27&250,15&236,15;51,160;234,76&240,90;126,169&123,184&125,154", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","75,103&59,100&98,100;185,122&201,108&168,134;273,134&268,118&278,147;208,28&195,14&228,22;25,200&2,197&46,200", true);
		tmpLevel = W2NIVEL_10; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","197,31&182,24&217,34&199,46;92,137&95,120&99,159&105,145&82,145;50,86&69,73&58,78;193,102&200,118&190,93;271,113&273,126", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","124,120&118,112&111,128&134,120;213,163&204,172&218,156;272,162&285,163&270,154;135,220&152,222&124,220;49,39&57,57&66,43", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","187,202&185,206;201,48&210,48;92,14&92,8&92,18&90,13;44,105;207,140", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","13,57&15,27&0,86;81,119;38,199;305,10&288,8&319,32;200,58&210,56&196,56", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","83,67&77,84;57,25&59,35&55,9;180,38&181,25&183,49;263,85&269,76&268,95;175,160&165,167", true);
		tmpLevel = W2NIVEL_11; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","140,34&163,32&193,27&214,26&205,10&115,41&81,48;8,4&23,7&0,28;265,123&247,136&287,112&313,97;95,169&80,176&102,166;284,197&256,215&319,184&319,223&290,221&267,217", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","261,109&269,109;148,133;20,199&2,173&37,223&16,208;200,167;184,25&201,26", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","124,47;299,28&269,20&303,10&317,46&287,37;213,78&195,71&229,85&204,86;48,147&45,126&33,147&50,176&61,165;269,191&268,201&270,180", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","88,27&118,27&68,38;186,33&210,22;12,130&31,127;216,181&222,195;49,189&40,186&60,191", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","249,25;286,188&292,220;104,148&92,141;280,95&280,109&282,113;18,68&0,83&0,57", true);
		tmpLevel = W2NIVEL_12; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","260,71;55,187;218,112&213,117&221,115;28,63;295,11&319,24&316,12&283,6&269,5", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","50,178&21,179&74,172;27,63&34,86&7,77&46,66;302,89&283,89&319,94&306,74;185,46&205,45&172,57;206,124", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","34,164&33,190&60,167&39,146&12,142&7,177;286,223&290,197&256,220&313,218;111,15&85,11&137,17&159,15&120,30;292,31&280,33;267,116&270,133&263,105", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","225,110;129,89;287,169&262,166&312,148&284,150;45,35&24,40&74,36&51,46;243,39", true);
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","194,195&195,204;52,130;283,90&271,80&277,100;178,70&179,59;135,25&127,11", true);
		
		// Third-world screens use the three-argument createPantalla without the trailing true.
		// This is the same form that generatePopulateDb emits.
		tmpLevel = W3NIVEL_1; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","102,94;174,52&192,47;79,161;244,27&232,7&253,8&243,35;169,117");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","141,176&155,179&129,174;47,103&54,114&45,92;166,86;256,60&252,73;82,29&60,14&111,21&84,10");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","108,160&124,157&88,165;212,107;301,115&301,100&304,136&315,117&289,119;24,122&7,132&42,113;87,25&86,41&71,16&113,16&90,11");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","251,47;192,140&176,140;299,97;27,176&1,143&12,160;22,32&31,10&9,58&18,47");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","146,64;22,85&14,99&39,95&18,69&6,60;150,130;81,175&82,162;267,103&273,114&288,121");
		tmpLevel = W3NIVEL_2; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","232,152&250,157&214,161;100,39&118,37&143,38;305,112&312,131&316,109;211,42;13,27");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","201,153&206,169&219,170;219,47;301,101;126,101;60,171");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","32,118&5,116&15,117;207,123;302,109;286,27&296,43&283,10;137,173&151,155&143,161");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","228,143;235,223;62,155&79,164;102,37;291,54&310,59");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","226,58;22,93;126,122&132,136;298,131;88,94");
		tmpLevel = W3NIVEL_3; 
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","33,196&10,220&51,200&35,221;103,74;24,116&38,105&20,103;256,95;163,195&152,183&174,216");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","258,51&257,38&267,59;298,191;41,69;154,123;115,205");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","67,100;225,92&238,106;110,25;33,201;17,125");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","113,30;26,126;167,84;135,216;283,30");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","163,49;145,174;12,76&26,75;211,132;258,199&256,176&247,184");
		// From here on, tmpLevel lines have no trailing space; the assignments work the same way
		// as above.
		tmpLevel = W3NIVEL_4;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","90,137&107,120;275,157;216,188&203,193&201,168;90,73&80,60;261,19");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","37,46&34,33&42,55;202,131;294,113&296,125&298,103;72,189&88,187&98,195&57,180&62,199;182,174");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","124,16&130,23;230,26&235,32&229,20;271,196&271,220&267,188;71,191&76,177&61,208;134,99&129,114&140,91");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","27,167&49,184&37,175&44,162;303,86&292,88&319,83;197,41;33,36&48,35;78,75");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","139,94&151,104&126,83;257,30;187,39;224,163;69,200");
		tmpLevel = W3NIVEL_5;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","290,157&285,146&303,156&282,166;226,195&200,198&234,193;149,125;179,83;39,143&48,131&34,157");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","258,48;42,64;254,141;11,183&22,172;172,14");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","178,42;219,127;259,25&258,10;9,67&24,61;312,126&314,116");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","229,170;136,167;61,12;144,71;257,57");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","44,88;165,125;299,103&292,112;205,45;235,174&227,185");
		tmpLevel = W3NIVEL_6;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","183,70;54,30;241,135;285,34;48,191");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","235,25&217,23;308,172&319,171;183,163;58,27&59,22;308,100&307,115");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","152,87;234,29;73,53;125,197&144,200&99,205;288,117&300,124&301,109");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","178,25;189,106;10,34&23,35;8,192&17,189&21,180;267,66");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","62,68&52,57&82,73;272,87&287,98&262,98;165,33;162,178;27,111&12,118");
		tmpLevel = W3NIVEL_7;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","154,25;57,37&77,40&42,39;279,173;9,174&22,170;241,54&254,57&231,45");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","183,30;96,42&110,46;8,50&26,45&24,58;147,175;285,167");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","14,151&28,153;243,124;288,44;94,32;228,194");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","287,147;299,51;71,28;210,154&226,145&200,162;23,191");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","219,127&205,137&238,131;137,60&150,56;312,39&303,40;69,172;307,108&298,110");
		tmpLevel = W3NIVEL_8;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","223,71;146,18;157,169;298,104;45,188");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","257,206&263,194;175,151&176,161;246,69&255,76;51,34&11,52&27,38&81,31&104,21&121,10&141,16;46,97&67,94&30,104&50,87");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","281,88;160,108&164,95&153,116;38,30;195,157;67,153");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","158,17&159,25;297,8;61,144;150,78;195,200");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","146,136;237,134;299,176;293,63&307,60;116,55");
		tmpLevel = W3NIVEL_9;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","142,190;125,41&143,41;50,41;282,168&265,164;98,105");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","176,58;271,106;32,174;206,120;58,71");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","154,180;53,163;82,65;306,25&309,37;252,195&258,182");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","238,56;112,93&90,108&100,98;70,167;53,89;288,145");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","69,78;235,76;148,48&136,38&163,51;254,200;121,171");
		tmpLevel = W3NIVEL_10;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","148,190&149,172;16,76;27,189&10,185;107,94;207,98&202,111&200,130");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","183,89;168,192&163,182&171,199;279,66&287,60&273,73;97,145;250,83");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","209,81&190,84&223,80;235,200&221,215;41,31&46,42;80,159&89,145&72,169;310,190&316,178&302,182");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","233,73&222,63;63,191&34,183&48,186&83,196;38,28&40,10;127,190;237,16");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","267,21;200,118;79,191&90,189;65,69;314,126&298,125");
		tmpLevel = W3NIVEL_11;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","133,41;132,100;256,199&248,190;300,98;52,104");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","131,37;169,134;290,77&309,85&300,64;15,162&9,130&9,147;205,37");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","25,111&38,123;157,69;205,146&211,134&210,173&200,153;49,190;301,41");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","87,133&76,140;157,173;266,186&288,181&256,184;228,65&227,78;92,71");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","188,190;262,102&270,100;64,182&83,173&47,192&67,176&59,171;219,40;32,113");
		tmpLevel = W3NIVEL_12;
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"1.jpg","195,26&190,20;118,174&123,164&118,182;58,44;16,138&31,139;251,35");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"2.jpg","211,28&198,23&215,16;33,119;54,72;286,162;201,196&204,207");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"3.jpg","178,73;284,25&281,18;131,189&145,165&136,178;15,164&29,160;250,147&252,161&251,176");
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"4.jpg","261,196&276,189&278,214&260,182;7,124&23,123;82,56&70,40&78,48;295,32;226,171");
		// Last screen written. Nothing follows it in this method, so when called directly the
		// adapter is left open for the caller.
		mDbHelper.createPantalla(tmpLevel, tmpLevel+"5.jpg","246,53;301,15&292,19;63,50;65,203;35,167&39,177&34,160");
	}
	
	/*
	 * Recorre los mundos, niveles y pantallas de la base de datos y escribe en el log,
	 * nivel por nivel, el codigo de createPantalla que los vuelve a crear
	 */
	public void generatePopulateDb(Activity activity, DbAdapter mDbHelper) {
		// Start marker for the log output that follows.
		Log.e(TAG, "generatePopulateDb starting...");
		// Collects the source text for one level at a time. It is emptied after each level is
		// logged, so each log entry holds exactly one level block.
		String populateCommand = "";
		// nWorld and nLevel count rows in cursor order, and those counts become the W..NIVEL_..
		// names in the output. The emitted names therefore match the constants above only when the
		// cursors return worlds and levels in their declaration order.
		int nWorld = 0;
		Cursor cursorWorlds = mDbHelper.getCursorAllWorlds();
		// startManagingCursor hands the cursor to the activity's lifecycle, so activity must be
		// non-null and must be the activity owning these queries.
		activity.startManagingCursor(cursorWorlds);
		while(cursorWorlds.moveToNext()) {
			nWorld++;
			int nLevel = 0;
			// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no "name"
			// column, which stops the whole walk.
			String worldName = cursorWorlds.getString(cursorWorlds.getColumnIndexOrThrow("name"));
			// Levels are fetched per world by the name just read. A world with no levels adds
			// nothing to the output and only advances nWorld.
			Cursor cursorLevels = mDbHelper.getCursorAllLevelsOfWorld(worldName);
			activity.startManagingCursor(cursorLevels);
			while(cursorLevels.moveToNext()) {
				nLevel++;
				// nPantalla starts again from 0 for each level, so the generated file names run
				// 1.jpg, 2.jpg and so on within each level.
				int nPantalla = 0;
				String levelName = cursorLevels.getString(cursorLevels.getColumnIndexOrThrow("name"));
				// Worked example: the third level of the second world produces "tmpLevel =
				// W2NIVEL_3;", with the counters inserted as decimal numbers.
				String populateCommandLevel = "tmp" + "Level = W" + nWorld + "NIVEL_" + nLevel + ";";
				populateCommand += populateCommandLevel;
				Cursor cursorPantallas = mDbHelper.getCursorPantallasOfNivel(levelName);
				activity.startManagingCursor(cursorPantallas);
				while(cursorPantallas.moveToNext()) {
					nPantalla++;
					// The stored string is copied into the output as is; if getString returns
					// null, string concatenation writes the text "null".
					String errors = cursorPantallas.getString(cursorPantallas.getColumnIndexOrThrow("errors"));
					// Worked example: screen 2 with errors "1,2;3,4" gives
					// mDbHelper.createPantalla(tmpLevel, tmpLevel + "2.jpg","1,2;3,4"); in the
					// output. The generated call has no trailing boolean argument.
					String populateCommandPantalla = "mDbHelper.createPantalla(tmpLevel, tmpLevel + \"" + nPantalla + ".jpg\",\"" + errors + "\");";
					populateCommand += populateCommandPantalla;
				}
				// Logged once per level, even for a level with no screens, where only the tmpLevel
				// assignment appears. The method returns nothing; the log is its only output.
				Log.e(TAG, populateCommand);
				populateCommand = "";
			}
		}
	}
	
	/**
	 * Static, so it can be called without getInstance. It needs an activity only to read the
	 * resource strings on the first call. Hashtable.get throws NullPointerException when worldId
	 * is null.
	 */
	public static String getHumanReadableNameOfWorld(Activity activity, String worldId) {
		// Filled lazily on the first call. Only WORLD_1, WORLD_2 and WORLD_3 are entered, each
		// mapped to its own resource string.
		if (worldReadableNames == null) {
			worldReadableNames = new Hashtable<String, String>();
			worldReadableNames.put(WORLD_1, activity.getString(R.string.hrworld1));
			worldReadableNames.put(WORLD_2, activity.getString(R.string.hrworld2));
			worldReadableNames.put(WORLD_3, activity.getString(R.string.hrworld3));
		}
		// Ids other than the three world constants, including level ids, are not in the table and
		// return null here.
		String s = worldReadableNames.get(worldId);
		// An id that is not found falls back to the literal "unknown", which is a fixed string and
		// not read from resources.
		if (s == null) {
			s = "unknown";
		}
		return s;
	}
}
