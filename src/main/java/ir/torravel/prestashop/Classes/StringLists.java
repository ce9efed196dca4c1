/*
 * Two public lists of strings, created empty, that callers fill and read directly.
 */
package ir.torravel.prestashop.Classes;

import java.util.ArrayList;

public class StringLists {
    public ArrayList<String> firstStrings = new ArrayList<>();
    public ArrayList<String> secondStrings = new ArrayList<>();
}
