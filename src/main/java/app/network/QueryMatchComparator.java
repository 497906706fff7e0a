/*
 * Orders strings by where the query first appears in their lowercased text, and breaks ties by
 * ordinary string order; a string without the query gets index -1 and sorts first.
 */
package app.network;

import java.util.Comparator;
import java.util.Locale;

public class QueryMatchComparator implements Comparator
{
    public String query = null;

    public QueryMatchComparator(String query) {
        this.query = query;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        String p1 = (String) o1;
        String p2 = (String) o2;
        // Only the candidates are lowercased, so the query must already be lowercase to match
        // case-insensitively; with "an", "andrew" (0) sorts before "banana" (1).
        int firstMatch1 = p1.toLowerCase(Locale.getDefault()).indexOf(query);
        int firstMatch2 = p2.toLowerCase(Locale.getDefault()).indexOf(query);
        if (firstMatch1 < firstMatch2)
        {
            return -1;
        }
        else if (firstMatch1 > firstMatch2 )
        {
            return 1;
        }
        else
        {
            // the same
            return p1.compareTo(p2);
        }
    }
}
