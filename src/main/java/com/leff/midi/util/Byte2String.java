/*
 * Turns a byte array into a Java string in which bytes outside ASCII stand for Vietnamese letters
 * with their own marks, and five bytes are tone marks that follow the letter they belong to.
 * convert walks the bytes left to right, groups each byte with a following tone byte when there is
 * one, and hands every one- or two-byte group to getStrFromByt, whose switches pick the character.
 * All methods are static and keep no state; a group no switch matches adds nothing to the result.
 */
package com.leff.midi.util;

public class Byte2String {
	public static String convert(byte[] bytes) {
		String result = "";
		
		// A null array throws here; an empty one returns "".
		int length = bytes.length;
		
		// Example: {97, -20, 110} gives i=0 pairing 97 with tone -20 into "á", i skips to 2, and
		// 110 alone becomes "n", so the result is "án".
		for (int i = 0; i < length; i++) {
			// The negative and non-negative branches do the same grouping; the extra i++ on a pair
			// skips the tone byte already consumed before the loop's own increment.
			if (bytes[i] < 0) {
				if (i+1 < length) {
					if (isTone(bytes[i+1])) {
						result += getStrFromByt(new byte[]{bytes[i], bytes[i+1]});
						i++;
					} else {
						result += getStrFromByt(new byte[]{bytes[i]});
					}
				} else {
					// The last byte has no follower, so it is converted on its own; a trailing
					// tone byte alone falls through the switch and adds nothing.
					result += getStrFromByt(new byte[]{bytes[i]});
				}
				continue;
			} else {
				if (i+1 < length) {
					// A base letter followed by a tone byte carries that tone mark
					if (isTone(bytes[i+1])) {
						result += getStrFromByt(new byte[]{bytes[i], bytes[i+1]});
						i++;
					} else {
						result += getStrFromByt(new byte[]{bytes[i]});
					}
				} else {
					result += getStrFromByt(new byte[]{bytes[i]});
				}
				continue;
			}
		}
		
		return result;
	}

	// The tone bytes: -20 acute, -52 grave, -46 hook, -34 tilde, -14 dot below
	private static boolean isTone(byte b) {
		return b == -20 || b == -52 || b == -46 || b == -34 || b == -14;
	}

	/**
	 * Returns "" for any group it has no case for, e.g. a lone tone byte, a zero byte, or a tone
	 * byte after a base with no two-byte entry such as 'b' or "đ".
	 */
	private static String getStrFromByt(byte[] bytes) {
		String str = "";
		if (bytes.length == 1) {
			// Positive single bytes are ASCII and decode through the platform default charset;
			// zero is not positive and drops to the switch, which has no case for it.
			if (bytes[0] > 0) {
				str = new String(bytes);
			} else {
				// Each negative byte here is a base letter that carries its own mark, upper and
				// lower case in pairs, e.g. -61 "Ă" and -29 "ă".
				switch (bytes[0]) {
				case -61:
					str = "Ă";
					break;
				case -29:
					str = "ă";
					break;
				case -62:
					str = "Â";
					break;
				case -30:
					str = "â";
					break;
				case -12:
					str = "ô";
					break;
				case -44:
					str = "Ô";
					break;
				case -54:
					str = "Ê";
					break;
				case -22:
					str = "ê";
					break;
				case -16:
					str = "đ";
					break;
				case -48:
					str = "Đ";
					break;
				case -43:
					str = "Ơ";
					break;
				case -11:
					str = "ơ";
					break;
				case -35:
					str = "Ư";
					break;
				case -3:
					str = "ư";
					break;
				}
			}
		} else {
			// Second byte selects the tone: -20 acute, -52 grave, -46 hook, -34 tilde, otherwise dot below
			switch (bytes[0]) {
			// convert pairs a byte only with one of the five isTone values, so each final else
			// below is reached only by -14 and gives the dot-below form, e.g. {-61, -14} yields
			// "Ặ".
			case -61:
				if (bytes[1] == -20) {
					str = "Ắ";
				} else if (bytes[1] == -52) {
					str = "Ằ";
				} else if (bytes[1] == -46) {
					str = "Ẳ";
				} else if (bytes[1] == -34) {
					str = "Ẵ";
				} else {
					str = "Ặ";
				}
				break;
			case -29:
				if (bytes[1] == -20) {
					str = "ắ";
				} else if (bytes[1] == -52) {
					str = "ằ";
				} else if (bytes[1] == -46) {
					str = "ẳ";
				} else if (bytes[1] == -34) {
					str = "ẵ";
				} else {
					str = "ặ";
				}
				break;
			case -62:
				if (bytes[1] == -20) {
					str = "Ấ";
				} else if (bytes[1] == -52) {
					str = "Ầ";
				} else if (bytes[1] == -46) {
					str = "Ẩ";
				} else if (bytes[1] == -34) {
					str = "Ẫ";
				} else {
					str = "Ậ";
				}
				break;
			case -30:
				if (bytes[1] == -20) {
					str = "ấ";
				} else if (bytes[1] == -52) {
					str = "ầ";
				} else if (bytes[1] == -46) {
					str = "ẩ";
				} else if (bytes[1] == -34) {
					str = "ẫ";
				} else {
					str = "ậ";
				}
				break;
			case -12:
				if (bytes[1] == -20) {
					str = "ố";
				} else if (bytes[1] == -52) {
					str = "ồ";
				} else if (bytes[1] == -46) {
					str = "ổ";
				} else if (bytes[1] == -34) {
					str = "ỗ";
				} else {
					str = "ộ";
				}
				break;
			case -44:
				if (bytes[1] == -20) {
					str = "Ố";
				} else if (bytes[1] == -52) {
					str = "Ồ";
				} else if (bytes[1] == -46) {
					str = "Ổ";
				} else if (bytes[1] == -34) {
					str = "Ỗ";
				} else {
					str = "Ộ";
				}
				break;
			case -54:
				if (bytes[1] == -20) {
					str = "Ế";
				} else if (bytes[1] == -52) {
					str = "Ề";
				} else if (bytes[1] == -46) {
					str = "Ể";
				} else if (bytes[1] == -34) {
					str = "Ễ";
				} else {
					str = "Ệ";
				}
				break;
			case -22:
				if (bytes[1] == -20) {
					str = "ế";
				} else if (bytes[1] == -52) {
					str = "ề";
				} else if (bytes[1] == -46) {
					str = "ể";
				} else if (bytes[1] == -34) {
					str = "ễ";
				} else {
					str = "ệ";
				}
				break;
			// ASCII vowel bases begin here, 65 'A' and 97 'a', each taking the same five tone
			// forms as the marked bases above.
			case 65:
				if (bytes[1] == -20) {
					str = "Á";
				} else if (bytes[1] == -52) {
					str = "À";
				} else if (bytes[1] == -46) {
					str = "Ả";
				} else if (bytes[1] == -34) {
					str = "Ã";
				} else {
					str = "Ạ";
				}
				break;
			case 97:
				if (bytes[1] == -20) {
					str = "á";
				} else if (bytes[1] == -52) {
					str = "à";
				} else if (bytes[1] == -46) {
					str = "ả";
				} else if (bytes[1] == -34) {
					str = "ã";
				} else {
					str = "ạ";
				}
				break;
			case 69:
				if (bytes[1] == -20) {
					str = "É";
				} else if (bytes[1] == -52) {
					str = "È";
				} else if (bytes[1] == -46) {
					str = "Ẻ";
				} else if (bytes[1] == -34) {
					str = "Ẽ";
				} else {
					str = "Ẹ";
				}
				break;
			case 101:
				if (bytes[1] == -20) {
					str = "é";
				} else if (bytes[1] == -52) {
					str = "è";
				} else if (bytes[1] == -46) {
					str = "ẻ";
				} else if (bytes[1] == -34) {
					str = "ẽ";
				} else {
					str = "ẹ";
				}
				break;
			case 73:
				if (bytes[1] == -20) {
					str = "Í";
				} else if (bytes[1] == -52) {
					str = "Ì";
				} else if (bytes[1] == -46) {
					str = "Ỉ";
				} else if (bytes[1] == -34) {
					str = "Ĩ";
				} else {
					str = "Ị";
				}
				break;
			case 105:
				if (bytes[1] == -20) {
					str = "í";
				} else if (bytes[1] == -52) {
					str = "ì";
				} else if (bytes[1] == -46) {
					str = "ỉ";
				} else if (bytes[1] == -34) {
					str = "ĩ";
				} else {
					str = "ị";
				}
				break;
			case 79:
				if (bytes[1] == -20) {
					str = "Ó";
				} else if (bytes[1] == -52) {
					str = "Ò";
				} else if (bytes[1] == -46) {
					str = "Ỏ";
				} else if (bytes[1] == -34) {
					str = "Õ";
				} else {
					str = "Ọ";
				}
				break;
			case 111:
				if (bytes[1] == -20) {
					str = "ó";
				} else if (bytes[1] == -52) {
					str = "ò";
				} else if (bytes[1] == -46) {
					str = "ỏ";
				} else if (bytes[1] == -34) {
					str = "õ";
				} else {
					str = "ọ";
				}
				break;
			// "Ơ", "ơ", "Ư" and "ư" take tones in the same order: acute, grave, hook, tilde, then
			// dot below.
			case -43:
				if (bytes[1] == -20) {
					str = "Ớ";
				} else if (bytes[1] == -52) {
					str = "Ờ";
				} else if (bytes[1] == -46) {
					str = "Ở";
				} else if (bytes[1] == -34) {
					str = "Ỡ";
				} else {
					str = "Ợ";
				}
				break;
			case -11:
				if (bytes[1] == -20) {
					str = "ớ";
				} else if (bytes[1] == -52) {
					str = "ờ";
				} else if (bytes[1] == -46) {
					str = "ở";
				} else if (bytes[1] == -34) {
					str = "ỡ";
				} else {
					str = "ợ";
				}
				break;
			case 85:
				if (bytes[1] == -20) {
					str = "Ú";
				} else if (bytes[1] == -52) {
					str = "Ù";
				} else if (bytes[1] == -46) {
					str = "Ủ";
				} else if (bytes[1] == -34) {
					str = "Ũ";
				} else {
					str = "Ụ";
				}
				break;
			case 117:
				if (bytes[1] == -20) {
					str = "ú";
				} else if (bytes[1] == -52) {
					str = "ù";
				} else if (bytes[1] == -46) {
					str = "ủ";
				} else if (bytes[1] == -34) {
					str = "ũ";
				} else {
					str = "ụ";
				}
				break;
			case -35:
				if (bytes[1] == -20) {
					str = "Ứ";
				} else if (bytes[1] == -52) {
					str = "Ừ";
				} else if (bytes[1] == -46) {
					str = "Ử";
				} else if (bytes[1] == -34) {
					str = "Ữ";
				} else {
					str = "Ự";
				}
				break;
			case -3:
				if (bytes[1] == -20) {
					str = "ứ";
				} else if (bytes[1] == -52) {
					str = "ừ";
				} else if (bytes[1] == -46) {
					str = "ử";
				} else if (bytes[1] == -34) {
					str = "ữ";
				} else {
					str = "ự";
				}
				break;
			// Y and y close the table; a pair whose first byte matches no case leaves str empty.
			case 89:
				if (bytes[1] == -20) {
					str = "Ý";
				} else if (bytes[1] == -52) {
					str = "Ỳ";
				} else if (bytes[1] == -46) {
					str = "Ỷ";
				} else if (bytes[1] == -34) {
					str = "Ỹ";
				} else {
					str = "Ỵ";
				}
				break;
			case 121:
				if (bytes[1] == -20) {
					str = "ý";
				} else if (bytes[1] == -52) {
					str = "ỳ";
				} else if (bytes[1] == -46) {
					str = "ỷ";
				} else if (bytes[1] == -34) {
					str = "ỹ";
				} else {
					str = "ỵ";
				}
				break;
			}
		}
		// str keeps its starting "" when no case matched.
		return str;
	}
}
