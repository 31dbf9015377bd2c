/*
 * Maps colour names to packed 32-bit ARGB ints, and turns colour text into such an int. A static
 * block fills colorsMap through addToMap. getColorValue first looks its input up there without
 * regard to case. On a miss it parses the input as six- or eight-digit hex with an optional
 * leading '#', adding a full alpha byte to six-digit values, and any other input gives null. The
 * public int fields repeat the named colours for use as constants.
 */
package com.bririlin.appstudio.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class ColorUtils {

	private static final String TAG = "ColorUtils";

	/**
	 * Must stay declared above the static block: static initializers run in textual order, so if
	 * the block came first addToMap would write to a null map and class initialization would fail.
	 * Keys are lowercase only, so an entry put here directly with capitals can never be found by
	 * getColorValue, which lowercases its input.
	 */
	public static HashMap<String, Integer> colorsMap = new HashMap<String, Integer>();

	static {
		// Names that differ only in case need no second entry because addToMap lowercases them.
		// Each Gray spelling has a separate Grey key with an equal value, and Aqua/Cyan and
		// Fuchsia/Magenta also share values.
		addToMap("AliceBlue", -984833);
		addToMap("AntiqueWhite", -332841);
		addToMap("Aqua", -16711681);
		addToMap("Aquamarine", -8388652);
		addToMap("Azure", -983041);
		addToMap("Beige", -657956);
		addToMap("Bisque", -6972);
		addToMap("Black", -16777216);
		addToMap("BlanchedAlmond", -5171);
		addToMap("Blue", -16776961);
		addToMap("BlueViolet", -7722014);
		addToMap("Brown", -5952982);
		addToMap("BurlyWood", -2180985);
		addToMap("CadetBlue", -10510688);
		addToMap("Chartreuse", -8388864);
		addToMap("Chocolate", -2987746);
		addToMap("Coral", -32944);
		addToMap("CornflowerBlue", -10185235);
		addToMap("Cornsilk", -1828);
		addToMap("Crimson", -2354116);
		addToMap("Cyan", -16711681);
		addToMap("DarkBlue", -16777077);
		addToMap("DarkCyan", -16741493);
		addToMap("DarkGoldenRod", -4684277);
		addToMap("DarkGray", -5658199);
		addToMap("DarkGrey", -5658199);
		addToMap("DarkGreen", -16751616);
		addToMap("DarkKhaki", -4343957);
		addToMap("DarkMagenta", -7667573);
		addToMap("DarkOliveGreen", -11179217);
		addToMap("Darkorange", -29696);
		addToMap("DarkOrchid", -6737204);
		addToMap("DarkRed", -7667712);
		addToMap("DarkSalmon", -1468806);
		addToMap("DarkSeaGreen", -7357297);
		addToMap("DarkSlateBlue", -12042869);
		addToMap("DarkSlateGray", -13676721);
		addToMap("DarkSlateGrey", -13676721);
		addToMap("DarkTurquoise", -16724271);
		addToMap("DarkViolet", -7077677);
		addToMap("DeepPink", -60269);
		addToMap("DeepSkyBlue", -16728065);
		addToMap("DimGray", -9868951);
		addToMap("DimGrey", -9868951);
		addToMap("DodgerBlue", -14774017);
		addToMap("FireBrick", -5103070);
		addToMap("FloralWhite", -1296);
		addToMap("ForestGreen", -14513374);
		addToMap("Fuchsia", -65281);
		addToMap("Gainsboro", -2302756);
		addToMap("GhostWhite", -460545);
		addToMap("Gold", -10496);
		addToMap("GoldenRod", -2448096);
		addToMap("Gray", -8355712);
		addToMap("Grey", -8355712);
		addToMap("Green", -16744448);
		addToMap("GreenYellow", -5374161);
		addToMap("HoneyDew", -983056);
		addToMap("HotPink", -38476);
		addToMap("IndianRed", -3318692);
		addToMap("Indigo", -11861886);
		addToMap("Ivory", -16);
		addToMap("Khaki", -989556);
		addToMap("Lavender", -1644806);
		addToMap("LavenderBlush", -3851);
		addToMap("LawnGreen", -8586240);
		addToMap("LemonChiffon", -1331);
		addToMap("LightBlue", -5383962);
		addToMap("LightCoral", -1015680);
		addToMap("LightCyan", -2031617);
		addToMap("LightGoldenRodYellow", -329006);
		addToMap("LightGray", -2894893);
		addToMap("LightGrey", -2894893);
		addToMap("LightGreen", -7278960);
		addToMap("LightPink", -18751);
		addToMap("LightSalmon", -24454);
		addToMap("LightSeaGreen", -14634326);
		addToMap("LightSkyBlue", -7876870);
		addToMap("LightSlateGray", -8943463);
		addToMap("LightSlateGrey", -8943463);
		addToMap("LightSteelBlue", -5192482);
		addToMap("LightYellow", -32);
		addToMap("Lime", -16711936);
		addToMap("LimeGreen", -13447886);
		addToMap("Linen", -331546);
		addToMap("Magenta", -65281);
		addToMap("Maroon", -8388608);
		addToMap("MediumAquaMarine", -10039894);
		addToMap("MediumBlue", -16777011);
		addToMap("MediumOrchid", -4565549);
		addToMap("MediumPurple", -7114536);
		addToMap("MediumSeaGreen", -12799119);
		addToMap("MediumSlateBlue", -8689426);
		addToMap("MediumSpringGreen", -16713062);
		addToMap("MediumTurquoise", -12004916);
		addToMap("MediumVioletRed", -3730043);
		addToMap("MidnightBlue", -15132304);
		addToMap("MintCream", -655366);
		addToMap("MistyRose", -6943);
		addToMap("Moccasin", -6987);
		addToMap("NavajoWhite", -8531);
		addToMap("Navy", -16777088);
		addToMap("OldLace", -133658);
		addToMap("Olive", -8355840);
		addToMap("OliveDrab", -9728477);
		addToMap("Orange", -23296);
		addToMap("OrangeRed", -47872);
		addToMap("Orchid", -2461482);
		addToMap("PaleGoldenRod", -1120086);
		addToMap("PaleGreen", -6751336);
		addToMap("PaleTurquoise", -5247250);
		addToMap("PaleVioletRed", -2592621);
		addToMap("PapayaWhip", -4139);
		addToMap("PeachPuff", -9543);
		addToMap("Peru", -3308225);
		addToMap("Pink", -16181);
		addToMap("Plum", -2252579);
		addToMap("PowderBlue", -5185306);
		addToMap("Purple", -8388480);
		addToMap("Red", -65536);
		addToMap("RosyBrown", -4419697);
		addToMap("RoyalBlue", -12490271);
		addToMap("SaddleBrown", -7650029);
		addToMap("Salmon", -360334);
		addToMap("SandyBrown", -744352);
		addToMap("SeaGreen", -13726889);
		addToMap("SeaShell", -2578);
		addToMap("Sienna", -6270419);
		addToMap("Silver", -4144960);
		addToMap("SkyBlue", -7876885);
		addToMap("SlateBlue", -9807155);
		addToMap("SlateGray", -9404272);
		addToMap("SlateGrey", -9404272);
		addToMap("Snow", -1286);
		addToMap("SpringGreen", -16711809);
		addToMap("SteelBlue", -12156236);
		addToMap("Tan", -2968436);
		addToMap("Teal", -16744320);
		addToMap("Thistle", -2572328);
		addToMap("Tomato", -40121);
		addToMap("Turquoise", -12525360);
		addToMap("Violet", -1146130);
		addToMap("Wheat", -663885);
		addToMap("White", -1);
		addToMap("WhiteSmoke", -657931);
		addToMap("Yellow", -256);
		addToMap("YellowGreen", -6632142);
	}

	private static void addToMap(String colorName, Integer i) {
		colorName = colorName.toLowerCase(Locale.US);
		colorsMap.put(colorName, i);
	}

	/**
	 * Accepts a name in any case, such as "navy" or "NAVY", or hex text such as "#FF0000" or
	 * "80FF0000". str must be non-null and non-empty, because toLowerCase and charAt(0) run
	 * outside the try and such input throws instead of returning null.
	 */
	public static Integer getColorValue(String str) {
		Log.e(TAG, "COLOR: "+str);
		// The lookup uses the whole string as given, so a name with surrounding spaces or a
		// leading '#' misses and falls through to hex parsing.
		Integer i = ColorUtils.colorsMap.get(str.toLowerCase(Locale.US));

		if (i != null) {
			Log.e(TAG, "Found in map: " + str);
		} else {

			// Only one leading '#' is removed, and only after the name lookup has failed.
			if (str.charAt(0) == '#') {
				str = str.substring(1);
			}

			try {
				// Parsed as a long because an eight-digit value with the top bit set, such as
				// "FF000000", is above Integer.MAX_VALUE and Integer.parseInt would throw. More
				// than sixteen hex digits overflow even a long and land in the catch below.
				long l = Long.parseLong(str, 16);

				// RGB without alpha gets a fully opaque alpha channel
				if (str.length() == 6) {
					// Example: "#FF0000" becomes "FF0000" and parses to 0x00FF0000. OR with
					// 0xFF000000 gives 0xFFFF0000, which the cast below turns into -65536, the
					// value stored for "Red".
					l |= 0xFF000000L;
				}
				else if (str.length() != 8) {
					// Any other length, including three-digit shorthand like "F00", is rejected
					// here even though it parsed.
					return null;
				}

				// The narrowing cast keeps the low 32 bits, so eight-digit values with the top bit
				// set go negative: "80FF0000" is 2164195328 as a long and -2130771968 as an int.
				i = (int) l;
			} catch (Exception e) {
				// Reached for non-hex text, or for the empty string left after removing a lone
				// '#'.
				Log.e(TAG, "Failed to parse colour.", e);
				return null;
			}
		}

		// Either the map's boxed value or the newly parsed one; callers must check for null before
		// unboxing.
		return i;

	}

	/**
	 * Compile-time constants repeating the values of the static block by name, usable where a
	 * constant int is required, such as switch labels. The map is not built from these fields, so
	 * a colour changed in one place must be changed in the other as well.
	 */
	public static final int
			AliceBlue = -984833,
			AntiqueWhite = -332841,
			Aqua = -16711681,
			Aquamarine = -8388652,
			Azure = -983041,
			Beige = -657956,
			Bisque = -6972,
			Black = -16777216,
			BlanchedAlmond = -5171,
			Blue = -16776961,
			BlueViolet = -7722014,
			Brown = -5952982,
			BurlyWood = -2180985,
			CadetBlue = -10510688,
			Chartreuse = -8388864,
			Chocolate = -2987746,
			Coral = -32944,
			CornflowerBlue = -10185235,
			Cornsilk = -1828,
			Crimson = -2354116,
			Cyan = -16711681,
			DarkBlue = -16777077,
			DarkCyan = -16741493,
			DarkGoldenRod = -4684277,
			DarkGray = -5658199,
			DarkGrey = -5658199,
			DarkGreen = -16751616,
			DarkKhaki = -4343957,
			DarkMagenta = -7667573,
			DarkOliveGreen = -11179217,
			Darkorange = -29696,
			DarkOrchid = -6737204,
			DarkRed = -7667712,
			DarkSalmon = -1468806,
			DarkSeaGreen = -7357297,
			DarkSlateBlue = -12042869,
			DarkSlateGray = -13676721,
			DarkSlateGrey = -13676721,
			DarkTurquoise = -16724271,
			DarkViolet = -7077677,
			DeepPink = -60269,
			DeepSkyBlue = -16728065,
			DimGray = -9868951,
			DimGrey = -9868951,
			DodgerBlue = -14774017,
			FireBrick = -5103070,
			FloralWhite = -1296,
			ForestGreen = -14513374,
			Fuchsia = -65281,
			Gainsboro = -2302756,
			GhostWhite = -460545,
			Gold = -10496,
			GoldenRod = -2448096,
			Gray = -8355712,
			Grey = -8355712,
			Green = -16744448,
			GreenYellow = -5374161,
			HoneyDew = -983056,
			HotPink = -38476,
			IndianRed = -3318692,
			Indigo = -11861886,
			Ivory = -16,
			Khaki = -989556,
			Lavender = -1644806,
			LavenderBlush = -3851,
			LawnGreen = -8586240,
			LemonChiffon = -1331,
			LightBlue = -5383962,
			LightCoral = -1015680,
			LightCyan = -2031617,
			LightGoldenRodYellow = -329006,
			LightGray = -2894893,
			LightGrey = -2894893,
			LightGreen = -7278960,
			LightPink = -18751,
			LightSalmon = -24454,
			LightSeaGreen = -14634326,
			LightSkyBlue = -7876870,
			LightSlateGray = -8943463,
			LightSlateGrey = -8943463,
			LightSteelBlue = -5192482,
			LightYellow = -32,
			Lime = -16711936,
			LimeGreen = -13447886,
			Linen = -331546,
			Magenta = -65281,
			Maroon = -8388608,
			MediumAquaMarine = -10039894,
			MediumBlue = -16777011,
			MediumOrchid = -4565549,
			MediumPurple = -7114536,
			MediumSeaGreen = -12799119,
			MediumSlateBlue = -8689426,
			MediumSpringGreen = -16713062,
			MediumTurquoise = -12004916,
			MediumVioletRed = -3730043,
			MidnightBlue = -15132304,
			MintCream = -655366,
			MistyRose = -6943,
			Moccasin = -6987,
			NavajoWhite = -8531,
			Navy = -16777088,
			OldLace = -133658,
			Olive = -8355840,
			OliveDrab = -9728477,
			Orange = -23296,
			OrangeRed = -47872,
			Orchid = -2461482,
			PaleGoldenRod = -1120086,
			PaleGreen = -6751336,
			PaleTurquoise = -5247250,
			PaleVioletRed = -2592621,
			PapayaWhip = -4139,
			PeachPuff = -9543,
			Peru = -3308225,
			Pink = -16181,
			Plum = -2252579,
			PowderBlue = -5185306,
			Purple = -8388480,
			Red = -65536,
			RosyBrown = -4419697,
			RoyalBlue = -12490271,
			SaddleBrown = -7650029,
			Salmon = -360334,
			SandyBrown = -744352,
			SeaGreen = -13726889,
			SeaShell = -2578,
			Sienna = -6270419,
			Silver = -4144960,
			SkyBlue = -7876885,
			SlateBlue = -9807155,
			SlateGray = -9404272,
			SlateGrey = -9404272,
			Snow = -1286,
			SpringGreen = -16711809,
			SteelBlue = -12156236,
			Tan = -2968436,
			Teal = -16744320,
			Thistle = -2572328,
			Tomato = -40121,
			Turquoise = -12525360,
			Violet = -1146130,
			Wheat = -663885,
			White = -1,
			WhiteSmoke = -657931,
			Yellow = -256,
			YellowGreen = -6632142;

}
