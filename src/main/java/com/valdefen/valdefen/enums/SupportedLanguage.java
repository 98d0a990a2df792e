package com.valdefen.valdefen.enums;

/**
 * Languages the app can be switched to. The declaration order is the order of the language list
 * in Options.
 */
public enum SupportedLanguage
{
	ENGLISH("en", "English"), HUNGARIAN("hu", "Magyar");

	String languageCode;
	String displayName;

	SupportedLanguage(String languageCode, String displayName)
	{
		this.languageCode = languageCode;
		this.displayName = displayName;
	}

	/**
	 * Code usable with new Locale(code).
	 */
	public String getLanguageCode()
	{
		return languageCode;
	}

	/**
	 * Name shown in the language list, in the language itself.
	 */
	public String getName()
	{
		return displayName;
	}

	/**
	 * Matches the code without regard to case. An unknown code or null gives ENGLISH, never null.
	 */
	public static SupportedLanguage getLanguageByCode(String languageCode)
	{
		for (SupportedLanguage language : values())
		{
			if (language.languageCode.equalsIgnoreCase(languageCode))
				return language;
		}
		return ENGLISH;
	}
}
