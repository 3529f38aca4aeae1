package com.belvemex.onthejob.sync.shared;

public class ServerStringUtils {

	/** 
     * Compares two strings for the objects with possible null content 
     * @param string1 First Object String to compare
     * @param string2 Second Object String to compare 
     * @return boolean flag if two strings are equal 
     */
    public static boolean equals(final String string1, final String string2) {       
        // Two nulls are equal, and null never equals a non-null string.
        if(string1 == null) {
            return (string2 == null);
        }
        else {
            return (string1.equals(string2));
        }
    }
    
    /**
     * Only null and "" count as empty; whitespace such as " " does not.
     */
    public static boolean isEmpty(String str) {
		return (str ==null || str.length()==0);
	}

    /**
     * Joins objects with a given separator
     * @param separator text placed between the objects
     * @param objects objects to join
     * @return the joined text, or null if objects is null
     */
    public static String join( CharSequence separator, Object[] objects ) {

        // A null array gives null, but an empty array gives "".
        if ( objects == null )
            return null;

        StringBuilder b = new StringBuilder();
        boolean isFirst = true;
        for ( Object o : objects ) {
            if ( isFirst ) {
            	isFirst = false;
            } else {
                b.append( separator );
            }

            // StringBuilder.append writes a null element as "null", so [a, null] joined with ","
            // gives "a,null".
            b.append( o );
        }

        return b.toString();
    }
    /**
     * Same rules as the array overload: a null iterable gives null, and an empty one gives "".
     */
    public static String join( CharSequence separator, Iterable objects ) {

        if ( objects == null )
            return null;

        StringBuilder b = new StringBuilder();
        boolean isFirst = true;
        for ( Object o : objects ) {
            if ( isFirst ) {
            	isFirst = false;
            } else {
                b.append( separator );
            }

            b.append( o );
        }
        return b.toString();
    }
}
