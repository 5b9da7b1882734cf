/*
 * Spells a non-negative int in upper-case Spanish words. It splits the decimal digits into groups
 * of three from the left and words each group as hundreds, tens and units. It then adds the
 * thousand or million word that matches the group's position. Because an int has at most ten
 * digits, there are at most four groups, and the fourth is spelled as thousands of millions.
 */
package app.ui;

public class NumberToWords
{
    private static final String units[] = {
        "UN", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE", "OCHO", "NUEVE", "DIEZ", 
        "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECIS\311IS", "DIECISIETE", "DIECIOCHO", "DIECINUEVE", "VEINTE", 
        "VEINTI\332N", "VEINTID\323S", "VEINTITR\311S", "VEINTICUATRO", "VEINTICINCO", "VEINTIS\311IS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE"
    };
    private static final String hundreds[] = {
        "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS", "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS"
    };
    private static final String tens[] = {
        "DIEZ", "VEINTE", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA", "SETENTA", "OCHENTA", "NOVENTA", "CIEN"
    };

    public NumberToWords()
    {
    }

    public static String toWords(int i)
    {
        if(i == 0)
            return "CERO";
        assert i > 0;
        StringBuilder stringbuilder = new StringBuilder();
        String s = Integer.toString(i);
        int k = 0;
        int j;
        int l;
        // Walks the digits in groups of three; k is the group's position from the right
        for(j = s.length(); j >= 1; j -= l)
        {
            // k counts the groups left including this one and l is this group's digit count; for
            // 1234567, j=7 gives k=3, l=1 (the group "1"), then j=6 gives "234" and j=3 gives
            // "567".
            k = j / 3;
            l = j % 3;
            if(l == 0)
                l = 3;
            else
                k++;
            i = Integer.parseInt(s.substring(s.length() - j, s.length() - j + l));
            if(j < s.length() && i > 0)
                stringbuilder.append(' ');
            // Groups above 100 go through appendHundreds; a group of exactly 1 above the units
            // position is spelled with its scale word at once. For example, 1,000,000 gives the
            // singular million while 2,001,000,000 (more than seven digits) gives "UN MILLONES".
            if(i > 100)
                appendHundreds(stringbuilder, i);
            else
            if(i == 1 && k > 1)
            {
                if(k == 2 || k == 4)
                    stringbuilder.append("MIL");
                else
                if(k == 3)
                    if(s.length() > 7)
                        stringbuilder.append("UN MILLONES");
                    else
                        stringbuilder.append("UN MILLÓN");
            } else
            {
                appendUnderHundred(stringbuilder, i);
            }
            if(i == 1)
                continue;
            // Zero groups add nothing here except at position 3, so 1,000,000,000 reads "MIL
            // MILLONES". 1234567 ends as "UN MILLÓN DOSCIENTOS TREINTA Y CUATRO MIL QUINIENTOS
            // SESENTA Y SIETE".
            if(k == 2 && i > 1 || k == 4)
                stringbuilder.append(" MIL");
                else
                if(k == 3)
                    stringbuilder.append(" MILLONES");
        }
        return stringbuilder.toString();
    }

    private static void appendHundreds(StringBuilder stringbuilder, int i)
    {
        stringbuilder.append(lookup(hundreds, i / 100));
        i %= 100;
        if(i > 0)
        {
            stringbuilder.append(' ');
            appendUnderHundred(stringbuilder, i);
        }
    }

    private static void appendUnderHundred(StringBuilder stringbuilder, int i)
    {
        // Values up to 29 have their own word. Larger ones take a tens word and " Y " plus a unit,
        // e.g. 34 becomes "TREINTA Y CUATRO". 100 maps to the tenth tens entry, "CIEN".
        if(i > units.length)
        {
            stringbuilder.append(lookup(tens, i / 10));
            i %= 10;
            if(i > 0)
                stringbuilder.append(" Y ");
        }
        stringbuilder.append(lookup(units, i));
    }

    private static String lookup(String words[], int i)
    {
        // Index 0 or below gives empty text, so zero digits add no word.
        return i <= 0 ? "" : words[i - 1];
    }

}
