/*
 * Holds the fields of an update prompt: download link, change log, titles, button texts and
 * colors, and byte flags that start at 0, all public and set directly.
 */
package ir.torravel.prestashop.CoreClasses;

public class VersionInfoCore {
    public class VersionInfo {
        public String download_url = null;
        public String change_log = null;
        public String primary_title;
        public String secondary_title;
        public String accept_text;
        public String reject_text;

        public byte neutral_reject = 0;
        public byte force = 0;

        public String accept_bg;
        public String accept_fg;
        public String reject_bg;
        public String reject_fg;
        public byte accept_extra_ines = 0;
        public byte reject_extra_ines = 0;
    }
}
