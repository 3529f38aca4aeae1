/*
 * Converts between text and money held as a long in ten-thousandths of a unit, so 1 equals 10000
 * and four decimal places are kept exactly. parseMoney reads the digits on each side of the locale
 * currency decimal separator and ignores every other character. The two format methods divide by
 * 10000 and print through the locale currency pattern with its prefixes and suffixes cleared, so
 * no currency symbol appears.
 */
package com.belvemex.onthejob;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CurrencyFormat
{
	public static long parseMoney(String value)
	{
		// Null or empty text parses as zero, and returning here also keeps the charAt calls below
		// from failing on an empty string.
		if(TextUtils.isEmpty(value))
			return 0;

        // Get the decimal separator
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance();
        char decimalSeparator = formatter.getDecimalFormatSymbols().getDecimalSeparator();

        // Find the decimal separator, falling back to '.'.
        int idDecimal = value.indexOf(decimalSeparator);
        // Falls back to '.' when the locale separator is absent, so "3.50" still parses under a
        // comma locale; with no separator at all, the whole string is the integer part.
        if(idDecimal < 0 && decimalSeparator != '.')
        	idDecimal = value.indexOf('.');
        if(idDecimal < 0)
        	idDecimal = value.length();

        // Does it start or end with a '-'
        boolean signNegative = (value.charAt(0) == '-' || value.charAt(value.length() - 1) == '-');

		// Read up to four decimal digits.
		int decimalFraction = 0;
		int idChar = 0;
		for(int i = idDecimal + 1; i < value.length(); i++)
		{
			char tempChar = value.charAt(i);
			if(tempChar < '0' || tempChar > '9')
				continue;

            int digit = tempChar - '0';
            decimalFraction = (decimalFraction * 10) + digit;
            idChar++;
            if(idChar == 4)
                break;
		}

        // Shifted fraction (e.g., ".12" will return 1200).
        if(decimalFraction != 0)
        {
            // Pads the fraction to four digits: "12.5" reads 5 with one digit and is multiplied
            // three times to 5000, which joins the integer 12 as 125000.
            for(int i = idChar + 1; i <= 4; i++)
            {
                decimalFraction *= 10;
            }
        }

		// Now read the integer value digits.
		long parsedValue = 0;
		for(int i = 0; i < idDecimal; i++)
		{
			char tempChar = value.charAt(i);
			if(tempChar < '0' || tempChar > '9')
				continue;

            long digit = tempChar - '0';
            parsedValue = (parsedValue * 10) + digit;
		}

        parsedValue = (parsedValue * 10000) + decimalFraction;
        if(signNegative)
			parsedValue = -parsedValue;
		return parsedValue;
	}

	public static String formatMoney(long value)
    {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance();
        formatter.setNegativePrefix("-");
        formatter.setNegativeSuffix("");
        formatter.setDecimalSeparatorAlwaysShown(true);
        formatter.setPositivePrefix("");
        formatter.setPositiveSuffix("");

        double money = value / (1.0D * 10000);
        return formatter.format(money);
    }

    public static String formatMoneyTrimmed(long value)
    {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getCurrencyInstance();
        formatter.setNegativePrefix("-");
        formatter.setNegativeSuffix("");
        // Unlike formatMoney, this drops trailing zeros and the separator, so 125000 prints as
        // 12.5 and 120000 as 12.
        formatter.setDecimalSeparatorAlwaysShown(false);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(4);
        formatter.setPositivePrefix("");
        formatter.setPositiveSuffix("");

        double money = value / (1.0D * 10000);
        return formatter.format(money);
    }
}
