/*
 * Searches strings for a key, optionally skipping matches that fall inside single- or
 * double-quoted text.
 */
package hit.db2sql;

public class StringUtil {

	/**
	 * Scans the characters before pos, tracking whether a single or double quote is open; a quote
	 * of the other kind inside an open quote is ignored. Example: in a 'b;c' the semicolon at
	 * index 4 is inside.
	 */
	static boolean isInsideQuote (String s, int pos)
	{
		int i=0;
		int mode = 0;
		int end = Math.min (s.length(), pos);
		char c;

		while (i < end)
		{
			c = s.charAt(i);

			if (c == '\'')
			{
				if (mode == 1)
				{
					mode = 0;
				}
				else if (mode == 0)
				{
					mode = 1;
				}
			}
			else if (c == '"')
			{
				if (mode == 2)
				{
					mode = 0;
				}
				else if (mode == 0)
				{
					mode = 2;
				}
			}

			i++;
		}

		return mode != 0;
	}

	public static int indexOf (String value, String key)
	{
		return indexOf (value, key, 0, false);
	}

	public static int indexOf (String value, String key, int offset)
	{
		return indexOf (value, key, offset, false);
	}

	public static int indexOf (String value, String key, int offset, boolean insideQuotes)
	{
		int length = value.length();
		int i;

		if (!insideQuotes)
		{
			i = value.indexOf (key, offset);

			return (i < length) ? i : -1;
		}
		else
		{
			i = offset;
			// Each candidate is checked by rescanning from the start of the string, and the search
			// then resumes one character later, so a quoted match is skipped rather than ending
			// the search.
			while (i < length)
			{
				i = value.indexOf (key, i);
				if (i != -1 && i < length)
				{
					if (!isInsideQuote (value, i))
					{
						return i;
					}
				}
				else
				{
					return -1;
				}

				i++;
			}
		}

		return -1;
	}

	public static int indexOfIgnoreCase (String value, String key, int offset, boolean insideQuotes, boolean ignoreCase)
	{
		if (ignoreCase)
		{
			// Both strings are lowercased, so the returned index refers to the lowercased value.
			return indexOf (value.toLowerCase(), key.toLowerCase(), offset, insideQuotes);
		}

		return indexOf (value, key, offset, insideQuotes);
	}

	private String value;

	public String toString ()
	{
		return value.toString();
	}
}
