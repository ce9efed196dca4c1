/*
 * Int link targets: Browser is 0 and Application is 1, and ImageBase.openLink picks between them.
 */
package ir.torravel.prestashop.CoreClasses;

public class LinkTargets {
    public static final int Browser = 0;
    public static final int Application = 1;
}
