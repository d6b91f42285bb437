package com.dy.alipay;

/**
 * The string the payment SDK's PayTask.pay returns, "resultStatus={…};memo={…};result={…}", taken
 * apart: resultStatus "9000" is paid, "8000" is waiting for confirmation, anything else is not paid.
 */
public class Result {
	private static final String[] KEYS = {"resultStatus", "memo", "result"};

	private String resultStatus;
	private String result;

	public Result(String rawResult) {
		if (rawResult == null) return;
		resultStatus = value(rawResult, "resultStatus");
		result = value(rawResult, "result");
	}

	/** The text inside key={…}; it runs to the "};" that opens the next key, or to the last "}". */
	private static String value(String raw, String key) {
		int start = raw.startsWith(key + "={") ? 0 : raw.indexOf(";" + key + "={") + 1;
		if (start == 0 && !raw.startsWith(key + "={")) return null;
		start += key.length() + 2;
		int end = raw.lastIndexOf('}');
		for (String next : KEYS) {
			int i = raw.indexOf("};" + next + "={", start - 1);
			if (i >= start && i < end) end = i;
		}
		return end < start ? null : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
