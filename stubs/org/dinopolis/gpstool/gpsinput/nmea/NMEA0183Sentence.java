/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput.nmea;

/**
 * One NMEA 0183 sentence, e.g. "$GPGGA,123519,4807.038,N,...*47", split into its fields. It is
 * valid when it starts with '$' (or '!') and its checksum (the two hex digits after '*', the
 * exclusive or of the characters between '$' and '*') is right; a sentence without '*' has no
 * checksum to check.
 */
public class NMEA0183Sentence {

	private final String[] fields;
	private final boolean valid;

	public NMEA0183Sentence(String sentence) {
		String s = sentence.trim();
		boolean ok = s.length() > 6 && (s.charAt(0) == '$' || s.charAt(0) == '!');
		int star = s.lastIndexOf('*');
		int end = star < 0 ? s.length() : star;
		if (ok && star >= 0) {
			int sum = 0;
			for (int i = 1; i < star; i++)
				sum ^= s.charAt(i);
			try {
				ok = star + 3 == s.length() && Integer.parseInt(s.substring(star + 1), 16) == sum;
			} catch (NumberFormatException e) {
				ok = false;
			}
		}
		valid = ok;
		fields = (ok ? s.substring(1, end) : "").split(",", -1);
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the talker, e.g. "GP" (GPS) or "GN" (several systems); "P" for proprietary sentences.
	 */
	public String getTalkerId() {
		return fields[0].startsWith("P") ? "P" : fields[0].substring(0, Math.min(2, fields[0].length()));
	}

	/**
	 * @return the sentence type, e.g. "GGA", "RMC", "GSV".
	 */
	public String getSentenceId() {
		String address = fields[0];
		return address.length() < 3 ? address : address.substring(address.length() - 3);
	}

	/**
	 * @return the number of fields, the address field (0) included.
	 */
	public int getFieldCount() {
		return fields.length;
	}

	/**
	 * @return field index (0 is the address, e.g. "GPGGA"), "" when the sentence has not that many.
	 */
	public String getField(int index) {
		return index < fields.length ? fields[index] : "";
	}
}
