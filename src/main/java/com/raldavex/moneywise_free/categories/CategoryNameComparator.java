/*
 * Orders categories by name, with a few accented capitals and two accented lowercase letters at
 * the start of the name treated as their plain capitals. For example, "Épargne" is compared as
 * "Epargne", so it sorts between "Dons" and "Factures".
 */
package com.raldavex.moneywise_free.categories;

import java.util.Comparator;

public class CategoryNameComparator implements Comparator<CategoryDO> {

    public int compare(CategoryDO cd1, CategoryDO cd2) {
        // Only the first character is washed, and the rest of the name is compared as is. A null
        // name throws a NullPointerException, and an empty name throws a
        // StringIndexOutOfBoundsException from charAt(0).
        String washName1 = washAccent(cd1.getName().charAt(0)) + cd1.getName().substring(1);
        String washName2 = washAccent(cd2.getName().charAt(0)) + cd2.getName().substring(1);
        // String.compareTo compares UTF-16 code values, so it is case-sensitive: "apple" sorts
        // after "Zoo".
        return washName1.compareTo(washName2);
    }

    /**
     * Characters not listed fall through to default and come back unchanged. Both 'á' and 'é' map
     * to upper-case letters, and 'Œ' becomes a single 'O'.
     */
    private static final char washAccent(char chr) {
        switch (chr) {
            case 'À':
            case 'Á':
            case 'Â':
            case 'Ã':
                return 'A';
            case 'È':
            case 'É':
            case 'Ê':
            case 'Ë':
                return 'E';
            case 'Î':
            case 'Ï':
                return 'I';
            case 'Ô':
                return 'O';
            case 'Ù':
            case 'Û':
            case 'Ü':
                return 'U';
            case 'Œ':
                return 'O';
            case 'Ç':
                return 'C';
            case 'Ÿ':
                return 'Y';
            case 'á':
                return 'A';
            case 'é':
                return 'E';
            default:
                return chr;
        }

    }

}
