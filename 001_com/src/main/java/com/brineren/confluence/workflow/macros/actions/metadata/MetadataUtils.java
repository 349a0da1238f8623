/*
 * Computes the next value of a version-like string by adding an increment token by token, where
 * each run of digits is one numeric token. A version without digits is returned unchanged. So is a
 * version whose token count differs from the increment's, or one that meets a non-numeric
 * increment token opposite a number.
 */
package com.brineren.confluence.workflow.macros.actions.metadata;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataUtils {
    private static final Logger log = LoggerFactory.getLogger(MetadataUtils.class);

	private static final String DOCUMENT_VERSIONING_PATTERN = "\\d+|[^d]";
	private static final String IS_NUMERIC_PATTERN= "-?\\d+(\\.\\d+)?";
	private static final String DIGIT_PATTERN= "\\d";

	public static String incrementMetadataVersion(String increment, String version){
		if(!hasDigit(version)){
			return version;
		}
		Pattern pattern = Pattern.compile(DOCUMENT_VERSIONING_PATTERN);
		Matcher versionTokens = pattern.matcher(version);
		if(increment==null || increment.trim().isEmpty()) {
			//get increment format from metadata
			increment = version.replaceAll("\\d+", "0");
			// Only the last zero becomes one, so 1.2.3 gives 0.0.0 and then 0.0.1.
			increment = increment.replaceAll("0([^0]*)$", "1$1");
		}
		Matcher increments = pattern.matcher(increment);
		// Equal counts let the loop below pair each version token with the increment token in the
		// same position.
		if(countTokens(pattern, version)!=countTokens(pattern, increment)){
            log.info("increment and metadata version format mismatch");
			return version;
		}
		StringBuffer newVersion = new StringBuffer("");
		// Once a positive increment has been added, every later numeric token restarts from zero,
		// so 1.2.3 with 0.1.0 gives 1.3.0.
		boolean reset = false;

		while(versionTokens.find()&&increments.find()){
			String versionValue= versionTokens.group();
			if(isNumeric(versionValue)){
				String incrementValue = increments.group();
				if(!isNumeric(incrementValue)){
                    log.info("increment value is not a number");
					return version;
				}
				if(reset){
					versionValue = "0";
				}
				// Digit runs of any length are added without overflow.
				newVersion.append(new BigInteger(versionValue).add(new BigInteger(incrementValue)));
				reset = (reset || new BigInteger(incrementValue).signum()>0)?true:false;
			}else{
				newVersion.append(versionValue);
			}
		}
		return newVersion.toString();
	}

	private static int countTokens(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		int count = 0;
		while (matcher.find()) {
			count++;
		}
		return count;
	}

	public static boolean isNumeric(String strNum) {
		Pattern pattern = Pattern.compile(IS_NUMERIC_PATTERN);
		if (strNum == null) {
			return false;
		}
		return pattern.matcher(strNum).matches();
	}

	public static boolean hasDigit(String strNum) {
		Pattern pattern = Pattern.compile(DIGIT_PATTERN);
		if (strNum == null) {
			return false;
		}
		return pattern.matcher(strNum).find();
	}
}
