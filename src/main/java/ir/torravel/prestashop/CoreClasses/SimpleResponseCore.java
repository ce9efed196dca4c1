/*
 * Minimal response: a ResponseCore whose data carries a single message string, null by default.
 */
package ir.torravel.prestashop.CoreClasses;

public class SimpleResponseCore {

    public class SimpleResponse extends ResponseCore{
        public SimpleData data = null;
    }

    public class SimpleData extends DataCore{
        public String message = null;
    }
}
