/*
 * Plain holder for an error flag, code, title, message and optional link.
 */
package ir.torravel.prestashop.Classes;

public class ResponseStatus {
    public boolean hasError = false;
    public int code;
    public String title;
    public String message;
    public String link = null;
}
