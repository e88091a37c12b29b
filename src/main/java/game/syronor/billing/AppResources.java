/*
 * Re-exports a few resource ids from this package's R as plain static int constants, grouped into
 * layout and string holders, in a class that cannot be instantiated.
 */
package game.syronor.billing;

/**
 * The resource ids the billing screens and the announcement page use, so that code outside this
 * package needs no R of its own.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class LayoutIds {
        public static final int billing = R.layout.billing;
    }

    public static final class Strings {
        public static final int kb_offline = R.string.kb_offline;
        public static final int kb_connecting = R.string.kb_connecting;
        public static final int kb_close = R.string.kb_close;
    }
}
